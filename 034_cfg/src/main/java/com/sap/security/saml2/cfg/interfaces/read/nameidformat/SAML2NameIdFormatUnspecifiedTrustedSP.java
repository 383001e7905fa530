package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import java.util.List;

/**
 * Configuration of the unspecified name ID format of a trusted service provider.
 */
public interface SAML2NameIdFormatUnspecifiedTrustedSP extends SAML2NameIdFormatUnspecified {

    /**
     * getType and isAllowCreate come from SAML2NameIdFormatUnspecified.
     */
    List<SAML2ProfileAttributeTrustedSP> getProfileAttributes();

    List<SAML2AuthorizationAttributeTrustedSP> getAuthorizationAttributes();

    List<SAML2ConstantAttributeTrustedSP> getConstantAttributes();
}
