/*
 * Ways a user ID is mapped: logon ID, alias, e-mail, or attribute.
 */
package com.sap.security.saml2.cfg.enums;

public enum SAML2UserIDMappingMode {

	LOGON_ID,
	LOGON_ALIAS,
	EMAIL,
	KERBEROS_PRINCIPAL_NAME,
	WINDOWS_NAME,
	USER_ATTRIBUTE;

}
