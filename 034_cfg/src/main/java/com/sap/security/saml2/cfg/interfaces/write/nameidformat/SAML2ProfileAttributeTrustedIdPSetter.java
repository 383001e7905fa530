package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

/**
 * Profile attribute for a trusted IdP. A mandatory attribute must be present in the assertion.
 */
public interface SAML2ProfileAttributeTrustedIdPSetter extends SAML2ProfileAttributeSetter {

    /**
     * Sets if the received attribute is mandatory
     *
     * @param mandatory Sets if the received attribute is mandatory
     */
    void setMandatory(boolean mandatory);
}
