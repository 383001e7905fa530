package com.sap.security.core.server.destinations.api;

import java.util.Properties;

/**
 * Destination for P4 connections.
 */
public interface P4Destination extends Destination {

  // P4 destination specific properties

  /**
   * Used to store the authentication mode. See {@link #AUTHENTICATION_MODE_CURRENT_USER},
   * {@link #AUTHENTICATION_MODE_CONFIGURED_USER}, {@link #AUTHENTICATION_MODE_CONFIGURED_USER_ASSERTION_TICKET}.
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
  public static final String AUTHENTICATION_MODE_CONFIGURED_USER_ASSERTION_TICKET = "ASSERTION_TICKET";

  /**
   * Used to store the transport mode. See {@link #TRANSPORT_MODE_PLAIN}, {@link #TRANSPORT_MODE_SSL}.
   */
  public static final String TRANSPORT_MODE = "TRANSPORT_MODE";
  
  /** Supported value for {@link #TRANSPORT_MODE} => The connection is established without SSL. */
  public static final String TRANSPORT_MODE_PLAIN = "PLAIN";

  /** Supported value for {@link #TRANSPORT_MODE} => The connection is established using SSL. */
  public static final String TRANSPORT_MODE_SSL = "SSL";
  
  /** 
   * Properties part of the connection.
   * @return The properties necessary to create a connection using the properties as blueprint.
   */
  public Properties getConnectionProperties();
}
