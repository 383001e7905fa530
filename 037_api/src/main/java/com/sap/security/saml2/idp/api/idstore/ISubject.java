package com.sap.security.saml2.idp.api.idstore;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;

import java.util.Collection;

/**
 * Interface definition of a subject.
 * 
 */

public interface ISubject {

	/**
	 * Get ID.
	 * 
	 * @return Returns the user ID.
	 */
	public String getID();

	/**
	 * Return a collection of all sessions established by the user
	 * 
	 * @param idpCfg
	 * @throws IdPSessionMgmtException
	 */
	public Collection<IIdPSession> getSessions(SAML2Config idpCfg) throws IdPSessionMgmtException;

	/**
	 * Return a mutable instance of the underlying subject object.
	 * 
	 * @return a mutable instance of the subject.
	 * @exception IdPIdentityStoreException
	 *                is thrown if the mutable instance cannot be obtained.
	 */
	public ISubject getMutableInstance() throws IdPIdentityStoreException;

	/**
	 * Return true if the subject can be modified.
	 * 
	 * @return true, if the subject is mutable.
	 * @exception IdPIdentityStoreException
	 *                is thrown if the state cannot be determined.
	 */
	public boolean isMutable() throws IdPIdentityStoreException;

	/**
	 * Commit any changes of the subject. Should only be called if the subject
	 * is locked.
	 * 
	 * @exception IdPIdentityStoreException
	 *                is thrown if there is an error while committing the
	 *                subject.
	 */
	public void commit() throws IdPIdentityStoreException;

	/**
	 * Rollback all changes of the subject. Should only be called if the subject
	 * is locked.
	 * 
	 * @exception IdPIdentityStoreException
	 *                is thrown if there is an error while rolling back the
	 *                subject.
	 */
	public void rollback() throws IdPIdentityStoreException;

	/**
	 * @return the display name
	 * @throws IdPIdentityStoreException
	 * @throws IdPErrorResponseException
	 */
	public String getDisplayName() throws IdPIdentityStoreException, IdPErrorResponseException;

}
