package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import java.util.List;

/**
 * Unspecified format for a trusted IdP. It adds only IdP profile attributes.
 */
public interface SAML2NameIdFormatUnspecifiedTrustedIdPSetter extends SAML2NameIdFormatUnspecifiedSetter {

    /**
     * Sets the UME attribute name to map the NameID to.
     *
     * @param profileAttributes list containing the UME attribute name to map the NameID to
     */
    void setProfileAttributes(List<SAML2ProfileAttributeTrustedIdPSetter> profileAttributes);
}
