package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalProvider;

import java.security.PrivateKey;
import java.util.Collection;
import java.util.Set;

/**
 * SAML2 local provider.
 * <p/>
 * <p/>
 * Defined in SSOAPI.
 * 
 */
public interface SAML2LocalProvider extends SAML2Provider {
    /**
     * Return the <code>PrivateKey</code> for signature.
     * 
     * @return the <code>PrivateKey</code> for signature
     * @throws com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException if error in obtaining key
     */
    PrivateKey getPrivateKeyForSignature() throws SAML2ConfigurationException;

    /**
     * Return the <code>PrivateKey</code> for encryption.
     * 
     * @return the <code>PrivateKey</code> for encryption
     * @throws com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException if error in obtaining key
     */
    PrivateKey getPrivateKeyForEncryption() throws SAML2ConfigurationException;

    /**
     * Returns the product variable key store view name.
     * 
     * @return the product variable key store view name
     */
    String getKeyStoreViewName();

    /**
     * Returns the product variable trusted CAs view name.
     * 
     * @return the product variable trusted CAs view name
     */
    String getTrustedCAsViewName();

    /**
     * Returns the signature key pair name.
     * 
     * @return the signature key pair name
     */
    String getSigningKeyPairName();

    /**
     * Returns the encryption key pair name.
     * 
     * @return the encryption key pair name
     */
    String getEncryptionKeyPairName();

    /**
     * Returns whether to include certificate in signature.
     * 
     * @return whether to include certificate in signature
     */
    boolean isToIncludeCertInSignature();

    /**
     * Returns whether to sign metadata.
     * 
     * @return whether to sign metadata
     */
    boolean isToSignMetadata();

    /**
     * Returns if we should issue SAP logon tickets.
     * 
     * Returns true if we should issue SAP logon tickets.
     * 
     * @return whether to issue SAP logon tickets.
     */
    boolean issueSAPLogonTickets();

    /**
     * Returns the back channel security policy.
     * 
     * @return the back channel security policy
     */
    SAML2BackChannelSecurityPolicy getBackChannelSecurityPolicy();

    /**
     * Returns the metadata settings.
     * 
     * @return the metadata settings
     */
    SAML2MetadataSettings getMetadataSettings();

    /**
     * Returns the clock skew tolerance in seconds.
     * 
     * @return the clock skew tolerance in seconds.
     */
    int getClockSkewToleranceInSeconds();

    /**
     * Returns the artifact response location.
     * 
     * @return the artifact response location
     */
    String getArtifactResolutionLocationHardCoded();

    /**
     * Returns the supported artifact resolution bindings.
     * 
     * @return the supported artifact resolution bindings
     */
    Set<SAML2Binding> getArtifactResolutionSupportedBindings();

    /**
     * Returns the artifact validity period in seconds.
     * 
     * @return the artifact validity period in seconds
     */
    int getArtifactValidityPeriodInSeconds();

    /**
     * Returns whether HTTP is allowed when HTTPS is not required.
     * 
     * @return whether HTTP is allowed when HTTPS is not required.
     */
    boolean isPlainHTTPConnectionsEnabled();

    /**
     * Returns the custom logon page alias.
     * 
     * @return the custom logon page alias
     */
    String getCustomLogonPageAlias();

    /**
     * Returns the number of minutes the value of IssueInstant should be in the
     * past.
     * <p>
     * The issue_instant_nbf configuration value is converted into minutes.
     * </p>
     *
     * @return The number of minutes the value of IssueInstant should be in the
     *         past.
     */
    int getIssueInstantValidityNotBeforeInMinutes();

    /**
     * Returns the number of minutes the value of IssueInstant should be in the
     * future.
     * <p>
     * The issue_instant_naf configuration value is converted into minutes.
     * </p>
     *
     * @return The number of minutes the value of IssueInstant should be in the
     *         future.
     */
    int getIssueInstantValidityNotAfterInMinutes();

    /**
     * Returns the authentication contexts.
     * 
     * @return the authentication contexts
     */
    Collection<SAML2CfgAuthenticationContext> getAuthenticationContexts();

    /**
     * Returns the authentication context by name.
     * 
     * @param name the name
     * 
     * @return the authentication context by name
     */
    SAML2CfgAuthenticationContext getAuthenticationContextByName(String name);

    /**
     * Returns the authentication context by alias.
     * 
     * @param alias the alias
     * 
     * @return the authentication context by alias
     */
    SAML2CfgAuthenticationContext getAuthenticationContextByAlias(String alias);

    /**
     * Returns the UME attributes.
     * 
     * @return the UME attributes
     */
    Collection<SAML2CfgUMEAttribute> getUMEAttributes();

    /**
     * Returns the UME attribute by alias.
     * 
     * @param alias the alias
     * 
     * @return the UME attribute by alias
     */
    SAML2CfgUMEAttribute getUMEAttributeByAlias(String alias);

    /**
     * Returns the modifiable local provider.
     *
     * @return the modifiable local provider
     * @throws SAML2ConfigurationException if error in setting up
     */
    SAML2ModifiableLocalProvider getModifiableLocalProvider() throws SAML2ConfigurationException;

    /**
     * Returns the redirect application configuration.
     *
     * @return the redirect application configuration
     */
    SAML2RedirectApplicationConfiguration getRedirectApplicationConfiguration();
}
