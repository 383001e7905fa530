package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import java.util.List;

/**
 * Configuration of the e-mail address name ID format of a trusted service provider.
 */
public interface SAML2NameIdFormatEmailTrustedSP extends SAML2NameIdFormatEmail {

    /**
     * Service provider variants carry constant attributes where identity provider variants carry
     * default attributes.
     */
    List<SAML2ProfileAttributeTrustedSP> getProfileAttributes();

    List<SAML2AuthorizationAttributeTrustedSP> getAuthorizationAttributes();

    List<SAML2ConstantAttributeTrustedSP> getConstantAttributes();
}
