/*
 * Extends SAML2ModifiableProvider with what a local provider holds. This includes its name,
 * keystore and trusted CA view names, named key pairs for signing and encryption, timing and
 * signing options, and nested setters for back-channel policy, metadata, authentication contexts,
 * UME attributes and redirect application configuration. writeProvider narrows the return type to
 * SAML2LocalProvider.
 */
package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;

import java.util.Collection;
import java.util.Set;

/**
 * class for writing SAML2 Local Provider into the configuration<br>
 */
public interface SAML2ModifiableLocalProvider extends SAML2ModifiableProvider
{
    void setName(String name);

    void setKeyStoreViewName(String keyStoreViewName);

    void setTrustedCAsViewName(String trustedCertsViewName);

    void setSigningKeyPairName(String signingKeyPairName);

    void setEncryptionKeyPairName(String encryptionKeyPairName);

    void setIsToIncludeCertInSignature(boolean isToIncludeCertInSignature);

    void setIsToSignMetadata(boolean isToSignMetadata);

    /**
     * Clock skew tolerance is a primitive int in seconds, so it always has a value.
     */
    void setClockSkewToleranceInSeconds(int clockSkewToleranceInSeconds);

    void setArtifactResolutionSupportedBindings(Set<SAML2Binding> artifactResolutionSupportedBindings);

    void setArtifactValidityPeriodInSeconds(int artifactValidityPeriodInSeconds);

    void setIssueSAPLogonTickets(boolean issueSAPLogonTickets);

    /**
     * The SAML2BackChannelSecurityPolicySetter passed here carries four primitive booleans: HTTPS
     * required, authentication enabled, and basic and client certificate authentication accepted.
     */
    void setBackChannelSecurityPolicy(SAML2BackChannelSecurityPolicySetter backChannelSecurityPolicy);

    void setMetadataSettings(SAML2MetadataSettingsSetter metadataSettings);

    void setAuthenticationContexts(Collection<SAML2CfgAuthenticationContextSetter> authnContexts);

    void setUMEAttributes(Collection<SAML2CfgUMEAttributeSetter> umeAttributes);

    void setPlainHTTPConnectionsEnabled(Boolean plainHTTPConnectionsEnabled);

    void setCustomLogonPageAlias(String customLogonPageAlias);

    /**
     * These issue instant bounds are Integer and may be null, whereas the assertion validity
     * bounds in SAML2ModifiableLocalIdP are int.
     */
    void setIssueInstantValidityNotBeforeInMinutes(Integer issueInstantValidityNotBeforeInMinutes);

    void setIssueInstantValidityNotAfterInMinutes(Integer issueInstantValidityNotAfterInMinutes);
    
    void setRedirectApplicationConfiguration(SAML2RedirectApplicationConfigurationSetter redirectApplicationCfg);

    SAML2LocalProvider writeProvider() throws SAML2ConfigurationException;
}
