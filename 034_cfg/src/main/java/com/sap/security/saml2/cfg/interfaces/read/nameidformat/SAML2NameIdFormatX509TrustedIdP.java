package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatX509TrustedIdPOption;

import java.util.List;

/**
 * Configuration of the X.509 subject name name ID format of a trusted identity provider.
 */
public interface SAML2NameIdFormatX509TrustedIdP extends SAML2NameIdFormat {

    /**
     * This interface extends SAML2NameIdFormat directly, so it declares getType itself.
     */
    NameIdFormatX509TrustedIdPOption getType();

    List<SAML2ProfileAttributeTrustedIdP> getProfileAttributes();

    List<SAML2AuthorizationAttributeTrustedIdP> getAuthorizationAttributes();

    List<SAML2DefaultAttributeTrustedIdP> getDefaultAttributes();
}
