package com.sap.security.saml2.idp.api.services;

/**
 * Gives other components the services of the IdP; the IdP sets them when it starts.
 */
public class IdPExternalServicesAccessor {

	/**
	 * The field is protected, so it can be set only by a subclass or by code in this package.
	 */
	protected static IdPExternalServices services = null;

	/**
	 * Returns null until the IdP has started.
	 */
	public static IdPExternalServices getExternalServices() {
		return services;
	}
}
