package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import com.sap.security.saml2.cfg.enums.SAML2AttributeFormat;

/**
 * An attribute with a constant value sent to a trusted service provider.
 */
public interface SAML2ConstantAttributeTrustedSP {

    String getSAML2AttributeName();

    /**
     * The same value is sent to this service provider every time.
     */
    String getSAML2AttributeValue();

    SAML2AttributeFormat getSAML2AttributeFormat();
}
