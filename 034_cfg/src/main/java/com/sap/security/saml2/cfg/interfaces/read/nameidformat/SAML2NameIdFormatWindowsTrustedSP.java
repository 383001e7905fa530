package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import java.util.List;

/**
 * Configuration of the Windows domain qualified name name ID format of a trusted service provider.
 */
public interface SAML2NameIdFormatWindowsTrustedSP extends SAML2NameIdFormatWindows {

    /**
     * getType and the accepted domains come from SAML2NameIdFormatWindows.
     */
    List<SAML2ProfileAttributeTrustedSP> getProfileAttributes();

    List<SAML2AuthorizationAttributeTrustedSP> getAuthorizationAttributes();

    List<SAML2ConstantAttributeTrustedSP> getConstantAttributes();
}
