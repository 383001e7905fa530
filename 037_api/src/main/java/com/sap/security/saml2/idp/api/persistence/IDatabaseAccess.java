package com.sap.security.saml2.idp.api.persistence;


/**
 * Begins, commits and rolls back database transactions of the IdP.
 */
public interface IDatabaseAccess {

	/**
	 * With createIsolatedTransaction set to true, a transaction of its own is begun.
	 */
	public IDatabaseContext beginTransaction(boolean createIsolatedTransaction) throws IdPPersistenceException;

	/**
	 * The context passed in must come from beginTransaction.
	 */
	public void commitTransaction(IDatabaseContext context) throws IdPPersistenceException;

	public void rollbackTransaction(IDatabaseContext context) throws IdPPersistenceException;

}
