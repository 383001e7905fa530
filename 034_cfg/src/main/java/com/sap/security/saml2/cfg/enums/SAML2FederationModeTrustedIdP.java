package com.sap.security.saml2.cfg.enums;

/**
 * How users of a trusted identity provider are federated: to persistent users found (simple) or
 * found and created with attributes and template users (advanced), or to virtual users that
 * live only for the session.
 */
public enum SAML2FederationModeTrustedIdP {
	/**
	 * Declaration order fixes ordinal() and the order of values().
	 */
	PERSISTENT_USERS_SIMPLE,
	PERSISTENT_USERS_ADVANCED,
	VIRTUAL_USERS
}
