package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatTransientTrustedSPOption;

import java.util.List;

/**
 * Configuration of the transient name ID format of a trusted service provider.
 */
public interface SAML2NameIdFormatTransientTrustedSP extends SAML2NameIdFormat {

    /**
     * There are no template users or creation defaults here; those exist only for identity
     * providers.
     */
    NameIdFormatTransientTrustedSPOption getType();

    List<SAML2ProfileAttributeTrustedSP> getProfileAttributes();

    List<SAML2AuthorizationAttributeTrustedSP> getAuthorizationAttributes();

    List<SAML2ConstantAttributeTrustedSP> getConstantAttributes();
}
