package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatEmail;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatKerberosTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatTransientTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatUnspecified;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatWindows;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatX509TrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedSP;

import java.util.Collection;
import java.util.List;

/**
 * SAML2 trusted SP.
 * <p/>
 * <p/>
 * Defined in SSOAPI.
 */
public interface SAML2TrustedSP extends SAML2TrustedProvider {
    /**
     * Return which sub-element Assertion, NewId, Nameid from the
     * AuthnResponse of this SP should be encrypted.
     *
     * @return The EncryptionOption of the sub-elements of the authn response
     * which should be encrypted.
     */
    EncryptionOption getAuthnResponseElementsToEncrypt();

    /**
     * Return the SignatureOption value which tells if generated assertions
     * sent to this SP should be signed.
     * <p>
     * If MUST, that means that it is explicitly required to sign the assertions
     * (e.g. such action is enforced within PLS file or the signing of assertion is not
     * the default option in the managed system). If SHOULD, that means that we are
     * not forced to sign the assertions and the default option in the managed system
     * will be used.
     *
     * @return The SignatureOption of the signature of the assertions for this
     * SP, telling if the assertions will be signed.
     */
    SignatureOption isToSignAssertions();

    /**
     * Return the SignatureOption value which tells if authentication
     * AuthnResponses sent to this SP should be signed.
     * <p>
     * If MUST, that means that it is explicitly required to sign the responses
     * (e.g. such action is enforced within PLS file or the signing of response is not
     * the default option in the managed system). If SHOULD, that means that we are
     * not forced to sign the responses and the default option in the managed system
     * will be used.
     *
     * @return The SignatureOption of the signature of the authn response of this SP, telling if the responses
     * will be signed.
     */
    SignatureOption isToSignAuthnResponses();

    /**
     * Return the SignatureOption value which tells if authentication
     * AuthnRequests sent from this SP should be signed.
     * <p>
     * If MUST, the request can be accepted only if it is signed. If SHOULD,
     * that means that if a signature exists it has to be valid(valid means that signature verification
     * is successful) but it is not required to be included in the request.
     *
     * @return The SignatureOption of the signature of the authn request of this SP, telling if requests will
     * be accepted only if they are signed.
     */
    SignatureOption isToRequireSignedAuthnRequests();

    /**
     * Returns collection with all ACS endpoints for this trusted SP.
     *
     * @return collection with all ACS endpoints.
     */
    Collection<SAML2Endpoint> getACSEndpoints();

    /**
     * Returns endpoint that is set as a default for the trusted SP.
     *
     * @return The default endpoint or null if no such exists.
     */
    SAML2Endpoint getDefaultAssertionConsumerEndpoint();

    /**
     * Returns ACS endpoint for this trusted SP with index.
     *
     * @param index The endpoint index.
     * @return The endpoint specified by the index
     */
    SAML2Endpoint getAssertionConsumerEndpoint(int index);

    /**
     * Returns list with ACS endpoints that have binding binding. If
     * no such exists retruns an empty list.
     *
     * @param binding The binding for which we we require the endpoints.
     * @return a list with endpoints for that binding or empty list.
     */
    List<SAML2Endpoint> getAssertionConsumerEndpoints(SAML2Binding binding);

    /**
     * Returns the Unspecified NameIDFormat that is used to manage name
     * identifiers coming from this partner when format Unspecified is used.
     * <p/>
     *
     * @return SAML2NameIdFormatUnspecified
     * @see SAML2NameIdFormatUnspecified
     */
    SAML2NameIdFormatUnspecified getNameIdFormatUnspecified();

    /**
     * Returns the Persistent NameIDFormat that is used to manage
     * identifiers from this SP.
     * <p/>
     *
     * @return SAML2NameIdFormatPersistentTrustedSP
     * @see SAML2NameIdFormatPersistentTrustedSP
     */
    SAML2NameIdFormatPersistentTrustedSP getNameIdFormatPersistent();

    /**
     * Returns the Transient NameIDFormat that is used to manage
     * identifiers from this SP.
     * <p/>
     *
     * @return SAML2NameIdFormatTransientTrustedSP
     * @see SAML2NameIdFormatTransientTrustedSP
     */
    SAML2NameIdFormatTransientTrustedSP getNameIdFormatTransient();

    /**
     * Returns the Kerberos NameIDFormat that is used to manage
     * identifiers from this SP.
     * <p/>
     *
     * @return SAML2NameIdFormatKerberosTrustedSP
     * @see SAML2NameIdFormatKerberosTrustedSP
     */
    SAML2NameIdFormatKerberosTrustedSP getNameIdFormatKerberos();

    /**
     * Returns the NameIDFormat that is used to manage
     * identifiers from this SP during SSO when format X509 is used.
     * <p/>
     *
     * @return SAML2NameIdFormatX509TrustedSP
     * @see SAML2NameIdFormatX509TrustedSP
     */
    SAML2NameIdFormatX509TrustedSP getNameIdFormatX509();

    /**
     * Returns the NameIDFormat that is used to manage
     * identifiers from this SP during SSO when format WindowsDomainQualified is used.
     * <p/>
     *
     * @return SAML2NameIdFormatWindows
     * @see SAML2NameIdFormatWindows
     */
    SAML2NameIdFormatWindows getNameIdFormatWindows();

    /**
     * Returns the NameID format email address that is used to manage
     * identifiers coming from this SP
     * <p/>
     *
     * @return SAML2NameIdFormatEmail
     * @see SAML2NameIdFormatEmail
     */
    SAML2NameIdFormatEmail getNameIdFormatEmail();

    /**
     * Returns the backend id user mapping attribute name
     *
     * @return the backend uid user mapping attribute name or null
     */
    String getSPProvidedIDUMEAttributeName();

    /**
     * Returns the namespace of the attribute specified by
     * getSPProvidedIDUMEAttributeName.
     *
     * @return The namespace of the attribute.
     */
    String getSPProvidedIDUMEAttributeNamespace();

    /**
     * Returns the modifiable trusted SP.
     *
     * @return the modifiable Trusted SP
     * @throws SAML2ConfigurationException if error in setting up
     */
    SAML2ModifiableTrustedSP getModifiableTrustedSP() throws SAML2ConfigurationException;
}
