package com.sap.security.saml2.lib.extensions;

/**
 * The role of the local provider that sends a message to an extension supplier.
 */
public enum SAML2ProviderType {
	/** Identity provider. */
	IDP,
	/** Service provider. */
	SP
}
