package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatTransientTrustedSPOption;

import java.util.List;

/**
 * Transient name ID format for a trusted SP. It has no UME user mapping, only lists of attributes
 * to send.
 */
public interface SAML2NameIdFormatTransientTrustedSPSetter extends SAML2NameIdFormatSetter {

    /**
     * Sets the type of the transient NameID format.
     *
     * @param type the type of the transient NameID format
     */
    void setType(NameIdFormatTransientTrustedSPOption type);

    /**
     * Sets the list of constant SAML 2.0 attribute values to send to the SP
     *
     * @param constantAttributes Sets the list of constant SAML 2.0 attribute values to send to the SP
     */
    void setConstantAttributes(List<SAML2ConstantAttributeTrustedSPSetter> constantAttributes);

    /**
     * Sets a new list of UME attribute name's to obtain from the IdP.
     *
     * @param profileAttributes Sets a new list of UME attribute name's to obtain from the IdP
     */
    void setProfileAttributes(List<SAML2ProfileAttributeTrustedSPSetter> profileAttributes);

    /**
     * Sets a new list of UME authorization attribute details to map to the assertion.
     *
     * @param authorizationAttributes Sets a new list of UME authorization attribute details to map to the assertion
     */
    void setAuthorizationAttributes(List<SAML2AuthorizationAttributeTrustedSPSetter> authorizationAttributes);
}
