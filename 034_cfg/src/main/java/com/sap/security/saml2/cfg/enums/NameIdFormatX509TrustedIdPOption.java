package com.sap.security.saml2.cfg.enums;

/*
* NameIdFormat common options
*/
public enum NameIdFormatX509TrustedIdPOption {
    /**
     * Only USER_ATTRIBUTE exists here; the SP counterpart also offers JAAS_SUBJECT.
     */
    USER_ATTRIBUTE
}
