/*
 * Declares how IdP sessions are created, looked up and terminated. Every method works under the
 * SAML2Config it is given, and the methods that create or terminate a session also take the HTTP
 * request and response. Lookups declare IdPSessionMgmtException, while createSession and
 * terminateExpiredSessions declare no checked exception.
 */
package com.sap.security.saml2.idp.api.session;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.idp.api.idstore.ISubject;

/**
 * Creates, finds and terminates IdP sessions.
 */
public interface ISessionManagement {

	public IMutableIdPSession createSession(SAML2Config config, ISubject subject, HttpServletRequest httpRequest, HttpServletResponse httpResponse);

	public IIdPSession getSession(SAML2Config config, String sessionID) throws IdPSessionMgmtException;

	public IIdPSession getSessionByAlias(SAML2Config config, String sessionAlias) throws IdPSessionMgmtException;

	/**
	 * Looks a session up by service provider name and session index rather than by session ID or
	 * alias.
	 */
	public IIdPSession getSession(SAML2Config config, String spName, String sessionIndex) throws IdPSessionMgmtException;

	public IIdPSession getCurrentSession(SAML2Config config) throws IdPSessionMgmtException;

	public Collection<IIdPSession> getSessions(SAML2Config config, ISubject subject) throws IdPSessionMgmtException;

	/**
	 * Finds sessions by what a service provider holds for the subject: the name ID value and its
	 * format.
	 */
	public Collection<IIdPSession> getSessions(SAML2Config config, String spName, String nameID, String nameIDFormat) throws IdPSessionMgmtException;

	public Collection<IIdPSession> getAllSessions(SAML2Config config) throws IdPSessionMgmtException;

	/**
	 * The status filters are boxed Integers, so null can be passed for them.
	 */
	public Collection<IIdPSession> filterIDPSessions(SAML2Config config, String user, String ip, Integer idpStatus, String spName, String spSessionIndex, Integer spStatus, String spNameIdFormat, String spNameIdValue) throws IdPSessionMgmtException;

	public void terminateSession(SAML2Config config, String sessionID, boolean destroyClientContext, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IdPSessionMgmtException;

	public Collection<IIdPSession> getExpiredSessions(SAML2Config config) throws IdPSessionMgmtException;

	public void terminateExpiredSessions(SAML2Config config);

}
