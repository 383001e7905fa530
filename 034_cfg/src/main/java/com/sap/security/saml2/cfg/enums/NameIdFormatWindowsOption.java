/*
 * Two option constants, ADS_DATA_SOURCE and USER_ATTRIBUTE, with ordinals in declaration order.
 */
package com.sap.security.saml2.cfg.enums;

public enum NameIdFormatWindowsOption {
    ADS_DATA_SOURCE, USER_ATTRIBUTE
}
