/*
 * Three option constants: LOGON_ID, LOGON_ALIAS and USER_ATTRIBUTE, in ordinal order.
 */
package com.sap.security.saml2.cfg.enums;

/*
* NameIdFormat common options
*/
public enum NameIdFormatUnspecifiedOption {
    LOGON_ID, LOGON_ALIAS, USER_ATTRIBUTE
}
