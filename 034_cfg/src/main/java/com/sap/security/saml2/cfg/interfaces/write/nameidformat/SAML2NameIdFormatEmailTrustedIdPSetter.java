package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import java.util.List;

/**
 * Email name ID format for a trusted IdP. It adds only profile attributes of the IdP kind, which
 * carry a mandatory flag.
 */
public interface SAML2NameIdFormatEmailTrustedIdPSetter extends SAML2NameIdFormatEmailSetter {

    /**
     * Sets the UME attribute name to map the NameID to.
     *
     * @param profileAttributes list containing the UME attribute name to map the NameID to
     */
    void setProfileAttributes(List<SAML2ProfileAttributeTrustedIdPSetter> profileAttributes);
}
