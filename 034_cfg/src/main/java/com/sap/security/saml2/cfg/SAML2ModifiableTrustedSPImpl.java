/*
 * Gathers pending changes to one SAML2 trusted service provider configuration and writes them to
 * storage when writeProvider is called. An instance works in one of two modes: building a new
 * provider under a trusted-provider list (parent) or editing an existing provider (originator).
 * Simple settings go straight through the base class's setProperty under fixed keys. Endpoints and
 * name-ID format objects are only held in fields until writeProvider stores them after the base
 * write. Creation rejects a duplicate name and registers the new read view with the parent;
 * editing refreshes the originator and logs the old and new state.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2EndpointSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatKerberosTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatPersistentTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatTransientTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatWindowsSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatWindowsTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatX509TrustedSPSetter;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatEmailImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatEmailTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatKerberosTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatPersistentTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatTransientTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatUnspecifiedImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatUnspecifiedTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatWindowsImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatWindowsTrustedSPImpl;
import com.sap.security.saml2.cfg.nameidformat.SAML2NameIdFormatX509TrustedSPImpl;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Setter interfaces are satisfied by casting each argument to the concrete implementation class,
 * so any other implementation of those interfaces fails with ClassCastException at the setter
 * call.
 */
public class SAML2ModifiableTrustedSPImpl extends SAML2ModifiableProviderBase implements SAML2ModifiableTrustedSP {

    private static final Logger logger = LoggerFactory.getLogger(SAML2ModifiableTrustedSPImpl.class);

    /**
     * Null means the stored endpoints are left as they are; a non-null collection replaces the
     * whole stored endpoint list on write.
     */
    private Collection<SAML2EndpointSetter> endpoints;

    /**
     * Each name-ID format field holds either a general or a trusted-provider variant and is
     * written only when non-null; setting a format again replaces the earlier object, and these
     * fields are never cleared here.
     */
    private SAML2NameIdFormatEmailImpl nameIdFormatEmail;

    private SAML2NameIdFormatEmailTrustedSPImpl nameIdFormatEmailTrustedSP;

    private SAML2NameIdFormatUnspecifiedImpl nameIdFormatUnspecified;

    private SAML2NameIdFormatUnspecifiedTrustedSPImpl nameIdFormatUnspecifiedTrustedSP;

    private SAML2NameIdFormatTransientTrustedSPImpl nameIdFormatTransientTrustedSP;

    private SAML2NameIdFormatPersistentTrustedSPImpl nameIdFormatPersistentTrustedSP;

    private SAML2NameIdFormatKerberosTrustedSPImpl nameIdFormatKerberosTrustedSP;

    private SAML2NameIdFormatX509TrustedSPImpl nameIdFormatX509TrustedSP;

    private SAML2NameIdFormatWindowsImpl nameIdFormatWindows;

    private SAML2NameIdFormatWindowsTrustedSPImpl nameIdFormatWindowsTrustedSP;

    /**
     * True only when built through the parent constructor; writeProvider uses it to choose between
     * the duplicate check plus registration path and the update-the-originator path.
     */
    private boolean newTrustedSPCreation;

    /**
     * Assigned only in creation mode, so it stays null for an instance built from an originator.
     */
    private SAML2TrustedSPsConfigImpl parent;

    /**
     * Assigned only in edit mode; it supplies the old text for the change log and is what
     * updateOriginator refreshes.
     */
    private SAML2TrustedSPImpl originator;

    /**
     * Creation mode: the base gets the parent list and the "trusted_sp" key, and nothing is stored
     * until writeProvider runs.
     */
    public SAML2ModifiableTrustedSPImpl(SAML2TrustedSPsConfigImpl parent) {
        super(parent, "trusted_sp");
        newTrustedSPCreation = true;
        this.parent = parent;
    }

    /**
     * Edit mode: the base is seeded from the originator and its configuration path, so later
     * writes land at the same stored location.
     */
    public SAML2ModifiableTrustedSPImpl(SAML2TrustedSPImpl originator) throws SAML2ConfigurationException {
        super(originator.getCfgPath(), "trusted_sp", originator);
        this.originator = originator;
    }

    @Override
    public SAML2TrustedSPImpl writeProvider() throws SAML2ConfigurationException {
        SAML2TrustedSPImpl result;
        String changeLogOldValue = null;
        // The name check runs first, so a clash throws before anything at all is written.
        if (newTrustedSPCreation) {
            String providerName = getProviderName();
            // Lookup uses the name set through setName; an existing provider with that name aborts
            // the whole write.
            SAML2TrustedSP existingTrustedSP = parent.getTrustedSP(providerName);
            if (existingTrustedSP != null) {
                logger.error(
                    "Trusted service provider with name: {} already exists. \nDetails of the existing provider: {}",
                    providerName,
                    existingTrustedSP);
                throw new SAML2ConfigurationException(new StringBuilder("Trusted Service Provider with name: ")
                    .append(providerName)
                    .append(" already exists")
                    .toString());
            }
        } else {
            // Captured before any storage write, so the log line can show the provider as it was
            // before this change.
            changeLogOldValue = originator.toString();
        }
        // Endpoint validation runs before the base write, so if it throws, this method has stored
        // nothing.
        checkEndpoints(endpoints);
        super.writeProvider();
        try {
            if (endpoints != null) {
                // Replace, not merge: with three endpoints stored and a new collection of two,
                // only those two remain after the loop.
                deleteSubConfiguration("endpoints");
                for (SAML2EndpointSetter endpointSetter : endpoints) {
                    // Null entries in the collection are skipped rather than treated as an error.
                    if (endpointSetter != null) {
                        SAML2EndpointImpl endpoint = (SAML2EndpointImpl) endpointSetter;
                        endpoint.createAndWriteConfiguration(this, "endpoints");
                    }
                }
            }
        } catch (CfgStorageException e) {
            // A storage failure here comes after the base write, so the provider's basic
            // properties may already be stored.
            throw new SAML2ConfigurationException("Could not write endpoints", e);
        }
        // Each present format is written under this provider in a fixed order, and the first
        // storage failure stops the rest.
        try {
            if (nameIdFormatEmail != null) {
                nameIdFormatEmail.createAndWriteConfiguration(this);
            }

            if (nameIdFormatEmailTrustedSP != null) {
                nameIdFormatEmailTrustedSP.createAndWriteConfiguration(this);
            }

            if (nameIdFormatKerberosTrustedSP != null) {
                nameIdFormatKerberosTrustedSP.createAndWriteConfiguration(this);
            }

            if (nameIdFormatPersistentTrustedSP != null) {
                nameIdFormatPersistentTrustedSP.createAndWriteConfiguration(this);
            }

            if (nameIdFormatTransientTrustedSP != null) {
                nameIdFormatTransientTrustedSP.createAndWriteConfiguration(this);
            }

            if (nameIdFormatUnspecified != null) {
                nameIdFormatUnspecified.createAndWriteConfiguration(this);
            }

            if (nameIdFormatUnspecifiedTrustedSP != null) {
                nameIdFormatUnspecifiedTrustedSP.createAndWriteConfiguration(this);
            }

            if (nameIdFormatWindows != null) {
                nameIdFormatWindows.createAndWriteConfiguration(this);
            }

            if (nameIdFormatWindowsTrustedSP != null) {
                nameIdFormatWindowsTrustedSP.createAndWriteConfiguration(this);
            }

            if (nameIdFormatX509TrustedSP != null) {
                nameIdFormatX509TrustedSP.createAndWriteConfiguration(this);
            }
        } catch (CfgStorageException e) {
            // As with endpoints, earlier writes from this call are already stored when this
            // exception is thrown.
            throw new SAML2ConfigurationException("Could not write nameId-formats", e);
        }
        if (newTrustedSPCreation) {
            // In creation mode the local provider is reached through the parent chain, from
            // trusted-provider list to overall configuration.
            SAML2TrustedSPsConfigImpl trustedSPsConfig = getParent();
            SAML2Config config = trustedSPsConfig.getParent();
            SAML2LocalProvider localProvider = config.getLocalProvidersConfiguration().getLocalProvider();
            // The returned read view is built from this object's configuration path together with
            // the local provider.
            result = new SAML2TrustedSPImpl(getCfgPath(), localProvider);
            // The parent is told about the new provider, so a later name lookup on it can find
            // this name.
            trustedSPsConfig.createdNewTrustedSP(result);
            logger.info(
                "ASJ.saml20_cfg.001009#A new SAML2 trusted service provider with name: [{}] was created. Details of the new provider: [{}].",
                getProviderName(),
                result);
        } else {
            // In edit mode, the updated originator is returned as the result instead of a new read
            // view.
            result = (SAML2TrustedSPImpl) updateOriginator();
            logger.info(
                "ASJ.saml20_cfg.001011#SAML2 trusted service provider with name: [{}] was changed. Old version: [{}], new version: [{}].",
                new Object[] { originator.getName(), changeLogOldValue, result });
        }
        return result;
    }

    @Override
    public void setAuthnResponseElementsToEncrypt(EncryptionOption encOption) {
        // A null option is ignored and leaves any earlier value unchanged; the enum constant name
        // is stored, not a display name.
        if (encOption != null) {
            setProperty("authn_response_elements_to_encrypt", encOption.name());
        }
    }

    @Override
    public void setDefaultNameIdFormat(SAML2NameIdFormat nameIdFormat) {
        // Unlike the enum setters that skip null, null is passed through to setProperty here;
        // otherwise the format's getName() value is stored.
        setProperty("default_name_id_format", nameIdFormat != null ? nameIdFormat.getName() : null);
    }

    @Override
    public void setDescription(String description) {
        setProperty("description", description);
    }

    @Override
    public void setSPProvidedIDUMEAttributeName(String name) {
        setProperty("sp_provided_id_ume_attr_name", name);
    }

    @Override
    public void setSPProvidedIDUMEAttributeNamespace(String namespace) {
        setProperty("sp_provided_id_ume_attr_ns", namespace);
    }

    @Override
    public void setNameIdFormatEmail(SAML2NameIdFormatEmailSetter nameIdFormat) {
        this.nameIdFormatEmail = (SAML2NameIdFormatEmailImpl) nameIdFormat;
    }

    @Override
    public void setNameIdFormatEmail(SAML2NameIdFormatEmailTrustedSPSetter nameIdFormat) {
        this.nameIdFormatEmailTrustedSP = (SAML2NameIdFormatEmailTrustedSPImpl) nameIdFormat;
    }

    @Override
    public void setNameIdFormatKerberos(SAML2NameIdFormatKerberosTrustedSPSetter nameIdFormat) {
        this.nameIdFormatKerberosTrustedSP = (SAML2NameIdFormatKerberosTrustedSPImpl) nameIdFormat;
    }

    @Override
    public void setNameIdFormatPersistent(SAML2NameIdFormatPersistentTrustedSPSetter nameIdFormat) {
        this.nameIdFormatPersistentTrustedSP = (SAML2NameIdFormatPersistentTrustedSPImpl) nameIdFormat;
    }

    @Override
    public void setNameIdFormatTransient(SAML2NameIdFormatTransientTrustedSPSetter nameIdFormat) {
        this.nameIdFormatTransientTrustedSP = (SAML2NameIdFormatTransientTrustedSPImpl) nameIdFormat;
    }

    @Override
    public void setNameIdFormatUnspecified(SAML2NameIdFormatUnspecifiedSetter nameIdFormat) {
        this.nameIdFormatUnspecified = (SAML2NameIdFormatUnspecifiedImpl) nameIdFormat;
    }

    @Override
    public void setNameIdFormatUnspecified(SAML2NameIdFormatUnspecifiedTrustedSPSetter nameIdFormat) {
        this.nameIdFormatUnspecifiedTrustedSP = (SAML2NameIdFormatUnspecifiedTrustedSPImpl) nameIdFormat;
    }

    @Override
    public void setNameIdFormatWindows(SAML2NameIdFormatWindowsSetter nameIdFormat) {
        this.nameIdFormatWindows = (SAML2NameIdFormatWindowsImpl) nameIdFormat;
    }

    @Override
    public void setNameIdFormatWindows(SAML2NameIdFormatWindowsTrustedSPSetter nameIdFormat) {
        this.nameIdFormatWindowsTrustedSP = (SAML2NameIdFormatWindowsTrustedSPImpl) nameIdFormat;
    }

    @Override
    public void setNameIdFormatX509(SAML2NameIdFormatX509TrustedSPSetter nameIdFormat) {
        this.nameIdFormatX509TrustedSP = (SAML2NameIdFormatX509TrustedSPImpl) nameIdFormat;
    }

    @Override
    public void setRequireSignedAuthnRequests(SignatureOption requireSigning) {
        if (requireSigning != null) {
            setProperty("require_signed_authn_requests", requireSigning.name());
        }
    }

    @Override
    public void setSignAssertions(SignatureOption signAssertions) {
        if (signAssertions != null) {
            setProperty("sign_assertions", signAssertions.name());
        }
    }

    @Override
    public void setSignAuthnResponses(SignatureOption signResponses) {
        if (signResponses != null) {
            setProperty("sign_authn_responses", signResponses.name());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Boolean settings are stored boxed, so both true and false are always written.
        setProperty("enabled", Boolean.valueOf(enabled));
    }

    @Override
    public void setEncryptSingleLogoutSubject(boolean encryptSLOSubject) {
        setProperty("encrypt_slo_subject", Boolean.valueOf(encryptSLOSubject));
    }

    @Override
    public void setEncryptManageNameIDNewID(boolean encryptMNINewID) {
        setProperty("encrypt_mni_new_id", Boolean.valueOf(encryptMNINewID));
    }

    @Override
    public void setEncryptManageNameIDSubject(boolean encryptMNISubject) {
        setProperty("encrypt_mni_subject", Boolean.valueOf(encryptMNISubject));
    }

    @Override
    public void setEncryptionAlgorithm(EncryptionAlgorithm encAlgorithm) {
        if (encAlgorithm != null) {
            // The algorithm's getName() value is stored, not the enum constant name that the
            // signature options use.
            setProperty("enc_algorithm", encAlgorithm.getName());
        }
    }

    @Override
    public void setDigestAlgorithm(DigestAlgorithm sigAlgorithm) {
        // Stored under the "sig_algorithm" key; a null argument is ignored.
        if (sigAlgorithm != null) {
            setProperty("sig_algorithm", sigAlgorithm.getName());
        }
    }

    @Override
    public void setEncryptionCertificateName(String certificateName) {
        setProperty("enc_cert", certificateName);
    }

    @Override
    public void setEndpoints(Collection<SAML2EndpointSetter> endpoints) {
        // The caller's collection is kept by reference, so entries added to it before
        // writeProvider are included in the write.
        this.endpoints = endpoints;
    }

    @Override
    public void setName(String name) {
        // This name is the one checked for duplicates and logged when the provider is written.
        setProviderName(name);
    }

    @Override
    public void setRequireEncryptedSingleLogoutSubject(boolean requireEncryption) {
        setProperty("require_encrypted_slo_subject", Boolean.valueOf(requireEncryption));
    }

    @Override
    public void setRequireEncryptedManageNameIDNewID(boolean requireEncryption) {
        setProperty("require_encrypted_mni_new_id", Boolean.valueOf(requireEncryption));
    }

    @Override
    public void setRequireEncryptedManageNameIDSubject(boolean requireEncryption) {
        setProperty("require_encrypted_mni_subject", Boolean.valueOf(requireEncryption));
    }

    @Override
    public void setRequireSignedArtifactResolutionMessages(SignatureOption signOption) {
        if (signOption != null) {
            // Null skips the update, unlike the ManageNameID variants below, which pass null
            // through to setProperty.
            setProperty("require_signed_ars_messages", signOption.name());
        }
    }

    @Override
    public void setRequireSignedSingleLogoutMessages(SignatureOption signOption) {
        if (signOption != null) {
            setProperty("require_signed_slo_messages", signOption.name());
        }
    }

    @Override
    public void setRequireSignedManageNameIDMessages(SignatureOption signOption) {
        // Null is forwarded to setProperty instead of being ignored.
        setProperty("require_signed_mni_messages", signOption != null ? signOption.name() : null);
    }

    @Override
    public void setSignArtifactResolutionMessages(SignatureOption signOption) {
        if (signOption != null) {
            setProperty("sign_ars_messages", signOption.name());
        }
    }

    @Override
    public void setSignSingleLogoutMessages(SignatureOption signOption) {
        if (signOption != null) {
            setProperty("sign_slo_messages", signOption.name());
        }
    }

    @Override
    public void setSignManageNameIDMessages(SignatureOption signOption) {
        // Null is forwarded to setProperty, matching the ManageNameID requirement setter above.
        setProperty("sign_mni_messages", signOption != null ? signOption.name() : null);
    }

    @Override
    public void setSigningCertificateName(String certificateName) {
        setProperty("signing_cert", certificateName);
    }

    @Override
    public void setSecondarySigningCertificateName(String certificateName) {
        setProperty("secondary_signing_cert", certificateName);
    }

    /**
     * Returns null for an instance built from an originator; only the creation path of
     * writeProvider calls it here.
     */
    protected SAML2TrustedSPsConfigImpl getParent() {
        return parent;
    }

    @Override
    public SAML2NameIdFormatPersistentTrustedSPSetter getNameIdFormatPersistent() {
        // Each call builds a fresh object from the originator and does not keep it, so changes to
        // it are written only after it is passed to setNameIdFormatPersistent.
        return new SAML2NameIdFormatPersistentTrustedSPImpl(originator, true);
    }

    @Override
    public SAML2NameIdFormatTransientTrustedSPSetter getNameIdFormatTransient() {
        // Same pattern as the persistent format: a new object per call that must be set back
        // before writeProvider to be stored.
        return new SAML2NameIdFormatTransientTrustedSPImpl(originator, true);
    }
}
