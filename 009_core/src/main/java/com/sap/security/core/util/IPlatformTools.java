package com.sap.security.core.util;

import com.sap.security.api.UMException;
import com.sap.security.core.util.config.IUMConfigFull;

import java.io.Serializable;

import javax.sql.DataSource;

/**
 * Platform dependent tools
 *
 */
public interface IPlatformTools
{
    /**
     * Client value "000" used as the default client.
     */
    public static final String DEFAULT_CLIENT = "000";
    /**
     * Return values of getPlatformType; only these two are defined.
     */
    public static final int    PLATFORM_TYPE_J2EE = 1;
    public static final int    PLATFORM_TYPE_JTS = 2;


    /**
     * Returns the type of the platform. Possible values are
     * PLATFORM_TYPE_J2EE and PLATFORM_TYPE_JTS.
     *
     * @return platform type
     */
    public int getPlatformType();

    /**
     * Returns the SID for this installation
     *
     * @return SID
     */
    public String getSID();

    /**
     * @return the UMConfiguration Object
     */
    public IUMConfigFull getConfiguration();

    /**
     * Returns whether the platform tools support mandant support.
     *
     * @return <b>true</b> - mandant concept is available, <b>false</b> otherwise.
     */
    public boolean supportsClientConcept();

    /**
     * Returns whether the platform tools support anonymous users.
     *
     * @return <b>true</b> - anonymous users are supported, <b>false</b> otherwise.
     */
    public boolean supportsAnonymousUsers();

    /**
     * Returns the current client (=mandant) in which the code is executed.
     *
     * @exception UMException if general error occurs
     */
    public String getClient() throws UMException;

    /**
     * Returns all clients (mandants) available on the system
     *
     * @exception UMException if general error occurs
     */
    public String[] getClients() throws UMException;

    /**
     * Returns whether the platform has a naming service.
     *
     * @return <b>true</b> - app. server has a naming service, <b>false</b> otherwise.
     */
    public boolean hasNamingService();

    /**
     * Returns a datasource for an existing connection pool.
     *
     * @param poolName name of the connection pool
     * @param jndi is set to true if the pool name is an JNDI name rather than a pool name.
     * @return a datasource to access the connection pool
     * @throws UMException if pool with the given name cannot be found
     */
	public DataSource getDBConnectionPool(String poolName, boolean jndi) throws UMException;

	/**
	 * Initializes the ticket handling.<br>
	 * Method is called during initialization of the user management engine.
	 */
	public void initializeTicket();
	
	/**
	 * Gets and stores the configuration of the target systems for user mapping.<br>
	 * Method is called during initialization of the user management engine.
	 */
	public void initializeUserMapping();

	/**
	 * Sends a cluster message.
	 * 
	 * @param clusterMessage must be serializable
	 */
	public void sendClusterMessage(Serializable clusterMessage);

	/**
	 * Add a cluster message listener.
	 * 
	 * @param l listener to add
	 */
	public void registerClusterMessageListener(IClusterMessageListener l);

	/**
	 * Remove a cluster message listener.
	 * 
	 * @param l listener to remove
	 */
	public void deregisterClusterMessageListener(IClusterMessageListener l);
}
