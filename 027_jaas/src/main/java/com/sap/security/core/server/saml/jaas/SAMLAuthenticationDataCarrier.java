package com.sap.security.core.server.saml.jaas;

/**
 * To be set into a Principal after authentication.
 * 
 * 
 */
public interface SAMLAuthenticationDataCarrier {
	/**
	 * Returns the SAML authentication data for this principal.
	 * 
	 * @returns the SAML authentication data for this principal.
	 */
	public SAMLAuthenticationData getSAMLAuthenticationData();
}
