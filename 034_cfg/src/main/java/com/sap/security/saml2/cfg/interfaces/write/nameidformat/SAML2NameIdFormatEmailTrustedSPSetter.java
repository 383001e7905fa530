package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import java.util.List;

/**
 * Email name ID format for a trusted SP. The domain acceptance setter is deprecated here but still
 * overrides the base setter. Attribute lists use the trusted SP element types.
 */
public interface SAML2NameIdFormatEmailTrustedSPSetter extends SAML2NameIdFormatEmailSetter {

    /**
     * Denotes whether a NameID of the given type shall be accepted irrespective of the domain it is issued by.
     *
     * @param allDomainsAccepted denotes whether a NameID of the given type shall be accepted irrespective of the domain it is issued by
     */
    @Override
    @Deprecated
    void setAllDomainsAccepted(Boolean allDomainsAccepted);

    /**
     * Sets the list of UME attribute name's to obtain from the IdP.
     *
     * @param profileAttributes Sets the list of UME attribute name's to obtain from the IdP
     */
    void setProfileAttributes(List<SAML2ProfileAttributeTrustedSPSetter> profileAttributes);

    /**
     * Sets the list of constant SAML 2.0 attribute values to send to the SP.
     *
     * @param constantAttributes Sets the list of constant SAML 2.0 attribute values to send to the SP.
     */
    void setConstantAttributes(List<SAML2ConstantAttributeTrustedSPSetter> constantAttributes);

    /**
     * Sets the list of specific authorizations to be requested from the IdP.
     *
     * @param authorizationAttributes Sets the list of specific authorizations to be requested from the IdP.
     */
    void setAuthorizationAttributes(List<SAML2AuthorizationAttributeTrustedSPSetter> authorizationAttributes);
}
