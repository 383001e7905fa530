package com.sap.security.core.policy.expressions;

import com.sap.security.core.policy.UsageConstants;
import com.sap.security.core.policy.assertions.BaseAssertion;
import com.sap.security.core.policy.exceptions.ProcessException;
import com.sap.security.core.policy.exceptions.VerifyException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Common base for policy expressions: nested expressions and assertions in insertion order, a
 * usage string and a preference, with apply and verify left to subclasses.
 */
public abstract class BaseExpression implements UsageConstants {

  static final Location LOCATION = Location.getLocation(BaseExpression.class);
  final Category CATEGORY = Category.SYS_SECURITY;
  
  protected String usage;
  /**
   * A higher preference means this expression should be preferred.
   */
  protected int preference = 0;
  protected List assertionList = new ArrayList();//contains the assertions
  protected List expressionList = new ArrayList();//contains the expressions

  private String IDString = null;
  /**
   * A single counter is shared by all expressions and is only incremented when an ID is first
   * built. The increment is not synchronized.
   */
  private static int idCounter = 0;

  /**
   * Constructor
   */
  public BaseExpression() {
  }
  
  /**
   * Add an Assertion object to the Expression. 
   * 
   * @param assertion
   */
  public void addAssertion(BaseAssertion assertion) {
    assertionList.add(assertion);
  }
  
  /**
   * Get all Assertion objects from this Expression. 
   * 
   * @return iterator containing all Assertions added to this Expression
   */
  public Iterator getAssertions() {
    String METHOD = "getAssertions()"; 
    LOCATION.entering(METHOD);
    
    LOCATION.exiting(assertionList);
    // The live iterator is returned, so calling remove on it changes this expression.
    return assertionList.iterator();
  }
  
  /**
   * Add an Expression object to this Expression. 
   * 
   * @param expression
   */
  public void addExpression(BaseExpression expression) {
    String METHOD = "addExpression()"; 
    LOCATION.entering(METHOD);
    LOCATION.entering(METHOD,new Object[]{expression});
    
    LOCATION.exiting();
    expressionList.add(expression);
  }
  
  /**
   * Returns the preference of this Expression. A higher value means that this Expression should be preferred. 
   * The default-preference is 0.
   * 
   * @return value of the preference property
   */
  public int getPreference(){
    String METHOD = "getPreference()"; 
    LOCATION.entering(METHOD);
    
    LOCATION.exiting(new Integer(preference));
    return preference;
  }
  
  /**
   * Returns the usage of this Expression.
   * 
   * @return value of the usage property
   */
  public String getUsage() {
    String METHOD = "getUsage()"; 
    LOCATION.entering(METHOD);
    
    LOCATION.exiting(usage);
    return usage;
  }

  /**
   * Sets the preference of this Expression. A higher value means that this Expression should be preferred.
   * 
   * @param preference Updates the value of the preference property
   */
  public void setPreference(int preference){
    String METHOD = "setPreference()"; 
    LOCATION.entering(METHOD);
    LOCATION.entering(METHOD, new Object[]{new Integer(preference)});
    
    LOCATION.exiting();
    this.preference = preference;
  }
  
  /**
   * Sets the usage to this Expression.
   * 
   * @param usage Updates the value of the Usage property
   */
  public void setUsage(String usage) {
    String METHOD = "setUsage()"; 
    LOCATION.entering(METHOD);
    LOCATION.entering(METHOD,new Object[]{usage});
    
    LOCATION.exiting();
    this.usage = usage;
  }

  /**
   * The ID is built lazily once and then cached, for example "AllExpression-3-12345678" from type,
   * counter and hashCode. It calls the abstract getType, so it should not be used before a
   * subclass can answer.
   */
  public String getID() {
    if (IDString == null) {
      idCounter++;
      IDString = getType() + "-" + idCounter +"-" + hashCode();
    }
    return IDString;
  }
  
  /**
   * This is the type of the Expression
   */
  public abstract String getType();
  
  /**
   * Applies the expression to param; processingID is only used to group log entries.
   */
  public abstract void apply(Object param, String processingID) throws ProcessException;

  public abstract boolean verify(Object param, String processingID) throws VerifyException;

}
