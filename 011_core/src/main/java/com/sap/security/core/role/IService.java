package com.sap.security.core.role;

import java.util.Iterator;
import java.util.Locale;

/**
 * A Service is a related group of service actions. The authorization
 * model for ITSAM is based on role templates (like EP backend service roles).
 */
public interface IService
{
	/**
	 * Returns the name of the service.
	 * @return the name of the service
	 */
	public String getName();
	
	/**
	 * Returns the description of the service according to the specified locale.
	 * @param locale The requested locale
	 * @return The description of the service
	 */
	public String getDescription(Locale locale);
	
	/**
	 * Returns the specified service action.
	 * @param name The name of the requested service action.
	 * @return the specified service action.
	 * @throws NoSuchActionException if the service doesn't include the requested service action.
	 */
	public IAction getServiceAction(String name) throws NoSuchActionException;
	
	/**
	 * Returns all service actions associated with this service.
	 * @return all service actions associated with this service.
	 */
	public Iterator<IAction> getServiceActions();

	/**
	 * Returns all role templates associated with this service.
	 * @return all role templates associated with this service.
	 */
	public Iterator<IRoleTemplate> getRoleTemplates();
}
