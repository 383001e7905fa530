package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatX509TrustedSPOption;

import java.util.List;

/**
 * X.509 name ID format for a trusted SP. It adds profile, constant and authorization attribute
 * lists on top of the UME user mapping.
 */
public interface SAML2NameIdFormatX509TrustedSPSetter extends SAML2NameIdFormatSetter {

    /**
     * Sets the type of the X.509 (indicated via X509) NameID format.
     *
     * @param type the type of the X.509 NameID format
     */
    void setType(NameIdFormatX509TrustedSPOption type);

    /**
     * Sets the UME attribute to be used to get the UME user name from the NameID.
     *
     * @param UMEAttributeName the UME attribute to be used to get the UME user name from the NameID
     */
    void setUMEAttributeName(String UMEAttributeName);

    /**
     * Sets the UME attribute name space to be used to get the UME user name from the NameID.
     *
     * @param UMEAttributeNamespace the UME name space to get the UME user name from the NameID
     */
    void setUMEAttributeNamespace(String UMEAttributeNamespace);

    /**
     * Sets the list of UME attribute name's to obtain from the IdP.
     *
     * @param profileAttributes Sets the list of UME attribute name's to obtain from the IdP
     */
    void setProfileAttributes(List<SAML2ProfileAttributeTrustedSPSetter> profileAttributes);

    /**
     * Sets the list of constant SAML 2.0 attribute values to send to the SP
     *
     * @param constantAttributes Sets the list of constant SAML 2.0 attribute values to send to the SP
     */
    void setConstantAttributes(List<SAML2ConstantAttributeTrustedSPSetter> constantAttributes);

    /**
     * Sets the list of UME authorization attribute details to map to the assertion.
     *
     * @param authorizationAttributes Sets the list of UME authorization attribute details to map to the assertion
     */
    void setAuthorizationAttributes(List<SAML2AuthorizationAttributeTrustedSPSetter> authorizationAttributes);
}
