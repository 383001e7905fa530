package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.enums.ComparisonMethod;
import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatEmail;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatKerberosTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatTransientTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatUnspecified;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatWindows;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatX509TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedIdP;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * SAML2 trusted IdP.
 * <p/>
 * <p/>
 * Defined in SSOAPI.
 */
public interface SAML2TrustedIdP extends SAML2TrustedProvider {
    /**
     * Return the list of the names of authentication contexts to be used for
     * outgoing AuthnRequests.
     *
     * @return The list of the names of authentication contexts to be used for
     * outgoing AuthnRequests.
     */
    List<String> getAuthenticationContextNames();

    /**
     * Returns the RequestedAuthnContext-Comparison method that we use when querying
     * the idp in outgoing AuthnRequests.
     *
     * @return The comparison method of this idp
     */
    ComparisonMethod getRequestedAuthnContextComparisonMethod();

    /**
     * Returns the RequestedNameIDPolicy Format that we use when querying the
     * idp in outgoing AuthnRequests.
     * <p>
     * If specified the returned format will be used to create the NameIDPolicy
     * element in the AuthnRequest.
     *
     * @return The NameIDPolicy format of the NameIDPolicy element which we sent
     * in our AuthnRequest.
     */
    SAML2NameIdFormat getRequestedNameIdPolicyFormat();

    /**
     * Returns the SPNameQualifier attribute of the NameIDPolicy element which
     * we send to the idp.
     * <p>
     * The attribute SPNameQualifier is set by us if the NameIDPolicy Format
     * attribute is either set to urn:oasis:names:tc:SAML:2.0:nameid-format:persistent
     * or urn:oasis:names:tc:SAML:2.0:nameid-format:transient.
     *
     * @return The SPNameQualifier of the NameIDPolicy element which we sent
     * in our AuthnRequest.
     */
    String getRequestedNameIdPolicySPNameQualifier();

    /**
     * Returns the AllowCreate attribute of the NameIDPolicy element we send to
     * the idp.
     *
     * @return The AllowCreate attribute of the NameIDPolicy.
     */
    Boolean getRequestedNameIdPolicyAllowCreate();

    /**
     * Returns the ResponseRequirementType defined by this trusted idp.
     * <p>
     * Returns either INDEX, POST, ARTIFACT or none if there is no specific
     * requirement for the delivery binding for the ACS we define for this
     * idp.
     *
     * @return The delivery binding requirement for the ACS we define for this
     * idp.
     */
    ResponseRequirementType getResponseRequirementType();

    /**
     * Returns the AssertioConsumerServiceIndex as integer of the ACS we want
     * the idp to use when it sends us the Response.
     *
     * @return The ACS index we request the idp to use. No INDEX is returned if
     * ResponseRequirementType is not INDEX.
     */
    int getResponseRequirementAssertionConsumerIndex();

    /**
     * Returns the AssertioConsumerServiceURL of the ACS we want
     * the idp to use when it sends us the Response.
     *
     * @return The URL of ACS we request the idp to use. No url is returned if
     * ResponseRequirementType is not AssertioConsumerServiceURL.
     */
    String getResponseRequirementAssertionConsumerURL();

    /**
     * Returns the ProtocolBinding as SAML2Binding of the ACS we want
     * the idp to use when it sends us the Response.
     *
     * @return The binding of ACS we request the idp to use. No binding is returned if
     * ResponseRequirementType is not PROTOCOLBINDING.
     */
    SAML2Binding getResponseRequirementBinding();

    /**
     * Return which sub-element Assertion, NewId, Nameid from the
     * AuthnResponse of this idp should be encrypted.
     *
     * @return The EncryptionOption of the sub-elements of the authn response
     * which should be encrypted.
     */
    EncryptionOption getRequiredEncryptedAuthnResponseElements();

    /**
     * Return the SignatureOption value which tells if AuthnRequests sent
     * to this idp should be signed.
     *
     * @return The SignatureOption of the signature of the AuthnRequests for this
     * idp, telling if the AuthnRequests will be signed.
     */
    SignatureOption isToSignAuthnRequests();

    /**
     * Return the SignatureOption value which tells if incoming authentication
     * related assertions from this idp should be signed.
     * <p>
     * If SHOULD, that means that they are not obligatory required to be signed.
     *
     * @return The SignatureOption of the signature of the authn assertion, telling
     * if it MUST be signed or not.
     */
    SignatureOption isToRequireSignedAssertions();

    /**
     * Return the SignatureOption value which tells if the response of this
     * idp should be signed.
     * <p>
     * If SHOULD, that means that it is not obligatory required to have it
     * signed.
     *
     * @return The SignatureOption of the signature of the authn response, telling
     * if it MUST be signed or not.
     */
    SignatureOption isToRequireSignedAuthnResponses();

    /**
     * Returns collection with all SSO endpoints for this trusted idp.
     *
     * @return collection with all SSO endpoints.
     */
    Collection<SAML2Endpoint> getSSOEndpoints();

    /**
     * Returns the default single sign on endpoint for the trusted idp.
     *
     * @return the default SSO endpoint or null if no such exists.
     */
    SAML2Endpoint getDefaultSingleSignOnEndpoint();

    /**
     * Returns list with single sign on endpoints that have binding binding. If
     * no such exists retruns an empty list.
     *
     * @param binding The binding for which we we require the endpoints.
     * @return The list with endpoints for that binding or empty list.
     */
    List<SAML2Endpoint> getSingleSignOnEndpoints(SAML2Binding binding);

    /**
     * Returns the specified identity federation for the trusted IdP. If no such
     * one exists then returns null.
     *
     * @param federationName The name of the federation that is used as identifier.
     * @return The identitiy federation for this IdP.
     */
    SAML2IdentityFederationTrustedIdP getIdentityFederation(String federationName);

    /**
     * Return map of all identity federations that are configured for this trusted IdP.
     * If there are not any returns empty map.
     *
     * @return map of all the identity federation objects for the trusted IdP.
     */
    Map<String, SAML2IdentityFederationTrustedIdP> getAllIdentityFederations();

    /**
     * Returns the Unspecified NameIDFormat that is used to manage name
     * identifiers comming from this partner when format Unspecified is used.
     * <p/>
     *
     * @return SAML2NameIdFormatUnspecified
     * @see SAML2NameIdFormatUnspecified
     */
    SAML2NameIdFormatUnspecified getNameIdFormatUnspecified();

    /**
     * Returns the Persistent NameIDFormat that is used to manage name
     * identifiers comming from this from this IdP during SSO with format
     * persistent.
     * <p/>
     *
     * @return SAML2NameIdFormatPersistentTrustedIdP
     * @see SAML2NameIdFormatPersistentTrustedIdP
     */
    SAML2NameIdFormatPersistentTrustedIdP getNameIdFormatPersistent();

    /**
     * Returns the Transient NameIDFormat that is used to manage name
     * identifiers comming from this from this IdP during SSO with format
     * transient.
     *
     * @return SAML2NameIdFormatTransientTrustedIdP
     * @see SAML2NameIdFormatTransientTrustedIdP
     */
    SAML2NameIdFormatTransientTrustedIdP getNameIdFormatTransient();

    /**
     * Returns the Kerberos NameIDFormat that is used to manage name
     * identifiers comming from this from this IdP during SSO with format
     * Kerberos.
     *
     * @return SAML2NameIdFormatKerberosTrustedIdP
     * @see SAML2NameIdFormatKerberosTrustedIdP
     */
    SAML2NameIdFormatKerberosTrustedIdP getNameIdFormatKerberos();

    /**
     * Return the NameIDFormat that is used to manage name
     * identifiers comming from this partner during SSO when format X509SubjectName
     * is used.
     * <p/>
     *
     * @return SAML2NameIdFormatX509TrustedIdP
     * @see SAML2NameIdFormatX509TrustedIdP
     */
    SAML2NameIdFormatX509TrustedIdP getNameIdFormatX509();

    /**
     * Return the NameIDFormat that is used to manage name
     * identifiers comming from this IdP during SSO with format Windows
     * Domain Qualified.
     * <p/>
     *
     * @return SAML2NameIdFormatWindows
     * @see SAML2NameIdFormatWindows
     */
    SAML2NameIdFormatWindows getNameIdFormatWindows();

    /**
     * Returns the NameID format that is used to manage name
     * identifiers coming from this IdP during SSO with format Email address
     *
     * @return SAML2NameIdFormatEmail
     * @see SAML2NameIdFormatEmail
     */
    SAML2NameIdFormatEmail getNameIdFormatEmail();
    
    /**
     * Returns the valid modifiable data for the current trusted IdP.
     *
     * @return the Modifiable data
     * @throws SAML2ConfigurationException in case of an error in setting up
     */
    SAML2ModifiableTrustedIdP getModifiableTrustedIdP() throws SAML2ConfigurationException;
    
    /**
     * 
     * Returns an ordered List with the extensionSupplierDescriptor configured for this
     * TrustedIdP
     * 
     * @return List of {@link SAML2ExtensionSupplierDescriptor}
     */
    List<SAML2ExtensionSupplierDescriptor> getExtensionSupplierDescriptors();

    /**
     * Returns whether authentication requests sent to this identity provider carry a Scoping
     * element (the identity providers a proxying request may be passed on to).
     *
     * @return the boolean
     */
    boolean isToIncludeScopingElementInRequest();
}
