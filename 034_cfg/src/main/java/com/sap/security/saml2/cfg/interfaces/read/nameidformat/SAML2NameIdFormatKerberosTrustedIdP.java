package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatKerberosTrustedIdPOption;

import java.util.List;
import java.util.Set;

/**
 * Configuration of the Kerberos principal name name ID format of a trusted identity provider.
 */
public interface SAML2NameIdFormatKerberosTrustedIdP extends SAML2NameIdFormat {

    /**
     * Declared here rather than inherited, because each format interface returns its own option
     * enum.
     */
    NameIdFormatKerberosTrustedIdPOption getType();

    /**
     * Read together with getAcceptedRealms, which lists the realms accepted one by one.
     */
    boolean areAllRealmsAccepted();

    Set<String> getAcceptedRealms();

    List<SAML2ProfileAttributeTrustedIdP> getProfileAttributes();

    List<SAML2AuthorizationAttributeTrustedIdP> getAuthorizationAttributes();

    List<SAML2DefaultAttributeTrustedIdP> getDefaultAttributes();
}
