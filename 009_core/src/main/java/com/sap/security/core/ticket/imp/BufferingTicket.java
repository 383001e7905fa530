/*
 * Holds one signing key, own certificate, issuer, client, lifetime and trusted-certificate set in
 * static fields, loaded once by initialize from a keystore and the UME configuration. Every later
 * constructor call copies that shared state into the Ticket base class in create mode, so
 * initialize must complete before any instance is built. A constructor call made earlier throws
 * IllegalStateException. create adds a ProtectedCallPermission check before delegating to the base
 * class. initialize is synchronized and refuses a second successful call.
 */
package com.sap.security.core.ticket.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.api.ticket.TicketException;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.codesecurity.permission.ProtectedCallPermission;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Permission;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;

public class BufferingTicket extends Ticket {
  private static final String M_INIT = "init(KeyStore)";

  private static final Location _s_myLoc = Location.getLocation("com.sap.engine.services.security.authentication.loginmodule.ticket");
  private static final Category _s_myCat = Category.getCategory(Category.SYS_SECURITY, "Usermanagement");

  /**
   * Set only as the last step of a successful initialize, so an initialize that throws on the key
   * read can be called again.
   */
  private static boolean _s_isInitialized = false;

  protected static PrivateKey _s_skey = null;

  protected static X509Certificate _s_mycert = null;

  protected static String _s_issuer = null;
  protected static String _s_client = null;

  /**
   * Ticket lifetime in hours, paired with the minutes in _s_validmin; both come from
   * login.ticket_lifetime.
   */
  protected static int _s_validity = 0;

  protected static int _s_validmin = 0;

  protected static boolean _s_includeowncert = false;

  /**
   * Filled by setTrustedCertificates. It stays null when the keystore aliases cannot be read, and
   * any certificate that failed conversion leaves a null slot.
   */
  private static java.security.cert.X509Certificate[] _s_trustedCerts = null;

  private static final String SM_CLASSNAME = BufferingTicket.class.getName();

  private static final String SM_METH_CREATE = "createLogonTicket";


  
  /**
   * Order matters: configuration values are parsed first, then the own key and certificate, which
   * are mandatory, then the trusted certificates, which are optional. The flag is set last.
   */
  public static synchronized void initialize(KeyStore ticketKeystore) {
    if(_s_isInitialized) {
      _s_myCat.errorT(_s_myLoc,
        "Initialization of UME SAP logon ticket component was attempted although it has already been initialized." +
        " This is probably a program error. Please open a trouble ticket.");
      String msg = "BufferingTicket has already been initialized!";
      UMRuntimeException e = new UMRuntimeException(msg);
      _s_myLoc.traceThrowableT(Severity.ERROR, M_INIT, msg, e);
      throw e;
    }

    IUMParameters configuration = UMFactory.getProperties();

    String ticketIssuer      = configuration.get("login.ticket_issuer", "");
    String ticketClient      = configuration.get("login.ticket_client", "000");
    String ticketLifetime     = configuration.get("login.ticket_lifetime", "");
    // When the property is absent the password stays null, and null is what getKey receives.
    String keyPasswordStr   = configuration.get("login.ticket_keystore_pw");
    char[] keyPassword = null;
    if( keyPasswordStr != null ) {
      keyPassword = keyPasswordStr.toCharArray();
    }
    int iValid, iValidMin;
    
    // Lifetime is hh[:mm]. "8:30" gives 8 h 30 min and "8" gives 8 h 0 min. An empty value or any
    // unparsable value gives the default of 60 h 0 min.
    if( ticketLifetime.equals("") ) {
      iValid = 60;
      iValidMin = 0;
    } else {
      int idx = ticketLifetime.indexOf(':');
      try {
        // idx > 0 rather than >= 0, so ":30" falls to the else branch, where parseInt fails on the
        // colon and the 60 h default is used.
        if( idx > 0 ) {
          iValid = Integer.parseInt(ticketLifetime.substring(0,idx));
          iValidMin = Integer.parseInt(ticketLifetime.substring(idx+1));
        } else {
          iValid = Integer.parseInt(ticketLifetime);
          iValidMin = 0;
        }
      } catch( NumberFormatException e ) {
        String msg = MessageFormat.format(
          "The value ''{0}'' of UME configuration property ''{1}''"+
          " which specifies the lifetime of SAP logon tickets"+
          " does not have the required format."+
          " Using default value: 60:00."+
          "\nFormat template: hh[:mm] with hh as hours and mm as minutes"+
          " of SAP logon ticket lifetime",
          ticketLifetime, "login.ticket_lifetime"
        );
        _s_myCat.warningT(_s_myLoc, msg);
        _s_myLoc.traceThrowableT(Severity.ERROR, M_INIT, msg, e);
        iValid = 60;
        iValidMin = 0;
      }
    }

    // The issuer is taken in order: the configured value, then the platform SID if it is
    // non-empty, then the fixed string "WP3".
    if( ticketIssuer.length() > 0 ) {
      _s_issuer = ticketIssuer;
    } else {
      String sysID = InternalUMFactory.getPlatformTools().getSID();
      if( sysID != null && sysID.length() > 0 ) {
        _s_issuer = sysID;
      } else {
        _s_issuer = "WP3";
      }
    }
    _s_client = ticketClient;
    _s_validity = iValid;
    _s_validmin = iValidMin;
    _s_includeowncert = false;

    String keyalias = configuration.get(
                        "login.ticket_keyalias", "SAPLogonTicketKeypair"
                      );



    char[] finalPassword = keyPassword;

    try {
      Certificate cert = ticketKeystore.getCertificate(keyalias);
      // Certificates not already of the iaik type are re-parsed from their encoding. A missing
      // alias yields null here, and the resulting NullPointerException is reported through the
      // catch below as UMRuntimeException.
      _s_mycert = (cert instanceof X509Certificate) ? (X509Certificate)cert : new X509Certificate(cert.getEncoded());
      _s_skey = (PrivateKey)ticketKeystore.getKey(keyalias, finalPassword);
    } catch( Exception e ) {
      String msg = MessageFormat.format(
        "SAP logon ticket functionality cannot be initialized"+
        " because of an internal error while reading own key and"+
        " certificate from the keystore."+
        "\nAlias of own key/certificate in the keystore: ''{0}''",
        keyalias
      );
      _s_myLoc.traceThrowableT(Severity.ERROR, M_INIT, msg, e);
      throw new UMRuntimeException(e, msg );
    }

    // Failure here only logs a warning and leaves _s_trustedCerts null, so initialization still
    // succeeds.
    try {
      setTrustedCertificates(getTrustedCertsFromKeyStore(ticketKeystore));
    } catch( KeyStoreException e ) {
      String msg =
        "Cannot read trusted certificates from keystore."+
        " Only SAP logon tickets issued by this system itself can be verified successfully.";
      _s_myCat.warningT(_s_myLoc, msg);
      _s_myLoc.traceThrowableT(Severity.ERROR, M_INIT, msg, e);
    }

    _s_isInitialized = true;
  }

  /**
   * Collects every certificate-entry certificate plus every certificate in each key entry's chain,
   * so the own key's chain is included as well. Duplicates are kept.
   */
  private static java.security.cert.X509Certificate[] getTrustedCertsFromKeyStore(
    KeyStore keyStore
  ) throws KeyStoreException {
    Vector certs = new Vector();
    for( Enumeration aliasesEnum = keyStore.aliases();
         aliasesEnum.hasMoreElements(); ) {
      String alias = (String)aliasesEnum.nextElement();

      if( keyStore.isCertificateEntry(alias) ) {
        certs.add(keyStore.getCertificate(alias));
      }
      if( keyStore.isKeyEntry(alias) ) {
        Certificate[] certs__ = keyStore.getCertificateChain(alias);
        for( int i = 0; certs__ != null && i < certs__.length; ++i ) {
          certs.add(certs__[i]);
        }
      }
    }
    return (java.security.cert.X509Certificate[])certs.toArray(
             new java.security.cert.X509Certificate[certs.size()]
           );
  }

  /**
   * Converts each certificate to the iaik type by re-encoding it. A certificate that fails is
   * logged and its array slot is left null, while the rest are still converted.
   */
  private static void setTrustedCertificates(Certificate[] certs)
  {
    _s_trustedCerts = new java.security.cert.X509Certificate[certs.length];
    for( int i = 0; i < certs.length; ++i ) {
      try {
        _s_trustedCerts[i] = new X509Certificate(certs[i].getEncoded());
      } catch( GeneralSecurityException gse ) {
        _s_myLoc.traceThrowableT(Severity.ERROR, "init",
          "Certificate {0} couldn't be encoded", new Object[]{certs[i].toString()}, gse
        );
      }
    }
  }

  /**
   * Copies the shared static state into a fresh create-mode ticket. The check only looks at key
   * and certificate, which initialize sets before the optional trust step.
   */
  public BufferingTicket()
  {
    if(_s_skey == null || _s_mycert == null)
      throw new IllegalStateException("BufferingTicket has not been initialized.");

    try
    {
      super.setMode(MODE_CREATE);
      super.setSystemID(_s_issuer);
      super.setSystemClient(_s_client);
      super.setIncludeOwnCert(_s_includeowncert);
      super.setValidTime(_s_validity);
      super.setValidTimeMin(_s_validmin);

      // Trusted certificates are passed only when reading them from the keystore succeeded during
      // initialize.
      if( _s_trustedCerts != null ) {
        super.setCertificates(_s_trustedCerts);
      }

      super.setPrivateKeyPair( _s_skey, _s_mycert);
    }
    catch(Exception e)
    {
      // Any setter failure is logged as fatal but not rethrown, so the caller still receives an
      // instance whose base configuration may be incomplete.
      _s_myLoc.traceThrowableT(Severity.ERROR,
        "Initialization of BufferingTicket failed",e);
      _s_myCat.fatalT(_s_myLoc,"Initialization of Buffering Ticket failed");
    }
  }

  /**
   * A SecurityException from checkPermission propagates before any ticket is created. When
   * UMFactory returns no security manager, the call goes straight to the base create.
   */
  public void create() throws TicketException, UnsupportedEncodingException, IOException
  {
    SecurityManager sm = UMFactory.getSecurityManager();
    if (sm != null) {
      Permission sp = new ProtectedCallPermission(SM_CLASSNAME, SM_METH_CREATE);
      sm.checkPermission(sp);
    }
    super.create();
  }

  /**
   * Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError, keeping
   * only the message.
   */
  static Class class$(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
