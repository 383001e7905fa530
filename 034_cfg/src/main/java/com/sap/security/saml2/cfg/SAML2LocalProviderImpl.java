/*
 * Serves the local provider's common settings through getters that each pass a fixed property key,
 * and sometimes a default, to the base class readers, so simple values are read again on every
 * call. Key material is fetched from the keystore wrapper using the configured keystore view and
 * the signing or encryption key pair name. Sub configurations are built lazily under the object's
 * lock, cached in fields and dropped by cleanCachedObjects, so the next request rebuilds them from
 * storage. The cached accessors call checkNotDeleted first; the plain property getters do not.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2BackChannelSecurityPolicy;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgUMEAttribute;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2MetadataSettings;
import com.sap.security.saml2.cfg.interfaces.read.SAML2RedirectApplicationConfiguration;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalProvider;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgConstants;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings common to the local Service and Identity Provider, read from the property sheet
 * "common" (name, keystore view and key pairs, signing and HTTP options, time tolerances) and its
 * sub configurations (back channel security, metadata settings, authentication contexts, UME
 * attributes, redirect sites). Written through {@link SAML2ModifiableLocalProviderImpl}.
 */
public class SAML2LocalProviderImpl extends SAML2UpdateableProviderBase implements SAML2LocalProvider {

	private static final Logger logger = LoggerFactory.getLogger(SAML2LocalProviderImpl.class);

	/**
	 * Sheet name passed to the base constructor together with the provider's configuration path.
	 */
	protected static final String CFG_SHEET_NAME = "common";
	protected static final String CFG_SUB_PATH_AUTHN_CONTEXTS = "authentication_contexts";
	protected static final String CFG_SUB_PATH_UME_ATTRIBUTES = "ume_attributes";

	/**
	 * Property names inside the sheet; the modifiable counterpart relies on these same names, so
	 * renaming one separates reads from writes.
	 */
	protected static final String KEY_KEYSTORE_VIEW = "keystore_view";
	protected static final String KEY_TRUSTED_CA_VIEW = "trusted_ca_view";
	protected static final String KEY_SIGNING_KEYPAIR = "signing_keypair";
	protected static final String KEY_ENCRYPTION_KEYPAIR = "encryption_keypair";
	protected static final String KEY_INCLUDE_CERT_IN_SIGNATURE = "include_cert_in_signature";
	protected static final String KEY_SIGN_METADATA = "sign_metadata";
	protected static final String KEY_ISSUE_SAP_LOGON_TICKETS = "issue_sap_logon_tickets";
	protected static final String KEY_CLOCK_SKEW_TOLERANCE = "clock_skew_tolerance";
	protected static final String KEY_ARTIFACT_VALIDITY = "artifact_validity";
	protected static final String KEY_SUPPORTED_BINDINGS_ARS = "supported_bindings_ars";
	protected static final String KEY_PLAIN_HTTP_ENABLED = "plain_http_enabled";
	protected static final String KEY_CUSTOM_LOGON_PAGE_ALIAS = "custom_logon_page_alias";
	protected static final String KEY_ISSUE_INSTANT_NOT_BEFORE = "issue_instant_not_before";
	protected static final String KEY_ISSUE_INSTANT_NOT_AFTER = "issue_instant_not_after";

	/**
	 * Lazy caches: each stays null until first requested and is reset to null by
	 * cleanCachedObjects.
	 */
	private SAML2BackChannelSecurityPolicy backChannelSecurityPolicy;
	private SAML2MetadataSettings metadataSettings;
	private SAML2RedirectApplicationConfiguration redirectApplicationConfiguration;
	private Map<String, SAML2CfgAuthenticationContext> authnContextsByName;
	private Map<String, SAML2CfgUMEAttribute> umeAttributesByAlias;

	/**
	 * @param cfgPath
	 *            the path of the local provider's common settings
	 */
	SAML2LocalProviderImpl(String cfgPath) {
		super(cfgPath, CFG_SHEET_NAME);
	}

	@Override
	public String getKeyStoreViewName() {
		return readProperty(KEY_KEYSTORE_VIEW);
	}

	@Override
	public String getTrustedCAsViewName() {
		return readProperty(KEY_TRUSTED_CA_VIEW, CfgConstants.DEFAULT_TRUSTED_CA_VIEW_NAME);
	}

	@Override
	public String getSigningKeyPairName() {
		return readProperty(KEY_SIGNING_KEYPAIR);
	}

	@Override
	public String getEncryptionKeyPairName() {
		return readProperty(KEY_ENCRYPTION_KEYPAIR);
	}

	@Override
	public boolean isToIncludeCertInSignature() {
		// Boolean.parseBoolean gives true only for "true" in any letter case; a missing value,
		// "yes" or "1" all give false.
		return Boolean.parseBoolean(readProperty(KEY_INCLUDE_CERT_IN_SIGNATURE));
	}

	@Override
	public boolean isToSignMetadata() {
		return Boolean.parseBoolean(readProperty(KEY_SIGN_METADATA));
	}

	@Override
	public boolean issueSAPLogonTickets() {
		return Boolean.parseBoolean(readProperty(KEY_ISSUE_SAP_LOGON_TICKETS));
	}

	@Override
	public int getClockSkewToleranceInSeconds() {
		// The default constant is handed to the base reader along with the key.
		return readIntProperty(KEY_CLOCK_SKEW_TOLERANCE, CfgConstants.DEFAULT_CLOCK_SKEW);
	}

	@Override
	public String getArtifactResolutionLocationHardCoded() {
		// Fixed constant that is not read from the sheet, so configuration cannot change it.
		return CfgConstants.ARTIFACT_RESOLUTION_RELATIVE_LOCATION;
	}

	@Override
	public Set<SAML2Binding> getArtifactResolutionSupportedBindings() {
		return readSupportedBindings(KEY_SUPPORTED_BINDINGS_ARS);
	}

	@Override
	public int getArtifactValidityPeriodInSeconds() {
		return readIntProperty(KEY_ARTIFACT_VALIDITY, CfgConstants.DEFAULT_ARTIFACT_VALIDITY_PERIOD);
	}

	/**
	 * A missing value means plain HTTP is not allowed: only HTTPS.
	 */
	@Override
	public boolean isPlainHTTPConnectionsEnabled() {
		return Boolean.parseBoolean(readProperty(KEY_PLAIN_HTTP_ENABLED, "false"));
	}

	@Override
	public String getCustomLogonPageAlias() {
		return readProperty(KEY_CUSTOM_LOGON_PAGE_ALIAS);
	}

	@Override
	public int getIssueInstantValidityNotBeforeInMinutes() {
		return readIntProperty(KEY_ISSUE_INSTANT_NOT_BEFORE, CfgConstants.DEFAULT_ISSUE_INSTANT_VALIDITY_NOT_BEFORE);
	}

	@Override
	public int getIssueInstantValidityNotAfterInMinutes() {
		return readIntProperty(KEY_ISSUE_INSTANT_NOT_AFTER, CfgConstants.DEFAULT_ISSUE_INSTANT_VALIDITY_NOT_AFTER);
	}

	@Override
	public PrivateKey getPrivateKeyForSignature() throws SAML2ConfigurationException {
		// The key pair name is read on every call, so a changed property takes effect on the next
		// call without a cache reset.
		return readPrivateKey(getSigningKeyPairName());
	}

	@Override
	public PrivateKey getPrivateKeyForEncryption() throws SAML2ConfigurationException {
		return readPrivateKey(getEncryptionKeyPairName());
	}

	@Override
	public Certificate getCertificateForSignature() throws SAML2ConfigurationException {
		return readCertificate(getSigningKeyPairName());
	}

	@Override
	public Certificate getCertificateForEncryption() throws SAML2ConfigurationException {
		return readCertificate(getEncryptionKeyPairName());
	}

	/**
	 * Returns null when no encryption certificate is configured.
	 */
	@Override
	public PublicKey getPublicKeyForEncryption() throws SAML2ConfigurationException {
		// The public key comes from the encryption certificate, not from a separate keystore
		// entry.
		Certificate cert = getCertificateForEncryption();
		return cert != null ? cert.getPublicKey() : null;
	}

	/**
	 * Configuration exceptions are rethrown unchanged so they are not wrapped twice; any other
	 * exception is wrapped with the entry and view names for diagnosis.
	 */
	private PrivateKey readPrivateKey(String entryName) throws SAML2ConfigurationException {
		String viewName = getKeyStoreViewName();
		try {
			return SAML2KeystoreWrapper.getInstance().getPrivateKey(viewName, entryName);
		} catch (SAML2ConfigurationException e) {
			throw e;
		} catch (Exception e) {
			throw new SAML2ConfigurationException("Could not read keystore entry: " + entryName + " from view: " + viewName, e);
		}
	}

	private Certificate readCertificate(String entryName) throws SAML2ConfigurationException {
		String viewName = getKeyStoreViewName();
		try {
			return SAML2KeystoreWrapper.getInstance().getCertificate(viewName, entryName);
		} catch (SAML2ConfigurationException e) {
			throw e;
		} catch (Exception e) {
			throw new SAML2ConfigurationException("Could not read keystore entry: " + entryName + " from view: " + viewName, e);
		}
	}

	@Override
	public synchronized SAML2BackChannelSecurityPolicy getBackChannelSecurityPolicy() {
		checkNotDeleted();
		// Created once and then reused; the synchronized method ensures that two concurrent
		// callers receive the same instance.
		if (backChannelSecurityPolicy == null) {
			backChannelSecurityPolicy = new SAML2BackChannelSecurityPolicyImpl(this);
		}
		return backChannelSecurityPolicy;
	}

	@Override
	public synchronized SAML2MetadataSettings getMetadataSettings() {
		checkNotDeleted();
		if (metadataSettings == null) {
			metadataSettings = new SAML2MetadataSettingsImpl(this);
		}
		return metadataSettings;
	}

	@Override
	public synchronized SAML2RedirectApplicationConfiguration getRedirectApplicationConfiguration() {
		checkNotDeleted();
		if (redirectApplicationConfiguration == null) {
			redirectApplicationConfiguration = new SAML2RedirectApplicationConfigurationImpl(this);
		}
		return redirectApplicationConfiguration;
	}

	@Override
	public Collection<SAML2CfgAuthenticationContext> getAuthenticationContexts() {
		// The unmodifiable view wraps the values of the map cached at this moment; after
		// cleanCachedObjects a new map is built, so a view obtained earlier keeps showing the old
		// contexts.
		return Collections.unmodifiableCollection(readAuthnContexts().values());
	}

	@Override
	public SAML2CfgAuthenticationContext getAuthenticationContextByName(String name) {
		return readAuthnContexts().get(name);
	}

	@Override
	public SAML2CfgAuthenticationContext getAuthenticationContextByAlias(String alias) {
		// A null alias returns null instead of failing on alias.equals.
		if (alias == null) {
			return null;
		}
		// Linear scan in sheet order, so if two contexts share an alias the first one wins.
		for (SAML2CfgAuthenticationContext context : readAuthnContexts().values()) {
			if (alias.equals(context.getAlias())) {
				return context;
			}
		}
		return null;
	}

	@Override
	public Collection<SAML2CfgUMEAttribute> getUMEAttributes() {
		return Collections.unmodifiableCollection(readUMEAttributes().values());
	}

	@Override
	public SAML2CfgUMEAttribute getUMEAttributeByAlias(String alias) {
		// Keyed by alias; attributes without an alias were left out when the map was built, so
		// they cannot be found here.
		return readUMEAttributes().get(alias);
	}

	/**
	 * @return the configured UME attribute with the given name and namespace, or null.
	 */
	public SAML2CfgUMEAttribute getUMEAttribute(String name, String namespace) {
		if (name == null) {
			return null;
		}
		for (SAML2CfgUMEAttribute attribute : readUMEAttributes().values()) {
			// Namespaces match only when both are null or both are equal; for example name "mail"
			// with a null namespace does not match an attribute whose namespace is set.
			if (name.equals(attribute.getName())
					&& (namespace == null ? attribute.getNamespace() == null : namespace.equals(attribute.getNamespace()))) {
				return attribute;
			}
		}
		return null;
	}

	@Override
	public SAML2ModifiableLocalProvider getModifiableLocalProvider() throws SAML2ConfigurationException {
		// A new modifiable wrapper is returned on every call, built over this provider.
		return new SAML2ModifiableLocalProviderImpl(this);
	}

	private synchronized Map<String, SAML2CfgAuthenticationContext> readAuthnContexts() {
		checkNotDeleted();
		if (authnContextsByName == null) {
			// LinkedHashMap keeps sheet order; if two sheets carry the same name, the later
			// context replaces the earlier value but keeps the earlier position, and contexts with
			// no name are skipped.
			Map<String, SAML2CfgAuthenticationContext> result = new LinkedHashMap<String, SAML2CfgAuthenticationContext>();
			for (String sheet : readSubSheets(CFG_SUB_PATH_AUTHN_CONTEXTS)) {
				SAML2CfgAuthenticationContextImpl context = new SAML2CfgAuthenticationContextImpl(this,
						CFG_SUB_PATH_AUTHN_CONTEXTS, sheet);
				if (context.getName() != null) {
					result.put(context.getName(), context);
				}
			}
			// The field is assigned only after the map is complete, so it never holds a partly
			// filled map.
			authnContextsByName = result;
		}
		return authnContextsByName;
	}

	private synchronized Map<String, SAML2CfgUMEAttribute> readUMEAttributes() {
		checkNotDeleted();
		if (umeAttributesByAlias == null) {
			Map<String, SAML2CfgUMEAttribute> result = new LinkedHashMap<String, SAML2CfgUMEAttribute>();
			for (String sheet : readSubSheets(CFG_SUB_PATH_UME_ATTRIBUTES)) {
				SAML2CfgUMEAttributeImpl attribute = new SAML2CfgUMEAttributeImpl(this, CFG_SUB_PATH_UME_ATTRIBUTES, sheet);
				if (attribute.getAlias() != null) {
					result.put(attribute.getAlias(), attribute);
				}
			}
			umeAttributesByAlias = result;
		}
		return umeAttributesByAlias;
	}

	/**
	 * A storage failure is logged and an empty collection returned; the callers then cache that
	 * empty result until cleanCachedObjects runs, so a transient failure hides all entries until
	 * the next reset.
	 */
	private Collection<String> readSubSheets(String subPath) {
		Collection<String> result = new ArrayList<String>();
		try {
			String[] sheets = getSubCfgPropertySheetNames(subPath);
			// A null array from storage is treated the same as having no sub sheets.
			if (sheets != null) {
				Collections.addAll(result, sheets);
			}
		} catch (CfgStorageException e) {
			// There are two placeholders and three arguments, so SLF4J logs the trailing exception
			// together with its stack trace.
			logger.error("Could not load the sub configuration {} of the local provider with path: {}", subPath, getCfgPath(), e);
		}
		return result;
	}

	/**
	 * Called by the cached accessors so that a deleted configuration does not serve objects cached
	 * from, or built over, its former state.
	 */
	private void checkNotDeleted() {
		if (isStateDeleted()) {
			throw new IllegalStateException("Configuration for SAML2 Provider is already deleted. Configuration path: "
					+ getCfgPath());
		}
	}

	@Override
	protected synchronized void cleanCachedObjects() {
		backChannelSecurityPolicy = null;
		metadataSettings = null;
		redirectApplicationConfiguration = null;
		authnContextsByName = null;
		umeAttributesByAlias = null;
	}

	@Override
	public String toString() {
		// Every part is read from the configuration when called, so the text reflects current
		// values rather than cached ones.
		return "Local provider: name: " + getName() + ", keystore view: " + getKeyStoreViewName() + ", signing key pair: "
				+ getSigningKeyPairName() + ", encryption key pair: " + getEncryptionKeyPairName() + ", plain HTTP enabled: "
				+ isPlainHTTPConnectionsEnabled() + ", cfg path: " + getCfgPath();
	}
}
