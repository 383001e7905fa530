package com.sap.security.saml2.cfg.enums;

/**
 * Constant order fixes the ordinals: JAAS_SUBJECT is 0 and USER_ATTRIBUTE is 2.
 */
public enum NameIdFormatKerberosTrustedSPOption {
    JAAS_SUBJECT, // For SP init, only an Assertion Consumer Service utilizes this option. Otherwise and for IdP init only ADS_DATA_SOURCE and USER_ATTRIBUTE are available.
    ADS_DATA_SOURCE,
    USER_ATTRIBUTE
}
