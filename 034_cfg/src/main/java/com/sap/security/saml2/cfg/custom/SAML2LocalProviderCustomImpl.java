/*
 * Extends SAML2ProviderCustomImpl, which checks the name and holds the certificates, with the two
 * private keys taken at construction. Each read method returns a stored key, a constant, null,
 * false or an empty list, so one instance answers the same way on every call. Callers get null for
 * views, key pair names, policies, metadata settings and lookups by name or alias, and must handle
 * it.
 */
package com.sap.security.saml2.cfg.custom;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2BackChannelSecurityPolicy;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgUMEAttribute;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2MetadataSettings;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalProvider;

import java.security.PrivateKey;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Base of the custom local providers: the keys are given through the constructor; the other
 * settings are the defaults of {@link SAML2ConfigurationCustomConstants}. There is no keystore
 * view, no sub configuration and nothing to modify.
 */
public abstract class SAML2LocalProviderCustomImpl extends SAML2ProviderCustomImpl implements SAML2LocalProvider {

    /**
     * An immutable shared set; adding to it throws UnsupportedOperationException.
     */
    protected static final Set<String> EMPTY_SET = Collections.emptySet();

    private final PrivateKey signingKey;
    private final PrivateKey decryptionKey;

    /**
     * @param name
     *            the mandatory provider name.
     * @param signingKey
     *            the key the provider signs with.
     * @param decryptionKey
     *            the key the provider decrypts with; may be null.
     */
    public SAML2LocalProviderCustomImpl(String name, PrivateKey signingKey, PrivateKey decryptionKey)
        throws IllegalArgumentException {
        // The super constructor throws IllegalArgumentException for a null or empty name, before
        // any key is stored.
        super(name);
        // Neither key is checked, so a null passed here comes back unchanged from the getters.
        this.signingKey = signingKey;
        this.decryptionKey = decryptionKey;
    }

    @Override
    public PrivateKey getPrivateKeyForSignature() throws SAML2ConfigurationException {
        // Returns the key given as signingKey and never throws here, despite the declared
        // exception.
        return signingKey;
    }

    @Override
    public PrivateKey getPrivateKeyForEncryption() throws SAML2ConfigurationException {
        // Returns the key passed as decryptionKey, which may be null.
        return decryptionKey;
    }

    @Override
    public String getKeyStoreViewName() {
        // The keys are held in memory rather than read from a keystore, so there is no view to
        // name.
        return null;
    }

    @Override
    public String getTrustedCAsViewName() {
        return null;
    }

    @Override
    public String getSigningKeyPairName() {
        // The key pairs are given directly, not looked up by name, so there is no pair name to
        // return.
        return null;
    }

    @Override
    public String getEncryptionKeyPairName() {
        return null;
    }

    @Override
    public boolean isToIncludeCertInSignature() {
        return SAML2ConfigurationCustomConstants.DEFAULT_IS_TO_INCLUDE_CERTIFICATE_IN_XML_SIGNATURE;
    }

    @Override
    public boolean isToSignMetadata() {
        return SAML2ConfigurationCustomConstants.DEFAULT_IS_TO_SIGN_METADATA;
    }

    @Override
    public boolean issueSAPLogonTickets() {
        // A fixed false: this provider never issues logon tickets, whatever the subclass.
        return false;
    }

    @Override
    public SAML2BackChannelSecurityPolicy getBackChannelSecurityPolicy() {
        // Null rather than a default policy object, so callers must check before use.
        return null;
    }

    @Override
    public SAML2MetadataSettings getMetadataSettings() {
        return null;
    }

    @Override
    public int getClockSkewToleranceInSeconds() {
        return SAML2ConfigurationCustomConstants.DEFAULT_CLOCK_SKEW;
    }

    @Override
    public String getArtifactResolutionLocationHardCoded() {
        // The relative artifact resolution path from the constants class, the same for every
        // instance.
        return SAML2ConfigurationCustomConstants.ARTIFACT_RESOLUTION_RELATIVE_LOCATION;
    }

    @Override
    public Set<SAML2Binding> getArtifactResolutionSupportedBindings() {
        return SAML2ConfigurationCustomConstants.SUPPORTED_BINDINGS_ARTIFACT_RESOLUTION;
    }

    @Override
    public int getArtifactValidityPeriodInSeconds() {
        return SAML2ConfigurationCustomConstants.DEFAULT_ARTIFACT_VALIDITY_PERIOD;
    }

    @Override
    public boolean isPlainHTTPConnectionsEnabled() {
        return SAML2ConfigurationCustomConstants.DEFAULT_IS_PLAIN_HTTP_CONNECTIONS_ENABLED;
    }

    @Override
    public String getCustomLogonPageAlias() {
        return null;
    }

    @Override
    public int getIssueInstantValidityNotBeforeInMinutes() {
        return SAML2ConfigurationCustomConstants.DEFAULT_ISSUE_INSTANT_VALIDITY_NOT_BEFORE;
    }

    @Override
    public int getIssueInstantValidityNotAfterInMinutes() {
        return SAML2ConfigurationCustomConstants.DEFAULT_ISSUE_INSTANT_VALIDITY_NOT_AFTER;
    }

    @Override
    public Collection<SAML2CfgAuthenticationContext> getAuthenticationContexts() {
        // An immutable empty list, so the lookups by name and alias below agree with it by
        // returning null.
        return Collections.emptyList();
    }

    @Override
    public SAML2CfgAuthenticationContext getAuthenticationContextByName(String name) {
        return null;
    }

    @Override
    public SAML2CfgAuthenticationContext getAuthenticationContextByAlias(String alias) {
        return null;
    }

    @Override
    public Collection<SAML2CfgUMEAttribute> getUMEAttributes() {
        // Empty and immutable, in line with the null result of getUMEAttributeByAlias.
        return Collections.emptyList();
    }

    @Override
    public SAML2CfgUMEAttribute getUMEAttributeByAlias(String alias) {
        return null;
    }

    /**
     * A custom provider is not stored, so it cannot be modified.
     */
    @Override
    public SAML2ModifiableLocalProvider getModifiableLocalProvider() throws SAML2ConfigurationException {
        // Callers must check for null before trying to write settings.
        return null;
    }
}
