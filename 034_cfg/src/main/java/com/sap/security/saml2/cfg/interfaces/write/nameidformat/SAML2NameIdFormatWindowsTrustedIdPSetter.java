package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import java.util.List;

/**
 * Windows format for a trusted IdP. It adds profile, default and authorization attribute lists of
 * the IdP kind.
 */
public interface SAML2NameIdFormatWindowsTrustedIdPSetter extends SAML2NameIdFormatWindowsSetter {

    /**
     * Sets the UME attribute name to map the NameID to.
     *
     * @param profileAttributes list containing the UME attribute name to map the NameID to
     */
    void setProfileAttributes(List<SAML2ProfileAttributeTrustedIdPSetter> profileAttributes);

    /**
     * Sets a new list of default attributes which are assigned during the user creation
     *
     * @param defaultAttributes Sets a new list of default attributes which are assigned during the user creation
     */
    void setDefaultAttributes(List<SAML2DefaultAttributeTrustedIdPSetter> defaultAttributes);

    /**
     * Sets a new list of assertion-based authorizations which are assigned during the user creation
     *
     * @param authorizationAttributes Sets a new list of assertion-based authorizations which are assigned during the user creation
     */
    void setAuthorizationAttributes(List<SAML2AuthorizationAttributeTrustedIdPSetter> authorizationAttributes);
}
