package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import java.util.List;

/**
 * Configuration of the Windows domain qualified name name ID format of a trusted identity provider.
 */
public interface SAML2NameIdFormatWindowsTrustedIdP extends SAML2NameIdFormatWindows {

    /**
     * getType and the accepted domains come from SAML2NameIdFormatWindows.
     */
    List<SAML2ProfileAttributeTrustedIdP> getProfileAttributes();

    List<SAML2AuthorizationAttributeTrustedIdP> getAuthorizationAttributes();

    List<SAML2DefaultAttributeTrustedIdP> getDefaultAttributes();
}
