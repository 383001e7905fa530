package com.sap.security.core.role;

import com.sap.security.api.UMException;

import java.util.Iterator;

/**
 * Looks up services and service actions; getService signals an unknown id through UMException
 * rather than by returning null.
 */
public interface IServiceRepository
{
	/**
	 * Returns a service running as part of an application.
	 * 
	 * @param serviceId of the service to be returned.
	 * @return the service for the given id.
	 * @throws UMException will be thrown if the service could not be found or if a problem occurs during retrieval.
	 */
	public IService getService(String serviceId) throws UMException;

	/**
	 * Returns all services running as part of an application.
	 * 
	 * @return all services running as part of an application.
	 */
	public Iterator getAllServices();

	/**
	 * Returns all service actions running as part of an application.
	 * 
	 * @return all service actions running as part of an application.
	 */
	public Iterator getAllServiceActions();

	/**
	 * @return the action with the given unique ID
	 * @throws NoSuchActionException if there is none
	 */
	public IServiceAction getServiceActionById(String uniqueId) throws NoSuchActionException;

	/** @return the scope definition with the given name (case-insensitive), or null */
	public IScopeDefinition getScopeDefinitionByName(String name);

	/** @return whether the company's group definition is implied by the scope */
	public boolean belongsToScope(com.ixnolor.tpd.master.TradingPartnerInterface company, IScopeDefinition scope);
}
