/*
 * Trusted IdP options: identify users by logon ID, alias, or attribute.
 */
package com.sap.security.saml2.cfg.enums;

public enum SPProvidedIDTrustedIdPOption {

	LOGON_ID,
	LOGON_ALIAS,
	USER_ATTRIBUTE

}
