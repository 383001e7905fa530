package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatUnspecifiedOption;

/**
 * Configuration of the unspecified name ID format.
 */
public interface SAML2NameIdFormatUnspecified extends SAML2NameIdFormat {

    /**
     * getType and isAllowCreate are shared by the identity provider and service provider variants
     * of this format.
     */
    NameIdFormatUnspecifiedOption getType();

    boolean isAllowCreate();
}
