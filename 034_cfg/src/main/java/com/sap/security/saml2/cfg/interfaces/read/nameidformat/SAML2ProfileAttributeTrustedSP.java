package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import com.sap.security.saml2.cfg.enums.SAML2AttributeFormat;

/**
 * A user profile attribute sent to a trusted service provider.
 */
public interface SAML2ProfileAttributeTrustedSP {

    String getSAML2AttributeName();

    /**
     * Only the service provider side carries an attribute format.
     */
    SAML2AttributeFormat getSAML2AttributeFormat();

    String getUMEAttributeAlias();

    String getUMEAttributeName();

    String getUMEAttributeNamespace();
}
