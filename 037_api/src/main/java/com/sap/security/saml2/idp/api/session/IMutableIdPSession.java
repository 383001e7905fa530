/*
 * Adds the operations that change an IdP session: setting its status, refreshing its
 * last-assertion and modification dates, adding SP sessions and authentication contexts, and
 * obtaining changeable SP sessions.
 */
package com.sap.security.saml2.idp.api.session;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

/**
 * Changeable IdP session; changes are written by commit() and dropped by rollback().
 */
public interface IMutableIdPSession extends IIdPSession {

	public void setStatus(SessionStatus newStatus);

	public void updateLastAssertionDate();

	public void updateModificationDate();

	public ISPSession addSPSession(String spName, SAML2NameID subjectNameID) throws IdPSessionMgmtException;

	public IMutableSPSession getMutableSPSession(String spName) throws IdPSessionMgmtException;

	public IAuthnContext addOrUpdateAuthnContextClassRef(String authnContextName) throws IdPSessionMgmtException;

	/**
	 * Only commit can fail with IdPSessionMgmtException; rollback declares no checked exception.
	 */
	public void commit() throws IdPSessionMgmtException;

	public void rollback();
}
