package com.sap.security.saml2.idp.core.session;

import com.sap.engine.services.security.login.SessionManager;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.idp.api.exception.IdPBaseException;
import com.sap.security.saml2.idp.api.locking.IdPLockingException;
import com.sap.security.saml2.idp.api.persistence.IDatabaseAccess;
import com.sap.security.saml2.idp.api.persistence.IDatabaseContext;
import com.sap.security.saml2.idp.api.persistence.IdPPersistenceException;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.security.saml2.idp.core.util.Util;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Removes IdP sessions of the configured IdP whose expiration date lies before a time limit,
 * together with their SP session and authentication context class reference rows. The search runs
 * in a read-only transaction kept open while the matching IDs are read in batches, and each batch
 * is deleted in its own write transaction.
 */
public class SessionTerminationService {

    /**
     * Tracer for this class.
     */
    private final static Location LOCATION = Location.getLocation(SessionTerminationService.class);

    /**
     * We do NOT want that a clean-up service terminates more than {@value #SESSIONS_BATCH_SIZE} sessions in one
     * database transaction. For this reason we want to execute in one database transaction with the list of the
     * session IDs to clean up only those entries, according to this value (or less if there are not so many expired
     * sessions). If more sessions of current IdP are expired, they will be terminated in further batches. This way we
     * avoid facing too big database transactions.
     */
    private final static int SESSIONS_BATCH_SIZE = 10000;

    /**
     * This is the default value for the time after which SAML2 IdP sessions get considered as expired even if the
     * associated client context is still alive.
     */
    private final static int SESSION_CLEAN_UP_TIMEOUT_IN_HOURS = 24;

    /**
     * SQL statement used for selecting the session IDs of IdP sessions which are expired from the database. The
     * required parameters are: Parameter 1: Byte array representing the entity ID of the IdP. Parameter 2: Timestamp
     * representing the earliest point in time when a session is accepted as expired in order to be considered for the
     * clean-up.
     */
    private static String SQL_SELECT_EXPIRED_SESSION_IDS;

    /**
     * SQL statement used for deleting a single expired session from the database. The required parameters are:
     * Parameter 1: Byte array representing the entity ID of the IdP. Parameter 2: String containing the ID of a
     * session which should be removed from the database.
     */
    private static String SQL_DELETE_IDP_SESSION_BY_ID;

    /**
     * SQL statement used for removing all SP session entries associated with a single IdP session from the database.
     * The required parameters are: Parameter 1: Byte array representing the entity ID of the IdP. Parameter 2: String
     * containing the ID of a session which should be removed from the database.
     */
    private static String SQL_DELETE_SP_SESSIONS;

    /**
     * SQL statement used for removing all authentication context class reference entries associated with a single IdP
     * session from the database. The required parameters are: Parameter 1: Byte array representing the entity ID of
     * the IdP. Parameter 2: String containing the ID of a session which should be removed from the database.
     */
    private static String SQL_DELETE_AUTHN_CONTEXT_CLASS_REFS;
    static {
        // Must run before any statement is prepared; the SQL strings are only assigned here, so
        // they would be null if this block were dropped or moved after their first use.
        prepareSqlStatementStrings();
    }

    /**
     * The database access handler.
     */
    private IDatabaseAccess dbAccess;

    /**
     * Reference to the security session's method isClientContextExists(String).
     */
    private static Method isClientContextExistsMethod = null;
    static {
        try {
            // Looked up by reflection so the class still loads where SessionManager lacks this
            // method; on failure the field stays null, which switches expiry to the longer time
            // limit.
            isClientContextExistsMethod = SessionManager.class.getMethod("isClientContextExists", new Class[] { String.class });
        } catch (Exception e) {
            // Any lookup failure is only traced, so class initialization never fails because of
            // it.
            LOCATION.traceThrowableT(Severity.DEBUG, "Method isClientContextExists is not available in the security service.", e);
        }
    }

    SessionTerminationService(final IDatabaseAccess dbAccess) {
        this.dbAccess = dbAccess;
    }

    /**
     * Get the oldest point in time for sessions which are not accepted as active anymore unless their client context
     * still exists.
     *
     * @param config
     *        The SAML2 configuration.
     * @return The oldest point in time for sessions which are not accepted as active.
     */
    static Timestamp getExpirationDateLimit(final SAML2Config config) {
        Timestamp timeLimit = null;
        // With the client context check available, a session past its expiration date is still
        // kept if its client context is alive, so the limit can be the current time.
        if (isClientContextExistsMethod != null) {
            // We clean up all sessions whose expiration time has been past.
            timeLimit = new Timestamp(System.currentTimeMillis());
        } else {
            if (LOCATION.beDebug()) {
                LOCATION.debugT("The existence of the Client Context could not be checked. Will be cleaned up only " +
                		        "obsolete IdP sessions older than one day.");
            }
            // Without the check there is no way to spare live client contexts, so only sessions
            // that expired more than a day ago qualify: 86400000 ms is 24 h × 3600 s × 1000 ms.
            // The config parameter and SESSION_CLEAN_UP_TIMEOUT_IN_HOURS are not used for this.
            timeLimit = new Timestamp(System.currentTimeMillis() - 86400000L);
        }
        return timeLimit;
    }

    void terminateExpiredSessions(final SAML2Config config) {
        final String METHOD_NAME = "terminateExpiredSessions";
        if (LOCATION.bePath()) {
            LOCATION.entering(METHOD_NAME);
        }

        IDatabaseContext dbContext = null;

        PreparedStatement searchStatement = null;
        ResultSet resultSet = null;
        try {
            // search transaction is a read only transaction
            dbContext = this.dbAccess.beginTransaction(false);

            final Connection dbConnection = dbContext.getConnection();

            // create the statement for searching expired sessions for a specific IdP
            searchStatement = dbConnection.prepareStatement(SQL_SELECT_EXPIRED_SESSION_IDS);
            // carry out the search
            resultSet = findExpiredIdPSessions(searchStatement, config);

            final List<String> expiredSessionIDs = new ArrayList<String>();
            boolean hasMoreSessions = false;
            // Runs at least once even with no rows; terminateSingleBatch does nothing for an empty
            // list. The loop stops after the first batch that holds fewer than SESSIONS_BATCH_SIZE
            // IDs.
            do {
                hasMoreSessions = getNextBatch(resultSet, expiredSessionIDs);
                terminateSingleBatch(config, expiredSessionIDs);
            } while (hasMoreSessions);

        } catch (IdPPersistenceException e) {
            // Failures end the whole clean-up for this cycle; batches already committed stay
            // deleted.
            LOCATION.traceThrowableT(Severity.WARNING, "Could not clean up all expired IdP sessions.", e);
        } catch (SQLException e) {
            LOCATION.traceThrowableT(Severity.WARNING, "Could not clean up all expired IdP sessions.", e);
        } finally {
            cleanUpSearchTransaction(dbContext, resultSet, searchStatement);
        }

        if (LOCATION.bePath()) {
            LOCATION.exiting(METHOD_NAME);
        }
    }

    private void terminateSingleBatch(final SAML2Config config, final List<String> expiredSessionIDs) throws SQLException, IdPPersistenceException {
        final String METHOD_NAME = "terminateSingleBatch";
        if (LOCATION.bePath()) {
            LOCATION.entering(METHOD_NAME);
        }

        if (!expiredSessionIDs.isEmpty()) {
            IDatabaseContext dbContext = null;

            if (LOCATION.beDebug()) {
                LOCATION.debugT("Terminating {0} expired sessions in current batch.",
                                new Object[] { expiredSessionIDs.size() });
            }

            // write transaction
            PreparedStatement statAuthnContexts = null;
            PreparedStatement statSPSessions = null;
            PreparedStatement statIdPSessions = null;

            try {
                // begin transaction
                dbContext = this.dbAccess.beginTransaction(true);
                // get the database connection
                final Connection dbConnection = dbContext.getConnection();

                try {
                    LOCATION.debugT("Getting write locks for all expired sessions before terminating them.");
                    // acquires write locks for all session IDs to be terminated
                    dbContext.getWriteLocks(expiredSessionIDs.toArray(new String[expiredSessionIDs.size()]));

                    // load all SQL statements for terminating one complete session
                    // authentication context class references should be deleted on the first place
                    statAuthnContexts = dbConnection.prepareStatement(SQL_DELETE_AUTHN_CONTEXT_CLASS_REFS);
                    // then SP sessions
                    statSPSessions = dbConnection.prepareStatement(SQL_DELETE_SP_SESSIONS);
                    // and finally the idp session itself
                    statIdPSessions = dbConnection.prepareStatement(SQL_DELETE_IDP_SESSION_BY_ID);

                    byte[] idpID = Util.getIdPIDForPersistence(config);

                    LOCATION.debugT("Preparing all batches for execution.");
                    for (final String sessionID : expiredSessionIDs) {
                        // The client context and cache entries are removed right away for each
                        // session, before any row is deleted; a later SQL failure leaves these
                        // removals in place.
                        prepareSingleIdPSessionForTermination(idpID, sessionID, dbContext, statAuthnContexts, statSPSessions, statIdPSessions);
                    }
                    LOCATION.debugT("All batches are successfully added and are ready for execution.");

                    // Each statement is closed inside executeBatch. Nulling the parameters there
                    // does not clear these locals, so cleanUpBatchTransaction closes them a second
                    // time.
                    executeBatch(statAuthnContexts, statSPSessions, statIdPSessions);
                    LOCATION.debugT("All batches are successfully executed.");
                } catch (IdPLockingException e) {
                    LOCATION.traceThrowableT(
                                             Severity.DEBUG,
                                             "Did not get write lock for expired IdP sessions. Cannot remove any expired session now, waiting for the next clean up cycle.",
                                             e);
                }

                // Reached also after a locking failure. The finally block always rolls back after
                // the commit; this depends on the rollback doing no harm once the transaction has
                // been committed.
                this.dbAccess.commitTransaction(dbContext);
            } finally {
                cleanUpBatchTransaction(dbContext, statAuthnContexts, statSPSessions, statIdPSessions);
            }
        } else {
            LOCATION.debugT("No expired sessions to terminate.");
        }

        if (LOCATION.bePath()) {
            LOCATION.exiting(METHOD_NAME);
        }
    }
    /**
     * Check whether the client context of a given session is still alive. The session is identified via the given
     * session ID.
     *
     * @param sessionId
     *        The session ID to identify the currently investigated session.
     *
     * @return Boolean value denoting whether the client context is still alive.
     */
    private boolean isClientContextExists(final String sessionId) {
        boolean result = false;
        if (isClientContextExistsMethod != null) {
            try {
                // A missing method or any invocation error gives false, which makes the session
                // count as expired and be terminated.
                result = (Boolean)isClientContextExistsMethod.invoke(SessionManager.getInstance(), new Object[] { sessionId });
            } catch (Exception e){
                LOCATION.traceThrowableT(Severity.DEBUG,
                                         "Could not check whether ClientContext is still alive. Treat it as expired.", e);
            }
        }

        return result;
    }

    /**
     * Create the SQL statements used for database access throughout the session clean up procedure.
     */
    private static void prepareSqlStatementStrings() {
        StringBuilder builder = new StringBuilder("SELECT ");
        builder
               .append("SESSION_ID").append(" FROM ")
               .append("IDP_SESSIONS").append(" WHERE ")
               .append("IDP_ID").append(" = ? ")
               .append("AND ").append("EXPIRATION_DATE").append(" < ?");
        SQL_SELECT_EXPIRED_SESSION_IDS = builder.toString();
        if (LOCATION.beDebug()) {
            LOCATION.debugT("Prepared SQL statement SQL_SELECT_EXPIRED_SESSION_IDS: {0}",
                            new Object[] { SQL_SELECT_EXPIRED_SESSION_IDS });
        }

        builder = new StringBuilder("DELETE FROM ");
        builder
               .append("IDP_SESSIONS")
               .append(" WHERE ").append("IDP_ID")
               .append(" = ? ").append("AND ").append("SESSION_ID")
               .append(" = ?");
        SQL_DELETE_IDP_SESSION_BY_ID = builder.toString();
        if (LOCATION.beDebug()) {
            LOCATION.debugT("Prepared SQL statement private static String SQL_DELETE_IDP_SESSION_BY_ID: {0}",
                            new Object[] { SQL_DELETE_IDP_SESSION_BY_ID });
        }

        builder = new StringBuilder("DELETE FROM ");
        builder
               .append("IDP_SP_SESSIONS")
               .append(" WHERE ").append("IDP_ID")
               .append(" = ? ").append("AND ").append("SESSION_ID")
               .append(" = ?");
        SQL_DELETE_SP_SESSIONS = builder.toString();
        if (LOCATION.beDebug()) {
            LOCATION.debugT("Prepared SQL statement SQL_DELETE_SP_SESSIONS: {0}",
                            new Object[] { SQL_DELETE_SP_SESSIONS });
        }

        builder = new StringBuilder("DELETE FROM ");
        builder.append("IDP_SES_AUTHCTX_CR")
               .append(" WHERE ").append("IDP_ID")
               .append(" = ? ").append("AND ").append("SESSION_ID")
               .append(" = ?");
        SQL_DELETE_AUTHN_CONTEXT_CLASS_REFS = builder.toString();
        if (LOCATION.beDebug()) {
            LOCATION.debugT("Prepared SQL statement SQL_DELETE_AUTHN_CONTEXT_CLASS_REFS: {0}",
                            new Object[] { SQL_DELETE_AUTHN_CONTEXT_CLASS_REFS });
        }

    }

    private ResultSet findExpiredIdPSessions(final PreparedStatement statement, final SAML2Config config) throws SQLException {
        byte[] idpID = Util.getIdPIDForPersistence(config);
        // get the time of expire check
        final Timestamp timeLimit = getExpirationDateLimit(config);
        if (LOCATION.beDebug()) {
            LOCATION.debugT("Retrieving expired session to terminate. Expiration time before: {0}",
                            new Object[] { timeLimit });
         }
        statement.setBytes(1, idpID);
        statement.setTimestamp(2, timeLimit);

        // carry out the search
        ResultSet resultSet = statement.executeQuery();
        return resultSet;
    }

    private boolean getNextBatch(ResultSet resultSet, final List<String> expiredSessions) throws SQLException {
        String sessionID;
        expiredSessions.clear();
        int i = 0;
        // gather up to the maximum number of expired sessions
        while (i < SESSIONS_BATCH_SIZE && resultSet.next()) {
            sessionID = resultSet.getString("SESSION_ID");
            if (!isClientContextExists(sessionID)) {
                expiredSessions.add(sessionID);
                if (LOCATION.beDebug()) {
                    LOCATION.debugT("Adding IdP session for termination: {0}",
                                    new Object[] { sessionID });
                }
            } else if (LOCATION.beDebug()) {
                LOCATION.debugT(
                                "IdP session [{0}] is expired but the client context is still alive. Session will not be terminated.",
                                new Object[] { sessionID });
            }
            i++;
        }

        boolean hasMoreSessions = false;
        if (!expiredSessions.isEmpty()) {
            // More rows are assumed only when every row read was added. If any session was skipped
            // because its context is alive, the list is smaller than 10000 even when unread rows
            // remain, and those rows wait until the next run.
            if (expiredSessions.size() == SESSIONS_BATCH_SIZE) {
                hasMoreSessions = true;
                LOCATION.debugT(
                                "Found {0} expired IdP sessions. More exist and will be processed in another batch.",
                                new Object[] { expiredSessions.size() });
            } else {
                LOCATION.debugT("Found {0} expired IdP sessions.",
                                new Object[] { expiredSessions.size() });
            }
        } else {
            LOCATION.debugT("No expired IdP sessions found.");
        }
        return hasMoreSessions;
    }

    private void prepareSingleIdPSessionForTermination(byte[] idpID, String sessionID, IDatabaseContext dbContext, PreparedStatement statAuthnContexts, PreparedStatement statSPSessions, PreparedStatement statIdPSessions) {
        try {
            // destroy the client context associated with this session
            if (LOCATION.beDebug()) {
                LOCATION.debugT("Destroying client context associated with expired session {0} via security session manager.",
                                new Object[] { sessionID });
            }
            // Errors are swallowed and the clean-up goes on, since the client context may already
            // be gone.
            SessionManager.getInstance().logoutSession(sessionID);
        } catch (Exception e) {
            if (LOCATION.beDebug()) {
                LOCATION.traceThrowableT(Severity.DEBUG, "Could not destroy client context associated with expired session {0}. This is probably OK because the client context might have already been destroyed by the central session management. Continuing clean-up of the session.", new Object[] { sessionID }, e);
            }
        }

        try {
            // remove the session from cache (if available)
            if (LOCATION.beDebug()) {
                LOCATION.debugT("Removing expired session {0} from caches.",
                                new Object[] { sessionID });
            }
            // Writing null for the key is used to remove the cache entry for this session.
            dbContext.putCacheEntry("SEC-SAML2-IdP-Sessions", sessionID, null);
            dbContext.putCacheEntry("SEC-SAML2-IdP-SLO-Processes", sessionID, null);
        } catch (IdPBaseException e) {
            if (LOCATION.beDebug()) {
                LOCATION.traceThrowableT(Severity.DEBUG, "Could not remove expired session {0} from caches. Continuing clean-up of the session.", new Object[] { sessionID }, e);
            }
        }

        try {
            if (LOCATION.beDebug()) {
                LOCATION.debugT("Deleting authentication context class references for expired session "
                                        + "{0}",
                                new Object[] { sessionID });
            }

            // delete all authentication context class references of this session
            statAuthnContexts.setBytes(1, idpID);
            statAuthnContexts.setString(2, sessionID);
            // All three statements receive parameters for the same session in the same order, so
            // entry n of each batch belongs to the same session. A failure partway through can
            // break this pairing, because only some of the statements may have had the session
            // added.
            statAuthnContexts.addBatch();

            if (LOCATION.beDebug()) {
                LOCATION.debugT("Deleting SP sessions for expired session {0}",
                                new Object[] { sessionID });
            }

            // delete all SP sessions belonging to this IDP session
            statSPSessions.setBytes(1, idpID);
            statSPSessions.setString(2, sessionID);
            statSPSessions.addBatch();

            if (LOCATION.beDebug()) {
                LOCATION.debugT("Deleting expired IDP session {0}",
                                new Object[] { sessionID });
            }
            // delete the IDP session itself
            statIdPSessions.setBytes(1, idpID);
            statIdPSessions.setString(2, sessionID);
            statIdPSessions.addBatch();
        } catch (SQLException e) {
            if (LOCATION.beDebug()) {
                LOCATION.traceThrowableT(Severity.DEBUG,
                                         "Error while preparing batch items for SQL statement "
                                                 + "deleting authentication context class references and SP sessions of "
                                                 + "expired IdP session {0}",
                                                 new Object[] { sessionID }, e);
            }
        }
    }

    private void executeBatch(PreparedStatement statAuthnContexts, PreparedStatement statSPSessions, PreparedStatement statIdPSessions) throws SQLException {
        int succeededBatchItems;
        int failedBatchItems;
        // Failed items are only counted when debug tracing is on; otherwise results are not
        // checked at all.
        int[] deleteResultsForAuthnCtxClassRefEntries = statAuthnContexts.executeBatch();
        if (LOCATION.beDebug()) {
            succeededBatchItems = Util.evaluateSucceededSQLBatchResults(deleteResultsForAuthnCtxClassRefEntries);
            failedBatchItems = deleteResultsForAuthnCtxClassRefEntries.length - succeededBatchItems;
            if (failedBatchItems == 0) {
                LOCATION.debugT(
                                "All authentication context class reference entr(y/ies) have been deleted for "
                                        + "all expired sessions.");
            } else {
                LOCATION.debugT("Deletion of the authentication context class reference entr(y/ies) failed "
                                        + "for {0} expired sessions and succeeded for {1} expired sessions.",
                                new Object[] { failedBatchItems, succeededBatchItems });
            }
        }
        statAuthnContexts.close();
        statAuthnContexts = null;

        int[] deleteResultsForSPSessionEntries = statSPSessions.executeBatch();
        if (LOCATION.beDebug()) {
            succeededBatchItems = Util.evaluateSucceededSQLBatchResults(deleteResultsForSPSessionEntries);
            failedBatchItems = deleteResultsForSPSessionEntries.length - succeededBatchItems;
            if (failedBatchItems == 0) {
                LOCATION.debugT(
                                "All SP session entr(y/ies) have been deleted for "
                                        + "all expired sessions.");
            } else {
                LOCATION.debugT(
                                "Deletion of the SP session entr(y/ies) failed "
                                        + "for {0} expired sessions and succeeded for {1} expired sessions.",
                                new Object[] { failedBatchItems, succeededBatchItems });
            }
        }
        statSPSessions.close();
        statSPSessions = null;

        int[] deleteResultsForIdPSessionEntries = statIdPSessions.executeBatch();
        if (LOCATION.beDebug()) {
            succeededBatchItems = Util.evaluateSucceededSQLBatchResults(deleteResultsForIdPSessionEntries);
            failedBatchItems = deleteResultsForIdPSessionEntries.length - succeededBatchItems;
            if (failedBatchItems == 0) {
                LOCATION.debugT(
                                "All IDP session entr(y/ies) have been deleted for "
                                        + "all expired sessions.");
            } else {
                LOCATION.debugT(
                                "Deletion of the IDP session entr(y/ies) failed "
                                        + "for {0} expired sessions and succeeded for {1} expired sessions.",
                                new Object[] { failedBatchItems, succeededBatchItems });
            }
         }
        statIdPSessions.close();
        statIdPSessions = null;
    }

    /**
     * Clean up while searching for expired IdP sessions on the database.
     *
     * @param dbContext
     * @param resultSet
     * @param statement
     */
    private void cleanUpSearchTransaction(final IDatabaseContext dbContext,
                                                 ResultSet resultSet,
                                                 PreparedStatement statement) {
        // The result set is closed before its statement. The nested try/finally ensures the
        // rollback happens even if closing throws an unexpected exception.
        try {
            if (resultSet != null) {
                try {
                    resultSet.close();
                    resultSet = null;
                } catch (SQLException e) {
                    LOCATION.traceThrowableT(
                                             Severity.DEBUG,
                                             IdPResourceAccessor.getTraceMessage("exc.gen.persistence.error_in_close"),
                                             e);
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                    statement = null;
                } catch (SQLException e) {
                    LOCATION.traceThrowableT(
                                             Severity.DEBUG,
                                             IdPResourceAccessor.getTraceMessage("exc.gen.persistence.error_in_close"),
                                             e);
                }
            }
        } finally {
            try {
                // rollback the search transaction
                this.dbAccess.rollbackTransaction(dbContext);
            } catch (IdPPersistenceException e) {
                LOCATION.traceThrowableT(
                                         Severity.DEBUG,
                                         IdPResourceAccessor.getTraceMessage("exc.gen.persistence.error_in_rollback"),
                                         e);
            }
        }
    }

    /**
     * Clean up for batches of the session clean up process.
     *
     * @param dbContext
     * @param statAuthnContexts
     * @param statSPSessions
     * @param statIdPSessions
     */
    @SuppressWarnings("unused")
    private void cleanUpBatchTransaction(final IDatabaseContext dbContext,
                                                 PreparedStatement statAuthnContexts,
                                                 PreparedStatement statSPSessions,
                                                 PreparedStatement statIdPSessions) {
        // The statements may already be closed by executeBatch; a second close is expected to do
        // nothing.
        try {
            // close all statements
            if (statAuthnContexts != null) {
                try {
                    statAuthnContexts.close();
                    statAuthnContexts = null;
                } catch (SQLException e) {
                    LOCATION.traceThrowableT(
                                             Severity.DEBUG,
                                             IdPResourceAccessor.getTraceMessage("exc.gen.persistence.error_in_close"),
                                             e);
                }
            }
            if (statSPSessions != null) {
                try {
                    statSPSessions.close();
                    statSPSessions = null;
                } catch (SQLException e) {
                    LOCATION.traceThrowableT(
                                             Severity.DEBUG,
                                             IdPResourceAccessor.getTraceMessage("exc.gen.persistence.error_in_close"),
                                             e);
                }
            }
            if (statIdPSessions != null) {
                try {
                    statIdPSessions.close();
                    statIdPSessions = null;
                } catch (SQLException e) {
                    LOCATION.traceThrowableT(
                                             Severity.DEBUG,
                                             IdPResourceAccessor.getTraceMessage("exc.gen.persistence.error_in_close"),
                                             e);
                }
            }
        } finally {
            try {
                // rollback the transaction
                this.dbAccess.rollbackTransaction(dbContext);
            } catch (IdPPersistenceException e) {
                LOCATION.traceThrowableT(
                                         Severity.DEBUG,
                                         IdPResourceAccessor.getTraceMessage("exc.gen.persistence.error_in_rollback"),
                                         e);
            }
        }
    }
}
