package com.sap.security.core.securitypolicy.assertions.cert;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.frame.core.thread.ClientThreadContext;
import com.sap.engine.frame.core.thread.ThreadContext;
import com.sap.engine.interfaces.keystore.KeystoreManager;
import com.sap.engine.interfaces.security.SecurityContextObject;
import com.sap.engine.interfaces.security.SecuritySession;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.security.core.server.util0.LRUHashMap;
import com.sap.tc.logging.Location;

import iaik.asn1.ObjectID;
import iaik.security.ssl.KeyAndCert;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.naming.NamingException;

/**
 * This class is a virtual view on the keystore API.
 */
public class WSSEKeystoreImpl {

  /** Location for trace messages */
  private static final Location LOCATION = Location.getLocation(WSSEKeystoreImpl.class);

  private ApplicationServiceContext serviceContext = null;
  /**
   * Holds at most 25 entries across all principals and domains; older ones are evicted by the map.
   */
  private LRUHashMap cacheHashmap = new LRUHashMap(25);
  boolean useCache = true;
  final long maxAge = 60000;  // max time in millis a cache entry stays valid

  static final int DOMAIN_CERT_VIEW_ALIAS = 1;
  static final int DOMAIN_KEY_VIEW_ALIAS = 2;
  static final int DOMAIN_CERT_SKI = 3;
  static final int DOMAIN_KEY_SKI = 4;

  public WSSEKeystoreImpl(ApplicationServiceContext applicationServiceContext) {
    serviceContext = applicationServiceContext;
  }

  /**
   * Add to cache a value.
   * @param domain the domain of interests
   * @param key the key for the hashString
   * @param value the value to cache
   */
   private final void addToCache(int domain, String key, Object value) {
     // The key is scoped by caller principal and lookup domain, so users and lookup kinds never
     // share an entry. For example principal "UnknownUser", domain 3 and key "myViewA:FF" give
     // "UnknownUser.3.myViewA:FF".
     key = getPrincipal() + "." + domain + "." + key;
     // A repeated put replaces the value and restarts its age, so a refreshed entry stays valid
     // for another maxAge from now.
     if (cacheHashmap.containsKey(key)) {
       // update existing entry
       CacheEntry entry = (CacheEntry) cacheHashmap.get(key);
       entry.value = value;
       entry.time = System.currentTimeMillis();
     } else {
       // create new entry
       CacheEntry entry = new CacheEntry();
       entry.value = value;
       entry.time = System.currentTimeMillis();
       cacheHashmap.put(key, entry );
     }
   }

   /**
    * Returns the cached object if still fresh otherwise null.
    * @param domain the domain for the key
    * @param key the key which identifies the object
    * @param ignoreTimeout when true, timeout detection is turned off
    * @return the cache object or null
    */
   private final Object getFromCache(int domain, String key, boolean ignoreTimeout) {
     CacheEntry entry = null;
     // This must build the key exactly as addToCache does, or lookups will never hit.
     key = getPrincipal() + "." + domain + "." + key;
     if (cacheHashmap.containsKey(key)) {
       entry = (CacheEntry) cacheHashmap.get(key);
       if (ignoreTimeout) {
         return entry.value;
       } else {
         // Entries older than maxAge (60000 ms, one minute) are dropped on read, so a changed
         // keystore is seen again at most a minute later. Unread stale entries stay until the LRU
         // map evicts them.
         if (System.currentTimeMillis() - entry.time > maxAge) {
           // delete entry (timed out)
           cacheHashmap.remove(key);
           return null;
         } else {
           return entry.value;
         }
       }
     } else {
       return null;
     }
   }

  class CacheEntry {
    Object value;
    long time;
  }

  /**
   * Returns false, rather than failing, for a certificate without a readable SKI, so one such
   * entry does not abort a whole keystore scan. Matching is an exact byte-by-byte comparison.
   */
  private boolean equalSubjectKeyIdentifier(X509Certificate cert, byte[] subjectKeyIdentifier) throws CertificateException {
    byte[] certSKI;
    try {
      certSKI = getSubjectKeyIdentifier((iaik.x509.X509Certificate) cert);
    } catch (WSSEKeystoreException e) {
      return false;
    }
    if (certSKI == null) {
      return false;
    } else {
      // The length check comes first so the loop below never indexes past the end of certSKI.
      if (subjectKeyIdentifier.length != certSKI.length) {
        return false;
      }
      for (int i = 0; i < subjectKeyIdentifier.length; i++) {
        if (subjectKeyIdentifier[i] != certSKI[i]) {
          return false;
        }
      }
    }
    return true;
  }

   /**
    * Runs inside doPrivileged so keystore access uses this code's own permissions, not the
    * caller's.
    */
   private class GetKeyBySubjectKeyIdentifierAction implements PrivilegedExceptionAction {
    private String view;
    private byte[] subjectKeyIdentifier;
    GetKeyBySubjectKeyIdentifierAction(String view, byte[] subjectKeyIdentifier) {
      this.view = view;
      this.subjectKeyIdentifier = subjectKeyIdentifier;
    }

    public Object run() throws Exception {
      KeystoreManager km = null;
      if (serviceContext != null) {
        km = (KeystoreManager) ((ServiceContainerContext) serviceContext.getContainerContext()).getObjectRegistry().getServiceInterface("keystore");
      }

      if (km == null) {
        throw new NamingException("Could not find keystore");
      }
      KeyStore keystore = km.getKeystore(view);

      // search keystore
      Enumeration aliasEnumeration = keystore.aliases();
      while (aliasEnumeration.hasMoreElements()) {
        String alias = (String) aliasEnumeration.nextElement();

        // skip entries that are not private key entries
        if (!keystore.isKeyEntry(alias)) {
          continue;
        }
        Certificate certificate = keystore.getCertificate(alias);
        if (certificate instanceof X509Certificate) {
          if (equalSubjectKeyIdentifier((X509Certificate) certificate, subjectKeyIdentifier)) {
            // private key found with correct subject key identifier -> now we need the full private key entry KeyAndCert, that contains also the certificate-chain
            Certificate[] certChain = keystore.getCertificateChain(alias);
            X509Certificate[] x509CertChain = new X509Certificate[certChain.length];
            // If any chain element is not an X509Certificate, arraycopy throws
            // ArrayStoreException, which reaches the caller as a keystore error.
            System.arraycopy(certChain, 0, x509CertChain, 0, certChain.length);
            // The key is read with an empty password.
            KeyAndCert keyAndCert = new KeyAndCert(x509CertChain, (PrivateKey) keystore.getKey(alias, new char[0]));
            return keyAndCert;
          }
        }
      }
      // Null means no key entry matched; the caller turns it into the "no certificate with SKI"
      // error.
      return null;
    }
  }

  /**
   * Get the X509Certificate by searching its subject key identifier in all entries
   * in the specified keystore view.
   *
   * @param view The name of the view in the keystore framework.
   * @param subjectKeyIdentifierValue The SubjectKeyIdentifier to search for
   *
   * @return the matching certificate or an exception
   */
  public X509Certificate getX509CertificateBySubjectKeyIdentifier(String view, byte[] subjectKeyIdentifierValue) throws WSSEKeystoreException {
    // search in cache for the key
    Object cachedData = getFromCache(DOMAIN_CERT_SKI, view + octets2Hex(subjectKeyIdentifierValue), false);
    if (cachedData  != null) {
      return (X509Certificate) cachedData;
    } else {
    // key not found in cache -> get it from CS
      // get all certificates in keystore
      X509Certificate[] certificates = getX509Certificate(view, "*");
      try {
        // search certificates for equal SKI
        for (int i = 0; i < certificates.length; i++) {
          X509Certificate certificate = certificates[i];
          if (equalSubjectKeyIdentifier(certificate, subjectKeyIdentifierValue)) {
            // add to cache
            addToCache(DOMAIN_CERT_SKI, view + octets2Hex(subjectKeyIdentifierValue), certificates[i]);
            return certificates[i];
          }
        }
      } catch (Exception ex) {
        IDMessage msg = WSSEKeystoreExceptionMessage.ID0400_KEYSTORE_SKI_ERROR.create(      // certificate or keystore error
               new Object[] {view,
                             octets2Hex(subjectKeyIdentifierValue),
                             ex.getMessage()
                             });
        throw new WSSEKeystoreException(msg, ex);
      }
      // no certificate with the given SKI was found.
      IDMessage msg = WSSEKeystoreExceptionMessage.ID0300_KEYSTORE_SKI.create(              // no certificate with SKI
             new Object[] {view,
                           octets2Hex(subjectKeyIdentifierValue)
                           });
      throw new WSSEKeystoreException(msg, null);
    }
  }

  /**
   * Get the private key by searching its subject key identifier in all entries
   * in the specified keystore view.
   *
   * @param view The name of the view in the keystore framework.
   * @param subjectKeyIdentifierValue The SubjectKeyIdentifier to search for
   *
   * @return the matching private key entry or an exception
   */
  public KeyAndCert getPrivateKeyBySubjectKeyIdentifier(String view, byte[] subjectKeyIdentifierValue) throws WSSEKeystoreException {

    // search in cache for the key
    Object cachedData = getFromCache(DOMAIN_KEY_SKI, view + octets2Hex(subjectKeyIdentifierValue), false);
    if (cachedData != null) {
      return (KeyAndCert) cachedData;
    } else {
      // key not in cache -> do the search
      KeyAndCert keyAndCert = null;
      try {
        // doPrivileged wraps checked exceptions from run(), so ex.getMessage() below is the
        // wrapper's message.
        keyAndCert = (KeyAndCert) AccessController.doPrivileged(new GetKeyBySubjectKeyIdentifierAction(view, subjectKeyIdentifierValue));
      } catch (Exception ex) {
        IDMessage msg = WSSEKeystoreExceptionMessage.ID0400_KEYSTORE_SKI_ERROR.create(    // certificate or keystore error
               new Object[] {view,
                             octets2Hex(subjectKeyIdentifierValue),
                             ex.getMessage()
                             });
        throw new WSSEKeystoreException(msg, ex);
      }
      if (keyAndCert == null){
        //throw exception: no certificate with the given SKI was found
        IDMessage msg = WSSEKeystoreExceptionMessage.ID0300_KEYSTORE_SKI.create(        // no certificate with SKI
               new Object[] {view,
                             octets2Hex(subjectKeyIdentifierValue)
                             });
        throw new WSSEKeystoreException(msg, null);
      } else {
        // add cert to cache
        addToCache(DOMAIN_KEY_SKI, view + octets2Hex(subjectKeyIdentifierValue), keyAndCert);
        return keyAndCert;
      }
    }
  }

  /**
   * Get the X509Certificate by searching its subject DN within all entries
   * in the specified keystore view.
   *
   * @param view The name of the view in the keystore framework.
   * @param subjectName The subject Dn to search for
   *
   * @return the matching certificate or an exception
   */
  public X509Certificate getX509CertificateBySubjectName(String view, String subjectName) throws WSSEKeystoreException {
    // get all certificates in keystore
    X509Certificate[] certificates = getX509Certificate(view, "*");
    // search certificates for equal subject name
    for (int i = 0; i < certificates.length; i++) {
      X509Certificate certificate = certificates[i];
      // This is an exact string match on the DN text, so a DN written with different spacing or
      // attribute order will not match.
      if (certificate.getSubjectDN().getName().equals(subjectName)) {
        return certificates[i];
      }
    }
    // throw exception: no certificate with the given subject name was found
    IDMessage msg = WSSEKeystoreExceptionMessage.ID0200_KEYSTORE_NO_SUCH_SUBJECT.create(      // no certificate with Name
           new Object[] {subjectName,
                         view
                        });
    throw new WSSEKeystoreException(msg, null);
  }

  private class GetCertPrivilegedAction implements PrivilegedExceptionAction {
    String view;
    String alias;
    GetCertPrivilegedAction(String view, String alias) {
      this.view = view;
      this.alias = alias;
    }

    public Object run() throws Exception {
      KeystoreManager km = null;
      if (serviceContext != null) {
        km = (KeystoreManager) ((ServiceContainerContext) serviceContext.getContainerContext()).getObjectRegistry().getServiceInterface("keystore");
      }
      if (km == null) {
        throw new NamingException("Could not find keystore");
      }
      KeyStore keystore = km.getKeystore(view);
      // Null and "*" behave the same: both return every certificate entry, and private key entries
      // are excluded.
      if (alias == null) { // return all certificates
        List certificateList = new ArrayList();
        Enumeration aliasEnumeration = keystore.aliases();
        while (aliasEnumeration.hasMoreElements()) {
          String thisAlias = (String) aliasEnumeration.nextElement();
          if (keystore.isCertificateEntry(thisAlias)) {
            certificateList.add(keystore.getCertificate(thisAlias));
          }
        }
        // An empty view yields an empty array, not an error.
        return certificateList.toArray(new X509Certificate[0]);
      }

      if ("*".equals(alias)) { // return all certificates
        List certificateList = new ArrayList();
        Enumeration aliasEnumeration = keystore.aliases();
        while (aliasEnumeration.hasMoreElements()) {
          String thisAlias = (String) aliasEnumeration.nextElement();
          if (keystore.isCertificateEntry(thisAlias)) {
            certificateList.add(keystore.getCertificate(thisAlias));
          }
        }
        return certificateList.toArray(new X509Certificate[0]);
      }

     // An unknown alias is an error here, and getX509Certificate reports it as ID0100.
     if (!keystore.containsAlias(alias)) {
       throw new CertificateException("No such alias:" + alias);
     }
     // use the certificate chain if there is one, otherwise the single certificate
     Certificate[] certificateChain = keystore.getCertificateChain(alias);
     Certificate[] certificates=null;
     if (certificateChain!=null)
       certificates=certificateChain;
     else
       certificates = new Certificate [] {keystore.getCertificate(alias)};
     X509Certificate[] x509Certificates = new X509Certificate[certificates.length];
     System.arraycopy(certificates, 0, x509Certificates, 0, certificates.length);
     return x509Certificates;
   }
  }

  /**
   * Get the X509Certificate with the given alias from the given view
   *
   * @param view The name of the view in the keystore framework.
   * @param alias The alias of the certificate (optional)
   *
   * @return the X509Certificate with the given alias or an exception
   */
  public X509Certificate[] getX509Certificate(String view, String alias) throws WSSEKeystoreException {
    try {
      // search in cache for the key
      Object cachedData = getFromCache(DOMAIN_CERT_VIEW_ALIAS, view + alias, false);
      if (cachedData != null) {
        return (X509Certificate[]) cachedData;
      } else {
        GetCertPrivilegedAction action = new GetCertPrivilegedAction(view, alias);
        X509Certificate[] x509Certificates = (X509Certificate[]) AccessController.doPrivileged(action);
        // add cert to cache
        addToCache(DOMAIN_CERT_VIEW_ALIAS, view + alias, x509Certificates);
        return x509Certificates;
      }
    } catch (Exception ex) {
      IDMessage msg = WSSEKeystoreExceptionMessage.ID0100_KEYSTORE_ACCESS_FAILED.create(      // keystore access failed
              new Object[] {ex.getMessage()});
      throw new WSSEKeystoreException(msg, ex);
    }
  }

  private class GetKeyAndCertPrivilegedAction implements PrivilegedExceptionAction {
      String view;
      String alias;
      GetKeyAndCertPrivilegedAction(String view, String alias) {
        this.view = view;
        this.alias = alias;
      }

      public Object run() throws Exception {
        KeystoreManager km = null;
        if (serviceContext != null) {
          km = (KeystoreManager) ((ServiceContainerContext) serviceContext.getContainerContext()).getObjectRegistry().getServiceInterface("keystore");
        }
        if (km == null) {
          throw new NamingException("Could not find keystore");
        }
        KeyStore keystore = km.getKeystore(view);
        // The alias must name a private key entry; for any other alias getCertificateChain returns
        // null and the next line throws, which getPrivateKey reports as ID0100.
        Certificate[] certificates = keystore.getCertificateChain(alias);
        X509Certificate[] x509Certificates = new X509Certificate[certificates.length];
        System.arraycopy(certificates, 0, x509Certificates, 0, certificates.length);
        // The key is read with a null password, unlike the empty password used in the SKI search.
        PrivateKey pk = (PrivateKey) keystore.getKey(alias, null);
        return new KeyAndCert(x509Certificates, pk);
      }
  }

  /**
   * Get the private key entry with the given alias from the given view
   *
   * @param view The name of the view in the keystore framework.
   * @param alias The alias of the private key entry
   *
   * @return the private key entry with the given alias or an exception
   */
  public KeyAndCert getPrivateKey(String view, String alias) throws WSSEKeystoreException {
    try {
      // search in cache for the key
      Object cachedData = getFromCache(DOMAIN_KEY_VIEW_ALIAS, view + alias, false);
      if (cachedData != null) {
        return (KeyAndCert) cachedData;
      } else {
        GetKeyAndCertPrivilegedAction action = new GetKeyAndCertPrivilegedAction(view, alias);
        KeyAndCert keyAndCert = (KeyAndCert) AccessController.doPrivileged(action);
        // add key to cache
        addToCache(DOMAIN_KEY_VIEW_ALIAS, view + alias, keyAndCert);
        return keyAndCert;
      }
    } catch (Exception ex) {
      IDMessage msg = WSSEKeystoreExceptionMessage.ID0100_KEYSTORE_ACCESS_FAILED.create(      // keystore access failed
              new Object[] {ex.getMessage()});
      throw new WSSEKeystoreException(msg, ex);
    }
  }

  /**
   * Get the principal name (user name) for the current session.
   * Current implementation is with the help of security. If the
   * principal cannot be determined, "UnknownUser" is used instead
   * of the real user name.
   *
   * @return the user principal as string
   */
  private String getPrincipal() {
    Principal p = null;
    try {
      // Each step of the thread-context chain is checked so that, outside a request thread, the
      // method falls back instead of failing.
      if ( serviceContext != null &&
          ((ServiceContext)serviceContext).getCoreContext().getThreadSystem() != null &&
          ((ServiceContext)serviceContext).getCoreContext().getThreadSystem().getThreadContext() != null) {
        ThreadContext threadContext = ((ServiceContext)serviceContext).getCoreContext().getThreadSystem().getThreadContext();
        SecurityContextObject securityContext = (SecurityContextObject)((ClientThreadContext) threadContext).getContextObject( "security" );
        SecuritySession session = securityContext.getSession();
        p = session.getPrincipal();
      }
    } catch (Exception ex) {
      // if security not available use unknown user
      LOCATION.catching(ex);
    }

    // Any failure or missing session ends here, so all such callers share the "UnknownUser" cache
    // namespace.
    if ( p == null) {
      return "UnknownUser";
    } else {
      return p.getName();
    }
  }

  /**
   * Get the private key using issuer and serial number
   * @param view The name of the view in the keystore framework
   * @param issuer Issuer name
   * @param serialNumber certificate serial nmbr
   *
   * @return the matchin private key entry or an exception
   */
  public KeyAndCert getPrivateKeyByIssuerSerial(String view, String issuer, BigInteger serialNumber) throws WSSEKeystoreException {
    // throw exception: not implemented
    IDMessage msg = WSSEKeystoreExceptionMessage.ID0500_KEYSTORE_ISSUER_SERIAL_ERROR.create();     //call without parameter
    // This always throws ID0500; lookup by issuer and serial number is not supported.
    throw new WSSEKeystoreException(msg, null);
  }

  /**
   * Get the certificate using issuer and serial number
   * @param view The name of the view in the keystore framework
   * @param issuer Issuer name
   * @param serialNumber certificate serial nmbr
   *
   * @return the matching certificate or an exception
   */
  public X509Certificate getX509CertificateByIssuerSerial(String view, String issuer, BigInteger serialNumber) throws WSSEKeystoreException {
    // throw exception: not implemented
    IDMessage msg = WSSEKeystoreExceptionMessage.ID0500_KEYSTORE_ISSUER_SERIAL_ERROR.create();     //call without parameter
    // This always throws ID0500, like the private key variant.
    throw new WSSEKeystoreException(msg, null);
  }

  /**
   * Get the SubjectKeyIdentifier from the certificate. This
   * method uses iaik method to get the SKI out of the
   * certificate. It throws an exception if not found.
   *
   * @param cert The certificate to be tested
   * @return the subject key identifier value as byte-array
   */
  private byte[] getSubjectKeyIdentifier(iaik.x509.X509Certificate cert) throws WSSEKeystoreException {
    // get the subject key info from the certificate
    V3Extension ext = null;
    try {
      ext = cert.getExtension(new ObjectID("2.5.29.14")); // subject key identifier OID
    } catch (X509ExtensionInitException exc) {
      IDMessage msg = WSSEKeystoreExceptionMessage.ID0320_SKI_ERROR.create(                 // certificate error
              new Object[] {cert.getSubjectDN(),
                            exc.getMessage()
                            });
      throw new WSSEKeystoreException(msg, exc);
      }
    if (ext == null) {
      IDMessage msg = WSSEKeystoreExceptionMessage.ID0310_NO_SKI.create(                    // no SKI in certificate
              new Object[] {cert.getSubjectDN()});
      throw new WSSEKeystoreException(msg, null);
    }
    // The cast relies on the IAIK library returning a SubjectKeyIdentifier for this OID.
    SubjectKeyIdentifier subjectKeyIdentifierExtension = (SubjectKeyIdentifier) ext;
    byte[] certificateSubjectKeyIdentifierValue = subjectKeyIdentifierExtension.get();
    return certificateSubjectKeyIdentifierValue;
  }

  private String octets2Hex(byte[] octets) {
    StringBuffer hexBuffer = new StringBuffer();
    for (int i = 0; i < octets.length; i++) {
      // The mask turns a signed byte into 0..255; without it 0xFF would print as "FFFFFFFF".
      int octetAsInt = octets[i] & 0xFF;
      // Values are not zero-padded: {0x0A, 0xFF} gives "A:FF" and {0x00, 0x1B} gives "0:1B". An
      // empty array gives "".
      hexBuffer.append(Integer.toHexString(octetAsInt).toUpperCase());
      if (i != octets.length - 1) hexBuffer.append(":");
    }
    return hexBuffer.toString();
  }
}
