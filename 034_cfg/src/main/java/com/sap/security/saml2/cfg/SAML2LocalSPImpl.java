/*
 * Reads the local service provider's own SAML2 settings from the "sp" sheet under a configuration
 * path and combines them with the settings shared through a wrapped SAML2LocalProvider. Every key,
 * certificate, artifact, timing, authentication-context and attribute query is forwarded to that
 * provider unchanged. SP-specific values are read on each call through the base class helpers,
 * with their defaults given inline. The entrance-location mappings are built once and cached until
 * the base class calls cleanCachedObjects. Endpoint paths are fixed strings, and changes go
 * through a separate modifiable object that getModifiableLocalSP builds over this reader and its
 * path.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2IdPSelectionMode;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2BackChannelSecurityPolicy;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgUMEAttribute;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2MetadataSettings;
import com.sap.security.saml2.cfg.interfaces.read.SAML2RedirectApplicationConfiguration;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalProvider;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalSP;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class SAML2LocalSPImpl extends SAML2UpdateableProviderBase implements SAML2LocalSP {

	/**
	 * Sheet name passed to the base constructor, so every KEY_ constant below is looked up within
	 * the "sp" sheet of the given configuration path.
	 */
	protected static final String CFG_SHEET_NAME = "sp";

	/**
	 * Property keys inside the sp sheet; the stored text under each of the three
	 * supported_bindings keys is turned into a binding set by readSupportedBindings.
	 */
	protected static final String KEY_AFFILIATION = "affiliation";
	protected static final String KEY_ASSERTION_CONSUMER_SUPPORTED_BINDINGS = "supported_bindings_acs";
	protected static final String KEY_SINGLE_LOGOUT_SUPPORTED_BINDINGS = "supported_bindings_slo";
	protected static final String KEY_MANAGE_NAME_ID_SUPPORTED_BINDINGS = "supported_bindings_mni";
  protected static final String KEY_ASK_FOR_PREFERRED_IDP = "ask_for_preferred_idp";
  protected static final String KEY_IDP_SELECTION_MODE = "idp_selection_mode";
	protected static final String KEY_PROXY_COUNT = "proxy_count";
  protected static final String KEY_USE_INTERNAL_IDP_DISCOVERY_READ_SERVICE =
      "use_internal_cdc_read_service";
  protected static final String KEY_USE_EXTERNAL_IDP_DISCOVERY_READ_SERVICE =
      "use_external_cdc_read_service";
  protected static final String KEY_EXTERNAL_IDP_DISCOVERY_READ_SERVICE_URL =
      "external_cdc_read_service_url";
	protected static final String KEY_DEFAULT_ENTRANCE_LOCATION = "default_entrance_location";

  /**
   * Flow switches: the SSO and SLO ones are read with a "true" fallback and the two MNI ones
   * without one, so MNI flows are enabled only by an explicitly stored true.
   */
  protected static final String KEY_IDP_INITIATED_SSO_ENABLED = "idp_initiated_sso_enabled";
  protected static final String KEY_SP_INITIATED_SSO_ENABLED = "sp_initiated_sso_enabled";
  protected static final String KEY_IDP_INITIATED_SLO_ENABLED = "idp_initiated_slo_enabled";
  protected static final String KEY_SP_INITIATED_SLO_ENABLED = "sp_initiated_slo_enabled";
  protected static final String KEY_IDP_INITIATED_MNI_ENABLED = "idp_initiated_mni_enabled";
  protected static final String KEY_SP_INITIATED_MNI_ENABLED = "sp_initiated_mni_enabled";
  protected static final String KEY_RELAXATION_LEVEL = "relaxation_level";

	/**
	 * Shared local-provider settings; every accessor not backed by the sp sheet forwards to it,
	 * and this class keeps no keys or certificates of its own.
	 */
	private SAML2LocalProvider localProvider;

	/**
	 * Lazily built cache of the entrance location mappings, created by
	 * readEntranceLocationMappings and reset to null by cleanCachedObjects; both are synchronized
	 * on this instance.
	 */
	private SAML2EntranceLocationMappingsImpl entranceLocationMappings;

	/**
	 * Package-private, so instances are created within this package from the provider's
	 * configuration path and the provider whose shared settings are forwarded.
	 */
	SAML2LocalSPImpl(String cfgPath, SAML2LocalProvider localProvider) {
		super(cfgPath, CFG_SHEET_NAME);
		this.localProvider = localProvider;
	}

	@Override
	public String getAffiliation() {
		return readProperty(KEY_AFFILIATION);
	}

	@Override
	public String getAssertionConsumerLocationHardCoded() {
		// Endpoint paths are constants and are not read from the sp sheet; only the binding sets
		// for each endpoint can be configured.
		return "/saml2/sp/acs";
	}

	@Override
	public int getDomainRelaxLevel() {
		// The stored relaxation level is parsed as an int, with -1 passed to readIntProperty as
		// the fallback.
		return readIntProperty(KEY_RELAXATION_LEVEL, -1);
	}

	@Override
	public Set<SAML2Binding> getAssertionConsumerSupportedBindings() {
		return readSupportedBindings(KEY_ASSERTION_CONSUMER_SUPPORTED_BINDINGS);
	}

	@Override
	public String getSingleLogoutLocationHardCoded() {
		return "/saml2/sp/slo";
	}

	@Override
	public String getManageNameIDLocationHardCoded() {
		return "/saml2/sp/mni";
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
  public Integer getProxyCount() {
    return readIntProperty(KEY_PROXY_COUNT, 1);
  }

	@Override
  public SAML2IdPSelectionMode getIdPSelectionMode() {
	  // The ask_for_preferred_idp flag only chooses the fallback: true gives MANUAL, and false or
	  // absent gives AUTOMATIC; a value stored under idp_selection_mode is resolved by
	  // readIdPSelectionMode using that fallback.
	  SAML2IdPSelectionMode defaultSelectionMode =
            isToAskForPreferredIdP() ? SAML2IdPSelectionMode.MANUAL
                : SAML2IdPSelectionMode.AUTOMATIC;

	  return readIdPSelectionMode(KEY_IDP_SELECTION_MODE, defaultSelectionMode);
  }

	@Override
  public boolean isToUseInternalIdPDiscoveryReadService() {
    // Boolean.parseBoolean yields true only for the text "true" in any case, so a missing or
    // malformed value reads as false.
    return Boolean.parseBoolean(readProperty(KEY_USE_INTERNAL_IDP_DISCOVERY_READ_SERVICE));
  }

	@Override
  public boolean isToUseExternalIdPDiscoveryReadService() {
	  return Boolean.parseBoolean(readProperty(KEY_USE_EXTERNAL_IDP_DISCOVERY_READ_SERVICE));
  }

	@Override
  public String getExternalIdPDiscoveryReadServiceUrl() {
	  return readProperty(KEY_EXTERNAL_IDP_DISCOVERY_READ_SERVICE_URL);
  }

	@Override
	public String getDefaultEntranceLocation() {
		return readProperty(KEY_DEFAULT_ENTRANCE_LOCATION);
	}

	@Override
	public String getEntranceLocation(String key) {
		return readEntranceLocationMappings().getEntranceLocation(key);
	}

	@Override
	public Map<String, String> getEntranceLocations() {
		return readEntranceLocationMappings().getEntranceLocationMappings();
	}

	@Override
	public String getArtifactResolutionLocationHardCoded() {
		// Forwards to the shared local provider; this SP's sheet holds no artifact, key, timing or
		// metadata settings of its own.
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
	public Certificate getCertificateForEncryption() throws SAML2ConfigurationException {
		return localProvider.getCertificateForEncryption();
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
	public boolean issueSAPLogonTickets() {
		return localProvider.issueSAPLogonTickets();
	}

	@Override
  public synchronized SAML2BackChannelSecurityPolicy getBackChannelSecurityPolicy() {
    return localProvider.getBackChannelSecurityPolicy();
  }

	@Override
  public SAML2MetadataSettings getMetadataSettings() {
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
  public boolean isToAskForPreferredIdP() {
    // Read with an explicit "false" fallback; the result also decides the default IdP selection
    // mode in getIdPSelectionMode.
    return Boolean.parseBoolean(readProperty(KEY_ASK_FOR_PREFERRED_IDP, "false"));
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
  public SAML2ModifiableLocalSP getModifiableLocalSP() throws SAML2ConfigurationException {
	  return new SAML2ModifiableLocalSPImpl(getCfgPath(),this);
	}

	@Override
	protected synchronized void cleanCachedObjects() {
		entranceLocationMappings = null;
	}

	private synchronized SAML2EntranceLocationMappingsImpl readEntranceLocationMappings() {
		// Checked before the cache, so an already built mapping object is not returned after the
		// configuration has been deleted.
		if (isStateDeleted()) {
			throw new IllegalStateException("Configuration for SAML2 Provider is already deleted. Configuration path: " + getCfgPath());
		}
		if (entranceLocationMappings == null) {
			// Constructed with this object as its source and kept until cleanCachedObjects clears
			// it.
			entranceLocationMappings = new SAML2EntranceLocationMappingsImpl(this);
		}
		return entranceLocationMappings;
	}

	@Override
	public String toString() {
		// Each line reads its value again through the public accessors, so the text shows the
		// current stored state; getEntranceLocations is included, so calling this on a deleted
		// configuration throws IllegalStateException.
		StringBuilder builder = new StringBuilder();
		builder.append("\nSP cfg path: ").append(super.toString());
		builder.append("\n").append(localProvider);
		builder.append("\nAsk user for prefered IdP: ").append(isToAskForPreferredIdP());
    builder.append("\nIdP selection mode: ").append(getIdPSelectionMode());
    builder.append("\nUse internal IdP discovery read service: ").append(
        isToUseInternalIdPDiscoveryReadService());
    builder.append("\nUse external IdP discovery read service: ").append(
        isToUseExternalIdPDiscoveryReadService());
    builder.append("\nExternal IdP discovery read service url: ").append(
        getExternalIdPDiscoveryReadServiceUrl());
		builder.append("\nAffiliation: ").append(getAffiliation());
		builder.append("\nProxy Count: ").append(getProxyCount());
		builder.append("\nACS supported bindings: ").append(getAssertionConsumerSupportedBindings());
		builder.append("\nSLO supported bindings: ").append(getSingleLogoutSupportedBindings());
		builder.append("\nMNI supported bindings: ").append(getManageNameIDSupportedBindings());
		builder.append("\nDefault entrance location: ").append(getDefaultEntranceLocation());
		builder.append("\nEntrance location mappings: ").append(getEntranceLocations());
		builder.append("\nIdP-Initiated SSO enabled: ").append(isIdPInitiatedSSOEnabled());
    builder.append("\nIdP-Initiated SLO enabled: ").append(isIdPInitiatedSLOEnabled());
		builder.append("\nIdP-Initiated MNI enabled: ").append(isIdPInitiatedMNIEnabled());
    builder.append("\nSP-Initiated SSO enabled: ").append(isSPInitiatedSSOEnabled());
    builder.append("\nSP-Initiated SLO enabled: ").append(isSPInitiatedSLOEnabled());
    builder.append("\nSP-Initiated MNI enabled: ").append(isSPInitiatedMNIEnabled());
		builder.append("\n");
		return builder.toString();
	}

  @Override
  public boolean isIdPInitiatedSLOEnabled() {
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
    // No fallback here, unlike the SSO and SLO switches: the flag is false unless "true" is
    // stored.
    return Boolean.parseBoolean(readProperty(KEY_IDP_INITIATED_MNI_ENABLED));
  }

  @Override
  public boolean isSPInitiatedMNIEnabled() {
    return Boolean.parseBoolean(readProperty(KEY_SP_INITIATED_MNI_ENABLED));
  }

  @Override
  public SAML2RedirectApplicationConfiguration getRedirectApplicationConfiguration() {
	return localProvider.getRedirectApplicationConfiguration();
  }

  @Override
  public String getSingleLogoutSOAPBindingLocation() {
    // Fixed SOAP path for logout, kept separate from the /saml2/sp/slo path returned by
    // getSingleLogoutLocationHardCoded.
    return "/soap/saml2/sp/slo";
  }
}
