/*
 * Single-constant enum whose only option value is USER_ATTRIBUTE.
 */
package com.sap.security.saml2.cfg.enums;

public enum NameIdFormatPersistentTrustedSPOption {
	USER_ATTRIBUTE
}
