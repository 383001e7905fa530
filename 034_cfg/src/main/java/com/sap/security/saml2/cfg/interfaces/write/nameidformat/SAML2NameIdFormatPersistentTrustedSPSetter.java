package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatPersistentTrustedSPOption;

import java.util.List;

/**
 * Persistent name ID format for a trusted SP. The SP provided ID is given only through a UME
 * attribute name and namespace, with no source option, unlike the trusted IdP variant.
 */
public interface SAML2NameIdFormatPersistentTrustedSPSetter extends SAML2NameIdFormatSetter {

    /**
     * Sets the type of the persistent NameID format.
     *
     * @param type the type of the persistent NameID format
     */
    void setType(NameIdFormatPersistentTrustedSPOption type);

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
     * Sets the name of a UME attribute storing the service provider ID.
     *
     * @param spProvidedIdUMEAttributeName the name of a UME attribute storing the service provider ID
     */
    void setSPProvidedIdUMEAttributeName(String spProvidedIdUMEAttributeName);

    /**
     * Sets the namespace of the UME attribute storing the service provider ID.
     *
     * @param spProvidedIdUMEAttributeNamespace the namespace of the UME attribute storing the service provider ID
     */
    void setSPProvidedIdUMEAttributeNamespace(String spProvidedIdUMEAttributeNamespace);

    /**
     * Sets the UME attribute name to map the NameID to.
     *
     * @param profileAttributes list containing the UME attribute name to map the NameID to
     */
    void setProfileAttributes(List<SAML2ProfileAttributeTrustedSPSetter> profileAttributes);

    /**
     * Sets the list of UME authorization attribute details to map to the assertion.
     *
     * @param authorizationAttributes Sets the list of UME authorization attribute details to map to the assertion
     */
    void setAuthorizationAttributes(List<SAML2AuthorizationAttributeTrustedSPSetter> authorizationAttributes);

    /**
     * Sets the list of constant SAML 2.0 attribute values to send to the SP
     *
     * @param constantAttributes Sets the list of constant SAML 2.0 attribute values to send to the SP
     */
    void setConstantAttributes(List<SAML2ConstantAttributeTrustedSPSetter> constantAttributes);
}
