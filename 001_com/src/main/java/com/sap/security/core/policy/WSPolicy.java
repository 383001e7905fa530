package com.sap.security.core.policy;

import com.sap.security.core.policy.exceptions.ProcessException;
import com.sap.security.core.policy.exceptions.VerifyException;
import com.sap.security.core.policy.expressions.AllExpression;
import com.sap.security.core.policy.expressions.BaseExpression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds a list of policy expressions and configuration elements.
 */

public class WSPolicy implements Cloneable {
  //Set of PolicyExpressions.
  List expressionList = new ArrayList();
  /**
   * Parallel to expressionList; filled only through addConfiguration and handed out directly by
   * getConfigurationList.
   */
  List configurationElementList = new ArrayList();
  /**
   * Adds a PolicyExpression to this Policy
   */

  public void addExpression(AllExpression expression) {
    expressionList.add(expression);
  }

  /**
   * Returns an Iterator with the expressions
   */

  public Iterator getExpressions() {
    return expressionList.iterator();
  }

  /**
   * Applies the Policy expressions one by one.
   * @throws ProcessException if it's impossible to apply it successfully
   */

  public void apply(Object request, String objectName) throws ProcessException {
    //Iterate over the expressions list apply them one by one.
    Iterator i = expressionList.iterator();
    // Stops at the first expression that throws, so later expressions are not applied.
    while(i.hasNext()) {
      BaseExpression expression = (BaseExpression)i.next();
      // Null entries are skipped rather than failing the whole policy.
      if (expression != null)
        expression.apply(request,objectName);
    }
  }

  /**
   * Verifies whether the request is Policy-compliant.
   * @throws VerifyException in case the request does not comply
   * with the Policy
   */

  public void verify(Object request, String objectName) throws VerifyException {
    Iterator i = expressionList.iterator();
    while(i.hasNext()) {
      // Null entries are skipped; the first non-compliant expression ends verification with its
      // exception.
      BaseExpression expression = (BaseExpression)i.next();
      if (expression != null)
        expression.verify(request,objectName);
    }
  }

  public void addConfiguration(WSPolicyConfigurationElement configElement) {
    configurationElementList.add(configElement);
  }

  public Iterator getConfigurations() {
    return configurationElementList.iterator();
  }

  public List getConfigurationList() {
     return configurationElementList;
  }

  /**
   * Shallow copy: the clone shares both lists with this policy, so adding to one affects the
   * other.
   */
  public Object clone() throws CloneNotSupportedException {
      return super.clone();
  }
}
