package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatKerberosTrustedSPOption;

import java.util.List;

/**
 * Kerberos name ID format for a trusted SP. There is no realm filtering here; instead it adds
 * profile, constant and authorization attribute lists of the trusted SP kind.
 */
public interface SAML2NameIdFormatKerberosTrustedSPSetter extends SAML2NameIdFormatSetter {

    /**
     * Sets the type of the Kerberos NameID format.
     *
     * @param type the type of the Kerberos NameID format
     */
    void setType(NameIdFormatKerberosTrustedSPOption type);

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
