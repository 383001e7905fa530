/*
 * Sets up a web service client's authentication from a destination that it looks up through a
 * destination service. setDestination by name and setHTTPDestination resolve the destination and
 * pass it to setDestination(HTTPDestinationImpl, ...). That method clears the username and
 * password, then fills HTTP headers, credentials and session settings according to the
 * destination's authentication type. Client certificate and server certificate work runs in a
 * privileged action that calls setDestinationInternal, which reads keys and certificates from
 * keystore views through the keystore manager. The header table and the hash of the last BASIC
 * destination's properties carry state from one call to the next.
 */
package com.sap.security.core.client.ws;

import com.sap.engine.interfaces.keystore.KeystoreManager;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.ClientProtocolException;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.PropertyContext;
import com.sap.security.core.server.destinations.api.DestinationException;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.destinations.service.HTTPDestinationImpl;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * <P>This class lets you set the properties needed to authenticate on an SAP J2EE engine.
 * The properties include the certificate from the keystore, or the username and password,
 * or the SAP Logon ticket.</P>
 *
 * @see AuthenticationContext
 */



public class DeployableAuthenticationContext extends AuthenticationContext {

  /**
   * When true, setDestination resets the session feature on every call, whatever the
   * authentication type.
   */
  private boolean invalidateAllSessions;

  // Hashtable holding the HTTP header fields derived from the destination.
  private Hashtable httpHeaderHashtable = new Hashtable();

  /**
   * Used to look up destinations by type and name; when it is null, both lookup methods throw
   * DestinationServiceNotAvailableException before any lookup.
   */
  private DestinationService dstService;

  private PropertyContext authenticationFeatureContext;

  /**
   * Being transient, this is null after Java deserialization; getKeystoreManager then throws
   * KeyStoreException, so any certificate or key read fails.
   */
  private transient KeystoreManager keystoreManager;

  /**
   * The trace location is keyed on the base class, so trace entries from this class appear under
   * AuthenticationContext.
   */
  final static Location LOCATION = Location.getLocation(AuthenticationContext.class);
  /**
   * Its INFO level gates the masked dump of destination properties in setDestination;
   * setHTTPDestination also logs errors here.
   */
  Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "WS/SecurityProtocol");

  /**
   * The same property context goes to the base class and into authenticationFeatureContext; a null
   * keystoreManager is accepted here and fails only once a certificate or key is requested.
   */
  public DeployableAuthenticationContext(DestinationService dstService, KeystoreManager keystoreManager, PropertyContext propertyContext, boolean invalidateAllSessions) {
    super( propertyContext );
    String m = "DeployableAuthenticationContext";
    LOCATION.entering(m);
    this.authenticationFeatureContext=propertyContext;
    this.dstService = dstService;
    this.keystoreManager = keystoreManager;
    this.invalidateAllSessions = invalidateAllSessions;
    LOCATION.exiting();
  }

  // X509 Authentication
  private final X509Certificate[] getClientCertificate (String clientAuthenticationView, String certificateAlias) throws CertificateException, RemoteException, KeyStoreException {
    // Checks that the view exists and holds the alias before reading the chain, so a missing view
    // or alias becomes a CertificateException that names it.
    String m = "getClientCertificate";
    LOCATION.entering(m);
    KeystoreManager ks = getKeystoreManager();

    if (!ks.existKeystoreView (clientAuthenticationView)) {
      CertificateException ce= new CertificateException("No such view:"+clientAuthenticationView);
      LOCATION.exiting(ce);
      throw ce;
    }

    if (!ks.getKeystore (clientAuthenticationView).containsAlias(certificateAlias)) {
      CertificateException ce= new CertificateException("No such certificate "+certificateAlias+" in view "+clientAuthenticationView);
      LOCATION.exiting(ce);
      throw ce;
    }

    Certificate certificate[]= ks.getKeystore (clientAuthenticationView).getCertificateChain (certificateAlias);

    // The result keeps the chain's length and order; an element that is not X.509 leaves a null in
    // its slot.
    X509Certificate x509[]= new X509Certificate [certificate.length];
    for (int i=0; i<certificate.length; i++) {
    	if (certificate[i] instanceof X509Certificate)
    		x509[i]= (X509Certificate) certificate[i];
    }

    LOCATION.exiting(x509);
    return x509;
  }

  /**
   * Collects the X.509 certificate of every alias in the view, in alias enumeration order; aliases
   * with no certificate or a non-X.509 one are skipped, and an empty view gives an empty list.
   */
  private final List getServerCertificates (String keystoreView) throws CertificateException, RemoteException, KeyStoreException {
  	String m = "getServerCertificates";
  	LOCATION.entering(m);
    KeystoreManager km = getKeystoreManager ();

    if (!km.existKeystoreView (keystoreView)) {
      CertificateException ce = new CertificateException ("No such view:"+keystoreView);
    	LOCATION.exiting(ce);
      throw ce;
    }

    KeyStore keystore= km.getKeystore (keystoreView);
  	Enumeration aliasEnumeration= keystore.aliases();

  	ArrayList list= new ArrayList();
  	while (aliasEnumeration.hasMoreElements()) {
  	  String alias = (String)aliasEnumeration.nextElement();
  	  Certificate cert = keystore.getCertificate (alias);
      if (cert instanceof X509Certificate)
        list.add (cert);
  	}
  	LOCATION.exiting(list);
  	return list;
  }

  /**
   * Every keystore helper calls this first, so a missing keystore service surfaces as
   * KeyStoreException before any view is touched.
   */
  private KeystoreManager getKeystoreManager() throws KeyStoreException {
  	String m = "getKeystoreManager";
  	LOCATION.entering(m);
    if (keystoreManager == null) {
      KeyStoreException kex = new KeyStoreException ("Keystore service not running");
      LOCATION.exiting(kex);
      throw kex;
    }

    LOCATION.exiting(keystoreManager);
    return keystoreManager;
  }

  private final PrivateKey getClientPrivateKey (String clientAuthenticationView, String certificateAlias) throws CertificateException, RemoteException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
  	String m = "getClientPrivateKey";
  	LOCATION.entering( m );
    KeystoreManager ks = getKeystoreManager ();

    if (!ks.existKeystoreView (clientAuthenticationView)) {
      CertificateException ce = new CertificateException ("No such view:"+clientAuthenticationView);
    	LOCATION.exiting(ce);
      throw ce;
    }

    if (!ks.getKeystore (clientAuthenticationView).containsAlias(certificateAlias)) {
      CertificateException ce = new CertificateException ("No such certificate "+certificateAlias+" in view "+clientAuthenticationView);
    	LOCATION.exiting(ce);
      throw ce;
    }

    // The key is recovered with an empty password, so an entry protected by another password
    // raises UnrecoverableKeyException here; an alias without a key entry gives null, which falls
    // to the CertificateException below.
    Key key= ks.getKeystore (clientAuthenticationView).getKey(certificateAlias, new char[0]);

    if (key instanceof PrivateKey) {
      PrivateKey pk=(PrivateKey) key;
      LOCATION.exiting("key:found");
      return pk;
    }
    else {
      CertificateException ex=new CertificateException("Private key is not an instance of java.security.PrivateKey");
      LOCATION.exiting(ex);
      throw ex;
    }
  }

  /**
   * Type used by the by-name setDestination; setHTTPDestination looks destinations up under "HTTP"
   * instead.
   */
  static final public String DESTINATION_TYPE = "WebService";

  /**
   * The looked-up destination is cast to HTTPDestinationImpl, so a destination of another
   * implementation fails here with ClassCastException.
   */
  protected void setDestination( String destinationName, PropertyContext configuration ) throws DestinationServiceNotAvailableException, KeyStoreException, CertificateException, RemoteException, UnrecoverableKeyException, NoSuchAlgorithmException, SSO2Exception, DestinationException {
    if ( dstService == null )
      throw new DestinationServiceNotAvailableException(DestinationServiceNotAvailableExceptionMessage.ID0100_NO_DESTINATION_SERVICE.create( "tc~sec~destinations~service" ), null);

    HTTPDestinationImpl destination = (HTTPDestinationImpl) dstService.getDestination( DESTINATION_TYPE, destinationName );
    setDestination(destination, configuration);
  }

  protected void setDestination( HTTPDestinationImpl destination, PropertyContext configuration ) throws CertificateException, KeyStoreException, RemoteException, UnrecoverableKeyException, NoSuchAlgorithmException, SSO2Exception {
    String m = "setDestination";
    LOCATION.entering(m);

    // evaluate the configuration for session management information
    boolean sendSessionID = true;
        // These lookups run before anything else, so the configuration must hold featureConfig
        // with the authentication and session sub-contexts; the session one is used only at the
        // end.
        PropertyContext featureConfig = configuration.getSubContext ("featureConfig");
        PropertyContext authFeature = featureConfig.getSubContext ("http://www.sap.com/webas/630/soap/features/authentication");
        PropertyContext sessionFeature = featureConfig.getSubContext ("http://www.sap.com/webas/630/soap/features/session/");
        String authenticationMechanism= (String)authFeature.getProperty("AuthenticationMechanism");

    // Cleared on every call so that headers from a previous destination, such as a ticket cookie,
    // do not carry over to the next one.
    httpHeaderHashtable.clear();

    if (CATEGORY.beInfo()) {
        // A clone is logged, with PASSWORD and ticket values replaced by XXX, so the destination's
        // own properties are left unchanged.
        Properties clonedProperties = (Properties)destination.getDestinationProperties().clone();
        if (clonedProperties.containsKey("PASSWORD")) clonedProperties.setProperty("PASSWORD", "XXX");
        if (clonedProperties.containsKey("SSO2.ENCODED")) clonedProperties.setProperty("SSO2.ENCODED", "XXX");
        if (clonedProperties.containsKey("SSO2")) clonedProperties.setProperty("SSO2", "XXX");
        if (clonedProperties.containsKey("Assertion.ENCODED")) clonedProperties.setProperty("Assertion.ENCODED", "XXX");
        IDMessage vErrMessage = AuthenticationContextMessage.ID0100_SET_DESTINATION.create(clonedProperties);
        vErrMessage.log( Severity.INFO, CATEGORY, LOCATION, "setDestination");
    }

    // reset the credentials before applying the destination's authentication
    setUsername(null);
    setPassword(null);

    // Ticket types put the ticket in a header and stop reuse of the session ID; BASIC copies the
    // credentials; any other type leaves username and password null at this point.
    String authenticationType = destination.getAuthenticationType();
      if ("Logon Ticket".equals(authenticationType)) {
        Properties destinationProperties = destination.getDestinationProperties();
        String ssoString = destinationProperties.getProperty("SSO2.ENCODED");

        if (ssoString == null) {
          SSO2Exception sso2Exception = new SSO2Exception(SSO2ExceptionMessage.ID0100_NO_SSO2.create(), null);
          LOCATION.exiting(sso2Exception);
          throw sso2Exception;
        }

        // A logon ticket is sent as a Cookie header "MYSAPSSO2=<ticket>", while the assertion
        // ticket branch below sends its value as a bare mysapsso2 header.
        httpHeaderHashtable.put("Cookie", "MYSAPSSO2="+ssoString);
        sendSessionID = false;
      }
      else if (("Assertion Ticket".equals(authenticationType))) {
    	Properties destinationProperties = destination.getDestinationProperties();
        String ssoString = destinationProperties.getProperty("Assertion.ENCODED");

        if (ssoString == null) {
          SSO2Exception sso2Exception = new SSO2Exception(SSO2ExceptionMessage.ID0100_NO_SSO2.create(), null);
          LOCATION.exiting(sso2Exception);
		  throw sso2Exception;
		}

        httpHeaderHashtable.put("mysapsso2", ssoString);
        sendSessionID= false;
      }
      else if ("BASIC".equals(authenticationType)) {
        // Also do basic authentication
        Properties destinationProperties = destination.getDestinationProperties();
        setUsername(destinationProperties.getProperty("USERNAME"));
        setPassword(destinationProperties.getProperty("PASSWORD"));

        //decide if new session shall be send to the server
        int hashBuffer = destinationProperties.hashCode();
        // Properties hash by content. dstHash starts at 0, so the first BASIC call normally counts
        // as a change and sends no session ID; a repeat call with identical properties gives the
        // same hash and keeps sendSessionID true, while a change to any property, not only the
        // password, sets it false.
        boolean passwordChanged = (dstHash != hashBuffer);
        dstHash = hashBuffer;
        if (passwordChanged)
          sendSessionID = false;
        else
          sendSessionID = true;
      }

    // X509 Authentication and server certificate check

    if ("X.509 Client Certificate".equals(authenticationType) ||
      !destination.isIgnoreServerCertificates()) {
      // The privileged block runs the keystore reads with this class's permissions; because
      // PrivilegedAction.run cannot throw checked exceptions, failures come back as the return
      // value.
      Object result = AccessController.doPrivileged(new SetDestinationPrivilegedAction (destination, configuration));

      // The returned exception is rethrown as its own type, so callers see the same checked
      // exceptions as from a direct call.
      if (result!=null) {
        LOCATION.exiting(result);

        if (result instanceof CertificateException)
          throw (CertificateException) result;

        if (result instanceof KeyStoreException)
          throw (KeyStoreException) result;

        if (result instanceof RemoteException)
          throw (RemoteException) result;

        if (result instanceof UnrecoverableKeyException)
          throw (UnrecoverableKeyException) result;

        if (result instanceof NoSuchAlgorithmException)
          throw (NoSuchAlgorithmException) result;

        if (result instanceof SSO2Exception)
          throw (SSO2Exception) result;
      }
      // Runs only for client certificate authentication, so the false set by the ticket and
      // BASIC branches above is kept when those destinations also check server certificates.
      if ("X.509 Client Certificate".equals(authenticationType))
        sendSessionID= true;
    }

    // The Document mechanism overrides every earlier choice and never reuses a session ID.
    if ("Document".equals (authenticationMechanism))
      sendSessionID= false;

    // sap-client is sent only when it has exactly three characters and sap-language only when it
    // has exactly two (for example "EN"); other lengths send no header.
    if (destination.getClient() != null && !"".equals (destination.getClient()) && destination.getClient().length() == 3)
      httpHeaderHashtable.put("sap-client", destination.getClient());

    if (destination.getLanguage() != null && !"".equals (destination.getLanguage()) && destination.getLanguage().length() == 2)
      httpHeaderHashtable.put("sap-language", destination.getLanguage());

    /* reset the session if all sessions are to be invalidated
     * or no session ID shall be sent
     */
    if (invalidateAllSessions || !sendSessionID) {
      // Only when the session sub-context is defined: the stored session cookie is removed and
      // maintainSession is set to "yes", so the next call starts a new session.
      if (sessionFeature.isDefined()) {
        sessionFeature.clearProperty("SessionCoockie");
        sessionFeature.setProperty("maintainSession","yes");
      }
    }
    LOCATION.exiting();
  }

  /**
   * Sets the HTTP destination with the given name using the passed configuration.
   * @param destinationName  The name of the HTTP destination
   * @param properties    The configuration context of the client
   * @exception ClientProtocolException Thrown if the HTTP destination could not be set
   */
  protected void setHTTPDestination(String destinationName, PropertyContext properties) throws ClientProtocolException {
    // Any failure, including a missing service, a failed cast or a keystore error, is logged and
    // rethrown as ClientProtocolException that carries the exception's class name and message.
    String m = "setHTTPDestination";
  	LOCATION.entering(m);

    try {
      if ( dstService == null )
        throw new DestinationServiceNotAvailableException(DestinationServiceNotAvailableExceptionMessage.ID0100_NO_DESTINATION_SERVICE.create("tc~sec~destinations~service"), null);
      HTTPDestinationImpl destination = (HTTPDestinationImpl)dstService.getDestination( "HTTP", destinationName );
      setDestination(destination, properties);
    } catch (Exception e) {
      IDMessage vErrMessage = AuthenticationContextMessage.ID0200_ERROR_SETTING_DESTINATION.create(e.getClass().getName(), e.getMessage() );
      vErrMessage.log( Severity.ERROR, CATEGORY, LOCATION, "setHTTPDestination");
      throw new ClientProtocolException( vErrMessage.format() );
    } finally {
    	LOCATION.exiting();
    }
  }

  protected void setDestinationInternal(HTTPDestinationImpl destination, PropertyContext configuration) throws CertificateException, KeyStoreException, RemoteException, UnrecoverableKeyException, NoSuchAlgorithmException, SSO2Exception {
  	String m = "setDestinationInternal";
  	LOCATION.entering(m);
    // A null destination returns without changing the ignore flag or any certificates.
    if (destination == null) return;
    String authenticationType = destination.getAuthenticationType();
    if ("X.509 Client Certificate".equals(authenticationType)) {
      Properties destinationProperties = destination.getDestinationProperties();
      // View and alias default to "", so a destination without them fails in getClientCertificate
      // with "No such view" or "No such certificate".
      String certificateView = destinationProperties.getProperty ("CLIENT_AUTHENTICATION_KEYSTORE_VIEW", "");
      String certificateAlias = destinationProperties.getProperty ("CLIENT_AUTHENTICATION_KEYSTORE_CERTIFICATE", "");
      X509Certificate[] certificates = getClientCertificate(certificateView, certificateAlias);
      PrivateKey certificateKey = getClientPrivateKey(certificateView, certificateAlias);
      addClientCertificate(certificates, certificateKey);
    }
    // The ignore flag is always copied; server certificates are loaded only when they are not
    // ignored and the URL starts with "https" in any letter case.
    setIgnoreSSLServerCertificate (destination.isIgnoreServerCertificates());
    if (!destination.isIgnoreServerCertificates())
      if (destination.getUrl() != null && destination.getUrl().toLowerCase().startsWith("https")) {
        String serverCertificateView = destination.getSslServerCertificateView();
        setServerCertificateList (getServerCertificates (serverCertificateView));
      }
  }

  /**
   * Returns the field itself, so it reflects the last setDestination call and changes made by the
   * caller go into the same table.
   */
  protected Hashtable getHttpHeaderHashtable() {
    return httpHeaderHashtable;
  }

  /**
   * Non-static inner class, so run can call setDestinationInternal on the enclosing instance from
   * inside doPrivileged.
   */
  class SetDestinationPrivilegedAction implements PrivilegedAction {
    HTTPDestinationImpl destination;
    PropertyContext context = null;

    public SetDestinationPrivilegedAction (HTTPDestinationImpl destination, PropertyContext context) {
      this.destination = destination;
      this.context = context;

    }

    /**
     * Returns null on success, or the caught exception, which setDestination then rethrows.
     */
    public Object run() {
      String method = "SetDestinationPrivilegedAction:run";
      LOCATION.entering(method);
      try {
        setDestinationInternal( destination, context );
        LOCATION.exiting((Object) null);
      } catch (Exception ex) {
        LOCATION.exiting (ex);
        return ex;
      }

      return null;
    }
  }

  /**
   * Content hash of the last BASIC destination's properties; only the BASIC branch of
   * setDestination reads and updates it.
   */
  private int dstHash = 0;

}
