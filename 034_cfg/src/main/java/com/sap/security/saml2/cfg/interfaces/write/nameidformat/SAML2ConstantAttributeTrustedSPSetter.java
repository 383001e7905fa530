package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import com.sap.security.saml2.cfg.enums.SAML2AttributeFormat;

/**
 * Setter for one constant attribute sent to a trusted SP. It carries a fixed name, a value and a
 * format, with no UME lookup, so the same value goes out for every user.
 */
public interface SAML2ConstantAttributeTrustedSPSetter {

    /**
     * Sets a new name of the SAML 2.0 attribute which is set to the configured value signed or not.
     *
     * @param attributeName the new name of the SAML 2.0 attribute which is sent signed or not
     */

    void setSAML2AttributeName(String attributeName);

    /**
     * Sets a new value of the SAML 2.0 attribute which is set to the actual value.
     *
     * @param attributeValue sets a new value of the SAML 2.0 attribute which is set to the actual value
     */
    void setSAML2AttributeValue(String attributeValue);

    /**
     * Sets a new format of the SAML 2.0 configured attribute name.
     *
     * @param attributeFormat sets a new format of the SAML 2.0 configured attribute name
     */
    void setSAML2AttributeFormat(SAML2AttributeFormat attributeFormat);
}
