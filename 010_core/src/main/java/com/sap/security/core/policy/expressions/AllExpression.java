/*
 * Requires every nested expression and assertion held in BaseExpression's lists to hold, and logs
 * each step with the caller's processingID. apply runs all nested expressions first and then all
 * assertions. A failing nested expression is logged and skipped, while a failing assertion is
 * logged and rethrown, which stops the remaining assertions. verify checks the nested expressions
 * first and stops at the first one that returns false or throws. It then verifies the assertions,
 * rethrows the first VerifyException and returns true only when nothing failed.
 */
package com.sap.security.core.policy.expressions;

import com.sap.security.core.policy.PolicyConstants;
import com.sap.security.core.policy.assertions.BaseAssertion;
import com.sap.security.core.policy.exceptions.AllExpressionMessage;
import com.sap.security.core.policy.exceptions.ProcessException;
import com.sap.security.core.policy.exceptions.VerifyException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.util.Iterator;

/**
 * This Expression implementation processes all contained expressions and assertions.
 * 
 */
public class AllExpression extends BaseExpression {

  /**
   * Returned by getType, so it also prefixes the ID built in BaseExpression.getID, for example
   * "AllExpression-3-" followed by the hash code.
   */
  public static final String TYPE = "AllExpression";
  
  /**
   * This static field hides the one in BaseExpression, so trace records from this class go under
   * the AllExpression location.
   */
  static final Location LOCATION = Location.getLocation(AllExpression.class);
  final Category CATEGORY = Category.SYS_SECURITY;

  /**
   * Constructor
   */
  public AllExpression() {
    super();
    String METHOD = "AllExpression()";
    LOCATION.entering(METHOD);
    
    LOCATION.exiting();
  }

  /**
   * Overwrites the abstract method in {@link BaseExpression}. All inner expressions are applied first,
   * then all assertions.
   * <p/>
   * A failed expression is logged and processing continues.
   * A ProcessException is thrown when an assertion could not be processed successfully.
   * 
   * @param param Parameter for this process
   * @param processingID ID used for logging
   * @throws ProcessException
   */
  public void apply(Object param, String processingID) throws ProcessException {

    String METHOD = "apply()";
    Iterator iterator;

    LOCATION.entering(METHOD, new Object[] { param });
    // The list sizes are passed as strings; with two nested expressions and three assertions the
    // arguments are "2" and "3".
    AllExpressionMessage.ID0000_START_APPLY_POLICY.create(getType(), "" + expressionList.size(), "" + assertionList.size()).log(200, PolicyConstants.BUSINESS_CATEGORY, LOCATION, processingID);
    for (iterator = expressionList.iterator(); iterator.hasNext(); ) {
      BaseExpression baseExpression = (BaseExpression) iterator.next();
      try {
        AllExpressionMessage.ID0001_PROCESS_EXPRESSION.create(baseExpression.getType(), baseExpression.getID()).log(200, PolicyConstants.BUSINESS_CATEGORY, LOCATION, processingID);
        // The check skips building this extra message when level 200 is not logged on the business
        // category.
        if (PolicyConstants.BUSINESS_CATEGORY.beLogged(200)) {
          String xml = "<xml>";
          AllExpressionMessage.ID0004_EXPRESSION.create(baseExpression.getType(), baseExpression.getID(), xml).log(200, PolicyConstants.BUSINESS_CATEGORY, LOCATION, processingID);
        }        
        baseExpression.apply(param, processingID);
        AllExpressionMessage.ID0002_PROCESS_EXPRESSION_SUCCEEDED.create(baseExpression.getType(), baseExpression.getID()).log(200, PolicyConstants.BUSINESS_CATEGORY, LOCATION, processingID);
      } catch (ProcessException e) {
        // The failure is logged at 500, above the 200 used for progress messages, and not
        // rethrown, so the loop moves on to the next expression.
        AllExpressionMessage.ID0003_PROCESS_EXPRESSION_FAILED.create(baseExpression.getType(), baseExpression.getID(), e.getLocalizedMessage()).log(500, PolicyConstants.BUSINESS_CATEGORY, LOCATION, processingID);
      }
    }
    
    // Assertions run even when some nested expressions failed, because those failures were only
    // logged.
    for (iterator = assertionList.iterator(); iterator.hasNext(); ) {
      BaseAssertion baseAssertion = (BaseAssertion) iterator.next();
      try {
        AllExpressionMessage.ID0005_PROCESS_ASSERTION.create(baseAssertion.getType(), baseAssertion.getID()).log(200, PolicyConstants.BUSINESS_CATEGORY, LOCATION, processingID);
        if (PolicyConstants.BUSINESS_CATEGORY.beLogged(200)) {
          String xml = "<xml>";
          AllExpressionMessage.ID0008_ASSERTION.create(baseAssertion.getType(), baseAssertion.getID(), xml).log(200, PolicyConstants.BUSINESS_CATEGORY, LOCATION, processingID);
        }        
        baseAssertion.apply(param, processingID);
        AllExpressionMessage.ID0006_PROCESS_ASSERTION_SUCCEEDED.create(baseAssertion.getType(), baseAssertion.getID()).log(200, PolicyConstants.BUSINESS_CATEGORY, LOCATION, processingID);
      } catch (ProcessException e) {
        AllExpressionMessage.ID0007_PROCESS_ASSERTION_FAILED.create(baseAssertion.getType(), baseAssertion.getID(), e.getLocalizedMessage()).log(500, PolicyConstants.BUSINESS_CATEGORY, LOCATION, processingID);
        // Rethrowing stops all later assertions and skips the closing exiting trace.
        throw e;
      }
    }

    LOCATION.exiting();
  }

  public boolean verify(Object param, String processingID) throws VerifyException {

    String METHOD ="verify()"; 

    LOCATION.entering(METHOD, new Object[] { param });
    // Uses the same start message as apply, with the same two list counts.
    AllExpressionMessage.ID0000_START_APPLY_POLICY.create(getType(), "" + expressionList.size(), "" + assertionList.size()).log(200, PolicyConstants.BUSINESS_CATEGORY, LOCATION, processingID);
    for (Iterator iterator = expressionList.iterator(); iterator.hasNext(); ) {
      BaseExpression baseExpression = (BaseExpression) iterator.next();
      try {
        AllExpressionMessage.ID0101_VERIFY_EXPRESSION.create(baseExpression.getType(), baseExpression.getID()).log(200, PolicyConstants.BUSINESS_CATEGORY, LOCATION, processingID);
        if (PolicyConstants.BUSINESS_CATEGORY.beLogged(200)) {
          String xml = "<xml>";
          AllExpressionMessage.ID0104_EXPRESSION.create(baseExpression.getType(), baseExpression.getID(), xml).log(200, PolicyConstants.BUSINESS_CATEGORY, LOCATION, processingID);
        }        
        // A false result or an exception counts as failure.
        if (!baseExpression.verify(param, processingID)) {
          // Returns without a success or failure message for this expression and without checking
          // later expressions or any assertion.
          LOCATION.exiting();
          return false;
        }
        AllExpressionMessage.ID0102_VERIFY_EXPRESSION_SUCCEEDED.create(baseExpression.getType(), baseExpression.getID()).log(200, PolicyConstants.BUSINESS_CATEGORY, LOCATION, processingID);
      } catch (VerifyException e) {
        // Unlike apply, a failure here is logged at 200 and then rethrown, so verification stops
        // at the first exception.
        AllExpressionMessage.ID0103_VERIFY_EXPRESSION_FAILED.create(baseExpression.getType(), baseExpression.getID(), e.getLocalizedMessage()).log(200, PolicyConstants.BUSINESS_CATEGORY, LOCATION, processingID);
        LOCATION.exiting(e);
        throw e;
      }
    }
    
    // This loop runs only when every nested expression returned true.
    for (Iterator iterator = assertionList.iterator(); iterator.hasNext(); ) {
      BaseAssertion baseAssertion = (BaseAssertion) iterator.next();
      try {
        AllExpressionMessage.ID0005_PROCESS_ASSERTION.create(baseAssertion.getType(), baseAssertion.getID()).log(200, PolicyConstants.BUSINESS_CATEGORY, LOCATION, processingID);
        if (PolicyConstants.BUSINESS_CATEGORY.beLogged(200)) {
          String xml = "<xml>";
          AllExpressionMessage.ID0008_ASSERTION.create(baseAssertion.getType(), baseAssertion.getID(), xml).log(200, PolicyConstants.BUSINESS_CATEGORY, LOCATION, processingID);
        }        
        // Only a thrown VerifyException counts as failure for an assertion; the call's return
        // value is not checked.
        baseAssertion.verify(param, processingID);
        AllExpressionMessage.ID0106_VERIFY_ASSERTION_SUCCEEDED.create(baseAssertion.getType(), baseAssertion.getID()).log(200, PolicyConstants.BUSINESS_CATEGORY, LOCATION, processingID);
      } catch (VerifyException e) {
        AllExpressionMessage.ID0007_PROCESS_ASSERTION_FAILED.create(baseAssertion.getType(), baseAssertion.getID(), e.getLocalizedMessage()).log(200, PolicyConstants.BUSINESS_CATEGORY, LOCATION, processingID);
        LOCATION.exiting(e);
        throw e;
      }
    }

    LOCATION.exiting();
    // Also the result when both lists are empty.
    return true;
  }

  public String getType() {
    return TYPE;
  }

}
