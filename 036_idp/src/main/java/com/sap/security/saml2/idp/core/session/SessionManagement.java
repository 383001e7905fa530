/*
 * Stores, looks up and deletes IdP sessions for each local IdP in the IDP_SESSIONS table, with the
 * SP session rows in IDP_SP_SESSIONS and authentication context class reference rows in
 * IDP_SES_AUTHCTX_CR, always keyed by the persistent IdP ID. All fixed SQL text is built once in
 * the static initializer; each read opens a transaction from the shared IDatabaseAccess, runs one
 * query, turns every row into an IdPSession, puts most of them into the CACHE_REGION cache,
 * commits, and then calls rollback in the finally block on every exit path. The constructor
 * registers the instance as a Common Session Management callback handler, and createSession
 * attaches an IdPSessionCallback to the current user context. When that client context is
 * destroyed, handle() receives the callback and deletes the session's rows through
 * terminateSessionInternal. Termination deletes the dependent rows first, then the session row,
 * and overwrites the cache entries with null; stop() removes the handler registration again.
 */
package com.sap.security.saml2.idp.core.session;

import com.sap.engine.services.security.login.SessionManager;
import com.sap.engine.session.callback.Callback;
import com.sap.engine.session.callback.CallbackException;
import com.sap.engine.session.callback.CallbackHandler;
import com.sap.engine.session.callback.DuplicateNameException;
import com.sap.engine.session.usr.UserContext;
import com.sap.security.api.IPrincipalFactory;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.NoSuchUserException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.srvUser.IServiceUserFactory;
import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.exception.IdPFatalException;
import com.sap.security.saml2.idp.api.idstore.IIdentityStoreService;
import com.sap.security.saml2.idp.api.idstore.ISubject;
import com.sap.security.saml2.idp.api.locking.IdPLockingException;
import com.sap.security.saml2.idp.api.persistence.IDatabaseAccess;
import com.sap.security.saml2.idp.api.persistence.IDatabaseContext;
import com.sap.security.saml2.idp.api.persistence.IdPPersistenceException;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.IMutableIdPSession;
import com.sap.security.saml2.idp.api.session.ISessionManagement;
import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;
import com.sap.security.saml2.idp.api.session.SessionStatus;
import com.sap.security.saml2.idp.core.exception.IdPFatalExceptionImpl;
import com.sap.security.saml2.idp.core.util.IDGenerator;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.security.saml2.idp.core.util.Util;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves both as the session management service used by the IdP and as the handler that Common
 * Session Management calls back into, so one instance links stored IdP sessions to the lifetime of
 * client contexts.
 */
public class SessionManagement implements
		ISessionManagement,
		CallbackHandler {
	
	/**
	 * Cache region holding IIdPSession objects keyed by session ID; every reader except
	 * getExpiredSessions fills it, and termination invalidates an entry by writing null under the
	 * same key. It is package-private, so other classes in this package can use the same region.
	 */
	static final String CACHE_REGION = "SEC-SAML2-IdP-Sessions";
	
	private static final Location LOC = Location.getLocation(SessionManagement.class);
	
	/**
	 * Each statement below is assembled once in the static initializer and binds the persistent
	 * IdP ID as its first parameter, so a local IdP only ever reads or deletes its own rows.
	 */
	private static final String SQL_SELECT_SESSION_BY_ID;
	private static final String SQL_SELECT_SESSION_BY_ALIAS;
	private static final String SQL_SELECT_SESSION_MODIFICATION_DATE_BY_ID;
	private static final String SQL_SELECT_SESSION_BY_SP_SESSION;
	private static final String SQL_SELECT_SESSION_BY_SP_SESSION_AND_SUBJECT_NAMEID;
	private static final String SQL_SELECT_SESSIONS_BY_SUBJECT;
	private static final String SQL_SELECT_ALL_SESSIONS;
	private static final String SQL_SELECT_EXPIRED_SESSIONS;
	private static final String SQL_DELETE_SESSION;
	private static final String SQL_DELETE_SP_SESSIONS;
	private static final String SQL_DELETE_AUTHN_CONTEXT_CLASS_REFS;
	
	static {
    	// Readers fetch columns by name, so every column read through getString, getTimestamp or
    	// getShort must appear in the matching select list built here.
    	LOC.debugT("Preparing SQL statements...");
		StringBuilder builder;
		
		// SQL_SELECT_SESSION_BY_ID
		builder = new StringBuilder("SELECT ");
		builder.append("SUBJECT_ID");
		builder.append(", ").append("CLIENT_IP");
		builder.append(", ").append("CREATION_DATE");
		builder.append(", ").append("MODIFICATION_DATE");
		builder.append(", ").append("EXPIRATION_DATE");
		builder.append(", ").append("STATUS");
		builder.append(", ").append("LAST_ASSERTION");
		builder.append(", ").append("SESSION_ALIAS");
		builder.append(" FROM ").append("IDP_SESSIONS");
		builder
			.append(" WHERE ").append("IDP_ID")
			.append(" = ? ")
			.append("AND ").append("SESSION_ID")
			.append(" = ?");
		// Parameters are the IdP ID bytes, then the session ID; SESSION_ID itself is not selected
		// because the caller already holds it.
		SQL_SELECT_SESSION_BY_ID = builder.toString();
    	if(LOC.beDebug()) {
    		LOC.debugT("Prepared SQL statement SQL_SELECT_SESSION_BY_ID: {0}", new Object[] {SQL_SELECT_SESSION_BY_ID});
    	}
    	
    	// SQL_SELECT_SESSION_BY_ALIAS
    	builder = new StringBuilder("SELECT ");
    	// SESSION_ID is selected here, unlike the by-ID query, because the caller only knows the
    	// alias and needs the real ID to build and cache the session; SESSION_ALIAS is not
    	// selected since it is the search key.
    	builder
    		.append("SESSION_ID");
    	builder
    		.append(", ").append("SUBJECT_ID")
    		.append(", ").append("CLIENT_IP")
    		.append(", ").append("CREATION_DATE")
    		.append(", ").append("MODIFICATION_DATE")
    		.append(", ").append("EXPIRATION_DATE")
    		.append(", ").append("STATUS")
    		.append(", ").append("LAST_ASSERTION");
    	builder
    		.append(" FROM ").append("IDP_SESSIONS");
    	builder
    		.append(" WHERE ").append("IDP_ID")
    		.append(" = ? ")
    		.append("AND ").append("SESSION_ALIAS")
    		.append(" = ?");
    	SQL_SELECT_SESSION_BY_ALIAS = builder.toString();
    	if(LOC.beDebug()) {
    		LOC.debugT("Prepared SQL statement SQL_SELECT_SESSION_BY_ALIAS: {0}", new Object[] {SQL_SELECT_SESSION_BY_ALIAS});
    	}
    	
    	// SQL_SELECT_SESSION_MODIFICATION_DATE_BY_ID
		builder = new StringBuilder("SELECT ");
		// Only the modification date is fetched, which is enough for getSession to decide whether
		// a cached session is still current without loading the whole row.
		builder.append("MODIFICATION_DATE");
		builder.append(" FROM ").append("IDP_SESSIONS");
		builder
			.append(" WHERE ").append("IDP_ID")
			.append(" = ? ")
			.append("AND ").append("SESSION_ID")
			.append(" = ?");
		SQL_SELECT_SESSION_MODIFICATION_DATE_BY_ID = builder.toString();
		if(LOC.beDebug()) {
			LOC.debugT(
					"Prepared SQL statement SQL_SELECT_SESSION_MODIFICATION_DATE_BY_ID: {0}",
					new Object[] {SQL_SELECT_SESSION_MODIFICATION_DATE_BY_ID});
		}
		
    	// SQL_SELECT_SESSION_BY_SP_SESSION
		builder = new StringBuilder("SELECT ");
		// SP_NAME is fetched so the caller can compare the full SP name, because the WHERE clause
		// only matches the SP name hash.
		builder
			.append("spsession.").append("SP_NAME")
			.append(", idpsession.").append("SESSION_ID")
			.append(", idpsession.").append("SUBJECT_ID")
			.append(", idpsession.").append("CLIENT_IP")
			.append(", idpsession.").append("CREATION_DATE")
			.append(", idpsession.").append("MODIFICATION_DATE")
			.append(", idpsession.").append("EXPIRATION_DATE")
			.append(", idpsession.").append("STATUS")
			.append(", idpsession.").append("LAST_ASSERTION")
			.append(", idpsession.").append("SESSION_ALIAS");
		// The two tables are joined through the comma FROM list; the join conditions on IDP_ID and
		// SESSION_ID follow as the last two WHERE terms.
		builder
			.append(" FROM ").append("IDP_SESSIONS").append(" idpsession, ").append("IDP_SP_SESSIONS")
			.append(" spsession");
    	// Parameters bind in this order: IdP ID bytes, SP session index string, SP name hash as a
    	// long.
    	builder
			.append(" WHERE ").append("spsession.").append("IDP_ID")
			.append(" = ? ");
    	builder
			.append("AND ").append("spsession.").append("SP_SESSION_IDX")
			.append(" = ? ");
    	builder
			.append("AND ").append("spsession.").append("SP_NAME_HASH")
			.append(" = ? ");
    	builder
			.append("AND ").append("idpsession.").append("IDP_ID")
			.append(" = spsession.").append("IDP_ID");
    	builder
    		.append(" AND ").append("idpsession.").append("SESSION_ID")
    		.append(" = spsession.").append("SESSION_ID");
    	SQL_SELECT_SESSION_BY_SP_SESSION = builder.toString();
    	if(LOC.beDebug()) {
    		LOC.debugT("Prepared SQL statement SQL_SELECT_SESSION_BY_SP_SESSION: {0}", new Object[] {SQL_SELECT_SESSION_BY_SP_SESSION});
    	}
    	
    	// SQL_SELECT_SESSIONS_BY_SUBJECT
    	builder = new StringBuilder("SELECT ");
    	builder
    		.append("SESSION_ID")
    		.append(", ").append("CLIENT_IP");
    	builder
    		.append(", ").append("CREATION_DATE")
    		.append(", ").append("MODIFICATION_DATE");
    	builder
			.append(", ").append("EXPIRATION_DATE")
			.append(", ").append("STATUS");
    	builder
    		.append(", ").append("LAST_ASSERTION")
    		.append(", ").append("SESSION_ALIAS");
    	builder.append(" FROM ").append("IDP_SESSIONS");
    	builder
			.append(" WHERE ").append("IDP_ID")
			.append(" = ? ")
			.append("AND ").append("SUBJECT_ID")
			.append(" = ?");
    	// SUBJECT_ID is the filter here and is not selected; getSessions passes the subject's ID
    	// into each session it builds.
    	SQL_SELECT_SESSIONS_BY_SUBJECT = builder.toString();
    	if(LOC.beDebug()) {
    		LOC.debugT("Prepared SQL statement SQL_SELECT_SESSIONS_BY_SUBJECT: {0}", new Object[] {SQL_SELECT_SESSIONS_BY_SUBJECT});
    	}
    	
    	// SQL_SELECT_ALL_SESSIONS
    	builder = new StringBuilder("SELECT ");
    	builder
    		.append("SESSION_ID")
    		.append(", ").append("SUBJECT_ID");
    	builder
    		.append(", ").append("CLIENT_IP")
    		.append(", ").append("CREATION_DATE");
    	builder
			.append(", ").append("MODIFICATION_DATE")
			.append(", ").append("EXPIRATION_DATE");
    	builder
    		.append(", ").append("STATUS")
    		.append(", ").append("LAST_ASSERTION");
    	builder
    		.append(", ").append("SESSION_ALIAS");
    	builder.append(" FROM ").append("IDP_SESSIONS");
    	// Only the IdP ID filters this query, so it returns every stored session of that local
    	// IdP.
    	builder.append(" WHERE ").append("IDP_ID").append(" = ?");
    	SQL_SELECT_ALL_SESSIONS = builder.toString();
    	if(LOC.beDebug()) {
    		LOC.debugT("Prepared SQL statement SQL_SELECT_ALL_SESSIONS: {0}", new Object[] {SQL_SELECT_ALL_SESSIONS});
    	}
    	
    	// SQL_SELECT_EXPIRED_SESSIONS
    	builder = new StringBuilder("SELECT ");
    	builder
    		.append("SESSION_ID")
    		.append(", ").append("SUBJECT_ID");
    	builder
    		.append(", ").append("CLIENT_IP")
    		.append(", ").append("CREATION_DATE");
    	builder
			.append(", ").append("MODIFICATION_DATE")
			.append(", ").append("EXPIRATION_DATE");
    	builder
    		.append(", ").append("STATUS")
    		.append(", ").append("LAST_ASSERTION");
    	builder
    		.append(", ").append("SESSION_ALIAS");
    	builder.append(" FROM ").append("IDP_SESSIONS");
    	builder
			.append(" WHERE ").append("IDP_ID")
			.append(" = ? ")
			.append(" AND ").append("EXPIRATION_DATE").append(" < ?");
    	// The comparison is strict, so a session whose expiration date equals the limit exactly is
    	// not returned.
    	SQL_SELECT_EXPIRED_SESSIONS = builder.toString();
    	if(LOC.beDebug()) {
    		LOC.debugT(
    				"Prepared SQL statement SQL_SELECT_EXPIRED_SESSIONS: {0}",
    				new Object[] {SQL_SELECT_EXPIRED_SESSIONS});
    	}
    	
    	// SQL_DELETE_SESSION
    	builder = new StringBuilder("DELETE FROM ");
    	builder.append("IDP_SESSIONS");
    	builder
			.append(" WHERE ").append("IDP_ID")
			.append(" = ? ")
			.append("AND ").append("SESSION_ID")
			.append(" = ?");
    	// Deletes the session row itself; terminateSessionInternal runs it last, after the two
    	// dependent deletes below.
    	SQL_DELETE_SESSION = builder.toString();
    	if(LOC.beDebug()) {
    		LOC.debugT("Prepared SQL statement SQL_DELETE_SESSION: {0}", new Object[] {SQL_DELETE_SESSION});
    	}
    	
    	// SQL_DELETE_SP_SESSIONS
    	builder = new StringBuilder("DELETE FROM ");
    	builder.append("IDP_SP_SESSIONS");
    	builder
    		.append(" WHERE ").append("IDP_ID")
    		.append(" = ? ")
    		.append("AND ").append("SESSION_ID")
    		.append(" = ?");
    	// Removes every SP session row for one IdP session; bound with IdP ID bytes and session
    	// ID, like the other deletes.
    	SQL_DELETE_SP_SESSIONS = builder.toString();
    	if(LOC.beDebug()) {
    		LOC.debugT("Prepared SQL statement SQL_DELETE_SP_SESSIONS: {0}", new Object[] {SQL_DELETE_SP_SESSIONS});
    	}
    	    	
    	// SQL_DELETE_AUTHN_CONTEXT_CLASS_REFS
    	builder = new StringBuilder("DELETE FROM ");
    	builder.append("IDP_SES_AUTHCTX_CR");
    	builder
			.append(" WHERE ").append("IDP_ID")
			.append(" = ? ")
			.append("AND ").append("SESSION_ID")
			.append(" = ?");
    	// Removes the authentication context class reference rows of one session;
    	// terminateSessionInternal runs this one first.
    	SQL_DELETE_AUTHN_CONTEXT_CLASS_REFS = builder.toString();
    	if(LOC.beDebug()) {
    		LOC.debugT(
    				"Prepared SQL statement SQL_DELETE_AUTHN_CONTEXT_CLASS_REFS: {0}",
    				new Object[] {SQL_DELETE_AUTHN_CONTEXT_CLASS_REFS});
    	}
    	
    	// SQL_SELECT_SESSION_BY_SP_SESSION_AND_SUBJECT_NAMEID
		builder = new StringBuilder("SELECT ");
		// SUBJ_NAMEID_FORMAT is selected, not filtered, because the caller compares the NameID
		// format in Java ignoring case.
		builder
			.append("spsession.").append("SP_NAME")
			.append(", spsession.").append("SUBJ_NAMEID_FORMAT")
			.append(", idpsession.").append("SESSION_ID")
			.append(", idpsession.").append("SUBJECT_ID")
			.append(", idpsession.").append("CLIENT_IP")
			.append(", idpsession.").append("CREATION_DATE")
			.append(", idpsession.").append("MODIFICATION_DATE")
			.append(", idpsession.").append("EXPIRATION_DATE")
			.append(", idpsession.").append("STATUS")
			.append(", idpsession.").append("LAST_ASSERTION")
			.append(", idpsession.").append("SESSION_ALIAS");
		builder
			.append(" FROM ").append("IDP_SESSIONS").append(" idpsession, ").append("IDP_SP_SESSIONS")
			.append(" spsession ");
		// Parameters bind in this order: IdP ID bytes, subject NameID, SP name hash; the full SP
		// name is checked afterwards in Java.
		builder.append("WHERE ").append("spsession.").append("IDP_ID").append(" = ? ");
		builder.append("AND ").append("spsession.").append("SUBJECT_NAMEID").append(" = ? ");
		builder.append("AND ").append("spsession.").append("SP_NAME_HASH").append(" = ? ");
		builder.append("AND ").append("idpsession.").append("IDP_ID")
				.append(" = spsession.").append("IDP_ID");
		builder.append(" AND ").append("idpsession.").append("SESSION_ID")
				.append(" = spsession.").append("SESSION_ID");
		SQL_SELECT_SESSION_BY_SP_SESSION_AND_SUBJECT_NAMEID = builder.toString();
		if(LOC.beDebug()) {
			LOC.debugT(
					"Prepared SQL statement SQL_SELECT_SESSION_BY_SP_SESSION_AND_SUBJECT_NAMEID: {0}",
					new Object[] {SQL_SELECT_SESSION_BY_SP_SESSION_AND_SUBJECT_NAMEID});
		}
    	
    	LOC.debugT("All SQL statements have been prepared.");
	}
	
	/**
	 * Supplies the IdP services; createSession hands it to each new MutableIdPSession and every
	 * reader passes it into each IdPSession it builds.
	 */
	private IIdPService _idpService;
	/**
	 * Used only when terminating the current client's own session, to log out through the identity
	 * store with that session's authentication contexts.
	 */
	private IIdentityStoreService _idStoreService;
	/**
	 * Source of every database context, transaction and cache entry used here; the termination
	 * service below shares the same instance.
	 */
	private IDatabaseAccess _dbAccess;
	private SessionTerminationService sessionTerminationService;
	
	/**
	 * Takes the identity store and database access from the IdP service, then registers this
	 * object with Common Session Management. If that registration reports a duplicate name,
	 * construction fails with an IdPFatalException and no handler is registered.
	 */
	public SessionManagement(final IIdPService idpService) throws IdPFatalException {
		this._idpService = idpService;
		this._idStoreService = idpService.getIdentityStoreService();
		this._dbAccess = idpService.getDatabaseAccess();
		this.sessionTerminationService = new SessionTerminationService(_dbAccess);
		try {
			// Without this registration handle() is never called, and sessions would only be
			// removed by single logout or the expiry clean-up.
			UserContext.addCallbackHandler(this);
			LOC.infoT("IdP Session Management successfully registered in the Common Session Management as a callback handler.");
		} catch (DuplicateNameException e) {
			throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000066", e);
		}
	}
	
	/**
	 * Undoes the registration made in the constructor; after this, destroyed client contexts no
	 * longer trigger deletion of IdP session data.
	 */
	public void stop() {
		UserContext.removeCallbackHandler(this);
		LOC.infoT("IdP Session Management callback handler successfully removed from Common Session Management.");
	}

	/**
	 * Builds a mutable session whose ID is the current client ID from the security session
	 * manager, and assigns it an alias and a destruction callback. Nothing is written to the
	 * database here; persisting is up to the returned MutableIdPSession.
	 */
	public IMutableIdPSession createSession(
			final SAML2Config config,
			final ISubject subject,
			final HttpServletRequest httpRequest,
			final HttpServletResponse httpResponse) {
		if(LOC.beDebug()) {
			LOC.debugT(
					"Trying to create new session for subject {0}.",
					new Object[] {subject.getID()});
		}
		final String sessionId = getCurrentSessionID();
		// getCurrentSessionAlias returns null unless the client context already carries an alias
		// starting with "S-", so only such an alias is reused.
		String sessionAlias = getCurrentSessionAlias();
		if(sessionAlias != null) {
			if(LOC.beDebug()) {
				LOC.debugT(
						"Session alias {0} is already set in the client context (most probably by the local SP)",
						new Object[] { sessionAlias });
			}
		} else {
			final SAML2LocalIdP idp = config.getLocalProvidersConfiguration().getLocalIdP();
			// A new alias is generated only when SOAP is among the local IdP's single logout
			// bindings; otherwise the session is created with a null alias, and terminating it
			// later from another client context cannot destroy its client context.
			if(idp.getSingleLogoutSupportedBindings().contains(SAML2Binding.SOAP_BINDING)) {
				sessionAlias = IDGenerator.generateSessionID();
				if(LOC.beDebug()) {
					LOC.debugT(
							"New session alias {0} will be assigned to the current client session, as the SOAP binding is activated for the SLO service",
							new Object[] {sessionAlias});
				}
			} else {
				if(LOC.beDebug()) {
					LOC.debugT(
							"Session alias will not be assigned to the current client context, as the SOAP binding is not activated for the SLO service");
				}
			}
		}
		// The request and response are passed on, and the session ID and alias chosen above are
		// fixed for this session.
		final IMutableIdPSession newSession =
				new MutableIdPSession(
						config,
						_idpService,
						subject,
						sessionId,
						sessionAlias,
						httpRequest,
						httpResponse);
		if(LOC.beDebug()) {
			LOC.debugT(
					"New session {0} created for subject {1}.",
					new Object[] {newSession.getID(), subject.getID()});
		}
		// Register new session in Common Session Management to be notified when the associated
		// client context is destroyed.
		final String idpName = config.getLocalProvidersConfiguration().getLocalIdP().getName();
		// The callback carries the IdP name and session ID so handle() can later find the right
		// configuration and delete exactly this session.
		try {
			UserContext
			.getCurrentUserContext()
			.addCallback(
					new IdPSessionCallback(idpName, newSession.getID()));
		} catch(final Exception e) {
			// A failed registration is only traced; the session is still returned, and its data
			// stays until single logout or the clean-up process removes it.
			LOC.traceThrowableT(
					Severity.DEBUG,
					"Failed to register new IdP session {0} in Common Session Management for "
					+ "notification when the associated client context is destroyed. The IdP will "
					+ "not be notified when this happens, so the data of the IdP session will stay "
					+ "in the system until either it is removed because of a single logout process "
					+ "or by the regularly running clean-up process.",
					e);
		}
		return newSession;
	}
	
	/**
	 * Returns the session with this ID for the IdP in config, or null if no row exists. A cached
	 * copy is used only when its modification date equals the one now in the database; otherwise
	 * the row is read, cached and returned.
	 */
	public IIdPSession getSession(
			final SAML2Config config,
			final String sessionID) throws IdPSessionMgmtException {
		if (LOC.beDebug()) {
			LOC.debugT("Trying to retrieve session with ID {0}.", new Object[] { sessionID });
		}
		// The persistent IdP ID is the first bind parameter of every query in this method.
		final byte[] idpID = Util.getIdPIDForPersistence(config);
		IDatabaseContext dbContext = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		try {
			IIdPSession session = null;
			dbContext = _dbAccess.beginTransaction(false);
			// try to load session from cache
			final IIdPSession cachedSession =
					(IIdPSession) dbContext.getCacheEntry(CACHE_REGION, sessionID);
			// A cache hit still costs one small query, because another node or transaction may
			// have changed the row since it was cached.
			if (cachedSession != null) {
				final Date cachedSessionModificationDate = cachedSession.getModificationDate();
				final Date dbSessionModificationDate =
						getDBSessionModificationDate(dbContext, idpID, sessionID);
				// A null cached date, a missing row or a failed check
				// (getDBSessionModificationDate returns null for both) all force a reload.
				// Example: a cached date of 10:00:00.000 against a stored 10:05:00.000 fails
				// equals and the row is read again.
				if (cachedSessionModificationDate != null
						&& cachedSessionModificationDate.equals(dbSessionModificationDate)) {
					// The transaction is committed before the cached object is returned; the
					// finally block still calls rollback afterwards, as on every exit path.
					_dbAccess.commitTransaction(dbContext);
					// session is cached and modification dates match
					return cachedSession;
				} else {
					if (LOC.beDebug()) {
						LOC.debugT(
								"Modification date ({0}) of the cached session with id: {1} differs from the "
										+ "modification date of the DB session ({2}). The session will be reloaded.",
								new Object[] { cachedSessionModificationDate, sessionID, dbSessionModificationDate });
					}
				}
			}
			// failed to load from cache or modification dates do not match -> session will be
			// loaded from DB
			dbContext.getReadLock(sessionID);
			// The read lock on the session ID is taken just before this, because
			// getDBSessionModificationDate released its own lock on the same ID in its finally
			// block.
			final Connection dbConnection = dbContext.getConnection();
			statement = dbConnection.prepareStatement(SQL_SELECT_SESSION_BY_ID);
			// argCounter advances with each bind, so the order of the set calls must match the
			// order of the placeholders in SQL_SELECT_SESSION_BY_ID.
			int argCounter = 1;
			statement.setBytes(argCounter++, idpID);
			statement.setString(argCounter++, sessionID);
			results = statement.executeQuery();
			// A missing row is not an error: the resources are closed and nulled so the finally
			// block does not close them a second time, the transaction is committed, and null is
			// returned.
			if(!results.next()) {
				if(LOC.beDebug()) {
					LOC.debugT("Session {0} does not exist.", new Object[] { sessionID });
				}
				results.close();
				results = null;
				statement.close();
				statement = null;
				_dbAccess.commitTransaction(dbContext);
				return null;
			}
			
			final String subjectID = results.getString("SUBJECT_ID");
			final String clientIP = results.getString("CLIENT_IP");
			final Date creationDate = results.getTimestamp("CREATION_DATE");
			final Date modificationDate =
					results.getTimestamp("MODIFICATION_DATE");
			final Date expirationDate = results.getTimestamp("EXPIRATION_DATE");
			// The stored short status is turned into a SessionStatus by SessionUtils.mapStatus.
			final SessionStatus status = SessionUtils.mapStatus(results.getShort("STATUS"));
			final Date lastAssertionDate = results.getTimestamp("LAST_ASSERTION");
			final String sessionAlias = results.getString("SESSION_ALIAS");
			if(LOC.beDebug()) {
				LOC.debugT(
						"Found session with status {0}, sessionAlias {1} for subject {2}, created at {3}, "
								+ "modified last at {4}, expires at {5}, last assertion issued at {6}.",
						new Object[] {
								SessionUtils.getStatusString(status),
								sessionAlias,
								subjectID,
								creationDate,
								modificationDate,
								expirationDate,
								lastAssertionDate});
			}
			// The loaded session replaces any stale cached entry under the same ID, so the next
			// lookup can take the cache path while the modification date is unchanged.
			session =
					new IdPSession(
							config,
							_idpService,
							sessionID,
							subjectID,
							clientIP,
							creationDate,
							modificationDate,
							expirationDate,
							status,
							lastAssertionDate,
							sessionAlias);
			// cache session
			dbContext.putCacheEntry(CACHE_REGION, sessionID, session);
			results.close();
			results = null;
			statement.close();
			statement = null;
			_dbAccess.commitTransaction(dbContext);
			return session;
		} catch (final IdPPersistenceException e) {
			// Persistence, locking and SQL failures are all wrapped in the same message key with
			// the session ID as argument.
			throw new SessionMgmtExceptionImpl(
					LOC,
					"exc.sesmgmt.read_session_data_by_id",
					new Object[] { sessionID },
					e);
		} catch (final IdPLockingException e) {
			throw new SessionMgmtExceptionImpl(
					LOC,
					"exc.sesmgmt.read_session_data_by_id",
					new Object[] { sessionID },
					e);
		} catch (final SQLException e) {
			throw new SessionMgmtExceptionImpl(
					LOC,
					"exc.sesmgmt.read_session_data_by_id",
					new Object[] { sessionID },
					e);
		} finally {
			// The nested finally blocks make sure that a failing results.close() still lets the
			// statement close and the rollback run; an exception thrown here replaces any
			// exception already leaving the try block.
			try {
				if (results != null) {
					results.close();
				}
			} catch (SQLException e) {
				throw new SessionMgmtExceptionImpl(
						LOC,
						"exc.gen.persistence.error_in_close",
						e);
			} finally {
				try {
					if (statement != null) {
						statement.close();
					}
				} catch (SQLException e) {
					throw new SessionMgmtExceptionImpl(
							LOC,
							"exc.gen.persistence.error_in_close",
							e);
				} finally {
					try {
						_dbAccess.rollbackTransaction(dbContext);
					} catch (IdPPersistenceException e) {
						throw new SessionMgmtExceptionImpl(
								LOC,
								"exc.gen.persistence.error_in_rollback",
								e);
					}
				}
			}
		}
	}
		
	/**
	 * Looks a session up by its alias instead of its ID and returns null when no row matches. The
	 * cache is not consulted, so the database is always read.
	 */
	public IIdPSession getSessionByAlias(
			final SAML2Config config,
			final String sessionAlias) throws IdPSessionMgmtException {
		if (LOC.beDebug()) {
			LOC.debugT("Trying to retrieve session by alias {0}.", new Object[] { sessionAlias });
		}
		final byte[] idpID = Util.getIdPIDForPersistence(config);
		IDatabaseContext dbContext = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		try {
			IIdPSession session = null;
			dbContext = _dbAccess.beginTransaction(false);
			// The read lock is taken on the alias string, not on a session ID, because the ID is
			// only known once the row has been read.
			dbContext.getReadLock(sessionAlias);
			final Connection dbConnection = dbContext.getConnection();
			statement = dbConnection
					.prepareStatement(SQL_SELECT_SESSION_BY_ALIAS);
			int argCounter = 1;
			statement.setBytes(argCounter++, idpID);
			statement.setString(argCounter++, sessionAlias);
			results = statement.executeQuery();
			if (!results.next()) {
				if (LOC.beDebug()) {
					LOC.debugT("Session with alias {0} does not exist.",
							new Object[] { sessionAlias });
				}
				results.close();
				results = null;
				statement.close();
				statement = null;
				_dbAccess.commitTransaction(dbContext);
				return null;
			}

			// The real session ID comes from the row and becomes the key of the cached entry.
			final String sessionID = results.getString("SESSION_ID");
			final String subjectID = results.getString("SUBJECT_ID");
			final String clientIP = results.getString("CLIENT_IP");
			final Date creationDate = results
					.getTimestamp("CREATION_DATE");
			final Date modificationDate = results
					.getTimestamp("MODIFICATION_DATE");
			final Date expirationDate = results
					.getTimestamp("EXPIRATION_DATE");
			final SessionStatus status = SessionUtils.mapStatus(results
					.getShort("STATUS"));
			final Date lastAssertionDate = results
					.getTimestamp("LAST_ASSERTION");
			if (LOC.beDebug()) {
				LOC.debugT(
						"Found session with status {0}, sessionAlias {1} for subject {2}, created at {3}, "
								+ "modified last at {4}, expires at {5}, last assertion issued at {6}.",
						new Object[] {
								SessionUtils.getStatusString(status), sessionAlias, subjectID,
								creationDate, modificationDate, expirationDate, lastAssertionDate });
			}
			// Caching under the session ID lets a later getSession by ID find this object, as long
			// as its modification date is unchanged.
			session = new IdPSession(config, _idpService,
					sessionID, subjectID, clientIP, creationDate,
					modificationDate, expirationDate, status, lastAssertionDate, sessionAlias);
			// cache session
			dbContext.putCacheEntry(CACHE_REGION, sessionID, session);
			results.close();
			results = null;
			statement.close();
			statement = null;
			_dbAccess.commitTransaction(dbContext);
			return session;

		} catch (final IdPPersistenceException e) {
			throw new SessionMgmtExceptionImpl(LOC,
					"exc.sesmgmt.read_session_data_by_alias",
					new Object[] { sessionAlias }, e);
		} catch (final IdPLockingException e) {
			throw new SessionMgmtExceptionImpl(LOC,
					"exc.sesmgmt.read_session_data_by_alias",
					new Object[] { sessionAlias }, e);
		} catch (final SQLException e) {
			throw new SessionMgmtExceptionImpl(LOC,
					"exc.sesmgmt.read_session_data_by_alias",
					new Object[] { sessionAlias }, e);
		} finally {
			try {
				if (results != null) {
					results.close();
				}
			} catch (SQLException e) {
				throw new SessionMgmtExceptionImpl(LOC,
						"exc.gen.persistence.error_in_close", e);
			} finally {
				try {
					if (statement != null) {
						statement.close();
					}
				} catch (SQLException e) {
					throw new SessionMgmtExceptionImpl(LOC,
							"exc.gen.persistence.error_in_close", e);
				} finally {
					try {
						_dbAccess.rollbackTransaction(dbContext);
					} catch (IdPPersistenceException e) {
						throw new SessionMgmtExceptionImpl(LOC,
								"exc.gen.persistence.error_in_rollback", e);
					}
				}
			}
		}
	}
	
	/**
	 * Helper for the cache check in getSession: returns the stored modification date, or null when
	 * the row is missing or any persistence, locking or SQL error occurs. Errors are only traced
	 * at warning level and never reach the caller.
	 */
	private Date getDBSessionModificationDate(
			final IDatabaseContext dbContext,
			final byte[] idpID,
			final String sessionID) {
		PreparedStatement statement = null;
		ResultSet results = null;
		try {
			Date modificationDate = null;
			// This read lock is released in the finally block below, whatever the outcome, so the
			// caller holds no lock on the session ID after this method returns.
			dbContext.getReadLock(sessionID);
			final Connection dbConnection = dbContext.getConnection();
			statement = dbConnection.prepareStatement(
					SQL_SELECT_SESSION_MODIFICATION_DATE_BY_ID);
			int argCounter = 1;
			statement.setBytes(argCounter++, idpID);
			statement.setString(argCounter++, sessionID);
			results = statement.executeQuery();
			if(results.next()) {
				modificationDate =
						results.getTimestamp("MODIFICATION_DATE");
			}
			// Returning from inside try still runs the finally chain, which releases the lock and
			// closes the result set and statement.
			return modificationDate;
		} catch (final IdPPersistenceException e) {
			if (LOC.beWarning()) {
				LOC.traceThrowableT(
						Severity.WARNING,
						"Could not check modification date of session with id: {0}",
						new Object[] { sessionID },
						e);
			}
		} catch (IdPLockingException e) {
			if (LOC.beWarning()) {
				LOC.traceThrowableT(
						Severity.WARNING,
						"Could not check modification date of session with id: {0}",
						new Object[] { sessionID },
						e);
			}
		} catch (SQLException e) {
			if (LOC.beWarning()) {
				LOC.traceThrowableT(
						Severity.WARNING,
						"Could not check modification date of session with id: {0}",
						new Object[] { sessionID },
						e);
			}
		} finally {
			// Each cleanup step sits in its own nested finally, so a failure to release the lock
			// or to close the result set does not skip the remaining steps.
			try {
				dbContext.releaseReadLock(sessionID);
			} catch (IdPLockingException e) {
				if (LOC.beWarning()) {
					LOC.traceThrowableT(
							Severity.WARNING,
							"Could not release the read lock for session id: {0}",
							new Object[] { sessionID },
							e);
				}
			} finally {
				try {
					if(results != null) {
						results.close();
					}
				} catch (SQLException e) {
					if(LOC.beWarning()) {
						LOC.traceThrowableT(
								Severity.WARNING,
								IdPResourceAccessor.getTraceMessage(
										"exc.gen.persistence.error_in_close"),
								e);
					}
				} finally {
					try {
						if(statement != null) {
							statement.close();
						}
					} catch (SQLException e) {
						if(LOC.beWarning()) {
							LOC.traceThrowableT(
									Severity.WARNING,
									IdPResourceAccessor.getTraceMessage(
											"exc.gen.persistence.error_in_close"),
									e);
						}
					}
				}
			}
		}
		// Reached only after one of the catch blocks above has traced an exception.
		return null;
	}

	/**
	 * Finds the single IdP session that has an SP session with this SessionIndex for the named SP.
	 * Returns null when none matches and throws when more than one does; spName must be non-null
	 * because equals is called on it.
	 */
	public IIdPSession getSession(
			final SAML2Config config,
			final String spName,
			final String sessionIndex) throws IdPSessionMgmtException {
		if(LOC.beDebug()) {
			LOC.debugT(
					"Trying to retrieve session by related SP session for SP {0} with SessionIndex {1}.",
					new Object[] {spName, sessionIndex});
		}
		final byte[] idpID = Util.getIdPIDForPersistence(config);
		// The CRC hash of the SP name is stored in the SP session rows, so the query can match on
		// a number; the full name is then compared for each row.
		final long spNameHash = Util.getCRCHash(spName);
		IDatabaseContext dbContext = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		try {
			IIdPSession session = null;
			dbContext = _dbAccess.beginTransaction(false);
			// The read lock is taken on the SessionIndex string, since the IdP session ID is not
			// known yet.
			dbContext.getReadLock(sessionIndex);
			final Connection dbConnection = dbContext.getConnection();
			statement = dbConnection.prepareStatement(SQL_SELECT_SESSION_BY_SP_SESSION);
			int argCounter = 1;
			statement.setBytes(argCounter++, idpID);
			statement.setString(argCounter++, sessionIndex);
			statement.setLong(argCounter++, spNameHash);
			results = statement.executeQuery();
			// All rows are read, not just the first, so a second matching session can be detected
			// and reported as ambiguous.
			while(results.next()) {
				final String spNameFromDB = results.getString("SP_NAME");
				// Two different SP names can share a CRC hash; rows whose stored full name differs
				// are skipped. Example: a row matching the hash but naming another SP is ignored.
				if(!spName.equals(spNameFromDB)) {
					if(LOC.beDebug()) {
						LOC.debugT(
								"Ignoring found session where SP name hash {0} matched, but " +
								"the full SP name {1} did not.",
								new Object[] {Long.valueOf(spNameHash), spName});
					}
					continue;
				}
				// A second row that also matches the full SP name means the SessionIndex does not
				// identify one session, so an ambiguity error is raised instead of silently
				// choosing one.
				if(session != null) {
					throw new SessionMgmtExceptionImpl(
							LOC,
							"exc.sess.read_session_data_by_sp_ses_idx_ambiguous",
							new Object[] {sessionIndex, spName});
				}
				final String sessionID = results.getString("SESSION_ID");
				final String subjectID = results.getString("SUBJECT_ID");
				final String clientIP = results.getString("CLIENT_IP");
				final Date creationDate = results.getTimestamp("CREATION_DATE");
				final Date modificationDate =
						results.getTimestamp("MODIFICATION_DATE");
				final Date expirationDate = results.getTimestamp("EXPIRATION_DATE");
				final SessionStatus status = SessionUtils.mapStatus(results.getShort("STATUS"));
				final Date lastAssertionDate = results.getTimestamp("LAST_ASSERTION");
				final String sessionAlias = results.getString("SESSION_ALIAS");
				if(LOC.beDebug()) {
					LOC.debugT(
							"Found session {0} with status {1}, session alias {2} for subject {3}, created " +
							"at {4}, modified last at {5}, expires at {6}, last assertion issued at {7}.",
							new Object[] {
									sessionID,
									SessionUtils.getStatusString(status),
									sessionAlias,
									subjectID,
									creationDate,
									modificationDate,
									expirationDate,
									lastAssertionDate});
				}
				// The session is built and cached for each accepted row; because of the ambiguity
				// check, at most one is returned.
				session =
						new IdPSession(
								config,
								_idpService,
								sessionID,
								subjectID,
								clientIP,
								creationDate,
								modificationDate,
								expirationDate,
								status,
								lastAssertionDate,
								sessionAlias);
				// cache session
				dbContext.putCacheEntry(CACHE_REGION, sessionID, session);
			}
			results.close();
			results = null;
			statement.close();
			statement = null;
			_dbAccess.commitTransaction(dbContext);
			// Finding no session is only traced; null goes back to the caller.
			if(session == null) {
				if(LOC.beDebug()) {
					LOC.debugT(
							"There is no session which has a related SP session with SessionIndex {0} " +
							"for SP {1}.",
							new Object[] {sessionIndex, spName});
				}
			}
			return session;
		} catch (final IdPPersistenceException e) {
			throw new SessionMgmtExceptionImpl(
					LOC,
					"exc.sess.read_session_data_by_sp_ses_idx",
					new Object[] { sessionIndex, spName },
					e);
		} catch (final IdPLockingException e) {
			throw new SessionMgmtExceptionImpl(
					LOC,
					"exc.sess.read_session_data_by_sp_ses_idx",
					new Object[] { sessionIndex, spName },
					e);
		} catch (final SQLException e) {
			throw new SessionMgmtExceptionImpl(
					LOC,
					"exc.sess.read_session_data_by_sp_ses_idx",
					new Object[] { sessionIndex, spName },
					e);
		} finally {
			try {
				if (results != null) {
					results.close();
				}
			} catch (SQLException e) {
				throw new SessionMgmtExceptionImpl(
						LOC,
						"exc.gen.persistence.error_in_close",
						e);
			} finally {
				try {
					if (statement != null) {
						statement.close();
					}
				} catch (SQLException e) {
					throw new SessionMgmtExceptionImpl(
							LOC,
							"exc.gen.persistence.error_in_close",
							e);
				} finally {
					try {
						_dbAccess.rollbackTransaction(dbContext);
					} catch (IdPPersistenceException e) {
						throw new SessionMgmtExceptionImpl(
								LOC,
								"exc.gen.persistence.error_in_rollback",
								e);
					}
				}
			}
		}
	}
	
	/**
	 * Resolves the IdP session of the calling client by taking the client ID from the security
	 * session manager as the session ID. Returns null when there is no client ID; otherwise it
	 * returns whatever getSession returns, which is null if no row exists.
	 */
	public IIdPSession getCurrentSession(final SAML2Config config) throws IdPSessionMgmtException {
		LOC.debugT("Trying to retrieve IdP session ID from current client context.");
		final String sessionID = getCurrentSessionID();
		if (sessionID == null) {
			LOC.debugT("There is no IdP session associated with the client context.");
			return null;
		}
		if (LOC.beDebug()) {
			LOC.debugT("Found session ID {0} being associated with the client context.", new Object[] { sessionID });
		}
		return getSession(config, sessionID);
	}
	
	/**
	 * Returns every session of the subject for this IdP, each also cached. The result is null, not
	 * an empty collection, when the subject has no sessions, so callers must check for null.
	 */
	public Collection<IIdPSession> getSessions(
			final SAML2Config config,
			final ISubject subject) throws IdPSessionMgmtException {
		final String subjectID = subject.getID();
		if(LOC.beDebug()) {
			LOC.debugT(
					"Trying to retrieve all sessions for subject {0}.",
					new Object[] {subjectID});
		}
		final byte[] idpID = Util.getIdPIDForPersistence(config);
		IDatabaseContext dbContext = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		try {
			Collection<IIdPSession> sessions = null;
			dbContext = _dbAccess.beginTransaction(false);
			final Connection dbConnection = dbContext.getConnection();
			statement = dbConnection.prepareStatement(SQL_SELECT_SESSIONS_BY_SUBJECT);
			int argCounter = 1;
			statement.setBytes(argCounter++, idpID);
			statement.setString(argCounter++, subject.getID());
			results = statement.executeQuery();
			// The list is only created after a first row is found, which is why the method returns
			// null for no rows.
			if(results.next()) {
				sessions = new ArrayList<IIdPSession>();
				do {
					final String sessionID = results.getString("SESSION_ID");
					final String clientIP = results.getString("CLIENT_IP");
					final Date creationDate = results.getTimestamp("CREATION_DATE");
					final Date modificationDate =
							results.getTimestamp("MODIFICATION_DATE");
					final Date expirationDate =
							results.getTimestamp("EXPIRATION_DATE");
					final SessionStatus status = SessionUtils.mapStatus(results.getShort("STATUS"));
					final Date lastAssertionDate = results.getTimestamp("LAST_ASSERTION");
					final String sessionAlias = results.getString("SESSION_ALIAS");
					if(LOC.beDebug()) {
						LOC.debugT(
								"Found session {0} with status {1}, session alias: {2} created at {3}, modified last at {4}, " +
								"expires at {5}, last assertion issued at {6}.",
								new Object[] {
										sessionID,
										SessionUtils.getStatusString(status),
										sessionAlias,
										creationDate,
										modificationDate,
										expirationDate,
										lastAssertionDate});
					}
					final IIdPSession session =
							new IdPSession(
									config,
									_idpService,
									sessionID,
									subjectID,
									clientIP,
									creationDate,
									modificationDate,
									expirationDate,
									status,
									lastAssertionDate,
									sessionAlias);
					sessions.add(session);
					// cache session
					dbContext.putCacheEntry(CACHE_REGION, sessionID, session);
				} while(results.next());
			}
			// The debug count prints 0 when the collection is null.
			if(LOC.beDebug()) {
				LOC.debugT(
						"Found {0} sessions.",
						new Object[] { sessions != null ? Integer.valueOf(sessions.size()) : 0 });
			}
			results.close();
			results = null;
			statement.close();
			statement = null;
			_dbAccess.commitTransaction(dbContext);
			return sessions;
		} catch (final IdPPersistenceException e) {
			throw new SessionMgmtExceptionImpl(
					LOC,
					"exc.sess.read_sessions_by_subject",
					new Object[] {subject.getID()},
					e);
		} catch (final SQLException e) {
			throw new SessionMgmtExceptionImpl(
					LOC,
					"exc.sess.read_sessions_by_subject",
					new Object[] {subject.getID()},
					e);
		} finally {
			try {
				if (results != null) {
					results.close();
				}
			} catch (SQLException e) {
				throw new SessionMgmtExceptionImpl(
						LOC, "exc.gen.persistence.error_in_close", e);
			} finally {
				try {
					if (statement != null) {
						statement.close();
					}
				} catch (SQLException e) {
					throw new SessionMgmtExceptionImpl(
							LOC, "exc.gen.persistence.error_in_close", e);
				} finally {
					try {
						_dbAccess.rollbackTransaction(dbContext);
					} catch (IdPPersistenceException e) {
						throw new SessionMgmtExceptionImpl(
								LOC,
								"exc.gen.persistence.error_in_rollback",
								e);
					}
				}
			}
		}
	}
	
	/**
	 * Returns all sessions having an SP session for this SP with the given subject NameID and
	 * NameID format. Unlike getSessions by subject, it returns an empty collection when nothing
	 * matches; spName and nameIDFormat must be non-null because methods are called on them.
	 */
	public Collection<IIdPSession> getSessions(
			final SAML2Config config,
			final String spName,
			final String nameID,
			final String nameIDFormat) throws IdPSessionMgmtException {
		final Collection<IIdPSession> result = new ArrayList<IIdPSession>();
		if(LOC.beDebug()) {
			LOC.debugT(
					"Trying to retrieve sessions by related SP session for SP {0} with NameID value: {1} " +
					"and format: {2}.",
					new Object[] {spName, nameID, nameIDFormat});
		}
		final byte[] idpID = Util.getIdPIDForPersistence(config);
		final long spNameHash = Util.getCRCHash(spName);
		IDatabaseContext dbContext = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		try {
			dbContext = _dbAccess.beginTransaction(false);
			// The read lock is taken on the NameID value, the only key known before the query
			// runs.
			dbContext.getReadLock(nameID);
			final Connection dbConnection = dbContext.getConnection();
			statement =
					dbConnection.prepareStatement(
							SQL_SELECT_SESSION_BY_SP_SESSION_AND_SUBJECT_NAMEID);
			int argCounter = 1;
			statement.setBytes(argCounter++, idpID);
			statement.setString(argCounter++, nameID);
			statement.setLong(argCounter++, spNameHash);
			results = statement.executeQuery();
			while (results.next()) {
				final String spNameFromDB = results.getString("SP_NAME");
				// This full-name check filters out rows that only share the CRC hash of the SP
				// name.
				if (!spName.equals(spNameFromDB)) {
					if (LOC.beDebug()) {
						LOC.debugT(
								"Ignoring found session where SP name hash {0} matched, but "
										+ "the full SP name {1} did not.",
								new Object[] { Long.valueOf(spNameHash), spName });
					}
					continue;
				}
				final String spSubjectNameIDFormat = results
						.getString("SUBJ_NAMEID_FORMAT");
				// The format is compared ignoring case, so a stored format that differs from the
				// requested one only in letter case still matches.
				if(!nameIDFormat.equalsIgnoreCase(spSubjectNameIDFormat)) {
					if (LOC.beDebug()) {
						LOC.debugT(
								"Ignoring found session where SP subject nameID format in SP session: {0} does "
								+ "not match to: {1}.",
								new Object[] { spSubjectNameIDFormat, nameIDFormat });
					}
					continue;
				}
				final String sessionID = results.getString("SESSION_ID");
				final String subjectID = results.getString("SUBJECT_ID");
				final String clientIP = results.getString("CLIENT_IP");
				final Date creationDate = results.getTimestamp("CREATION_DATE");
				final Date modificationDate = results.getTimestamp("MODIFICATION_DATE");
				final Date expirationDate = results.getTimestamp("EXPIRATION_DATE");
				final SessionStatus status = SessionUtils.mapStatus(results.getShort("STATUS"));
				final Date lastAssertionDate = results.getTimestamp("LAST_ASSERTION");
				final String sessionAlias = results.getString("SESSION_ALIAS");
				if (LOC.beDebug()) {
					LOC.debugT(
							"Found session {0} with status {1} for subject {2}, session alias: {3}, " +
							"created at {4}, modified last at {5}, expires at {6}, last assertion " +
							"issued at {7}.",
							new Object[] {
									sessionID,
									SessionUtils.getStatusString(status),
									subjectID,
									sessionAlias,
									creationDate,
									modificationDate,
									expirationDate,
									lastAssertionDate});
				}
				final IIdPSession session =
						new IdPSession(
								config,
								_idpService,
								sessionID,
								subjectID,
								clientIP,
								creationDate,
								modificationDate,
								expirationDate,
								status,
								lastAssertionDate,
								sessionAlias);
				// cache session
				dbContext.putCacheEntry(CACHE_REGION, sessionID, session);
				// Each accepted session is cached before it is added, just as in the other
				// readers.
				result.add(session);
			}
			results.close();
			results = null;
			statement.close();
			statement = null;
			_dbAccess.commitTransaction(dbContext);
			return result;
		} catch (IdPPersistenceException e) {
			throw new SessionMgmtExceptionImpl(
					LOC,
					"exc.sess.read_session_data_by_sp_subject_nameid",
					new Object[] { nameID, nameIDFormat, spName },
					e);
		} catch (IdPLockingException e) {
			throw new SessionMgmtExceptionImpl(
					LOC,
					"exc.sess.read_session_data_by_sp_subject_nameid",
					new Object[] { nameID, nameIDFormat, spName },
					e);
		} catch (SQLException e) {
			throw new SessionMgmtExceptionImpl(
					LOC,
					"exc.sess.read_session_data_by_sp_subject_nameid",
					new Object[] { nameID, nameIDFormat, spName },
					e);
		} finally {
			try {
				if (results != null) {
					results.close();
				}
			} catch (SQLException e) {
				throw new SessionMgmtExceptionImpl(
						LOC,
						"exc.gen.persistence.error_in_close",
						e);
			} finally {
				try {
					if (statement != null) {
						statement.close();
					}
				} catch (SQLException e) {
					throw new SessionMgmtExceptionImpl(
							LOC, "exc.gen.persistence.error_in_close", e);
				} finally {
					try {
						_dbAccess.rollbackTransaction(dbContext);
					} catch (IdPPersistenceException e) {
						throw new SessionMgmtExceptionImpl(
								LOC,
								"exc.gen.persistence.error_in_rollback",
								e);
					}
				}
			}
		}
	}
	
	/**
	 * Returns every stored session of this IdP, each cached on the way; returns null, not an empty
	 * collection, when there are none.
	 */
	public Collection<IIdPSession> getAllSessions(final SAML2Config config) throws IdPSessionMgmtException {
		LOC.debugT("Trying to retrieve all sessions.");
		final byte[] idpID = Util.getIdPIDForPersistence(config);
		IDatabaseContext dbContext = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		try {
			Collection<IIdPSession> sessions = null;
			dbContext = _dbAccess.beginTransaction(false);
			final Connection dbConnection = dbContext.getConnection();
			statement = dbConnection.prepareStatement(SQL_SELECT_ALL_SESSIONS);
			statement.setBytes(1, idpID);
			results = statement.executeQuery();
			if(results.next()) {
				sessions = new ArrayList<IIdPSession>();
				do {
					final String sessionID = results.getString("SESSION_ID");
					final String subjectID = results.getString("SUBJECT_ID");
					final String clientIP = results.getString("CLIENT_IP");
					final Date creationDate = results.getTimestamp("CREATION_DATE");
					final Date modificationDate =
							results.getTimestamp("MODIFICATION_DATE");
					final Date expirationDate =
							results.getTimestamp("EXPIRATION_DATE");
					final SessionStatus status = SessionUtils.mapStatus(results.getShort("STATUS"));
					final Date lastAssertionDate = results.getTimestamp("LAST_ASSERTION");
					final String sessionAlias = results.getString("SESSION_ALIAS");
					if(LOC.beDebug()) {
						LOC.debugT(
								"Found session {0} with status {1}, session alias {2} for subject {3}, created " +
								"at {4}, modified last at {5}, expires at {6}, last assertion issued at {7}.",
								new Object[] {
										sessionID,
										SessionUtils.getStatusString(status),
										sessionAlias,
										subjectID,
										creationDate,
										modificationDate,
										expirationDate,
										lastAssertionDate});
					}
					IIdPSession session =
							new IdPSession(
									config,
									_idpService,
									sessionID,
									subjectID,
									clientIP,
									creationDate,
									modificationDate,
									expirationDate,
									status,
									lastAssertionDate,
									sessionAlias);
					sessions.add(session);
					// cache session
					dbContext.putCacheEntry(CACHE_REGION, sessionID, session);
				} while(results.next());
			}
			if(LOC.beDebug()) {
				LOC.debugT(
						"Found {0} sessions.",
						new Object[] { sessions != null ? Integer.valueOf(sessions.size()) : 0 });
			}
			results.close();
			results = null;
			statement.close();
			statement = null;
			_dbAccess.commitTransaction(dbContext);
			return sessions;
		} catch (final IdPPersistenceException e) {
			throw new SessionMgmtExceptionImpl(LOC, "exc.sess.read_all_sessions", null, e);
		} catch(final SQLException e) {
			throw new SessionMgmtExceptionImpl(LOC, "exc.sess.read_all_sessions", null, e);
		} finally {
			try {
				if(results != null) {
					results.close();
				}
			} catch(SQLException e) {
				throw new SessionMgmtExceptionImpl(LOC, "exc.gen.persistence.error_in_close", e);
			} finally {
				try {
					if(statement != null) {
						statement.close();
					}
				} catch(SQLException e) {
					throw new SessionMgmtExceptionImpl(LOC, "exc.gen.persistence.error_in_close", e);
				} finally {
					try {
						_dbAccess.rollbackTransaction(dbContext);
					} catch(IdPPersistenceException e) {
						throw new SessionMgmtExceptionImpl(
								LOC, "exc.gen.persistence.error_in_rollback", e);
					}
				}
			}
		}
	}
	
	/**
	 * Searches sessions by optional criteria; a null or empty string and a null Integer each mean
	 * "no filter on this field". Returns the matches, each cached, in a collection that is never
	 * null.
	 */
	public Collection<IIdPSession> filterIDPSessions(
			final SAML2Config config,
			final String user,
			final String ip,
			final Integer idpStatus,
			final String spName,
			final String spSessionIndex,
			final Integer spStatus,
			final String spNameIdFormat,
			final String spNameIdValue) throws IdPSessionMgmtException {
		final String METHOD_NAME = "filterIDPSessions";
    	if(LOC.bePath()) {
    		LOC.entering(
    				METHOD_NAME,
    				new Object[] {user, ip, idpStatus, spName, spSessionIndex, spStatus, spNameIdFormat, spNameIdValue});
    	}
		final Collection<IIdPSession> sessions = new ArrayList<IIdPSession>();
		IDatabaseContext dbContext = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		try {
			dbContext = _dbAccess.beginTransaction(false);
			final Connection dbConnection = dbContext.getConnection();
			// The SQL text depends on which criteria are present, so it is built and bound per
			// call rather than taken from the static statements.
			statement = prepareSqlStatementToFilterSessions(
					dbConnection,
					config,
					user,
					ip,
					idpStatus,
					spName,
					spSessionIndex,
					spStatus,
					spNameIdFormat,
					spNameIdValue);
			results = statement.executeQuery();
			while(results.next()) {
				final String sessionID = results.getString("SESSION_ID");
				final String subjectID = results.getString("SUBJECT_ID");
				final String clientIP = results.getString("CLIENT_IP");
				final Date creationDate = results.getTimestamp("CREATION_DATE");
				final Date modificationDate =
						results.getTimestamp("MODIFICATION_DATE");
				final Date expirationDate =
						results.getTimestamp("EXPIRATION_DATE");
				final SessionStatus sessionStatus =
						SessionUtils.mapStatus(results.getShort("STATUS"));
				final Date lastAssertionDate =
						results.getTimestamp("LAST_ASSERTION");
				final String sessionAlias = results.getString("SESSION_ALIAS");
				if(LOC.beDebug()) {
					LOC.debugT(
							"Found session {0} with status {1}, session alias: {2}, created at {3}, " +
							"modified last at {4}, last assertion issued at {5}.",
							new Object[] {
									sessionID,
									SessionUtils.getStatusString(sessionStatus),
									sessionAlias,
									creationDate,
									modificationDate,
									lastAssertionDate});
				}
				final IIdPSession session =
						new IdPSession(
								config,
								_idpService,
								sessionID,
								subjectID,
								clientIP,
								creationDate,
								modificationDate,
								expirationDate,
								sessionStatus,
								lastAssertionDate,
								sessionAlias);
				sessions.add(session);
				// cache session
				dbContext.putCacheEntry(CACHE_REGION, sessionID, session);
			}
			results.close();
			results = null;
			statement.close();
			statement = null;
			_dbAccess.commitTransaction(dbContext);
			return sessions;
		} catch (NoSuchUserException e) {
			// When the user criterion matches no user, the search stops early and an empty
			// collection is returned; the finally block still closes resources and calls rollback.
			LOC.traceThrowableT(Severity.DEBUG, "No users found using the search criteria: " + user, e);
			// return empty collection
			return sessions;
		} catch (final IdPPersistenceException e) {
			throw new SessionMgmtExceptionImpl(LOC, "exc.sess.filter_idp_sessions", e);
		} catch (SQLException e) {
			throw new SessionMgmtExceptionImpl(LOC, "exc.sess.filter_idp_sessions", e);
		} catch (UMException e) {
			throw new SessionMgmtExceptionImpl(LOC, "exc.sess.filter_idp_sessions", e);
		} finally {
			try {
				if (results != null) {
					results.close();
				}
			} catch (SQLException e) {
				throw new SessionMgmtExceptionImpl(
						LOC, "exc.gen.persistence.error_in_close", e);
			} finally {
				try {
					if (statement != null) {
						statement.close();
					}
				} catch (SQLException e) {
					throw new SessionMgmtExceptionImpl(
							LOC, "exc.gen.persistence.error_in_close", e);
				} finally {
					try {
						_dbAccess.rollbackTransaction(dbContext);
					} catch (IdPPersistenceException e) {
						throw new SessionMgmtExceptionImpl(
								LOC,
								"exc.gen.persistence.error_in_rollback",
								e);
					}
				}
			}
		}
	}
	
	/**
	 * Public entry point that delegates directly to terminateSessionInternal, which handle() also
	 * calls, passing false and no request or response.
	 */
	public void terminateSession(
			final SAML2Config config,
			final String sessionID,
			final boolean destroyClientContext,
			final HttpServletRequest httpRequest,
			final HttpServletResponse httpResponse) throws IdPSessionMgmtException {
		terminateSessionInternal(config, sessionID, destroyClientContext, httpRequest, httpResponse);
	}
	
	/**
	 * Optionally destroys the client context of the session, then deletes the session's rows and
	 * invalidates its cache entries in one write-locked transaction. Failing to destroy the client
	 * context never stops the database deletion.
	 */
	private void terminateSessionInternal(
			final SAML2Config config,
			final String sessionID,
			final boolean destroyClientContext,
			final HttpServletRequest httpRequest,
			final HttpServletResponse httpResponse) throws IdPSessionMgmtException {
		// destroy the associated client context if requested
		if (destroyClientContext) {
			// Any exception while destroying the client context is caught below and only traced,
			// including the case where getSession returns null because the session is already
			// gone.
			try {
				boolean clientContextDestroyed = false;
				String currentSessionID = getCurrentSessionID();
				// When the session being terminated belongs to the calling client, logging out
				// through the identity store is used, which needs the request, response and the
				// session's authentication contexts.
				if (currentSessionID != null && currentSessionID.equals(sessionID)) {
					if (LOC.beDebug()) {
						LOC.debugT(
								"Destroying current client context (associated with session {0}) via " +
								"identity store service (login module stack).",
								new Object[] { sessionID });
					}
					IIdPSession currentSession = getSession(config, sessionID);
					_idStoreService.logout(
							config,
							currentSession.getAuthnContexts(),
							httpRequest,
							httpResponse);
					clientContextDestroyed = true;
				} else {
					if (LOC.beDebug()) {
						LOC.debugT(
								"Destroying client context associated with session {0} via security session " +
								"manager.",
								new Object[] { sessionID });
					}
					// For any other client, the client context can only be reached through the
					// session alias; without an alias it cannot be destroyed and only a warning is
					// traced.
					IIdPSession currentSession = getSession(config, sessionID);
					String sessionAlias = currentSession.getSessionAlias();
					if (sessionAlias != null) {
						SessionManager.getInstance().logoutSession(sessionAlias);
						clientContextDestroyed = true;
					} else {
						if (LOC.beWarning()) {
							LOC.warningT(
									"Corresponding client context for session {0} cannot be destroyed, "
											+ "because session alias is not found in the IdP session");
						}
					}
				}
				if (clientContextDestroyed) {
					if (LOC.beDebug()) {
						LOC.debugT("Client context associated with session {0} deleted.", new Object[] { sessionID });
					}
				}
			} catch (final Exception e) {
				LOC.traceThrowableT(
						Severity.DEBUG,
						"Failed to logout client context for IdP session {0}. Maybe the client "
						+ "context just has already been logged out before or expiration is "
						+ "shorter than IdP session expiration.",
						new Object[] {sessionID},
						e);
			}
		}
		if(LOC.beDebug()) {
			LOC.debugT("Trying to delete session {0} from database.", new Object[] {sessionID});
		}
		final byte[] idpID = Util.getIdPIDForPersistence(config);
		IDatabaseContext dbContext = null;
		PreparedStatement statement = null;
		try {
			// A write lock on the session ID is taken before any delete, so readers holding a read
			// lock on the same ID are kept apart from the deletion.
			dbContext = _dbAccess.beginTransaction(false);
			dbContext.getWriteLock(sessionID);
			final Connection dbConnection = dbContext.getConnection();
			// The authentication context rows and SP session rows of the session are deleted
			// before the session row, all in the same transaction, so the three deletes commit
			// together or not at all.
			statement = dbConnection.prepareStatement(SQL_DELETE_AUTHN_CONTEXT_CLASS_REFS);
			int argCounter = 1;
			statement.setBytes(argCounter++, idpID);
			statement.setString(argCounter++, sessionID);
			int numberOfDeletedEntries = statement.executeUpdate();
			statement.close();
			statement = null;
			if (LOC.beDebug()) {
				LOC.debugT(
					"{0} authentication context class reference entr(y/ies) deleted for session {1}.",
					new Object[] { numberOfDeletedEntries, sessionID });
			}
			statement = dbConnection.prepareStatement(SQL_DELETE_SP_SESSIONS);
			argCounter = 1;
			statement.setBytes(argCounter++, idpID);
			statement.setString(argCounter++, sessionID);
			numberOfDeletedEntries = statement.executeUpdate();
			statement.close();
			statement = null;
			if (LOC.beDebug()) {
				LOC.debugT(
					"{0} SP session entr(y/ies) deleted for session {1}.",
					new Object[] {numberOfDeletedEntries, sessionID});
			}
			statement = dbConnection.prepareStatement(SQL_DELETE_SESSION);
			argCounter = 1;
			statement.setBytes(argCounter++, idpID);
			statement.setString(argCounter++, sessionID);
			numberOfDeletedEntries = statement.executeUpdate();
			statement.close();
			statement = null;
			// Zero deleted session rows is not an error; the dependent deletes and cache
			// invalidation still run and the transaction commits.
			if(numberOfDeletedEntries == 0) {
				if(LOC.beDebug()) {
					LOC.debugT("Could not delete session {0} because it does not exist.", new Object[] {sessionID});
				}
			}
			if(LOC.beDebug()) {
				LOC.debugT(
						"{0} session entr(y/ies) deleted for session {1} (should be only one because " +
						"the session ID is unique).",
						new Object[] {Integer.valueOf(numberOfDeletedEntries), sessionID});
			}
			// invalidate session in cache
			dbContext.putCacheEntry(CACHE_REGION, sessionID, null);
			// invalidate SLO process that might be stored for this session
			dbContext.putCacheEntry("SEC-SAML2-IdP-SLO-Processes", sessionID, null);
			// Just before this commit, the session entry and any stored SLO process for this ID
			// are overwritten with null, so a later lookup cannot return a deleted session from
			// the cache.
			_dbAccess.commitTransaction(dbContext);
			if(LOC.beDebug()) {
				LOC.debugT("Session {0} deleted.", new Object[] {sessionID});
			}
		} catch (final IdPPersistenceException e) {
			// Persistence, locking and SQL failures are all reported with the same message key and
			// the session ID as argument.
			throw new SessionMgmtExceptionImpl(LOC, "exc.sess.delete_session", new Object[] {sessionID}, e);
		} catch (final IdPLockingException e) {
			throw new SessionMgmtExceptionImpl(LOC, "exc.sess.delete_session", new Object[] {sessionID}, e);
		} catch (final SQLException e) {
			throw new SessionMgmtExceptionImpl(LOC, "exc.sess.delete_session", new Object[] {sessionID}, e);
		} finally {
			try {
				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException e) {
						throw new SessionMgmtExceptionImpl(LOC, "exc.gen.persistence.error_in_close", e);
					}
				}
			} finally {
				try {
					_dbAccess.rollbackTransaction(dbContext);
				} catch(IdPPersistenceException e) {
					throw new SessionMgmtExceptionImpl(LOC, "exc.gen.persistence.error_in_rollback", e);
				}
			}
		}
	}
	
	/**
	 * Returns sessions of this IdP whose expiration date lies before the limit computed by
	 * SessionTerminationService, or null when there are none. These sessions are not put into the
	 * cache.
	 */
	public Collection<IIdPSession> getExpiredSessions(final SAML2Config config) throws IdPSessionMgmtException {
		LOC.debugT("Retrieving expired sessions.");
		final byte[] idpID = Util.getIdPIDForPersistence(config);
		// The limit is computed from the configuration by the termination service, so this query
		// and the clean-up in SessionTerminationService apply the same cut-off.
		final Timestamp timeLimit = SessionTerminationService.getExpirationDateLimit(config);
		IDatabaseContext dbContext = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		try {
			Collection<IIdPSession> sessions = null;
			dbContext = _dbAccess.beginTransaction(false);
			final Connection dbConnection = dbContext.getConnection();
			statement = dbConnection.prepareStatement(SQL_SELECT_EXPIRED_SESSIONS);
			int argCounter = 1;
			statement.setBytes(argCounter++, idpID);
			statement.setTimestamp(argCounter++, timeLimit);
			results = statement.executeQuery();
			if(results.next()) {
				sessions = new ArrayList<IIdPSession>();
				do {
					final String sessionID = results.getString("SESSION_ID");
					final String subjectID = results.getString("SUBJECT_ID");
					final String clientIP = results.getString("CLIENT_IP");
					final Date creationDate =
							results.getTimestamp("CREATION_DATE");
					final Date modificationDate =
							results.getTimestamp("MODIFICATION_DATE");
					final Date expirationDate =
							results.getTimestamp("EXPIRATION_DATE");
					final SessionStatus status =
							SessionUtils.mapStatus(results.getShort("STATUS"));
					final Date lastAssertionDate =
							results.getTimestamp("LAST_ASSERTION");
					final String sessionAlias = results.getString("SESSION_ALIAS");
					if(LOC.beDebug()) {
						LOC.debugT(
								"Found expired session {0} with status {1} for subject {2}, session alias: {3} created at {4}, "
								+ "modified last at {5}, expires at {6}, last assertion issued at {7} < {8}.",
								new Object[] {
										sessionID,
										SessionUtils.getStatusString(status),
										subjectID,
										sessionAlias,
										creationDate,
										modificationDate,
										expirationDate,
										lastAssertionDate,
										timeLimit});
					}
					sessions.add(
							new IdPSession(
									config,
									_idpService,
									sessionID,
									subjectID,
									clientIP,
									creationDate,
									modificationDate,
									expirationDate,
									status,
									lastAssertionDate,
									sessionAlias));
				} while(results.next());
			}
			if(LOC.beDebug()) {
				LOC.debugT(
						"Found {0} expired sessions.",
						new Object[] {sessions != null ? Integer.valueOf(sessions.size()) : 0});
			}
			results.close();
			results = null;
			statement.close();
			statement = null;
			_dbAccess.commitTransaction(dbContext);
			return sessions;
		} catch (final IdPPersistenceException e) {
			throw new SessionMgmtExceptionImpl(LOC, "exc.sess.read_all_sessions", null, e);
		} catch(final SQLException e) {
			throw new SessionMgmtExceptionImpl(LOC, "exc.sess.read_all_sessions", null, e);
		} finally {
			try {
				if(results != null) {
					results.close();
				}
			} catch(SQLException e) {
				throw new SessionMgmtExceptionImpl(LOC, "exc.gen.persistence.error_in_close", e);
			} finally {
				try {
					if(statement != null) {
						statement.close();
					}
				} catch(SQLException e) {
					throw new SessionMgmtExceptionImpl(LOC, "exc.gen.persistence.error_in_close", e);
				} finally {
					try {
						_dbAccess.rollbackTransaction(dbContext);
					} catch(IdPPersistenceException e) {
						throw new SessionMgmtExceptionImpl(
								LOC, "exc.gen.persistence.error_in_rollback", e);
					}
				}
			}
		}
	}
	
	/**
	 * Delegates to the termination service created in the constructor with the same database
	 * access.
	 */
	public void terminateExpiredSessions(SAML2Config config) {
        sessionTerminationService.terminateExpiredSessions(config);
    }

	/**
	 * The client ID of the current security session serves directly as the IdP session ID, both in
	 * createSession and in getCurrentSession.
	 */
	private static String getCurrentSessionID() {
		final String clientId = SessionManager.getInstance().getSessionClientId();
		return clientId;
	}
	
	/**
	 * Returns the alias of the current client context only if it starts with "S-"; any other alias
	 * yields null. Example: "S-1A2B" is returned unchanged, "XYZ" gives null.
	 */
	private static String getCurrentSessionAlias() {
		final String sessionAlias = SessionManager.getInstance().getSessionAlias();
		if(sessionAlias == null) {
			return null;
		}
		if(!sessionAlias.startsWith("S-")) {
			if(LOC.beDebug()) {
				LOC.debugT(
						"Central session management returned \"{0}\" as current client context alias. It " +
						"does not start with \"{1}\", so it is not an IdP session ID and, in turn, " +
						"there is no current IdP session.",
						new Object[] {sessionAlias, "S-IDP-"});
			}
			return null;
		}
		return sessionAlias;
	}
	
	/**
	 * Called by Common Session Management when a client context is destroyed; IdPSessionCallback
	 * instances lead to deletion of that IdP session's data, and all other callbacks are ignored.
	 */
	public void handle(Callback callback) throws CallbackException {
		if(callback instanceof IdPSessionCallback) {
			// The callback object is a IdPSessionCallback. It was registered when a new IdP session was
			// created. It is called when the client context is destroyed, so the data of the
			// associated IdP session can be deleted now.
			final IdPSessionCallback idpSessionCallback = (IdPSessionCallback) callback;
			final String idpName = idpSessionCallback.getIdPName();
			final String sessionID = idpSessionCallback.getIdPSessionID();
			if(LOC.beDebug()) {
				LOC.debugT(
						"Received notification from Common Session Management about termination of "
						+ "the client context associated with IdP session {0} of local IdP {1}. "
						+ "Deleting all existing data of the session now.",
						new Object[] {sessionID, idpName});
			}
			// Determine the configuration of the local IdP the session belongs to, so the session
			// of the correct IdP is deleted.
			try {
				// The default IdP configuration is checked first; any other IdP name is looked up
				// in the global SAML2 configuration.
				final SAML2Config defaultConfig = _idpService.getDefaultIdPConfiguration();
				final String defaultIdPName =
						defaultConfig.getLocalProvidersConfiguration().getLocalIdP().getName();
				final SAML2Config config;
				if(defaultIdPName.equals(idpName)) {
					config = defaultConfig;
				} else {
					config = SAML2CfgFactory.getSAML2GlobalConfig().getSAML2Configuration(idpName);	
				}
				// The client context is already being destroyed and no HTTP exchange exists, so
				// termination runs without destroying it and with null request and response.
				terminateSessionInternal(config, sessionID, false, null, null);
			} catch (SAML2ConfigurationException e) {
				LOC.traceThrowableT(
						Severity.DEBUG,
						"Failed to retrieve the configuration of IdP {0}. Cannot delete data of IdP "
						+ "session {0}, so it will stay in the database until the regularly running "
						+ "clean-up process will detect and remove it.",
						e);
				// Configuration and deletion failures are traced and rethrown as CallbackException
				// to the caller of the handler.
				throw(new CallbackException(e));
			} catch(IdPSessionMgmtException e) {
				LOC.traceThrowableT(
						Severity.DEBUG,
						"Deletion of data of IdP session {0} (IdP: {1}) failed. It will stay in the "
						+ "system until the regularly running clean-up process will detect and remove "
						+ "it.",
						e);
				throw(new CallbackException(e));
			}
		} else {
			// A null callback falls into this branch and is ignored without tracing.
			if(callback != null && LOC.beDebug()) {
				LOC.debugT(
						"Ignoring callback from Common Session Management because the passed " +
						"callback is an instance of an unknown class ({0}).",
						new Object[] {callback.getClass()});
			}
		}
	}
	
	/**
	 * Constant name returned to Common Session Management for this handler.
	 */
	public String handlerName() {
		return "SAML2 Identity Provider Callback Handler";
	}
	
	/**
	 * Builds the filter query: a fixed select list from IDP_SESSIONS, an inner join to
	 * IDP_SP_SESSIONS only when an SP criterion is present, and one AND term per present
	 * criterion. Parameters are bound in exactly the order the terms were appended.
	 */
	private PreparedStatement prepareSqlStatementToFilterSessions(
			final Connection dbConnection,
			final SAML2Config config,
			final String user,
			final String ip,
			final Integer idpStatus,
			final String spName,
			final String spSessionIndex,
			final Integer spStatus,
			final String spNameIdFormat,
			final String spNameIdValue) throws SQLException, NoSuchUserException, UMException {
		// Each flag is true only for a non-null, non-empty string or a non-null Integer; both the
		// SQL building and the binding below test the same flags.
		boolean hasUser = user != null && user.length() != 0;
		boolean hasIP = ip != null && ip.length() != 0;
		boolean hasIdPStatus = idpStatus != null;
		boolean hasSPName = spName != null && spName.length() != 0;
		boolean hasSPSessionIndex = spSessionIndex != null && spSessionIndex.length() != 0;
		boolean hasSPStatus = spStatus != null;
		boolean hasSPNameIdFormat = spNameIdFormat != null && spNameIdFormat.length() != 0;
		boolean hasSPNameIdValue = spNameIdValue != null && spNameIdValue.length() != 0;
		// Without any SP criterion the join is left out, so sessions without SP session rows can
		// still match.
		boolean shouldJoinSPSessionsTable =
				hasSPName || hasSPNameIdFormat || hasSPNameIdValue || hasSPSessionIndex || hasSPStatus;
		// building SQL statement
		StringBuilder sb = new StringBuilder("SELECT ");
		sb
			.append("IDP_SESSIONS").append(".").append("SESSION_ID");
		sb
			.append(", ").append("IDP_SESSIONS").append(".").append("SUBJECT_ID");
		sb
			.append(", ").append("IDP_SESSIONS").append(".").append("CLIENT_IP");
		sb
			.append(", ").append("IDP_SESSIONS").append(".").append("CREATION_DATE");
		sb
			.append(", ").append("IDP_SESSIONS").append(".").append("MODIFICATION_DATE");
		sb
			.append(", ").append("IDP_SESSIONS").append(".").append("EXPIRATION_DATE");
		sb
			.append(", ").append("IDP_SESSIONS").append(".").append("STATUS");
		sb
			.append(", ").append("IDP_SESSIONS").append(".").append("LAST_ASSERTION");
		sb
			.append(", ").append("IDP_SESSIONS").append(".").append("SESSION_ALIAS");
		sb.append(" FROM ").append("IDP_SESSIONS");
		if(shouldJoinSPSessionsTable) {
			sb
				.append(" INNER JOIN ").append("IDP_SP_SESSIONS")
				.append(" ON ").append("IDP_SESSIONS").append(".").append("SESSION_ID")
				.append(" = ").append("IDP_SP_SESSIONS").append(".").append("SESSION_ID");
		}
		sb
			.append(" WHERE ").append("IDP_SESSIONS").append(".").append("IDP_ID").append(" = ?");
		List<IUser> users = null;
		// The user criterion is first resolved to user unique IDs in the UME; an empty result
		// throws NoSuchUserException, which filterIDPSessions turns into an empty collection.
		if(hasUser) {
			users = simplePrincipalSearch(user);
			if(users.isEmpty()) {
				throw(new NoSuchUserException("No users found matching the supplied filter: " + user));
			}
			sb
				.append(" AND ").append("IDP_SESSIONS").append(".").append("SUBJECT_ID").append(" IN (");
			final int userCount = users.size();
			// One placeholder per user, comma separated. Example: three users give "IN (?,?,?)",
			// bound to parameters 2, 3 and 4 after the IdP ID.
			for(int i = 0; i < userCount; i++) {
				sb.append("?");
				if(i < userCount - 1) {
					sb.append(",");
				}
			}
			sb.append(")");
		}
		if(hasIP) {
			sb.append(" AND ").append("IDP_SESSIONS").append(".").append("CLIENT_IP").append(" LIKE ?");
		}
		if(hasIdPStatus) {
			sb.append(" AND ").append("IDP_SESSIONS").append(".").append("STATUS").append(" = ?");
		}
		if(shouldJoinSPSessionsTable) {
			if(hasSPName) {
				sb.append(" AND ").append("IDP_SP_SESSIONS").append(".").append("SP_NAME").append(" = ?");
			}
			if(hasSPSessionIndex) {
				sb.append(" AND ").append("IDP_SP_SESSIONS").append(".").append("SP_SESSION_IDX").append(" LIKE ?");
			}
			if(hasSPStatus) {
				sb.append(" AND ").append("IDP_SP_SESSIONS").append(".").append("STATUS").append(" = ?");
			}
			if(hasSPNameIdFormat) {
				sb.append(" AND ").append("IDP_SP_SESSIONS").append(".").append("SUBJ_NAMEID_FORMAT").append(" = ?");	
			}
			if(hasSPNameIdValue) {
				sb.append(" AND ").append("IDP_SP_SESSIONS").append(".").append("SUBJECT_NAMEID").append(" LIKE ?");
			}
		}
		final String sql = sb.toString();
		if(LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement for filtering IdP sessions: {0}", new Object[] {sql});
		}
		// preparing SQL statement
		final PreparedStatement statement = dbConnection.prepareStatement(sql);
		// Parameter 1 is always the IdP ID. Example: two users plus an IP filter bind the IdP ID
		// at 1, the user IDs at 2 and 3, and the IP at 4.
		int argCounter = 1;
		statement.setBytes(argCounter++, Util.getIdPIDForPersistence(config));
		if(hasUser) {
			for(final IUser iuser : users) {
				statement.setString(argCounter++, iuser.getUniqueID());
			}
		}
		if(hasIP) {
			// The IP, SP session index and NameID value are used with LIKE and go through
			// SessionUtils.wrapLikeParameter before binding; SP name, status and NameID format are
			// compared for equality and bound as given.
			statement.setString(argCounter++, SessionUtils.wrapLikeParameter(ip));
		}
		if(hasIdPStatus) {
			statement.setShort(argCounter++, idpStatus.shortValue());
		}
		if(shouldJoinSPSessionsTable) {
			if(hasSPName) {
				statement.setString(argCounter++, spName);
			}
			if(hasSPSessionIndex) {
				statement.setString(argCounter++, SessionUtils.wrapLikeParameter(spSessionIndex));
			}
			if(hasSPStatus) {
				statement.setShort(argCounter++, spStatus.shortValue());
			}
			if(hasSPNameIdFormat) {
				statement.setString(argCounter++, spNameIdFormat);
			}
			if(hasSPNameIdValue) {
				statement.setString(argCounter++, SessionUtils.wrapLikeParameter(spNameIdValue));
			}
		}
		return statement;
	}
	
	/**
	 * Finds UME users matching the criterion and leaves out service users; returns an empty list
	 * when none match.
	 */
	private List<IUser> simplePrincipalSearch(final String searchCriteria) throws UMException {
		if(LOC.beDebug()) {
			LOC.debugT(
					"Searching for users in the UME by search criteria: {0}",
					new Object[] {searchCriteria});
		}
		final List<IUser> users = new ArrayList<IUser>();
		final IPrincipalFactory pf = UMFactory.getPrincipalFactory();
		final IUserFactory uf = UMFactory.getUserFactory();
		final IServiceUserFactory suf = UMFactory.getServiceUserFactory();
		// preparing parameters of users simple principal search; wildcards switch to wildcard matching
		int searchMode = 0;
		// The criterion is searched in search mode 1 when it contains "*" or "?", otherwise in
		// mode 0. Example: "adm*" uses mode 1, "admin" uses mode 0.
		if(searchCriteria.indexOf("*") != -1 || searchCriteria.indexOf("?") != -1) {
			searchMode = 1;
		}
		final ISearchResult sr =
				pf.simplePrincipalSearch(
						searchCriteria,
						"IUser",
						searchMode,
						false,
						null);
		while(sr.hasNext()) {
			// The search result yields unique IDs; each is turned into an IUser so its unique ID
			// can be checked against the service user factory.
			final String uniqueId = (String) sr.next();
			final IUser user = uf.getUser(uniqueId);
			// Service users are skipped, so filtering never returns sessions of technical
			// accounts.
			if(!suf.isServiceUser(user.getUniqueID())) {
				users.add(user);
				if(LOC.beDebug()) {
					LOC.debugT("Found user: {0}", new Object[] {user});
				}
			}
		}
		if(LOC.beDebug()) {
			LOC.debugT(
					"Found {0} users in the UME by search criteria: {0}",
					new Object[] {Integer.valueOf(users.size()), searchCriteria});
		}
		return(users);
	}
	
}
