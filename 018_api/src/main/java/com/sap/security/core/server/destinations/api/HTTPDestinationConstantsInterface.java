package com.sap.security.core.server.destinations.api;

/**
 * Static constants to be used with {@link com.sap.security.core.server.destinations.api.HTTPDestination}.
 */
public interface HTTPDestinationConstantsInterface {

    /**
     * Id of the http destination.
     */
    public static final String DESTINATION_TYPE = "HTTP";

    /**
     * Property key for the properties map specifying Authentication mode {@link #AUTHENTICATION_NONE},
     * {@link #AUTHENTICATION_BASIC}, {@link #AUTHENTICATION_X509}.
     */
    public static final String AUTHENTICATION_TYPE = "Authentication";

    /**
     * Value for property key {@link #AUTHENTICATION_TYPE}. If configured no authentication will be used when
     * making a request.
     */
    public static final String AUTHENTICATION_NONE = "None";

    /**
     * Value for property key {@link #AUTHENTICATION_TYPE}. If configured Basic Authentication will be used
     * when making a request.
     */
    public static final String AUTHENTICATION_BASIC = "BASIC";

    /**
     * Value for property key {@link #AUTHENTICATION_TYPE}. If configured X509 Client Certificate Authentication
     * will be used when making a request.
     */
    public static final String AUTHENTICATION_X509 = "X.509 Client Certificate";

    /**
     * Value for property key {@link #AUTHENTICATION_TYPE}. If configured Logon Ticket Authentication will be
     * used when making a request.
     */
    public static final String AUTHENTICATION_SSO2 = "Logon Ticket";

    /**
     * Value for property key {@link #AUTHENTICATION_TYPE}. If configured Assertion Ticket Authentication will
     * be used when making a request.
     */
    public static final String AUTHENTICATION_ASSERTION_TICKET = "Assertion Ticket";

    /**
     * Raw ticket constant named SSO2. It is not one of the display values accepted under
     * AUTHENTICATION_TYPE, since that key uses AUTHENTICATION_SSO2 ("Logon Ticket") instead. The
     * two strings differ, so they must not be mixed up when matching on the authentication type.
     */
    public static final String AUTHENTICATION_SSO2_TICKET = "SSO2";

    /**
     * Encoded variant of the SSO2 ticket constant. The ".ENCODED" suffix keeps it distinct from
     * "SSO2", so code that compares exact values treats the two as separate.
     */
    public static final String AUTHENTICATION_SSO2_TICKET_ENCODED = "SSO2.ENCODED";

    /**
     * Encoded variant for the assertion ticket. The casing here is "Assertion.ENCODED", which
     * differs from AUTHENTICATION_ASSERTION_TICKET ("Assertion Ticket"), so an exact match on one
     * value never matches the other.
     */
    public static final String AUTHENTICATION_ASSERTION_TICKET_ENCODED = "Assertion.ENCODED";

    /**
     * Value for property key {@link #AUTHENTICATION_TYPE}. If configured User Mapping Authentication will be
     * used when making a request.
     */
    public static final String AUTHENTICATION_USER_MAPPING = "User Mapping";

    /**
     * Property key name where the authentication token name is stored.
     */
    public static final String AUTHENTICATION_TOKEN_NAME = "Token Name";

    /**
     * Property key name where token value is stored.
     * @see #AUTHENTICATION_TOKEN_NAME
     */
    public static final String AUTHENTICATION_TOKEN_VALUE = "Token Value";

    /**
     * Property key name for the destination properties map in which the choice for possible url variants
     * (default, custom or SLD) is saved.
     */
    public static final String URL_CHOICE = "URL_CHOICE";

    /**
     * Value for property key {@link #URL_CHOICE}. Choice for default url from Landscape Directory.
     */
    public static final String CHOICE_URL_DEFAULT = "Default";

    /**
     * Value for property key {@link #URL_CHOICE}. Choice for custom url.
     */
    public static final String CHOICE_URL_CUSTOM = "Custom";

    /**
     * Value for property key {@link #URL_CHOICE}. Choice for SLD url from SLD.
     */
    public static final String CHOICE_URL_SLD = "SLD";

    /**
     * Default URL
     */
    public static final String DEFAULT_URL_PROPERTY = "http://";

    /**
     * Property key name specifing the server authentication type. In case of
     * <code>IGNORE</code> target server is not authenticated. In case of {@link #SSL_SERVER_AUTHENTICATION_KEYSTORE_VIEW}
     * target certificate is checked against trusted certificates in specified key store views.
     */
    public static final String SSL_SERVER_AUTHENTICATION_TYPE = "SSL_SERVER_AUTHENTICATION";

    /**
     * Value for property key {@link #SSL_SERVER_AUTHENTICATION_TYPE}. Server is not authenticated.
     */
    public static final String SSL_SERVER_AUTHENTICATION_IGNORE = "IGNORE";

    /**
     * Value for property key {@link #SSL_SERVER_AUTHENTICATION_TYPE}. Server certificate checked against
     * specified keystores.
     */
    public static final String SSL_SERVER_AUTHENTICATION_KEYSTORE_VIEW = "KEYSTORE_VIEW";

    /**
     * Property key name for username used with basic authentication.
     */
    public static final String AUTHENTICATION_BASIC_USERNAME = "USERNAME";

    /**
     * Property key name for password used with basic authentication.
     */
    public static final String AUTHENTICATION_BASIC_PASSWORD = "PASSWORD";

    /**
     * Property key name for keystore view to select keystore with client certificate.
     */
    public static final String AUTHENTICATION_CLIENT_X509_KEYSTORE_VIEW = "CLIENT_AUTHENTICATION_KEYSTORE_VIEW";

    /**
     * Property key name for certificate alias to select entry in keystore view. Client certificate for used
     * for client X.509 authentication.
     */
    public static final String AUTHENTICATION_CLIENT_X509_KEYSTORE_CERTIFICATE = "CLIENT_AUTHENTICATION_KEYSTORE_CERTIFICATE";

    /**
     * Property key name for the destination URL.
     */
    public static final String DESTINATION_URL = "URL";

    /**
     * Property key name of calculated default URL based on data from landscape directory.
     */
    public static final String DEFAULT_URL = "DEFAULT_URL";

    /**
     * Property key name of calculated SLD based URL.
     */
    public static final String SLD_URL = "SLD_URL";

    /**
     * Property key name specifing if proxy configuration is used when making request.
     */
    public static final String PROXY_ENABLED = "PROXY_ENABLED";

    /**
     * Property key name specifing Proxy URL using when making request.
     */
    public static final String PROXY_URL = "PROXY_URL";

    /**
     * Property key defining whether the destination is published to LCR.
     */
    public static final String LCR_PUBLISH = "LCR.PUBLISH";

    /**
     * Property key for the type of the destination.
     */
    public static final String TYPE_PROPERTY = "TYPE";

    /**
     * Property key name for SLD web service support.
     */
    public static final String SLD_WS_SUPPORT_PROPERTY = "SLD_WS_SUPPORT";

    /**
     * Property key name for SLD web service system name.
     */
    public static final String SLD_WS_SYSTEM_NAME_PROPERTY = "SLD_WS_SYSTEM_NAME";

    /**
     * Property key name SLD web service name.
     */
    public static final String SLD_WS_NAME_PROPERTY = "SLD_WS_NAME";

    /**
     * Property key name SLD web service port name.
     */
    public static final String SLD_WS_PORT_PROPERTY = "SLD_WS_PORT";

    /**
     * Client to be used when connecting to target.
     */
    public static final String SAP_CLIENT = "SAP_CLIENT";

    /**
     * SID to be used when connecting to target.
     */
    public static final String SAP_SID = "SAP_SID";
    
    /**
     * Language to be used when connecting to target.
     */
    public static final String SAP_LANGUAGE = "SAP_LANGUAGE";
}
