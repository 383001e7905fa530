package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import java.util.List;
import java.util.Set;

/**
 * Windows format for a trusted SP. Both domain setters are deprecated overrides. It adds attribute
 * lists of the trusted SP kind.
 */
public interface SAML2NameIdFormatWindowsTrustedSPSetter extends SAML2NameIdFormatWindowsSetter {

    /**
     * Denotes whether a NameID of the given type shall be accepted irrespective of the domain it is issued by.
     *
     * @param allDomainsAccepted denotes whether a NameID of the given type shall be accepted irrespective of the domain it is issued by
     */
    @Override
    @Deprecated
    void setAllDomainsAccepted(Boolean allDomainsAccepted);

    /**
     * Sets a list of this name ID type's qualified accepted names.
     *
     * @param acceptedDomains Sets a list of this name ID type's qualified accepted names
     */
    @Override
    @Deprecated
    void setAcceptedDomains(Set<String> acceptedDomains);

    /**
     * Sets the list of UME attribute to obtain from the IdP.
     *
     * @param profileAttributes Sets the list of UME attribute to obtain from the IdP
     */
    void setProfileAttributes(List<SAML2ProfileAttributeTrustedSPSetter> profileAttributes);

    /**
     * Sets the list of constant SAML 2.0 attribute values to send to the SP.
     *
     * @param constantAttributes Sets the list of constant SAML 2.0 attribute values to send to the SP
     */
    void setConstantAttributes(List<SAML2ConstantAttributeTrustedSPSetter> constantAttributes);

    /**
     * Sets the UME authorization attribute details to map to the assertion.
     *
     * @param authorizationAttributes Sets the UME authorization attribute details to map to the assertion
     */
    void setAuthorizationAttributes(List<SAML2AuthorizationAttributeTrustedSPSetter> authorizationAttributes);
}
