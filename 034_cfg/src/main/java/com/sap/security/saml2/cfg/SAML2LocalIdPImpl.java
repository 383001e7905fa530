/*
 * Serves the identity-provider part of a SAML2 local provider configuration. IdP-only settings are
 * read from the "idp" property sheet under the given root path through the inherited readProperty,
 * readIntProperty and readSupportedBindings helpers, with fallback values written inline. Keys,
 * certificates, artifact settings and other provider-wide values are passed straight through to
 * the wrapped local provider. Affiliations and authentication-context mappings are built lazily
 * from sub-sheets into two maps that stay cached until cleanCachedObjects clears them. Default
 * context lists are kept in the inherited cache. Most accessors that touch these objects throw
 * IllegalStateException once the state is marked deleted.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2BindingDirection;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Affiliation;
import com.sap.security.saml2.cfg.interfaces.read.SAML2BackChannelSecurityPolicy;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgUMEAttribute;
import com.sap.security.saml2.cfg.interfaces.read.SAML2IdPAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2MetadataSettings;
import com.sap.security.saml2.cfg.interfaces.read.SAML2RedirectApplicationConfiguration;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalProvider;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgConstants;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of SAML2 configuration of IdP
 */
public class SAML2LocalIdPImpl extends SAML2UpdateableProviderBase implements SAML2LocalIdP {

	/**
	 * Logs warnings for empty or unresolvable lookups, debug lines for misses, and errors when
	 * sub-sheets cannot be listed from storage.
	 */
	private static final Logger logger = LoggerFactory.getLogger(SAML2LocalIdPImpl.class);

	/**
	 * Receives every call for settings shared with the local provider; it is set once in the
	 * constructor and never replaced.
	 */
	private SAML2LocalProvider localProvider;
	/**
	 * Affiliations keyed by name; null means not loaded yet, so readAffiliations rebuilds it on
	 * the next access.
	 */
	private Map<String, SAML2Affiliation> affiliationsMap;
	/**
	 * IdP context mappings keyed by their SAML2 authentication context name; null means not
	 * loaded, and mappings without a name never enter it.
	 */
	private Map<String, SAML2IdPAuthenticationContext> authnContextsMap;

	// path elements and property keys
	protected static final String CFG_SHEET_NAME = "idp";
	/**
	 * These sub-path names are passed both to getSubCfgPropertySheetNames and to the child
	 * implementation constructors, so both sides resolve the same sheets.
	 */
	protected static final String CFG_SUB_PATH_AFFILIATIONS = "affiliations";
	protected static final String CFG_SUB_PATH_AUTHN_CONTEXT_MAPPINGS = "authn_context_mappings";
	/**
	 * The assertion validity window is read in minutes, falling back to 5 before and 10 after when
	 * the key is absent.
	 */
	protected static final String KEY_ASSERTION_VALIDITY_NOT_BEFORE = "assertion_validity_not_before";
	protected static final String KEY_ASSERTION_VALIDITY_NOT_AFTER = "assertion_validity_not_after";
	protected static final String KEY_PROXY_RESTRICTION = "proxy_restriction";
	protected static final String KEY_IS_PROXYING_ENFORCED = "is_proxying_enforced";
	protected static final String KEY_CDC_DOMAIN = "cdc_domain";
	protected static final String KEY_CDC_RELAXATION_LEVEL = "cdc_relaxation_level";
	protected static final String KEY_CDC_MAX_AGE = "cdc_max_age";
	protected static final String KEY_USE_INTERNAL_IDP_DISCOVERY_WRITE_SERVICE = "use_internal_cdc_write_service";
	protected static final String KEY_USE_EXTERNAL_IDP_DISCOVERY_WRITE_SERVICE = "use_external_cdc_write_service";
	protected static final String KEY_EXTERNAL_IDP_DISCOVERY_WRITE_SERVICE_URL = "external_cdc_write_service_url";
	/**
	 * Read in seconds with a fallback of 3600, that is one hour.
	 */
	protected static final String KEY_GLOBAL_SESSION_LIFETIME = "global_session_lifetime";
	/**
	 * Each binding key is resolved by the inherited readSupportedBindings into a set of
	 * SAML2Binding values.
	 */
	protected static final String KEY_SINGLE_SIGN_ON_SUPPORTED_BINDINGS = "supported_bindings_sso";
	protected static final String KEY_SINGLE_LOGOUT_SUPPORTED_BINDINGS = "supported_bindings_slo";
	protected static final String KEY_MANAGE_NAME_ID_SUPPORTED_BINDINGS = "supported_bindings_mni";
	protected static final String KEY_DEFAULT_SINGLE_LOGOUT_BINDING = "default_slo_binding";
	protected static final String KEY_IDP_INITIATED_SINGLE_LOGOUT_DIRECTION = "idp_initiated_slo_direction";
    protected static final String KEY_MULTIPLE_GLOBAL_SESSIONS_ALLOWED = "multiple_global_sessions_allowed";
    protected static final String KEY_IDP_MIXED_MODE_ENABLED = "idp_mixed_mode_enabled";
	/**
	 * These keys hold multi-valued lists of SAML2 authentication context names;
	 * readDefaultAuthnContextsList turns them into mapping objects.
	 */
	protected static final String KEY_DEFAULT_AUTHN_CONTEXTS_HTTP = "default_authn_contexts_http";
	protected static final String KEY_DEFAULT_AUTHN_CONTEXTS_HTTPS = "default_authn_contexts_https";
	protected static final String KEY_IDP_INITIATED_SSO_ENABLED = "idp_initiated_sso_enabled";
	protected static final String KEY_SP_INITIATED_SSO_ENABLED = "sp_initiated_sso_enabled";
	protected static final String KEY_IDP_INITIATED_SLO_ENABLED = "idp_initiated_slo_enabled";
	protected static final String KEY_SP_INITIATED_SLO_ENABLED = "sp_initiated_slo_enabled";
	protected static final String KEY_IDP_INITIATED_MNI_ENABLED = "idp_initiated_mni_enabled";
	protected static final String KEY_SP_INITIATED_MNI_ENABLED = "sp_initiated_mni_enabled";
	protected static final String KEY_DISPLAY_SAML2_ERROR_PAGE_ENABLED = "display_saml2_error_page_enabled";
	protected static final String KEY_ADD_SESSION_NOT_ON_OR_AFTER = "add_session_not_on_or_after";

	/**
	 * Reads the SAML2 configuration of IdP.
	 * 
	 * @param cfgRootPath    root path pattern of the local provider configuration
	 * @param localProvider  local SAML2 provider configuration
	 */
	SAML2LocalIdPImpl(String cfgRootPath, SAML2LocalProvider localProvider) {
		// The sheet name "idp" is appended to the root path by the base class, so every
		// readProperty call in this class targets that sheet.
		super(cfgRootPath, CFG_SHEET_NAME);
		this.localProvider = localProvider;
	}

	@Override
	public SAML2Affiliation getAffiliation(String affiliationName) {
		// Goes through readAffiliation, so the first call loads all affiliations, and later calls
		// use the cached map.
		return readAffiliation(affiliationName);
	}

	@Override
	public Collection<SAML2Affiliation> getAffiliations() {
		return readAffiliations();
	}

	@Override
	public int getAssertionValidityNotAfterInMinutes() {
		// The second argument is the value returned when the key is not configured, here 10
		// minutes.
		return readIntProperty(KEY_ASSERTION_VALIDITY_NOT_AFTER, 10);
	}

	@Override
	public int getAssertionValidityNotBeforeInMinutes() {
		return readIntProperty(KEY_ASSERTION_VALIDITY_NOT_BEFORE, 5);
	}

	@Override
	public Integer getProxyRestriction() {
		// The int result is autoboxed, so this Integer is not null; it falls back to 1.
		return readIntProperty(KEY_PROXY_RESTRICTION, 1);
	}

	@Override
	public boolean isProxyingEnforced() {
		// Boolean.parseBoolean yields false for null or for any text other than "true" in any
		// case, so a missing key means false.
		return Boolean.parseBoolean(readProperty(KEY_IS_PROXYING_ENFORCED));
	}

	@Override
	public boolean isToUseInternalIdPDiscoveryWriteService() {
		return Boolean.parseBoolean(readProperty(KEY_USE_INTERNAL_IDP_DISCOVERY_WRITE_SERVICE));
	}

	@Override
	public boolean isToUseExternalIdPDiscoveryWriteService() {
		return Boolean.parseBoolean(readProperty(KEY_USE_EXTERNAL_IDP_DISCOVERY_WRITE_SERVICE));
	}

	@Override
	public String getExternalIdPDiscoveryWriteServiceUrl() {
		return readProperty(KEY_EXTERNAL_IDP_DISCOVERY_WRITE_SERVICE_URL);
	}

	@Override
	public String getCDCDomain() {
		return readProperty(KEY_CDC_DOMAIN);
	}

	@Override
	public int getCDCDomainRelaxationLevel() {
		return readIntProperty(KEY_CDC_RELAXATION_LEVEL, 1);
	}

	@Override
	public int getCDCMaxAge() {
		// A fallback of -1 is returned when no max age is configured.
		return readIntProperty(KEY_CDC_MAX_AGE, -1);
	}

	@Override
	public List<SAML2IdPAuthenticationContext> getDefaultIdPAuthnContextsHTTP() {
		// Both HTTP and HTTPS lists share one loader and differ only in the property key, each
		// cached separately under its key.
		return readDefaultAuthnContextsList(KEY_DEFAULT_AUTHN_CONTEXTS_HTTP);
	}

	@Override
	public List<SAML2IdPAuthenticationContext> getDefaultIdPAuthnContextsHTTPS() {
		return readDefaultAuthnContextsList(KEY_DEFAULT_AUTHN_CONTEXTS_HTTPS);
	}

	@Override
	public int getGlobalSessionLifetimeInSeconds() {
		return readIntProperty(KEY_GLOBAL_SESSION_LIFETIME, 3600);
	}

	@Override
	public SAML2IdPAuthenticationContext getIdPAuthnContextByName(String authnContextName) {
		// Null or empty names return null with a warning before readIdPAuthnContext runs, so no
		// deleted-state exception is raised for such input.
		if (authnContextName == null || authnContextName.length() < 1) {
			if (logger.isWarnEnabled()) {
				logger.warn("Could not obtain the IdP authentication context mapping by empty authentication context name");
			}
			return null;
		}

		return readIdPAuthnContext(authnContextName);
	}

	@Override
	public SAML2IdPAuthenticationContext getIdPAuthnContextByAlias(String authnContextAlias) {
		if (authnContextAlias == null || authnContextAlias.length() < 1) {
			if (logger.isWarnEnabled()) {
				logger.warn("Could not obtain the IdP authentication context mapping by empty authentication context alias");
			}
			return null;
		}

		// The alias is first resolved to a general authentication context of the local provider;
		// that context's name is then the key into the IdP mapping map.
		SAML2CfgAuthenticationContext authnContext = getAuthenticationContextByAlias(authnContextAlias);

		if (authnContext == null) {
			if (logger.isWarnEnabled()) {
				logger.warn("There is not authentication context configuration for alias: {}", authnContextAlias);
			}
			return null;
		}

		String authnContextName = authnContext.getName();
		// A missing name is only logged; the lookup still runs with null, and since the map is
		// never given a null key, the result is then null.
		if (authnContextName == null) {
			if (logger.isWarnEnabled()) {
				logger.warn("The authentication context: {} does not have a name", authnContext);
			}
		}

		return readIdPAuthnContext(authnContextName);
	}

	@Override
	public Collection<SAML2IdPAuthenticationContext> getIdPAuthnContexts() {
		// Returns the live values view of the cached map, so the same mapping instances come back
		// until the cache is cleared.
		return readIdPAuthnContexts();
	}

	@Override
	public Set<String> getSupportedIdPAuthnContextNames() {
		return readIdPAuthnContextNames();
	}

	@Override
	public String getSingleLogoutLocationHardCoded() {
		// Endpoint locations for SSO, SLO and MNI are constants and are not read from
		// configuration.
		return "/saml2/idp/slo";
	}

	@Override
	public String getManageNameIDLocationHardCoded() {
		return "/saml2/idp/mni";
	}

	@Override
	public Set<SAML2Binding> getSingleLogoutSupportedBindings() {
		return readSupportedBindings(KEY_SINGLE_LOGOUT_SUPPORTED_BINDINGS);
	}

	@Override
	public Set<SAML2Binding> getManageNameIDSupportedBindings() {
		return readSupportedBindings(KEY_MANAGE_NAME_ID_SUPPORTED_BINDINGS);
	}

	@Override
	public String getSingleSignOnLocationHardCoded() {
		return "/saml2/idp/sso";
	}

	@Override
	public Set<SAML2Binding> getSingleSignOnSupportedBindings() {
		return readSupportedBindings(KEY_SINGLE_SIGN_ON_SUPPORTED_BINDINGS);
	}

    @Override
    public boolean isMultipleGlobalSessionsAllowed() {
        // Unlike the one-argument readProperty calls, the "true" fallback makes multiple global
        // sessions allowed when the key is absent.
        return Boolean.parseBoolean(readProperty(KEY_MULTIPLE_GLOBAL_SESSIONS_ALLOWED, "true"));
    }

	@Override
	public String getArtifactResolutionLocationHardCoded() {
		// From here, artifact, key, certificate and naming values come from the local provider, so
		// an IdP and its provider report the same values.
		return localProvider.getArtifactResolutionLocationHardCoded();
	}

	@Override
	public Set<SAML2Binding> getArtifactResolutionSupportedBindings() {
		return localProvider.getArtifactResolutionSupportedBindings();
	}

	@Override
	public int getArtifactValidityPeriodInSeconds() {
		return localProvider.getArtifactValidityPeriodInSeconds();
	}

	@Override
	public Certificate getCertificateForSignature() throws SAML2ConfigurationException {
		return localProvider.getCertificateForSignature();
	}

	@Override
	public Certificate getCertificateForEncryption() throws SAML2ConfigurationException {
		return localProvider.getCertificateForEncryption();
	}

	@Override
	public int getClockSkewToleranceInSeconds() {
		return localProvider.getClockSkewToleranceInSeconds();
	}

	@Override
	public String getEncryptionKeyPairName() {
		return localProvider.getEncryptionKeyPairName();
	}

	@Override
	public String getKeyStoreViewName() {
		return localProvider.getKeyStoreViewName();
	}

	@Override
	public String getTrustedCAsViewName() {
		return localProvider.getTrustedCAsViewName();
	}

	@Override
	public SAML2ModifiableLocalProvider getModifiableLocalProvider() throws SAML2ConfigurationException {
		return localProvider.getModifiableLocalProvider();
	}

	@Override
	public String getName() {
		return localProvider.getName();
	}

	@Override
	public byte[] getID() {
		return localProvider.getID();
	}

	@Override
	public PrivateKey getPrivateKeyForEncryption() throws SAML2ConfigurationException {
		return localProvider.getPrivateKeyForEncryption();
	}

	@Override
	public PrivateKey getPrivateKeyForSignature() throws SAML2ConfigurationException {
		return localProvider.getPrivateKeyForSignature();
	}

	@Override
	public PublicKey getPublicKeyForEncryption() throws SAML2ConfigurationException {
		return localProvider.getPublicKeyForEncryption();
	}

	@Override
	public String getSigningKeyPairName() {
		return localProvider.getSigningKeyPairName();
	}

	@Override
	public boolean isToIncludeCertInSignature() {
		return localProvider.isToIncludeCertInSignature();
	}

	@Override
	public boolean isToSignMetadata() {
		return localProvider.isToSignMetadata();
	}

	@Override
	public SAML2BindingDirection getIdPInitiatedSingleLogoutDirection() {
		String dbDirection = readProperty(KEY_IDP_INITIATED_SINGLE_LOGOUT_DIRECTION);
		// The stored text and the configured default from CfgConstants are both handed to the
		// enum's own two-argument valueOf.
		return SAML2BindingDirection.valueOf(dbDirection, CfgConstants.DEFAULT_IDP_INITIATED_SLO_DIRECTION);
	}

	@Override
	public boolean issueSAPLogonTickets() {
		return localProvider.issueSAPLogonTickets();
	}

	@Override
	public synchronized SAML2BackChannelSecurityPolicy getBackChannelSecurityPolicy() {
		return localProvider.getBackChannelSecurityPolicy();
	}

	@Override
	public synchronized SAML2MetadataSettings getMetadataSettings() {
		return localProvider.getMetadataSettings();
	}

	@Override
	public Collection<SAML2CfgAuthenticationContext> getAuthenticationContexts() {
		return localProvider.getAuthenticationContexts();
	}

	@Override
	public SAML2CfgAuthenticationContext getAuthenticationContextByName(String name) {
		return localProvider.getAuthenticationContextByName(name);
	}

	@Override
	public SAML2CfgAuthenticationContext getAuthenticationContextByAlias(String alias) {
		return localProvider.getAuthenticationContextByAlias(alias);
	}

	@Override
	public Collection<SAML2CfgUMEAttribute> getUMEAttributes() {
		return localProvider.getUMEAttributes();
	}

	@Override
	public SAML2CfgUMEAttribute getUMEAttributeByAlias(String alias) {
		return localProvider.getUMEAttributeByAlias(alias);
	}

	@Override
	public boolean isPlainHTTPConnectionsEnabled() {
		return localProvider.isPlainHTTPConnectionsEnabled();
	}

	@Override
	public String getCustomLogonPageAlias() {
		return localProvider.getCustomLogonPageAlias();
	}

	@Override
	public int getIssueInstantValidityNotBeforeInMinutes() {
		return localProvider.getIssueInstantValidityNotBeforeInMinutes();
	}

	@Override
	public int getIssueInstantValidityNotAfterInMinutes() {
		return localProvider.getIssueInstantValidityNotAfterInMinutes();
	}

	@Override
	public SAML2ModifiableLocalIdP getModifiableLocalIdP() throws SAML2ConfigurationException {
		// Each call builds a new modifiable wrapper around this instance; nothing is cached.
		return new SAML2ModifiableLocalIdPImpl(this);
	}

	/**
	 * @return collection of all the IdP authentication context mappings; never null;
	 * 		   the same instances of IdP authentication context mappings are returned for consecutive
	 * 		   calls if the configuration was not changed and state was not deleted
	 */
	private synchronized Collection<SAML2IdPAuthenticationContext> readIdPAuthnContexts() {
		// Once the base class marks the state deleted, every call here fails, even when the map is
		// already cached.
		if (isStateDeleted()) {
			throw new IllegalStateException("Configuration for SAML2 Provider is already deleted. "
					+ "Configuration path: " + getCfgPath());
		}

		// A loaded map short-circuits storage access; values() is a live view backed by the map.
		if (this.authnContextsMap != null) {
			return this.authnContextsMap.values();
		}

		// The empty map is assigned before storage is read, so a storage failure leaves it empty
		// and non-null, and later calls return it without retrying until cleanCachedObjects runs.
		this.authnContextsMap = new HashMap<String, SAML2IdPAuthenticationContext>();

		String[] authnContextSheets = null;
		try {
			authnContextSheets = getSubCfgPropertySheetNames(CFG_SUB_PATH_AUTHN_CONTEXT_MAPPINGS);
		} catch (CfgStorageException e) {
			// The storage exception is logged and swallowed; callers get an empty collection
			// instead of an error.
			logger.error("Could not load IdP authentication context mapping configuration", e);
		}

		if (authnContextSheets != null) {
			for (String authnContextSheet : authnContextSheets) {
				// Each sub-sheet becomes one mapping object reading its own properties under the
				// authentication-context sub-path.
				SAML2IdPAuthenticationContextImpl authnContext = new SAML2IdPAuthenticationContextImpl(this,
						CFG_SUB_PATH_AUTHN_CONTEXT_MAPPINGS, authnContextSheet);
				String saml2AuthnContextName = authnContext.getSAML2AuthenticationContextName();
				// Sheets whose mapping has no SAML2 context name are skipped; if two sheets share
				// a name, the later one in the array replaces the earlier.
				if (saml2AuthnContextName != null) {
					this.authnContextsMap.put(saml2AuthnContextName, authnContext);
				}
			}
		}

		return this.authnContextsMap.values();
	}

	/**
	 * @return set of supported IdP authentication contexts names;
	 * 		   never null
	 */
	private synchronized Set<String> readIdPAuthnContextNames() {
		// No deleted-state check here: if the map is loaded it is returned even after deletion,
		// otherwise readIdPAuthnContexts performs the check.
		if (authnContextsMap == null) {
			readIdPAuthnContexts();
		}

		// The key set is a live view of the map, so it shares the map's lifetime until the cache
		// is cleared.
		return authnContextsMap.keySet();
	}


	/**
	 * @param name	name of a SAML2 authentication context;
	 * 				should not be null
	 * @return	IdP authentication context mapped to the given SAML2 authentication
	 * 			context name; null if no IdP authentication context is found for
	 * 			the specified name or the name is null
	 */
	private synchronized SAML2IdPAuthenticationContext readIdPAuthnContext(String name) {
		if (isStateDeleted()) {
			throw new IllegalStateException("Configuration for SAML2 Provider is already deleted. "
					+ "Configuration path: " + getCfgPath());
		}

		// Loads all mappings on first use, so one lookup can trigger reading every mapping
		// sub-sheet.
		if (authnContextsMap == null) {
			readIdPAuthnContexts();
		}

		// A null or unknown name gives null, because only non-null names are ever stored as keys.
		SAML2IdPAuthenticationContext result = authnContextsMap.get(name);
		if (logger.isDebugEnabled() && result == null) {
			logger.debug("There is not IdP authentication context mapping with "
					+ "SAML2 authentication context name: {}", name);
		}

		return result;
	}

	/**
	 * Reads from the configuration source the default IdP authentication
	 * contexts using specified property key.
	 *
	 * @param key property key
	 * @return	a list of {@link SAML2IdPAuthenticationContext} from
	 * 		 	the key, never null
	 */
	private synchronized List<SAML2IdPAuthenticationContext> readDefaultAuthnContextsList(String key) {
		if (isStateDeleted()) {
			throw new IllegalStateException("Configuration for SAML2 Provider is already deleted. "
					+ "Configuration path: " + getCfgPath());
		}

		// The inherited cache is keyed by the property key, so the HTTP and HTTPS lists are built
		// once each; the cast is unchecked and relies on this method being the only writer under
		// these keys.
		if (getCache().containsKey(key)) {
			return (List<SAML2IdPAuthenticationContext>) getCache().get(key);
		}

		// Reads all values of the multi-valued property; a null array means nothing is configured
		// and leads to an empty list.
		String[] saml2AuthnContextNames = getPropertyValue(key, null).getValues();

		List<SAML2IdPAuthenticationContext> result = new ArrayList<SAML2IdPAuthenticationContext>();
		if (saml2AuthnContextNames != null) {
			for (String saml2AuthnContextName : saml2AuthnContextNames) {
				// Names with no mapping are dropped: for values "A" and "B" where only "A" has a
				// mapping sheet, the result is a list holding only the "A" mapping, in configured
				// order.
				SAML2IdPAuthenticationContext idpAuthnContext = readIdPAuthnContext(saml2AuthnContextName);
				if (idpAuthnContext != null) {
					result.add(idpAuthnContext);
				}
			}
		}

		// The empty list is cached too, so an unconfigured key is not read again on later calls.
		getCache().put(key, result);

		return result;
	}

	/**
	 * @return collection of all the affiliations;
	 * 		   never null;
	 * 		   the same instances of affiliations are returned for consecutive
	 * 		   calls if the configuration was not changed and state was not deleted
	 */
	private synchronized Collection<SAML2Affiliation> readAffiliations() {
		if (isStateDeleted()) {
			throw new IllegalStateException("Configuration for SAML2 Provider is already deleted. "
					+ "Configuration path: " + getCfgPath());
		}

		if (this.affiliationsMap != null) {
			return this.affiliationsMap.values();
		}

		// Set before storage access for the same reason as in readIdPAuthnContexts: on failure the
		// map stays empty and is not reloaded until it is cleared.
		this.affiliationsMap = new HashMap<String, SAML2Affiliation>();

		String[] affiliationSheets = null;
		try {
			affiliationSheets = getSubCfgPropertySheetNames(CFG_SUB_PATH_AFFILIATIONS);
		} catch (CfgStorageException e) {
			// The failure is logged only, and an empty collection is returned to callers.
			logger.error("Could not load affiliation configuration", e);
		}

		if (affiliationSheets != null) {
			for (String affiliationSheet : affiliationSheets) {
				SAML2AffiliationImpl affiliation = new SAML2AffiliationImpl(this,
						CFG_SUB_PATH_AFFILIATIONS, affiliationSheet);
				// Unlike the mapping loader, names are not checked for null, and a duplicate name
				// makes the later sheet replace the earlier one.
				this.affiliationsMap.put(affiliation.getName(), affiliation);
			}
		}

		return this.affiliationsMap.values();
	}
	
	/**
	 * @param name	affiliation name;
	 * 				should not null
	 * @return	affiliation having the given name;
	 * 			null if not affiliation is found
	 * 			for the specified name or the name
	 * 			is null
	 */
	private synchronized SAML2Affiliation readAffiliation(String name) {
		if (isStateDeleted()) {
			throw new IllegalStateException("Configuration for SAML2 Provider is already deleted. "
					+ "Configuration path: " + getCfgPath());
		}

		// Loads every affiliation sheet on first lookup; a loaded map is reused afterwards.
		if (affiliationsMap == null) {
			readAffiliations();
		}

		// A null or unknown name yields null; the miss is logged only at debug level.
		SAML2Affiliation affiliation = affiliationsMap.get(name);
		if (logger.isDebugEnabled() && affiliation == null) {
			logger.debug("There is not affiliation with name: {}", name);
		}

		return affiliation;
	}

	/**
	 * Cleans all the cached configuration objects
	 */
	@Override
	protected synchronized void cleanCachedObjects() {
		// Setting both maps to null forces the readers to rebuild them from storage on next
		// access; entries stored through getCache are not touched here.
		this.affiliationsMap = null;
		this.authnContextsMap = null;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Builds its text through the public getters, so it may trigger lazy loading and, once the
		// state is deleted, throws IllegalStateException from the default-context readers.
		builder.append("\nIdP cfg path: ").append(super.toString());
		builder.append("\n").append(localProvider);
		builder.append("\nAssertion validity not before: ").append(getAssertionValidityNotBeforeInMinutes());
		builder.append("\nAssertion validity not after: ").append(getAssertionValidityNotAfterInMinutes());
		builder.append("\nSupported contexts: ").append(getSupportedIdPAuthnContextNames());
		builder.append("\nDefault contexts HTTP: ").append(getDefaultIdPAuthnContextsHTTP());
		builder.append("\nDefault contexts HTTPS: ").append(getDefaultIdPAuthnContextsHTTPS());
		builder.append("\nGlobal session lifetime: ").append(getGlobalSessionLifetimeInSeconds());
		builder.append("\nUse internal IdP discovery write service: ").append(isToUseInternalIdPDiscoveryWriteService());
		builder.append("\nUse external IdP discovery write service: ").append(isToUseExternalIdPDiscoveryWriteService());
		builder.append("\nExternal IdP discovery write service url: ").append(getExternalIdPDiscoveryWriteServiceUrl());
		builder.append("\nCDC max age: ").append(getCDCMaxAge());
		builder.append("\nCDC domain relax level: ").append(getCDCDomainRelaxationLevel());
		builder.append("\nCDC domain: ").append(getCDCDomain());
		builder.append("\nIs proxying enforced: ").append(isProxyingEnforced());
		builder.append("\nProxy Restriction: ").append(getProxyRestriction());
		builder.append("\nSSO supported bindings: ").append(getSingleSignOnSupportedBindings());
		builder.append("\nSLO supported bindings: ").append(getSingleLogoutSupportedBindings());
		builder.append("\nMNI supported bindings: ").append(getManageNameIDSupportedBindings());
		builder.append("\nIdP initiated SLO direction: ").append(getIdPInitiatedSingleLogoutDirection());
		builder.append("\nIdP-Initiated SSO enabled: ").append(isIdPInitiatedSSOEnabled());
		builder.append("\nIdP-Initiated SLO enabled: ").append(isIdPInitiatedSLOEnabled());
		builder.append("\nIdP-Initiated MNI enabled: ").append(isIdPInitiatedMNIEnabled());
		builder.append("\nSP-Initiated SSO enabled: ").append(isSPInitiatedSSOEnabled());
		builder.append("\nSP-Initiated SLO enabled: ").append(isSPInitiatedSLOEnabled());
		builder.append("\nSP-Initiated MNI enabled: ").append(isSPInitiatedMNIEnabled());
		builder.append("\nDisplay SAML2 error page enabled: ").append(isDisplaySAML2ErrorPageEnabled());
		builder.append("\nAdd SessionNotOnOrAfter: ").append(isToAddSessionNotOnOrAfter());
		builder.append("\n");
		return builder.toString();
	}

	@Override
	public boolean isIdPInitiatedSLOEnabled() {
		// The IdP and SP SSO and SLO flags fall back to "true" and are enabled when unset.
		return Boolean.parseBoolean(readProperty(KEY_IDP_INITIATED_SLO_ENABLED, "true"));
	}

	@Override
	public boolean isIdPInitiatedSSOEnabled() {
		return Boolean.parseBoolean(readProperty(KEY_IDP_INITIATED_SSO_ENABLED, "true"));
	}

	@Override
	public boolean isSPInitiatedSLOEnabled() {
		return Boolean.parseBoolean(readProperty(KEY_SP_INITIATED_SLO_ENABLED, "true"));
	}

	@Override
	public boolean isSPInitiatedSSOEnabled() {
		return Boolean.parseBoolean(readProperty(KEY_SP_INITIATED_SSO_ENABLED, "true"));
	}

	@Override
	public boolean isIdPInitiatedMNIEnabled() {
		// The MNI flags use the one-argument readProperty, so they parse null and are disabled
		// when unset.
		return Boolean.parseBoolean(readProperty(KEY_IDP_INITIATED_MNI_ENABLED));
	}

	@Override
	public boolean isSPInitiatedMNIEnabled() {
		return Boolean.parseBoolean(readProperty(KEY_SP_INITIATED_MNI_ENABLED));
	}

	@Override
	public boolean isDisplaySAML2ErrorPageEnabled() {
		// Enabled by default through the "true" fallback, unlike the SessionNotOnOrAfter flag
		// below, which is off when unset.
		return Boolean.parseBoolean(readProperty(KEY_DISPLAY_SAML2_ERROR_PAGE_ENABLED, "true"));
	}

	@Override
	public boolean isToAddSessionNotOnOrAfter() {
		return Boolean.parseBoolean(readProperty(KEY_ADD_SESSION_NOT_ON_OR_AFTER));
	}

    @Override
    public SAML2RedirectApplicationConfiguration getRedirectApplicationConfiguration() {
        // Redirect application settings are taken from the local provider and not from the idp
        // sheet.
        return localProvider.getRedirectApplicationConfiguration();
    }

}
