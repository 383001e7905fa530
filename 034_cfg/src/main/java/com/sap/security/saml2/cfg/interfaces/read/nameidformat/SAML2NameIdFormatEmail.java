package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatEmailOption;

import java.util.Set;

/**
 * Configuration of the e-mail address name ID format.
 */
public interface SAML2NameIdFormatEmail extends SAML2NameIdFormat {

    NameIdFormatEmailOption getType();

    boolean areAllDomainsAccepted();

    /**
     * A Set, so each accepted domain appears at most once.
     */
    Set<String> getAcceptedDomains();
}
