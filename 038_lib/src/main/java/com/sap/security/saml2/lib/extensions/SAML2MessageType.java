package com.sap.security.saml2.lib.extensions;

/**
 * The types of SAML 2.0 messages that extension suppliers can add extensions to. The names are
 * stored in the configuration (SAML2MessageType.valueOf reads them back).
 */
public enum SAML2MessageType {
	/**
	 * The names are stored in configuration; renaming or removing a constant breaks valueOf on
	 * stored values.
	 */
	AUTH_REQUEST,
	RESPONSE,
	LOGOUT_REQUEST,
	LOGOUT_RESPONSE,
	MANAGE_NAME_ID_REQUEST,
	MANAGE_NAME_ID_RESPONSE
}
