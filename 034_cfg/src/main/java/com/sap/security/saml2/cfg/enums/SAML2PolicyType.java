package com.sap.security.saml2.cfg.enums;

/**
 * Policy for the authentication request sent to the identity provider.
 */
public enum SAML2PolicyType {
	/** No Policy */
	NONE,

	/** Force re-authentication of user at idp */
	FORCED_REAUTHENTICATION,

	/**
	 * No comment in the code says what PASSIVE means; it is the third policy option.
	 */
	PASSIVE;
}
