/*
 * Exposes IdP session, name ID and trusted service provider data as SAP_ITSAM transfer objects,
 * and performs session logout and name ID deletion. Each public method gets the IdP service from
 * IdPServiceAccessor and works against its default configuration. Read methods convert sessions
 * with JmxFormatFactory. The close methods gather sessions and pass them to closingSessions, which
 * logs out the caller's current session separately from the rest. Most failures are caught and
 * turned into message-key strings on the returned object, but getActiveUsers, getSPSessions and
 * filterIDPSessions return null instead, and the class keeps no state between calls beyond its
 * logging location.
 */
package com.sap.security.saml2.idp.wd;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.IdPServiceAccessor;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.exception.IdPFatalException;
import com.sap.security.saml2.idp.api.idstore.IIdentityStoreService;
import com.sap.security.saml2.idp.api.idstore.ISubject;
import com.sap.security.saml2.idp.api.idstore.IdPIdentityStoreException;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.ISPSession;
import com.sap.security.saml2.idp.api.session.ISessionManagement;
import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;
import com.sap.security.saml2.idp.api.slo.ISLOService;
import com.sap.security.saml2.idp.api.util.SPComparator;
import com.sap.security.saml2.idp.api.util.SessionComparator;
import com.sap.security.saml2.idp.core.security.SAML2IdPSecurityManager;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class IdPJmxService_Impl {

	/**
	 * Shared trace location. Most info and debug output below is guarded by beInfo or beDebug, so
	 * messages are only built when that level is enabled.
	 */
	private static final Location LOC = Location.getLocation(IdPJmxService_Impl.class);
	
	public IdPJmxService_Impl() {}

	
	/**
	 * Returns the IDs of all users with an active IdP session
	 */
	public String[] getActiveUsers() {
		// A list rather than a set keeps the subjects in the order their first session appears.
		// For example, sessions for subjects A, B, A yield ["A", "B"].
		List<String> activeUsers = new ArrayList<String>();
		try {
			IIdPService idpService = IdPServiceAccessor.getIdPService();
			ISessionManagement idpSessions = idpService.getSessionManagement();
			SAML2Config config = idpService.getDefaultIdPConfiguration();
			Collection<IIdPSession> sessions = 
				idpSessions.getAllSessions(config);
			// A null or empty session collection skips the loop and returns an empty array, not
			// null.
			if(sessions != null && !sessions.isEmpty()) { 
				LOC.debugT("All sessions for all subjects retrieved: " + sessions.size());
				for(IIdPSession idpSession : sessions) {
					String sid = idpSession.getSubjectID();
					// The linear indexOf check removes duplicates, because one subject can own
					// several IdP sessions.
					if(activeUsers.indexOf(sid) == -1) {
						activeUsers.add(sid);
					}
				}
			} else {
				LOC.debugT("No active IdP sessions found.");
			}
		} catch (SAML2ConfigurationException e) {
			/* Could not access IdP configuration */
			LOC.traceThrowableT(
				Severity.ERROR, "Could not get SAML2 configuration.", e
			);
			// Both failure paths return null rather than an empty array, so callers must tell "no
			// users" (length 0) apart from "lookup failed" (null).
			return null;
		} catch (IdPSessionMgmtException e) {
			/* backend call failed */
			LOC.traceThrowableT(
				Severity.ERROR, "Could not get all IdP sessions.", e
			);
			return null;
		}
		
		LOC.debugT("Returning active users: " + activeUsers.size());
		
		return activeUsers.toArray(new String[activeUsers.size()]);
	}
	
	public SAP_ITSAM_SPSessionList getSPSessions(String idpSessionId) {
	
		// Lists the SP sessions of one IdP session. The result is null on any failure, including
		// an unknown session ID, so the message keys gathered in the catch blocks are not
		// returned.
		LOC.debugT("getSPSessions [{0}] {", new Object[] {idpSessionId});
		SAP_ITSAM_SPSessionList sessionList = new SAP_ITSAM_SPSessionList();
		List<String> messageKeys = new ArrayList<String>();
		
		try {
			IIdPService idpService = IdPServiceAccessor.getIdPService();
			ISessionManagement sessionManagement = idpService.getSessionManagement();
			SAML2Config config = idpService.getDefaultIdPConfiguration();
			
			IIdPSession idpSession = sessionManagement.getSession(config, idpSessionId);
			// A missing session is signalled by throwing a plain Exception. Only the final catch
			// (Exception) handles it, which logs and returns null.
			if(idpSession != null) {
				LOC.debugT("IdP session [{0}] found.", new Object[] {idpSessionId});
				Collection<ISPSession> spSessions = idpSession.getAllSPSessions();
				// When the IdP session has no SP sessions, setSPSessions is never called and only
				// the message keys are set on the list.
				if(spSessions != null && !spSessions.isEmpty()) {
					LOC.debugT(
						"All sessions [count = {0}] for IdP session [{1}] successfully returned.",
						new Object[] {
							Integer.valueOf(spSessions.size()),
							idpSessionId
						}
					);
					
					// The array is sized from the collection, and i advances once per element, so
					// every slot is filled exactly once.
					SAP_ITSAM_SPSession[] sessionArray = new SAP_ITSAM_SPSession[spSessions.size()];
					int i = 0;
					for(ISPSession s : spSessions) {
						SAP_ITSAM_SPSession jmxSession = 
							JmxFormatFactory.convertISPSession(s);
						
						/* no message keys */
						jmxSession.setMessageKeys(new String[0]);

						sessionArray[i] = jmxSession;
						i++;	
					}
					
					sessionList.setSPSessions(sessionArray);
				} else {
					LOC.debugT("No SP sessions found for IdP session: {0}", new Object[] {idpSessionId});
				}
			} else {
				throw new Exception("IdP session ["+idpSessionId+"] not found");
			}
		} catch (SAML2ConfigurationException e) {
			messageKeys.add("IdPConfigException");
			/* Could not access IdP configuration */
			LOC.traceThrowableT(
				Severity.ERROR, "Could not get SAML2 configuration.", e
			);
			return null;
		} catch (IdPSessionMgmtException e) {
			messageKeys.add("Session Mgmt Exception");
			LOC.traceThrowableT(
				Severity.ERROR, "Could not get IdP session.", e
			);
			return null;
		} catch (IdPIdentityStoreException e) {
			messageKeys.add("Identity Store Exception");
			LOC.traceThrowableT(
				Severity.ERROR, "Could not convert SP session to JMX object.", e
			);
			return null;
		} catch (Exception e) {
			messageKeys.add("IdPException");
			LOC.traceThrowableT(
				Severity.ERROR, "IdP session ["+idpSessionId+"] not found.", e
			);
			return null;
		}
		
		// On success the key list is always empty, so callers receive a zero-length message array.
		sessionList.setMessageKeys(messageKeys.toArray(new String[messageKeys.size()]));

		return sessionList;
	} 

	
	/**
	 * Get a list of currently open IdP sessions based on several filter criteria:
	 * @param user specific user
	 * @param ip REMOTE_ADDR 
	 * @param idpStatus IdP session status
	 * @param spName name of an SP the user has signed on to
	 * @param spSessionIndex SP session index
	 * @param spStatus SP session status
	 * @param spNameIdFormat the name id format in use for the sp session
	 * @param spNameIdValue the name value for the assertion
	 */
	public SAP_ITSAM_IDPSessionList filterIDPSessions (
			String user,
			String ip, 
			Integer idpStatus, 
			String spName,
	        String spSessionIndex,
	        Integer spStatus,
	        String spNameIdFormat,
	        String spNameIdValue
	) {
			
		// All eight filter values are passed unchanged to ISessionManagement.filterIDPSessions.
		// How null criteria are treated is decided there, not here.
		SAP_ITSAM_IDPSessionList sessionList = new SAP_ITSAM_IDPSessionList();
		List<String> messageKeys = new ArrayList<String>();
		
		try {
			IIdPService idpService = IdPServiceAccessor.getIdPService();
			ISessionManagement sessionManagement = idpService.getSessionManagement();
			SAML2Config config = idpService.getDefaultIdPConfiguration();

			Collection<IIdPSession> idpSessions = 
				sessionManagement.filterIDPSessions(
					config,
					user,
					ip,
					idpStatus,
					spName,
			        spSessionIndex,
			        spStatus,
			        spNameIdFormat,
			        spNameIdValue		
				);
				
			// A null or empty result still sets an empty IDP session array. Callers can then tell
			// "no match" (empty array) apart from failure (null return).
			if(idpSessions != null && !idpSessions.isEmpty()) {
				LOC.debugT("IdP sessions [{0}] found.", new Object[] {Integer.valueOf(idpSessions.size())});
				ArrayList<SAP_ITSAM_IDPSession> jmxSessions = 
					new ArrayList<SAP_ITSAM_IDPSession>();
				
				for(IIdPSession s : idpSessions) {
					SAP_ITSAM_IDPSession jmxSession = 
						JmxFormatFactory.convertISession(s);

					/* No error keys */
					jmxSession.setMessageKeys(new String[0]);
					jmxSessions.add(jmxSession);
				}
				sessionList.setIDPSessions(jmxSessions.toArray(new SAP_ITSAM_IDPSession[jmxSessions.size()]));
			} else {	
				sessionList.setIDPSessions(new SAP_ITSAM_IDPSession[0]);	
				LOC.debugT("No IdP sessions found.");
			}
		} catch (SAML2ConfigurationException e) {
			messageKeys.add("IdPConfigException");
			/* Could not access IdP configuration */
			LOC.traceThrowableT(
				Severity.ERROR, "Could not get SAML2 configuration.", e
			);
			// Every caught exception here ends with a null return, so the message keys added in
			// these blocks never reach the caller.
			return null;
		} catch (IdPSessionMgmtException e) {
			messageKeys.add("Session Mgmt Exception");
			LOC.traceThrowableT(
				Severity.ERROR, "Could not get IdP sessions.", e
			);
			return null;
		} catch (IdPIdentityStoreException e) {
			messageKeys.add("Identity Store Exception");
			LOC.traceThrowableT(Severity.DEBUG, "Error while converting into JMX format.", e);
			return null;
		} catch (IdPErrorResponseException e) {
			messageKeys.add("Error Response Exception");
			LOC.traceThrowableT(Severity.DEBUG, "Error while converting into JMX format.", e);
			return null;
		}
		
		sessionList.setMessageKeys(messageKeys.toArray(new String[messageKeys.size()]));

		return sessionList;
	}
	
	/**
	 * Closes every IdP session of one subject. The subject string is resolved to an ISubject
	 * through the identity store first.
	 */
	public SAP_ITSAM_IdPResult closeAllSessions(String subjectID) {
		ArrayList<String> messageKeys = new ArrayList<String>();
		SAP_ITSAM_IdPResult result = new SAP_ITSAM_IdPResult();
		IIdPService service;
		
		Collection<IIdPSession> sessions;
		try {
			
			// getting all sessions
			service = IdPServiceAccessor.getIdPService();
			sessions = service.getSessionManagement().getSessions(service.getDefaultIdPConfiguration(), convertSubjectID(subjectID));
			if (LOC.beInfo()) LOC.infoT("All sessions for a given user retrieved. Calling method to close gathered sessions.");
			
			// closingSessions logs and absorbs its own errors, so this success key is added
			// whenever retrieving the sessions did not throw.
			closingSessions(sessions);
			messageKeys.add("Closing success all");
			if (LOC.beInfo()) LOC.infoT("Closing successful.");
			
		} catch (IdPSessionMgmtException e) {
			// Each failure leaves exactly one key and no success key, because the exception skips
			// the lines after the failing call.
			messageKeys.add("Session Mgmt Exception");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while trying to retrieve sessions.", e);
			
		} catch (IdPIdentityStoreException e) {
			messageKeys.add("Identity Store Exception");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while converting subject Id to an ISubject object.", e);
			
		} catch (SAML2ConfigurationException e) {
			messageKeys.add("IdPConfigException");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while accessing identity provider configuration.", e);
			
		}
		
		result.setMessageKeys(messageKeys.toArray(new String[messageKeys.size()]));
		return result;
	}

	/**
	 * Closes all of a subject's sessions except the one whose ID equals sessionID, for example
	 * keeping the caller's own session.
	 */
	public SAP_ITSAM_IdPResult closeNoneCurrentSessions(String sessionID,
			String subjectID) {	
		
		ArrayList<String> messageKeys = new ArrayList<String>();
		SAP_ITSAM_IdPResult result = new SAP_ITSAM_IdPResult();
		IIdPService service;
		
		Collection<IIdPSession> sessions;
		try {
			
			// getting all sessions
			service = IdPServiceAccessor.getIdPService();
			sessions = service.getSessionManagement().getSessions(service.getDefaultIdPConfiguration(), convertSubjectID(subjectID));
			if (LOC.beInfo()) LOC.infoT("All sessions for a given user retrieved. Moving all sessions but session " + sessionID + " to an Array");
			ArrayList<IIdPSession> sessionArrayList = new ArrayList<IIdPSession>();
			// If the lookup returns null, nothing is closed and no key is added, so the result
			// carries an empty key array.
			if (sessions != null) {
				for (IIdPSession session : sessions) {
					// Sessions are compared by ID string. For sessions S1, S2, S3 and sessionID
					// S2, only S1 and S3 are collected for closing.
					if (! session.getID().equals(sessionID)) {
						sessionArrayList.add(session);
					}
				}
				if (LOC.beInfo()) LOC.infoT("Calling method to close gathered sessions.");
				closingSessions(sessionArrayList);
				messageKeys.add("Closing success but one");
				if (LOC.beInfo()) LOC.infoT("Closing successful.");
			}
		} catch (IdPSessionMgmtException e) {
			messageKeys.add("Session Mgmt Exception");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while trying to retrieve sessions.", e);
			
		} catch (IdPIdentityStoreException e) {
			messageKeys.add("Identity Store Exception");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while converting subject Id to an ISubject object.", e);
			
		} catch (SAML2ConfigurationException e) {
			messageKeys.add("IdPConfigException");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while accessing identity provider configuration.", e);
			
		}
		
		result.setMessageKeys(messageKeys.toArray(new String[messageKeys.size()]));
		return result;
	}

	/**
	 * Closes one session found by its ID.
	 */
	public SAP_ITSAM_IdPResult closeSession(String SessionID) {
		ArrayList<String> messageKeys = new ArrayList<String>();
		SAP_ITSAM_IdPResult result = new SAP_ITSAM_IdPResult();
		IIdPService service;
		IIdPSession session;
		
		try {
			// A null SessionID skips the lookup entirely but still falls through to the success
			// key below.
			if (SessionID != null) {
				service = IdPServiceAccessor.getIdPService();
				session = service.getSessionManagement().getSession(service.getDefaultIdPConfiguration(), SessionID);
				if (LOC.beInfo()) LOC.infoT("ISession object for given session ID generated. Calling method to close the session.");
				 
				// fill collection for passing it to the single interface
				Collection<IIdPSession> sessions = new ArrayList<IIdPSession>(1);
				// An unknown ID gives an empty collection. closingSessions then closes nothing,
				// but it still reads the configuration and the current session.
				if (session != null) {
					sessions.add(session);
				}
				
				closingSessions(sessions);
			}
			messageKeys.add("Closing success");
			if (LOC.beInfo()) LOC.infoT("Closing successful.");
		} catch (IdPSessionMgmtException e) {
			messageKeys.add("Identity Store Exception");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while trying to retrieve sessions.", e);
			
		} catch (SAML2ConfigurationException e) {
			messageKeys.add("IdPConfigException");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while accessing identity provider configuration.", e);
			
		}
		result.setMessageKeys(messageKeys.toArray(new String[messageKeys.size()]));
		return result;
	}

	/**
	 * Logs out the given sessions; the current session keeps its client context.
	 * @param sessions the sessions to close
	 */
	private void closingSessions(Collection<IIdPSession> sessions) {
		if (LOC.beInfo()) LOC.debugT("Method to close given session/s called. Starting the loop to close.");
		IIdPService idpService = IdPServiceAccessor.getIdPService();
		
		ISLOService sloService = idpService.getSLOService();
		SAML2Config config;
		IIdPSession currentSession;
		try {
			config = idpService.getDefaultIdPConfiguration();
			// currentSession is assigned null here so that it is definitely assigned after this
			// block. It stays null if the lookup below throws, and in that case phase two treats
			// every session as non-current.
			currentSession = null;
		} catch (SAML2ConfigurationException e) {
			if (LOC.beDebug())
				LOC.traceThrowableT(Severity.DEBUG, "Exception while trying to get IdP configuration", e);
			return;
		}
		try {
			// check if current session is being closed...
			currentSession = idpService.getSessionManagement().getCurrentSession(config);
			if (currentSession != null) {
				if (LOC.beDebug())
					LOC.infoT("Logout current session {0} and keep client context", new Object[] {
						currentSession.getID()
					});
				Collection<IIdPSession> sessionsForLogout = new ArrayList<IIdPSession>(1);
				// The current session is matched by ID, so a separate instance with the same ID
				// still counts as current.
				for (IIdPSession s : sessions) {
					if (currentSession.getID().equals(s.getID())) {
						sessionsForLogout.add(s);
					}
				}
				//logout current session first.
				if (sessionsForLogout.size() > 0) { // removeClient == false
					// This call is skipped when the current session is not among those being
					// closed. Other sessions are then not affected by this phase.
					sloService.handleLocalLogoutRequest(config, sessionsForLogout, null, false);
				}
			}
		} catch (IdPSessionMgmtException e) {
			if (LOC.beDebug())
				LOC.traceThrowableT(Severity.DEBUG, "Exception while trying to get current session", e);
		} catch (IdPFatalException e) {
			if (LOC.beDebug())
				LOC.traceThrowableT(Severity.DEBUG, "Exception while logging out current session", e);
		}
		
		//all sessions except current
		Collection<IIdPSession> sessionsForLogout = new ArrayList<IIdPSession>();
		for (IIdPSession s : sessions) {
			//exclude current session
			if (currentSession == null || !currentSession.getID().equals(s.getID())) {
				sessionsForLogout.add(s);
			}
		}
		// remove client context
		if (LOC.beDebug()) {
			Collection<String> sessionIDs = new ArrayList<String>(sessionsForLogout.size());
			for (IIdPSession s : sessionsForLogout) {
				sessionIDs.add(s.getID());
			}
			LOC.debugT("Logout sessions {0} and destroy client context", new Object[] {sessionIDs});
		}
		try {			
			// An empty list skips the SLO call, which happens when the only session passed in was
			// the current one.
			if (sessionsForLogout.size() > 0) {
				// removeClient == true only for all except current
				sloService.handleLocalLogoutRequest(config, sessionsForLogout, null, true);
			}
		} catch (IdPFatalException e) {
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while closing a sessions " + sessionsForLogout,	e);
		}
	}
	
	/**
	 * Removes the name IDs that a subject has for one trusted SP. It builds a SAML2NameID whose
	 * value is the SP name and whose format is the SP's default name ID format, then passes it to
	 * the identity store.
	 */
	public SAP_ITSAM_IdPResult deleteSPNameID(String SPNameID, String subjectID) {
		ArrayList<String> messageKeys = new ArrayList<String>();
		
		try {
			IIdPService service = IdPServiceAccessor.getIdPService();
			SAML2TrustedSP spConfig = service.getDefaultIdPConfiguration().getTrustedSPsConfiguration().getTrustedSP(SPNameID);
			if (LOC.beInfo()) LOC.infoT("Service provider retrieved.");
			IIdentityStoreService store = service.getIdentityStoreService();
			ISubject subject = convertSubjectID(subjectID);
			SAML2NameID saml2Id = SAML2DataFactory.getInstance()
					.createSAML2NameID(spConfig.getName());
			saml2Id.setFormat(spConfig.getDefaultNameIdFormat().getName());
			
			//removing persistent Id
			store.deletePersistentNameID(service.getDefaultIdPConfiguration(), subject, spConfig, saml2Id, null);
			//removing sp provided name id
			store.setSPProvidedID(subject, spConfig, saml2Id, null);
			// This key is reached only if both store calls succeed. A failure in the second call
			// leaves the persistent ID already deleted.
			messageKeys.add("Deleting name ID successful");
			if (LOC.beInfo()) LOC.infoT("Name Ids for given service provider deleted.");
		} catch (IdPIdentityStoreException e) {
			messageKeys.add("Identity Store Exception");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while deleting the persistent and SP provided name ID.", e);
			
		} catch (IdPErrorResponseException e) {
			messageKeys.add("Error Response Exception");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while deleting the persistent and SP provided name ID.", e);
			
		} catch (SAML2ConfigurationException e) {
			messageKeys.add("IdPConfigException");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while accessing identity provider configuration.", e);
			
		}
		
		// The result is created after the try, so every path, success or failure, returns a
		// non-null result with exactly one key.
		SAP_ITSAM_IdPResult result = new SAP_ITSAM_IdPResult();
		result.setMessageKeys(messageKeys.toArray(new String[messageKeys.size()]));
		return result;
	}
	
	/**
	 * Passes null to gettingSessions, which selects the branch that lists the sessions of every
	 * subject.
	 */
	public SAP_ITSAM_IDPSessionList getAllSessions(String userid) {
		if (LOC.beInfo()) LOC.infoT("Calling method to get all sessions of all users.");
		return gettingSessions(null);
	}
	
	/**
	 * Returns all sessions if no id is specified or all session of the specified user
	 * @param subjectID the subjects Id as String
	 * @return SAP_ITSAM_IDPSessionList a list of the sessions
	 */
	private SAP_ITSAM_IDPSessionList gettingSessions(String subjectID) {
		
		if (LOC.beInfo()) LOC.infoT("Method to get sessions called.");
		
		ArrayList<String> messageKeys = new ArrayList<String>();
		SAP_ITSAM_IDPSessionList sessionList = new SAP_ITSAM_IDPSessionList();
		try {
			Collection<IIdPSession> sessions;
			// A null subject ID selects every session. Any other value is resolved through
			// convertSubjectID and limits the lookup to that subject.
			if (subjectID == null) {
				// all session mode
				sessions = IdPServiceAccessor.getIdPService().getSessionManagement()
						.getAllSessions(IdPServiceAccessor.getIdPService().getDefaultIdPConfiguration());
				if (LOC.beInfo()) LOC.infoT("All sessions for all subjects retrieved.");
			} else {
				// one subject mode
				ISubject subject = convertSubjectID(subjectID);
				sessions = IdPServiceAccessor.getIdPService().getSessionManagement()
						.getSessions(IdPServiceAccessor.getIdPService().getDefaultIdPConfiguration(), subject);
				if (LOC.beInfo()) LOC.infoT("All sessions for a given user retrieved.");
			}
			// A null collection leaves IDPSessions unset, and the method still returns the list
			// with its keys.
			if (sessions != null) {
				// sort list
				ArrayList<IIdPSession> allSessionsSorted = new ArrayList<IIdPSession>(
						sessions);
				// The sessions are copied into a new list before sorting, so the collection
				// returned by session management is not reordered.
				Collections.sort(allSessionsSorted, SessionComparator
						.getInstance());
				// create a list (session sorted) of jmx format converted sessions
				ArrayList<SAP_ITSAM_IDPSession> idpSessions = new ArrayList<SAP_ITSAM_IDPSession>();
				if (LOC.beInfo()) LOC.infoT("Starting to get all SP sessions and converting objects to JMX transferable objects.");
				for (IIdPSession session : allSessionsSorted) {
					ArrayList<SAP_ITSAM_SPSession> spSessions = new ArrayList<SAP_ITSAM_SPSession>();
					SAP_ITSAM_IDPSession jmxSession = 
						JmxFormatFactory.convertISession(session);
					
					// remove all message keys
					jmxSession.setMessageKeys(new String[0]);
					idpSessions.add(jmxSession);
				}
				SAP_ITSAM_IDPSession[] idps = idpSessions
						.toArray(new SAP_ITSAM_IDPSession[idpSessions.size()]);
				// Unlike filterIDPSessions, this method returns the list object even on failure,
				// with the error recorded only as a message key.
				sessionList.setIDPSessions(idps);
			}
		} catch (IdPIdentityStoreException e) {
			messageKeys.add("Identity Store Exception");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while converting into JMX format.", e);
			
		} catch (IdPErrorResponseException e) {
			messageKeys.add("Error Response Exception");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while converting into JMX format.", e);
			
		} catch (IdPSessionMgmtException e) {
			messageKeys.add("Session Mgmt Exception");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while retrieving all SP sessions.", e);
			
		} catch (SAML2ConfigurationException e) {
			messageKeys.add("IdPConfigException");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG,"Error while accessing identity provider configuration.", e);
		}
		sessionList.setMessageKeys(messageKeys
				.toArray(new String[messageKeys.size()]));

		return sessionList;
	}
	
	/**
	 * Reports the ID of the session that session management treats as current for this call.
	 */
	public SAP_ITSAM_IdPID getCurrentSession(String callerid) {

		ArrayList<String> messageKeys = new ArrayList<String>();

		SAP_ITSAM_IdPID session = new SAP_ITSAM_IdPID();
		try {

			IIdPSession currentSession = IdPServiceAccessor.getIdPService()
					.getSessionManagement().getCurrentSession(
							IdPServiceAccessor.getIdPService()
									.getDefaultIdPConfiguration());
			if (LOC.beInfo()) LOC.infoT("Current session found.");

			// With no current session, the ID stays unset and the key array is empty, the same as
			// on success.
			if (currentSession != null) {
				session.setID(currentSession.getID());
			}
		} catch (IdPSessionMgmtException e) {
			messageKeys.add("Session Mgmt Exception");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while retrieving current session.", e);
			
		} catch (SAML2ConfigurationException e) {
			messageKeys.add("IdPConfigException");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while accessing identity provider configuration.", e);
			
		}
		session
				.setMessageKeys(messageKeys.toArray(new String[messageKeys
						.size()]));

		return session;
	}
	
	/**
	 * Builds one name ID entry per trusted SP for the given subject. A missing persistent ID or
	 * SP-provided ID is reported as an empty string, never null.
	 */
	public SAP_ITSAM_IDPNameIDList getNameIDs(String subjectID) {
		
		ArrayList<String> messageKeys = new ArrayList<String>();
		// The service is fetched outside the try, so any failure in IdPServiceAccessor itself is
		// not turned into a message key.
		IIdPService service = IdPServiceAccessor.getIdPService();
		ArrayList<SAP_ITSAM_IDPNameID> nameIDs = new ArrayList<SAP_ITSAM_IDPNameID>();
		SAP_ITSAM_IDPNameIDList nameIdList = new SAP_ITSAM_IDPNameIDList();
		
		//retrieving SPs and iterating through them
		try {	
			SAML2Config config = service.getDefaultIdPConfiguration();
			Collection<SAML2TrustedSP> sps = config.getTrustedSPsConfiguration()
					.getAllTrustedSPs();
			if (LOC.beInfo()) LOC.infoT("All service provider retrieved.");
			IIdentityStoreService store = service.getIdentityStoreService();
			//Converting into ISubject. Only needed once per subject
			ISubject subject = convertSubjectID(subjectID);
			if (LOC.beInfo()) LOC.infoT("Starting to retrieve name IDs for all service providers.");
			for (SAML2TrustedSP spConfig : sps) {
				SAP_ITSAM_IDPNameID jmxNameID = new SAP_ITSAM_IDPNameID();
				// The lookup key is a name ID carrying the SP name and the SP's default format,
				// the same shape deleteSPNameID builds.
				SAML2NameID spNameID = SAML2DataFactory.getInstance().
				createSAML2NameID(spConfig.getName());
				spNameID.setFormat(spConfig.getDefaultNameIdFormat().getName());
				jmxNameID.setServProvider(spConfig.getName());
				
				//getting Persistent ID
				String persistentNameIDName = "";
				SAML2NameID persistentNameID = store.getPersistentNameID(config, subject, spConfig, spNameID, null, false);
				if (persistentNameID != null) {
					persistentNameIDName = persistentNameID.getName();
				}
				jmxNameID.setPersistentID(persistentNameIDName);
				
				//getting sp provided id
				String spProvidedID = store.getSPProvidedID(subject, spConfig);
				if (spProvidedID == null) {
					spProvidedID = "";
				}
				jmxNameID.setSpProvidedID(spProvidedID);
				nameIDs.add(jmxNameID);
			} 
			if (LOC.beInfo()) LOC.infoT("Retrieving of name IDs finished.");
			
			// converting and setting the list
			nameIdList.setIDPNameIDs(nameIDs.toArray(new SAP_ITSAM_IDPNameID[nameIDs.size()]));
		} catch (IdPIdentityStoreException e) {
			messageKeys.add("Identity Store Exception");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while retrieving nameIds for a given subject", e);
			
		} catch (IdPErrorResponseException e) {
			messageKeys.add("Error Response Exception");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while retrieving nameIds for a given subject", e);
			
		} catch (SAML2ConfigurationException e) {
			messageKeys.add("IdPConfigException");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while accessing identity provider configuration.", e);
			
		}
		
		nameIdList.setMessageKeys(messageKeys.toArray(new String[messageKeys.size()]));
		return nameIdList;
	}
	
	/**
	 * Returns, for each trusted SP, a fixed set of relay-state targets for unsolicited responses.
	 * Only the SP names are read from the configuration.
	 */
	public SAP_ITSAM_RemServProviderList getUnsolicitedResponseEndpoints(
			String callerID) {
		SAP_ITSAM_RemServProviderList spList = new SAP_ITSAM_RemServProviderList();
		ArrayList<String> messageKeys = new ArrayList<String>();
		try {
			ArrayList<SAP_ITSAM_RemServProvider> rsp = new ArrayList<SAP_ITSAM_RemServProvider>();
			Collection<SAML2TrustedSP> sps = IdPServiceAccessor.getIdPService().
			getDefaultIdPConfiguration().getTrustedSPsConfiguration().getAllTrustedSPs();
			if (LOC.beInfo()) LOC.infoT("All service providers retrieved.");
			
			if (LOC.beInfo()) LOC.infoT("Starting to get unsolicited responses for all service providers.");
			// Each SP gets the same three entries in the same order: NetWeaver Administrator, User
			// Administration and Portal.
			for (SAML2TrustedSP sp : sps) {
				SAP_ITSAM_RemServProvider jmxSp = new SAP_ITSAM_RemServProvider();
				ArrayList<SAP_ITSAM_RemServProviderData> responseData = new ArrayList<SAP_ITSAM_RemServProviderData>();
				//hard coded stuff
				SAP_ITSAM_RemServProviderData jmxResp = new SAP_ITSAM_RemServProviderData();
				jmxResp.setDisplayName("NetWeaver Administrator");
				jmxResp.setRelayState("/nwa");
				responseData.add(jmxResp);
				jmxResp = new SAP_ITSAM_RemServProviderData();
				jmxResp.setDisplayName("User Administration");
				jmxResp.setRelayState("/useradmin");
				responseData.add(jmxResp);
				jmxResp = new SAP_ITSAM_RemServProviderData();
				jmxResp.setDisplayName("NetWeaver Portal");
				jmxResp.setRelayState("/irj/portal");
				responseData.add(jmxResp);
				
				// SPs of this domain get an extra relay state built from the first host label
				if (sp.getName().endsWith(".apps.example")) {
					jmxResp = new SAP_ITSAM_RemServProviderData();
					int index = sp.getName().indexOf(".");
					String spUrlPart = sp.getName().substring(0, index);
					jmxResp.setRelayState("/saml2/apps/" + spUrlPart + "/protected/index.jsp");
					jmxResp.setDisplayName(sp.getName());
					responseData.add(jmxResp);
				}
				jmxSp.setNameID(sp.getName());
				jmxSp.setResponseData(responseData.toArray(new SAP_ITSAM_RemServProviderData[responseData.size()]));
				rsp.add(jmxSp);
			} 
			if (LOC.beInfo()) LOC.infoT("Getting unsolicited responses finished.");
			// A configuration failure skips this line, so the remote SP list stays unset and only
			// the error key is returned.
			spList.setRemoteSPList(rsp.toArray(new SAP_ITSAM_RemServProvider[rsp.size()]));	
		} catch (SAML2ConfigurationException e) {
			messageKeys.add("IdPConfigException");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while accessing identity provider configuration.", e);
			
		}
		spList.setMessageKeys(messageKeys.toArray(new String[messageKeys.size()]));
		return spList;
	}

	/**
	 * Same as getAllSessions but limited to one subject, which gettingSessions resolves through
	 * the identity store.
	 */
	public SAP_ITSAM_IDPSessionList getSessions(String subjectID) { 
		if (LOC.beInfo()) LOC.infoT("Calling method to retrieve all sessions for given subject.");
		return gettingSessions(subjectID);
	}
	
	/**
	 * Looks up a session by ID and reports the ID of the subject that owns it.
	 */
	public SAP_ITSAM_IdPID getSubjectFromSession(String SessionID) {
		SAP_ITSAM_IdPID subjectObject = new SAP_ITSAM_IdPID();
		
		ArrayList<String> messageKeys = new ArrayList<String>();
		
		try {			
			ISessionManagement sessionManagement = IdPServiceAccessor.getIdPService().getSessionManagement();
			IIdPSession session;
			session = sessionManagement.getSession(IdPServiceAccessor.getIdPService()
											.getDefaultIdPConfiguration(), SessionID);
			if (LOC.beInfo()) LOC.infoT("Generated an ISession object from a session ID.");
						
			// A session that is not found leaves the subject ID unset.
			if (session != null) {
				String subjectID = session.getSubjectID();
				subjectObject.setID(subjectID);
			}
			if (LOC.beInfo()) LOC.infoT("Subject from session retrieved.");
			
		} catch (IdPSessionMgmtException e) {
			messageKeys.add("Session Mgmt Exception");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while retrieving a specific session.", e);
			
		} catch (SAML2ConfigurationException e) {
			messageKeys.add("IdPConfigException");
			if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Error while accessing identity provider configuration.", e);
			
		}
		subjectObject.setMessageKeys(messageKeys.toArray(new String[messageKeys.size()]));	
		return subjectObject;
	}
	
	/**
	 * Resolves a subject ID string to an ISubject using the identity store. The result is passed
	 * through without a null check, so what an unknown ID yields is decided by the store.
	 */
	private ISubject convertSubjectID(String subjectId)
	throws IdPIdentityStoreException{
	
		IIdPService service = IdPServiceAccessor.getIdPService();
		IIdentityStoreService store = service.getIdentityStoreService();
		ISubject subject = store.getSubject(subjectId);
		return subject;
	}
	
	/**
	 * Returns all endpoints as JMX objects wrapped in a SAP_ITSAM_RemServProviderList
	 * The method returns the endpoints for all locally configured service providers 
	 */
	public SAP_ITSAM_RemServProviderList getServiceProviderEndpoints(String UserID) {
		// Lists the ACS endpoints of every trusted SP. SPs are sorted with SPComparator, while
		// endpoints keep the order the configuration returns.
		if (LOC.beDebug()) {
			LOC.debugT("Trying to read the trusted SPs for the default IDP");
		}
		
		SAP_ITSAM_RemServProviderList providers = new SAP_ITSAM_RemServProviderList();
		ArrayList<String> messageList = new ArrayList<String>();
		ArrayList<SAP_ITSAM_RemServProvider> serviceProviders = new ArrayList<SAP_ITSAM_RemServProvider>();
		try {
			Collection<SAML2TrustedSP> sps = IdPServiceAccessor.getIdPService().getDefaultIdPConfiguration()
					.getTrustedSPsConfiguration().getAllTrustedSPs();
			
			//sort trusted SPs
			ArrayList<SAML2TrustedSP> toSort = new ArrayList<SAML2TrustedSP>();
			// The configured collection is copied before sorting, so the configuration's own
			// collection is not reordered.
			toSort.addAll(sps);
			Collections.sort(toSort, SPComparator.getInstance());

			//iterating over all sps
			for (SAML2TrustedSP sp : toSort ) {
				Collection<SAML2Endpoint> endpoints = sp.getACSEndpoints();
				SAP_ITSAM_RemServProvider serviceProvider = new SAP_ITSAM_RemServProvider();
				ArrayList<SAP_ITSAM_RemServProviderData> data = new ArrayList<SAP_ITSAM_RemServProviderData>();
				serviceProvider.setNameID(sp.getName());
				
				//iterating over all endpoints of one sp
				for (SAML2Endpoint endpoint : endpoints) {
					SAP_ITSAM_RemServProviderData respData = new SAP_ITSAM_RemServProviderData();
					String binding = endpoint.getBinding().getName();
					String responseLocation = endpoint.getResponseLocation();
					// The response location is preferred over the plain location. This is the
					// opposite order to getEndpoints, so the two methods can report different URLs
					// for the same endpoint.
					if (responseLocation == null) {
						responseLocation = endpoint.getLocation();
					}
					respData.setURL(responseLocation);
					respData.setBinding(binding);
					// The display name is just the endpoint index as text. For example, index 0
					// becomes "0".
					respData.setDisplayName("" + endpoint.getIndex());
					data.add(respData);
				}
				serviceProvider.setResponseData(data.toArray(new SAP_ITSAM_RemServProviderData[0]));
				serviceProviders.add(serviceProvider);
			}
			providers.setRemoteSPList(serviceProviders.toArray(new SAP_ITSAM_RemServProvider[0]));
			// On success the message keys are an empty array, set inside the try so the catch can
			// replace them.
			providers.setMessageKeys(messageList.toArray(new String[0]));
		} catch (Exception e) {
			LOC.traceThrowableT(Severity.ERROR, "Can not read all endpoints for the default IDP", e);
			messageList.add("E__READ_SP_ENDPOINTS");
			providers.setMessageKeys(messageList.toArray(new String[0]));
		}
		
		return providers; 
	}
	
	/**
	 * Returns true if the current user has write privileges for the configuration
	 * The access is required if a user wants to update some SPs
	 */
	public boolean checkWritePermissions() {
		// Delegates to SAML2IdPSecurityManager and traces the outcome. The initial false is always
		// overwritten.
		boolean result = false;
		result = SAML2IdPSecurityManager.hasWritePermission();
		LOC.debugT("checkWritePermissions(): " + result);
		return result;
	}
	
	/**
	 * Returns true if the current user has READ privileges for the configuration
	 */
	public boolean checkReadPermissions() {
		// Same pattern as checkWritePermissions, but for read access.
		boolean result = false;
		result = SAML2IdPSecurityManager.hasReadPermission();
		LOC.debugT("checkReadPermissions(): " + result);
		return result;
	}
	
	/**
	 * Reports whether the local identity provider is enabled in the default configuration. Any
	 * exception while reading it yields false, not an error.
	 */
	public boolean isIDPActive(String UserID) {
		try {
			return IdPServiceAccessor.getIdPService().getDefaultIdPConfiguration()
		    .getLocalProvidersConfiguration().isIdentityProviderEnabled();
		} catch (Exception e) {
			LOC.traceThrowableT(Severity.ERROR, "No valid and active IDP found on the system", e);
			return false;
		}
	}
	
	/**
	 * Lists the ACS endpoints of one named SP, with index, binding, URL and a display name.
	 */
	public SAP_ITSAM_RemServProvider getEndpoints(String spName) {
		SAP_ITSAM_RemServProvider sp = new SAP_ITSAM_RemServProvider();
		ArrayList<String> messageKeys = new ArrayList<String>();

		try {
			SAML2TrustedSP trustedSP = IdPServiceAccessor.getIdPService()
					.getDefaultIdPConfiguration().getTrustedSPsConfiguration()
					.getTrustedSP(spName);
		
			Collection<SAML2Endpoint> allEndpoints = trustedSP.getACSEndpoints();
			List<SAP_ITSAM_RemServProviderData> endpointData = new ArrayList<SAP_ITSAM_RemServProviderData>();
			
			for (SAML2Endpoint endpoint : allEndpoints) {
				SAP_ITSAM_RemServProviderData oneEndpoint = new SAP_ITSAM_RemServProviderData();
				oneEndpoint.setBinding(endpoint.getBinding().getName());
				
				// The URL falls back in a fixed order: location, then response location, then the
				// destination URL. The first non-null value wins.
				String url = endpoint.getLocation();
				//get response location
				if (url == null) {
					url = endpoint.getResponseLocation();
				}
				if (url == null) { // get destination url
					url = endpoint.getDestination().getUrl();
				}
				oneEndpoint.setURL(url);
				oneEndpoint.setIndex(endpoint.getIndex());
				// The display name combines the chosen URL and binding name, for example "<url>
				// using <binding>".
				oneEndpoint.setDisplayName(oneEndpoint.getURL()+" using "+oneEndpoint.getBinding());
				endpointData.add(oneEndpoint);
			}
			sp.setResponseData(endpointData.toArray(new SAP_ITSAM_RemServProviderData[0]));
		}catch (Exception e) {
			LOC.traceThrowableT(Severity.ERROR,"Can not retrieve all endpoints for SP {0}",new Object[] {spName}, e);
			messageKeys.add("ERR_NO_ENDPOINTS");
		}
		sp.setMessageKeys(messageKeys.toArray(new String[0]));
		
		
		return sp;
	}

	/**
	 * Always returns the fixed path "/saml2/idp/sso". The userID argument has no effect on the
	 * value.
	 */
	public String getDefaultSSOUrl(String userID) {
		try {
			if (LOC.beDebug()) {
				LOC.debugT("Returning hard coded value /saml2/idp/sso");
			}
			return "/saml2/idp/sso";
		} catch (Exception e) {
			LOC.traceThrowableT(Severity.INFO, "Can not read the default SSO endpoint URL", e);
			return "";
		}
		
	}
	
	/**
	 * Returns the list of supported feature keys.
	 * @return the feature keys as map entries without values
	 */
	public SAP_ITSAM_IdPMapEntry[] getFeatureList(String UserID) {
		// The list holds exactly one feature, SP_SESSION_CALL, with no value.
		final String SP_SESSION_CALL = "SP_SESSION_CALL";
		List<SAP_ITSAM_IdPMapEntry> keys = new ArrayList<SAP_ITSAM_IdPMapEntry>();
		
		keys.add(createMapEntry(SP_SESSION_CALL,null));
		
		return keys.toArray(new SAP_ITSAM_IdPMapEntry[keys.size()]);
	}
	
	/**
	 * Builds a key/value entry and sets the value only when it is non-null. A null value therefore
	 * leaves the entry's value at whatever the new object starts with.
	 */
	private SAP_ITSAM_IdPMapEntry createMapEntry(String key, String value) {
		SAP_ITSAM_IdPMapEntry entry = new SAP_ITSAM_IdPMapEntry();
		entry.setKey(key);
		if (value != null) {
			entry.setValue(value);
		}
		return entry;
	}
	

}
