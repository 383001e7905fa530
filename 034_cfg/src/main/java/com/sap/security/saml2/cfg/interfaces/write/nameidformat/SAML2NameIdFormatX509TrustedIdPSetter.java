package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatX509TrustedIdPOption;

/**
 * X.509 name ID format for a trusted IdP. It carries only the type and the UME user mapping, with
 * no attribute lists.
 */
public interface SAML2NameIdFormatX509TrustedIdPSetter extends SAML2NameIdFormatSetter {

    /**
     * Sets the type of the X.509 (indicated via X509) NameID format.
     *
     * @param type the type of the X.509 NameID format
     */
    void setType(NameIdFormatX509TrustedIdPOption type);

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
}
