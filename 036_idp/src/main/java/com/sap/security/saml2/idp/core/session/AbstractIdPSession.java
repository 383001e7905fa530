/*
 * Base implementation of an IdP session that keeps the session's ID, alias, subject, client
 * address, dates and status in fields and reads related rows from a relational store over JDBC.
 * Subclasses fill the fields through init and supply the two abstract authentication-context
 * methods; the shared checks here (requested context class refs, latest authentication date,
 * active SP session) are built on top of those two methods. The two load methods each begin a
 * transaction, take a read lock on the session ID and run a SELECT bound to the IdP ID and the
 * session ID. They turn the rows into maps keyed by name. Static count methods run COUNT queries
 * for the default IdP's active sessions and need no session instance.
 */
package com.sap.security.saml2.idp.core.session;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.IdPServiceAccessor;
import com.sap.security.saml2.idp.api.locking.IdPLockingException;
import com.sap.security.saml2.idp.api.persistence.IDatabaseAccess;
import com.sap.security.saml2.idp.api.persistence.IDatabaseContext;
import com.sap.security.saml2.idp.api.persistence.IdPPersistenceException;
import com.sap.security.saml2.idp.api.session.IAuthnContext;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.ISPSession;
import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;
import com.sap.security.saml2.idp.api.session.SessionStatus;
import com.sap.security.saml2.idp.core.util.Util;
import com.sap.tc.logging.Location;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no persistent state of its own beyond the fields set by init. Identity for equals and
 * hashCode is the session ID alone, so two objects with the same ID but different dates or status
 * compare equal.
 */
abstract public class AbstractIdPSession implements IIdPSession {
    /**
     * Shared logger for every session instance and for the static initializer that prepares the
     * SQL text.
     */
    private final static Location LOC = Location.getLocation(AbstractIdPSession.class);

    /**
     * Table and column names of the IdP session table; the count query for IdP sessions is
     * assembled from TABLE, COLUMN_STATUS and COLUMN_IDP.
     */
    protected final static String TABLE = "IDP_SESSIONS";
    protected final static String COLUMN_IDP = "IDP_ID";
    protected final static String COLUMN_SESSION_ID = "SESSION_ID";
    protected final static String COLUMN_SUBJECT_ID = "SUBJECT_ID";
    protected final static String COLUMN_CLIENT_IP = "CLIENT_IP";
    protected final static String COLUMN_CREATION_DATE = "CREATION_DATE";
    protected final static String COLUMN_MODIFICATION_DATE = "MODIFICATION_DATE";
    protected final static String COLUMN_EXPIRATION_DATE = "EXPIRATION_DATE";
    protected final static String COLUMN_STATUS = "STATUS";
    protected final static String COLUMN_LAST_ASSERTION_DATE = "LAST_ASSERTION";
    protected final static String COLUMN_SESSION_ALIAS = "SESSION_ALIAS";

    /**
     * Set by init; _dbAccess is taken from this service at that point, so both must be in place
     * before any load method runs.
     */
    protected IIdPService _idpService;
    protected IDatabaseAccess _dbAccess;

    /**
     * Supplies the IdP ID used in every per-session query and the global session lifetime used by
     * getNotOnOrAfter.
     */
    protected SAML2Config _config;

    protected String _id;
    protected String _sessionAlias;
    protected String _subjectID;
    protected String _clientIP;

    protected Date _creationDate;
    protected Date _modificationDate;
    protected Date _expirationDate;
    protected Date _lastAssertionDate;

    protected SessionStatus _status;

    /**
     * The constructor sets nothing, so a subclass must call this before any other method; until
     * then every field is null. idpService must be non-null, because its database access is
     * fetched here, and _id must be non-null for equals and hashCode to work.
     */
    protected void init(IIdPService idpService,
                        SAML2Config config,
                        String id,
                        String subjectID,
                        String clientIP,
                        Date creationDate,
                        Date modificationDate,
                        Date expirationDate,
                        Date lastAssertionDate,
                        SessionStatus status,
                        String sessionAlias) {
        this._idpService = idpService;
        this._config = config;
        this._dbAccess = idpService.getDatabaseAccess();
        this._id = id;
        this._subjectID = subjectID;
        this._clientIP = clientIP;
        this._creationDate = creationDate;
        this._modificationDate = modificationDate;
        this._expirationDate = expirationDate;
        this._lastAssertionDate = lastAssertionDate;
        this._status = status;
        this._sessionAlias = sessionAlias;
    }

    /**
     * Protected default constructor.
     */
    protected AbstractIdPSession() { }

    @Override
    public String getID() {
        return _id;
    }
    
    @Override
    public String getSessionAlias() {
    	return _sessionAlias;
    }

    @Override
    public String getSubjectID() {
        return _subjectID;
    }

    @Override
    public String getClientIPAddress() {
        return _clientIP;
    }

    @Override
    public Date getCreationDate() {
        return _creationDate;
    }

    @Override
    public Date getModificationDate() {
        return _modificationDate;
    }

    @Override
    public Date getExpirationDate() {
        return _expirationDate;
    }

    @Override
    public Date getLastAssertionDate() {
        return _lastAssertionDate;
    }
    
    /**
     * The result is derived each time the method is called rather than stored, so a change to the
     * configured lifetime affects sessions that already exist. The base date is the last assertion
     * date if set, otherwise the modification date; with neither set, the result is null.
     */
    @Override
    public Date getNotOnOrAfter() {
    	Date baseDate;
    	if (_lastAssertionDate != null) {
    		baseDate = _lastAssertionDate;
    	}
    	else if (_modificationDate != null) {
    		baseDate = _modificationDate;
    	}
    	else {
    		return null;
    	}
    	
    	// Calculate not on or after date from the base date and the configured session lifetime.
    	Date notOnOrAfter = new Date( baseDate.getTime() +
				(_config.getLocalProvidersConfiguration().getLocalIdP().getGlobalSessionLifetimeInSeconds() * 1000) );
    	
    	if (LOC.beDebug()) {
    		LOC.debugT("Current NotOnOrAfter date for session {0} is {1} (calculated on the fly when required, based on the currently configured session lifetime).",
                    new Object[] { _id, notOnOrAfter });
    	}
    	return notOnOrAfter;
    }

    @Override
    public SessionStatus getStatus() {
        return _status;
    }

    /**
     * Returns true only when an SP session exists for spName and its status is exactly ACTIVE; an
     * SP session that exists with any other status gives false, the same as no SP session at all.
     */
    @Override
    public boolean existsActiveSPSession(String spName) throws IdPSessionMgmtException {
        if (LOC.beDebug()) {
            LOC.debugT("Checking whether session {0} has an active SP session for SP {1}.", new Object[] { _id, spName });
        }
        // Relies on the IIdPSession lookup by SP name implemented elsewhere; a null result means
        // this session never served that SP.
        ISPSession spSession = getSPSession(spName);
        if (spSession != null) {
            if(LOC.beDebug()) {
                LOC.debugT("Found active SP session {0} for SP {1} in session {2}.",
                        new Object[] { spSession.getSessionIndex(), spName, _id });
            }
            return spSession.getStatus() == SessionStatus.SESSION_STATUS_ACTIVE;
        }
        else {
            if (LOC.beDebug()) {
                LOC.debugT("No active SP session found for SP {0} in session {1}.", new Object[] { spName, _id });
            }
            return false;
        }
    }

    /**
     * Returns the subclass's list unchanged, typed as a Collection.
     */
    @Override
    public Collection<IAuthnContext> getAuthnContexts() throws IdPSessionMgmtException  {

        return getAuthnContextClassRefs();
    }

    /**
     * True as soon as any one of the names is present; names are tested in iteration order through
     * hasAuthnCtxClassRef, one call per name until a hit. An empty collection gives false, and a
     * null one cannot be iterated.
     */
    @Override
    public boolean hasAuthnContext(Collection<String> names) throws IdPSessionMgmtException {
        if(LOC.beDebug()) {
            // This debug line calls getAuthnContexts, so turning debug on adds one extra read of
            // the contexts.
            LOC.debugT("Authentication contexts available in the session: {0}", new Object[] { getAuthnContexts() });
            LOC.debugT("Checking whether any of the following authentication context class references is already available in session {0}: {1}",
                    new Object[] { _id, names });
        }

        for(String currentName : names) {
            if(hasAuthnCtxClassRef(currentName)) {
                if(LOC.beDebug()) {
                    LOC.debugT("Found requested authentication context class reference {0} in session {1}.",
                            new Object[] { currentName, _id });
                }
                return true;
            }
        }

        if(LOC.beDebug()) {
            LOC.debugT("None of the requested authentication contexts class references are available in session {0}", new Object[] { _id });
        }
        return false;
    }
    
    /**
     * Returns the creation date of the context that sorts last under
     * AuthnCtxCreationTimeComparator, or null when the session has no contexts.
     */
    @Override
    public Date getLastAuthnContextDate() throws IdPSessionMgmtException {
        
        if(LOC.beDebug()) {
            LOC.debugT("Determining last authentication context date for session {0}.", new Object[] { _id });
        }
        
        List<IAuthnContext> authnContextClassRefs = getAuthnContextClassRefs();
        if(LOC.beDebug()) {
            LOC.debugT("Authentication context class references available in the session: {0}", new Object[] { authnContextClassRefs });
        }

        if(authnContextClassRefs != null && !authnContextClassRefs.isEmpty()) {
            // Sorts the list returned by the subclass in place, so the subclass must hand back a
            // list that can be reordered.
            Collections.sort(authnContextClassRefs, AuthnCtxCreationTimeComparator.getInstance());
            // After sorting, the last index holds the context the comparator ranks highest; with
            // three contexts that is index 2.
            IAuthnContext lastAuthnContextClassRef = authnContextClassRefs.get((authnContextClassRefs.size() - 1));
            if(LOC.beDebug()) {
                LOC.debugT("Found last authentication context class reference: {0}", 
                           new Object[] { lastAuthnContextClassRef });
            }
            return lastAuthnContextClassRef.getCreationDate();
        } 
        else {
            LOC.debugT("No last authentication context available.");
            return null;
        }
    }

    /**
     * The caller's list sets the priority, not the session's order. Example: requested [A, B]
     * against a session holding {B, A} returns A. A null or empty request list returns null
     * without touching the contexts.
     */
    @Override
    public String getFirstMatchingAuthnContextClassRef(List<String> requestedAuthnCtxClassRefNames) throws IdPSessionMgmtException {
        if(LOC.beDebug()) {
            LOC.debugT("Determining first matching authentication context class reference for session {0}.", new Object[] { _id });
        }

        if(requestedAuthnCtxClassRefNames == null || requestedAuthnCtxClassRefNames.isEmpty()) {
            if(LOC.beDebug()) {
                LOC.debugT("No authentication context class reference provided therefore returning null.", new Object[] { });
            }
            return null;
        }

        List<IAuthnContext> authnContextClassRefs = getAuthnContextClassRefs();
        if(LOC.beDebug()) {
            LOC.debugT("Authentication context class references available in the session: {0}", new Object[] { authnContextClassRefs });
        }

        if(authnContextClassRefs != null && !authnContextClassRefs.isEmpty()) {
            // The session's context names go into a set so each requested name is a single
            // membership test; duplicate names collapse to one entry.
            Set<String> authnCtxClassRefNames = new HashSet<>(authnContextClassRefs.size());
            for(IAuthnContext ctx : authnContextClassRefs) {
                authnCtxClassRefNames.add(ctx.getName());
            }
            for(String authnClassRef : requestedAuthnCtxClassRefNames) {
                if(authnCtxClassRefNames.contains(authnClassRef)) {
                    if(LOC.beDebug()) {
                        LOC.debugT("Found authentication context class reference provided in list and available in the session: {0}",
                                new Object[] { authnClassRef });
                    }
                    return authnClassRef;
                }
            }

            if(LOC.beDebug()) {
                LOC.debugT("No authentication context class reference available in the session matches any of those provided in list: {0}",
                        new Object[] { requestedAuthnCtxClassRefNames });
            }
            return null;
        }
        else {
            LOC.debugT("No first authentication context available.");
            return null;
        }
    }

    /**
     * Supplies the session's authentication contexts to getAuthnContexts, getLastAuthnContextDate
     * and getFirstMatchingAuthnContextClassRef; it may return null or an empty list, and both are
     * treated as "no contexts".
     */
    abstract protected List<IAuthnContext> getAuthnContextClassRefs() throws IdPSessionMgmtException;

    /**
     * Used by hasAuthnContext for one name at a time.
     */
    abstract protected boolean hasAuthnCtxClassRef(String authnCtxClassRefName) throws IdPSessionMgmtException;

    /**
     * Reads all authentication context class refs of this session and keys them by name. Returns
     * null, not an empty map, when no row matches, so callers must check for null. If two rows
     * share a name, the later row replaces the earlier one.
     */
    protected Map<String, AuthnContextClassRef> loadAuthnContextClassRefs() throws IdPSessionMgmtException {
        if (LOC.beDebug()) {
            LOC.debugT("Reading authentication context class references for session {0} from persistence.", new Object[] {
                    _id } );
        }
        // IdP ID in the byte form the tables store; it is bound first because the query's first
        // placeholder is IDP_ID.
        byte[] idpID = Util.getIdPIDForPersistence(_config);

        IDatabaseContext dbContext = null;
        PreparedStatement statement = null;
        ResultSet results = null;
        Map<String, AuthnContextClassRef> authnCtxs;
        try {
            // The read lock is taken on the session ID inside the transaction, before the query
            // runs, so the rows are read under that lock.
            dbContext = _dbAccess.beginTransaction(false);
            dbContext.getReadLock(_id);
            Connection dbConnection = dbContext.getConnection();

            statement = dbConnection.prepareStatement(SQL_SELECT_AUTHN_CTX_CLASS_REFS);
            int argCounter = 1;
            // Placeholder order must match SQL_SELECT_AUTHN_CTX_CLASS_REFS: IDP_ID at index 1,
            // then SESSION_ID at index 2.
            statement.setBytes(argCounter++, idpID);
            statement.setString(argCounter++, _id);

            results = statement.executeQuery();

            authnCtxs = null;
            // The map is created only when a first row exists, which is how the no-rows case
            // yields null; the do-while then consumes that first row before advancing.
            if (results.next()) {
                authnCtxs = new HashMap<>();
                do {
                    String name = results.getString("AUTHCTX_CLASS_REF");
                    Timestamp firstAuthnDate = results.getTimestamp("FIRST_AUTHN_DATE");
                    Timestamp lastAuthnDate = results.getTimestamp("LAST_AUTHN_DATE");

                    if (LOC.beDebug()) {
                        LOC.debugT("Found authentication context class reference {0}, created at {1}.", new Object[] {
                                name, firstAuthnDate });
                    }
                    AuthnContextClassRef authnCtx = new AuthnContextClassRef(name,
                                                                             firstAuthnDate,
                                                                             lastAuthnDate);
                    authnCtxs.put(name, authnCtx);
                } while (results.next());
            }
            if (LOC.beDebug()) {
                LOC.debugT("Found {0} authentication context class references.", new Object[] { (authnCtxs != null)
                        ? authnCtxs.size() : 0 });
            }

            // Closing and nulling results and statement here, before the commit, keeps the finally
            // block from closing them a second time on the normal path.
            results.close();
            results = null;

            statement.close();
            statement = null;

            _dbAccess.commitTransaction(dbContext);
        }
        catch (IdPPersistenceException e) {
            throw new SessionMgmtExceptionImpl(LOC, "exc.sess.read_authn_ctx_cl_refs", new Object[]{_id}, e);
        }
        catch (IdPLockingException e) {
            throw new SessionMgmtExceptionImpl(LOC, "exc.sess.read_authn_ctx_cl_refs", new Object[]{_id}, e);
        }
        catch (SQLException e) {
            throw new SessionMgmtExceptionImpl(LOC, "exc.sess.read_authn_ctx_cl_refs", new Object[]{_id}, e);
        }
        finally {
            try {
                if (results != null) {
                    results.close();
                }
            }
            catch (SQLException e) {
                throw new SessionMgmtExceptionImpl(LOC, "exc.gen.persistence.error_in_close", e);
            }
            finally {
                try {
                    if (statement != null) {
                        statement.close();
                    }
                }
                catch (SQLException e) {
                    throw new SessionMgmtExceptionImpl(LOC, "exc.gen.persistence.error_in_close", e);
                }
                finally {
                    try {
                        _dbAccess.rollbackTransaction(dbContext);
                    }
                    catch (IdPPersistenceException e) {
                        throw new SessionMgmtExceptionImpl(LOC, "exc.gen.persistence.error_in_rollback", e);
                    }
                }
            }
        }
        return authnCtxs;
    }

    /**
     * Reads every SP session row of this session and builds SPSession objects that point back to
     * this session. Keyed by SP name, so one SP keeps only the last row read for it. Returns null
     * when there are no rows.
     */
    protected Map<String, AbstractSPSession> loadSPSessions() throws IdPSessionMgmtException {
        if(LOC.beDebug()) {
            LOC.debugT("Reading SP sessions for session {0} from persistence.", new Object[] { _id } );
        }
        byte[] idpID = Util.getIdPIDForPersistence(_config);
        
        IDatabaseContext dbContext = null;
        PreparedStatement statement = null;
        ResultSet results = null;
        Map<String, AbstractSPSession> spSessions;
        try {
            dbContext = _dbAccess.beginTransaction(false);
            // Same locking and binding order as loadAuthnContextClassRefs: a read lock on the
            // session ID, then IDP_ID at index 1 and SESSION_ID at index 2.
            dbContext.getReadLock(_id);
            Connection dbConnection = dbContext.getConnection();
            
            statement = dbConnection.prepareStatement(SQL_SELECT_SP_SESSIONS);
            int argCounter = 1;
            statement.setBytes(argCounter++, idpID);
            statement.setString(argCounter++, _id);
            
            results = statement.executeQuery();
            
            spSessions = null;
            if (results.next()) {
                spSessions = new HashMap<>();
                do {
                    String sessionIndex   = results.getString("SP_SESSION_IDX");
                    String spName         = results.getString("SP_NAME");
                    String subjectNameIDFormat  = results.getString("SUBJ_NAMEID_FORMAT");
                    String subjectNameIDForSP   = results.getString("SUBJECT_NAMEID");
                    Date creationDate     = results.getTimestamp("CREATION_DATE");
                    Date modificationDate = results.getTimestamp("MODIFICATION_DATE");
                    // The stored short is turned into a SessionStatus by SessionUtils, the same
                    // mapping the count methods use in the other direction.
                    SessionStatus status  = SessionUtils.mapStatus(results.getShort("STATUS"));
                    
                    if (LOC.beDebug()) {
                        LOC.debugT("Found SP session {0} for SP {1} with status {2}, created at {3}, modified last at {4}. " +
                                        "The subject ID used in this SP session is {5} (format {6}).", new Object[] {
                                sessionIndex, spName, SessionUtils.getStatusString(status), creationDate,
                                modificationDate, subjectNameIDForSP, subjectNameIDFormat});
                    }
                    
                    // Each SP session receives this IdP session as its parent, along with the
                    // service and config this instance was initialised with.
                    AbstractSPSession spSession = new SPSession(_idpService, _config, this, sessionIndex, spName,
                                                                subjectNameIDFormat, subjectNameIDForSP, creationDate, modificationDate, status);
                    spSessions.put(spName, spSession);
                } while(results.next());
            }
            if(LOC.beDebug()) {
                LOC.debugT("Found {0} SP sessions.", new Object[] { (spSessions != null) ? spSessions.size() : 0 });
            }
            
            results.close();
            results = null;
            
            statement.close();
            statement = null;
            
            // The results and statement are already closed and nulled at this point, so the
            // finally block only has the rollback left to do on success.
            _dbAccess.commitTransaction(dbContext);
        }
        catch(IdPPersistenceException e) {
            throw new SessionMgmtExceptionImpl(LOC, "exc.sess.read_sp_sessions", new Object[] { _id }, e);
        }
        catch(IdPLockingException e) {
            throw new SessionMgmtExceptionImpl(LOC, "exc.sess.read_sp_sessions", new Object[] { _id }, e);
        }
        catch(SQLException e) {
            throw new SessionMgmtExceptionImpl(LOC, "exc.sess.read_sp_sessions", new Object[] { _id }, e);
        }
        finally {
            try {
                if(results != null) {
                    results.close();
                }
            }
            catch(SQLException e) {
                throw new SessionMgmtExceptionImpl(LOC, "exc.gen.persistence.error_in_close", e);
            }
            finally {
                try {
                    if(statement != null) {
                        statement.close();
                    }
                }
                catch(SQLException e) {
                    throw new SessionMgmtExceptionImpl(LOC, "exc.gen.persistence.error_in_close", e);
                }
                finally {
                    try {
                        _dbAccess.rollbackTransaction(dbContext);
                    }
                    catch(IdPPersistenceException e) {
                        throw new SessionMgmtExceptionImpl(LOC, "exc.gen.persistence.error_in_rollback", e);
                    }
                }
            }
        }
        return spSessions;
    }

    /**
     * Two sessions (or instances of classes implementing the <code>IIdPSession</code> interface) are considered
     * equal if and only if they are both instances of <code>IIdPSession</code> and (and at the same time) have
     * the same ID.
     *
     * @param    obj The session to compare this session with.
     * @return    <code>true</code> if and only if the given object is an <code>IIdPSession</code> object
     *            and the ID of this session is the same as the ID of the session provided as argument
     *            (<code><param>obj</param></code>), <code>false</code> otherwise
     */
    @Override
    public boolean equals(Object obj) {
        // Accepts any IIdPSession, not only subclasses of this class, so sessions from different
        // implementations compare by ID.
        if(!(obj instanceof IIdPSession)) {
            return false;
        }

        // Throws if this session was never initialised, since _id would be null.
        return _id.equals(((IIdPSession)obj).getID());
    }

    /**
     * The hash code of a session is the hash code of its ID.
     *
     * @return the hash code of the session's ID
     */
    @Override
    public int hashCode() {
        // Consistent with equals: equal IDs give equal hash codes. Needs a non-null _id.
        return _id.hashCode();
    }

    /**
     * Runs a single-value COUNT query and returns the first column of the first row, or 0 if there
     * is no row. Unlike the load methods it takes no lock and uses the global IdP service's
     * database access instead of an instance field, so it works without a session.
     */
    private static int executeCountSelection(String SQLQuery, Object...objects) throws IdPSessionMgmtException {

        IDatabaseContext dbContext = null;
        PreparedStatement statement = null;
        ResultSet results = null;

        IDatabaseAccess dbAccess = IdPServiceAccessor.getIdPService().getDatabaseAccess();

        try {
            dbContext = dbAccess.beginTransaction(false);
            Connection dbConnection = dbContext.getConnection();

            statement = dbConnection.prepareStatement(SQLQuery);
            // Each vararg is bound with setObject in the order given, so the caller's argument
            // order must match the placeholder order of the query.
            for(int i=0; i < objects.length; i++) {
                //PreparedStatements work based on index starting at "1"
                statement.setObject(i+1,objects[i]);
            }
            results = statement.executeQuery();


            if (results.next()) {
                // The count is returned from inside the try, before the closes and the commit
                // below; the finally block then closes both objects and calls rollbackTransaction.
                return results.getInt(1);
            }

            results.close();
            results = null;

            statement.close();
            statement = null;

            dbAccess.commitTransaction(dbContext);
        }
        catch(IdPPersistenceException e) {
            // Failures here reuse the SP-session read message key, without a session ID argument.
            throw new SessionMgmtExceptionImpl(LOC, "exc.sess.read_sp_sessions", e);
        }
        catch(SQLException e) {
            throw new SessionMgmtExceptionImpl(LOC, "exc.sess.read_sp_sessions", e);
        }
        finally {
            try {
                if(results != null) {
                    results.close();
                }
            }
            catch(SQLException e) {
                throw new SessionMgmtExceptionImpl(LOC, "exc.gen.persistence.error_in_close", e);
            }
            finally {
                try {
                    if(statement != null) {
                        statement.close();
                    }
                }
                catch(SQLException e) {
                    throw new SessionMgmtExceptionImpl(LOC, "exc.gen.persistence.error_in_close", e);
                }
                finally {
                    try {
                        dbAccess.rollbackTransaction(dbContext);
                    }
                    catch(IdPPersistenceException e) {
                        throw new SessionMgmtExceptionImpl(LOC, "exc.gen.persistence.error_in_rollback", e);
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Counts IdP sessions in ACTIVE status for the default IdP configuration's local IdP. The
     * status is bound first and the IdP ID second, matching "STATUS = ? AND IDP_ID = ?".
     */
    public static int getAllActiveDefaultIdPSessions() throws IdPSessionMgmtException, SAML2ConfigurationException {
        byte[] idPID = IdPServiceAccessor.getIdPService().getDefaultIdPConfiguration().getLocalProvidersConfiguration().getLocalIdP().getID();
        // The enum is mapped to the stored short so that the comparison with the STATUS column
        // uses the same encoding as loadSPSessions reads.
        short status = SessionUtils.mapStatus(SessionStatus.SESSION_STATUS_ACTIVE);

        return executeCountSelection(SQL_SELECT_ALL_IDP_DEFAULT_SESSIONS, status, idPID);
    }

    /**
     * Same as the IdP count, but over the SP session table: active SP sessions of the default IdP,
     * across all of its IdP sessions.
     */
    public static int getAllActiveSPSessions() throws IdPSessionMgmtException, SAML2ConfigurationException {
        byte[] idPID = IdPServiceAccessor.getIdPService().getDefaultIdPConfiguration().getLocalProvidersConfiguration().getLocalIdP().getID();
        short status = SessionUtils.mapStatus(SessionStatus.SESSION_STATUS_ACTIVE);

        return executeCountSelection(SQL_SELECT_ALL_DEFAULT_SP_SESSIONS, status, idPID);
    }


    /**
     * Assigned once in the static initializer below, which runs when the class is initialised, so
     * every query text is set before any method can use it.
     */
    private static String SQL_SELECT_AUTHN_CTX_CLASS_REFS;
    private static String SQL_SELECT_SP_SESSIONS;
    private static String SQL_SELECT_ALL_IDP_DEFAULT_SESSIONS;
    private static String SQL_SELECT_ALL_DEFAULT_SP_SESSIONS;

    static {
        LOC.debugT("Preparing SQL statements...");

        //setting up the SQL query for reading the authentication context class refs of a session from persistence
        StringBuilder builder = new StringBuilder("SELECT ");
        // Builds "SELECT AUTHCTX_CLASS_REF, FIRST_AUTHN_DATE, LAST_AUTHN_DATE FROM
        // IDP_SES_AUTHCTX_CR WHERE IDP_ID = ? AND SESSION_ID = ?". The selected column names must
        // match the getString and getTimestamp labels in loadAuthnContextClassRefs.
        builder
            .append("AUTHCTX_CLASS_REF")
            .append(", ").append("FIRST_AUTHN_DATE")
            .append(", ").append("LAST_AUTHN_DATE")
            .append(" FROM ").append("IDP_SES_AUTHCTX_CR")
            .append(" WHERE ").append("IDP_ID").append(" = ? ")
            .append("AND ").append("SESSION_ID").append(" = ?");
        SQL_SELECT_AUTHN_CTX_CLASS_REFS = builder.toString();
        if (LOC.beDebug()) {
            LOC.debugT("Prepared SQL statement SQL_SELECT_AUTHN_CTX_CLASS_REFS: {0}",
                    new Object[]{SQL_SELECT_AUTHN_CTX_CLASS_REFS});
        }

        //setting up SQL query for reading the SP sessions of a session from persistence
        builder = new StringBuilder("SELECT ");
        // Selects the seven columns that loadSPSessions reads by label, filtered by IdP ID and
        // then session ID.
        builder
            .append("SP_SESSION_IDX").append(", ").append("SP_NAME").append(", ")
            .append("SUBJ_NAMEID_FORMAT").append(", ").append("SUBJECT_NAMEID").append(", ")
            .append("CREATION_DATE").append(", ").append("MODIFICATION_DATE").append(", ")
            .append("STATUS").append(" FROM ").append("IDP_SP_SESSIONS").append(" WHERE ")
            .append("IDP_ID").append(" = ? ").append("AND ")
            .append("SESSION_ID").append(" = ?");
        SQL_SELECT_SP_SESSIONS = builder.toString();
        if (LOC.beDebug()) {
            LOC.debugT("Prepared SQL statement SQL_SELECT_SP_SESSIONS: {0}",
                    new Object[] { SQL_SELECT_SP_SESSIONS });
        }

        //setting up SQL query to count the IdP sessions with a given status for an IdP
        builder = new StringBuilder("SELECT COUNT (*) FROM ");
        // Yields "SELECT COUNT (*) FROM IDP_SESSIONS WHERE STATUS = ? AND IDP_ID = ?", so status
        // is the first placeholder and the IdP ID the second.
        builder
                .append(TABLE)
                .append(" WHERE ").append(COLUMN_STATUS).append(" = ?")
                .append(" AND ").append(COLUMN_IDP).append(" = ?");
        SQL_SELECT_ALL_IDP_DEFAULT_SESSIONS = builder.toString();
        if (LOC.beDebug()) {
            LOC.debugT("Prepared SQL statement SQL_SELECT_ALL_IDP_SESSIONS: {0}",
                    new Object[]{SQL_SELECT_ALL_IDP_DEFAULT_SESSIONS});
        }

        //setting up SQL query to count the SP sessions with a given status for an IdP
        builder = new StringBuilder("SELECT COUNT (*) FROM ");
        // Same shape as the IdP count but against IDP_SP_SESSIONS, with the table and column names
        // written out rather than taken from the constants.
        builder
                .append("IDP_SP_SESSIONS")
                .append(" WHERE ").append("STATUS").append(" = ?")
                .append(" AND ").append("IDP_ID").append(" = ?");
        SQL_SELECT_ALL_DEFAULT_SP_SESSIONS = builder.toString();
        if (LOC.beDebug()) {
            LOC.debugT("Prepared SQL statement SQL_SELECT_ALL_SP_SESSIONS: {0}",
                    new Object[]{SQL_SELECT_ALL_DEFAULT_SP_SESSIONS});
        }

    }
}
