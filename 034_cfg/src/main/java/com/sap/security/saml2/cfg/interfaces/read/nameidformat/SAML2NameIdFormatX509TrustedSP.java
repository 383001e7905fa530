package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatX509TrustedSPOption;

import java.util.List;

/**
 * Configuration of the X.509 subject name name ID format of a trusted service provider.
 */
public interface SAML2NameIdFormatX509TrustedSP extends SAML2NameIdFormat {

    /**
     * This interface extends SAML2NameIdFormat directly, so it declares getType itself.
     */
    NameIdFormatX509TrustedSPOption getType();

    List<SAML2ProfileAttributeTrustedSP> getProfileAttributes();

    List<SAML2AuthorizationAttributeTrustedSP> getAuthorizationAttributes();

    List<SAML2ConstantAttributeTrustedSP> getConstantAttributes();
}
