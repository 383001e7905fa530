package com.sap.security.saml2.cfg.enums;

/**
 * How the service provider chooses the identity provider to authenticate at: the user picks it,
 * or the configured default (or the common domain cookie) is taken.
 */
public enum SAML2IdPSelectionMode {
	/**
	 * MANUAL lets the user pick; order fixes ordinal() and values().
	 */
	MANUAL,
	AUTOMATIC
}
