/*
 * Exposes the read-only settings of one trusted SAML 2.0 identity provider. Each setting is read
 * by key from its configuration sheet through the inherited property readers and turned into
 * enums, booleans, certificates or endpoint objects. Endpoints, extension suppliers, legacy
 * per-format name-id views and identity federations are loaded lazily on first use. They stay in
 * fields until cleanCachedObjects clears them. The loaders are synchronized on this instance, and
 * all five endpoint lists are built together in a single pass. Identity federations merge entries
 * stored in the newer per-federation layout with entries still kept in the older per-format
 * layout, and the newer layout takes precedence.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.ComparisonMethod;
import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SAML2Service;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgUMEAttribute;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2ExtensionSupplierDescriptor;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatEmailTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatKerberosTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatTransientTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatUnspecifiedTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatWindowsTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatX509TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedIdP;
import com.sap.security.saml2.cfg.nameidformat.SAML2IdentityFederationTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2IdentityFederationTrustedIdPOldDataImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatCfgObjectBaseTrustedIdP;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatEmailTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatKerberosTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatPersistentTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatTransientTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatUnspecifiedTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatWindowsTrustedIdPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatX509TrustedIdPImpl;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgConstants;
import com.sap.security.saml2.lib.common.SAML2Utils;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the trusted IdP reader on the updateable provider base, whose property, cache and
 * sub-path helpers supply every stored value. Scalar getters read on each call. Collection-valued
 * getters go through the cached fields below.
 */
public class SAML2TrustedIdPImpl extends SAML2UpdateableProviderBase implements SAML2TrustedIdP {
	private static final long serialVersionUID = 1L;

	private final static Logger logger = LoggerFactory.getLogger(SAML2TrustedIdPImpl.class);

	/**
	 * Owning local provider. It supplies the key store view name for every certificate lookup and,
	 * after a cast to its implementation class, the UME attribute lookup.
	 */
	private SAML2LocalProvider localProvider;
	/**
	 * Every endpoint sheet under the endpoints sub-path, in the order storage returns them. This
	 * field and the four per-service lists are assigned only together in readAllEndpoints and
	 * cleared only together in cleanCachedObjects, so either all five are null or all are set.
	 */
	private List<SAML2Endpoint> endpointsALL;
	/**
	 * Per-service subsets of endpointsALL for artifact resolution, single sign-on, single logout
	 * and manage name-id. An endpoint with any other service is kept only in endpointsALL.
	 */
	private List<SAML2Endpoint> endpointsARS;
	private List<SAML2Endpoint> endpointsSSO;
	private List<SAML2Endpoint> endpointsSLO;
	private List<SAML2Endpoint> endpointsMNI;
	/**
	 * Null means not loaded yet. getExtensionSupplierDescriptors fills it on first call, and
	 * cleanCachedObjects resets it.
	 */
	private List<SAML2ExtensionSupplierDescriptor> extensionSupplierDescriptors = null;

	/**
	 * Lazily created legacy per-format views, one field per name-id format. Each is created by its
	 * getNameIdFormat method only while no newer-layout federation is stored for that format.
	 */
	private SAML2NameIdFormatEmailTrustedIdPImpl nameIdFormatEmailTrustedIdP;
	private SAML2NameIdFormatUnspecifiedTrustedIdPImpl nameIdFormatUnspecifiedTrustedIdP;
	private SAML2NameIdFormatTransientTrustedIdPImpl nameIdFormatTransientTrustedIdP;
	private SAML2NameIdFormatPersistentTrustedIdPImpl nameIdFormatPersistentTrustedIdP;
	private SAML2NameIdFormatKerberosTrustedIdPImpl nameIdFormatKerberosTrustedIdP;
	private SAML2NameIdFormatX509TrustedIdPImpl nameIdFormatX509TrustedIdP;
	private SAML2NameIdFormatWindowsTrustedIdPImpl nameIdFormatWindowsTrustedIdP;

	/**
	 * Maps a name-id format name to its federation. getIdentityFederations builds it once from
	 * both storage layouts, and every federation getter shares it until the cache is cleared.
	 */
	private Map<String, SAML2IdentityFederationTrustedIdP> identityFederations;

	// properties
	protected static final String KEY_ENABLED = "enabled";
	/**
	 * The boolean flags among these keys are read with a default of "false". The signature and
	 * encryption options are read with defaults from CfgConstants.
	 */
	protected static final String KEY_DESCRIPTION = "description";
	protected static final String KEY_ENCRYPTION_ALGORITHM = "enc_algorithm";
	protected static final String KEY_SIGNING_CERTIFICATE = "signing_cert";
	protected static final String KEY_SECONDARY_SIGNING_CERTIFICATE = "secondary_signing_cert";
	protected static final String KEY_ENCRYPTION_CERTIFICATE = "enc_cert";
	protected static final String KEY_SIGN_AUTHN_REQUESTS = "sign_authn_requests";
	protected static final String KEY_SIGN_ARS_MESSAGES = "sign_ars_messages";
	protected static final String KEY_SIGN_SLO_MESSAGES = "sign_slo_messages";
	protected static final String KEY_SIGN_MNI_MESSAGES = "sign_mni_messages";
	protected static final String KEY_REQUIRE_SIGNED_ASSERTIONS = "require_signed_assertions";
	protected static final String KEY_REQUIRE_SIGNED_AUTHN_RESPONSES = "require_signed_authn_responses";
	protected static final String KEY_REQUIRE_SIGNED_ARS_MESSAGES = "require_signed_ars_messages";
	protected static final String KEY_REQUIRE_SIGNED_SLO_MESSAGES = "require_signed_slo_messages";
	protected static final String KEY_REQUIRE_SIGNED_MNI_MESSAGES = "require_signed_mni_messages";
	protected static final String KEY_ENCRYPT_SLO_SUBJECT = "encrypt_slo_subject";
	protected static final String KEY_ENCRYPT_MNI_SUBJECT = "encrypt_mni_subject";
	protected static final String KEY_ENCRYPT_MNI_NEW_ID = "encrypt_mni_new_id";
	protected static final String KEY_REQUIRE_ENCRYPTED_SLO_SUBJECT = "require_encrypted_slo_subject";
	protected static final String KEY_REQUIRE_ENCRYPTED_MNI_SUBJECT = "require_encrypted_mni_subject";
	protected static final String KEY_REQUIRE_ENCRYPTED_MNI_NEW_ID = "require_encrypted_mni_new_id";
	protected static final String KEY_INCLUDE_SCOPING = "include_scoping";

	/**
	 * Keys for the response requirement, authentication context, comparison method and default
	 * name-id format settings read by the matching getters.
	 */
	protected static final String KEY_REQUIRED_ENCRYPTED_AUTHN_RESPONSE_ELEMENTS = "required_encrypted_authn_response_elements";
	protected static final String KEY_RESPONSE_REQUIREMENT_ACS_INDEX = "response_requirement_acs_index";
	protected static final String KEY_RESPONSE_REQUIREMENT_ACS_TYPE = "response_requirement_acs_type";
	protected static final String KEY_RESPONSE_REQUIREMENT_ACS_URL = "response_requirement_acs_url";
	protected static final String KEY_RESPONSE_REQUIREMENT_BINDING = "response_requirement_binding";
	protected static final String KEY_AUTHENTICATION_CONTEXTS = "authn_contexts";
	protected static final String KEY_REQUESTED_AUTHN_CONTEXT_COMPARISON_METHOD = "requested_comparison_method";
	protected static final String KEY_DEFAULT_NAME_ID_FORMAT = "default_name_id_format";

	/**
	 * Sheet name handed to the base class; every key above is looked up in this sheet.
	 */
	protected static final String CFG_SHEET_NAME = "trusted_idp";

	/**
	 * Sub-paths below this provider's configuration path whose property sheets each hold one
	 * endpoint or one extension supplier.
	 */
	protected static final String CFG_SUB_PATH_ENDPOINTS = "endpoints";
	protected static final String CFG_SUB_PATH_EXT_SUPPLIERS = "ext_suppliers";
	/**
	 * Read by getDigestAlgorithm and mapped to a DigestAlgorithm value.
	 */
	protected static final String KEY_SIGNATURE_ALGORITHM = "sig_algorithm";


	/**
	 * Binds the reader to its configuration path and the fixed trusted_idp sheet. Nothing is read
	 * here, so storage is first touched by a getter call.
	 */
	public SAML2TrustedIdPImpl(String cfgPath, SAML2LocalProvider provider) {
		super(cfgPath, CFG_SHEET_NAME);
		this.localProvider = provider;
	}

	/**
	 * Drops every lazily loaded object so the next getter reloads it from storage. It is
	 * synchronized with the loaders, so a reset cannot interleave with a half-finished load. The
	 * authentication context list kept in the base cache is not cleared by this method.
	 */
	@Override
    protected synchronized void cleanCachedObjects(){
		this.endpointsALL = null;
		this.endpointsARS = null;
		this.endpointsSSO = null;
		this.endpointsSLO = null;
		this.endpointsMNI = null;

		this.nameIdFormatEmailTrustedIdP = null;
		this.nameIdFormatUnspecifiedTrustedIdP = null;
		this.nameIdFormatTransientTrustedIdP = null;
		this.nameIdFormatPersistentTrustedIdP = null;
		this.nameIdFormatKerberosTrustedIdP = null;
		this.nameIdFormatX509TrustedIdP = null;
		this.nameIdFormatWindowsTrustedIdP = null;

		this.extensionSupplierDescriptors = null;
		this.identityFederations = null;
	}

    /**
     * Delegates to the local provider. The cast throws ClassCastException if the provider given to
     * the constructor is any other SAML2LocalProvider implementation.
     */
    public SAML2CfgUMEAttribute getUMEAttribute(String name, String namespace) {
		return ((SAML2LocalProviderImpl) localProvider).getUMEAttribute(name, namespace);
	}

	/**
	 * Returns the cached list of configured authentication context class names; see
	 * readAuthnContextNames for how the list is loaded and cached.
	 */
	@Override
    public List<String> getAuthenticationContextNames() {
		return readAuthnContextNames();
	}

	/**
	 * Passes the stored comparison method string, present or not, to
	 * ComparisonMethod.getComparisonMethod, which decides the result.
	 */
	@Override
    public ComparisonMethod getRequestedAuthnContextComparisonMethod() {
		return ComparisonMethod.getComparisonMethod(readProperty(KEY_REQUESTED_AUTHN_CONTEXT_COMPARISON_METHOD));
	}

	/**
	 * No separate key exists for the requested policy format; the configured default name-id
	 * format is returned instead.
	 */
	@Override
	public SAML2NameIdFormat getRequestedNameIdPolicyFormat(){
		return getDefaultNameIdFormat();
	}

	/**
	 * No SP name qualifier is configured for a trusted IdP, so this getter always returns null.
	 */
	@Override
	public String getRequestedNameIdPolicySPNameQualifier(){
		return null;
	}

	/**
	 * AllowCreate is not configured either, so this getter always returns null rather than a
	 * Boolean value.
	 */
	@Override
	public Boolean getRequestedNameIdPolicyAllowCreate(){
		return null;
	}

	/**
	 * Returns the first single sign-on endpoint marked as default, in load order, or null when
	 * none is marked. If two are marked, only the earlier one is ever returned.
	 */
	@Override
	public SAML2Endpoint getDefaultSingleSignOnEndpoint() {
		SAML2Endpoint result = null;
		Collection<SAML2Endpoint> ssoEndpoints = readSSOEndpoints();
		if (ssoEndpoints != null) {
			for (SAML2Endpoint endpoint : ssoEndpoints) {
				if (endpoint.isDefault()) {
					result = endpoint;
					break;
				}
			}
		}
		return result;
	}

	@Override
    public SAML2NameIdFormat getDefaultNameIdFormat() {
		// The stored name is looked up by name in SAML2NameIdFormat, which decides the result for
		// a missing or unknown name.
		String dbNameIdFormat = readProperty(KEY_DEFAULT_NAME_ID_FORMAT);
		SAML2NameIdFormat nameIdFormat = SAML2NameIdFormat.getNameIdFormatByName(dbNameIdFormat);
		return nameIdFormat;
	}

	@Override
    public String getDescription() {
		return readProperty(KEY_DESCRIPTION);
	}

	/**
	 * The key is the format name stored in the federation, for example
	 * SAML2NameIdFormat.E_MAIL.getName(). An unknown format yields null. Building the map throws
	 * IllegalStateException once the configuration is deleted.
	 */
	@Override
    public SAML2IdentityFederationTrustedIdP getIdentityFederation(String nameIdFormat) {
		return getIdentityFederations().get(nameIdFormat);
	}

	@Override
	public Map<String, SAML2IdentityFederationTrustedIdP> getAllIdentityFederations() {
		return getIdentityFederations();
	}

	/**
	 * Creates the legacy email view once and then returns it. It throws IllegalStateException when
	 * a newer-layout federation is stored for email, and that format must then be read through
	 * getIdentityFederation. A legacy wrapper in the map does not trigger the exception, and that
	 * is what lets getIdentityFederations call this method while it builds the map.
	 */
	@Override
    public synchronized SAML2NameIdFormatEmailTrustedIdP getNameIdFormatEmail() {
		if (getIdentityFederation(SAML2NameIdFormat.E_MAIL.getName()) instanceof SAML2IdentityFederationTrustedIdPImpl)
			throw new IllegalStateException("Configuration of the identity federation for nameid format: "+SAML2NameIdFormat.E_MAIL+
			   " is already written using the new identity federation format. It must be obtained using getIdentityFederation(String nameIdFormat) method.");
		else if (nameIdFormatEmailTrustedIdP == null)
			nameIdFormatEmailTrustedIdP = new SAML2NameIdFormatEmailTrustedIdPImpl(this);
		return nameIdFormatEmailTrustedIdP;
	}

	/**
	 * Follows the same check-then-create rule as getNameIdFormatEmail, for the Kerberos format.
	 */
	@Override
    public synchronized SAML2NameIdFormatKerberosTrustedIdP getNameIdFormatKerberos() {
		if (getIdentityFederation(SAML2NameIdFormat.KERBEROS.getName()) instanceof SAML2IdentityFederationTrustedIdPImpl)
			throw new IllegalStateException("Configuration of the identity federation for nameid format: "+SAML2NameIdFormat.KERBEROS+
					" is already written using the new identity federation format. It must be obtained using getIdentityFederation(String nameIdFormat) method.");
		else if (nameIdFormatKerberosTrustedIdP == null)
			nameIdFormatKerberosTrustedIdP = new SAML2NameIdFormatKerberosTrustedIdPImpl(this);
		return nameIdFormatKerberosTrustedIdP;
	}

	/**
	 * Follows the same check-then-create rule as getNameIdFormatEmail, for the persistent format.
	 */
	@Override
    public synchronized SAML2NameIdFormatPersistentTrustedIdP getNameIdFormatPersistent() {
		if (getIdentityFederation(SAML2NameIdFormat.PERSISTENT.getName()) instanceof SAML2IdentityFederationTrustedIdPImpl)
			throw new IllegalStateException("Configuration of the identity federation for nameid format: "+SAML2NameIdFormat.PERSISTENT+
					" is already written using the new identity federation format. It must be obtained using getIdentityFederation(String nameIdFormat) method.");
		else if (nameIdFormatPersistentTrustedIdP == null)
			nameIdFormatPersistentTrustedIdP = new SAML2NameIdFormatPersistentTrustedIdPImpl(this);
		return nameIdFormatPersistentTrustedIdP;
	}

	/**
	 * Follows the same check-then-create rule as getNameIdFormatEmail, for the transient format.
	 */
	@Override
    public synchronized SAML2NameIdFormatTransientTrustedIdP getNameIdFormatTransient() {
		if (getIdentityFederation(SAML2NameIdFormat.TRANSIENT.getName()) instanceof SAML2IdentityFederationTrustedIdPImpl)
			throw new IllegalStateException("Configuration of the identity federation for nameid format: "+SAML2NameIdFormat.TRANSIENT+
					" is already written using the new identity federation format. It must be obtained using getIdentityFederation(String nameIdFormat) method.");
		else if (nameIdFormatTransientTrustedIdP == null)
			nameIdFormatTransientTrustedIdP = new SAML2NameIdFormatTransientTrustedIdPImpl(this);
		return nameIdFormatTransientTrustedIdP;
	}

	/**
	 * Follows the same check-then-create rule as getNameIdFormatEmail, for the unspecified format.
	 */
	@Override
    public synchronized SAML2NameIdFormatUnspecifiedTrustedIdP getNameIdFormatUnspecified() {
		if (getIdentityFederation(SAML2NameIdFormat.UNSPECIFIED.getName()) instanceof SAML2IdentityFederationTrustedIdPImpl)
			throw new IllegalStateException("Configuration of the identity federation for nameid format: "+SAML2NameIdFormat.UNSPECIFIED+
					" is already written using the new identity federation format. It must be obtained using getIdentityFederation(String nameIdFormat) method.");
		else if (nameIdFormatUnspecifiedTrustedIdP == null)
			nameIdFormatUnspecifiedTrustedIdP = new SAML2NameIdFormatUnspecifiedTrustedIdPImpl(this);
		return nameIdFormatUnspecifiedTrustedIdP;
	}

	/**
	 * Follows the same check-then-create rule as getNameIdFormatEmail, for the Windows domain
	 * qualified name format.
	 */
	@Override
    public synchronized SAML2NameIdFormatWindowsTrustedIdP getNameIdFormatWindows() {
		if (getIdentityFederation(SAML2NameIdFormat.WINDOWS_DOMAIN_QUALIFIED_NAME.getName()) instanceof SAML2IdentityFederationTrustedIdPImpl)
			throw new IllegalStateException("Configuration of the identity federation for nameid format: "+SAML2NameIdFormat.WINDOWS_DOMAIN_QUALIFIED_NAME+
					" is already written using the new identity federation format. It must be obtained using getIdentityFederation(String nameIdFormat) method.");
		else if (nameIdFormatWindowsTrustedIdP == null)
			nameIdFormatWindowsTrustedIdP = new SAML2NameIdFormatWindowsTrustedIdPImpl(this);
		return nameIdFormatWindowsTrustedIdP;
	}

	/**
	 * Follows the same check-then-create rule as getNameIdFormatEmail, for the X.509 subject name
	 * format.
	 */
	@Override
    public synchronized SAML2NameIdFormatX509TrustedIdP getNameIdFormatX509() {
		if (getIdentityFederation(SAML2NameIdFormat.X509_SUBJECT_NAME.getName()) instanceof SAML2IdentityFederationTrustedIdPImpl)
			throw new IllegalStateException("Configuration of the identity federation for nameid format: "+SAML2NameIdFormat.X509_SUBJECT_NAME+
					" is already written using the new identity federation format. It must be obtained using getIdentityFederation(String nameIdFormat) method.");
		else if (nameIdFormatX509TrustedIdP == null)
			nameIdFormatX509TrustedIdP = new SAML2NameIdFormatX509TrustedIdPImpl(this);
		return nameIdFormatX509TrustedIdP;
	}

	@Override
    public EncryptionOption getRequiredEncryptedAuthnResponseElements() {
		// The inherited readEncryptionOption parses the stored value and falls back to the
		// CfgConstants default when the key is unset.
		return readEncryptionOption(KEY_REQUIRED_ENCRYPTED_AUTHN_RESPONSE_ELEMENTS, CfgConstants.DEFAULT_AUTHN_RESPONSE_ENCRYPT_ELEMENTS);
	}

	@Override
    public ResponseRequirementType getResponseRequirementType() {
		// Parsed by the inherited reader with the CfgConstants default response requirement as
		// fallback.
		return readResponseRequirementType(KEY_RESPONSE_REQUIREMENT_ACS_TYPE, CfgConstants.DEFAULT_RESPONSE_REQUIREMENT_VALUE);
	}

	@Override
    public int getResponseRequirementAssertionConsumerIndex() {
		// Returns -1 when no ACS index is stored.
		return readIntProperty(KEY_RESPONSE_REQUIREMENT_ACS_INDEX, -1);
	}

	@Override
    public String getResponseRequirementAssertionConsumerURL() {
		return readProperty(KEY_RESPONSE_REQUIREMENT_ACS_URL);
	}

	@Override
    public SAML2Binding getResponseRequirementBinding() {
		String bindingName = readProperty(KEY_RESPONSE_REQUIREMENT_BINDING);
		// The stored binding name goes through SAML2Binding.getBinding, which decides the result
		// for an unset or unknown name.
		SAML2Binding result = SAML2Binding.getBinding(bindingName);
		return result;
	}

	@Override
    public Collection<SAML2Endpoint> getSSOEndpoints() {
		return readSSOEndpoints();
	}

	@Override
    public List<SAML2Endpoint> getSingleSignOnEndpoints(SAML2Binding binding) {
		// Always returns a new list, empty when nothing matches, so callers can change it without
		// touching the cached endpoints.
		List<SAML2Endpoint> result = new ArrayList<SAML2Endpoint>();
		Collection<SAML2Endpoint> ssoEndpoints = readSSOEndpoints();
		if (ssoEndpoints != null) {
			for (SAML2Endpoint endpoint : ssoEndpoints) {
				// Bindings are compared by reference. A null argument selects endpoints whose
				// binding is null.
				if (endpoint.getBinding() == binding)
					result.add(endpoint);
			}
			return result;
		} else {
			return result;
		}
	}

	@Override
    public SignatureOption isToRequireSignedAssertions() {
		// Every signature option goes through the inherited readSignatureOption with a
		// per-message-type default from CfgConstants.
		return readSignatureOption(KEY_REQUIRE_SIGNED_ASSERTIONS, CfgConstants.DEFAULT_SIGN_OR_REQUIRE_ASSERTIONS);
	}

	@Override
    public SignatureOption isToRequireSignedAuthnResponses() {
		return readSignatureOption(KEY_REQUIRE_SIGNED_AUTHN_RESPONSES, CfgConstants.DEFAULT_SIGN_OR_REQUIRE_AUTHN_RESPONSES);
	}

	@Override
    public SignatureOption isToSignAuthnRequests() {
		return readSignatureOption(KEY_SIGN_AUTHN_REQUESTS, CfgConstants.DEFAULT_SIGN_OR_REQUIRE_AUTHN_REQUESTS);
	}

	@Override
    public Collection<SAML2Endpoint> getARSEndpoints() {
		// Like the other endpoint collection getters, returns the cached list rather than a copy.
		return readARSEndpoints();
	}

	@Override
    public Collection<SAML2Endpoint> getMNIEndpoints() {
		return readMNIEndpoints();
	}

	@Override
    public Collection<SAML2Endpoint> getAllEndpoints() {
		return readAllEndpoints();
	}

	/**
	 * Linear search over the artifact resolution endpoints for the first whose index equals the
	 * argument; null when none matches.
	 */
	@Override
    public SAML2Endpoint getArtifactResolutionEndpoint(int index) {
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
    public synchronized List<SAML2ExtensionSupplierDescriptor> getExtensionSupplierDescriptors() {
		if (extensionSupplierDescriptors == null)
			extensionSupplierDescriptors = readExtensionSupplierDescriptors();
		return extensionSupplierDescriptors;
	}

	@Override
    public Certificate getCertificateForSignature() throws SAML2ConfigurationException {
		// The key store view comes from the local provider, and the entry name comes from this
		// IdP's signing_cert property.
		String viewName = localProvider.getKeyStoreViewName();
		String entryName = getSigningCertificateName();
		try {
			return SAML2KeystoreWrapper.getInstance().getCertificate(viewName, entryName);
		} catch (Exception e) {
			throw new SAML2ConfigurationException("Could not obtain the primary certificate for signature verification with name: " + entryName
					+ " from view: " + viewName, e);
		}
	}

	@Override
    public Certificate getSecondaryCertificateForSignature() throws SAML2ConfigurationException {
		String viewName = localProvider.getKeyStoreViewName();
		String entryName = getSecondarySigningCertificateName();
		try {
			return SAML2KeystoreWrapper.getInstance().getCertificate(viewName, entryName);
		} catch (Exception e) {
			throw new SAML2ConfigurationException("Could not obtain the secondary certificate for signature verification with name: " + entryName
					+ " from view: " + viewName, e);
		}
	}

	@Override
    public SAML2Endpoint getDefaultSingleLogoutEndpoint() {
		SAML2Endpoint result = null;
		Collection<SAML2Endpoint> sloEndpoints = readSLOEndpoints();
		if (sloEndpoints != null) {
			for (SAML2Endpoint endpoint : sloEndpoints) {
				if (endpoint.isDefault()) {
					result = endpoint;
					break;
				}
			}
		}
		return result;
	}

	@Override
    public SAML2Endpoint getDefaultManageNameIDEndpoint() {
		Collection<SAML2Endpoint> mniEndpoints = readMNIEndpoints();
		for (SAML2Endpoint endpoint : mniEndpoints) {
			if (endpoint.isDefault()) {
				return endpoint;
			}
		}
		return null;
	}

	@Override
    public EncryptionAlgorithm getEncryptionAlgorithm() {
		// Starts from the CfgConstants default and replaces it only when the stored URI is
		// non-empty and recognized. A missing, empty or unrecognized value keeps the default and
		// is logged only at debug level, so a misspelled URI quietly falls back to the default.
		EncryptionAlgorithm result = CfgConstants.DEFAULT_ENCRYPTION_ALGORITHM;
		String encAlgorithmURI = readProperty(KEY_ENCRYPTION_ALGORITHM);
		if (encAlgorithmURI != null && encAlgorithmURI.length() > 0) {
			EncryptionAlgorithm encAlgorithm = EncryptionAlgorithm.getEncryptionAlgorithm(encAlgorithmURI);
			if (encAlgorithm != null) {
				result = encAlgorithm;
			} else {
				if (logger.isDebugEnabled())
					logger.debug("Configured value: {} for encryption algorithm is not valid EncryptionAlgorithm uri. Will be used the default one: {}",
							encAlgorithmURI, CfgConstants.DEFAULT_ENCRYPTION_ALGORITHM);
			}

		} else {
			if (logger.isDebugEnabled())
				logger.debug("There is no configured value for encryption algorithm. Will be used the default one: {}", CfgConstants.DEFAULT_ENCRYPTION_ALGORITHM);
		}

		return result;
	}

	@Override
    public DigestAlgorithm getDigestAlgorithm() {
		// Applies the same default-unless-recognized rule as getEncryptionAlgorithm, using the
		// value stored under sig_algorithm.
		DigestAlgorithm result = CfgConstants.DEFAULT_DIGEST;
		String digestAlgorithmURI = readProperty(KEY_SIGNATURE_ALGORITHM);
		if (digestAlgorithmURI != null && digestAlgorithmURI.length() > 0) {
			DigestAlgorithm sigAlgorithm = DigestAlgorithm.getDigestAlgorithm(digestAlgorithmURI);
			if (sigAlgorithm != null) {
				result = sigAlgorithm;
			} else {
				if (logger.isDebugEnabled())
					logger.debug("Configured value: {} for digest algorithm is not valid DigestAlgorithm uri. Will be used the default one: {}", digestAlgorithmURI,
							CfgConstants.DEFAULT_DIGEST);
			}

		} else {
			if (logger.isDebugEnabled())
				logger.debug("There is no configured value for digest algorithm. Will be used the default one: {}", CfgConstants.DEFAULT_DIGEST);
		}

		return result;
	}

	@Override
    public String getEncryptionCertificateName() {
		return readProperty(KEY_ENCRYPTION_CERTIFICATE);
	}

	@Override
    public PublicKey getPublicKeyForEncryption() throws SAML2ConfigurationException {
		Certificate cert = getCertificateForEncryption();
		if (cert != null)
			return cert.getPublicKey();
		else
			return null;
	}

	@Override
    public Certificate getCertificateForEncryption() throws SAML2ConfigurationException {
		String viewName = localProvider.getKeyStoreViewName();
		String entryName = getEncryptionCertificateName();
		try {
			Certificate cert = SAML2KeystoreWrapper.getInstance().getCertificate(viewName, entryName);
			return cert;
		} catch (Exception e) {
			throw new SAML2ConfigurationException("Could not obtain certificate for encryption with name: " + entryName + " from view: " + viewName, e);
		}
	}

	@Override
    public Collection<SAML2Endpoint> getSLOEndpoints() {
		return readSLOEndpoints();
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
		List<SAML2Endpoint> result = new ArrayList<SAML2Endpoint>();
		Collection<SAML2Endpoint> sloEndpoints = readSLOEndpoints();
		if (sloEndpoints != null) {
			for (SAML2Endpoint endpoint : sloEndpoints) {
				if (endpoint.getBinding() == binding)
					result.add(endpoint);
			}

			return result;
		} else {
			return result;
		}
	}

	@Override
    public List<SAML2Endpoint> getManageNameIDEndpoints(SAML2Binding binding) {
		List<SAML2Endpoint> result = new ArrayList<SAML2Endpoint>();
		Collection<SAML2Endpoint> mniEndpoints = readMNIEndpoints();
		for (SAML2Endpoint endpoint : mniEndpoints) {
			if (endpoint.getBinding() == binding)
				result.add(endpoint);
		}

		return result;
	}

	@Override
    public boolean isEnabled() {
		return Boolean.parseBoolean(readProperty(KEY_ENABLED, "false"));
	}

	@Override
    public boolean isToEncryptSingleLogoutSubject() {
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
    public boolean isToIncludeScopingElementInRequest() {
		return Boolean.parseBoolean(readProperty(KEY_INCLUDE_SCOPING, "false"));
	}

	@Override
    public SignatureOption isToRequireSignedArtifactResolutionMessages() {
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

	// private methods
	private synchronized Map<String, SAML2IdentityFederationTrustedIdP> getIdentityFederations() {
		// Refuses to serve a deleted configuration, returns the cached map when present, and
		// otherwise builds it from both layouts.
		if (isStateDeleted())
			throw new IllegalStateException("Configuration for SAML2 Provider is already deleted. Configuration path: " + getCfgPath());

		if (identityFederations != null)
			return identityFederations;

		// The map is stored in the field before it is filled. The legacy getters called below
		// re-enter this method through getIdentityFederation. Because the monitor is reentrant and
		// the field is already set, they get this partial map back instead of recursing.
		identityFederations = new HashMap<String, SAML2IdentityFederationTrustedIdP>();

		// first read the new identity federations
		String[] identityFederationPaths = null;
		// A storage failure is logged and treated as having no newer-layout federations, so
		// loading continues with the legacy layout.
		try {
			identityFederationPaths = getSubCfgPaths("identity_federations");
		} catch (CfgStorageException e) {
			logger.error("Could not obtains sub configuration paths of the identity federations", e);
		}

		if (identityFederationPaths != null) {
			for (String identityFederationPath : identityFederationPaths) {
				SAML2IdentityFederationTrustedIdPImpl identityFederation;
				identityFederation = new SAML2IdentityFederationTrustedIdPImpl(this, identityFederationPath);
				String nameIdFormat = identityFederation.getNameIdFormat();
				// An entry without a name-id format cannot be keyed, so it is skipped with a
				// warning. When two entries carry the same format, the later one in storage order
				// replaces the earlier.
				if (nameIdFormat != null && nameIdFormat.length() > 0) {
					identityFederations.put(nameIdFormat, identityFederation);
				} else {
					if (logger.isWarnEnabled()) {
						logger.warn("Could not load identity federation configuration under path: " + identityFederationPath
								+ ", because it does not have nameId format configured");
					}
				}
			}
		}

		// then read the old identity federations
		String[] nameIdFormatPaths = null;
		// The legacy layout is read second and only fills formats not already present, so a
		// newer-layout federation always wins over legacy data for the same format.
		try {
			nameIdFormatPaths = getSubCfgPaths("name_id_formats");
		} catch (CfgStorageException e) {
			if (logger.isWarnEnabled()) {
				logger.warn("Could not obtains sub configuration paths of name_id_formats", e);
			}
		}

		// Each legacy sub-path is matched by its suffix, and paths with any other suffix are
		// ignored. For example, with a newer email federation and legacy paths ending in email and
		// x509, the email path is skipped and only x509 gets a wrapper around
		// getNameIdFormatX509().
		if (nameIdFormatPaths != null && nameIdFormatPaths.length >= 1) {
			String idpName = getName();
			for (String nameIdFormatPath : nameIdFormatPaths) {
				// At this point the map holds no entry for the format, so the instanceof check
				// inside the legacy getter passes and the legacy view is created or reused.
				if (nameIdFormatPath.endsWith("unspecified") && !identityFederations.containsKey(SAML2NameIdFormat.UNSPECIFIED.getName())) {
					identityFederations.put(SAML2NameIdFormat.UNSPECIFIED.getName(),
							new SAML2IdentityFederationTrustedIdPOldDataImpl((SAML2NameIdFormatCfgObjectBaseTrustedIdP) getNameIdFormatUnspecified(), idpName));
				} else if (nameIdFormatPath.endsWith("email") && !identityFederations.containsKey(SAML2NameIdFormat.E_MAIL.getName())) {
					identityFederations.put(SAML2NameIdFormat.E_MAIL.getName(),
							new SAML2IdentityFederationTrustedIdPOldDataImpl((SAML2NameIdFormatCfgObjectBaseTrustedIdP) getNameIdFormatEmail(), idpName));
				} else if (nameIdFormatPath.endsWith("kerberos") && !identityFederations.containsKey(SAML2NameIdFormat.KERBEROS.getName())) {
					identityFederations.put(SAML2NameIdFormat.KERBEROS.getName(),
							new SAML2IdentityFederationTrustedIdPOldDataImpl((SAML2NameIdFormatCfgObjectBaseTrustedIdP) getNameIdFormatKerberos(), idpName));
				} else if (nameIdFormatPath.endsWith("windows") && !identityFederations.containsKey(SAML2NameIdFormat.WINDOWS_DOMAIN_QUALIFIED_NAME.getName())) {
					identityFederations.put(SAML2NameIdFormat.WINDOWS_DOMAIN_QUALIFIED_NAME.getName(),
							new SAML2IdentityFederationTrustedIdPOldDataImpl((SAML2NameIdFormatCfgObjectBaseTrustedIdP) getNameIdFormatWindows(), idpName));
				} else if (nameIdFormatPath.endsWith("x509") && !identityFederations.containsKey(SAML2NameIdFormat.X509_SUBJECT_NAME.getName())) {
					identityFederations.put(SAML2NameIdFormat.X509_SUBJECT_NAME.getName(),
							new SAML2IdentityFederationTrustedIdPOldDataImpl((SAML2NameIdFormatCfgObjectBaseTrustedIdP) getNameIdFormatX509(), idpName));
				} else if (nameIdFormatPath.endsWith("transient") && !identityFederations.containsKey(SAML2NameIdFormat.TRANSIENT.getName())) {
					identityFederations.put(SAML2NameIdFormat.TRANSIENT.getName(),
							new SAML2IdentityFederationTrustedIdPOldDataImpl((SAML2NameIdFormatCfgObjectBaseTrustedIdP) getNameIdFormatTransient(), idpName));
				} else if (nameIdFormatPath.endsWith("persistent") && !identityFederations.containsKey(SAML2NameIdFormat.PERSISTENT.getName())) {
					identityFederations.put(SAML2NameIdFormat.PERSISTENT.getName(),
							new SAML2IdentityFederationTrustedIdPOldDataImpl((SAML2NameIdFormatCfgObjectBaseTrustedIdP) getNameIdFormatPersistent(), idpName));
				}
			}

			// Both branches return the same map. Without legacy paths it holds only the
			// newer-layout entries, possibly none.
			return identityFederations;
		} else {
			return identityFederations;
		}
	}

	private List<SAML2ExtensionSupplierDescriptor> readExtensionSupplierDescriptors() {
		// Builds one descriptor per property sheet under ext_suppliers, in storage order. It
		// writes the field directly as well as returning it.
		if (isStateDeleted())
			throw new IllegalStateException("Configuration for SAML2 Provider is already deleted. Configuration path: " + getCfgPath());

		extensionSupplierDescriptors = new ArrayList<SAML2ExtensionSupplierDescriptor>();
		String[] extSupplierDescriptors = null;
		try {
			extSupplierDescriptors = getSubCfgPropertySheetNames(CFG_SUB_PATH_EXT_SUPPLIERS);

		} catch (CfgStorageException e) {
			// A storage failure is logged and leaves an empty list, not null. The empty list is
			// then cached until cleanCachedObjects runs.
			logger.error("Could not load extension supplier descriptors configuration", e);
		}
		if (extSupplierDescriptors != null) {
			for (String extSupplierDescriptor : extSupplierDescriptors) {
				SAML2ExtensionSupplierDescriptorImpl descriptor;
				descriptor = new SAML2ExtensionSupplierDescriptorImpl(this, SAML2TrustedIdPImpl.CFG_SUB_PATH_EXT_SUPPLIERS, extSupplierDescriptor);
				extensionSupplierDescriptors.add(descriptor);
			}
		}

		return extensionSupplierDescriptors;
	}

	private synchronized Collection<SAML2Endpoint> readAllEndpoints() {
		// Only the first load checks the deleted state. Once loaded, the cached lists are returned
		// without that check.
		if (isStateDeleted())
			throw new IllegalStateException("Configuration for SAML2 Provider is already deleted. Configuration path: " + getCfgPath());

		if (endpointsALL != null)
			return endpointsALL;
		else {
			// All five lists are created before any sheet is read. If storage fails they stay
			// empty but non-null, and the per-service readers never see null after this call.
			endpointsALL = new ArrayList<SAML2Endpoint>();
			endpointsSSO = new ArrayList<SAML2Endpoint>();
			endpointsARS = new ArrayList<SAML2Endpoint>();
			endpointsSLO = new ArrayList<SAML2Endpoint>();
			endpointsMNI = new ArrayList<SAML2Endpoint>();

			String[] endpointSheets = null;
			try {
				endpointSheets = getSubCfgPropertySheetNames(CFG_SUB_PATH_ENDPOINTS);

			} catch (CfgStorageException e) {
				// The empty result is cached like a successful load, so storage is not asked again
				// until the cache is cleared.
				logger.error("Could not load endpoints configuration", e);
			}
			if (endpointSheets != null) {
				for (String endpointSheet : endpointSheets) {
					SAML2EndpointImpl endpoint = new SAML2EndpointImpl(this, SAML2TrustedIdPImpl.CFG_SUB_PATH_ENDPOINTS, endpointSheet);
					endpointsALL.add(endpoint);

					// Services are compared by reference. An endpoint with another or null service
					// stays only in endpointsALL and is logged at debug level.
					SAML2Service service = endpoint.getService();
					if (SAML2Service.ARTIFACT_RESOLUTION_SERVICE == service)
						endpointsARS.add(endpoint);
					else if (SAML2Service.SINGLE_SIGN_ON_SERVICE == service)
						endpointsSSO.add(endpoint);
					else if (SAML2Service.SINGLE_LOGOUT_SERVICE == service)
						endpointsSLO.add(endpoint);
					else if (SAML2Service.MANAGE_NAMEID_SERVICE == service)
						endpointsMNI.add(endpoint);
					else if (logger.isDebugEnabled())
						logger.debug("Unsupported service for trusted IdP: {} is configured. Ignore this endpoint: {}", service, endpoint);
				}
			}

			return endpointsALL;
		}
	}

	private synchronized Collection<SAML2Endpoint> readSLOEndpoints() {
		// Loads through readAllEndpoints when the list is unset, then returns the freshly filled
		// field.
		if (endpointsSLO != null)
			return endpointsSLO;
		else {
			readAllEndpoints();
			return endpointsSLO;
		}
	}

	private synchronized Collection<SAML2Endpoint> readMNIEndpoints() {
		// Same lazy pattern as readSLOEndpoints, for manage name-id endpoints.
		if (endpointsMNI != null)
			return endpointsMNI;
		else {
			readAllEndpoints();
			return endpointsMNI;
		}
	}

	private synchronized Collection<SAML2Endpoint> readARSEndpoints() {
		// Same lazy pattern as readSLOEndpoints, for artifact resolution endpoints.
		if (endpointsARS != null)
			return endpointsARS;
		else {
			readAllEndpoints();
			return endpointsARS;
		}
	}

	private synchronized Collection<SAML2Endpoint> readSSOEndpoints() {
		// Same lazy pattern as readSLOEndpoints, for single sign-on endpoints.
		if (endpointsSSO != null)
			return endpointsSSO;
		else {
			readAllEndpoints();
			return endpointsSSO;
		}
	}

	private synchronized List<String> readAuthnContextNames() {
		// Serves the list from the base cache under the authn_contexts key. On a miss it reads the
		// multi-valued property and caches the result.
		if (isStateDeleted())
			throw new IllegalStateException("Configuration for SAML2 Provider is already deleted. Configuration path: " + getCfgPath());

		List<String> result = new ArrayList<String>();
		String key = KEY_AUTHENTICATION_CONTEXTS;

		if (getCache().containsKey(key)) {
			result = (List<String>) getCache().get(key);
		} else {
			// With no stored values the cached result is an empty ArrayList. Otherwise it comes
			// from Arrays.asList, which is fixed-size, so adding or removing elements throws
			// UnsupportedOperationException.
			String[] authnContextNames = getPropertyValue(key, null).getValues();
			if (authnContextNames != null) {
				result = Arrays.asList(authnContextNames);
			}

			getCache().put(key, result);
		}

		return result;
	}

	@Override
    public SAML2ModifiableTrustedIdP getModifiableTrustedIdP() throws SAML2ConfigurationException {
		return new SAML2ModifiableTrustedIdPImpl(this);
	}

	@Override
	public String toString() {
		// Renders every setting, then the endpoints, extension suppliers and identity federations.
		// Because it goes through the normal getters, it triggers the same lazy loads and throws
		// IllegalStateException on a deleted configuration. The capacity of 1000 is only the
		// builder's starting size.
		StringBuilder builder = new StringBuilder(1000);
		builder.append("\nCfg path: ").append(super.toString());
		builder.append("\nName: ").append(getName());
		// The binary ID is shown as a hex string.
		builder.append("\nId: ").append(SAML2Utils.byteArrayToHEXString(getID()));
		builder.append("\nEnabled: ").append(this.isEnabled());
		builder.append("\nDescription: ").append(this.getDescription());
		builder.append("\nDefault nameId-format: ").append(this.getDefaultNameIdFormat());
		// Goes through readAuthnContextNames, so calling toString can also populate the base
		// cache.
		builder.append("\nAuthentication contexts: ").append(this.getAuthenticationContextNames());
		builder.append("\nRequested authentication context comparison method: ").append(this.getRequestedAuthnContextComparisonMethod());
		builder.append("\nResponse requirement type: ").append(this.getResponseRequirementType());
		builder.append("\nResponse requirement ACS index: ").append(this.getResponseRequirementAssertionConsumerIndex());
		builder.append("\nResponse requirement ACS URL: ").append(this.getResponseRequirementAssertionConsumerURL());
		builder.append("\nResponse requirement binding: ").append(this.getResponseRequirementBinding());
		builder.append("\nCertificate for signature verification: ").append(this.getSigningCertificateName());
		builder.append("\nSecondary certificate for signature verification: ").append(this.getSecondarySigningCertificateName());
		builder.append("\nSign AuthnRequests: ").append(this.isToSignAuthnRequests());
		builder.append("\nRequire signed assertions: ").append(this.isToRequireSignedAssertions());
		builder.append("\nRequire signed AuthnResponses: ").append(this.isToRequireSignedAuthnResponses());
		builder.append("\nSign SLO messages: ").append(this.isToSignSingleLogoutMessages());
		builder.append("\nRequire signed SLO messages: ").append(this.isToRequireSignedSingleLogoutMessages());
		builder.append("\nSign ARS messages: ").append(this.isToSignArtifactResolutionMessages());
		builder.append("\nRequire signed ARS messages: ").append(this.isToRequireSignedArtifactResolutionMessages());
		builder.append("\nSign MNI messages: ").append(this.isToSignManageNameIDMessages());
		builder.append("\nRequire signed MNI messages: ").append(this.isToRequireSignedManageNameIDMessages());
		builder.append("\nCertificate for encryption: ").append(this.getEncryptionCertificateName());
		builder.append("\nEncryption algorithm: ").append(this.getEncryptionAlgorithm());
		builder.append("\nDigest algorithm: ").append(this.getDigestAlgorithm());
		builder.append("\nRequired encrypted AuthnResponse elements: ").append(this.getRequiredEncryptedAuthnResponseElements());
		builder.append("\nEncrypt SLO subject: ").append(this.isToEncryptSingleLogoutSubject());
		builder.append("\nRequire encrypted SLO subject: ").append(this.isToRequireEncryptedSingleLogoutSubject());
		builder.append("\nEncrypt MNI subject: ").append(this.isToEncryptManageNameIDSubject());
		builder.append("\nRequire encrypted MNI subject: ").append(this.isToRequireEncryptedManageNameIDSubject());
		builder.append("\nEncrypt MNI NewID: ").append(this.isToEncryptManageNameIDNewID());
		builder.append("\nRequire encrypted MNI NewID: ").append(this.isToRequireEncryptedManageNameIDNewID());
		builder.append("\n");
		// Each of these three sections comes from a helper that prints one entry per line, ended
		// by a semicolon.
		builder.append("\nEndpoints:\n").append(this.getAllEndpointsForTrace());
		builder.append("\nExtension Suppliers:\n").append(this.getExtSupplierDescriptorsForTrace());
		builder.append("\nIdentity Federations:\n").append(this.getAllIdentityFederationsForTrace());
		return builder.toString();
	}

	private String getAllEndpointsForTrace(){
		StringBuilder builder = new StringBuilder();
		// Walks the cached all-endpoints list in load order; this loads endpoints if they are not
		// cached yet.
		for(SAML2Endpoint endpoint : this.getAllEndpoints()){
			builder.append(endpoint).append(";\n");
		}
		return builder.toString();
	}

	private String getExtSupplierDescriptorsForTrace(){
		StringBuilder builder = new StringBuilder();
		// Walks the cached descriptor list; this loads descriptors on the first call.
		for(SAML2ExtensionSupplierDescriptor descriptor : this.getExtensionSupplierDescriptors()){
			builder.append(descriptor).append(";\n");
		}
		return builder.toString();
	}

	private String getAllIdentityFederationsForTrace(){
		StringBuilder builder = new StringBuilder();
		// Entries come out in HashMap iteration order, which is unspecified.
		for(SAML2IdentityFederationTrustedIdP identityFederation : this.getIdentityFederations().values()){
			builder.append("NameId-Format ");
			SAML2NameIdFormat nameIdFormat = SAML2NameIdFormat.getNameIdFormatByName(identityFederation.getNameIdFormat());
			// Prints the enum key for a recognized format name and falls back to the raw stored
			// name otherwise.
			if (nameIdFormat != null)
				builder.append(nameIdFormat.getKey());
			else
				builder.append(identityFederation.getNameIdFormat());
			builder.append(": ");
			builder.append(identityFederation);
			builder.append(";\n");
		}
		return builder.toString();
	}
}
