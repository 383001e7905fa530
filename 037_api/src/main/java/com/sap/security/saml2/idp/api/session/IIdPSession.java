/*
 * Declares a read-only view of an IdP session: identifiers, client address, lifecycle dates and
 * status, the SP sessions issued within it (looked up by SP name or status), and the
 * authentication contexts the subject used. Queries that reach SP sessions or authentication
 * contexts can fail with IdPSessionMgmtException.
 */
package com.sap.security.saml2.idp.api.session;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Read-only view of an IdP session: the global session of a subject with the SP sessions
 * issued within it.
 */
public interface IIdPSession {

	public String getID();

	public String getSessionAlias();

	public String getSubjectID();

	public String getClientIPAddress();

	public Date getCreationDate();

	public Date getModificationDate();

	public Date getExpirationDate();

	public Date getLastAssertionDate();

	public Date getNotOnOrAfter();

	public SessionStatus getStatus();

	public boolean existsActiveSPSession(String spName) throws IdPSessionMgmtException;

	public ISPSession getSPSession(String spName) throws IdPSessionMgmtException;

	public Collection<ISPSession> getAllSPSessions() throws IdPSessionMgmtException;

	public Collection<String> getAllSPsWithSessionStatus(SessionStatus status) throws IdPSessionMgmtException;

	public Collection<IAuthnContext> getAuthnContexts() throws IdPSessionMgmtException;

	public boolean hasAuthnContext(Collection<String> names) throws IdPSessionMgmtException;

	public Date getLastAuthnContextDate() throws IdPSessionMgmtException;

	public String getFirstMatchingAuthnContextClassRef(List<String> requestedAuthnCtxClassRefNames) throws IdPSessionMgmtException;

	/**
	 * Gives the changeable counterpart of this session, through which changes are committed or
	 * rolled back.
	 */
	public IMutableIdPSession getMutableInstance();

	public boolean isMutable();

	public boolean isNew();
}
