package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;

import java.security.cert.Certificate;
import java.util.Collection;
import java.util.List;

/**
 * SAML2 trusted provider
 * <p/>
 * <p/>
 * Defined in SSOAPI.
 *
 */
public interface SAML2TrustedProvider extends SAML2Provider {
    /**
     * Returns whether this trusted provider is enabled.
     *
     * @return the boolean
     */
    boolean isEnabled();

    /**
     * Returns the description.
     *
     * @return the description
     */
    String getDescription();

    /**
     * Returns the encryption certificate name.
     *
     * @return the encryption certificate name
     */
    String getEncryptionCertificateName();

    /**
     * Returns the encryption algorithm.
     *
     * @return the encryption algorithm
     */
    EncryptionAlgorithm getEncryptionAlgorithm();

    /**
     * Returns the digest algorithm.
     *
     * @return the digest algorithm
     */
    DigestAlgorithm getDigestAlgorithm();

    /**
     * Returns the secondary <code>Certificate</code> for signature.
     *
     * @return the secondary <code>Certificate</code> for signature
     * @throws SAML2ConfigurationException if error in obtaining certificate
     */
    Certificate getSecondaryCertificateForSignature() throws SAML2ConfigurationException;

    /**
     * Returns the signing certificate name.
     *
     * @return the signing certificate name
     */
    String getSigningCertificateName();

    /**
     * Returns the secondary signing certificate name.
     *
     * @return the secondary signing certificate name
     */
    String getSecondarySigningCertificateName();

    /**
     * Returns whether to encrypt single logout subject.
     *
     * @return the boolean
     */
    boolean isToEncryptSingleLogoutSubject();

    /**
     * Returns whether to require encrypted single logout subject.
     *
     * @return the boolean
     */
    boolean isToRequireEncryptedSingleLogoutSubject();

    /**
     * Returns whether to sign single logout messages.
     *
     * @return whether to sign single logout messages
     */
    SignatureOption isToSignSingleLogoutMessages();

    /**
     * Returns whether to require signed single logout messages.
     *
     * @return whether to require signed single logout messages
     */
    SignatureOption isToRequireSignedSingleLogoutMessages();

    /**
     * Returns whether to sign artifact resolution messages.
     *
     * @return whether to sign artifact resolution messages
     */
    SignatureOption isToSignArtifactResolutionMessages();

    /**
     * Returns whether to require signed artifact resolution.
     *
     * @return whether to require signed artifact resolution
     */
    SignatureOption isToRequireSignedArtifactResolutionMessages();

    /**
     * Returns whether to encrypt manage name ID subject.
     *
     * @return the boolean
     */
    boolean isToEncryptManageNameIDSubject();

    /**
     * Returns whether to require encrypted manage name ID subject.
     *
     * @return the boolean
     */
    boolean isToRequireEncryptedManageNameIDSubject();

    /**
     * Returns whether to encrypt manage name ID new ID.
     *
     * @return the boolean
     */
    boolean isToEncryptManageNameIDNewID();

    /**
     * Returns whether to require encrypted manage name ID new ID.
     *
     * @return the boolean
     */
    boolean isToRequireEncryptedManageNameIDNewID();

    /**
     * Returns whether to sign manage name ID messages.
     *
     * @return whether to sign manage name ID messages
     */
    SignatureOption isToSignManageNameIDMessages();

    /**
     * Returns whether to to require signed manage name ID messages.
     *
     * @return whether to to require signed manage name ID messages
     */
    SignatureOption isToRequireSignedManageNameIDMessages();

    /**
     * Returns collection of all endpoints for this trusted provider.
     *
     * @return the collection of all endpoints
     */
    Collection<SAML2Endpoint> getAllEndpoints();

    /**
     * Returns collection of all single logout endpoints for this trusted provider.
     *
     * @return the collection of all single logout endpoints
     */
    Collection<SAML2Endpoint> getSLOEndpoints();

    /**
     * Returns collection of all artifact resolution set endpoints for this trusted provider.
     *
     * @return the collection of all artifact resolution set endpoints
     */
    Collection<SAML2Endpoint> getARSEndpoints();

    /**
     * Returns collection of all manage name ID endpoints for this trusted provider.
     *
     * @return the collection of all manage name ID endpoints
     */
    Collection<SAML2Endpoint> getMNIEndpoints();

    /**
     * Returns the default single logout endpoint for the trusted provider.
     *
     * @return the default endpoint or null if no such exists.
     */
    SAML2Endpoint getDefaultSingleLogoutEndpoint();

    /**
     * Returns list with single logout endpoints with binding binding. If
     * no such exists retruns an empty list.
     *
     * @param binding The binding for which we we require the SLO endpoints.
     * @return The list with Endpoints for binding or empty list.
     */
    List<SAML2Endpoint> getSingleLogoutEndpoints(SAML2Binding binding);

    /**
     * Returns the default manage name ID endpoint for the trusted provider.
     *
     * @return the default manage name ID endpoint or null if no such exists.
     */
    SAML2Endpoint getDefaultManageNameIDEndpoint();

    /**
     * Returns list with manage name ID endpoints that have binding. If
     * no such exists retruns an empty list.
     *
     * @param binding The binding for which we we require the Manage NameId endpoints.
     * @return The list with Endpoints for that binding or empty list.
     */
    List<SAML2Endpoint> getManageNameIDEndpoints(SAML2Binding binding);

    /**
     * Returns the endpoint with index of the Artifact Resolution Set
     * of this trusted provider.
     *
     * @param index The endpoint index.
     * @return the endpoint with index or null if no such exists.
     */
    SAML2Endpoint getArtifactResolutionEndpoint(int index);

    /**
     * Returns the default NameID format
     *
     * @return the default NameID format
     */
    SAML2NameIdFormat getDefaultNameIdFormat();
}
