/*
 * Extends SAML2ModifiableTrustedProvider with what a trusted IdP adds to the shared trust
 * settings. It covers requested authentication contexts and their comparison, the required
 * response shape, and encryption and signature demands on requests, responses and assertions. It
 * also covers identity federation per name ID format and extension suppliers. Getters expose the
 * federation for a given format and the persistent and transient format setters. writeProvider
 * narrows its return type to SAML2TrustedIdP.
 */
package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.cfg.enums.ComparisonMethod;
import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatKerberosTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatPersistentTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatTransientTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatWindowsSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatX509TrustedIdPSetter;

import java.util.Collection;
import java.util.List;

/**
 * interface for writing SAML2 Trust IdP into the configuration<br>
 */
public interface SAML2ModifiableTrustedIdP extends SAML2ModifiableTrustedProvider
{
    void setAuthenticationContextNames(List<String> authenticationContextNames);

    void setRequestedAuthnContextComparisonMethod(ComparisonMethod requestedAuthnContextComparisonMethod);

    /**
     * The response requirement is a type plus an assertion consumer index, URL and binding; the
     * index is a primitive int and cannot be null.
     */
    void setResponseRequirementType(ResponseRequirementType responseRequirementType);

    void setResponseRequirementAssertionConsumerIndex(int responseRequirementAssertionConsumerIndex);

    void setResponseRequirementAssertionConsumerURL(String responseRequirementAssertionConsumerURL);

    void setResponseRequirementBinding(SAML2Binding responseRequirementBinding);

    /**
     * Encryption demands on authentication responses use EncryptionOption, while the three
     * signature settings below use SignatureOption.
     */
    void setRequiredEncryptedAuthnResponseElements(EncryptionOption requiredEncryptedAuthnResponseElements);

    void setSignAuthnRequests(SignatureOption signAuthnRequests);

    void setRequireSignedAssertions(SignatureOption requireSignedAssertions);

    void setRequireSignedAuthnResponses(SignatureOption requireSignedAuthnResponses);

    /**
     * Looks up a federation setter by its subject name ID format string; setIdentityFederation
     * takes a single one, and setIdentityFederations takes a whole collection.
     */
    SAML2IdentityFederationTrustedIdPSetter getIdentityFederation(String subjectNameIDFormat);

    void setIdentityFederation(SAML2IdentityFederationTrustedIdPSetter identityFederationSetter);

    void setIdentityFederations(Collection<SAML2IdentityFederationTrustedIdPSetter> identityFederations);

    /**
     * Only the persistent and transient formats have getters here; the other formats can only be
     * set.
     */
    SAML2NameIdFormatPersistentTrustedIdPSetter getNameIdFormatPersistent();

    SAML2NameIdFormatTransientTrustedIdPSetter getNameIdFormatTransient();

    /**
     * The unspecified, Windows and email setter types lack the TrustedIdP suffix that the
     * persistent, transient, Kerberos and X509 types carry.
     */
    void setNameIdFormatUnspecified(SAML2NameIdFormatUnspecifiedSetter nameIdFormatUnspecified);

    void setNameIdFormatPersistent(SAML2NameIdFormatPersistentTrustedIdPSetter nameIdFormatPersistent);

    void setNameIdFormatTransient(SAML2NameIdFormatTransientTrustedIdPSetter nameIdFormatTransient);

    void setNameIdFormatKerberos(SAML2NameIdFormatKerberosTrustedIdPSetter nameIdFormatKerberos);

    void setNameIdFormatX509(SAML2NameIdFormatX509TrustedIdPSetter nameIdFormatX509);

    void setNameIdFormatWindows(SAML2NameIdFormatWindowsSetter nameIdFormatWindows);

    void setNameIdFormatEmail(SAML2NameIdFormatEmailSetter nameIdFormatEmail);

    /**
     * Each supplier is a name plus a SAML2MessageType; being a List, the argument keeps order and
     * may hold duplicates.
     */
    void setExtensionSupplierDescriptors(List<SAML2ExtensionSupplierSetter> extensionSuppliers);

    /**
     * Narrows the writeProvider return type inherited through SAML2ModifiableTrustedProvider to
     * SAML2TrustedIdP.
     */
    SAML2TrustedIdP writeProvider() throws SAML2ConfigurationException;
}
