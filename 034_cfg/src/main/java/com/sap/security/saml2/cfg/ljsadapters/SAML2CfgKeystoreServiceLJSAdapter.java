package com.sap.security.saml2.cfg.ljsadapters;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.services.SAML2CfgKeystoreService;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class {@code SAML2CfgKeystoreServiceLJSAdapter} represents the keystore manager service on top of the Ljs
 * framework.
 */
public class SAML2CfgKeystoreServiceLJSAdapter implements SAML2CfgKeystoreService {

	/**
	 * The Map with keystore objects for caching.
	 */
	private Map<String, KeyStore> keystoreCache = new HashMap<>();

	/**
	 * The name of the system keystore
	 */
	public static final String SYSTEM_KEYSTORE_TYPE = "LJSKS";
	
	/**
	 * The system keystore alias
	 */
	public static final String MASTER_SAML2_KEY = "com.sap.security.saml2.cfg";
	
	/**
	 * The system keystore password
	 */
	public final static char[] MASTER_PASSWORD = new char[0];

	/**
	 * The default password for the keystore
	 */
	public static final char[] DEFAULT_PASSWORD = { 'P', 'L', 'A', 'C', 'E',
			'H', 'O', 'L', 'D', 'E', 'R' };

	/**
	 * The class's logger.
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(SAML2CfgKeystoreServiceLJSAdapter.class);

	/**
	 * The password cached for the keystore
	 */
	private char[] keystorePassword = DEFAULT_PASSWORD;

	/**
	 * Creates a new {@code SAML2CfgKeystoreServiceLJSAdapter} object.
	 */
	public SAML2CfgKeystoreServiceLJSAdapter() {
		try {
			// The password is resolved once, here, and kept for the object's lifetime; a later
			// change to the master key is not seen until a new adapter is built.
			keystorePassword = this.getKeystorePassword();
		} catch (SAML2ConfigurationException e) {
			// A failure to read the master key is not fatal; the adapter keeps working with the
			// default password.
			keystorePassword = DEFAULT_PASSWORD;
			logger.debug("Could not obtain keystore password!", e);
		}
	}

	public void createKeystore(String viewName)
			throws SAML2ConfigurationException {
		/* do nothing */
	}

	public synchronized KeyStore getKeystore(String viewName)
			throws SAML2ConfigurationException {
		KeyStore result = null;
		// A cached keystore is returned as the same instance, so changes a caller makes to it show
		// up for later callers until refresh() or storeKeystore replaces it.
		if (keystoreCache.containsKey(viewName)) {
			/* obtain the keystore from the cache */
			result = keystoreCache.get(viewName);
		} else {
			/* file holding the keystore */
			File keystoreFile = null;
			FileInputStream fis = null;
			try {
				/* locate the keystore file */
				keystoreFile = new File(
						SAML2LJSAdapters.getConfigurationRoot(), viewName);
				/* create an empty keystore spi */
				result = KeyStore.getInstance(KeyStore.getDefaultType());
				/* read the keystore from file */
				fis = new FileInputStream(keystoreFile);
				// A missing file raises FileNotFoundException, an IOException, so an absent view
				// fails here rather than yielding an empty keystore, and nothing is cached.
				result.load(fis, this.useKeystorePassword());
				/* cache the keystore */
				keystoreCache.put(viewName, result);
			} catch (IOException e) {
				throw new SAML2ConfigurationException(
						"Could not obtain keystore view with name: " //$NON-NLS-1$
								+ viewName, e);
			} catch (Exception e) {
				// Every other failure, including a missing configuration root or a wrong password,
				// is wrapped the same way; the cache is left unchanged.
				throw new SAML2ConfigurationException(
						"Could not obtain keystore view with name: " //$NON-NLS-1$
								+ viewName, e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						if (logger.isWarnEnabled()) {
							logger.warn("Could not close keystore file: {}", //$NON-NLS-1$
									keystoreFile.getAbsolutePath(), e);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Only the in-memory copies are dropped; the files on disk are untouched.
	 */
	public synchronized void refresh() {
		/* clear the cache */
		keystoreCache.clear();
	}

	public synchronized void storeKeystore(KeyStore keystore, String viewName)
			throws SAML2ConfigurationException {
		/* file to additionally store the keystore */
		File keystoreFile = null;
		FileOutputStream fos = null;
		try {
			/* store the keystore file */
			keystoreFile = new File(
					SAML2LJSAdapters.getConfigurationRoot(), viewName);
			fos = new FileOutputStream(keystoreFile);
			// The cache is updated only after the write succeeds, so a failed store leaves the
			// earlier cached instance in place. The output file is truncated on open, so a failure
			// during the write can leave it partial.
			keystore.store(fos, this.useKeystorePassword());
			/* cache the keystore */
			keystoreCache.put(viewName, keystore);
		} catch (Exception e) {
			throw new SAML2ConfigurationException(
					"Could not store keystore file with name: " + viewName, e); //$NON-NLS-1$
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					if (logger.isWarnEnabled()) {
						logger.warn(
								"Could not close keystore file: {}", keystoreFile.getAbsolutePath(), e); //$NON-NLS-1$
					}
				}
			}
		}
	}

	public String[] getCommonNameRDNs(X509Certificate cert) throws Exception {
		/* do not support that */
		return new String[] {};
	}

	public void grantKeystorePermissions(String viewName)
			throws SAML2ConfigurationException {
		/* do nothing */
	}

	/**
	 * A missing configuration root is logged and reported as false instead of being thrown.
	 */
	public boolean keystoreExists(String viewName)
			throws SAML2ConfigurationException {
		try {
			/* file to store the keystore */
			File keystoreFile = new File(
					SAML2LJSAdapters.getConfigurationRoot(), viewName);
			return keystoreFile.exists();
		} catch (CfgStorageException e) {
			if (logger.isWarnEnabled()) {
				logger.warn("Could not locate keystore file!", e); //$NON-NLS-1$
			}
		}
		return false;
	}

	public String getCertificateExtendedInfo(String certificateBase64)
			throws Exception {
		// The input must be bare Base64 without PEM armour; the header and footer are added here
		// before parsing.
		certificateBase64 = "-----BEGIN CERTIFICATE-----\n" + certificateBase64 //$NON-NLS-1$
				+ "\n" + "-----END CERTIFICATE-----"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// generate X509 certificate factory
		CertificateFactory factory = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
		// generate certificate
		Certificate cert = factory.generateCertificate(new ByteArrayInputStream(
				certificateBase64.getBytes("UTF-8"))); //$NON-NLS-1$

		return cert.toString();
	}

	public Key readKeyEntry(KeyStore keystore, String entryName)
			throws SAML2ConfigurationException {
		try {
			return keystore.getKey(entryName, this.useKeystorePassword());
		} catch (Exception e) {
			throw new SAML2ConfigurationException(
					"Could not obtain the key entry with name: " + entryName, e); //$NON-NLS-1$
		}
	}

	/**
	 * Obtains the keystore password from the cache.
	 * 
	 * @return the keystore password.
	 */
	private final char[] useKeystorePassword() {
		/* log debug messages */
		if ((keystorePassword == DEFAULT_PASSWORD) && logger.isDebugEnabled()) {
			logger.debug("Using default password to access keystore"); //$NON-NLS-1$
		}
		// A copy is handed out so that key store code clearing or changing its array cannot alter
		// the cached password.
		return keystorePassword.clone();
	}

	/**
	 * Obtains the keystore password.
	 * 
	 * @return the keystore password.
	 * @throws SAML2ConfigurationException
	 *             if the password cannot be determined.
	 */
	private char[] getKeystorePassword() throws SAML2ConfigurationException {
		/* the password represent secret data */
		char[] password = null;

		/* first access the system keystore */
		KeyStore systemKeystore = null;
		try {
			// Without a provider for this keystore type, the default password is used without an
			// error.
			systemKeystore = KeyStore.getInstance(SYSTEM_KEYSTORE_TYPE);
		} catch (KeyStoreException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Could not open system keystore!", e); //$NON-NLS-1$
			}
			return DEFAULT_PASSWORD.clone();
		}

		try {
			/* instantiate the keystore */
			systemKeystore.load(null, MASTER_PASSWORD);
			/* read the master key */
			Key key = systemKeystore.getKey(MASTER_SAML2_KEY, MASTER_PASSWORD);
			/* only a secret key carries the password */
			if (key instanceof SecretKey) {
				/* key is secret - obtain the password */
				SecretKey secretKey = (SecretKey) key;
				/* convert to the user readable form */
				password = toPassword(secretKey);
			}
			/* if password is empty - return the default one */
			if (password == null) {
				// The cached default array itself is returned here, not a copy;
				// useKeystorePassword relies on this identity check to log default use.
				password = DEFAULT_PASSWORD;
			}
			/* return the password */
			return password;
		} catch (KeyStoreException e) {
			throw new SAML2ConfigurationException(
					"Unable to access the keystore key!", e); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new SAML2ConfigurationException(
					"Unable to access the keystore key!", e); //$NON-NLS-1$
		} catch (CertificateException e) {
			throw new SAML2ConfigurationException(
					"Unable to access the keystore key!", e); //$NON-NLS-1$
		} catch (IOException e) {
			throw new SAML2ConfigurationException(
					"Unable to access the keystore key!", e); //$NON-NLS-1$
		} catch (UnrecoverableKeyException e) {
			throw new SAML2ConfigurationException(
					"Unable to access the keystore key!", e); //$NON-NLS-1$
		} catch (InvalidKeyException e) {
			throw new SAML2ConfigurationException(
					"Unable to access the keystore key!", e); //$NON-NLS-1$
		} catch (InvalidKeySpecException e) {
			throw new SAML2ConfigurationException(
					"Unable to access the keystore key!", e); //$NON-NLS-1$
		}
	}

	/**
	 * Obtains a plain text password from a secret key
	 * 
	 * @param rawKey
	 *            the key to be converted.
	 * @return the password.
	 * @throws InvalidKeyException
	 *             if the {@code SecretKey} cannot be converted as an instance
	 *             of {@code PBEKeySpec}
	 * @throws InvalidKeySpecException
	 *             if the security provider doesn't support {@code PBEKeySpec}
	 *             key specification
	 * @throws NoSuchAlgorithmException
	 *             if the Algorithm of the key is not supported by the
	 *             underlying security provider
	 */
	private final char[] toPassword(SecretKey rawKey)
			throws InvalidKeyException, InvalidKeySpecException,
			NoSuchAlgorithmException {
		/* key converter */
		SecretKeyFactory skf = SecretKeyFactory.getInstance(rawKey
				.getAlgorithm());
		/* key specifications */
		SecretKey pbeKey = skf.translateKey(rawKey);
		/* password specs */
		PBEKeySpec spec = (PBEKeySpec) skf.getKeySpec(pbeKey, PBEKeySpec.class);
		if (spec != null) {
			// Returns the password held inside the key spec; a master key whose algorithm has no
			// PBE key factory fails earlier with NoSuchAlgorithmException.
			return spec.getPassword();
		}
		return null;
	}
}
