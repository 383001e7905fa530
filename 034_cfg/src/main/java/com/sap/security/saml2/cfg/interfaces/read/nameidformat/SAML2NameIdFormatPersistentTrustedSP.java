/*
 * Read-only configuration of the persistent name ID format for a trusted service provider: the
 * chosen option, the UME attribute name and namespace of the SP-provided ID, and the profile,
 * authorization and constant attributes sent to it.
 */
package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatPersistentTrustedSPOption;

import java.util.List;

/**
 * Configuration of the persistent name ID format of a trusted service provider.
 */
public interface SAML2NameIdFormatPersistentTrustedSP extends SAML2NameIdFormat {

    NameIdFormatPersistentTrustedSPOption getType();

    String getSPProvidedIdUMEAttributeName();

    String getSPProvidedIdUMEAttributeNamespace();

    List<SAML2ProfileAttributeTrustedSP> getProfileAttributes();

    List<SAML2AuthorizationAttributeTrustedSP> getAuthorizationAttributes();

    List<SAML2ConstantAttributeTrustedSP> getConstantAttributes();
}
