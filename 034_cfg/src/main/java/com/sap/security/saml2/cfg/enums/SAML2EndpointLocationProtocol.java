package com.sap.security.saml2.cfg.enums;

/**
 * The protocol of an endpoint location.
 */
public enum SAML2EndpointLocationProtocol {
	/**
	 * HTTPS is the protected variant; order fixes ordinal() and values().
	 */
	HTTP,
	HTTPS
}
