package com.sap.security.core.server.vsi.api;

import com.sap.security.core.server.vsi.api.exception.VSIServiceException;

import java.util.Date;

/**
 * This interface provides access to all available properties of a provider
 * 
 * @see Adapter
 * @see Server
 * @see Engine
 * @see Driver
 */
public interface Provider
{

	/* ------------------------- Provider properties --------------------- */

	/**
	 * Returns the name of the provider instance
	 */
	String getName();

	/**
	 * Checks whether the Provider instance is a server instance or not.
	 * 
	 * @return <code>true</code> if the provider is a server provider, <code>false</code> if the
	 *         provider is an adapter provider
	 */
	boolean isServer();

	/**
	 * Returns the <code>Adapter</code> instance if the actual provider
	 * instance is an adapter, <code>null</code> otherwise
	 * 
	 * @throws VSIServiceException
	 */
	Adapter getAdapter() throws VSIServiceException;

	/**
	 * Returns the <code>Server</code> instance if the actual provider
	 * instance is a server, <code>null</code> otherwise
	 * 
	 * @throws VSIServiceException
	 */
	Server getServer() throws VSIServiceException;

	/**
	 * Returns the Engine instance used by the provider
	 * 
	 * @throws VSIServiceException
	 */
	Engine getEngine() throws VSIServiceException;

	/**
	 * Returns all available drivers of the provider 
	 * @throws VSIServiceException
	 */
	Driver[] getDrivers() throws VSIServiceException;

	/**
	 * Returns all defined parameter for this provider instance
	 * 
	 * @return Parameter array
	 * @see VSIConstants
	 */
	Parameter[] getParameters();

	/**
	 * Returns the parameter for the given name
	 * 
	 * @param name Parameter name
	 * @return Parameter based on the parameter name
	 * @throws VSIServiceException
	 */
	Parameter getParameter(String name) throws VSIServiceException;

	/**
	 * Allows to set parameter for a provider instance object. Parameters can
	 * only be set to parameters with the status
	 * <code>VSI_PARAMETER_READY</code>.
	 * 
	 * The parameter type should be set followed by the parameter. In case the
	 * provider instance is currently in use and parameter states are
	 * <code>VSI_PARAMETER_IN_USE</code> then the method will make no changes
	 * to these parameters.
	 * 
	 * @param parameter
	 *            Parameter list with one or more parameters that should be set. 
	 * <ul>
	 *   <li><code>true</code> if parameter was set </li>
	 *   <li><code>false</code> if at least one parameter could not be set to the new value. In
	 *         case the parameter contains a value of <code>VSI_PARAMETER_SET</code>, then
	 *         this type contains the type and the value as description of the parameter
	 *         </li>
	 * </ul>
	 */
	boolean setParameter(Parameter parameter) throws VSIServiceException;

	/**
	 * Method should set defaults via initialization with init parameters.
	 * 
	 * @throws VSIServiceException
	 * @return <code>true</code> if default values have been set,
	 * <code>false</code> otherwise
	 */
	boolean setDefaultConfig() throws VSIServiceException;

	/**
	 * Returns the date/time of the last initialization time. 
	 * If the server/adapter was not initialized yet, it returns NULL.
	 * @return the last initialization time or NULL 
	 * @throws VSIServiceException
	 */
	Date getLastInitTime() throws VSIServiceException;

	/**
	 * Returns a new instance of this provider; it is handed back to the provider when no longer
	 * needed.
	 */
	Instance getInstance() throws VSIServiceException;

	/**
	 * Returns the re-initialisation time (0 = no time triggered re-initialisation).
	 */
	int getReInitTime();

	/**
	 * Sets the re-initialisation time (0 = no time triggered re-initialisation).
	 */
	void setReInitTime(int reInitTime);

	/**
	 * Re-initialises the provider.
	 * @return <code>true</code> if the provider was re-initialised
	 */
	boolean reload() throws VSIServiceException;

	/**
	 * Returns the error text of the last call, or null if it had no error.
	 */
	String getLastError();

	/**
	 * Returns the error description of the last call, or null if it had no error.
	 */
	String getLastErrorDescription();

	/**
	 * Sets the trace level (VSIConstants TRACE_ flags).
	 * @return the return code of the call, 0 if it was set
	 */
	int setTraceLevel(long traceLevel);

}
