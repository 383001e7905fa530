package com.sap.security.core.server.destinations.api;

import java.util.Properties;

/**
 * RFCJco Destination. Abstraction for configuration of JCO.
 * 
 * 
 * 
 */
public interface RFCDestination extends Destination {

    /**
     * Property key name of the properties map in which the authentication mode is saved. Value is one of
     * {@link #AUTHENTICATION_MODE_CURRENT_USER}, {@link #AUTHENTICATION_MODE_CONFIGURED_USER},
     * {@link #AUTHENTICATION_MODE_USER_MAPPING}.
     */
    public static final String AUTHENTICATION_MODE = "AUTHENTICATION_MODE" ;
    
    /**
     * Value for property key {@link #AUTHENTICATION_MODE}. If configured current user credentials are passed when performing jco calls.
     */
    public static final String AUTHENTICATION_MODE_CURRENT_USER = "CURRENT_USER";

    /**
     * Value for property key {@link #AUTHENTICATION_MODE}. If configured the configured user credentials are passed when
     * performing jco calls.
     */
    public static final String AUTHENTICATION_MODE_CONFIGURED_USER = "CONFIGURED_USER";

    /**
     * Value for property key {@link #AUTHENTICATION_MODE}. If configured an assertion ticket of the current user is passed
     * when performing jco calls.
     */
    public static final String AUTHENTICATION_MODE_CURRENT_USER_ASSERTION_TICKET = "ASSERTION_TICKET";

    /**
     * Value for property key {@link #AUTHENTICATION_MODE}. If configured credentials from the current user's User Mapping
     * are passed when performing jco calls.
     */
    public static final String AUTHENTICATION_MODE_USER_MAPPING = "USER_MAPPING";

    /**
     * Property key name of the properties map in which the connection mode is saved. Value is one of
     * {@link #CONNECTION_MODE_LOAD_BALANCING}, {@link #CONNECTION_MODE_DIRECT_CONNECTION}.
     */
    public static final String CONNECTION_MODE = "CONNECTION_MODE";

    /**
     * Value for property key {@link #CONNECTION_MODE}. RFC calls should use SAP load balancing mechanism.
     */
    public static final String CONNECTION_MODE_LOAD_BALANCING = "LOAD_BALANCING";
    
    /**
     * Misspelled name. Use CONNECTION_MODE_DIRECT_CONNECTION
     */
    public static final String CONNECTION_MODE_DIRECT_CONNBECTION = "DIRECT_CONNECTION";
    /**
     * RFC calls should use direct connection.
     */
    public static final String CONNECTION_MODE_DIRECT_CONNECTION = CONNECTION_MODE_DIRECT_CONNBECTION;

    /**
     * Property key name of the properties map in which the pool mode is saved. Value is one of
     * {@link #POOL_MODE_POOLED}, {@link #POOL_MODE_SINGLE}.
     */
    public static final String POOL_MODE = "POOL_MODE";

    /**
     * Value for property key {@link #POOL_MODE}.
     */
    public static final String POOL_MODE_SINGLE = "POOL_MODE_SINGLE";

    /**
     * Value for property key {@link #POOL_MODE}.
     */
    public static final String POOL_MODE_POOLED = "POOL_MODE_POOLED";
    
    /**
     * Value for property key {@link com.sap.security.core.server.destinations.api.RFCDestination#getRepositoryAuthenticationDestination()}.
     * <br>The repository Destination may be the destination itself or another RFC Destination.
     */
    public static final String REPOSITORY_DESTINATION_THIS = "This Destination";
    
	/**
	 * Destination fields containing dynamic properties are prefixed with
	 * $$$DYNPROP$$$_.
	 */
	public static final String DYN_PROP_PREFIX = "$$$DYNPROP$$$_";

    /**
     * Returns JCO properties. JCO properties may be set in destination settings.
     * If not set JCO properties saved in sapjco.properties file are returend.
     * 
     * @return JCO properties as Properties instance.
     * @throws IllegalStateException Exception thrown if sapjco.properties is not valid or invalid.
     */
    public Properties getJCoProperties() throws IllegalStateException;

    /**
     * Set JCO related properties for latter connection attempts using the properties of this destination and the given credentials.<br>
     * Should be used only for testing purposes. In general {@link #getJCoProperties()} should be used.
     * 
     * It is even possible to change credentials. Changed credentials are used in credential modes
     * {@link #AUTHENTICATION_MODE_CURRENT_USER}, {@link #AUTHENTICATION_MODE_CONFIGURED_USER}.
     * 
     * @param user Initial user may be overriden.
     * @param pass Initial password may be overriden.
     * @param props Additional JCO properties in properties instance. Automatically defined JCO properties for
     *            connection settings are overwritten.
     */
    public void setJcoProperties(final String user, final String pass, final Properties props);

    /**
     * Set JCO related properties for latter connection attempts using the properties of this destination and the given credentials.<br> Should be used
     * only for testing purposes. In general {@link #getJCoProperties()} should be used.
     * 
     * It is even possible to change credentials. Changed credentials are used in credential modes
     * {@link #AUTHENTICATION_MODE_CURRENT_USER}, {@link #AUTHENTICATION_MODE_CONFIGURED_USER}.
     * 
     * @param user Initial user may be overriden.
     * @param pass Initial password may be overriden.
     * @param client Initial client may be overriden.
     * @param props Additional JCO properties in properties instance. Automatically defined JCO properties for
     *            connection settings are overwritten.
     */
    public void setJcoProperties(final String user, final String pass, final String client, final Properties props);

    /**
     * Returns max pool size of jco connections currently established by the destination.
     * @return max pool size
     */
    public int getMaxPoolSize();

    /**
     * Returns max wait time until a pooled connection is received by the destination.
     * @return max wait time until a pooled connection is received
     */
    public long getMaxWaitTime();

    /**
     * Returns destination name to be used when connecting to enterprise service repository.
     * 
     * @see com.sap.security.core.server.destinations.api.RFCDestination#REPOSITORY_DESTINATION_THIS
     * @return Name of enterprise service repository to be used.
     */
    public String getRepositoryAuthenticationDestination();

}
