/*
 * Holds the settings of an outbound HTTP destination and turns them into ready connections: a raw
 * Socket, an HttpURLConnection, or a ConnectionTemplate with a SessionContext. The settings cover
 * the URL, the authentication kind, keystore views and aliases, logon or assertion tickets, and
 * client, language and system values. They arrive either through setDestinationProperties, which
 * reads a Properties map and resets unknown authentication kinds to "None", or through the
 * individual setters, and getDestinationProperties writes most of them back under the same keys.
 * Each public connection method runs an inner PrivilegedAction whose run() returns either the
 * result or the ConfigurationException it caught, and the outer method unwraps that object. The
 * builders share getKeystoreManager, which caches the keystore service from init's service context
 * or from JNDI, and getSecureConnectionFactory, which picks trust and client keystores from the
 * authentication kind and the server-certificate policy.
 */
package com.sap.security.core.server.destinations.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.interfaces.keystore.KeystoreManager;
import com.sap.security.core.server.destinations.api.ConfigurationException;
import com.sap.security.core.server.destinations.api.ConfigurationMessage;
import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.core.server.destinations.api.HTTPDestinationConstantsInterface;
import com.sap.security.core.server.destinations.api.TicketDestination;
import com.sap.security.core.server.https.SecureConnectionFactory;
import com.sap.security.core.server.https.Utils;
import com.sap.security.core.server.jaas.SAPLogonTicketHelper;
import com.sap.tc.logging.Location;
import com.tssap.dtr.client.lib.protocol.IConnectionTemplate;
import com.tssap.dtr.client.lib.protocol.IRequest;
import com.tssap.dtr.client.lib.protocol.session.Certificates;
import com.tssap.dtr.client.lib.protocol.session.SSO2Authenticator;
import com.tssap.dtr.client.lib.protocol.session.SessionContext;
import com.tssap.dtr.client.lib.protocol.templates.ConnectionTemplate;

import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public final class HTTPDestinationImpl implements HTTPDestination, TicketDestination,
    HTTPDestinationConstantsInterface {

    static final long serialVersionUID = -7305001473216204233L;

    /**
     * Shared by all instances; stays null until the first getLocation call creates it.
     */
    static transient Location _LOCATION = null;

    // Properties of the destination
    private Properties destinationProperties = new Properties();
    // Initial properties of the destination. This information is passed on the bean init()
    private Properties initProperties = new Properties();

    // ** Configuration data
    private String authenticationType = "None";
    private String urlChoice = "Custom";
    private String url = "";
    private String defaultUrl = "http://";
    private String sldUrl = "";
    /**
     * In this class useProxy and proxyURL are only stored, exported by getDestinationProperties
     * and returned by their getters; getHTTPConnectionTemplateInternal takes its proxy settings
     * from JVM system properties instead.
     */
    private boolean useProxy = false;
    private String proxyURL = "";

    // *** Authentication data
    // *** BASIC
    private String username = "";
    /**
     * Used as the BASIC credential by getURLConnectionInternal and the connection template;
     * setUsernamePassword traces it as "***".
     */
    private String password = "";
    // *** X.509 Client Certificate
    private String clientAuthenticationView = "";
    /**
     * View name, and alias inside that view, that select the client key and certificate for "X.509
     * Client Certificate" authentication.
     */
    private String certificateAlias = "";
    /**
     * True on a fresh instance; while true the builders never consult sslServerCertificateView and
     * pass the ignore setting on instead.
     */
    private boolean ignoreServerCertificates = true;
    /**
     * Name of the keystore view holding the accepted server certificates; after
     * setDestinationProperties it holds the raw SSL_SERVER_AUTHENTICATION value, or is empty when
     * that key is absent.
     */
    private String sslServerCertificateView = "IGNORE";
    // *** Naming
    private String name = "HTTPDestination";

    // *** SSO2 Authentication data
    private String SSO2CredentialEncoded = null;
    /**
     * Ticket exactly as passed to setLoginTicket; SSO2CredentialEncoded holds the same ticket
     * after replaceSpecialChar and is the form the connection builders send.
     */
    private String SSO2CredentialRaw = null;

    // *** Assertion Ticket Authentication data
    private String SLDSystemName = "";
    /**
     * Read from and written to the SLD_WS_* keys and exposed by getters and setters; the
     * connection builders here do not use them.
     */
    private String SLDWSName = "";
    private String SLDWSPort = "";
    /**
     * client is sent by getURLConnectionInternal only when it has exactly three characters and
     * language only when it has exactly two; client and SID also select the assertion ticket.
     */
    private String client = "";
    private String SID = "";
    private String language = "";

    // Keystore manager
    private transient KeystoreManager keystoreManager = null;
    /**
     * Set by init; when present, getKeystoreManager takes the keystore service from the
     * container's object registry instead of JNDI.
     */
    private transient ApplicationServiceContext serviceContext = null;
    private transient AssertionTicketRetriever assertionTicketRetriever = null;
    /**
     * Ticket given to setAssertionTicket after replaceSpecialChar; only getDestinationProperties
     * reads it, while the connection builders obtain a fresh ticket on each call.
     */
    private String assertionTicket = null;

    /**
     * Creates the shared Location on first use, resolving this class through loadClass and caching
     * the Class in destinationImplClass; the conditional expression assigns that field only while
     * it is still null. Later calls return the stored Location without locking.
     */
    private final Location getLocation() {
        if (_LOCATION == null) {
            synchronized (this) {
                _LOCATION = Location.getLocation((destinationImplClass == null) ? destinationImplClass =
                    loadClass("com.sap.security.core.server.destinations.service.HTTPDestinationImpl")
                    : destinationImplClass);
            }
        }
        return _LOCATION;
    }

    // Return the current configuration as properties
    public Properties getDestinationProperties() {
        // Builds a new Properties from the current fields instead of returning
        // destinationProperties, so entries kept only there, such as LCR.PUBLISH, are absent; the
        // keys match those setDestinationProperties reads, apart from the ticket keys, which it
        // ignores.
        String method = "getDestinationProperties";
        getLocation().entering(method);

        Properties p = new Properties();
        p.setProperty("Authentication", authenticationType);
        p.setProperty("URL_CHOICE", urlChoice);
        p.setProperty("URL", url);
        p.setProperty("DEFAULT_URL", defaultUrl);
        p.setProperty("SLD_URL", sldUrl);
        p.setProperty("PROXY_ENABLED", ("" + useProxy));
        p.setProperty("PROXY_URL", proxyURL);

        p.setProperty("USERNAME", username);
        p.setProperty("PASSWORD", password);

        p.setProperty("CLIENT_AUTHENTICATION_KEYSTORE_VIEW", clientAuthenticationView);
        p.setProperty("CLIENT_AUTHENTICATION_KEYSTORE_CERTIFICATE", certificateAlias);
        // Writing "IGNORE" here keeps round trips consistent: setDestinationProperties turns
        // exactly that value back into ignoreServerCertificates = true, and treats any other value
        // as the server view name with the flag false.
        if (ignoreServerCertificates) {
            p.setProperty("SSL_SERVER_AUTHENTICATION", "IGNORE");
        } else {
            p.setProperty("SSL_SERVER_AUTHENTICATION", sslServerCertificateView);
        }

        // Ticket keys are written only when a ticket was set, because Properties rejects null
        // values.
        if (SSO2CredentialEncoded != null) {
            p.setProperty("SSO2.ENCODED", SSO2CredentialEncoded);
        }
        if (SSO2CredentialRaw != null) {
            p.setProperty("SSO2", SSO2CredentialRaw);
        }

        p.setProperty("SLD_WS_SYSTEM_NAME", SLDSystemName);
        // The "" + concatenation turns a null SLDWSName or SLDWSPort into the text "null" instead
        // of throwing.
        p.setProperty("SLD_WS_NAME", ("" + SLDWSName));
        p.setProperty("SLD_WS_PORT", ("" + SLDWSPort));

        p.setProperty("SAP_CLIENT", client);
        p.setProperty("SAP_SID", SID);
        p.setProperty("SAP_LANGUAGE", language);

        if (assertionTicket != null) {
            p.setProperty("Assertion.ENCODED", assertionTicket);
        }
        getLocation().exiting();
        return p;
    }

    // Returns KeyStore Manager
    private KeystoreManager getKeystoreManager() throws NamingException {
        // The cached manager is returned when one was already obtained; a null result from the
        // registry path is not cached, so the next call tries again.
        if (keystoreManager != null) {
            return keystoreManager;
        }
        // The service context passed to init takes precedence; the JNDI lookup is used only for
        // instances without one.
        if (serviceContext != null) {
            // Retrieve service interface via context
            keystoreManager = (KeystoreManager) ((ServiceContainerContext) serviceContext.getContainerContext())
                .getObjectRegistry().getServiceInterface("keystore");
        } else {
            // Lookup Keystore via JNDI
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            try {
                Properties prop = new Properties();
                prop.put(Context.INITIAL_CONTEXT_FACTORY, "com.sap.engine.services.jndi.InitialContextFactoryImpl");
                InitialContext ctx = new InitialContext(prop);
                // The thread context class loader is switched to this class's loader only around
                // the lookup and restored in the finally block, whether or not the lookup
                // succeeds.
                Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
                Object obj = ctx.lookup("keystore");
                keystoreManager = (KeystoreManager) obj;
            } catch (Throwable ex) {
                // Any failure, including a failed cast to KeystoreManager, becomes a
                // NamingException carrying the original class name and message, but not the
                // original exception as cause.
                throw new NamingException("Could not lookup keystore:" + ex.getClass().getName() + " " +
                    ex.getLocalizedMessage());
            } finally {
                Thread.currentThread().setContextClassLoader(cl);
            }
        }
        return keystoreManager;
    }

    // Set the destination properties
    public void setDestinationProperties(Properties initProperties) {
        // Keeps a reference to the caller's Properties as destinationProperties, so later
        // publishToLCR and setLoginTicket calls write into that same object; the fields below are
        // copied out once and do not follow later changes to the map.
        String method = "setDestinationProperties";
        getLocation().entering(method);

        this.destinationProperties = initProperties;

        this.authenticationType = initProperties.getProperty("Authentication", "None");
        // Only the six listed kinds are kept, compared case-sensitively; anything else, for
        // example "basic", becomes "None", and the builders then add no authentication.
        if (!"BASIC".equals(authenticationType) &&
            !"X.509 Client Certificate".equals(authenticationType) &&
            !"Logon Ticket".equals(authenticationType) &&
            !"Assertion Ticket".equals(authenticationType) &&
            !"SAML2".equals(authenticationType) &&
            !"None".equals(authenticationType)) {
            authenticationType = "None";
        }
        this.urlChoice = initProperties.getProperty("URL_CHOICE", "Default");
        this.url = initProperties.getProperty("URL", "http://");
        this.defaultUrl = initProperties.getProperty("DEFAULT_URL", "");
        this.sldUrl = initProperties.getProperty("SLD_URL", "");

        String useProxyString = initProperties.getProperty("PROXY_ENABLED", "false");
        // Case-insensitive: "TRUE" or "True" enables the flag; any other value, including "yes",
        // disables it.
        this.useProxy = useProxyString.toLowerCase().equals("true");
        this.proxyURL = initProperties.getProperty("PROXY_URL", "");

        this.username = initProperties.getProperty("USERNAME", "");
        this.password = initProperties.getProperty("PASSWORD", "");

        this.clientAuthenticationView = initProperties.getProperty("CLIENT_AUTHENTICATION_KEYSTORE_VIEW", "");
        this.certificateAlias = initProperties.getProperty("CLIENT_AUTHENTICATION_KEYSTORE_CERTIFICATE", "");
        // One key feeds two fields: when it is absent or "IGNORE", ignoreServerCertificates is
        // true; any other value, such as a view name, makes it false and becomes
        // sslServerCertificateView.
        String sslServerCertificatePolicy = initProperties.getProperty("SSL_SERVER_AUTHENTICATION", "IGNORE");
        this.ignoreServerCertificates = "IGNORE".equals(sslServerCertificatePolicy);
        this.sslServerCertificateView = initProperties.getProperty("SSL_SERVER_AUTHENTICATION", "");

        // Tickets (SSO2, SSO2.ENCODED, Assertion.ENCODED) are not read back here; they come only
        // from setLoginTicket and setAssertionTicket.
        SLDSystemName = initProperties.getProperty("SLD_WS_SYSTEM_NAME", "");
        SLDWSName = initProperties.getProperty("SLD_WS_NAME", "");
        SLDWSPort = initProperties.getProperty("SLD_WS_PORT", "");

        SID = initProperties.getProperty("SAP_SID", "");
        client = initProperties.getProperty("SAP_CLIENT", "");
        language = initProperties.getProperty("SAP_LANGUAGE", "");
        getLocation().exiting();
    }

    // Get the client certificate
    private final Certificate[] getClientCertificate() throws CertificateException, RemoteException, KeyStoreException,
        NamingException {
        // Validates in two steps before reading: the view must exist in the keystore manager, then
        // the alias must exist in that view's keystore. Either failure is traced and thrown as a
        // CertificateException naming the missing item. The chain returned is whatever the
        // keystore holds for the alias.
        String method = "getClientCertificate";
        getLocation().entering(method);

        // Check for certificate in the ones in view:
        KeystoreManager ks = getKeystoreManager();

        if (!ks.existKeystoreView(clientAuthenticationView)) {
            CertificateException ce = new CertificateException("No such view:" + clientAuthenticationView);
            getLocation().exiting(ce);
            throw ce;
        }
        if (!ks.getKeystore(clientAuthenticationView).containsAlias(certificateAlias)) {
            CertificateException ce = new CertificateException("No such certificate " + certificateAlias + " in view " +
                clientAuthenticationView);
            getLocation().exiting(ce);
            throw ce;
        }

        Certificate[] chain = ks.getKeystore(clientAuthenticationView).getCertificateChain(certificateAlias);
        getLocation().exiting(chain);
        return chain;
    }

    private final Key getClientPrivateKey() throws CertificateException, RemoteException, KeyStoreException,
        NoSuchAlgorithmException, UnrecoverableKeyException, NamingException {
        // Applies the same view and alias checks as getClientCertificate, then reads the key
        // stored under certificateAlias; the trace records only a placeholder, not the key.
        String method = "getClientPrivateKey";
        getLocation().entering(method);

        KeystoreManager ks = getKeystoreManager();
        if (!ks.existKeystoreView(clientAuthenticationView)) {
            CertificateException ce = new CertificateException("No such view:" + clientAuthenticationView);
            getLocation().exiting(ce);
            throw ce;
        }
        if (!ks.getKeystore(clientAuthenticationView).containsAlias(certificateAlias)) {
            CertificateException ce = new CertificateException("No such certificate " + certificateAlias +
                " in view " + clientAuthenticationView);
            getLocation().exiting(ce);
            throw ce;
        }

        Key privateKey = ks.getKeystore(clientAuthenticationView).getKey(certificateAlias, new char[0]);
        getLocation().exiting("key:found");
        return privateKey;
    }

    private SecureConnectionFactory getSecureConnectionFactory() throws ConfigurationException, CertificateException,
        RemoteException, KeyStoreException, NamingException {
        // Chooses the keystores from two settings. X.509 with ignore: no trust store, the client
        // view as key store, ignore flag set. X.509 without ignore: the server view as trust store
        // and the client view as key store. Other kinds with ignore: no keystore, ignore flag set.
        // Other kinds without ignore: the server view as trust store only. Each view used is
        // checked to exist first.
        String method = "getSecureConnectionFactory";
        getLocation().entering(method, new Object[] {authenticationType, new Boolean(ignoreServerCertificates)});
        // For each authentication type determine the particular certificates used
        KeystoreManager ks = getKeystoreManager();

        // getKeystoreManager can return null on the service-context path; that case is reported as
        // ID0002 before any view is queried.
        if (ks == null) {
            throw new ConfigurationException(ConfigurationMessage.ID0002_NO_KEYSTORE_SERVICE.create(), null);
        }

        if ("X.509 Client Certificate".equals(authenticationType)) {
            // Only the view is checked here; the alias is passed separately to createSocket or
            // createURLConnection.
            if (!ks.existKeystoreView(clientAuthenticationView)) {
                CertificateException ce = new CertificateException("No such view:" + clientAuthenticationView);
                getLocation().exiting(ce);
                throw ce;
            }
            if (ignoreServerCertificates) {
                SecureConnectionFactory secureConnectionFactory = new SecureConnectionFactory(null, ks.getKeystore(clientAuthenticationView));
                secureConnectionFactory.setIgnoreServerCertificate(ignoreServerCertificates);
                getLocation().exiting();
                return secureConnectionFactory;
            } else {
                if (!ks.existKeystoreView(sslServerCertificateView)) {
                    CertificateException ce = new CertificateException("No such view:" + sslServerCertificateView);
                    getLocation().exiting(ce);
                    throw ce;
                }
                getLocation().exiting();
                return new SecureConnectionFactory(ks.getKeystore(sslServerCertificateView), ks.getKeystore(clientAuthenticationView));
            }
        } else {
            if (ignoreServerCertificates) {
                // The cast selects the constructor taking a single KeyStore for the null argument.
                SecureConnectionFactory secureConnectionFactory = new SecureConnectionFactory((KeyStore)null);
                secureConnectionFactory.setIgnoreServerCertificate(true);
                return secureConnectionFactory;
            } else {
                if (!ks.existKeystoreView(sslServerCertificateView)) {
                    CertificateException ce = new CertificateException("No such view:" + sslServerCertificateView);
                    getLocation().exiting(ce);
                    throw ce;
                }
                getLocation().exiting();
                return new SecureConnectionFactory(ks.getKeystore(sslServerCertificateView));
            }
        }
    }

    /**
     * Runs getSocketInternal as a privileged action, so permission checks stop at this class's
     * protection domain. run() returns either the socket or the ConfigurationException it caught,
     * because PrivilegedAction.run cannot throw checked exceptions; that exception is rethrown
     * here, and any other result gives null.
     */
    public Socket getSocket() throws ConfigurationException {
        String method = "getSocket";
        getLocation().entering(method);
        Object result = AccessController.doPrivileged(new GetSocketPrivilegedAction());
        getLocation().exiting(result);
        if (result instanceof Socket) {
            return (Socket) result;
        } else if (result instanceof ConfigurationException) {
            throw (ConfigurationException) result;
        } else {
            return null;
        }
    }

    /**
     * Opens a plain or secure socket to the host and port of url. Any failure, including a
     * malformed url or a refused connection, is wrapped as ID0003 carrying only the original
     * message.
     */
    private Socket getSocketInternal() throws ConfigurationException {
        String method = "getSocketInternal";
        getLocation().entering(method);
        try {
            URL tempURL = null;
            // Replace the https scheme with http before parsing host and port
            if (url.toLowerCase().startsWith("https")) {
                tempURL = new URL("http" + url.substring(5));
            } else {
                tempURL = new URL(url);
            }
            int port = tempURL.getPort();
            // -1 means the url names no port; https then gets 443, and anything else gets the
            // default port of the parsed http URL, 80. An explicit port, such as :8443, is kept
            // for either scheme.
            if (port == -1) {
                port = url.toLowerCase().startsWith("https") ? 443 : tempURL.getDefaultPort();
            }

            Socket s = null;

            // Client-certificate authentication always goes through the secure factory with the
            // configured alias, even for an http url; other kinds use the secure factory only for
            // https urls and a plain Socket otherwise.
            if ("X.509 Client Certificate".equals(authenticationType)) {
                s = this.getSecureConnectionFactory().createSocket(tempURL.getHost(), port, new String[] {certificateAlias});
            } else if (url.toLowerCase().startsWith("https")) {
                s = this.getSecureConnectionFactory().createSocket(tempURL.getHost(), port);
            } else {
                s = new Socket(tempURL.getHost(), port);
            }
            getLocation().exiting();
            return s;
        } catch (Exception ex) {
            ConfigurationException e =
                    new ConfigurationException(ConfigurationMessage.ID0003_SOCKET_ERROR.create(ex.getMessage()),
                        null);
            getLocation().exiting(e);
            throw e;
        }
    }

    /**
     * Runs getURLConnectionInternal privileged, but under an access context built from an empty
     * set of protection domains combined with the current thread's domain combiner, instead of the
     * caller's context. Results are unwrapped as in getSocket, except that an unexpected result
     * becomes ID0006, with the result attached as cause when it is a Throwable.
     */
    public HttpURLConnection getURLConnection(String requestMethod) throws ConfigurationException {
        String method = "getURLConnection";
        getLocation().entering(method, new Object[] {requestMethod});
        AccessControlContext newAcc = new AccessControlContext(new AccessControlContext(new ProtectionDomain[0]), AccessController.getContext().getDomainCombiner());
        Object result = AccessController.doPrivileged(new GetURLConPrivAct(requestMethod), newAcc);
        if (result instanceof HttpURLConnection) {
            return (HttpURLConnection) result;
        } else if (result instanceof ConfigurationException) {
            throw (ConfigurationException)result;
        } else if (result instanceof Throwable) {
            throw new ConfigurationException(ConfigurationMessage.ID0006_DST_ERROR.create(result), (Throwable)result);
        }
        else {
            throw new ConfigurationException(ConfigurationMessage.ID0006_DST_ERROR.create(result), null);
        }
    }

    /**
     * Creates the connection through getSecureConnectionFactory for every url, so the keystore
     * service must be reachable even for plain http, then adds the request method and the headers
     * for authenticationType. Exceptions raised in these steps are wrapped as ID0004, carrying
     * only the message text.
     */
    private HttpURLConnection getURLConnectionInternal(String requestMethod) throws ConfigurationException {
        String method = "getURLConnectionInternal";
        getLocation().entering(method, new Object[] {requestMethod});

        try {
            HttpURLConnection urlConnection = null;

            if ("X.509 Client Certificate".equals(authenticationType)) {
                urlConnection = this.getSecureConnectionFactory().createURLConnection(url, certificateAlias);
            } else {
                urlConnection = this.getSecureConnectionFactory().createURLConnection(url);
            }

            // A null requestMethod leaves the connection's default method, GET.
            if (requestMethod != null)
                urlConnection.setRequestMethod(requestMethod);

            if ("BASIC".equals(authenticationType)) {
                Utils.setBasicAuthenticationHeader(urlConnection, this.username, this.password);
            }
            if ("Logon Ticket".equals(authenticationType)) {
                // Logon Ticket needs setLoginTicket to have supplied a ticket first; the cookie
                // carries the encoded form.
                if (SSO2CredentialEncoded == null) {
                    ConfigurationException e =
                            new ConfigurationException(ConfigurationMessage.ID0005_NO_SSO2_TOKEN.create(), null);
                    getLocation().exiting(e);
                    throw e;
                }
                urlConnection.setRequestProperty("Cookie", "MYSAPSSO2=" + SSO2CredentialEncoded);
            }
            if ("Assertion Ticket".equals(authenticationType)) {
                // A new assertion ticket is fetched for every connection; the value stored by
                // setAssertionTicket is not used here.
                urlConnection.setRequestProperty("mysapsso2", getAssertionTicket());
            }

            // set sap properties
            if ((client != null) && (!"".equals(client))) {
                // Values of the wrong length are dropped without error: "001" is sent as
                // sap-client, while "1" or "0001" is not; language must have two characters, such
                // as "EN".
                if (client.length() == 3) {
                    urlConnection.setRequestProperty("sap-client", client);
                }
            }
            if ((language != null) && (!"".equals(language))) {
                if (language.length() == 2) {
                    urlConnection.setRequestProperty("sap-language", language);
                }
            }

            return urlConnection;
        } catch (Exception ex) {
            ConfigurationException e =
                    new ConfigurationException(ConfigurationMessage.ID0004_URLCONNECTION_ERROR.create(ex.getMessage()),
                        null);
            getLocation().exiting(e);
            throw e;
        }
    }

    /**
     * Shortcut for a GET request through the privileged path of getURLConnection(String).
     */
    public HttpURLConnection getURLConnection() throws ConfigurationException {
        String method = "getURLConnection";
        getLocation().entering(method);
        getLocation().exiting();
        return getURLConnection("GET");
    }

    /**
     * Stores the service context used by getKeystoreManager and keeps initProperties, but does not
     * copy them into the configuration fields; only setDestinationProperties does that.
     * getKeystoreManager caches its first result, so init must run before the first connection
     * call for this context to be used.
     */
    public void init(ApplicationServiceContext serviceContext, Properties initProperties) {
        String method = "init";
        getLocation().entering(method, new Object[] {initProperties});
        this.serviceContext = serviceContext;
        this.initProperties = initProperties;
        getLocation().exiting();
    }

    /**
     * Uses the same privileged pattern and error unwrapping as getURLConnection(String), applied
     * to getHTTPConnectionTemplateInternal.
     */
    public IConnectionTemplate getHTTPConnectionTemplate() throws ConfigurationException {
        String method = "getHTTPConnectionTemplate";
        getLocation().entering(method, new Object[] {});
        AccessControlContext newAcc = new AccessControlContext(new AccessControlContext(new ProtectionDomain[0]), AccessController.getContext().getDomainCombiner());
        Object result = AccessController.doPrivileged(new GetHTTPConTmplPrivAct(), newAcc);
        if (result instanceof IConnectionTemplate) {
            return (IConnectionTemplate) result;
        } else if (result instanceof ConfigurationException) {
            throw (ConfigurationException)result;
        } else if (result instanceof Throwable) {
            throw new ConfigurationException(ConfigurationMessage.ID0006_DST_ERROR.create(result), (Throwable)result);
        }
        else {
            throw new ConfigurationException(ConfigurationMessage.ID0006_DST_ERROR.create(result), null);
        }
    }


    /**
     * Fills a SessionContext with certificate and authenticator settings, wraps it in a
     * ConnectionTemplate for url, and adds proxy settings from system properties. Exceptions,
     * including a NumberFormatException from a non-numeric proxy port, are wrapped as ID0004
     * carrying only the message text.
     */
    private IConnectionTemplate getHTTPConnectionTemplateInternal() throws ConfigurationException {
        String method = "getHTTPConnectionTemplate";
        ConnectionTemplate connectionTemplate = null;
        getLocation().entering(method, new Object[] {});

        try {
            KeystoreManager ks = getKeystoreManager();
            if (ks == null) {
                throw new ConfigurationException(ConfigurationMessage.ID0002_NO_KEYSTORE_SERVICE.create(), null);
            }

            SessionContext sessionContext = new SessionContext();
            Certificates authenticationCertificates = sessionContext.certificates();

            // Server and client certificate settings apply only to https urls, tested after
            // trimming and lower-casing; for an http url an X.509 configuration adds no client
            // certificate.
            if ((url != null) && (url.toLowerCase().trim().startsWith("https"))) {
                if (ignoreServerCertificates) { // Ignore certificates
                    authenticationCertificates.setAuthenticateThem(false);
                } else {
                    if (!ks.existKeystoreView(sslServerCertificateView)) {
                        CertificateException ce = new CertificateException("No such view:" + sslServerCertificateView);
                        getLocation().exiting(ce);
                        throw ce;
                    }
                    authenticationCertificates.setAuthenticateThem(true);
                    authenticationCertificates.setServerCertificates(ks.getKeystore(sslServerCertificateView));
                }
                if ("X.509 Client Certificate".equals(authenticationType)) {
                    authenticationCertificates.setAuthenticateMe(true);
                    if (!ks.existKeystoreView(clientAuthenticationView)) {
                        CertificateException ce = new CertificateException("No such view:" + clientAuthenticationView);

                        getLocation().exiting(ce);
                        throw ce;
                    }
                    authenticationCertificates.setClientCertificates(ks.getKeystore(clientAuthenticationView), "");
                    authenticationCertificates.setClientAliase(certificateAlias);
                }
            }
            if ("Logon Ticket".equals(authenticationType)) {
                if (SSO2CredentialEncoded == null) {
                    ConfigurationException e =
     new ConfigurationException(ConfigurationMessage.ID0005_NO_SSO2_TOKEN.create(), null);
                    getLocation().exiting(e);
                    throw e;
                }
                SSO2Authenticator sso2Authenticator = new SSO2Authenticator(sessionContext, this.SSO2CredentialEncoded);

                sessionContext.setAuthenticator(sso2Authenticator);
            }
            // The authenticator receives SID and client and obtains the ticket itself; the stored
            // assertionTicket is not used.
            if ("Assertion Ticket".equals(authenticationType)) {
                SAPAssertionTicketAuthenticator authenticator =
                    new SAPAssertionTicketAuthenticator(sessionContext, this.getSID(), this.getClient());
                sessionContext.setAuthenticator(authenticator);
            }
            if ("BASIC".equals(authenticationType)) {
                sessionContext.setUser(getUsername());
                sessionContext.setPassword(getPassword());
                sessionContext.setAuthenticator("BASIC");
            }

            connectionTemplate = new ConnectionTemplate(this.getUrl(), sessionContext);
            connectionTemplate.setUrl(getUrl());
            // Proxy use depends only on the system property proxySet being exactly "true". Host,
            // port and non-proxy list come from the https.* properties for https urls and from
            // proxyHost, proxyPort and nonProxyHosts otherwise. Each value is applied only when
            // set, and setUseProxy(true) is always called, with the non-proxy list when one
            // exists.
            if ("true".equals(System.getProperty("proxySet")) && (getUrl() != null)) {
                if (getUrl().toLowerCase().startsWith("https")) {
                    if (System.getProperty("https.proxyHost") != null) {
                        connectionTemplate.setProxyHost(System.getProperty("https.proxyHost"));
                    }
                    if (System.getProperty("https.proxyPort") != null) {
                        connectionTemplate.setProxyPort(Integer.parseInt(System
                                .getProperty("https.proxyPort")));
                    }
                    if (System.getProperty("https.nonProxyHosts") != null) {
                        connectionTemplate.setUseProxy(true, System
                                .getProperty("https.nonProxyHosts"));
                    } else {
                        connectionTemplate.setUseProxy(true);
                    }

                } else {
                    if (System.getProperty("proxyHost") != null) {
                        connectionTemplate.setProxyHost(System.getProperty("proxyHost"));
                    }
                    if (System.getProperty("proxyPort") != null) {
                        connectionTemplate.setProxyPort(Integer.parseInt(System.getProperty("proxyPort")));
                    }
                    if (System.getProperty("nonProxyHosts") != null) {
                        connectionTemplate.setUseProxy(true, System.getProperty("nonProxyHosts"));
                    } else {
                        connectionTemplate.setUseProxy(true);
                    }
                }
            }
            getLocation().exiting();
            return connectionTemplate;
        } catch (Exception ex) {
            ConfigurationException e =
                    new ConfigurationException(ConfigurationMessage.ID0004_URLCONNECTION_ERROR.create(ex.getMessage()),
                        null);
            getLocation().exiting(e);
            throw e;
        }
    }

    public String getName() {
        String method = "getName";
        getLocation().entering(method);
        getLocation().exiting(this.name);
        return this.name;
    }

    public void setName(String name) {
        String method = "setName";
        getLocation().entering(method, new Object[] {name});
        this.name = name;
        getLocation().exiting();
    }

    /**
     * Choosing a view also stops server certificates from being ignored; the view is checked for
     * existence only when a connection is built.
     */
    public void setAcceptedServerCertificates(String view) {
        String method = "setAcceptedServerCertificates";
        getLocation().entering(method, new Object[] {view});
        this.sslServerCertificateView = view;
        this.ignoreServerCertificates = false;
        getLocation().exiting();
    }

    /**
     * Switches to client-certificate authentication; view and alias are checked only when a
     * connection is built.
     */
    public void setClientCertificateAuthentication(String view, String alias) {
        String method = "setClientCertificateAuthentication";
        getLocation().entering(method, new Object[] {view, alias});
        authenticationType = "X.509 Client Certificate";
        this.clientAuthenticationView = view;
        certificateAlias = alias;
        getLocation().exiting();
    }

    /**
     * Only selects the kind; the ticket must come from setLoginTicket before a connection is
     * requested, or the builders fail with ID0005.
     */
    public void setSSO2Authentication() {
        String method = "setSSO2Authentication";
        getLocation().entering(method, new Object[] {});
        authenticationType = "Logon Ticket";
        getLocation().exiting();
    }

    /**
     * Selects BASIC and stores both credentials; the trace shows the password as "***".
     */
    public void setUsernamePassword(String username, String password) {
        String method = "setUsernamePassword";
        getLocation().entering(method, new Object[] {username, "***"});
        authenticationType = "BASIC";
        this.username = username;
        this.password = password;
        getLocation().exiting();
    }

    /**
     * Leaves sslServerCertificateView unchanged, so turning the flag off needs a view name that
     * exists in the keystore manager, or building a connection fails with a CertificateException.
     */
    public void setIgnoreServerCertificates(boolean ignoreServerCertificates) {
        String method = "setIgnoreServerCertificates";
        getLocation().entering(method, new Object[] {new Boolean(ignoreServerCertificates)});
        this.ignoreServerCertificates = ignoreServerCertificates;
        getLocation().exiting();
    }

    public String getPassword() {
        String method = "getPassword";
        getLocation().entering(method);
        getLocation().exiting();
        return password;
    }

    public String getUrl() {
        String method = "getUrl";
        getLocation().entering(method);
        getLocation().exiting();
        return url;
    }

    public String getDefaultUrl() {
        String method = "getDefaultUrl";
        getLocation().entering(method);
        getLocation().exiting();
        return defaultUrl;
    }

    public String getSldUrl() {
        String method = "getSldUrl";
        getLocation().entering(method);
        getLocation().exiting();
        return sldUrl;
    }

    public void setPassword(String password) {
        String method = "setPassword";
        getLocation().entering(method);
        getLocation().exiting();
        this.password = password;
    }

    public void setUrl(String url) {
        String method = "setUrl";
        getLocation().entering(method, new Object[] {url});
        getLocation().exiting();
        this.url = url;
    }

    public void setDefaultUrl(String defaultUrl) {
        String method = "setDefaultUrl";
        getLocation().entering(method, new Object[] {defaultUrl});
        getLocation().exiting();
        this.defaultUrl = defaultUrl;
    }

    public void setSldUrl(String url) {
        String method = "setSldUrl";
        getLocation().entering(method, new Object[] {url});
        getLocation().exiting();
        this.sldUrl = url;
    }

    public String getAuthenticationType() {
        String method = "getAuthenticationType";
        getLocation().entering(method);
        getLocation().exiting(authenticationType);
        return authenticationType;
    }

    public String getCertificateAlias() {
        String method = "getCertificateAlias";
        getLocation().entering(method);
        getLocation().exiting(certificateAlias);
        return certificateAlias;
    }

    public String getClientAuthenticationView() {
        String method = "getClientAuthenticationView";
        getLocation().entering(method);
        getLocation().exiting(clientAuthenticationView);
        return clientAuthenticationView;
    }

    public boolean isIgnoreServerCertificates() {
        String method = "isIgnoreServerCertificates";
        getLocation().entering(method);
        getLocation().exiting(new Boolean(ignoreServerCertificates));
        return ignoreServerCertificates;
    }

    public String getProxyURL() {
        String method = "getProxyURL";
        getLocation().entering(method);
        getLocation().exiting(proxyURL);
        return proxyURL;
    }

    public String getSslServerCertificateView() {
        String method = "getSslServerCertificateView";
        getLocation().entering(method);
        getLocation().exiting(sslServerCertificateView);
        return sslServerCertificateView;
    }

    public boolean isUseProxy() {
        String method = "isUseProxy";
        getLocation().entering(method);
        getLocation().exiting("" + useProxy);
        return useProxy;
    }

    public String getUsername() {
        String method = "getUsername";
        getLocation().entering(method);
        getLocation().exiting(username);
        return username;
    }

    /**
     * Unlike setDestinationProperties, any string is accepted; a value that none of the builders
     * recognises adds no authentication.
     */
    public void setAuthenticationType(String authenticationType) {
        String method = "setAuthenticationType";
        getLocation().entering(method, new Object[] {authenticationType});
        getLocation().exiting();
        this.authenticationType = authenticationType;
    }

    public void setCertificateAlias(String certificateAlias) {
        String method = "setCertificateAlias";
        getLocation().entering(method, new Object[] {certificateAlias});
        getLocation().exiting();
        this.certificateAlias = certificateAlias;
    }

    public void setClientAuthenticationView(String clientAuthenticationView) {
        String method = "setClientAuthenticationView";
        getLocation().entering(method, new Object[] {clientAuthenticationView});
        getLocation().exiting();
        this.clientAuthenticationView = clientAuthenticationView;
    }

    public void setProxyURL(String proxyURL) {
        String method = "setProxyURL";
        getLocation().entering(method, new Object[] {proxyURL});
        getLocation().exiting();
        this.proxyURL = proxyURL;
    }

    public void setSslServerCertificateView(String sslServerCertificateView) {
        String method = "setSslServerCertificateView";
        getLocation().entering(method, new Object[] {sslServerCertificateView});
        getLocation().exiting();
        this.sslServerCertificateView = sslServerCertificateView;
    }

    public void setUseProxy(boolean useProxy) {
        String method = "setUseProxy";
        getLocation().entering(method, new Object[] {"" + useProxy});
        getLocation().exiting();
        this.useProxy = useProxy;
    }

    public void setUsername(String username) {
        String method = "setUsername";
        getLocation().entering(method, new Object[] {username});
        getLocation().exiting();
        this.username = username;
    }

    /**
     * Reads LCR.PUBLISH from destinationProperties case-insensitively; a missing key counts as
     * false.
     */
    public boolean isPublishedToLCR() {
        String method = "isPublishedToLCR";
        getLocation().entering(method);
        String value = destinationProperties.getProperty("LCR.PUBLISH", "false");
        boolean booleanValue = value.toLowerCase().equals("true");
        getLocation().exiting(new Boolean(booleanValue));
        return booleanValue;
    }

    /**
     * Writes "true" or "false" into destinationProperties, which may be the map the caller passed
     * to setDestinationProperties.
     */
    public void publishToLCR(boolean publish) {
        String method = "publishToLCR";
        getLocation().entering(method, new Object[] {new Boolean(publish)});
        destinationProperties.setProperty("LCR.PUBLISH", "" + publish);
        getLocation().exiting();
    }

    public String getSLDSystemName() {
        return this.SLDSystemName;
    }

    public String getSLDWSName() {
        return this.SLDWSName;
    }

    public String getSLDWSPort() {
        return this.SLDWSPort;
    }

    public void setSLDSystemName(String value) {
        this.SLDSystemName = value;
    }

    public void setSLDWSName(String value) {
        this.SLDWSName = value;
    }

    public void setSLDWSPort(String value) {
        this.SLDWSPort = value;
    }

    public void setUrlChoice(String choice) {
        String method = "setUrlChoice";
        getLocation().entering(method, new Object[] {choice});
        getLocation().exiting();
        urlChoice = choice;
    }

    public String getUrlChoice() {
        String method = "getUrlChoice";
        getLocation().entering(method);
        getLocation().exiting(urlChoice);
        return urlChoice;
    }

    /**
     * True only for the exact text "Logon Ticket"; the value is read through the traced getter.
     */
    public boolean requireLogonTicket() {
        if ("Logon Ticket".equals(this.getAuthenticationType()))
            return true;
        return false;
    }

    /**
     * True only for the exact text "Assertion Ticket".
     */
    public boolean requireAssertionTicket() {
        if ("Assertion Ticket".equals(this.getAuthenticationType()))
            return true;
        return false;
    }

    /**
     * A null ticket leaves every field unchanged. Otherwise the raw ticket goes to
     * SSO2CredentialRaw and to the SSO2 key of destinationProperties, and its replaceSpecialChar
     * form goes to SSO2CredentialEncoded, which the Logon Ticket paths send.
     */
    public void setLoginTicket(String logonTicket) {
        if (logonTicket == null)
            return;
        destinationProperties.setProperty("SSO2", new String(logonTicket));
        this.SSO2CredentialRaw = logonTicket;
        if (this.SSO2CredentialRaw != null) {
            this.SSO2CredentialEncoded = SAPLogonTicketHelper.replaceSpecialChar(this.SSO2CredentialRaw);
        }
    }

    /**
     * null is ignored; the converted ticket is only exported by getDestinationProperties.
     */
    public void setAssertionTicket(String assertionTicket) {
        if (assertionTicket != null) {
            this.assertionTicket = SAPLogonTicketHelper.replaceSpecialChar(assertionTicket);
        }
    }

    /**
     * Returns the same field as getClient.
     */
    public String getDestinationClient() {
        return client;
    }

    /**
     * Returns the same field as getSID.
     */
    public String getDestinationSID() {
        return SID;
    }

    public String getClient() {
        return this.client;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getSID() {
        return this.SID;
    }

    public void setClient(String string) {
        this.client = string;
    }

    public void setLanguage(String string) {
        this.language = string;
    }

    public void setSID(String string) {
        this.SID = string;
    }

    /**
     * Builds a new AssertionTicketRetriever from the current SID and client on every call and
     * converts its ticket with replaceSpecialChar; exceptions from the retriever propagate
     * unchanged.
     */
    private String getAssertionTicket() throws Exception {
        AssertionTicketRetriever assertionTicketRetriever = new AssertionTicketRetriever(getSID(), getClient(), false);
        String ticket = assertionTicketRetriever.getAssertionTicketWithException();

        ticket = SAPLogonTicketHelper.replaceSpecialChar(ticket);

        return ticket;
    }

    /**
     * Unlike getURLConnectionInternal, this sets client and language whenever they are non-null,
     * including empty strings, with no length check.
     */
    public void setSAPHeaders(IRequest request) {
        if (this.getClient() != null)
            request.setHeader("sap-client", this.getClient(), true);
        if (this.getLanguage() != null)
            request.setHeader("sap-language", this.getLanguage(), true);
    }

    /**
     * Only selects the kind; the ticket is obtained later, each time a connection is built.
     */
    public void setAssertionTicketAuthentication() {
        String method = "setAssertionTicketAuthentication";
        getLocation().entering(method, new Object[] {});
        authenticationType = "Assertion Ticket";
        getLocation().exiting();
    }

    /**
     * Inner, non-static class so run() can call the enclosing instance's builder; the caught
     * ConfigurationException is returned as the result because run cannot throw checked
     * exceptions.
     */
    class GetHTTPConTmplPrivAct implements PrivilegedAction {
        public Object run() {
            try {
                return getHTTPConnectionTemplateInternal();
            } catch (ConfigurationException ex) {
                return ex;
            }
        }
    }

    /**
     * Same pattern, carrying the request method into getURLConnectionInternal.
     */
    class GetURLConPrivAct implements PrivilegedAction {
        String requestMethod;
        GetURLConPrivAct(String requestMethod) {
            this.requestMethod = requestMethod;
        }
        public Object run() {
            try {
               return getURLConnectionInternal(requestMethod);
           }
           catch (ConfigurationException ex)
           {
               return ex;
           }
        }
    }

    /**
     * Same pattern for getSocketInternal; getSocket unwraps the result.
     */
    class GetSocketPrivilegedAction implements PrivilegedAction {
        public Object run() {
           try {
               return getSocketInternal();
           }
           catch (ConfigurationException ex)
           {
               return ex;
           }
        }
    }

    /**
     * Class used by getLocation; filled on first use.
     */
    static Class destinationImplClass;

    /**
     * A ClassNotFoundException becomes NoClassDefFoundError, an unchecked Error, so getLocation
     * needs no checked-exception handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
