package com.sap.security.saml2.cfg.enums;

/**
 * JAAS_SUBJECT has ordinal 0; moving it changes ordinal() and compareTo results.
 */
public enum NameIdFormatX509TrustedSPOption {
    JAAS_SUBJECT, // For SP init, only an Assertion Consumer Service utilizes this option. Otherwise and for IdP init only USER_ATTRIBUTE is available.
    USER_ATTRIBUTE
}
