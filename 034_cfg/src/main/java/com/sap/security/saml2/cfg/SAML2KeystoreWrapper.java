/*
 * Single shared facade over the keystore service obtained from SAML2CfgServicesManager, working on
 * named keystore "views". It imports base64 certificates after wrapping them in PEM markers, reads
 * certificates and private keys, deletes entries, creates views and grants permissions on them.
 * Each change loads the view's KeyStore through getViewKeystore, modifies it in memory and then
 * saves it back with storeKeystore. The load-modify-store methods are synchronized on the one
 * instance, so their cycles do not interleave. Null or blank view and entry names are logged and
 * end the call early, without touching any keystore.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.KeystoreViewEntryNotFoundException;
import com.sap.security.saml2.cfg.exceptions.KeystoreViewNotFoundException;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;
import com.sap.security.saml2.lib.common.exceptions.SAML2ServiceInstantiationException;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2KeystoreWrapper {

	private static final Logger logger = LoggerFactory.getLogger(SAML2KeystoreWrapper.class);

	/**
	 * Created eagerly, and the private constructor makes this the only instance.
	 */
	private static final SAML2KeystoreWrapper INSTANCE = new SAML2KeystoreWrapper();

	/**
	 * Always returns the same instance, even though it declares a checked exception.
	 */
	public static SAML2KeystoreWrapper getInstance() throws SAML2ConfigurationException {
		return INSTANCE;
	}

	private SAML2KeystoreWrapper() {
	}

	/**
	 * Returns the alias actually used. Example: provider "idp" with suffix "signing" gives
	 * "idp_signing", and a null or empty suffix gives just "idp".
	 */
	public synchronized String importCertificate(String viewName, String providerName, String suffix, String certificateBase64)
			throws SAML2ConfigurationException {
		String entryName;
		if (suffix != null && suffix.length() > 0) {
			entryName = providerName + "_" + suffix;
		} else {
			entryName = providerName;
		}
		// The caller passes only the base64 body, and the PEM markers are added here.
		certificateBase64 = prepareCertificateBase64(certificateBase64);
		try {			
			KeyStore keystore = getViewKeystore(viewName);
			// append a numeric suffix until the alias is free in the keystore
			String tempName = entryName;
			int index = 1;
			// If "idp_signing" is taken, the loop tries "idp_signing_1", then "idp_signing_2", and
			// so on, so an existing entry is never overwritten.
			while (keystore.containsAlias(tempName)) {
				tempName = entryName + "_" + index;
				index++;
			}
			entryName = tempName;			
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			// The PEM text is encoded as UTF-8 bytes, which CertificateFactory parses as an X.509
			// certificate.
			Certificate cert = factory.generateCertificate(new ByteArrayInputStream(certificateBase64.getBytes("UTF-8")));
			keystore.setCertificateEntry(entryName, cert);
			// Without this store step, the new entry would exist only in the KeyStore object
			// loaded in memory.
			SAML2CfgServicesManager.getInstance().getCfgKeystoreServiceInstance().storeKeystore(keystore, viewName);
			if (logger.isDebugEnabled()) {
				logger.debug("Imported certificate " + entryName + ":" + certificateBase64);
			}
			return entryName;
		} catch (Exception e) {
			// Any failure, including a missing view, a parse error or a store error, surfaces as
			// SAML2ConfigurationException. The message may name either the first alias tried or
			// the free alias found.
			throw new SAML2ConfigurationException("Could not import certificate as entry with name: " + entryName + " in view: " + viewName, e);
		}
	}

	/**
	 * Uses the given alias as it is. Under KeyStore.setCertificateEntry, an existing
	 * trusted-certificate entry is replaced, and an alias holding another kind of entry raises
	 * KeyStoreException, which is wrapped here.
	 */
	public synchronized void importCertificate(String viewName, String entryName, String certificateBase64)
			throws SAML2ConfigurationException {
		certificateBase64 = prepareCertificateBase64(certificateBase64);
		try {
			KeyStore keystore = getViewKeystore(viewName);
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			Certificate cert = factory.generateCertificate(new ByteArrayInputStream(certificateBase64.getBytes("UTF-8")));
			keystore.setCertificateEntry(entryName, cert);
			SAML2CfgServicesManager.getInstance().getCfgKeystoreServiceInstance().storeKeystore(keystore, viewName);
			if (logger.isDebugEnabled()) {
				logger.debug("Imported certificate " + entryName + ":" + certificateBase64);
			}
		} catch (Exception e) {
			throw new SAML2ConfigurationException("Could not import certificate as entry with name: " + entryName + " in view: " + viewName,
					e);
		}
	}

	public String getCertificateExtendedInfo(String certificateBase64) throws Exception {
		// Null or blank input returns "" without calling the keystore service.
		if (isEmpty(certificateBase64)) {
			return "";
		}
		certificateBase64 = prepareCertificateBase64(certificateBase64);
		return SAML2CfgServicesManager.getInstance().getCfgKeystoreServiceInstance().getCertificateExtendedInfo(certificateBase64);
	}

	public static String[] getCommonNameRDNs(X509Certificate cert) throws Exception {
		// Static, unlike the other methods, because it needs no keystore view and goes straight to
		// the service.
		return SAML2CfgServicesManager.getInstance().getCfgKeystoreServiceInstance().getCommonNameRDNs(cert);
	}

	public synchronized KeyStore getViewKeystore(String viewName) throws SAML2ConfigurationException, KeystoreViewNotFoundException {
		try {
			// The existence check comes first, so a missing view gives
			// KeystoreViewNotFoundException, which propagates unwrapped. Only service
			// instantiation failures are wrapped.
			if (!SAML2CfgServicesManager.getInstance().getCfgKeystoreServiceInstance().keystoreExists(viewName)) {
				logger.debug("View " + viewName + " does not exist.");
				throw new KeystoreViewNotFoundException("View " + viewName + " does not exist");
			}
			return SAML2CfgServicesManager.getInstance().getCfgKeystoreServiceInstance().getKeystore(viewName);
		} catch (SAML2ServiceInstantiationException e) {
			throw new SAML2ConfigurationException("Could not obtain keystore with name: " + viewName, e);
		}
	}

	boolean existKeystoreView(final String viewName) throws SAML2ConfigurationException {
		try {
			// Runs the existence check under AccessController.doPrivileged, with this code's own
			// permissions.
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() {
				@Override
				public Boolean run() throws Exception {
					return SAML2CfgServicesManager.getInstance().getCfgKeystoreServiceInstance().keystoreExists(viewName);
				}
			});
		} catch (PrivilegedActionException e) {
			// A wrapped SAML2ConfigurationException is rethrown as it is, and other causes are
			// wrapped. A null cause is logged and reported as a view that does not exist.
			Exception exception = e.getException();
			if (exception != null) {
				if (exception instanceof SAML2ConfigurationException) {
					throw (SAML2ConfigurationException) exception;
				} else {
					throw new SAML2ConfigurationException("Could not check existence of view " + viewName, exception);
				}
			} else {
				logger.warn("Could not check existence of view " + viewName, e);
				return false;
			}
		}
	}

	void createView(String keystoreName) throws SAML2ConfigurationException {
		try {
			// Service instantiation failures are wrapped with the view name in the message.
			SAML2CfgServicesManager.getInstance().getCfgKeystoreServiceInstance().createKeystore(keystoreName);
		} catch (SAML2ServiceInstantiationException e) {
			throw new SAML2ConfigurationException("Keystore with name: " + keystoreName + "could not be created", e);
		}
	}

	void grantKeystorePermissions(String keystoreName) throws SAML2ConfigurationException {
		try {
			SAML2CfgServicesManager.getInstance().getCfgKeystoreServiceInstance().grantKeystorePermissions(keystoreName);
		} catch (SAML2ServiceInstantiationException e) {
			logger.error("Could not grant keystore permissions over view: {}", keystoreName, e);
			// Logs and then rethrows, so the failure is visible even if a caller discards the
			// exception.
			throw new SAML2ConfigurationException("Could not grant keystore permissions over view: " + keystoreName, e);
		}
	}

	Certificate getCertificate(final String viewName, final String entryName) throws Exception {
		// Blank names return null instead of throwing, and callers must handle null.
		if (isEmpty(viewName)) {
			if (logger.isWarnEnabled()) {
				logger.warn("Could not obtain certificate with name: [{}] from keystore view given with empty name: [{}]", entryName, viewName);
			}
			return null;
		}
		if (isEmpty(entryName)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Could not obtain certificate given with empty name: [{}] from keystore view: [{}]", entryName, viewName);
			}
			return null;
		}
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Certificate>() {
				@Override
				public Certificate run() throws Exception {
					KeyStore keystore = getViewKeystore(viewName);
					Certificate result = keystore.getCertificate(entryName);
					if (result == null) {
						// Used when getCertificate gives nothing for the alias: the first element
						// of the entry's chain is taken, if there is one.
						Certificate[] certificateChain = keystore.getCertificateChain(entryName);
						if (certificateChain != null && certificateChain.length > 0) {
							result = certificateChain[0];
						}
					}
					if (result == null) {
						if (logger.isWarnEnabled()) {
							logger.warn("Could not obtain certificate with name: [{}] from keystore view: [{}]", entryName, viewName);
						}
					}
					return result;
				}
			});
		} catch (PrivilegedActionException e) {
			// The original exception is rethrown unwrapped, so callers see its real type, such as
			// KeystoreViewNotFoundException.
			Exception exception = e.getException();
			if (exception != null) {
				throw exception;
			} else {
				logger.warn("Could not obtain certificate with name: " + entryName + " from keystore view: " + viewName, e);
				return null;
			}
		}
	}

	PrivateKey getPrivateKey(String viewName, String entryName) throws Exception {
		if (isEmpty(viewName)) {
			if (logger.isWarnEnabled()) {
				logger.warn("Could not obtain private key with name: [{}] from keystore view given with empty name: [{}]", entryName, viewName);
			}
			return null;
		}
		if (isEmpty(entryName)) {
			if (logger.isWarnEnabled()) {
				logger.warn("Could not obtain private key given with empty name: [{}] from keystore view: [{}]", entryName, viewName);
			}
			return null;
		}
		KeyStore keystore = getViewKeystore(viewName);
		// The key read by the service is cast to PrivateKey.
		Key key = SAML2CfgServicesManager.getInstance().getCfgKeystoreServiceInstance().readKeyEntry(keystore, entryName);
		if (key != null) {
			return (PrivateKey) key;
		}
		logger.debug(entryName + " does not exist in view " + viewName);
		// A missing key throws, unlike a blank name, which returns null.
		throw new KeystoreViewEntryNotFoundException(entryName + " does not exist in view " + viewName);

	}

	synchronized void deleteKeystoreEntry(String viewName, String entryName)
			throws SAML2ConfigurationException, KeystoreViewNotFoundException, KeyStoreException {
		// Blank names end the call quietly, with no exception and no store.
		if (isEmpty(viewName)) {
			if (logger.isWarnEnabled()) {
				logger.warn("Could not delete keystore entry: [{}] from empty keystore view: [{}]", entryName, viewName);
			}
			return;
		}
		if (isEmpty(entryName)) {
			if (logger.isWarnEnabled()) {
				logger.warn("Could not delete keystore entry with empty name: [{}] from empty keystore view: [{}]", entryName, viewName);
			}
			return;
		}
		KeyStore keystore = getViewKeystore(viewName);
		keystore.deleteEntry(entryName);
		// Saves the keystore after the deletion, so the removal persists.
		SAML2CfgServicesManager.getInstance().getCfgKeystoreServiceInstance().storeKeystore(keystore, viewName);
	}

	private String prepareCertificateBase64(String certificateBase64) {
		// Example: "ABC" becomes "-----BEGIN CERTIFICATE-----\nABC\n-----END CERTIFICATE-----".
		String result = "-----BEGIN CERTIFICATE-----\n" + certificateBase64 + "\n" + "-----END CERTIFICATE-----";
		return result;
	}

	private static boolean isEmpty(String str) {
		// Whitespace-only strings count as empty, because trim() reduces " " to a length of 0.
		if (str == null || str.trim().length() < 1) {
			return true;
		}
		return false;
	}
}
