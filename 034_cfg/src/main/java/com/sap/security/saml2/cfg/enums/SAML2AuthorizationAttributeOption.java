package com.sap.security.saml2.cfg.enums;

/**
 * What an authorization attribute grants: group memberships or roles.
 */
public enum SAML2AuthorizationAttributeOption {
	/**
	 * Declaration order fixes ordinal() and the order of values().
	 */
	GROUP,
	ROLE
}
