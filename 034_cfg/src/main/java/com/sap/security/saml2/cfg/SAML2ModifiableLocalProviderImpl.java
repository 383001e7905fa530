/*
 * Collects edits to a local SAML2 provider's "common" property sheet and its sub-configurations,
 * then saves them in writeProvider. Plain settings go straight to the base class through
 * setProperty. The back channel policy, metadata settings, authentication contexts, UME attributes
 * and redirect configuration are only held in fields, and are written after the base sheet. The
 * constructor records the originator's keystore views, contexts and attributes before any setter
 * runs. writeProvider compares against that record to decide whether to grant keystore permissions
 * and whether to keep or replace stored contexts and attributes. All setters must run before
 * writeProvider, which returns the provider rebuilt by updateOriginator.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgUMEAttribute;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.write.SAML2BackChannelSecurityPolicySetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2CfgAuthenticationContextSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2CfgUMEAttributeSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2MetadataSettingsSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalProvider;
import com.sap.security.saml2.cfg.interfaces.write.SAML2RedirectApplicationConfigurationSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2ModifiableLocalProviderImpl extends SAML2ModifiableProviderBase implements SAML2ModifiableLocalProvider {
    private static final Logger logger = LoggerFactory.getLogger(SAML2ModifiableLocalProviderImpl.class);

    /**
     * These sub-configuration holders stay null until their setter is called. writeProvider writes
     * each one only when it is non-null, so a part that was never set keeps its stored content.
     */
    private SAML2BackChannelSecurityPolicyImpl backChannelSecurity;
    private SAML2MetadataSettingsImpl metadataSettings;
    /**
     * Null means no contexts were supplied. A non-null collection, even an empty one, makes
     * writeProvider clear the stored contexts and rewrite them.
     */
    private Collection<SAML2CfgAuthenticationContextSetter> authnContexts;
    /**
     * Unlike authnContexts, both a null and an empty collection count as not supplied here. Only a
     * non-empty collection replaces the stored attributes.
     */
    private Collection<SAML2CfgUMEAttributeSetter> umeAttributes;
    /**
     * Taken from the originator in the constructor. writeProvider compares it with
     * newKeystoreViewName so that permissions are granted only for a view that actually changed.
     */
    private String originalKeystoreViewName;
    private String newKeystoreViewName;/** save new value of keystore view (if provided) to check if permissions should be granted to this view*/

    private String originalTrustedCAsViewName;
    private String newTrustedCAsViewName;/** save new value of trusted CAs view (if provided) to check if permissions should be granted to this view*/
    /**
     * Kept so writeProvider can log the provider's state before the change.
     */
    private SAML2LocalProvider originator;
    private Collection<SAML2CfgAuthenticationContext> originalAuthnContexts;
    private Collection<SAML2CfgUMEAttribute> originalUMEAttributes;

    private SAML2RedirectApplicationConfigurationImpl redirectApplicationConfiguration;

    /**
     * The sheet name "common" selects the property sheet this instance edits. The snapshots below
     * are taken before any setter runs, so they reflect what is stored, not pending edits.
     */
    SAML2ModifiableLocalProviderImpl(SAML2LocalProviderImpl originator) throws SAML2ConfigurationException {
        super(originator.getCfgPath(), "common", originator);
        this.originalKeystoreViewName = originator.getKeyStoreViewName();/** save original value of keystore view to check if permissions should be granted to this view*/
        this.originalTrustedCAsViewName = originator.getTrustedCAsViewName();
        this.originalAuthnContexts = originator.getAuthenticationContexts();
        this.originalUMEAttributes = originator.getUMEAttributes();
        this.originator = originator;
        // Attaches PROPERTY_COMMENTS as the help text stored with the sheet. It is a static
        // constant, so it is already set when the constructor runs.
        setPropertySheetComments(PROPERTY_COMMENTS);
    }

    /**
     * Help text listing the sheet's main properties. Several setters below write keys it does not
     * mention, such as "trusted_ca_view" or "artifact_validity".
     */
    private static final String PROPERTY_COMMENTS = "Property sheet \"common\" contains the common settings for SAML2 Service and Identity Providers (like provider name, keystore, signing and encryption keys, etc.)." +
        "\n" +
        " " +
        "\n" +
        "Possible properties are:" +
        "\n" +
        "  \"name\" - contains the name of this Local Provider" +
        "\n" +
        "  \"keystore_view\" - contains the keystore, where the keys and certificates are stored" +
        "\n" +
        "  \"signing_keypair\" - contains the alias of the keypair, which will be used to sign the issued SAML2 tokens" +
        "\n" +
        "  \"encryption_keypair\" - contains the alias of the keypair, which will be used to encrypt the issued SAML2 tokens" +
        "\n" +
        "  \"include_cert_in_signature\" - specify, whether to include the certificate in the signatures of the issued SAML2 token. Possible values are \"true\" or \"false\". By default is \"false\"" +
        "\n" +
        "  \"sign_metadata\" - specify, whether to sign the issued SAML2 metadata. Possible values are \"true\" or \"false\". By default is \"false\"" +
        "\n" +
        "  \"plain_http_enabled\" - specify, whether HTTP communication is allowed. Possible values are \"true\" or \"false\". By default is \"false\", which means that only HTTPS is allowed." +
        "\n" +
        "  \"clock_skew_tolerance\" - specify clock skew in seconds, which will be used in all time checks." +
        "\n" +
        "  \"issue_instant_not_before\" - specify the maximum minutes before the current time, when received SAML2 token is considered as valid. The check is based on token's \"IssueInstant\" timestamp." +
        "\n" +
        "  \"issue_instant_not_after\" - specify the maximum minutes after the current time, when received SAML2 token is considered as valid. The check is based on token's \"IssueInstant\" timestamp." +
        "\n" +
        "  " +
        "\n" +
        "Example content:" +
        "\n" +
        "  name=idp.provider.example" +
        "\n" +
        "  plain_http_enabled=true" +
        "\n" +
        "  sign_metadata=true" +
        "\n" +
        "  keystore_view=saml2.jks" +
        "\n" +
        "  signing_keypair=idp.provider.example" +
        "\n" +
        "  encryption_keypair=idp.provider.example"
        ;


    /**
     * Order matters. Names and aliases are validated first, so bad input throws before anything is
     * written. The base sheet is written next, then each sub-configuration, then keystore
     * permissions, and finally the originator is refreshed. Nothing here undoes earlier writes if
     * a later step throws.
     */
    @Override
    public SAML2LocalProviderImpl writeProvider() throws SAML2ConfigurationException {
        checkAuthnContexts(authnContexts);
        checkUMEAttributes(umeAttributes);
        // Captured before super.writeProvider so the log line shows the state before this edit.
        String changeLogOldValue = originator.toString();
        super.writeProvider();
        if (backChannelSecurity != null) {
            try {
                backChannelSecurity.createAndWriteConfiguration(this);
            }
            catch (CfgStorageException e) {
                throw new SAML2ConfigurationException("Could not write back channel security policy", e);
            }
        }
        if (metadataSettings != null) {
            try {
                metadataSettings.createAndWriteConfiguration(this);
            }
            catch (CfgStorageException e) {
                throw new SAML2ConfigurationException("Could not write metadata settings", e);
            }
        }

        try {
            // Starts from the standard contexts, keyed by name. A supplied context with the same
            // name as a standard one overwrites it, so each name is written once. If the caller
            // passes two contexts named "X", the later one in iteration order wins. When
            // authnContexts is null and stored contexts already exist, nothing is written and they
            // stay as they are. When none existed before, only the standard set is written.
            Map<String, SAML2CfgAuthenticationContextSetter> authnContextsForWriting = CfgUtils.obtainStandardSAML2AuthenticationContexts();
            // Any supplied collection, even an empty one, deletes the stored
            // "authentication_contexts" sub-configuration first. The standard set plus the
            // supplied contexts is then written.
            if (authnContexts != null) {
                //delete old authn contexts, configured in cfg
                deleteSubConfiguration("authentication_contexts");
                //replace old values of authn contexts, configured in cfg by new ones.
                for (SAML2CfgAuthenticationContextSetter authenticationContextSetter : authnContexts) {
                    if (authenticationContextSetter != null) {
                        // Entries must be SAML2CfgAuthenticationContextImpl. Any other
                        // implementation of the setter interface fails this cast with
                        // ClassCastException.
                        SAML2CfgAuthenticationContextImpl authnContext = (SAML2CfgAuthenticationContextImpl) authenticationContextSetter;
                        String name = authnContext.getName();
                        authnContextsForWriting.put(name, authnContext);
                    }
                }
                //write new contexts to cfg
                for (SAML2CfgAuthenticationContextSetter authenticationContextSetter : authnContextsForWriting.values()) {
                    if (authenticationContextSetter != null) {
                        SAML2CfgAuthenticationContextImpl authnContext = (SAML2CfgAuthenticationContextImpl) authenticationContextSetter;
                        authnContext.createAndWriteConfiguration(this, "authentication_contexts");
                    }
                }
            }
            else if ((originalAuthnContexts == null) || originalAuthnContexts.isEmpty()) {
                //authn contexts were not configured and will not be deleted if nothing was provided to configure them
                for (SAML2CfgAuthenticationContextSetter authenticationContextSetter : authnContextsForWriting.values()) {
                    if (authenticationContextSetter != null) {
                        SAML2CfgAuthenticationContextImpl authnContext = (SAML2CfgAuthenticationContextImpl) authenticationContextSetter;
                        authnContext.createAndWriteConfiguration(this, "authentication_contexts");
                    }
                }
            }
        }
        catch (CfgStorageException e) {
            throw new SAML2ConfigurationException("Could not write authentication contexts", e);
        }

        // The old "redirect_sites" sub-configuration is deleted before the new one is written, so
        // sites missing from the new configuration do not survive.
        if (redirectApplicationConfiguration != null) {
            try {
                // First delete old configuration
                deleteSubConfiguration("redirect_sites");
                // Now write new one
                redirectApplicationConfiguration.createAndWriteConfiguration(this);
            }
            catch (CfgStorageException e) {
                throw new SAML2ConfigurationException("Could not write redirect application configuration", e);
            }
        }

        try {
            // Staying null means the stored "ume_attributes" sub-configuration is left untouched.
            // This is the case when nothing was supplied but attributes already exist.
            Map<String, SAML2CfgUMEAttributeSetter> umeAttributesForWriting = null;
            // A non-empty collection replaces the stored attributes outright. Entries are keyed by
            // alias, so of two attributes with the same alias, the later one in iteration order is
            // kept.
            if ((umeAttributes != null) && !umeAttributes.isEmpty()) {
                //write provided configuration instead of old cfg
                umeAttributesForWriting = new HashMap<String, SAML2CfgUMEAttributeSetter>();

                //replace old values of attributes, configured in cfg by new ones.
                for (SAML2CfgUMEAttributeSetter umeAttributeSetter : umeAttributes) {
                    if (umeAttributeSetter != null) {
                        SAML2CfgUMEAttributeImpl umeAttribute = (SAML2CfgUMEAttributeImpl) umeAttributeSetter;
                        // Attributes are keyed by alias, while authentication contexts above are
                        // keyed by name.
                        String alias = umeAttribute.getAlias();
                        umeAttributesForWriting.put(alias, umeAttribute);
                    }
                }
            }
            else if ((originalUMEAttributes == null) || originalUMEAttributes.isEmpty()) {
                //ume attrs were not configured and will not be deleted if nothing was provided to configure them
                umeAttributesForWriting = new HashMap<String, SAML2CfgUMEAttributeSetter>();
            }

            // Reached both when attributes were supplied and when nothing was supplied and none
            // existed before. In the second case, only the predefined attributes get written.
            if (umeAttributesForWriting != null) {
                //delete old attributes, configured in cfg
                deleteSubConfiguration("ume_attributes");

                Map<String, SAML2CfgUMEAttributeSetter> predefineAttributes = CfgUtils.obtainPredefinedSAML2UMEAttributes();
                // putAll runs after the supplied entries were added, so a predefined attribute
                // overwrites a supplied one with the same alias. Example: a supplied alias "A" is
                // replaced if the predefined map also has "A".
                umeAttributesForWriting.putAll(predefineAttributes);

                //write new ume attrs to cfg
                for (SAML2CfgUMEAttributeSetter umeAttributeSetter : umeAttributesForWriting.values()) {
                    if (umeAttributeSetter != null) {
                        SAML2CfgUMEAttributeImpl umeAttribute = (SAML2CfgUMEAttributeImpl) umeAttributeSetter;
                        umeAttribute.createAndWriteConfiguration(this, "ume_attributes");
                    }
                }
            }
        }
        catch (CfgStorageException e) {
            throw new SAML2ConfigurationException("Could not write ume attributes", e);
        }

        // Grants access only when a non-empty view name was set and it differs from the original.
        // Example: original "saml2.jks", set again to "saml2.jks", grants nothing. Set to
        // "other.jks", grants for "other.jks".
        if ((newKeystoreViewName != null) && (newKeystoreViewName.length() > 0) && (!newKeystoreViewName.equals(originalKeystoreViewName))) {
            SAML2KeystoreWrapper.getInstance().grantKeystorePermissions(newKeystoreViewName);
        }

        // Same rule as for the keystore view, applied to the trusted CAs view recorded by
        // setTrustedCAsViewName.
        if ((newTrustedCAsViewName != null) && (newTrustedCAsViewName.length() > 0) && (!newTrustedCAsViewName.equals(originalTrustedCAsViewName))) {
            SAML2KeystoreWrapper.getInstance().grantKeystorePermissions(newTrustedCAsViewName);
        }

        // updateOriginator supplies the provider object that reflects the written configuration.
        // This is what callers get back and what is logged as the new version.
        SAML2LocalProviderImpl result = (SAML2LocalProviderImpl)updateOriginator();
        logger.info("ASJ.saml20_cfg.001003#SAML2 local provider settings was changed. Old version: [{}], new version: [{}].", changeLogOldValue, result);
        return result;
    }

    /**
     * Passes a null collection. Otherwise it throws on the first context whose name or alias is
     * null or empty, before writeProvider has written anything.
     */
    private void checkAuthnContexts(Collection<SAML2CfgAuthenticationContextSetter> authnContexts) throws SAML2ConfigurationException {
        if (authnContexts != null) {
            for (SAML2CfgAuthenticationContextSetter authnContext : authnContexts) {
                SAML2CfgAuthenticationContextImpl authnContextImpl = (SAML2CfgAuthenticationContextImpl)authnContext;
                String name = authnContextImpl.getName();
                if (name == null || name.length() < 1) {
                    throw new SAML2ConfigurationException("Cannot write authentication context with empty name: " + name);
                }
                String alias = authnContextImpl.getAlias();
                if (alias == null || alias.length() < 1) {
                    throw new SAML2ConfigurationException("Cannot write authentication context with empty alias: " + alias);
                }
            }
        }
    }

    /**
     * Same check as checkAuthnContexts, applied to UME attributes: a null collection passes, and
     * the first attribute with a null or empty name or alias stops the write.
     */
    private void checkUMEAttributes(Collection<SAML2CfgUMEAttributeSetter> umeAttributes) throws SAML2ConfigurationException {
        if (umeAttributes != null) {
            for (SAML2CfgUMEAttributeSetter umeAttribute : umeAttributes) {
                SAML2CfgUMEAttributeImpl umeAttributeImpl = (SAML2CfgUMEAttributeImpl)umeAttribute;
                String name = umeAttributeImpl.getName();
                if (name == null || name.length() < 1) {
                    throw new SAML2ConfigurationException("Cannot write ume attribute with empty name: " + name);
                }
                String alias = umeAttributeImpl.getAlias();
                if (alias == null || alias.length() < 1) {
                    throw new SAML2ConfigurationException("Cannot write ume attribute with empty alias: " + alias);
                }
            }
        }
    }

    @Override
    public void setName(String name) {
        // The name goes through the base class's setProviderName rather than setProperty, unlike
        // the other settings here.
        setProviderName(name);
    }

    @Override
    public void setArtifactResolutionSupportedBindings(Set<SAML2Binding> bindings) {
        // The binding set is turned into a string array by CfgUtils and stored as one multi-valued
        // property.
        String[] bindingNames = CfgUtils.serializeSAML2Bindings(bindings);
        setProperty("supported_bindings_ars", bindingNames);
    }

    @Override
    public void setArtifactValidityPeriodInSeconds(int seconds) {
        setProperty("artifact_validity", seconds);
    }

    @Override
    public void setClockSkewToleranceInSeconds(int seconds) {
        setProperty("clock_skew_tolerance", seconds);
    }

    @Override
    public void setEncryptionKeyPairName(String keypair) {
        setProperty("encryption_keypair", keypair);
    }

    @Override
    public void setIsToIncludeCertInSignature(boolean isToIncludeCertInSignature) {
        setProperty("include_cert_in_signature", isToIncludeCertInSignature);
    }

    @Override
    public void setIsToSignMetadata(boolean isToSignMethadata) {
        setProperty("sign_metadata", isToSignMethadata);
    }
    
    public void setIsToUseSecondaryKeysForMetadata(Boolean isToUseSecondaryKeys) {
        setProperty("use_secondary_keys_for_metadata", isToUseSecondaryKeys);
    }

    @Override
    public void setKeyStoreViewName(String viewName) {
        // Besides storing the property, this records the name so writeProvider can grant
        // permissions on the new view.
        setProperty("keystore_view", viewName);
        this.newKeystoreViewName = viewName;
    }

    @Override
    public void setTrustedCAsViewName(String viewName) {
        // Recorded for the same permission check in writeProvider as the keystore view.
        setProperty("trusted_ca_view", viewName);
        this.newTrustedCAsViewName = viewName;
    }

    @Override
    public void setSigningKeyPairName(String keypair) {
        setProperty("signing_keypair", keypair);
    }
    
    public void setSecondarySigningKeyPairName(String keypair) {
        setProperty("secondary_signing_keypair", keypair);
    }

    @Override
    public void setIssueSAPLogonTickets(boolean isToIssue) {
        setProperty("issue_sap_logon_tickets", isToIssue);
    }

    @Override
    public void setBackChannelSecurityPolicy(SAML2BackChannelSecurityPolicySetter policy) {
        // Requires the SAML2BackChannelSecurityPolicyImpl class; any other implementation fails
        // the cast. Nothing is written until writeProvider.
        this.backChannelSecurity = (SAML2BackChannelSecurityPolicyImpl)policy;
    }

    @Override
    public void setMetadataSettings(SAML2MetadataSettingsSetter metadataSettings) {
        // Requires SAML2MetadataSettingsImpl; it is written only during writeProvider.
        this.metadataSettings = (SAML2MetadataSettingsImpl)metadataSettings;
    }

    @Override
    public void setAuthenticationContexts(Collection<SAML2CfgAuthenticationContextSetter> authnContexts) {
        // Keeps the caller's collection reference, so changes the caller makes to it before
        // writeProvider are what gets validated and written.
        this.authnContexts = authnContexts;
    }

    @Override
    public void setUMEAttributes(Collection<SAML2CfgUMEAttributeSetter> umeAttributes) {
        // Also keeps the caller's reference. A null or empty collection leaves stored attributes
        // alone unless none existed before.
        this.umeAttributes = umeAttributes;
    }

    @Override
    public void setPlainHTTPConnectionsEnabled(Boolean isEnabled) {
        setProperty("plain_http_enabled", isEnabled);
    }

    @Override
    public void setCustomLogonPageAlias(String alias) {
        setProperty("custom_logon_page_alias", alias);
    }

    @Override
    public void setIssueInstantValidityNotBeforeInMinutes(Integer notBefore) {
        setProperty("issue_instant_not_before", notBefore);
    }

    @Override
    public void setIssueInstantValidityNotAfterInMinutes(Integer notAfter) {
        setProperty("issue_instant_not_after", notAfter);
    }

    @Override
    public void setRedirectApplicationConfiguration(SAML2RedirectApplicationConfigurationSetter redirectApplicationConfiguration) {
        // Requires SAML2RedirectApplicationConfigurationImpl. When set, writeProvider deletes and
        // rewrites the redirect sites.
        this.redirectApplicationConfiguration = (SAML2RedirectApplicationConfigurationImpl) redirectApplicationConfiguration;
    }
}
