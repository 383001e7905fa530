package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatKerberosTrustedSPOption;

import java.util.List;

/**
 * Configuration of the Kerberos principal name name ID format of a trusted service provider.
 */
public interface SAML2NameIdFormatKerberosTrustedSP extends SAML2NameIdFormat {

    /**
     * This interface extends SAML2NameIdFormat directly, so it declares the format's option type
     * itself.
     */
    NameIdFormatKerberosTrustedSPOption getType();

    List<SAML2ProfileAttributeTrustedSP> getProfileAttributes();

    List<SAML2AuthorizationAttributeTrustedSP> getAuthorizationAttributes();

    List<SAML2ConstantAttributeTrustedSP> getConstantAttributes();
}
