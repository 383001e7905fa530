package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import java.util.List;

/**
 * Unspecified format for a trusted SP. allowCreate is deprecated here but still overrides the base
 * setter. The attribute lists use trusted SP element types.
 */
public interface SAML2NameIdFormatUnspecifiedTrustedSPSetter extends SAML2NameIdFormatUnspecifiedSetter {

    /**
     * Normal user creation is allowed.
     * <br>If set to false, then only the unique identification of the user is mapped, but no user is created.
     * If AllowCreate is being set to true, then the user is created if not exists or assigned if exists.
     *
     * @param allowCreate Normal user creation is allowed
     */
    @Override
    @Deprecated
    void setAllowCreate(Boolean allowCreate);

    /**
     * Sets the list of UME attribute name's to obtain from the IdP.
     *
     * @param profileAttributes Sets the list of UME attribute name's to obtain
     */
    void setProfileAttributes(List<SAML2ProfileAttributeTrustedSPSetter> profileAttributes);

    /**
     * Sets the list of constant SAML 2.0 attribute values to send to the SP
     *
     * @param constantAttributes Sets the list of constant SAML 2.0 attribute values to  send to the SP
     */
    void setConstantAttributes(List<SAML2ConstantAttributeTrustedSPSetter> constantAttributes);

    /**
     * Sets the list of UME authorization attribute details to map to the assertion.
     *
     * @param authorizationAttributes Sets the list of UME authorization attribute details to map to the assertion
     */
    void setAuthorizationAttributes(List<SAML2AuthorizationAttributeTrustedSPSetter> authorizationAttributes);
}
