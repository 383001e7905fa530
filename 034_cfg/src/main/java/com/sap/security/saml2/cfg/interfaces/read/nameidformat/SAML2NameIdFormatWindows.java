package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatWindowsOption;

import java.util.Set;

/**
 * Configuration of the Windows domain qualified name name ID format.
 */
public interface SAML2NameIdFormatWindows extends SAML2NameIdFormat {

    NameIdFormatWindowsOption getType();

    /**
     * Read together with getAcceptedDomains, which lists the domains accepted one by one.
     */
    boolean areAllDomainsAccepted();

    Set<String> getAcceptedDomains();
}
