/*
 * Keeps an IdP session that callers change in memory and then either write to the database in one
 * transaction with commit() or discard with rollback(). Authentication context class references
 * and SP sessions are each split across maps by state: persistent (loaded or already written),
 * added, and updated or potentially modified, and every getter merges these maps. For a session
 * that already exists in the database, references and SP sessions are loaded lazily on first
 * access through the ensure methods. commit() inserts or updates rows from the pending maps, folds
 * them into the persistent maps, caches an immutable IdPSession built from that state and commits
 * the transaction. rollback() restores the status given at construction and discards or returns
 * the pending entries.
 */
package com.sap.security.saml2.idp.core.session;

import com.sap.engine.services.security.login.SessionManager;
import com.sap.security.core.util.SecurityAudit;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.idstore.ISubject;
import com.sap.security.saml2.idp.api.locking.IdPLockingException;
import com.sap.security.saml2.idp.api.persistence.IDatabaseContext;
import com.sap.security.saml2.idp.api.persistence.IdPPersistenceException;
import com.sap.security.saml2.idp.api.session.IAuthnContext;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.IMutableIdPSession;
import com.sap.security.saml2.idp.api.session.IMutableSPSession;
import com.sap.security.saml2.idp.api.session.ISPSession;
import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;
import com.sap.security.saml2.idp.api.session.SessionStatus;
import com.sap.security.saml2.idp.core.util.IDGenerator;
import com.sap.security.saml2.idp.core.util.Util;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ServicesManager;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.services.CDCWritingService;
import com.sap.tc.logging.Location;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads and writes inherited fields such as _id, _status, _config and _dbAccess directly.
 * Instances come only from the package-private constructors: one builds a brand-new session, the
 * other rebuilds a session from stored values.
 */
public class MutableIdPSession extends AbstractIdPSession implements IMutableIdPSession {

	/**
	 * Every debug message below except one is guarded by beDebug(), so its argument arrays are
	 * built only when debug tracing is on.
	 */
	private static final Location LOC = Location.getLocation(MutableIdPSession.class);

	// whether or not any of the session attributes like status
	// has been modified since it has beed loaded from persistence
	private boolean _attrsModified = false;

	/**
	 * Decides between INSERT and UPDATE in commit(). It is false only for a new session, and its
	 * first successful commit sets it to true.
	 */
	private boolean _existsInDB;

	/**
	 * Fixed at construction and never reset, unlike _existsInDB. It also keeps the ensure methods
	 * from querying the database for a session that has no rows yet.
	 */
	private boolean _isNew;

	/**
	 * Request and response of the creating call, kept only for a new session so that commit() can
	 * write the common domain cookie. They are set to null once the first commit reaches that
	 * step.
	 */
	private HttpServletRequest _httpRequestForCDC;
	private HttpServletResponse _httpResponseForCDC;

	/**
	 * Status at construction, restored by rollback(). commit() does not refresh it, and toString()
	 * compares against it to show whether the status changed.
	 */
	private SessionStatus _statusOriginal;
	/**
	 * Set by updateLastAssertionDate(). commit() then stamps the last assertion date with its own
	 * current time, but only rollback() clears the flag again.
	 */
	private boolean _updateLastAssertionDateOnCommit;

	// whether or not the authentication context class references
	// have already been loaded for this session
	private boolean _authnCtxClassRefsLoaded;

	// authentication context class references that have already been
	// persisted, i.e. loaded from and/or existing in the database
	private Map<String, AuthnContextClassRef> _authnCtxClassRefsPersistent;

	// authentication context class references which have just been
	// added to this session but not yet persisted in the database
	private Map<String, AuthnContextClassRef> _authnCtxClassRefsAdded = null;

	// authentication context class references which have just been
	// updated in this session but not yet persisted in the database
	private Map<String, AuthnContextClassRef> _authnCtxClassRefsUpdated = null;

	// whether or not loading the SP sessions on session has already been done
	private boolean _spSessionsLoaded;

	// SP sessions that have already persisted, are unmodified and provide only read-only access
	private Map<String, AbstractSPSession> _spSessionsPersistent;

	// read-only persistent SP sessions which have been replaced by mutable copies
	// via the getMutableSPSession interface method
	// these instances are only used for rollback
	private Collection<AbstractSPSession> _spSessionsPersistentForRollback = null;

	// mutable SP sessions that have already persisted and may have been modified
	private Map<String, MutableSPSession> _spSessionsPotentiallyModified = null;

	// mutable SP sessions which have just been added to the session and have not been persisted yet
	private Map<String, MutableSPSession> _spSessionsAdded = null;

	// ##################################################################################################
	// statements for creating instances for new sessions
	// ##################################################################################################

	private static final String SQL_INSERT_SESSION;

	static {
		// The SQL text is assembled once at class load. The column order here must match the order
		// of the set calls in commit(), where argCounter counts the placeholders from 1.
		LOC.debugT("Preparing SQL statements...");
		StringBuilder statementBuffer = new StringBuilder("INSERT INTO ");
		statementBuffer.append("IDP_SESSIONS").append(" (").append("IDP_ID");
		statementBuffer.append(", ").append("SESSION_ID");
		statementBuffer.append(", ").append("SUBJECT_ID");
		statementBuffer.append(", ").append("CLIENT_IP");
		statementBuffer.append(", ").append("CREATION_DATE");
		statementBuffer.append(", ").append("MODIFICATION_DATE");
		statementBuffer.append(", ").append("EXPIRATION_DATE");
		statementBuffer.append(", ").append("STATUS");
		statementBuffer.append(", ").append("LAST_ASSERTION");
		statementBuffer.append(", ").append("SESSION_ALIAS");
		// Ten placeholders for the ten columns above. commit() binds CREATION_DATE and
		// MODIFICATION_DATE to the same timestamp.
		statementBuffer.append(") VALUES (?,?,?,?,?,?,?,?,?,?)");
		SQL_INSERT_SESSION = statementBuffer.toString();
		if(LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_INSERT_SESSION: {0}", new Object[] { SQL_INSERT_SESSION });
		}
	}

	// ##################################################################################################
	// statements for persisting updates to existing sessions
	// ##################################################################################################

	private static final String SQL_UPDATE_SESSION;

	static {
		// Only the four changeable columns are updated, and the row is found by IDP_ID and
		// SESSION_ID. Subject, client IP, creation date and alias keep the values from the insert.
		StringBuilder statementBuffer = new StringBuilder("UPDATE ");
		statementBuffer.append("IDP_SESSIONS").append(" SET ");
		statementBuffer.append("MODIFICATION_DATE").append(" = ?, ");
		statementBuffer.append("EXPIRATION_DATE").append(" = ?, ");
		statementBuffer.append("STATUS").append(" = ?, ");
		statementBuffer.append("LAST_ASSERTION").append(" = ?");
		statementBuffer.append(" WHERE ").append("IDP_ID").append(" = ? ");
		statementBuffer.append("AND ").append("SESSION_ID").append(" = ?");
		SQL_UPDATE_SESSION = statementBuffer.toString();
		if(LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_UPDATE_SESSION: {0}", new Object[] { SQL_UPDATE_SESSION });
		}
	}

	// ##################################################################################################
	// statements for persisting updates to authentication context class references
	// ##################################################################################################

	private static final String SQL_INSERT_AUTH_CTX_CLASS_REF;

	static {
		StringBuilder statementBuffer = new StringBuilder("INSERT INTO ");
		statementBuffer.append("IDP_SES_AUTHCTX_CR").append(" (").append("IDP_ID");
		statementBuffer.append(", ").append("SESSION_ID");
		// The reference name is stored twice: once as a SHA hash from Util.getSHAHash, which the
		// update statement matches on, and once as plain text.
		statementBuffer.append(", ").append("AUTHCTX_CLREF_HASH");
		statementBuffer.append(", ").append("AUTHCTX_CLASS_REF");
		statementBuffer.append(", ").append("FIRST_AUTHN_DATE");
		statementBuffer.append(", ").append("LAST_AUTHN_DATE");
		statementBuffer.append(") VALUES (?,?,?,?,?,?)");
		SQL_INSERT_AUTH_CTX_CLASS_REF = statementBuffer.toString();
		if(LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_INSERT_AUTH_CTX_CLASS_REF: {0}", new Object[] { SQL_INSERT_AUTH_CTX_CLASS_REF });
		}
	}

	private static final String SQL_UPDATE_AUTH_CTX_CLASS_REF;

	static {
		// On re-authentication only LAST_AUTHN_DATE moves; FIRST_AUTHN_DATE keeps the value
		// written by the insert.
		StringBuilder statementBuffer = new StringBuilder("UPDATE ");
		statementBuffer.append("IDP_SES_AUTHCTX_CR").append(" SET ");
		statementBuffer.append("LAST_AUTHN_DATE").append(" = ? ");
		statementBuffer.append("WHERE ").append("IDP_ID").append(" = ? ");
		statementBuffer.append("AND ").append("SESSION_ID").append(" = ? ");
		statementBuffer.append("AND ").append("AUTHCTX_CLREF_HASH").append(" = ?");
		SQL_UPDATE_AUTH_CTX_CLASS_REF = statementBuffer.toString();
		if(LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_UPDATE_AUTH_CTX_CLASS_REF: {0}", new Object[] { SQL_UPDATE_AUTH_CTX_CLASS_REF });
		}
	}

	// ##################################################################################################
	// statements for persisting new SP sessions
	// ##################################################################################################

	private static final String SQL_INSERT_SP_SESSION;

	static {
		StringBuilder statementBuffer = new StringBuilder("INSERT INTO ");
		statementBuffer.append("IDP_SP_SESSIONS").append(" (").append("IDP_ID");
		// SP_SESSION_IDX takes the SessionIndex of the SP session, and SP_NAME_HASH takes a CRC of
		// the SP name from Util.getCRCHash; commit() binds both.
		statementBuffer.append(", ").append("SP_SESSION_IDX");
		statementBuffer.append(", ").append("SESSION_ID");
		statementBuffer.append(", ").append("SP_NAME_HASH");
		statementBuffer.append(", ").append("SP_NAME");
		statementBuffer.append(", ").append("SUBJ_NAMEID_FORMAT");
		statementBuffer.append(", ").append("SUBJECT_NAMEID");
		statementBuffer.append(", ").append("CREATION_DATE");
		statementBuffer.append(", ").append("MODIFICATION_DATE");
		statementBuffer.append(", ").append("STATUS");
		statementBuffer.append(") VALUES (?,?,?,?,?,?,?,?,?,?)");
		SQL_INSERT_SP_SESSION = statementBuffer.toString();
		if(LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_INSERT_SP_SESSION: {0}", new Object[] { SQL_INSERT_SP_SESSION });
		}
	}

	private static final String SQL_UPDATE_SP_SESSION;

	static {
		// Rows are found by IdP ID, SessionIndex and session ID. SP name, its hash and the
		// creation date keep the values from the insert.
		StringBuilder statementBuffer = new StringBuilder("UPDATE ");
		statementBuffer.append("IDP_SP_SESSIONS").append(" SET ");
		statementBuffer.append("SUBJ_NAMEID_FORMAT").append(" = ?, ");
		statementBuffer.append("SUBJECT_NAMEID").append(" = ?, ");
		statementBuffer.append("MODIFICATION_DATE").append(" = ?, ");
		statementBuffer.append("STATUS").append(" = ? ");
		statementBuffer.append("WHERE ").append("IDP_ID").append(" = ? ");
		statementBuffer.append("AND ").append("SP_SESSION_IDX").append(" = ? ");
		statementBuffer.append("AND ").append("SESSION_ID").append(" = ?");
		SQL_UPDATE_SP_SESSION = statementBuffer.toString();
		if(LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_UPDATE_SP_SESSION: {0}", new Object[] { SQL_UPDATE_SP_SESSION });
		}
	}

	// ##################################################################################################
	// implementation of the IMutableIdPSession and the IIdPSession interface
	// ##################################################################################################

	MutableIdPSession(SAML2Config samlConfig, IIdPService idpService, ISubject idpSubject, String id,
		HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		// Passes a null session alias, so commit() writes no alias and sets none on the
		// SessionManager.
		this(samlConfig, idpService, idpSubject, id, null, httpRequest, httpResponse);
	}

	/**
	 * Builds a brand-new session. Subject ID and client IP come from the arguments, the dates stay
	 * null until commit() fills them, and status starts as ACTIVE. Both lazy loads are marked done
	 * with null maps, because nothing exists in the database yet.
	 */
	MutableIdPSession(SAML2Config samlConfig, IIdPService idpService, ISubject idpSubject, String id, String sessionAlias,
		HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		init(samlConfig, idpService, true /* isNew */, httpRequest, httpResponse, id, idpSubject.getID(), httpRequest.getRemoteAddr(),
			null, null, null, SessionStatus.SESSION_STATUS_ACTIVE, null, sessionAlias, true /* authnCtxClassRefsLoaded */, null,
			true /* spSessionsLoaded */, null);
	}

	/**
	 * Rebuilds a session from stored values. isNew is false, so nothing is marked modified, and
	 * commit() would take the UPDATE path for the session row.
	 */
	MutableIdPSession(SAML2Config samlConfig, IIdPService idpService, String id, String subjectID, String clientIP, Date creationDate,
		Date modificationDate, Date expirationDate, SessionStatus status, Date lastAssertionDate, String sessionAlias,
		boolean authnCtxClassRefsLoaded, Map<String, AuthnContextClassRef> authnContexts,
		boolean spSessionsLoaded, Map<String, AbstractSPSession> spSessions) {

		// The maps passed in are copied into new HashMaps. This object removes and adds entries as
		// references and SP sessions move between states, and the copies keep those moves out of
		// the caller's maps.
		Map<String, AuthnContextClassRef> authnCtxCopy = authnContexts != null ?
			new HashMap<String, AuthnContextClassRef>(authnContexts) : null;
		Map<String, AbstractSPSession> spSessionsCopy = spSessions != null ? new HashMap<String, AbstractSPSession>(spSessions) : null;
		init(samlConfig, idpService, false /* isNew */, null, null, id, subjectID, clientIP, creationDate, modificationDate,
			expirationDate, status, lastAssertionDate, sessionAlias, authnCtxClassRefsLoaded, authnCtxCopy, spSessionsLoaded,
			spSessionsCopy);
	}

	/**
	 * Setup shared by both constructors. A new session starts with _attrsModified true, so its
	 * first commit() inserts the session row even if nothing else was changed.
	 */
	private void init(SAML2Config samlConfig, IIdPService idpService, boolean isNew,
		HttpServletRequest httpRequestForCDC, HttpServletResponse httpResponseForCDC, String id,
		String subjectID, String clientIP, Date creationDate, Date modificationDate, Date expirationDate, SessionStatus status,
		Date lastAssertionDate, String sessionAlias, boolean authnCtxClassRefsLoaded, Map<String, AuthnContextClassRef> authnContexts,
		boolean spSessionsLoaded, Map<String, AbstractSPSession> spSessions) {

		super.init(idpService, samlConfig, id, subjectID, clientIP, creationDate, modificationDate, expirationDate,
			lastAssertionDate, status, sessionAlias);

		// For a stored session, _attrsModified stays false until a setter or update method marks
		// it, so a commit() with no attribute change skips the session row entirely.
		_attrsModified = isNew;
		_existsInDB = !isNew;
		_isNew = isNew;
		_httpRequestForCDC = httpRequestForCDC;
		_httpResponseForCDC = httpResponseForCDC;

		_statusOriginal = status;
		_updateLastAssertionDateOnCommit = false;

		// A null map with the loaded flag set means no references. With the flag clear, the first
		// access loads them from the database.
		_authnCtxClassRefsLoaded = authnCtxClassRefsLoaded;
		_authnCtxClassRefsPersistent = authnContexts;

		_spSessionsLoaded = spSessionsLoaded;
		_spSessionsPersistent = spSessions;
	}

	// ##################################################################################################
	// implementation of holder methods which are inherited from AbstractIdPSession
	// ##################################################################################################

	@Override
	protected List<IAuthnContext> getAuthnContextClassRefs() throws IdPSessionMgmtException {

		if(LOC.beDebug()) {
			LOC.debugT("Collecting authentication context class references for session {0}.", new Object[] { _id });
		}

		// Stored references are loaded first, so the result for an existing session includes
		// database entries as well as pending ones.
		ensureAuthnCtxClassRefsLoaded();

		// count the entries of all collections first to size the result list
		int numberOfAuthnContexts = 0;
		// The three maps never share a key. addOrUpdateAuthnContextClassRef moves an entry from
		// persistent to updated, and adds a name to added only when it is in neither, so adding
		// the sizes counts each reference once.
		if(_authnCtxClassRefsPersistent != null) {
			numberOfAuthnContexts += _authnCtxClassRefsPersistent.size();
		}
		if(_authnCtxClassRefsAdded != null) {
			numberOfAuthnContexts += _authnCtxClassRefsAdded.size();
		}
		if(_authnCtxClassRefsUpdated != null) {
			numberOfAuthnContexts += _authnCtxClassRefsUpdated.size();
		}
		// Returns null rather than an empty list when there are no references, so callers must
		// handle null.
		if(numberOfAuthnContexts == 0) {
			return null;
		}

		// Order of the result: unchanged persistent entries first, then added, then updated ones.
		List<IAuthnContext> results = null;
		if(numberOfAuthnContexts > 0) {
			results = new ArrayList<IAuthnContext>(numberOfAuthnContexts);
			if(_authnCtxClassRefsPersistent != null) {
				if(LOC.beDebug()) {
					for(IAuthnContext authnContextClassRef : _authnCtxClassRefsPersistent.values()) {
						LOC.debugT("Found unmodified persistent authentication context class reference: {0}",
							new Object[] { authnContextClassRef.getName() });
					}
				}
				results.addAll(_authnCtxClassRefsPersistent.values());
			}
			if(_authnCtxClassRefsAdded != null) {
				if(LOC.beDebug()) {
					for(IAuthnContext authnContextClassRef : _authnCtxClassRefsAdded.values()) {
						LOC.debugT("Found added authentication context class reference: {0}",
							new Object[] { authnContextClassRef.getName() });
					}
				}
				results.addAll(_authnCtxClassRefsAdded.values());
			}
			if(_authnCtxClassRefsUpdated != null) {
				if(LOC.beDebug()) {
					for(IAuthnContext authnContextClassRef : _authnCtxClassRefsUpdated.values()) {
						LOC.debugT("Found updated authentication context class reference: {0}",
							new Object[] { authnContextClassRef.getName() });
					}
				}
				results.addAll(_authnCtxClassRefsUpdated.values());
			}
		}

		if(LOC.beDebug()) {
			LOC.debugT("Found {0} authentication context class reference(s) for session {1}.",
				new Object[] { Integer.valueOf(results != null ? results.size() : 0), _id });
		}

		return results;
	}

	@Override
	protected boolean hasAuthnCtxClassRef(String authnContextName) {

		if(LOC.beDebug()) {
			LOC.debugT("Checking whether session {0} has authentication context class reference {1}.",
				new Object[] { _id, authnContextName });
		}

		// Checks pending additions first and the persistent map second. It does not call
		// ensureAuthnCtxClassRefsLoaded.
		if(_authnCtxClassRefsAdded != null && _authnCtxClassRefsAdded.containsKey(authnContextName)) {
			if(LOC.beDebug()) {
				LOC.debugT("Found recently added authentication context class reference {0} in session {1}.",
					new Object[] { authnContextName, _id });
			}
			return true;
		}
		if(_authnCtxClassRefsPersistent != null && _authnCtxClassRefsPersistent.containsKey(authnContextName)) {
			if(LOC.beDebug()) {
				LOC.debugT("Found persistent authentication context class reference {0} in session {1}.",
					new Object[] { authnContextName, _id });
			}
			return true;
		}

		if(LOC.beDebug()) {
			LOC.debugT("Session {0} does not have authentication context class reference {1}.",
				new Object[] { _id, authnContextName });
		}

		return false;
	}

	// ##################################################################################################
	// implementation of the IIdPSession interface
	// ##################################################################################################

	public ISPSession getSPSession(String spName) throws IdPSessionMgmtException {

		if(LOC.beDebug()) {
			LOC.debugT("Trying to find SP session for SP {0} in session {1}.",
				new Object[] { spName, _id });
		}

		// Lookup order matters. A mutable copy from getMutableSPSession takes the place of the
		// persistent entry, so the potentially modified map is searched first, then new SP
		// sessions, and only then the persistent map.
		if(_spSessionsPotentiallyModified != null) {
			// use previously modified copy
			ISPSession spSession = _spSessionsPotentiallyModified.get(spName);
			if(spSession != null) {
				if(LOC.beDebug()) {
					LOC.debugT("Found SP session with SessionIndex {0} for SP {1} in mutable SP sessions of session {2}.",
						new Object[] { spSession.getSessionIndex(), spName, _id });
				}
				return spSession;
			}
		}

		if(_spSessionsAdded != null) {
			// maybe it has just been added to the session
			ISPSession spSession = _spSessionsAdded.get(spName);
			if(spSession != null) {
				if(LOC.beDebug()) {
					LOC.debugT("Found SP session with SessionIndex {0} for SP {1} in added SP sessions of session {2}.",
						new Object[] { spSession.getSessionIndex(), spName, _id });
				}
				return spSession;
			}
		}

		// Loading is put off until both pending maps miss, so a lookup for an SP already touched
		// in this session needs no database access.
		ensureSPSessionsLoaded();

		if(_spSessionsPersistent != null) {
			ISPSession spSession = _spSessionsPersistent.get(spName);
			if(spSession != null) {
				if(LOC.beDebug()) {
					LOC.debugT("Found SP session with SessionIndex {0} for SP {1} in unmodified persistent SP sessions of session {2}.",
						new Object[] { spSession.getSessionIndex(), spName, _id });
				}
				return spSession;
			}
		}

		// no session for this SP yet
		if(LOC.beDebug()) {
			LOC.debugT("No SP session found for SP {0} in session {1}.",
				new Object[] { spName, _id });
		}
		// Null means no SP session exists for this SP; addSPSession relies on this to reject
		// duplicates.
		return null;
	}

	public Collection<ISPSession> getAllSPSessions() throws IdPSessionMgmtException {

		if(LOC.beDebug()) {
			LOC.debugT("Collecting all SP sessions in session {0}.", new Object[] { _id });
		}

		// Persistent SP sessions are loaded before counting, so the sizing and the null check
		// include database entries.
		ensureSPSessionsLoaded();

		// getMutableSPSession removes an entry from the persistent map when it moves it, and
		// addSPSession refuses names already present. The three maps therefore share no keys, and
		// the sum is the true count.
		int numberOfSPSessions = getTotalNumberOfSPSessions();
		if(numberOfSPSessions == 0) {
			// session has no associated SP sessions
			// note that an empty collection is never returned from this API
			if(LOC.beDebug()) {
				LOC.debugT("Session {0} has no SP sessions.", new Object[] { _id });
			}
			return null;
		}

		Collection<ISPSession> results = new ArrayList<ISPSession>(numberOfSPSessions);
		// One raw iterator is reused across the three loops. It is used only when debug tracing is
		// on.
		Iterator<?> iterator;

		if(_spSessionsPersistent != null) {
			if(LOC.beDebug()) {
				for(iterator = _spSessionsPersistent.values().iterator(); iterator.hasNext();) {
					ISPSession spSession = (ISPSession) iterator.next();
					LOC.debugT("Found unmodified SP session {0} for SP {1} in session {2}.",
						new Object[] { spSession.getSessionIndex(), spSession.getSPName(), _id });
				}
			}
			// Result order: unmodified persistent, then mutable, then added SP sessions. The
			// returned list is a new ArrayList owned by the caller.
			results.addAll(_spSessionsPersistent.values());
		}

		if(_spSessionsPotentiallyModified != null) {
			if(LOC.beDebug()) {
				for(iterator = _spSessionsPotentiallyModified.values().iterator(); iterator.hasNext();) {
					ISPSession spSession = (MutableSPSession) iterator.next();
					LOC.debugT("Found mutable SP session {0} for SP {1} in session {2}.",
						new Object[] { spSession.getSessionIndex(), spSession.getSPName(), _id });
				}
			}
			results.addAll(_spSessionsPotentiallyModified.values());
		}

		if(_spSessionsAdded != null) {
			if(LOC.beDebug()) {
				for(iterator = _spSessionsAdded.values().iterator(); iterator.hasNext();) {
					ISPSession spSession = (MutableSPSession) iterator.next();
					LOC.debugT("Found added SP session {0} for SP {1} in session {2}.",
						new Object[] { spSession.getSessionIndex(), spSession.getSPName(), _id });
				}
			}
			results.addAll(_spSessionsAdded.values());
		}

		if(LOC.beDebug()) {
			LOC.debugT("Found {0} SP session(s) in session {1}.", new Object[] { Integer.valueOf(results.size()), _id });
		}

		return results;
	}

	public Collection<String> getAllSPsWithSessionStatus(SessionStatus status) throws IdPSessionMgmtException {

		if(LOC.beDebug()) {
			LOC.debugT("Collecting SP sessions with status \"{0}\" in session {1}.",
				new Object[] { SessionUtils.getStatusString(status), _id });
		}

		ensureSPSessionsLoaded();

		// Unlike getAllSPSessions, this returns an empty collection, not null, when no SP session
		// matches.
		Collection<String> results = new ArrayList<String>();
		Iterator<?> iterator;

		if(_spSessionsPersistent != null) {
			for(iterator = _spSessionsPersistent.values().iterator(); iterator.hasNext();) {
				ISPSession spSession = (ISPSession) iterator.next();
				// Statuses are compared by identity. For example, if two of three SP sessions hold
				// the requested status, the result contains those two SP names, one per matching
				// session.
				if(spSession.getStatus() == status) {
					if(LOC.beDebug()) {
						LOC.debugT("Found unmodified persistent SP session with SessionIndex {0} for SP {1} in session {2}.",
							new Object[] { spSession.getSessionIndex(), spSession.getSPName(), _id });
					}
					results.add(spSession.getSPName());
				}
			}
		}

		if(_spSessionsPotentiallyModified != null) {
			for(iterator = _spSessionsPotentiallyModified.values().iterator(); iterator.hasNext();) {
				ISPSession spSession = (MutableSPSession) iterator.next();
				if(spSession.getStatus() == status) {
					if(LOC.beDebug()) {
						LOC.debugT("Found mutable SP session with SessionIndex {0} for SP {1} in session {2}.",
							new Object[] { spSession.getSessionIndex(), spSession.getSPName(), _id });
					}
					results.add(spSession.getSPName());
				}
			}
		}

		if(_spSessionsAdded != null) {
			for(iterator = _spSessionsAdded.values().iterator(); iterator.hasNext();) {
				ISPSession spSession = (MutableSPSession) iterator.next();
				if(spSession.getStatus() == status) {
					if(LOC.beDebug()) {
						LOC.debugT("Found added SP session with SessionIndex {0} for SP {1} in session {2}.",
							new Object[] { spSession.getSessionIndex(), spSession.getSPName(), _id });
					}
					results.add(spSession.getSPName());
				}
			}
		}

		if(LOC.beDebug()) {
			LOC.debugT("Found {0} SP session(s) with status \"{1}\" for session {2}.",
				new Object[] { Integer.valueOf(results.size()), SessionUtils.getStatusString(status), _id });
		}

		return results;
	}

	/**
	 * The object is already mutable, so the same instance is returned, and changes made through
	 * either reference are shared.
	 */
	public IMutableIdPSession getMutableInstance() {
		return this;
	}

	public boolean isMutable() {
		return true;
	}

	/**
	 * Stays true after the first commit(), because commit() updates only _existsInDB.
	 */
	public boolean isNew() {
		return _isNew;
	}

	// ##################################################################################################
	// implementation of the IMutableIdPSession interface
	// ##################################################################################################

	public void setStatus(SessionStatus newStatus) {
		if(LOC.beDebug()) {
			LOC.debugT("Setting status of session {0} to \"{1}\".",
				new Object[] { _id, SessionUtils.getStatusString(newStatus) });
		}
		// just update the status and mark the session for an update of its status
		// _statusOriginal is required for rollback()
		if(_status == newStatus) {
			// no changes
			return;
		}

		// Setting the current status again returns early and leaves _attrsModified unchanged, so
		// no UPDATE follows. Setting the status back to its original value after a change still
		// leaves the flag set.
		_status = newStatus;
		_attrsModified = true;
	}

	public void updateLastAssertionDate() {
		// this method just marks the session for an update
		// the current date/time as the value for the 'last assertion date'
		// is not taken until the commit() method is called
		if(LOC.beDebug()) {
			LOC.debugT("Marking last assertion date of session {0} to be updated on commit().", new Object[] { _id });
		}
		_updateLastAssertionDateOnCommit = true;
		// Also marks the attributes as modified, because the last assertion date is written only
		// with the session row.
		_attrsModified = true;
	}

	public void updateModificationDate() {
		// just mark the session for an update which will automatically update
		// the modification date on commit()
		_attrsModified = true;
	}

	public ISPSession addSPSession(String spName, SAML2NameID subjectNameID) throws IdPSessionMgmtException {

		// getSPSession may load stored SP sessions, so a duplicate is found whether the existing
		// entry is persistent, mutable or just added.
		if(getSPSession(spName) != null) {
			throw new SessionMgmtExceptionImpl(LOC, "exc.sess.sp_session_already_exists",
				new Object[] { spName, _id });
		}

		if(LOC.beDebug()) {
			LOC.debugT("Adding new SP session with SP {0} to session {1}.",
				new Object[] { spName, _id });
		}

		// generate a Name ID for SP session when the caller didn't request an explicit one
		SAML2NameID subjectNameIDForSP = subjectNameID;
		if(subjectNameIDForSP == null) {
			// The generated transient ID is audited only if that audit event is enabled. The
			// details name the local IdP, the SP and the new ID, and the subject ID is passed as
			// the audited user.
			String transientNameID = IDGenerator.generateTransientNameID();
			// audit log when creating session specific transient name ID
			String EVENT_USERMAPPING_CREATE_TRANSIENT_NAME_ID = "USERMAPPING.CREATE.TRANSIENT_NAME_ID";
			if(SecurityAudit.isLogged(EVENT_USERMAPPING_CREATE_TRANSIENT_NAME_ID)) {
				Map<String, String> details = new HashMap<String, String>(3);
				details.put("local identity provider",
					_config.getLocalProvidersConfiguration().getLocalIdP().getName());
				details.put("service provider", spName);
				details.put("transient subject name ID", transientNameID);
				SecurityAudit.log(EVENT_USERMAPPING_CREATE_TRANSIENT_NAME_ID,
					getSubjectID(), details);
			}

			subjectNameIDForSP = SAML2DataFactory.getInstance().createSAML2NameID(transientNameID);
			// This URI is the SAML 2.0 transient name identifier format, so the SP gets an
			// identifier that belongs to this SP session only.
			subjectNameIDForSP.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");

			if(LOC.beDebug()) {
				LOC.debugT("Subject NameID for SP session with SP {0} is null for subject {1} in session {2}. Creating transient subject name ID.",
					new Object[] { spName, _subjectID, _id });
			}
		}

		if(LOC.beDebug()) {
			LOC.debugT("Using {0} (NameID format: {1}) as subject NameID for the new SP session with SP {2} in session {3}.",
				new Object[] { subjectNameIDForSP.getName(), subjectNameIDForSP.getFormat(), spName, _id });
		}

		// The new SP session holds a reference to this session and stays only in _spSessionsAdded
		// until commit() inserts it.
		MutableSPSession spSession = new MutableSPSession(_idpService, _config, this, spName, subjectNameIDForSP);
		if(_spSessionsAdded == null) {
			// The map is created lazily on the first add, so a session that never adds an SP keeps
			// this field null.
			_spSessionsAdded = new HashMap<String, MutableSPSession>(1);
		}
		_spSessionsAdded.put(spName, spSession);

		return spSession;
	}

	public IMutableSPSession getMutableSPSession(String spName) throws IdPSessionMgmtException {

		if(LOC.beDebug()) {
			LOC.debugT("Requested to provide mutable SP session for SP {0} in session {1}.",
				new Object[] { spName, _id });
		}

		// Repeated calls return the same mutable instance, so all changes for one SP collect on
		// one object.
		MutableSPSession mutableSpSession = _spSessionsPotentiallyModified != null ?
			_spSessionsPotentiallyModified.get(spName) : null;
		if(mutableSpSession != null) {
			// instance already available
			if(LOC.beDebug()) {
				LOC.debugT("Returning already existing mutable SP session for SP {0} in session {1}.",
					new Object[] { spName, _id });
			}
			return mutableSpSession;
		}

		mutableSpSession = _spSessionsAdded != null ? _spSessionsAdded.get(spName) : null;
		if(mutableSpSession != null) {
			// just newly added to the session
			if(LOC.beDebug()) {
				LOC.debugT("Returning SP session for SP {0} which has just been added to session {1}.",
					new Object[] { spName, _id });
			}
			return mutableSpSession;
		}

		ensureSPSessionsLoaded();
		AbstractSPSession readOnlySPSession = _spSessionsPersistent != null ? _spSessionsPersistent.get(spName) : null;
		if(readOnlySPSession != null) {
			// it has already been persisted
			if(readOnlySPSession instanceof MutableSPSession) {
				// this instance has not been modified at all
				if(LOC.beDebug()) {
					LOC.debugT("Reusing mutable SP session for SP {0} and session {1} which has not been modified after it has been persisted.",
						new Object[] { spName, _id });
				}
				// A MutableSPSession can sit in the persistent map after commit() moved it there.
				// It is reused as is and not recorded for rollback.
				mutableSpSession = (MutableSPSession) readOnlySPSession;
			} else {
				// create a modifiable copy of the existing instance
				if(LOC.beDebug()) {
					LOC.debugT("Creating new mutable SP session for SP {0} and session {1} based on existing read-only instance.",
						new Object[] { spName, _id });
				}
				// The read-only original goes into _spSessionsPersistentForRollback, so rollback()
				// can put it back in place of this copy.
				mutableSpSession = new MutableSPSession(_idpService, _config, this, readOnlySPSession);
				if(_spSessionsPersistentForRollback == null) {
					_spSessionsPersistentForRollback = new ArrayList<AbstractSPSession>(1);
				}
				_spSessionsPersistentForRollback.add(readOnlySPSession);
			}
			if(_spSessionsPotentiallyModified == null) {
				_spSessionsPotentiallyModified = new HashMap<String, MutableSPSession>(1);
			}
			// The mutable instance goes into the potentially modified map and its persistent entry
			// is removed next. This keeps each SP name in exactly one map, which both the counting
			// in getAllSPSessions and the lookup order in getSPSession depend on.
			_spSessionsPotentiallyModified.put(spName, mutableSpSession);
			// the SP session must be removed from _spSessionsPersistent,
			// because the mutable session is now in _spSessionsPotentiallyModified
			_spSessionsPersistent.remove(spName);
			return mutableSpSession;
		}

		// SP session does not exist
		if(LOC.beDebug()) {
			LOC.debugT("SP session for SP {0} and session {1} does not exist.",
				new Object[] { spName, _id });
		}
		// Null when no SP session exists. This method never creates one; callers use addSPSession
		// for that.
		return null;
	}

	public IAuthnContext addOrUpdateAuthnContextClassRef(String authnContextName) throws IdPSessionMgmtException {

		// A name that is already pending, as added or as updated, returns the pending object
		// unchanged. Two calls before commit() therefore write only one row.
		if(_authnCtxClassRefsAdded != null) {
			AuthnContextClassRef authnContext = _authnCtxClassRefsAdded.get(authnContextName);
			if(authnContext != null) {
				// just added, ignore the call
				if(LOC.beDebug()) {
					LOC.debugT("Ignoring request to add authentication context class reference {0} to session {1} "
						+ "because it has just been added and not persisted yet.",
						new Object[] { authnContextName, _id });
				}
				return authnContext;
			}
		}

		if(_authnCtxClassRefsUpdated != null) {
			AuthnContextClassRef authnContext = _authnCtxClassRefsUpdated.get(authnContextName);
			if(authnContext != null) {
				// just updated, ignore the call
				if(LOC.beDebug()) {
					LOC.debugT("Ignoring request to update authentication context class reference {0} in session {1} "
						+ "because it has just been updated and not persisted yet.",
						new Object[] { authnContextName, _id });
				}
				return authnContext;
			}
		}

		// Stored references are loaded only after both pending maps miss.
		ensureAuthnCtxClassRefsLoaded();

		if(_authnCtxClassRefsPersistent != null) {
			// remove() both tests for a stored entry and takes it out of the persistent map. The
			// entry then lives only in the updated map until commit() or rollback() puts it back.
			AuthnContextClassRef authnContext = _authnCtxClassRefsPersistent.remove(authnContextName);
			if(authnContext != null) {
				if(LOC.beDebug()) {
					LOC.debugT("Moving authentication context class reference {0} of session {1} "
						+ "from list of persistent entries to list of updated entries.",
						new Object[] { authnContextName, _id });
				}
				if(_authnCtxClassRefsUpdated == null) {
					_authnCtxClassRefsUpdated = new HashMap<String, AuthnContextClassRef>(1);
				}
				_authnCtxClassRefsUpdated.put(authnContextName, authnContext);
				return authnContext;
			}
		}

		if(LOC.beDebug()) {
			LOC.debugT("Adding new authentication context class reference {0} to session {1}.",
				new Object[] { authnContextName, _id });
		}

		if(_authnCtxClassRefsAdded == null) {
			_authnCtxClassRefsAdded = new HashMap<String, AuthnContextClassRef>(1);
		}
		// A name found nowhere becomes a new reference. For example, the first call for name X
		// adds it, and the commit inserts it with equal first and last dates. X is then
		// persistent, so the next call moves it to updated, and the next commit sets only
		// LAST_AUTHN_DATE.
		AuthnContextClassRef authnCtx = new AuthnContextClassRef(authnContextName);
		_authnCtxClassRefsAdded.put(authnCtx.getName(), authnCtx);

		return authnCtx;
	}

	public void commit() throws IdPSessionMgmtException {

		if(LOC.beDebug()) {
			LOC.debugT("Persisting modifications of session {0} (including authentication contexts and SP sessions).",
				new Object[] { _id });
		}

		// These IdP ID bytes key every row written below, tying all rows of this commit to the
		// configured local IdP.
		byte[] idpID = Util.getIdPIDForPersistence(_config);

		// in order to have the same date and time for all certain attributes,
		// the current date is queried once
		Date currentDate = new Date();

		// Expiration is the current time plus the global session lifetime; for example, a lifetime
		// of 1800 seconds at 10:00:00 gives 10:30:00. It is taken from a separate Calendar
		// reading, not from currentDate.
		int sessionTimeoutInSeconds = _config.getLocalProvidersConfiguration().getLocalIdP().getGlobalSessionLifetimeInSeconds();
		Calendar now = Calendar.getInstance();
		now.add(Calendar.SECOND, sessionTimeoutInSeconds);
		Date expirationDate = now.getTime();

		IDatabaseContext dbContext = null;
		PreparedStatement statement = null;
		Connection dbConnection;
		int argCounter;
		Timestamp currentDateSQL = new Timestamp(currentDate.getTime());
		Timestamp expirationDateSQL = new Timestamp(expirationDate.getTime());

		try {
			// All statements below run in the transaction opened here, and commitTransaction at
			// the end makes them visible together. An exception before that point leaves them
			// uncommitted for rollbackTransaction in the finally block.
			dbContext = _dbAccess.beginTransaction(false);
			dbConnection = dbContext.getConnection();

			//
			// INSERT OR UPDATE session attributes
			//

			if(_attrsModified) {
				// The stored last assertion date is written again when no update was requested,
				// so the UPDATE path keeps any earlier value.
				Timestamp lastAssertionDateSQL = _updateLastAssertionDateOnCommit ? currentDateSQL
					: (_lastAssertionDate != null ? new Timestamp(_lastAssertionDate.getTime()) : null);

				// A new session gets its first row, with creation and modification date both set
				// to currentDate. An existing session only has its changeable columns updated.
				if(!_existsInDB) {
					if(LOC.beDebug()) {
						LOC.debugT("Inserting session {0} because it has not been persisted before.", new Object[] { _id });
					}
					// insert the session for the first time
					statement = dbConnection.prepareStatement(SQL_INSERT_SESSION);

					// argCounter walks the placeholders from 1 in the exact column order of
					// SQL_INSERT_SESSION, so any reordering there needs the same reordering here.
					argCounter = 1;
					statement.setBytes(argCounter++, idpID);
					statement.setString(argCounter++, _id);
					statement.setString(argCounter++, _subjectID);
					statement.setString(argCounter++, _clientIP);
					statement.setTimestamp(argCounter++, currentDateSQL);
					statement.setTimestamp(argCounter++, currentDateSQL);
					statement.setTimestamp(argCounter++, expirationDateSQL);
					statement.setShort(argCounter++, SessionUtils.mapStatus(_status));
					statement.setTimestamp(argCounter++, lastAssertionDateSQL);
					statement.setString(argCounter++, _sessionAlias);
				} else {
					// get write lock on IdP session
					dbContext.getWriteLock(_id);

					if(LOC.beDebug()) {
						LOC.debugT("Updating attributes of session {0}.", new Object[] { _id });
					}
					// update session which already exists in DB
					statement = dbConnection.prepareStatement(SQL_UPDATE_SESSION);
					// Binds in the order of SQL_UPDATE_SESSION: the four SET values first, then
					// the two WHERE keys. The write lock taken just above is requested only on
					// this update path.
					argCounter = 1;
					statement.setTimestamp(argCounter++, currentDateSQL);
					statement.setTimestamp(argCounter++, expirationDateSQL);
					statement.setShort(argCounter++, SessionUtils.mapStatus(_status));
					statement.setTimestamp(argCounter++, lastAssertionDateSQL);
					statement.setBytes(argCounter++, idpID);
					statement.setString(argCounter++, _id);
				}

				// The statement is closed and set to null right away, so the finally block does
				// not close it again and the variable can be reused by the next step.
				statement.executeUpdate();
				statement.close();
				statement = null;
			}

			//
			// INSERT new authentication context class references
			//

			if(_authnCtxClassRefsAdded != null && !_authnCtxClassRefsAdded.isEmpty()) {
				// several insert statements can be batched together
				statement = dbConnection.prepareStatement(SQL_INSERT_AUTH_CTX_CLASS_REF);

				// Each added reference becomes one batch entry, and FIRST_AUTHN_DATE and
				// LAST_AUTHN_DATE both take currentDate.
				for(Iterator iterator = _authnCtxClassRefsAdded.values().iterator(); iterator.hasNext();) {
					IAuthnContext authnCtx = (IAuthnContext) iterator.next();
					if(LOC.beDebug()) {
						LOC.debugT("Inserting authentication context class reference {0} for session {1}",
							new Object[] { authnCtx.getName(), _id });
					}

					argCounter = 1;
					statement.setBytes(argCounter++, idpID);
					statement.setString(argCounter++, _id);
					// This SHA hash of the name must be computed the same way as in the update
					// below, because the update finds the row by it.
					statement.setBytes(argCounter++, Util.getSHAHash(authnCtx.getName()));
					statement.setString(argCounter++, authnCtx.getName());
					statement.setTimestamp(argCounter++, currentDateSQL);
					statement.setTimestamp(argCounter++, currentDateSQL);
					statement.addBatch();
				}
				statement.executeBatch();
				statement.close();
				statement = null;
			}

			//
			// UPDATE existing authentication context class references
			//

			if(_authnCtxClassRefsUpdated != null && !_authnCtxClassRefsUpdated.isEmpty()) {
				// several update statements can be batched together
				statement = dbConnection.prepareStatement(SQL_UPDATE_AUTH_CTX_CLASS_REF);

				for(Iterator iterator = _authnCtxClassRefsUpdated.values().iterator(); iterator.hasNext();) {
					IAuthnContext authnCtx = (IAuthnContext) iterator.next();
					if(LOC.beDebug()) {
						LOC.debugT("Updating authentication context class reference {0} for session {1}",
							new Object[] { authnCtx.getName(), _id });
					}

					argCounter = 1;
					// Only the last authentication date changes; the row is matched by IdP ID,
					// session ID and the SHA hash of the name.
					statement.setTimestamp(argCounter++, currentDateSQL);
					statement.setBytes(argCounter++, idpID);
					statement.setString(argCounter++, _id);
					statement.setBytes(argCounter++, Util.getSHAHash(authnCtx.getName()));
					statement.addBatch();
				}
				statement.executeBatch();
				statement.close();
				statement = null;
			}

			//
			// INSERT new SP sessions
			//

			if(_spSessionsAdded != null && !_spSessionsAdded.isEmpty()) {
				// several insert statements can be batched together
				statement = dbConnection.prepareStatement(SQL_INSERT_SP_SESSION);

				for(Iterator iterator = _spSessionsAdded.values().iterator(); iterator.hasNext();) {
					MutableSPSession spSession = (MutableSPSession) iterator.next();
					if(LOC.beDebug()) {
						LOC.debugT("Inserting SP session with SessionIndex {0} for SP {1} and session {2}.",
							new Object[] { spSession.getSessionIndex(), spSession.getSPName(), _id });
					}

					// The name ID of an added SP session is never null, because addSPSession
					// generates a transient one when the caller gives none.
					SAML2NameID subjectNameID = spSession.getSubjectNameIDInternal();

					argCounter = 1;
					statement.setBytes(argCounter++, idpID);
					statement.setString(argCounter++, spSession.getSessionIndex());
					statement.setString(argCounter++, _id);
					// The SP name is stored as a CRC hash next to the plain name. Creation and
					// modification date both take currentDate.
					statement.setLong(argCounter++, Util.getCRCHash(spSession.getSPName()));
					statement.setString(argCounter++, spSession.getSPName());
					statement.setString(argCounter++, subjectNameID.getFormat());
					statement.setString(argCounter++, subjectNameID.getName());
					statement.setTimestamp(argCounter++, currentDateSQL);
					statement.setTimestamp(argCounter++, currentDateSQL);
					statement.setShort(argCounter++, SessionUtils.mapStatus(spSession.getStatus()));
					statement.addBatch();
				}
				statement.executeBatch();
				statement.close();
				statement = null;
			}

			//
			// UPDATE existing SP sessions
			//

			if(_spSessionsPotentiallyModified != null && !_spSessionsPotentiallyModified.isEmpty()) {
				// several update statements can be batched together
				statement = dbConnection.prepareStatement(SQL_UPDATE_SP_SESSION);

				for(Iterator iterator = _spSessionsPotentiallyModified.values().iterator(); iterator.hasNext();) {
					MutableSPSession spSession = (MutableSPSession) iterator.next();
					// Only SP sessions whose hasBeenModified() is true are added to the batch.
					// Unmodified ones still move to the persistent map after the database work.
					if(spSession.hasBeenModified()) {
						if(LOC.beDebug()) {
							LOC.debugT("Updating SP session with SessionIndex {0} for SP {1} and session {2}.",
								new Object[] { spSession.getSessionIndex(), spSession.getSPName(), _id });
						}

						SAML2NameID subjectNameID = spSession.getSubjectNameIDInternal();
						argCounter = 1;
						statement.setString(argCounter++, subjectNameID.getFormat());
						statement.setString(argCounter++, subjectNameID.getName());
						statement.setTimestamp(argCounter++, currentDateSQL);
						statement.setShort(argCounter++, SessionUtils.mapStatus(spSession.getStatus()));
						statement.setBytes(argCounter++, idpID);
						statement.setString(argCounter++, spSession.getSessionIndex());
						statement.setString(argCounter++, _id);

						statement.addBatch();
					} else {
						if(LOC.beDebug()) {
							LOC.debugT("Skipping update of mutable SP session with SessionIndex {0} for SP {1} and session {2} "
								+ "because it has not been modified.", new Object[] { spSession.getSessionIndex(),
									spSession.getSPName(), _id });
						}
					}
				}
				statement.executeBatch();
				statement.close();
				statement = null;
			}

			//
			// IF THIS SESSION HAS BEEN NEWLY CREATED
			//

			if(!_existsInDB) {

				// This block runs only while the session has never been written. It sets the alias
				// on the current client context and, if configured, writes the common domain
				// cookie.
				if(_sessionAlias != null) {
					// set the session alias on client side by setting it
					// at the SessionManager for the current client context
					SessionManager.getInstance().setSessionAlias(_sessionAlias);
					// Unlike the other messages, this debugT call is not guarded by beDebug(), so
					// its argument array is built on every such commit.
					LOC.debugT("Associated new IdP session {0} for subject {1} with the current client context by "
						+ "setting the IdP session alias {2} as alias for the client context.",
						new Object[] { _id, _subjectID, _sessionAlias });
				}

				SAML2LocalIdP idp = _config.getLocalProvidersConfiguration().getLocalIdP();
				// The cookie entry uses the request and response saved by the constructor. CDC
				// domain, relaxation level and max age come from the local IdP configuration.
				if(idp.isToUseInternalIdPDiscoveryWriteService()) {
					// add the current IdP to the common domain cookie
					CDCWritingService cdcWriter = SAML2ServicesManager.getInstance().createCDCWriter(idp.getName());
					cdcWriter.setDomainRelaxationLevel(idp.getCDCDomainRelaxationLevel());
					cdcWriter.setCommonDomainName(idp.getCDCDomain());
					cdcWriter.setMaxAge(idp.getCDCMaxAge());
					cdcWriter.addProvider(_httpRequestForCDC, _httpResponseForCDC);
				}
				// Cleared whether or not the cookie was written, so the servlet objects are not
				// held beyond this commit.
				_httpRequestForCDC = null;
				_httpResponseForCDC = null;
			}

			//
			// ADJUST INTERNAL STATE
			//

			if(LOC.beDebug()) {
				LOC.debugT("Adjusting internal state of session and related objects according to their successful persistence.");
			}

			// With _existsInDB true, later commits take the UPDATE path. _creationDate is set only
			// while still null, which holds only for a new session before its first commit.
			_existsInDB = true;
			if(_creationDate == null) {
				_creationDate = currentDate;
			}
			_modificationDate = currentDate;
			_expirationDate = expirationDate;
			// Mirrors the value written to LAST_ASSERTION, so the in-memory date matches the row.
			if(_updateLastAssertionDateOnCommit) {
				_lastAssertionDate = currentDate;
			}
			_attrsModified = false;

			if(_authnCtxClassRefsAdded != null && !_authnCtxClassRefsAdded.isEmpty()) {
				AuthnContextClassRef authnCtxClassRef;
				// The update clause of this for loop calls notifyPersisted on the element the body
				// just fetched, so each added reference is notified once with currentDate.
				for(Iterator iterator = _authnCtxClassRefsAdded.values().iterator(); iterator.hasNext(); authnCtxClassRef
					.notifyPersisted(currentDate))
				{
					authnCtxClassRef = (AuthnContextClassRef) iterator.next();
				}

				// If nothing was persistent before, the added map itself becomes the persistent
				// map; otherwise its entries are merged in. The added map is dropped either way.
				if(_authnCtxClassRefsPersistent == null) {
					_authnCtxClassRefsPersistent = _authnCtxClassRefsAdded;
				} else {
					_authnCtxClassRefsPersistent.putAll(_authnCtxClassRefsAdded);
				}
				_authnCtxClassRefsAdded = null;
			}

			if(_authnCtxClassRefsUpdated != null && !_authnCtxClassRefsUpdated.isEmpty()) {
				AuthnContextClassRef authnCtxClassRef;
				for(Iterator iterator = _authnCtxClassRefsUpdated.values().iterator(); iterator.hasNext(); authnCtxClassRef
					.notifyPersisted(currentDate))
				{
					authnCtxClassRef = (AuthnContextClassRef) iterator.next();
				}

				// Updated references go back into the persistent map they were removed from, using
				// the same pattern as the added ones.
				if(_authnCtxClassRefsPersistent == null) {
					_authnCtxClassRefsPersistent = _authnCtxClassRefsUpdated;
				} else {
					_authnCtxClassRefsPersistent.putAll(_authnCtxClassRefsUpdated);
				}
				_authnCtxClassRefsUpdated = null;
			}

			// Counts pending SP sessions to size a new persistent map; for example, two added and
			// one modified give a map of capacity 3.
			int numberOfSPSessionsToMove = _spSessionsAdded != null ? _spSessionsAdded.size() : 0;
			numberOfSPSessionsToMove += _spSessionsPotentiallyModified != null ? _spSessionsPotentiallyModified.size() : 0;
			if(numberOfSPSessionsToMove > 0) {

				if(_spSessionsPersistent == null) {
					_spSessionsPersistent = new HashMap<String, AbstractSPSession>(numberOfSPSessionsToMove);
				}

				if(_spSessionsAdded != null) {
					for(Iterator iterator = _spSessionsAdded.values().iterator(); iterator.hasNext();) {
						MutableSPSession spSession = (MutableSPSession) iterator.next();
						// Added and mutable SP sessions are both notified and stored in the
						// persistent map. Later reads and getMutableSPSession then get the mutable
						// instance back.
						spSession.notifyPersisted(currentDate);
						_spSessionsPersistent.put(spSession.getSPName(), spSession);
					}
					_spSessionsAdded = null;
				}

				if(_spSessionsPotentiallyModified != null) {
					for(Iterator iterator = _spSessionsPotentiallyModified.values().iterator(); iterator.hasNext();) {
						MutableSPSession spSession = (MutableSPSession) iterator.next();
						spSession.notifyPersisted(currentDate);
						_spSessionsPersistent.put(spSession.getSPName(), spSession);
					}
					_spSessionsPotentiallyModified = null;
				}
			}
			// The read-only originals are no longer needed once their mutable replacements sit in
			// the persistent map.
			_spSessionsPersistentForRollback = null;

			//
			// COMMIT TRANSACTION
			//

			if(LOC.beDebug()) {
				LOC.debugT("Committing all database changes related to session {0}.", new Object[] { _id });
			}

			// create an immutable IdP session object from the persisted state of this session
			IIdPSession session;
			// Built from the persistent maps after the pending ones have been folded in, so the
			// cached session reflects everything this commit wrote.
			session = new IdPSession(_config, _idpService, _id, _subjectID, _clientIP, _creationDate,
				_modificationDate, _expirationDate, _status, _lastAssertionDate, _sessionAlias,
				_authnCtxClassRefsPersistent, _spSessionsPersistent);

			// add it as cache entry
			dbContext.putCacheEntry("SEC-SAML2-IdP-Sessions", _id, session);

			_dbAccess.commitTransaction(dbContext);

		} catch(IdPPersistenceException idpPEx) {
			// Persistence, locking, SAML2 and SQL failures all surface as a
			// SessionMgmtExceptionImpl with message key exc.sess.persist_session_data and the
			// session ID.
			throw new SessionMgmtExceptionImpl(LOC, "exc.sess.persist_session_data",
				new Object[] { _id }, idpPEx);
		} catch(IdPLockingException idpLEx) {
			throw new SessionMgmtExceptionImpl(LOC, "exc.sess.persist_session_data",
				new Object[] { _id }, idpLEx);
		} catch(SAML2Exception saml2Ex) {
			throw new SessionMgmtExceptionImpl(LOC, "exc.sess.persist_session_data",
				new Object[] { _id }, saml2Ex);
		} catch(SQLException sqlEx) {
			throw new SessionMgmtExceptionImpl(LOC, "exc.sess.persist_session_data",
				new Object[] { _id }, sqlEx);
		} finally {
			// The nested finally blocks make rollbackTransaction on dbContext run even when
			// closing a leftover statement throws.
			try {
				if(statement != null) {
					try {
						statement.close();
					} catch(SQLException sqlEx) {
						throw new SessionMgmtExceptionImpl(LOC, "exc.gen.persistence.error_in_close", sqlEx);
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

	public void rollback() {

		if(LOC.beDebug()) {
			LOC.debugT("Rolling back all changes applied to session {0} and related objects.", new Object[] { _id });
		}

		// Status returns to _statusOriginal, the value set at construction.
		_status = _statusOriginal;
		// undo any modifications which have been done
		_updateLastAssertionDateOnCommit = false;
		_attrsModified = false;
		// Added references are dropped. Updated ones go back into the persistent map they were
		// taken from.
		_authnCtxClassRefsAdded = null;
		if(_authnCtxClassRefsUpdated != null) {
			_authnCtxClassRefsPersistent.putAll(_authnCtxClassRefsUpdated);
		}
		_authnCtxClassRefsUpdated = null;

		// SP sessions that were already mutable when fetched are put back into the persistent
		// map; read-only originals then replace their mutable copies.
		if(_spSessionsPotentiallyModified != null) {
			_spSessionsPersistent.putAll(_spSessionsPotentiallyModified);
		}
		if(_spSessionsPersistentForRollback != null) {
			for(Iterator iterator = _spSessionsPersistentForRollback.iterator(); iterator.hasNext();) {
				AbstractSPSession spSession = (AbstractSPSession) iterator.next();
				_spSessionsPersistent.put(spSession.getSPName(), spSession);
			}
		}
		// Added SP sessions are discarded, and every SP name that remains now sits only in the
		// persistent map.
		_spSessionsPotentiallyModified = null;
		_spSessionsAdded = null;
	}

	/**
	 * Runs the database load at most once per instance, and never for a new session, whose
	 * references are all in memory.
	 */
	private void ensureAuthnCtxClassRefsLoaded() throws IdPSessionMgmtException {

		if(!_authnCtxClassRefsLoaded && !_isNew) {
			_authnCtxClassRefsPersistent = loadAuthnContextClassRefs();
			_authnCtxClassRefsLoaded = true;
		}
	}

	/**
	 * Same guard for SP sessions: the inherited loadSPSessions result replaces the persistent map
	 * once, and never for a new session.
	 */
	private void ensureSPSessionsLoaded() throws IdPSessionMgmtException {

		if(!_spSessionsLoaded && !_isNew) {
			_spSessionsPersistent = loadSPSessions();
			_spSessionsLoaded = true;
		}
	}

	/**
	 * Adds up the three SP session maps, which share no keys. It is used to size the result of
	 * getAllSPSessions and to return null from it when the total is 0.
	 */
	private int getTotalNumberOfSPSessions() {

		int numberOfSPSessions = 0;
		if(_spSessionsPersistent != null) {
			numberOfSPSessions += _spSessionsPersistent.size();
		}
		if(_spSessionsPotentiallyModified != null) {
			numberOfSPSessions += _spSessionsPotentiallyModified.size();
		}
		if(_spSessionsAdded != null) {
			numberOfSPSessions += _spSessionsAdded.size();
		}

		return numberOfSPSessions;
	}

	/**
	 * Diagnostic text. It shows whether the status differs from the one at construction and, for
	 * each map, its keys or "none", with "not loaded" when lazy loading has not run yet.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("Mutable session \"").append(_id).append("\" for subject ").append(_subjectID);
		builder.append(", session alias \"").append(_sessionAlias);
		builder.append(", current status \"").append(SessionUtils.getStatusString(_status)).append("\"");
		if(_status != _statusOriginal) {
			builder.append(" (previously \"").append(SessionUtils.getStatusString(_statusOriginal)).append("\")");
		} else {
			builder.append(" (not modified)");
		}
		builder.append(", created at ").append(_creationDate).append(" for client ").append(_clientIP);
		builder.append(", last modified at ").append(_modificationDate).append(", expires at ").append(_expirationDate);
		builder.append(", last assertion issued at ").append(_lastAssertionDate).append('\n');

		builder.append("Existing authentication context class references: ");
		if(_authnCtxClassRefsLoaded) {
			builder.append(_authnCtxClassRefsPersistent != null ? (Object) _authnCtxClassRefsPersistent.keySet() : "none");
		} else {
			builder.append("not loaded");
		}
		builder.append("\nAdded authentication context class references (not persisted yet): ")
			.append(_authnCtxClassRefsAdded != null ? (Object) _authnCtxClassRefsAdded.keySet() : "none");

		builder.append("\nExisting unmodified SP sessions: ");
		if(_spSessionsLoaded) {
			builder.append(_spSessionsPersistent != null ? (Object) _spSessionsPersistent.keySet() : "none");
		} else {
			builder.append("not loaded");
		}
		builder.append("\nExisting potentially modified SP sessions: ")
			.append(_spSessionsPotentiallyModified != null ? (Object) _spSessionsPotentiallyModified.keySet() : "none")
			.append("\nAdded SP sessions: ").append(_spSessionsAdded != null ? (Object) _spSessionsAdded.keySet() : "none");

		return builder.toString();
	}
}
