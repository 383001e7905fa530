package com.sap.security.saml2.commons.idpaccess;

/**
 * Holds the IdPAccess of the local identity provider; null while it does not run.
 */
public class IdPAccessor {

	private static final IdPAccessor INSTANCE = new IdPAccessor();

	/**
	 * Volatile, so a registration made on one thread is seen by the others without locking.
	 */
	private volatile IdPAccess idpAccess;

	public static IdPAccessor getInstance() {
		return INSTANCE;
	}

	public void registerIdentityProviderAccess(IdPAccess access) {
		this.idpAccess = access;
	}

	public IdPAccess getIdentityProviderAccess() {
		return idpAccess;
	}
}
