/*
 * When to sign: always, on front channel only, or never.
 */
package com.sap.security.saml2.cfg.enums;

public enum SignatureOption {

	ALWAYS,
	FRONT_CHANNEL_ONLY,
	NEVER

}
