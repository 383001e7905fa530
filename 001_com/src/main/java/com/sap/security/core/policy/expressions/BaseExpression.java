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
 * Abstract Base class for XML-Tags which can have
 * a Preference or an Usage Attribute.
 *
 * Or XML-Tags that know about the Assertion- and/or Expression-Statements
 * such as the All or Any XML-Tags.
 */

public abstract class BaseExpression implements UsageConstants
{
	static Class baseExpressionClass;

	static final Location LOCATION = 
		Location.getLocation(baseExpressionClass != null ? baseExpressionClass : (baseExpressionClass = classForName("com.sap.security.core.policy.expressions.BaseExpression")));
	final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "WS/Policy");

	/**
	 * Defaults to 0 when no preference was set; getPreference then returns 0, not a marker meaning
	 * unset.
	 */
	protected int preference = 0;
	protected String usage;

	/**
	 * Both lists keep insertion order, which sets the order in which subclasses such as
	 * AllExpression apply and verify the children. Duplicates and null entries are not rejected.
	 */
	protected List assertionList = new ArrayList();

	protected List expressionList = new ArrayList();

	private String IDString = null;
	/**
	 * The counter is shared by every expression and is not synchronized, so concurrent first calls
	 * to getID can produce the same number. It is an int and wraps after Integer.MAX_VALUE ids.
	 */
	static private int idCounter = 0;

	/**
	 * Do nothing Constructor
	 */
	public BaseExpression()
	{
	}

	/**
	 * Adds an Assertion-Statement to the list of embedded Assertion-Statements.
	 * @param  assertion the Assertion-Statement to add
	 */
	public void addAssertion(BaseAssertion assertion)
	{
		assertionList.add(assertion);
	}

	/**
	 * Returns an iteration of embedded Assertion-Statements
	 * @return  an Iterator of embedded Assertion-Statements
	 */
	public Iterator getAssertions()
	{
		final String METHOD = "getAssertions()";
		LOCATION.entering(METHOD);
		LOCATION.exiting(assertionList);
		return assertionList.iterator();
	}

	/**
	 * Adds an Tag implementation of the BaseExpression to
	 * the list of embedded Expression-Statements
	 * @param  expression the BaseExpression Tag implemetation
	 */
	public void addExpression(BaseExpression expression)
	{
		final String METHOD = "addExpression()";
		LOCATION.entering(METHOD);
		// entering is logged twice, once without arguments and once with them, and exiting is
		// logged before the list changes.
		LOCATION.entering(METHOD, new Object[] {expression});
		LOCATION.exiting();
		expressionList.add(expression);
	}

	/**
	 * Returns the Preference of an Expression-Statement.<br>
	 * If the Preference is not set then the default Preference value is 0<br>
	 * @return the preference value
	 */
	public  int getPreference () {
		final String METHOD = "getPreference()";
		LOCATION.entering(METHOD);
		LOCATION.exiting(new Integer(preference));
		return preference;
	}

	/**
	 * Returns the Usage of an Expression-Statement.<br>
	 * If the Usage is not set then null is returned<br>
	 * @return the usage value
	 */
	public  String getUsage () {
		final String METHOD = "getUsage()";
		LOCATION.entering(METHOD);
		LOCATION.exiting(usage);
		return usage;
	}

	/**
	 * Sets the Preference of an Expression-Statement
	 * @param  preference the Preference value
	 */
	public  void setPreference (int preference)
	{
		final String METHOD = "setPreference()";
		LOCATION.entering(METHOD);
		LOCATION.entering(METHOD, new Object[] {new Integer(preference)});
		LOCATION.exiting();
		this.preference = preference;
	}

	/**
	 * Sets the Usage of an Expression-Statement
	 * @param  usage the Usage value
	 */
	public  void setUsage (String usage)
	{
		final String METHOD = "setUsage()";
		LOCATION.entering(METHOD);
		LOCATION.entering(METHOD, new Object[] {usage});
		LOCATION.exiting();
		this.usage = usage;
	}

	/**
	 * Returns an ID built from the type, a counter and the hash code
	 * @return the ID string
	 */
	public String getID()
	{
		// The ID is built on the first call and cached. A counter value is used up only when an ID
		// is actually requested, so numbers follow the order of the first getID calls, not the
		// order of creation.
		if (IDString == null)
		{
			StringBuffer idBuf = new StringBuffer();

			// getType is called on a subclass here. For example the third expression asking for an
			// ID might get "AllExpression-3-" followed by its hash code.
			idBuf.append(getType())
					.append("-")
					.append(++idCounter)
					.append("-")
					.append(this.hashCode());

			IDString = idBuf.toString();
		}
		return IDString;
	}

	/**
	 * Applies the embedded Statements to the given entity.
	 * @param o    the Entity the Statements should be applied on
	 * @param pid  the id used for logging
	 *
	 * @throws com.sap.security.core.policy.exceptions.ProcessException
	 * that indicates that the application of the Statements failed.
	 */
	abstract public void apply(Object o, String pid) throws ProcessException;

	/**
	 * Verifies the embedded Statements against the given entity.
	 * @param o    the Entity the Statements should be verified on
	 * @param pid  the id used for logging
	 * @return true if verified
	 *
	 * @throws com.sap.security.core.policy.exceptions.VerifyException
	 * that indicates that the applied Statements are not valid.
	 */
	abstract public boolean verify(Object o, String pid) throws VerifyException;

	/**
	 * Returns the type of the expresion
	 * @return the type as a string
	 */
	abstract public String getType();

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError so it can be used inside the static
	 * LOCATION initializer, where a checked exception is not allowed.
	 */
	static Class classForName(String s) {
		try {
			return Class.forName(s);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError (e.getMessage());
		}
	}
}
