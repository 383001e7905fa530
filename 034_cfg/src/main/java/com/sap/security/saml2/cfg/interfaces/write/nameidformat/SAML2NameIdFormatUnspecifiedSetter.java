package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatUnspecifiedOption;

/**
 * Unspecified name ID format setter shared by the SP and IdP variants. When allowCreate is false,
 * the user is only mapped and never created.
 */
public interface SAML2NameIdFormatUnspecifiedSetter extends SAML2NameIdFormatSetter {

    /**
     * Sets the type of the unspecified NameID format.
     *
     * @param type the type of the unspecified NameID format
     */
    void setType(NameIdFormatUnspecifiedOption type);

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
     * Normal user creation is allowed.
     * <br>If set to false, then only the unique identification of the user is mapped, but no user is created.
     * If AllowCreate is being set to true, then the user is created if not exists or assigned if exists.
     *
     * @param allowCreate Normal user creation is allowed
     */
    void setAllowCreate(Boolean allowCreate);
}
