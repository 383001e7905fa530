package com.sap.security.core.server.ssf;

import com.sap.security.api.ssf.ISsfProfile;
import com.sap.tc.logging.Location;

import java.io.InputStream;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * The <code>SsfProfileKeyStore</code> class implements the interface
 * <code>ISsfProfile</code>.
 *
 */
public class SsfProfileKeyStore implements ISsfProfile {

  private static final String cl = "com.sap.security.core.server.ssf.SsfProfileKeyStore";

  // the logging Location
  private static final Location loc = Location.getLocation(SsfProfileKeyStore.class);

  private SsfProfileBasicImpl profile = null;

  /**
   * Constructor. Takes a <code>KeyStore</code>, a <code>String</code> key alias
   * a <code>String</code> key pass phrase.
   * @param  keyStore       - the key store
   * @param alias           - the key alias
   * @param pwd             - the key pass phrase
   * @throws KeyStoreException
   *                        - if any error occurs during initialization
   */
  public SsfProfileKeyStore(KeyStore keyStore, String alias, String pwd)
       throws KeyStoreException {
    String me = "SsfProfileKeyStore(KeyStore keyStore, String alias, String pwd)";
	  loc.entering(me, new Object[]{keyStore, alias, pwd==null?"null":"(pwd)"});
    String keyAlias = null;
    // With no alias, the first private-key entry is used. If the store has none, keyAlias stays
    // null and getPrivateKey throws "No key found with alias null".
    if (alias == null) {
	    keyAlias = getFirstKeyEntry(keyStore);
    }
    else {
      keyAlias = alias;
    }
	  profile = getSsfProfileBasicImpl(keyStore, keyAlias, pwd);
    loc.exiting();
  }

  /**
   * Constructor. Takes a <code>InputStream</code>, a <code>String</code> key
   * store password, a <code>String</code> key alias and a <code>String</code>
   * key pass phrase.
   * @param  is             - the input stream of the key store implementation
   * @param  type           - the type of keystore to be instantiated.
   * @param kspwd           - the key store password
   * @param alias           - the key alias
   * @param pwd             - the key pass phrase
   * @throws KeyStoreException
   *                        - if any error occurs during initialization
   */
  public SsfProfileKeyStore(InputStream is, String type, String kspwd, String alias, String pwd) 
         throws KeyStoreException {
    String me = "SsfProfileKeyStore(String type, InputStream is, String kspwd, String alias, String pwd)";
	  String log_kspwd = kspwd==null?"null":"(kspwd)";
	  String log_pwd = pwd==null?"null":"(pwd)";
    // The passwords are logged only as placeholders, never in clear text.
    loc.entering(me, new Object[]{type, is, log_kspwd, alias, log_pwd});
	  KeyStore keyStore = loadKeyStore(is, type, kspwd);
	  String keyAlias = null;
    if (alias == null) {
	    keyAlias = getFirstKeyEntry(keyStore);
    }
    else {
      keyAlias = alias;
    }
	  profile = getSsfProfileBasicImpl(keyStore, keyAlias, pwd);
    loc.exiting();
  }

  /**
   * Gets all <code>ISsfProfile</code>s from a key store via an
   * <code>Enumeration</code>.
   * @param  is             - the input stream of the key store implementation
   * @param  type           - the type of keystore to be instantiated.
   * @param  kspwd          - the key store password
   * @param  pwd            - the key pass phrase
   * @return an array of all <code>ISsfProfile</code>s contained in this
   *         key store.
   * @throws KeyStoreException
   *                        - if any error occurs
   * @throws KeyManagementException
   */
  public static ISsfProfile[] getAllProfiles(InputStream is, String type, String kspwd,
                                          String pwd)
         throws KeyStoreException, KeyManagementException {
    String me = "getAllProfiles(InputStream is, String type, String kspwd, String pwd)";
	  String log_kspwd = kspwd==null?"null":"(kspwd)";
	  String log_pwd = pwd==null?"null":"(pwd)";
    loc.entering(me, new Object[]{type, is, log_kspwd, log_pwd});
	  KeyStore keyStore = loadKeyStore(is, type, kspwd);
    // may exceed the needed size but we have to prepare for the worst case...
    ISsfProfile[] profilesTmp = new SsfProfileBasicImpl[keyStore.size()];
	  Enumeration allEntries = keyStore.aliases();
	  // handle null
    if (allEntries == null) {
      // When there are no aliases, the result is an empty array, not null.
      return new SsfProfileBasicImpl[0];
    }
    int keyEntries = 0;
	  while (allEntries.hasMoreElements()) {
	 	  String alias = (String) allEntries.nextElement();
	    // does the alias refer to a private keys entry?
	    if (keyStore.isKeyEntry(alias)){
        // Every key entry is recovered with the same pass phrase. If any one of them cannot be
        // recovered, a KeyStoreException aborts the whole call and no profiles are returned.
        profilesTmp[keyEntries++] = getSsfProfileBasicImpl(keyStore, alias, pwd);
      }
	  }
    // no unused field in array!
    ISsfProfile[] profiles = new SsfProfileBasicImpl[keyEntries];
    // The trimmed copy holds only the filled slots, in alias enumeration order.
    for (int j = 0; j < keyEntries; j++) {
      profiles[j] = profilesTmp[j];
    }
    loc.exiting(profiles);
	  return profiles;
  }

  /**
   * @return the private key.
   */
  public PrivateKey getPrivateKey() {
    // All accessors delegate to the profile built in the constructor. A constructed instance
    // therefore always has one.
    return profile.getPrivateKey();
  }

  /**
   * @return the certificate.
   */
  public X509Certificate getCertificate() {
    return profile.getCertificate();
  }

  /**
   * @return the certificate chain.
   */
  public X509Certificate[] getCertificateChain() {
    return profile.getCertificateChain();
  }

  /**
   * @return a <code>String</code> representation of this SsfProfileKeyStore.
   */
  public String toString() {
	  return profile.toString();
  }

  /**
   * @param  keyStore       - the key store
   * @param  keyPassPhrase  - the key pass phrase
   * @param  keyAlias       - the key alias
   * @return an <code>SsfProfileBasicImpl</code> corresponding to a given key
   *         entry in a key store.
   * @throws KeyStoreException
   *                        - if any error occurs
   */
  private static SsfProfileBasicImpl getSsfProfileBasicImpl(KeyStore keyStore,
                                                            String keyAlias,
				            					                        String keyPassPhrase)
	      throws KeyStoreException {
    String me = "getSsfProfileBasicImpl(KeyStore keyStore, String alias, String pwd)";
	  loc.entering(me, new Object[] {keyStore, keyAlias, keyPassPhrase==null?"null":"(pwd)"});
    // The key is fetched before the chain. A missing or unrecoverable key throws here, before any
    // chain lookup is done.
    PrivateKey privKey = getPrivateKey(keyStore, keyAlias, keyPassPhrase);
	  X509Certificate[] certChain = getCertificateChain(keyStore, keyAlias);
	  SsfProfileBasicImpl profile = new SsfProfileBasicImpl(privKey, certChain);
    loc.exiting(profile);
	  return profile;
  }

  /**
   * @param  is             <code>InputStream</code> of key store
   * @param  type           <code>String</code> key store type
   * @param  kspwd          key store password
   * @return a <code>KeyStore</code> object loaded with a given key store
   *         input stream.
   * @throws KeyStoreException
   *                        - if the key store could not be loaded
   */
  private static KeyStore loadKeyStore(InputStream is, String type,
		                                   String kspwd)
             throws KeyStoreException {
    String me = "loadKeyStore(InputStream is, String type, String kspwd)";
	  loc.entering(me, new Object[]{is, type, kspwd==null?"null":"(kspwd)"} );
    // determine type
    KeyStore keyStore = KeyStore.getInstance(type);
    // A null store password is passed to load as null rather than as an empty array.
    char[] c_kspwd = null;
    if (kspwd != null){
      c_kspwd = kspwd.toCharArray();
    }
    // load key store from input stream
    try {
      // Any failure during load is rethrown as a KeyStoreException. The original exception appears
      // only in the error trace, and the message names the stream, not the cause.
      keyStore.load(is, c_kspwd);
    }
    catch(Exception e) {
	    loc.errorT("Load key store EXCEPTION " + e);
	    KeyStoreException ex = new KeyStoreException("Cannot load key store from" + is);
      loc.throwing(me, ex);
      throw ex;
    }
    loc.exiting();
    return keyStore;
  }

  /**
   * @param  ks <code>KeyStore</code> to be searched in
   * @return the alias of the first private keys entry found in the given
   *         key store, <code>null</code> if none is found.
   */
  private static String getFirstKeyEntry(KeyStore ks) {
    String me = "getFirstKeyEntry(KeyStore ks)";
    loc.entering(me, new Object[]{ks} );
	  Enumeration allEntries;
    String entry = null;
    // A KeyStoreException while scanning is only traced. The method then returns null, exactly as
    // when no key entry exists.
    try {
      allEntries = ks.aliases();
      // handle null
      if (allEntries == null) {
        return null;
	    }
        // The scan stops at the first alias that is a key entry. Which entry that is depends on
        // the store's enumeration order.
        while (allEntries.hasMoreElements()) {
		    String alias = (String) allEntries.nextElement();
		    // does the alias refer to a private keys entry?
		    if (ks.isKeyEntry(alias)) {
            entry = alias;
            break;
		    }
      }
    }
    catch (KeyStoreException e) {
	    loc.errorT("Get first key entry EXCEPTION " + e);
    }
    loc.exiting(entry);
		return entry;
  }

  /**
   * @param  ks       a <code>KeyStore</code> representing an existing key store
   * @param keyAlias  a <code>String</code> representing the alias of an existing
   *                  private key entry in this key store
   * @param keyPwd    a <code>String</code> representing the password to recover
   *                  the private key stored
   * @return the private key as found in the given key store for the given
   *         key store password and the given key alias.
   * @throws KeyStoreException
   *                        - if the key could not be recovered
   */
  private static PrivateKey getPrivateKey(KeyStore ks, String keyAlias,
		                                      String keyPwd)
	           throws KeyStoreException {
    String me = "getPrivateKey(KeyStore ks, String keyAlias, String keyPwd)";
	  loc.entering(me, new Object[]{ks, keyAlias, keyPwd==null?"null":"(keyPwd)"} );
	  Key key = null;
    char[] pwdArray = null;
    if (keyPwd != null) {
	    pwdArray = keyPwd.toCharArray();
    }
		// get private key
	  try {
		  // Any exception here, such as a wrong pass phrase, is traced and then handled like a
		  // missing key. The check below turns both cases into the same KeyStoreException.
		  key = ks.getKey(keyAlias, pwdArray);
    }
    catch (Exception e) {
	    loc.errorT("Get key from key store EXCEPTION " + e);
    }
	  if (key == null) {
		  KeyStoreException ex = new KeyStoreException("No key found with alias " + keyAlias);
      loc.throwing(me, ex);
      throw ex;
 	  }
    // return key cast to PrivateKey
    PrivateKey privKey = null;
    try {
      // A key that is not a PrivateKey is only traced. In that case the method returns null
      // instead of throwing.
      privKey = (PrivateKey) key;
    }
    catch (ClassCastException e) {
	    loc.errorT("Cast key to PrivateKey EXCEPTION " + e);
    }
    loc.exiting();
    return privKey;
	}

  /**
   * @param ks    a <code>KeyStore</code> representing an existing key store
   * @param keyAlias  a <code>String</code> representing the alias of an existing
   *                  private key entry in this key store
   * @return the certificate chain as found in the given key store for the given
   *         key alias.
   */
	private static X509Certificate[] getCertificateChain(KeyStore ks,
			                                                 String keyAlias) {
    String me = "getCertificateChain(KeyStore ks, String keyAlias)";
	  loc.entering(me, new Object[]{ks, keyAlias} );
    Certificate[] certChain = null;
    try	 {
      certChain = ks.getCertificateChain(keyAlias);
    }
    catch (KeyStoreException e) {
      loc.errorT("Get certificate chain EXCEPTION " + e);
    }
    // return cast X509 certificate chain
    int len = certChain == null ? 0 : certChain.length;
    X509Certificate[] certChainX509 = new X509Certificate[len];
    for (int i = 0; i < len; i++) {
      try {
        // An element that is not an X509Certificate is traced and leaves a null slot at its index.
        // The array length therefore always equals the store's chain length.
        certChainX509[i] = (X509Certificate)certChain[i];
      }
      catch (ClassCastException e) {
	      loc.errorT("Cast certificate to X509 EXCEPTION " + e);
      }
    }
    loc.exiting(certChainX509);
    return certChainX509;
  }
}
