package com.sap.security.saml2.idp.api.services;


/**
 * Services the IdP offers to other components.
 */
public interface IdPExternalServices {

	/**
	 * Returns the SSO service used to create assertions and responses for other components.
	 */
	public IdPExternalSSOService getSSOService();

}
