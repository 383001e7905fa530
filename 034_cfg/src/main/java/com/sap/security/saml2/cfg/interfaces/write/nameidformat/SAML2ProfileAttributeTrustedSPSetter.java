package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import com.sap.security.saml2.cfg.enums.SAML2AttributeFormat;

/**
 * Profile attribute for a trusted SP. It adds the format of the SAML 2.0 attribute name that is
 * sent.
 */
public interface SAML2ProfileAttributeTrustedSPSetter extends SAML2ProfileAttributeSetter {

    /**
     * Sets a new format of the SAML 2.0 configured attribute name.
     *
     * @param attributeFormat sets a new format of the SAML 2.0 configured attribute name
     */
    void setSAML2AttributeFormat(SAML2AttributeFormat attributeFormat);
}
