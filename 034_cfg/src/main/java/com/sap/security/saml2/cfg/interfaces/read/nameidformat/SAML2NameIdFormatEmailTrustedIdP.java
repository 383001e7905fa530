package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import java.util.List;

/**
 * Configuration of the e-mail address name ID format of a trusted identity provider.
 */
public interface SAML2NameIdFormatEmailTrustedIdP extends SAML2NameIdFormatEmail {

    /**
     * Attribute settings that apply when the name identifier is an e-mail address; lists keep
     * order.
     */
    List<SAML2ProfileAttributeTrustedIdP> getProfileAttributes();

    List<SAML2AuthorizationAttributeTrustedIdP> getAuthorizationAttributes();

    List<SAML2DefaultAttributeTrustedIdP> getDefaultAttributes();
}
