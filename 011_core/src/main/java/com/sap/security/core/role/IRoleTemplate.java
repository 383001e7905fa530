package com.sap.security.core.role;

import java.util.Iterator;
import java.util.Locale;

/**
 * A role template is a generic definition of privilages on a service. The authorization
 * model for ITSAM is based on role templates (like EP backend service roles).
 */
public interface IRoleTemplate
{
	/**
	 * Returns the name of the role template.
	 * @return the name of the role template
	 */
	public String getName();

	/**
	 * Returns the description of the Role Template according to the specified locale.
	 * @param locale The requested locale
	 * @return The description of the Role Template
	 */
	public String getDescription(Locale locale);

	/**
	 * Returns the service associated with this role template.
	 * @return the service associated with this role template
	 */
	public IService getService();

	/**
	 * Returns the service action associated with this role template.
	 * @return the service actions associated with this role template
	 */
	public Iterator<IAction> getServiceActions();
}
