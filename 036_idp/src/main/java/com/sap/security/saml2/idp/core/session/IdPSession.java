package com.sap.security.saml2.idp.core.session;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.session.IAuthnContext;
import com.sap.security.saml2.idp.api.session.IMutableIdPSession;
import com.sap.security.saml2.idp.api.session.ISPSession;
import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;
import com.sap.security.saml2.idp.api.session.SessionStatus;
import com.sap.tc.logging.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Represents an IdP session.
 *
 */
public class IdPSession extends AbstractIdPSession {

    /**
     * Read-only IdP session whose authentication context class references and SP sessions are
     * loaded lazily, each at most once per instance.
     */
    private static final Location LOC = Location.getLocation(IdPSession.class);

    private boolean _authnCtxClassRefsLoaded;
    private Map<String, AuthnContextClassRef> _authnCtxClassRefs;

    private boolean _spSessionsLoaded;
    private Map<String, AbstractSPSession> _spSessions;

    /**
     * Creates an {@link IdPSession} instance for the specified session ID.
     *
     * @param config         the SAML 2.0 configuration
     * @param idpService     object providing access to IdP services
     * @param id             the session ID for which to create the {@link IdPSession} instance
     * @param subjectID      the ID of the subject associated with the IdP session
     * @param clientIP       the IP address of the client associated with the IdP session
     * @param creationDate   the creation date of the session
     * @param modificationDate  the modification date of the session
     * @param expirationDate the expiration date of the session
     * @param status         the status of the IdP session
     * @param lastAssertionDate the date when the most recent authentication assertion associated with the IdP session was issued
     * @param sessionAlias   the session alias description associated with the IdP session
     */
    IdPSession(SAML2Config config,
    		IIdPService idpService,
               String id, 
               String subjectID, 
               String clientIP,
               Date creationDate, 
               Date modificationDate, 
               Date expirationDate, 
               SessionStatus status,
               Date lastAssertionDate,
               String sessionAlias) {

        super.init(
        	idpService, 
        	config,
            id, 
            subjectID, 
            clientIP, 
            creationDate, 
            modificationDate, 
            expirationDate,
            lastAssertionDate,
            status,
            sessionAlias);
        // Nothing is loaded yet; the loaded flags, not null maps, tell whether a load is still
        // due, since a load may legitimately yield null.
        _authnCtxClassRefsLoaded = false;
        _authnCtxClassRefs = null;
        _spSessionsLoaded = false;
        _spSessions = null;
    }

    /**
     * Creates an IdP session for the specified session ID with the
     * authentication context class references and SP sessions preloaded.
     * 
     * @param config         the SAML 2.0 configuration
     * @param idpService     object providing access to IdP services
     * @param id             the session ID for which to create the {@link IdPSession} instance
     * @param subjectID      the ID of the subject associated with the IdP session
     * @param clientIP       the IP address of the client associated with the IdP session
     * @param creationDate   the session's creation date
     * @param modificationDate  the date when the session was last modified
     * @param expirationDate the date when the session expires
     * @param status         the status of the session
     * @param lastAssertionDate the date when an assertion has been issued for this session
     * @param sessionAlias   the session alias
     * @param authnCtxClassRefs the authentication context class references, if they have already been loaded;
     *                       or null if they shall be loaded on demand
     * @param spSessions     the SP sessions, or null if there are none
     */
    IdPSession(SAML2Config config,
    		IIdPService idpService,
               String id, 
               String subjectID, 
               String clientIP, 
               Date creationDate, 
               Date modificationDate,
               Date expirationDate,
               SessionStatus status,
               Date lastAssertionDate,
               String sessionAlias, 
               Map<String, AuthnContextClassRef> authnCtxClassRefs,
               Map<String, AbstractSPSession> spSessions) {
    	
        // With a null class reference map, loading still happens on demand; SP sessions, however,
        // are treated as loaded even when the map is null, so no load will follow.
        this(config, idpService, id, subjectID, clientIP, creationDate, modificationDate, expirationDate, status, lastAssertionDate, sessionAlias);

        if (authnCtxClassRefs != null) {
            _authnCtxClassRefs = authnCtxClassRefs;
            _authnCtxClassRefsLoaded = true; // authentication context class references have been successfully loaded already
        }
        if (spSessions != null)
            _spSessions = spSessions;
        // A null spSessions therefore means no SP sessions, and getSPSession, getAllSPSessions and
        // getAllSPsWithSessionStatus return null or empty without hitting the database.
        _spSessionsLoaded = true; // SP sessions count as loaded even if none were provided

    }

    /**
     * Returns the collection of authentication context class references associated with the session.
     *
     * @return the {@link List} of authentication context class references associated with the session
     * @throws IdPSessionMgmtException if the list of authentication context class references associated with the session could not be read
     */
    @Override
    protected List<IAuthnContext> getAuthnContextClassRefs() throws IdPSessionMgmtException {

        if (LOC.beDebug())
            LOC.debugT("Collecting authentication context class references for session {0}.", new Object[] { _id });

        ensureAuthnCtxClassRefsLoaded();

        // Returns an empty list, never null, when no references exist.
        List<IAuthnContext> results = new ArrayList<IAuthnContext>();
        if (_authnCtxClassRefs != null) {
            results = new ArrayList<IAuthnContext>(_authnCtxClassRefs.size());
            for (IAuthnContext authnContextClassRef : _authnCtxClassRefs.values()) {
                if (LOC.beDebug())
                    LOC.debugT("Found authentication context class reference: {0}", new Object[] { authnContextClassRef.getName() });
                results.add(authnContextClassRef);
            }
        }

        if (LOC.beDebug())
            LOC.debugT("Found {0} authentication context class references for session {1}.", new Object[] { (results != null) ? results.size() : 0, _id });

        return results;
    }

    /**
     * Returns the SP session of the IdP session for the given SP name.
     * 
     * @param spName the SP name
     * @return the SP session related to the IdP session, or null
     *         if no SP session exists for the IdP session and the specified SP name
     * @throws IdPSessionMgmtException if the persistent SP session data could not be loaded from the database
     */
    @Override
    public ISPSession getSPSession(String spName) throws IdPSessionMgmtException {

        if (LOC.beDebug())
            LOC.debugT("Trying to find SP session for SP {0} in session {1}.", new Object[] { spName, _id });

        // May trigger the one-time database load and so can throw even for a plain lookup.
        ensureSPSessionsLoaded();

        ISPSession spSession = null;
        if (_spSessions != null)
            spSession = _spSessions.get(spName);

        if (LOC.beDebug()) {
            if (spSession != null)
                LOC.debugT("Found SP session with SessionIndex {0} for SP {1} in session {2}.", new Object[] { spSession.getSessionIndex(), spName, _id });
            else
                LOC.debugT("No SP session found for SP {0} in session {1}.", new Object[] { spName, _id });
        }

        return spSession; // may be null if no SP session exists for the specified SP

    }

    /**
     * Returns the SP sessions of the IdP session.
     * 
     * @return the {@link Collection} of SP sessions, or null if no SP sessions are associated
     *         with the IdP session. The collection is not ordered in any specific way.
     * @throws IdPSessionMgmtException if the persistent SP session data could not be loaded from the database
     */
    @Override
    public Collection<ISPSession> getAllSPSessions() throws IdPSessionMgmtException {
        if (LOC.beDebug())
            LOC.debugT("Collecting all SP sessions in session {0}.", new Object[] { _id });

        ensureSPSessionsLoaded();

        // Unlike the class reference list, this returns null rather than an empty collection when
        // no SP sessions exist; callers must check for null.
        Collection<ISPSession> results = null;
        if (_spSessions != null) {
            results = new ArrayList<ISPSession>(_spSessions.size());
            for (AbstractSPSession spSession : _spSessions.values())
                results.add(spSession);
        }

        if (LOC.beDebug())
            LOC.debugT("Found {0} SP sessions in session {1}.", new Object[] { (results != null) ? results.size() : 0, _id });

        return results;
    }

    /**
     * Returns the names of all SPs for SP sessions associated with the IdP session with the given status.
     *
     * @param status the status of the SP sessions to be returned
     * @return the {@link Collection} of SP names, or null if no SP sessions are associated
     *         with the IdP session
     * @throws IdPSessionMgmtException if the persistent SP session data could not be loaded from the database
     */
    @Override
    public Collection<String> getAllSPsWithSessionStatus(SessionStatus status) throws IdPSessionMgmtException {

        if (LOC.beDebug())
            LOC.debugT("Collecting SP sessions with status \"{0}\" in session {1}.", new Object[] { SessionUtils.getStatusString(status), _id });

        ensureSPSessionsLoaded();

        // Null when no SP sessions exist; an empty list when sessions exist but none has the given
        // status.
        Collection<String> results = null;
        if (_spSessions != null) {
            results = new ArrayList<String>(_spSessions.size());
            for (ISPSession spSession : _spSessions.values()) {
                // Statuses are compared by identity, which relies on SessionStatus values being
                // shared constants.
                if (spSession.getStatus() == status) {
                    if (LOC.beDebug())
                        LOC.debugT("Found SP session with SessionIndex {0} for SP {1} in session {2}.", new Object[] { spSession.getSessionIndex(), spSession.getSPName(), _id });
                    results.add(spSession.getSPName());
                }
            }
        }

        if (LOC.beDebug())
            LOC.debugT("Found {0} SP sessions with status \"{1}\" for session {2}.", new Object[] { (results != null) ? results.size() : 0, SessionUtils.getStatusString(status), _id });

        return results;
    }

    /**
     * @return a new instance of the session object allowing modification
     */
    @Override
    public IMutableIdPSession getMutableInstance() {

        if (LOC.beDebug())
            LOC.debugT("Creating mutable instance of session {0}.", new Object[] { _id });

        // Passes the current maps and loaded flags so the mutable copy reuses data already loaded
        // instead of reading the database again.
        return new MutableIdPSession(
        	_config,
            _idpService,
            _id,
            _subjectID, 
            _clientIP, 
            _creationDate,
            _modificationDate,
            _expirationDate,
            _status, 
            _lastAssertionDate,
            _sessionAlias, 
            _authnCtxClassRefsLoaded, 
            _authnCtxClassRefs,
            _spSessionsLoaded, 
            _spSessions
        );
    }

    /**
     * @return true if the session object is mutable
     */
    @Override
    public boolean isMutable() {
        return false;
    }

    /**
     * @return true if the session is a new (not yet persisted) session,
     *         false for an already persisted session
     */
    @Override
    public boolean isNew() {
        return false;
    }

    /**
     * Checks whether an authentication context class reference of given name is
     * associated with the IdP session.
     *
     * @param name the name of the authentication context class reference to check for
     * @return true if the authentication context class reference
     *         is associated with the session, or false otherwise
     * @throws IdPSessionMgmtException if the persistent data of this IdP session could not be loaded
     *                                 from the database for finding the authentication context class references
     */
    @Override
    protected boolean hasAuthnCtxClassRef(String name) throws IdPSessionMgmtException {
        // Null map means no references, so every name is reported absent.
        ensureAuthnCtxClassRefsLoaded(); // make sure that authentication context class references are loaded (but do it only once)
        return ((_authnCtxClassRefs != null) && _authnCtxClassRefs.containsKey(name));
    }

    /**
     * Make sure that authentication context class references have been loaded.
     * 
     * @throws IdPSessionMgmtException if the session and the related authentication context class
     *                                 references could not be loaded from the database
     */
    private void ensureAuthnCtxClassRefsLoaded() throws IdPSessionMgmtException {
        // Make sure that authentication context class references have been loaded
        // (but do ensure that authentication context class references are loaded only once).
        if (!_authnCtxClassRefsLoaded) {
            // If the load throws, the flag stays false and the next call retries.
            _authnCtxClassRefs = loadAuthnContextClassRefs();
            _authnCtxClassRefsLoaded = true; // authentication context class references have been successfully loaded
        }
    }

    /**
     * Make sure that SP sessions for the IdP session have been loaded.
     * 
     * @throws IdPSessionMgmtException if the session and the related SP sessions could not be loaded from the database
     */
    private void ensureSPSessionsLoaded() throws IdPSessionMgmtException {
        // make sure that SP sessions for the IdP session have been loaded
        if (!_spSessionsLoaded) {
            // load SP sessions from database
            _spSessions = loadSPSessions();
            // Set only after a successful load, so a failed load is retried on the next access.
            _spSessionsLoaded = true;
        }
    }

    /*
     * For debugging.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // General session information
        builder.append("Read-only session \"").append(_id).append("\" for subject ").append(_subjectID);
        builder.append(", session alias \"").append(_sessionAlias);
        builder.append(", current status \"").append(SessionUtils.getStatusString(_status)).append("\"");
        builder.append(", created at ").append(_creationDate).append(" for client ").append(_clientIP);
        builder.append(", last modified at ").append(_modificationDate).append(", expires at ").append(_expirationDate).append('\n');

        // Authentication context class references
        builder.append("Existing authentication context class references: ");
        // Distinguishes "not loaded" from "none", since both states leave the map null.
        if (_authnCtxClassRefsLoaded)
            builder.append((_authnCtxClassRefs != null) ? _authnCtxClassRefs.keySet() : "none");
        else
            builder.append("not loaded");

        // SP sessions
        builder.append("\nExisting unmodified SP sessions: ");
        if (_spSessionsLoaded)
            builder.append((_spSessions != null) ? _spSessions.keySet() : "none");
        else
            builder.append("not loaded");

        return builder.toString();
    }

}
