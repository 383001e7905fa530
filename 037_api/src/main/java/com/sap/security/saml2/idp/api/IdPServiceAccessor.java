package com.sap.security.saml2.idp.api;

/**
 * IdPService accessor
 */
public class IdPServiceAccessor {
	/**
	 * Holds the shared service instance. It stays null until a subclass or a class in this package
	 * assigns it.
	 */
	protected static IIdPService _service = null;

	/**
	 * Returns the IdPService instance
	 */
	public static IIdPService getIdPService() {
		// Returns whatever was last assigned to _service, so callers must handle null before the
		// service has been set.
		return _service;
	}
	
}
