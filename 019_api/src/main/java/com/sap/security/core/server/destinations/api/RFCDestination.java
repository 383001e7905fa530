package com.sap.security.core.server.destinations.api;

import java.util.Properties;

/**
 * Destination for RFC connections via JCo.
 */
public interface RFCDestination extends Destination {

  // RFC destination specific properties

  /**
   * Used to store the authentication mode. See {@link #AUTHENTICATION_MODE_CURRENT_USER},
   * {@link #AUTHENTICATION_MODE_CONFIGURED_USER}.
   */
  public static final String AUTHENTICATION_MODE = "AUTHENTICATION_MODE";

  /** Supported value for {@link #AUTHENTICATION_MODE} => The current user is used as principal. */
  public static final String AUTHENTICATION_MODE_CURRENT_USER = "CURRENT_USER";

  /** Supported value for {@link #AUTHENTICATION_MODE} => The configured user is used as principal. */
  public static final String AUTHENTICATION_MODE_CONFIGURED_USER = "CONFIGURED_USER";

  /**
   * Supported value for {@link #AUTHENTICATION_MODE} => SAP Assertion Ticket received for the current
   * user (in case of SSO) or the ticket configured for this destination is used.
   */
  public static final String AUTHENTICATION_MODE_CURRENT_USER_ASSERTION_TICKET = "ASSERTION_TICKET";
  
  /**
   * Used to store the connection mode. See {@link #CONNECTION_MODE_LOAD_BALANCING},
   * {@link #CONNECTION_MODE_DIRECT_CONNBECTION}.
   */
  public static final String CONNECTION_MODE = "CONNECTION_MODE";

  /** Supported value for {@link #CONNECTION_MODE} => load balancing connection.*/
  public static final String CONNECTION_MODE_LOAD_BALANCING = "LOAD_BALANCING";

  /** Supported value for {@link #CONNECTION_MODE} => direct connection. */
  public static final String CONNECTION_MODE_DIRECT_CONNBECTION = "DIRECT_CONNECTION";
  
  /**
   * JCO pooling mode, see {@link #POOL_MODE_SINGLE} and {@link #POOL_MODE_POOLED}.
   */
  public static final String POOL_MODE = "POOL_MODE";
  
  /**
   * All connections access the same JCO pool.
   */
  public static final String POOL_MODE_SINGLE = "POOL_MODE_SINGLE";
  
  /**
   * Connections use separate JCO pools.
   */
  public static final String POOL_MODE_POOLED = "POOL_MODE_POOLED";
  
  /**
   * Repository destination value meaning that the destination itself is used as a repository destination.
   */
  public static final String REPOSITORY_DESTINATION_THIS = "This Destination";

  /**
   * This method returns the property settings of the JCO destination, that should be used in order to establish a 
   * connection. An {@link IllegalStateException} is thrown from here, when {@link #setJcoProperties} has not been called before.
   * 
   * One can use {@link #getMaxPoolSize()} and {@link #getMaxWaitTime} as input for the JCO connector factory.<br>
   * The returned properties must never be considered to be a full data set, but only part of it.
   *
   * @return The properties describing the connection destination information.
   * @throws IllegalStateException In case the properties are not set yet.
   */
  public Properties getJCoProperties() throws IllegalStateException;

  /**
   * Sets the properties that are used for the jco property set. Any properties set in this call are updated,
   * though properties will not be deleted from the destination, when they are not set in this call.
   * <br>
   * Parameters are set with replace semantics, if already set.
   *
   * @param destinationName Unique identifier of this destination.
   * @param poolCapacity The initial reservation size of resource manager.
   * @param props User specific rfc configuration
   */
  public void setJcoProperties(String destinationName, String poolCapacity, Properties props);

  /**
   * Sets the properties that are used for the jco property set. Any properties set in this call are updated,
   * though properties will not be deleted from the destination, when they are not set in this call.
   * <br>
   * Parameters are set with replace semantics, if already set.
   *
   * @param destinationName Unique identifier of this destination.
   * @param poolCapacity The initial reservation size of resource manager.
   * @param repositoryAuthenticationDestination destination
   * @param props User specific rfc configuration
   */
  public void setJcoProperties(String destinationName, String poolCapacity, String repositoryAuthenticationDestination, Properties props);

  /**
   * Returns the maximum number of RFC connections for this destinations.
   * 
   * @return The maximum pool size.
   */
  public int getMaxPoolSize();


  /**
   * This is the maximum amount of time in milliseconds the resource manager waits for a pooled connection to become available.
   * 
   * @return The maximum wait time in milliseconds.
   */
  public long getMaxWaitTime();
  
  /**
   * Returns the repository authentication destination.
   * @return the repository authentication destination.
   * @see #REPOSITORY_DESTINATION_THIS
   */
  public String getRepositoryAuthenticationDestination();


}
