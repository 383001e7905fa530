package com.sap.security.core.server.destinations.api;

/**
 * HTTP destinations, as retrieved from {@link com.sap.security.core.server.destinations.api.DestinationService},
 * you can have the follwoing properties (you may want to use {@link com.sap.security.core.server.destinations.api.HTTPDestination} instead):
 *
 * HTTP configuration
 * <pre>
 * AUTHENTICATION: BASIC
 * USERNAME: Org. Admin
 * PASSWORD: ******
 * DESTINATION_URL: http://host.example:81
 * DEFAULT_URL_PROPERTY: http://
 * SSL_SERVER_AUTHENTICATION_KEYSTORE_VIEW: SSL
 * AUTHENTICATION_BASIC_USERNAME: Org. Admin
 * URL_CHOICE: Custom
 * AUTHENTICATION_BASIC_PASSWORD: ******
 * AUTHENTICATION: BASIC
 * SLD_URL: http://sld.example:50000
 * SSL_SERVER_AUTHENTICATION: KEYSTORE_VIEW
 * AUTHENTICATION_X509
 * AUTHENTICATION_CLIENT_X509_KEYSTORE_VIEW: SSL
 * AUTHENTICATION_CLIENT_X509_KEYSTORE_CERTIFICATE: demo***
 * </pre>
 *
 * HTTP standard configuration
 * <ul>
 * <li>HTTP
 * <li>HTTPS
 * </ul>
 *
 * URL (server URL configuration)
 * <pre>
 * URL_CHOICE selects the URL to be used:
 *
 * CHOICE_URL_DEFAULT: If present and set to this value, DEFAULT_URL is used.
 * CHOICE_URL_CUSTOM: If present and set to this value, DESTINATION_URL is used.
 * CHOICE_URL_SLD: If present and set to this value, SLD_URL is used.
 * </pre>
 *
 * Authentication type.
 * <ul>
 * <li><code>none</code> for no authentication.
 * <li>BASIC, for username/password authentication.
 * <li>X.509 for X.509 client authentication
 * </ul>
 * Username and password, if basic authentication is used.
 *
 * @see HTTPDestination
 */
public interface HTTPDestinationConstantsInterface {

  // Special interface constants

  /** Unique name of this destination type. */
  public static final String DESTINATION_TYPE = "HTTP";
  /**
   * This is where we define how the http client authenticates to the HTTP server (not SSL handshake).
   * possible values:
   * <ul>
   * <li>{@link #AUTHENTICATION_NONE}.
   * <li>{@link #AUTHENTICATION_BASIC}.
   * <li>{@link #AUTHENTICATION_X509}.
   * </ul>
   */
  public static final String AUTHENTICATION_TYPE = "Authentication";
  /** Possible value for {@link #AUTHENTICATION_TYPE} => no authentication is performed. */
  public static final String AUTHENTICATION_NONE = "None";
  /**
   * Possible value for {@link #AUTHENTICATION_TYPE} => basic authentication will be performed.
   * You can set username/password with {@link #AUTHENTICATION_BASIC_USERNAME} and {@link #AUTHENTICATION_BASIC_PASSWORD}.
   */
  public static final String AUTHENTICATION_BASIC = "BASIC";
  /**
   * Possible value for {@link #AUTHENTICATION_TYPE} => x.509 client authentication.
   * You can set the credentials with {@link #AUTHENTICATION_CLIENT_X509_KEYSTORE_VIEW} and {@link #AUTHENTICATION_CLIENT_X509_KEYSTORE_CERTIFICATE}.
   */
  public static final String AUTHENTICATION_X509 = "X.509 Client Certificate";
  /** Possible value for {@link #AUTHENTICATION_TYPE} => SAP logon ticket authentication. */
  public static final String AUTHENTICATION_SSO2 = "Logon Ticket";
  /**
   * You can use this as value for the jco authentication mode key
   */
  public static final String AUTHENTICATION_ASSERTION_TICKET = "Assertion Ticket";
  //
  // These are internal values for above authentication types
  //
  /** Internal value for logon ticket authentication. */
  static final String AUTHENTICATION_SSO2_TICKET = "SSO2";
  /** Internal value for encoded logon tickets. */
  static final String AUTHENTICATION_SSO2_TICKET_ENCODED = "SSO2.ENCODED";
  /** Internal value for encoded assertion tickets. */
  static final String AUTHENTICATION_ASSERTION_TICKET_ENCODED = "Assertion.ENCODED";

  /**
   * This is the key, where the URL to be used can be looked up from. Possible values for this key are: {@link #CHOICE_URL_CUSTOM}, {@link #CHOICE_URL_DEFAULT},
   * {@link #CHOICE_URL_SLD}. May be unset! If set the values mean: {@link #CHOICE_URL_CUSTOM} means: use {@link #DESTINATION_URL}. {@link #CHOICE_URL_DEFAULT} means: use {@link #DEFAULT_URL}
   * {@link #CHOICE_URL_SLD} means: use {@link #SLD_URL}.
   */
  public static final String URL_CHOICE = "URL_CHOICE";
  /** Set the {@link #URL_CHOICE} to this value, if the user wants to use the {@link #DEFAULT_URL}. */
  public static final String CHOICE_URL_DEFAULT = "Default";
  /** Set the {@link #URL_CHOICE} to this value, if the user wants to use the one specified by the {@link #DESTINATION_URL}. */
  public static final String CHOICE_URL_CUSTOM = "Custom";
  /** Set the {@link #URL_CHOICE} to this value, if the user wants to use the URL specified in SLD ({@link #SLD_URL}). */
  public static final String CHOICE_URL_SLD = "SLD";
  /**
     * Default protocol prefix of the URL.
     */
  public static final String DEFAULT_URL_PROPERTY = "http://";
  /** Key for the SSL server authentication mode. */
  public static final String SSL_SERVER_AUTHENTICATION_TYPE = "SSL_SERVER_AUTHENTICATION";
  /** This value is set into the {@link #SSL_SERVER_AUTHENTICATION_TYPE}, if you do not want to verify the server certificate. */
  public static final String SSL_SERVER_AUTHENTICATION_IGNORE = "IGNORE";
  /** If this value is set as {@link #SSL_SERVER_AUTHENTICATION_TYPE}, the server certificate chain validation will use a keystore view.*/
  public static final String SSL_SERVER_AUTHENTICATION_KEYSTORE_VIEW = "KEYSTORE_VIEW";
  /**
     * Key for the BASIC authentication user.
     */
  public static final String AUTHENTICATION_BASIC_USERNAME = "USERNAME";

  /**
   * Key for the BASIC authentication password.
   */
  public static final String AUTHENTICATION_BASIC_PASSWORD = "PASSWORD";

  /** With X.509 client authentication, this value must be set to the view (name) of the certificates to be used for client validation. */
  public static final String AUTHENTICATION_CLIENT_X509_KEYSTORE_VIEW = "CLIENT_AUTHENTICATION_KEYSTORE_VIEW";

  /** With x.509 client authentication, this value must be set to the client certificate (alias for the KeyStoreManager) used within chosen keystore view.*/
  public static final String AUTHENTICATION_CLIENT_X509_KEYSTORE_CERTIFICATE = "CLIENT_AUTHENTICATION_KEYSTORE_CERTIFICATE";


  /** This key is used to store the URL. See setUrl for more details. */
  public static final String DESTINATION_URL = "URL";

  /**
   * Key for the default URL of the destination. This is used, if
   * URL_CHOICE is set to CHOICE_URL_DEFAULT.
   */
  public static final String DEFAULT_URL = "DEFAULT_URL";

  /**
   * This is the URL of the destination that is being read from the SLD. This is used, if URL_CHOICE is
   * set to CHOICE_URL_SLD.
   */
  public static final String SLD_URL = "SLD_URL";
  /** Known key for proxy usage: set to true if a proxy shall be utilized. */
  public static final String PROXY_ENABLED = "PROXY_ENABLED";
  /** Known key for proxy usage: Set to valid URL of the proxy. */
  public static final String PROXY_URL = "PROXY_URL";

  /** This property is used to publish a destination to LCR. */
  public static final String LCR_PUBLISH = "LCR.PUBLISH";

  /** Key for the destination type. */
  public static final String TYPE_PROPERTY = "TYPE";

  // Constants for the web service based updates of the URL from SLD.

  /**
   * If this property is found and set to <code>true</code>, the destination will
   * support updating itself from SLD.
   */
  public static final String SLD_WS_SUPPORT_PROPERTY = "SLD_WS_SUPPORT";

  /**
   * This is the target system name.
   */
  public static final String SLD_WS_SYSTEM_NAME_PROPERTY = "SLD_WS_SYSTEM_NAME";


  /** Name of back-end system. Optional! */
  public static final String SLD_WS_NAME_PROPERTY = "SLD_WS_NAME";
  /** Currently referenced port. */
  public static final String SLD_WS_PORT_PROPERTY = "SLD_WS_PORT";
  
  /** Setting the sap client on the destination */
  public static final String SAP_CLIENT = "SAP_CLIENT";;
  
  /** Setting the sap sid on the destination */
  public static final String SAP_SID = "SAP_SID";;
  
  /** Setting the sap language on the destination */
  public static final String SAP_LANGUAGE = "SAP_LANGUAGE";;

}
