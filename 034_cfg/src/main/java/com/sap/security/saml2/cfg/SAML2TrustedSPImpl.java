/*
 * Reads the settings of one trusted service provider from a configuration sheet named "trusted_sp"
 * under a given root path, mostly through readProperty and related helpers that this class
 * inherits. Endpoints are built lazily in one pass that fills a combined list and four per-service
 * lists together, and every endpoint getter reads through those cached lists. Each name ID format
 * view is also created lazily, wraps this object, and is cached until cleanCachedObjects clears
 * all caches so the next access rebuilds them from configuration. Certificates are looked up by
 * entry name in the local provider's keystore view, and algorithm and signing options fall back to
 * CfgConstants defaults.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SAML2Service;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgUMEAttribute;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatEmailTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatKerberosTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatTransientTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatUnspecifiedTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatWindowsTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatX509TrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedSP;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatEmailTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatKerberosTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatPersistentTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatTransientTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatUnspecifiedTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatWindowsTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatX509TrustedSPImpl;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgConstants;
import com.sap.security.saml2.lib.common.SAML2Utils;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Getters read configuration on each call, except endpoints and name ID format views, which are
 * cached in the fields below under this object's monitor.
 */
public class SAML2TrustedSPImpl extends SAML2UpdateableProviderBase
		implements SAML2TrustedSP {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(SAML2TrustedSPImpl.class);

	/**
	 * Supplies the keystore view name for every certificate lookup, and getUMEAttribute casts it
	 * to SAML2LocalProviderImpl.
	 */
	private SAML2LocalProvider localProvider;

	/**
	 * Every endpoint sheet found under the endpoints sub-path; null means not loaded yet. It is
	 * set together with the four per-service lists below, so either all five are null or all five
	 * are lists.
	 */
	private List<SAML2Endpoint> endpointsALL;

	/**
	 * Subset of endpointsALL whose service is artifact resolution.
	 */
	private List<SAML2Endpoint> endpointsARS;

	/**
	 * Subset of endpointsALL whose service is assertion consumer.
	 */
	private List<SAML2Endpoint> endpointsACS;

	/**
	 * Subset of endpointsALL whose service is single logout.
	 */
	private List<SAML2Endpoint> endpointsSLO;

	/**
	 * Subset of endpointsALL whose service is manage NameID.
	 */
	private List<SAML2Endpoint> endpointsMNI;


	/**
	 * Lazily created views that take their settings from this provider; null until the matching
	 * getter is first called or after cleanCachedObjects.
	 */
	private SAML2NameIdFormatEmailTrustedSPImpl nameIdFormatEmailTrustedSP;

	private SAML2NameIdFormatUnspecifiedTrustedSPImpl nameIdFormatUnspecifiedTrustedSP;

	private SAML2NameIdFormatTransientTrustedSPImpl nameIdFormatTransientTrustedSP;

	private SAML2NameIdFormatPersistentTrustedSPImpl nameIdFormatPersistentTrustedSP;

	private SAML2NameIdFormatKerberosTrustedSPImpl nameIdFormatKerberosTrustedSP;

	private SAML2NameIdFormatX509TrustedSPImpl nameIdFormatX509TrustedSP;

	private SAML2NameIdFormatWindowsTrustedSPImpl nameIdFormatWindowsTrustedSP;


	/**
	 * Passed to the superclass constructor as the sheet that holds this provider's properties.
	 */
	protected static final String CFG_SHEET_NAME = "trusted_sp";

	/**
	 * Sub-path whose property sheets each become one SAML2EndpointImpl in readAllEndpoints.
	 */
	protected static final String CFG_SUB_PATH_ENDPOINTS = "endpoints";

	/**
	 * Property keys in the provider sheet, read by the getters below.
	 */
	protected static final String KEY_ENABLED = "enabled";

	protected static final String KEY_DESCRIPTION = "description";

	protected static final String KEY_ENCRYPTION_ALGORITHM = "enc_algorithm";

	protected static final String KEY_SIGNING_CERTIFICATE = "signing_cert";

	protected static final String KEY_SECONDARY_SIGNING_CERTIFICATE = "secondary_signing_cert";

	protected static final String KEY_ENCRYPTION_CERTIFICATE = "enc_cert";

	protected static final String KEY_SIGN_ASSERTIONS = "sign_assertions";

	protected static final String KEY_SIGN_AUTHN_RESPONSES = "sign_authn_responses";

	protected static final String KEY_SIGN_ARS_MESSAGES = "sign_ars_messages";

	protected static final String KEY_SIGN_SLO_MESSAGES = "sign_slo_messages";

	protected static final String KEY_SIGN_MNI_MESSAGES = "sign_mni_messages";

	protected static final String KEY_REQUIRE_SIGNED_AUTHN_REQUESTS = "require_signed_authn_requests";

	protected static final String KEY_REQUIRE_SIGNED_ARS_MESSAGES = "require_signed_ars_messages";

	protected static final String KEY_REQUIRE_SIGNED_SLO_MESSAGES = "require_signed_slo_messages";

	protected static final String KEY_REQUIRE_SIGNED_MNI_MESSAGES = "require_signed_mni_messages";

	protected static final String KEY_ENCRYPT_SLO_SUBJECT = "encrypt_slo_subject";

	protected static final String KEY_ENCRYPT_MNI_SUBJECT = "encrypt_mni_subject";

	protected static final String KEY_ENCRYPT_MNI_NEW_ID = "encrypt_mni_new_id";

	protected static final String KEY_REQUIRE_ENCRYPTED_SLO_SUBJECT = "require_encrypted_slo_subject";

	protected static final String KEY_REQUIRE_ENCRYPTED_MNI_SUBJECT = "require_encrypted_mni_subject";

	protected static final String KEY_REQUIRE_ENCRYPTED_MNI_NEW_ID = "require_encrypted_mni_new_id";

	protected static final String KEY_AUTHN_RESPONSE_ELEMENTS_TO_ENCRYPT = "authn_response_elements_to_encrypt";

	protected static final String KEY_REQUIRE_ENCRYPTED_AUTHN_RESPONSE = "require_encrypted_authn_response_elements";

	protected static final String KEY_DEFAULT_NAME_ID_FORMAT = "default_name_id_format";

	protected static final String KEY_SP_PROVIDED_ID_UME_ATTRIBUTE_NAME = "sp_provided_id_ume_attr_name";

	protected static final String KEY_SP_PROVIDED_ID_UME_ATTRIBUTE_NAMESPACE = "sp_provided_id_ume_attr_ns";

	/**
	 * Despite its name, this key holds the value that getDigestAlgorithm parses into a
	 * DigestAlgorithm.
	 */
	protected static final String KEY_SIGNATURE_ALGORITHM = "sig_algorithm";


	/**
	 * Endpoints and name ID formats are not read here; they load on first access.
	 */
	public SAML2TrustedSPImpl(String cfgRootPath, SAML2LocalProvider localProvider) {
		super(cfgRootPath, CFG_SHEET_NAME);
		this.localProvider = localProvider;
	}


	@Override
	protected synchronized void cleanCachedObjects() {
		// ensure that all SAML2Endpoint objects will be recreated in case of any changes in the configuration
		endpointsALL = null;
		// The per-service lists must be cleared together with endpointsALL, because the
		// read*Endpoints methods rebuild only when their own list is null.
		endpointsARS = null;
		endpointsACS = null;
		endpointsSLO = null;
		endpointsMNI = null;

		// ensure that all SAML2NameIDFormat objects will be recreated in case of any changes in the configuration
		nameIdFormatEmailTrustedSP = null;
		nameIdFormatUnspecifiedTrustedSP = null;
		nameIdFormatTransientTrustedSP = null;
		nameIdFormatPersistentTrustedSP = null;
		nameIdFormatKerberosTrustedSP = null;
		nameIdFormatX509TrustedSP = null;
		nameIdFormatWindowsTrustedSP = null;
	}


	/**
	 * Delegates to the local provider; a local provider that is not a SAML2LocalProviderImpl makes
	 * the cast throw ClassCastException.
	 */
	public SAML2CfgUMEAttribute getUMEAttribute(String name, String namespace) {
		return ((SAML2LocalProviderImpl)localProvider).getUMEAttribute(name, namespace);
	}


	@Override
	public SAML2Endpoint getAssertionConsumerEndpoint(int index) {
		// Linear search over the assertion consumer endpoints; with duplicate indexes the first
		// one in sheet order wins, and null is returned when none matches.
		SAML2Endpoint result = null;
		Collection<SAML2Endpoint> acsEndpoints = readACSEndpoints();
		if (acsEndpoints != null) {
			for (SAML2Endpoint endpoint : acsEndpoints) {
				if (endpoint.getIndex() == index) {
					result = endpoint;
					break;
				}
			}
		}
		return result;
	}


	@Override
	public List<SAML2Endpoint> getAssertionConsumerEndpoints(SAML2Binding binding) {
		// A fresh list is returned each call, so callers can change it without touching the cache;
		// it is empty when no endpoint has the binding.
		List<SAML2Endpoint> result = new ArrayList<SAML2Endpoint>();
		Collection<SAML2Endpoint> acsEndpoints = readACSEndpoints();
		if (acsEndpoints != null) {
			for (SAML2Endpoint endpoint : acsEndpoints) {
				if (endpoint.getBinding() == binding) {
					result.add(endpoint);
				}
			}
		}
		return result;
	}


	@Override
	public EncryptionOption getAuthnResponseElementsToEncrypt() {
		// The stored value is turned into an EncryptionOption by the inherited
		// readEncryptionOption, with the CfgConstants value as fallback.
		return readEncryptionOption(KEY_AUTHN_RESPONSE_ELEMENTS_TO_ENCRYPT, CfgConstants.DEFAULT_AUTHN_RESPONSE_ENCRYPT_ELEMENTS);
	}


	@Override
	public SAML2Endpoint getDefaultAssertionConsumerEndpoint() {
		// Returns the first endpoint flagged as default, in sheet order, or null if none is
		// flagged.
		SAML2Endpoint result = null;
		Collection<SAML2Endpoint> acsEndpoints = readACSEndpoints();
		if (acsEndpoints != null) {
			for (SAML2Endpoint endpoint : acsEndpoints) {
				if (endpoint.isDefault() == true) {
					result = endpoint;
					break;
				}
			}
		}
		return result;
	}


	@Override
	public SAML2NameIdFormat getDefaultNameIdFormat() {
		// The stored name is mapped to the enum by SAML2NameIdFormat.getNameIdFormatByName; what
		// an absent or unknown name yields depends on that method.
		String dbNameIdFormat = readProperty(KEY_DEFAULT_NAME_ID_FORMAT);
		SAML2NameIdFormat nameIdFormat = SAML2NameIdFormat.getNameIdFormatByName(dbNameIdFormat);
		return nameIdFormat;
	}


	@Override
	public String getDescription() {
		return readProperty(KEY_DESCRIPTION);
	}


	@Override
	public String getSPProvidedIDUMEAttributeName() {
		return readProperty(KEY_SP_PROVIDED_ID_UME_ATTRIBUTE_NAME);
	}


	@Override
	public String getSPProvidedIDUMEAttributeNamespace() {
		return readProperty(KEY_SP_PROVIDED_ID_UME_ATTRIBUTE_NAMESPACE);
	}


	@Override
	public synchronized SAML2NameIdFormatEmailTrustedSP getNameIdFormatEmail() {
		// Lazily creates the view on first use and returns the same instance until
		// cleanCachedObjects resets it; synchronized so two threads cannot each create one.
		if (nameIdFormatEmailTrustedSP == null) {
			nameIdFormatEmailTrustedSP = new SAML2NameIdFormatEmailTrustedSPImpl(this);
		}

		return nameIdFormatEmailTrustedSP;
	}


	@Override
	public synchronized SAML2NameIdFormatKerberosTrustedSP getNameIdFormatKerberos() {
		if (nameIdFormatKerberosTrustedSP == null) {
			nameIdFormatKerberosTrustedSP = new SAML2NameIdFormatKerberosTrustedSPImpl(this);
		}
		return nameIdFormatKerberosTrustedSP;
	}


	@Override
	public synchronized SAML2NameIdFormatPersistentTrustedSP getNameIdFormatPersistent() {
		if (nameIdFormatPersistentTrustedSP == null) {
			nameIdFormatPersistentTrustedSP = new SAML2NameIdFormatPersistentTrustedSPImpl(this);
		}
		return nameIdFormatPersistentTrustedSP;
	}


	@Override
	public synchronized SAML2NameIdFormatTransientTrustedSP getNameIdFormatTransient() {
		if (nameIdFormatTransientTrustedSP == null) {
			nameIdFormatTransientTrustedSP = new SAML2NameIdFormatTransientTrustedSPImpl(this);
		}
		return nameIdFormatTransientTrustedSP;
	}


	@Override
	public synchronized SAML2NameIdFormatUnspecifiedTrustedSP getNameIdFormatUnspecified() {
		if (nameIdFormatUnspecifiedTrustedSP == null) {
			nameIdFormatUnspecifiedTrustedSP = new SAML2NameIdFormatUnspecifiedTrustedSPImpl(this);
		}
		return nameIdFormatUnspecifiedTrustedSP;
	}


	@Override
	public synchronized SAML2NameIdFormatWindowsTrustedSP getNameIdFormatWindows() {
		if (nameIdFormatWindowsTrustedSP == null) {
			nameIdFormatWindowsTrustedSP = new SAML2NameIdFormatWindowsTrustedSPImpl(this);
		}
		return nameIdFormatWindowsTrustedSP;
	}


	@Override
	public synchronized SAML2NameIdFormatX509TrustedSP getNameIdFormatX509() {
		if (nameIdFormatX509TrustedSP == null) {
			nameIdFormatX509TrustedSP = new SAML2NameIdFormatX509TrustedSPImpl(this);
		}
		return nameIdFormatX509TrustedSP;
	}


	@Override
	public SignatureOption isToRequireSignedAuthnRequests() {
		// The fallback is the same default used for signing authn responses.
		return readSignatureOption(KEY_REQUIRE_SIGNED_AUTHN_REQUESTS, CfgConstants.DEFAULT_SIGN_OR_REQUIRE_AUTHN_RESPONSES);
	}


	@Override
	public SignatureOption isToSignAssertions() {
		return readSignatureOption(KEY_SIGN_ASSERTIONS, CfgConstants.DEFAULT_SIGN_OR_REQUIRE_ASSERTIONS);
	}


	@Override
	public SignatureOption isToSignAuthnResponses() {
		return readSignatureOption(KEY_SIGN_AUTHN_RESPONSES, CfgConstants.DEFAULT_SIGN_OR_REQUIRE_AUTHN_RESPONSES);
	}


	@Override
	public SAML2Endpoint getArtifactResolutionEndpoint(int index) {
		// Same first-match search as getAssertionConsumerEndpoint, over artifact resolution
		// endpoints.
		SAML2Endpoint result = null;
		Collection<SAML2Endpoint> arsEndpoints = readARSEndpoints();
		if (arsEndpoints != null) {
			for (SAML2Endpoint endpoint : arsEndpoints) {
				if (endpoint.getIndex() == index) {
					result = endpoint;
					break;
				}
			}
		}
		return result;
	}


	@Override
	public Certificate getCertificateForSignature() throws SAML2ConfigurationException {
		// The signing certificate name is read from this provider, while the keystore view comes
		// from the local provider.
		String viewName = localProvider.getKeyStoreViewName();
		String entryName = getSigningCertificateName();
		try {
			// Any exception from the keystore lookup, including one for a missing entry name, is
			// wrapped in SAML2ConfigurationException naming both entry and view.
			return SAML2KeystoreWrapper.getInstance().getCertificate(viewName, entryName);
		} catch (Exception e) {
			throw new SAML2ConfigurationException("Could not obtain the primary certificate for signature verification with name: "
						+ entryName + " from view: " + viewName, e);
		}
	}


	@Override
	public Certificate getSecondaryCertificateForSignature() throws SAML2ConfigurationException {
		// Works like getCertificateForSignature but uses the secondary signing certificate name.
		String viewName = localProvider.getKeyStoreViewName();
		String entryName = getSecondarySigningCertificateName();
		try {
			return SAML2KeystoreWrapper.getInstance().getCertificate(viewName, entryName);
		} catch (Exception e) {
			throw new SAML2ConfigurationException("Could not obtain the secondary certificate for signature verification with name: "
						+ entryName + " from view: " + viewName, e);
		}
	}


	@Override
	public SAML2Endpoint getDefaultSingleLogoutEndpoint() {
		// Returns the first single logout endpoint flagged as default, or null.
		SAML2Endpoint result = null;
		Collection<SAML2Endpoint> sloEndpoints = readSLOEndpoints();
		if (sloEndpoints != null) {
			for (SAML2Endpoint endpoint : sloEndpoints) {
				if (endpoint.isDefault() == true) {
					result = endpoint;
					break;
				}
			}
		}
		return result;
	}


	@Override
	public SAML2Endpoint getDefaultManageNameIDEndpoint() {
		// readMNIEndpoints returns a list here, because readAllEndpoints sets all per-service
		// lists to new lists before filling them.
		Collection<SAML2Endpoint> mniEndpoints = readMNIEndpoints();
		for (SAML2Endpoint endpoint : mniEndpoints) {
			if (endpoint.isDefault() == true) {
				return endpoint;
			}
		}
		return null;
	}


	@Override
	public EncryptionAlgorithm getEncryptionAlgorithm() {
		// Starts from the default and replaces it only when the stored URI is non-empty and maps
		// to a known EncryptionAlgorithm.
		EncryptionAlgorithm result = CfgConstants.DEFAULT_ENCRYPTION_ALGORITHM;
		String encAlgorithmURI = readProperty(KEY_ENCRYPTION_ALGORITHM);
		// A missing or empty value keeps the default; the debug log is the only trace of the
		// fallback.
		if ( (encAlgorithmURI == null) || (encAlgorithmURI.length() <= 0)) {
			if (logger.isDebugEnabled()) {
				logger.debug("There is not configured value for encryption algorithm. Will be used the default one: {}", CfgConstants.DEFAULT_ENCRYPTION_ALGORITHM);
			}
		} else {
			// A value that maps to no algorithm also keeps the default, so this getter never
			// returns null unless the default itself is null.
			EncryptionAlgorithm encAlgorithm = EncryptionAlgorithm.getEncryptionAlgorithm(encAlgorithmURI);
			if (encAlgorithm != null) {
				result = encAlgorithm;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Configured value: {} for encryption algorithm is not valid EncryptionAlgorithm uri. Will be used the default one: {}",
							encAlgorithmURI,
							CfgConstants.DEFAULT_ENCRYPTION_ALGORITHM);
				}
			}
		}
		return result;
	}


	@Override
	public DigestAlgorithm getDigestAlgorithm() {
		// Same fallback pattern as getEncryptionAlgorithm: null, empty or unknown values all give
		// CfgConstants.DEFAULT_DIGEST.
		DigestAlgorithm result = CfgConstants.DEFAULT_DIGEST;
		String digestAlgorithm = readProperty(KEY_SIGNATURE_ALGORITHM);
		if ( (digestAlgorithm == null) || (digestAlgorithm.length() <= 0)) {
			if (logger.isDebugEnabled()) {
				logger.debug("There is no configured value for signature algorithm. Will be used the default one: {}", CfgConstants.DEFAULT_DIGEST);
			}
		} else {
			DigestAlgorithm digAlgorithm = DigestAlgorithm.getDigestAlgorithm(digestAlgorithm);
			if (digAlgorithm != null) {
				result = digAlgorithm;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Configured value: {} for signature algorithm is not valid DigestAlgorithm uri. Will be used the default one: {}",
							digestAlgorithm,
							CfgConstants.DEFAULT_DIGEST);
				}
			}
		}
		return result;
	}


	@Override
	public String getEncryptionCertificateName() {
		return readProperty(KEY_ENCRYPTION_CERTIFICATE);
	}


	@Override
	public Collection<SAML2Endpoint> getAllEndpoints() {
		// Returns the cached list itself, not a copy, so changes made by a caller go into the
		// cache.
		return readAllEndpoints();
	}


	@Override
	public Collection<SAML2Endpoint> getACSEndpoints() {
		return readACSEndpoints();
	}


	@Override
	public Collection<SAML2Endpoint> getARSEndpoints() {
		return readARSEndpoints();
	}


	@Override
	public Collection<SAML2Endpoint> getSLOEndpoints() {
		return readSLOEndpoints();
	}


	@Override
	public Collection<SAML2Endpoint> getMNIEndpoints() {
		return readMNIEndpoints();
	}


	@Override
	public PublicKey getPublicKeyForEncryption() throws SAML2ConfigurationException {
		// A null certificate from the keystore gives a null key, not an exception.
		PublicKey result = null;
		Certificate cert = getCertificateForEncryption();
		if (cert != null) {
			result = cert.getPublicKey();
		}
		return result;
	}


	@Override
	public Certificate getCertificateForEncryption() throws SAML2ConfigurationException {
		String viewName = localProvider.getKeyStoreViewName();
		String entryName = getEncryptionCertificateName();
		try {
			// Entry name comes from the enc_cert property; lookup failures are wrapped in
			// SAML2ConfigurationException.
			Certificate cert = SAML2KeystoreWrapper.getInstance().getCertificate(viewName, entryName);
			return cert;
		} catch (Exception e) {
			throw new SAML2ConfigurationException(
					"Could not obtain certificate for encryption with name: " + entryName + " from view: " + viewName, e);
		}
	}


	@Override
	public String getSigningCertificateName() {
		return readProperty(KEY_SIGNING_CERTIFICATE);
	}


	@Override
	public String getSecondarySigningCertificateName() {
		return readProperty(KEY_SECONDARY_SIGNING_CERTIFICATE);
	}


	@Override
	public List<SAML2Endpoint> getSingleLogoutEndpoints(SAML2Binding binding) {
		// Returns a new list of single logout endpoints whose binding matches, compared by
		// identity.
		List<SAML2Endpoint> result = new ArrayList<SAML2Endpoint>();
		Collection<SAML2Endpoint> sloEndpoints = readSLOEndpoints();
		if (sloEndpoints != null) {
			for (SAML2Endpoint endpoint : sloEndpoints) {
				if (endpoint.getBinding() == binding) {
					result.add(endpoint);
				}
			}
		}
		return result;
	}


	@Override
	public List<SAML2Endpoint> getManageNameIDEndpoints(SAML2Binding binding) {
		// Same filtering as getSingleLogoutEndpoints, over manage NameID endpoints.
		List<SAML2Endpoint> result = new ArrayList<SAML2Endpoint>();
		Collection<SAML2Endpoint> mniEndpoints = readMNIEndpoints();
		for (SAML2Endpoint endpoint : mniEndpoints) {
			if (endpoint.getBinding() == binding) {
				result.add(endpoint);
			}
		}
		return result;
	}


	@Override
	public boolean isEnabled() {
		// Boolean.parseBoolean is true only for "true" in any letter case, so any other stored
		// text, such as "yes", counts as false; a missing key falls back to "false".
		return Boolean.parseBoolean(readProperty(KEY_ENABLED, "false"));
	}


	@Override
	public boolean isToEncryptSingleLogoutSubject() {
		// Same parsing as isEnabled: only a stored "true", in any case, turns the flag on.
		return Boolean.parseBoolean(readProperty(KEY_ENCRYPT_SLO_SUBJECT, "false"));
	}


	@Override
	public boolean isToEncryptManageNameIDSubject() {
		return Boolean.parseBoolean(readProperty(KEY_ENCRYPT_MNI_SUBJECT, "false"));
	}


	@Override
	public boolean isToEncryptManageNameIDNewID() {
		return Boolean.parseBoolean(readProperty(KEY_ENCRYPT_MNI_NEW_ID, "false"));
	}


	@Override
	public boolean isToRequireEncryptedSingleLogoutSubject() {
		return Boolean.parseBoolean(readProperty(KEY_REQUIRE_ENCRYPTED_SLO_SUBJECT, "false"));
	}


	@Override
	public boolean isToRequireEncryptedManageNameIDSubject() {
		return Boolean.parseBoolean(readProperty(KEY_REQUIRE_ENCRYPTED_MNI_SUBJECT, "false"));
	}


	@Override
	public boolean isToRequireEncryptedManageNameIDNewID() {
		return Boolean.parseBoolean(readProperty(KEY_REQUIRE_ENCRYPTED_MNI_NEW_ID, "false"));
	}


	@Override
	public SignatureOption isToRequireSignedArtifactResolutionMessages() {
		// Requiring and producing signed artifact resolution messages share one default constant.
		return readSignatureOption(KEY_REQUIRE_SIGNED_ARS_MESSAGES, CfgConstants.DEFAULT_SIGN_OR_REQUIRE_ARS_MESSAGES);
	}


	@Override
	public SignatureOption isToRequireSignedSingleLogoutMessages() {
		return readSignatureOption(KEY_REQUIRE_SIGNED_SLO_MESSAGES, CfgConstants.DEFAULT_SIGN_OR_REQUIRE_SLO_MESSAGES);
	}


	@Override
	public SignatureOption isToRequireSignedManageNameIDMessages() {
		return readSignatureOption(KEY_REQUIRE_SIGNED_MNI_MESSAGES, CfgConstants.DEFAULT_SIGN_OR_REQUIRE_MNI_MESSAGES);
	}


	@Override
	public SignatureOption isToSignArtifactResolutionMessages() {
		return readSignatureOption(KEY_SIGN_ARS_MESSAGES, CfgConstants.DEFAULT_SIGN_OR_REQUIRE_ARS_MESSAGES);
	}


	@Override
	public SignatureOption isToSignSingleLogoutMessages() {
		return readSignatureOption(KEY_SIGN_SLO_MESSAGES, CfgConstants.DEFAULT_SIGN_OR_REQUIRE_SLO_MESSAGES);
	}


	@Override
	public SignatureOption isToSignManageNameIDMessages() {
		return readSignatureOption(KEY_SIGN_MNI_MESSAGES, CfgConstants.DEFAULT_SIGN_OR_REQUIRE_MNI_MESSAGES);
	}


	/**
	 * @return all endpoints
	 */
	private synchronized Collection<SAML2Endpoint> readAllEndpoints() {
		// Reading endpoints of a deleted configuration is refused, but only when the lists must be
		// built; cached lists are returned by the per-service readers without this check.
		if (isStateDeleted()) {
			throw new IllegalStateException("Configuration for SAML2 Provider is already deleted. Configuration path: " + getCfgPath());
		}

		if (endpointsALL != null) {
			return endpointsALL;
		}

		// All five lists are created before the storage read, so if reading fails they stay empty,
		// not null, and the failure is not retried until cleanCachedObjects runs.
		endpointsALL = new ArrayList<SAML2Endpoint>();
		endpointsACS = new ArrayList<SAML2Endpoint>();
		endpointsARS = new ArrayList<SAML2Endpoint>();
		endpointsSLO = new ArrayList<SAML2Endpoint>();
		endpointsMNI = new ArrayList<SAML2Endpoint>();

		String[] endpointSheets = null;

		try {
			// A storage error is only logged, leaving endpointSheets null and every list empty.
			endpointSheets = getSubCfgPropertySheetNames(CFG_SUB_PATH_ENDPOINTS);
		} catch (CfgStorageException e) {
			logger.error("Could not load endpoints configuration", e);
		}

		if (endpointSheets != null) {
			for (String endpointSheet : endpointSheets) {
				// Each sub-sheet becomes an endpoint backed by this provider's configuration; its
				// service decides which one per-service list, if any, also holds it.
				SAML2EndpointImpl endpoint = new SAML2EndpointImpl(this, CFG_SUB_PATH_ENDPOINTS, endpointSheet);
				endpointsALL.add(endpoint);
				SAML2Service service = endpoint.getService();
				if (SAML2Service.ARTIFACT_RESOLUTION_SERVICE == service) {
					endpointsARS.add(endpoint);
				} else if (SAML2Service.ASSERTION_CONSUMER_SERVICE == service) {
					endpointsACS.add(endpoint);
				} else if (SAML2Service.SINGLE_LOGOUT_SERVICE == service) {
					endpointsSLO.add(endpoint);
				} else if (SAML2Service.MANAGE_NAMEID_SERVICE == service) {
					endpointsMNI.add(endpoint);
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Unsupported service for trusted SP: {} is configured. Ignore this endpoint: {}", service, endpoint);
					}
				}
			}
		}

		return endpointsALL;
	}


	/**
	 * @return only assert consumer endpoints
	 */
	private synchronized Collection<SAML2Endpoint> readACSEndpoints() {
		// Fast path when the lists were already built; otherwise readAllEndpoints fills them, and
		// the call runs under the same monitor as readAllEndpoints.
		if (endpointsACS != null) {
			return endpointsACS;
		}

		readAllEndpoints(); // ensure initialization

		return endpointsACS;
	}


	/**
	 * @return only artifact resolution endpoints
	 */
	private synchronized Collection<SAML2Endpoint> readARSEndpoints() {
		// Same lazy pattern as readACSEndpoints, for artifact resolution endpoints.
		if (endpointsARS != null) {
			return endpointsARS;
		}

		readAllEndpoints(); // ensure initialization

		return endpointsARS;
	}


	/**
	 * @return only single logout endpoints
	 */
	private synchronized Collection<SAML2Endpoint> readSLOEndpoints() {
		// Same lazy pattern as readACSEndpoints, for single logout endpoints.
		if (endpointsSLO != null) {
			return endpointsSLO;
		}

		readAllEndpoints(); // ensure initialization

		return endpointsSLO;
	}


	/**
	 * @return only manage NameID endpoints
	 */
	private synchronized Collection<SAML2Endpoint> readMNIEndpoints() {
		// Same lazy pattern as readACSEndpoints, for manage NameID endpoints.
		if (endpointsMNI != null) {
			return endpointsMNI;
		}

		readAllEndpoints(); // ensure initialization

		return endpointsMNI;
	}


	/* (non-Javadoc)
	 * @see com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP#getModifiableTrustedSP()
	 */
	@Override
	public SAML2ModifiableTrustedSP getModifiableTrustedSP() throws SAML2ConfigurationException {
		// Each call returns a new modifiable wrapper built around this provider.
		return new SAML2ModifiableTrustedSPImpl(this);
	}


	@Override
	public String toString() {
		// Builds a multi-line dump by calling the public getters, so each line reflects current
		// configuration and the defaults those getters apply.
		StringBuilder builder = new StringBuilder();

		builder.append("\nCfg path: ").append(super.toString());
		builder.append("\nName: ").append(getName());
		// The ID bytes are rendered as a hex string by SAML2Utils.
		builder.append("\nId: ").append(SAML2Utils.byteArrayToHEXString(getID()));
		builder.append("\nEnabled: ").append(isEnabled());
		builder.append("\nDescription: ").append(getDescription());
		builder.append("\nDefault nameId-format: ").append(getDefaultNameIdFormat());
		builder.append("\nCertificate for signature verification: ").append(getSigningCertificateName());
		builder.append("\nSecondary certificate for signature verification: ").append(getSecondarySigningCertificateName());
		builder.append("\nRequire signed AuthnRequests: ").append(isToRequireSignedAuthnRequests());
		builder.append("\nSign assertions: ").append(isToSignAssertions());
		builder.append("\nSign AuthnResponses: ").append(isToSignAuthnResponses());

		builder.append("\nSign SLO messages: ").append(isToSignSingleLogoutMessages());
		builder.append("\nRequire signed SLO messages: ").append(isToRequireSignedSingleLogoutMessages());
		builder.append("\nSign ARS messages: ").append(isToSignArtifactResolutionMessages());
		builder.append("\nRequire signed ARS messages: ").append(isToRequireSignedArtifactResolutionMessages());
		builder.append("\nSign MNI messages: ").append(isToSignManageNameIDMessages());
		builder.append("\nRequire signed MNI messages: ").append(isToRequireSignedManageNameIDMessages());

		builder.append("\nCertificate for encryption: ").append(getEncryptionCertificateName());
		builder.append("\nEncryption algorithm: ").append(getEncryptionAlgorithm());
		builder.append("\nDigest algorithm: ").append(getDigestAlgorithm());
		builder.append("\nAuthnResponse elements to encrypt: ").append(getAuthnResponseElementsToEncrypt());
		builder.append("\nEncrypt SLO subject: ").append(isToEncryptSingleLogoutSubject());
		builder.append("\nRequire encrypted SLO subject: ").append(isToRequireEncryptedSingleLogoutSubject());
		builder.append("\nEncrypt MNI subject: ").append(isToEncryptManageNameIDSubject());
		builder.append("\nRequire encrypted MNI subject: ").append(isToRequireEncryptedManageNameIDSubject());
		builder.append("\nEncrypt MNI NewID: ").append(isToEncryptManageNameIDNewID());
		builder.append("\nRequire encrypted MNI NewID: ").append(isToRequireEncryptedManageNameIDNewID());

		builder.append("\n");
		// Loads and caches endpoints as a side effect, and throws IllegalStateException if the
		// configuration is deleted and the lists are not already cached.
		builder.append("\nEndpoints:\n").append(getAllEndpointsForTrace());

		builder.append("\n");
		// Also creates and caches every name ID format view as a side effect.
		builder.append(getAllNameIDFormatsForTrace());

		return builder.toString();
	}


	/**
	 * @return string with all endpoints, separated by ;
	 */
	private String getAllEndpointsForTrace() {
		StringBuilder builder = new StringBuilder();
		// Each endpoint is written with its own toString and followed by ";" and a newline.
		Collection<SAML2Endpoint> endpoints = getAllEndpoints();
		for (SAML2Endpoint endpoint : endpoints) {
			builder.append(endpoint).append(";\n");
		}
		return builder.toString();
	}


	/**
	 * @return string with all name id formats, separated by ;
	 */
	private String getAllNameIDFormatsForTrace() {
		StringBuilder builder = new StringBuilder();

		// The fully qualified interface name is needed because the simple name SAML2NameIdFormat
		// already refers to the imported enum.
		com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormat nameIdFormat = getNameIdFormatEmail();
		builder.append("NameId-Format E-mail: ").append(nameIdFormat).append(";\n");

		nameIdFormat = getNameIdFormatKerberos();
		builder.append("NameId-Format Kerberos: ").append(nameIdFormat).append(";\n");

		nameIdFormat = getNameIdFormatPersistent();
		builder.append("NameId-Format Persistent: ").append(nameIdFormat).append(";\n");

		nameIdFormat = getNameIdFormatTransient();
		builder.append("NameId-Format Transient: ").append(nameIdFormat).append(";\n");

		nameIdFormat = getNameIdFormatUnspecified();
		builder.append("NameId-Format Unspecified: ").append(nameIdFormat).append(";\n");

		nameIdFormat = getNameIdFormatWindows();
		builder.append("NameId-Format Windows: ").append(nameIdFormat).append(";\n");

		nameIdFormat = getNameIdFormatX509();
		builder.append("NameId-Format X509: ").append(nameIdFormat).append(";\n");

		return builder.toString();
	}


}
