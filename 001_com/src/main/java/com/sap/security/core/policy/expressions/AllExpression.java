package com.sap.security.core.policy.expressions;

import com.sap.security.core.policy.PolicyConstants;
import com.sap.security.core.policy.assertions.BaseAssertion;
import com.sap.security.core.policy.exceptions.AllExpressionMessage;
import com.sap.security.core.policy.exceptions.ProcessException;
import com.sap.security.core.policy.exceptions.VerifyException;
import com.sap.security.core.ws.mapping.WSMappingUtil;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Iterator;

/**
 * A subclass of @link BaseExpression that signifies the All XML-Tag.<br>
 * The All XML-Tag requires the web service to fullfill all embedded
 * Assertion- and Expression-Statements of an All-Block.
 *
 */

public class AllExpression extends BaseExpression
{
  static Class allExpressionClass;

  static final Location LOCATION = 
	  Location.getLocation(allExpressionClass != null ? allExpressionClass : (allExpressionClass = classForName("com.sap.security.core.policy.expressions.AllExpression")));
  /**
   * This is an instance field, so every expression object looks up its own category;
   * getPolicyObjectAsXML decides with it whether to marshal.
   */
  final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "WS/Policy");

  static final public  String TYPE = "AllExpression";
  /**
   * Creates an empty All expression.
   */
  public AllExpression() 
  {
    final String METHOD = "AllExpression()";
    LOCATION.entering(METHOD);
    LOCATION.exiting();
  }

  /**
   * Applies all embedded Expression-Statements, then all embedded
   * Assertion-Statements to the given entity.
   * Failing Expression-Statements are logged and skipped; a failing
   * Assertion-Statement aborts the processing.
   * @param entity the Entity the Assertion- and Expression-Statements should be applied on
   * @param pid    the id used for logging
   *
   * @throws com.sap.security.core.policy.exceptions.ProcessException that indicates that the application of an
   *                             Assertion Statement failed.
   */
  public void apply(Object entity, String pid) throws ProcessException
  {
	  final String METHOD = "apply()";
	  LOCATION.entering(METHOD, new Object[] {entity});
	  // Apply and verify both log this same start message with the expression and assertion
	  // counts.
	  AllExpressionMessage.ID0000_START_APPLY_POLICY.create(getType(),
															""+expressionList.size(),
															""+assertionList.size() ).log(Severity.PATH,PolicyConstants.BUSINESS_CATEGORY,LOCATION,pid);

	// Expressions always run before assertions. A failure in one expression is logged and the loop
	// continues, so apply can complete while some nested expressions were never applied.
	for (Iterator it = expressionList.iterator();
         it.hasNext();)
    {
	  BaseExpression currentExpression = (BaseExpression) it.next();
	  try {
		  AllExpressionMessage.ID0001_PROCESS_EXPRESSION.create(currentExpression.getType(), currentExpression.getID()).log(Severity.PATH,PolicyConstants.BUSINESS_CATEGORY,LOCATION,pid);
		  // Marshalling the expression to XML costs work, so it only happens when PATH severity is
		  // enabled for the business category.
		  if ( PolicyConstants.BUSINESS_CATEGORY.beLogged(Severity.PATH) ) {
			  AllExpressionMessage.ID0004_EXPRESSION.create(currentExpression.getType(), currentExpression.getID(),getPolicyObjectAsXML(currentExpression) ).log(Severity.PATH,PolicyConstants.BUSINESS_CATEGORY,LOCATION,pid);
		  }
		  currentExpression.apply(entity, pid);
			  AllExpressionMessage.ID0002_PROCESS_EXPRESSION_SUCCEEDED.create(currentExpression.getType(), currentExpression.getID()).log(Severity.PATH,PolicyConstants.BUSINESS_CATEGORY,LOCATION,pid);
	  }
	  catch ( ProcessException pex ) {
		  // try the next one
		  AllExpressionMessage.ID0003_PROCESS_EXPRESSION_FAILED.create(currentExpression.getType(), currentExpression.getID(), pex.getLocalizedMessage()).log(Severity.ERROR,PolicyConstants.BUSINESS_CATEGORY,LOCATION,pid);
	  }
	}

    
	// Assertions differ from expressions here: the first ProcessException stops the loop and is
	// rethrown, and the assertions after it are never applied.
	for (Iterator it = assertionList.iterator();
         it.hasNext();)
    {
	  BaseAssertion currentAssertion = (BaseAssertion) it.next();
	  try {
		  AllExpressionMessage.ID0005_PROCESS_ASSERTION.create(currentAssertion.getType(), currentAssertion.getID()).log(Severity.PATH,PolicyConstants.BUSINESS_CATEGORY,LOCATION,pid);
		  if ( PolicyConstants.BUSINESS_CATEGORY.beLogged(Severity.PATH) ) {
			  AllExpressionMessage.ID0008_ASSERTION.create(currentAssertion.getType(), currentAssertion.getID(),getPolicyObjectAsXML(currentAssertion) ).log(Severity.PATH,PolicyConstants.BUSINESS_CATEGORY,LOCATION,pid);
		  }
		  currentAssertion.apply(entity, pid);
		  AllExpressionMessage.ID0006_PROCESS_ASSERTION_SUCCEEDED.create(currentAssertion.getType(), currentAssertion.getID()).log(Severity.PATH,PolicyConstants.BUSINESS_CATEGORY,LOCATION,pid);
	  }
	  catch ( ProcessException pex ) {
		 // pass on the exception
		 AllExpressionMessage.ID0007_PROCESS_ASSERTION_FAILED.create(currentAssertion.getType(), currentAssertion.getID(),pex.getLocalizedMessage()).log(Severity.ERROR,PolicyConstants.BUSINESS_CATEGORY,LOCATION,pid);
		 // No LOCATION.exiting call happens on this path, unlike in verify.
		 throw pex;
	  }
    }
	LOCATION.exiting();
  }
  
  /**
   * Verifies all embedded Expression- and Assertion-Statements against
   * the given entity.<br>
   * Returns true if all of them are verified; the first failure is
   * passed on as an exception.<br>
   * @param entity the Entity the Assertion- and Expression-Statements should be verified on
   * @param pid    the id used for logging
   *
   * @throws com.sap.security.core.policy.exceptions.VerifyException
   * that indicates that an applied Assertion is not valid.
   */
  public boolean verify(Object entity, String pid) throws VerifyException {
	  final String METHOD = "verify()";
	  LOCATION.entering(METHOD, new Object[] {entity});
	  AllExpressionMessage.ID0000_START_APPLY_POLICY.create(getType(),
															""+expressionList.size(),
															""+assertionList.size() ).log(Severity.PATH,PolicyConstants.BUSINESS_CATEGORY,LOCATION,pid);

	// In verify, expressions and assertions both fail fast: the first VerifyException is rethrown
	// and nothing after it is checked.
	for (Iterator it = expressionList.iterator();
         it.hasNext();)
    {
	  BaseExpression currentExpression = (BaseExpression) it.next();
	  try {
		  AllExpressionMessage.ID0101_VERIFY_EXPRESSION.create(currentExpression.getType(), currentExpression.getID()).log(Severity.PATH,PolicyConstants.BUSINESS_CATEGORY,LOCATION,pid);
		  if ( PolicyConstants.BUSINESS_CATEGORY.beLogged(Severity.PATH) ) {
			  AllExpressionMessage.ID0104_EXPRESSION.create(currentExpression.getType(), currentExpression.getID(),getPolicyObjectAsXML(currentExpression) ).log(Severity.PATH,PolicyConstants.BUSINESS_CATEGORY,LOCATION,pid);
		  }
		  currentExpression.verify(entity, pid);
		  AllExpressionMessage.ID0102_VERIFY_EXPRESSION_SUCCEEDED.create(currentExpression.getType(), currentExpression.getID()).log(Severity.PATH,PolicyConstants.BUSINESS_CATEGORY,LOCATION,pid);
	  }
	  catch ( VerifyException vex ) {
		  // pass on the exception
		  AllExpressionMessage.ID0103_VERIFY_EXPRESSION_FAILED.create(currentExpression.getType(), currentExpression.getID(),vex.getLocalizedMessage()).log(Severity.PATH,PolicyConstants.BUSINESS_CATEGORY,LOCATION,pid);
		  LOCATION.exiting(vex);
		  throw vex;
		}
    }

    
	for (Iterator it = assertionList.iterator();
         it.hasNext();)
    {
	  BaseAssertion currentAssertion = (BaseAssertion) it.next();
	  try {
		  // Verification logs the process-assertion message ids, 0005 and 0007, for the start and
		  // the failure; only the success message has its own verify id.
		  AllExpressionMessage.ID0005_PROCESS_ASSERTION.create(currentAssertion.getType(), currentAssertion.getID()).log(Severity.PATH,PolicyConstants.BUSINESS_CATEGORY,LOCATION,pid);
		  if ( PolicyConstants.BUSINESS_CATEGORY.beLogged(Severity.PATH) ) {
			  AllExpressionMessage.ID0008_ASSERTION.create(currentAssertion.getType(), currentAssertion.getID(),getPolicyObjectAsXML(currentAssertion) ).log(Severity.PATH,PolicyConstants.BUSINESS_CATEGORY,LOCATION,pid);
		  }
		  currentAssertion.verify(entity, pid);
		  AllExpressionMessage.ID0106_VERIFY_ASSERTION_SUCCEEDED.create(currentAssertion.getType(), currentAssertion.getID()).log(Severity.PATH,PolicyConstants.BUSINESS_CATEGORY,LOCATION,pid);
	  }
	  catch ( VerifyException vex ) {
		 // pass on the exception
		 AllExpressionMessage.ID0007_PROCESS_ASSERTION_FAILED.create(currentAssertion.getType(), currentAssertion.getID(),vex.getLocalizedMessage()).log(Severity.PATH,PolicyConstants.BUSINESS_CATEGORY,LOCATION,pid);
		 LOCATION.exiting(vex);
		 throw vex;
	  }
    }
	LOCATION.exiting();
	// Every path either throws or returns true, so callers can only learn of a failure by catching
	// the exception.
	return true;
  }

  public String getType()
  {
    return TYPE;
  }
  
  /**
   * Returns the placeholder text when path logging is off for CATEGORY or when marshalling fails;
   * a mapping error never escapes to the caller.
   */
  private String getPolicyObjectAsXML (Object object) {
	  String info = "(no xml available)";
	  if ( CATEGORY.bePath() ) {
		  try {
			  // The object's own class loader is passed so the mapping can resolve that object's
			  // classes.
			  info = ""+WSMappingUtil.get(WSMappingUtil.POLICY_MAPPING).
					  marshall(object, object.getClass().getClassLoader());
		  }
		  catch ( Exception ex ) {
			  // should never happen - but if so then log it
			  LOCATION.catching(CATEGORY, ex);
		  }
	  }
	  return info;
  }

  static Class classForName(String s) {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError (e.getMessage());
    }
  }
}
