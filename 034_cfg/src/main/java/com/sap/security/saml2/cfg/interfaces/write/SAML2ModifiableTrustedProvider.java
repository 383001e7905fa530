/*
 * Declares the trust settings shared by trusted partners. These cover enablement, naming,
 * certificates and algorithms, encryption and signature options for single logout, manage name ID
 * and artifact resolution, endpoints, and the default name ID format. There is no writeProvider
 * override here, so through this type writing returns a plain SAML2Provider;
 * SAML2ModifiableTrustedIdP narrows it.
 */
package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;

import java.util.Collection;

/**
 * class for writing SAML2 Trust Provider into the configuration<br>
 */
public interface SAML2ModifiableTrustedProvider extends SAML2ModifiableProvider
{
    void setEnabled(boolean enabled);

    void setName(String name);

    void setDescription(String description);

    void setEncryptionCertificateName(String encryptionCertificateName);

    void setEncryptionAlgorithm(EncryptionAlgorithm encryptionAlgorithm);

    void setDigestAlgorithm(DigestAlgorithm digestAlgorithm);

    /**
     * A secondary signing certificate name sits beside the primary one, so two signing
     * certificates can be configured at once.
     */
    void setSigningCertificateName(String signingCertificateName);

    void setSecondarySigningCertificateName(String secondarySigningCertificateName);

    /**
     * Every encrypt or sign setter in this interface has a require counterpart for the same
     * message element, set independently.
     */
    void setEncryptSingleLogoutSubject(boolean encryptSingleLogoutSubject);

    void setEncryptManageNameIDSubject(boolean encryptManageNameIDSubject);

    void setEncryptManageNameIDNewID(boolean setEncryptManageNameIDNewID);

    void setRequireEncryptedSingleLogoutSubject(boolean requireEncryptedSingleLogoutSubject);

    void setRequireEncryptedManageNameIDSubject(boolean requireEncryptedManageNameIDSubject);

    void setRequireEncryptedManageNameIDNewID(boolean requireEncryptedManageNameIDNewID);

    void setSignSingleLogoutMessages(SignatureOption signSingleLogoutMessages);

    void setSignManageNameIDMessages(SignatureOption signManageNameIDMessages);

    void setRequireSignedSingleLogoutMessages(SignatureOption requireSignedSingleLogoutMessages);

    void setRequireSignedManageNameIDMessages(SignatureOption requireSignedManageNameIDMessages);

    void setSignArtifactResolutionMessages(SignatureOption signArtifactResolutionMessages);

    void setRequireSignedArtifactResolutionMessages(SignatureOption requireSignedArtifactResolutionMessages);

    /**
     * Takes a collection of SAML2EndpointSetter, each describing one service, binding and
     * location.
     */
    void setEndpoints(Collection<SAML2EndpointSetter> endpoints);

    void setDefaultNameIdFormat(SAML2NameIdFormat defaultNameIdFormat);
}
