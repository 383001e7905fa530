/*
 * Stores front channel Single Logout processes across four tables: one row per process, the IdP
 * sessions the process logs out, the logout requests sent to service providers, and the sessions
 * each request covers. Every SQL text is built once in the static initializer, and every statement
 * filters or fills the IDP_ID column with the ID from Util.getIdPIDForPersistence, so one set of
 * tables can hold rows for several IdPs. Each public method opens its own transaction through the
 * IDatabaseAccess taken from the IdP service, runs its statements, refreshes the cache region
 * keyed by session ID, commits, and then calls rollback in its finally block whether or not the
 * commit happened. Reads try the cache first and take a read lock on the session ID only on a
 * miss. Updates and deletes take a write lock on the process ID. Request status and the
 * partial-logout flag are stored as short codes by the private mapping helpers at the end.
 */
package com.sap.security.saml2.idp.core.slo;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.locking.IdPLockingException;
import com.sap.security.saml2.idp.api.persistence.IDatabaseAccess;
import com.sap.security.saml2.idp.api.persistence.IDatabaseContext;
import com.sap.security.saml2.idp.api.persistence.IdPPersistenceException;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.core.util.Util;
import com.sap.tc.logging.Location;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data access for front channel SLO processes. The constructor is package-private, so only classes
 * in this package create instances. getFrontChannelSLOProcess passes this instance into each
 * process object it rebuilds, which lets that object call back for its own updates and deletion.
 */
public class SLOPersistence {

	// logging:
	private static final Location LOC = Location.getLocation(SLOPersistence.class);
	// database table names:
	private static final String TBL_FC_PROCESSES = "IDP_SLO_FC_PROCS";
	// database table columns, corresponding to properties of a SLO Process:
	private static final String COL_FC_PROCESSES_IDP = "IDP_ID";
	/**
	 * Every select, update and delete on IDP_SLO_FC_PROCS filters on IDP_ID and PROCESS_ID
	 * together, so a process ID is only looked up within one IdP.
	 */
	private static final String COL_FC_PROCESSES_PROCESS_ID = "PROCESS_ID";
	private static final String COL_FC_PROCESSES_SUBJECT_ID = "SUBJECT_ID";
	private static final String COL_FC_PROCESSES_LOGOUT_REASON = "LOGOUT_REASON";
	/**
	 * A null value read back from this column makes getFrontChannelSLOProcess rebuild an
	 * IdP-initiated process. Any non-null value rebuilds an SP-initiated one.
	 */
	private static final String COL_FC_PROCESSES_INITIAL_REQUEST_ISSUER = "INIT_REQ_ISSUER";
	private static final String COL_FC_PROCESSES_INITIAL_REQUEST_ID = "INIT_REQ_ID";
	private static final String COL_FC_PROCESSES_INITIAL_REQUEST_BINDING = "INIT_REQ_BINDING";
	private static final String COL_FC_PROCESSES_INITIAL_RELAY_STATE_OR_REDIRECT_URL = "INIT_RELAY_STATE";
	/**
	 * Written as 1 or 0 by mapBooleanToShort and read back as true for any value above 0.
	 */
	private static final String COL_FC_PROCESSES_PARTIAL_LOGOUT_CAUSED_IN_PLANNING = "PARTIAL_LOGOUT";
	// table that maps process IDs to their associated IdP session IDs:
	private static final String TBL_FC_PROCESS_SESSIONS = "IDP_SLO_FC_SESS";
	// columns corresponding to "list of IdP sessions to logout" property of a SLO Process:
	private static final String COL_FC_PROCESS_SESSIONS_IDP = "IDP_ID";
	/**
	 * One row per session ID per process. This is the table that SQL_SELECT_PROCESS_BY_SESSION_ID
	 * searches by session ID before it joins to the process row.
	 */
	private static final String COL_FC_PROCESS_SESSIONS_SESSION_ID = "SESSION_ID";
	private static final String COL_FC_PROCESS_SESSIONS_PROCESS_ID = "PROCESS_ID";
	// table mapping front channel SLO Process IDs to their associated requests:
	private static final String TBL_FC_REQUESTS = "IDP_SLO_FC_REQS";
	// columns corresponding to "list of associated front channel SLO requests" property of a SLO Process
	// (only for front channel Single Logout processes):
	private static final String COL_FC_REQUESTS_IDP = "IDP_ID";
	private static final String COL_FC_REQUESTS_PROCESS_ID = "PROCESS_ID";
	private static final String COL_FC_REQUESTS_REQUEST_ID = "REQUEST_ID";
	private static final String COL_FC_REQUESTS_SP_NAME = "SP_NAME";
	/**
	 * Holds the short code from mapStatus(SLORequestStatus): 1 to 4 for the known statuses, -1 for
	 * anything else.
	 */
	private static final String COL_FC_REQUESTS_STATUS = "STATUS";
	// table that maps front channel logout request IDs to their associated session IDs:
	private static final String TBL_FC_REQUEST_SESSIONS = "IDP_SLO_FC_REQ_SES";
	// columns corresponding to "list of associated session IDs" property of a front channel logout request:
	private static final String COL_FC_REQUEST_SESSIONS_IDP = "IDP_ID";
	private static final String COL_FC_REQUEST_SESSIONS_PROCESS_ID = "PROCESS_ID";
	/**
	 * Links a session row to a row of IDP_SLO_FC_REQS with the same process ID. On load, a session
	 * row whose request ID matches no loaded request is skipped.
	 */
	private static final String COL_FC_REQUEST_SESSIONS_REQUEST_ID = "REQUEST_ID";
	private static final String COL_FC_REQUEST_SESSIONS_SESSION_ID = "SESSION_ID";
	// prepared SQL statements (created in the static initializer block); all of them are restricted
	// to the IdP identified by the IdP ID in the where clause.
	private static final String SQL_INSERT_PROCESS;
	/**
	 * Callers bind parameters by position, so the order of the '?' placeholders in each text must
	 * match the order of the set calls in the method that uses it.
	 */
	private static final String SQL_INSERT_PROCESS_SESSIONS;
	private static final String SQL_INSERT_FC_REQUESTS;
	private static final String SQL_INSERT_FC_REQUEST_SESSIONS;
	/**
	 * A join of the process-sessions table with the process table. The first parameter is the IdP
	 * ID and the second is the session ID.
	 */
	private static final String SQL_SELECT_PROCESS_BY_SESSION_ID;
	private static final String SQL_SELECT_PROCESS_SESSIONS_BY_PROCESS_ID;
	private static final String SQL_SELECT_FC_REQUESTS_BY_PROCESS_ID;
	private static final String SQL_SELECT_FC_REQUEST_SESSIONS_BY_PROCESS_ID;
	/**
	 * The new status is the first parameter, before the three WHERE parameters (IdP, process,
	 * request), because SET comes before WHERE in the text.
	 */
	private static final String SQL_UPDATE_FC_REQUEST_BY_REQUEST_ID;
	/**
	 * The four DELETE texts each remove every row of one table for an IdP and process ID.
	 * deleteFrontChannelSLOProcess runs them in the reverse order of their declaration here.
	 */
	private static final String SQL_DELETE_PROCESS_BY_PROCESS_ID;
	private static final String SQL_DELETE_PROCESS_SESSIONS_BY_PROCESS_ID;
	private static final String SQL_DELETE_FC_REQUESTS_BY_PROCESS_ID;
	private static final String SQL_DELETE_FC_REQUEST_SESSIONS_BY_PROCESS_ID;
	// name of the cache region holding SLO processes by session ID, to avoid repeated loads
	// of the same SLO process from the database.
	public static final String CACHE_REGION = "SEC-SAML2-IdP-SLO-Processes";

	static {
		// create all SQL statements at startup:
		LOC.debugT("Preparing SQL statements...");
		// Column names are appended from the constants above, so renaming a column constant
		// changes both the insert and the select texts that use it.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("INSERT INTO ");
		stringBuilder.append(TBL_FC_PROCESSES);
		stringBuilder.append(" (");
		stringBuilder.append(COL_FC_PROCESSES_IDP);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_PROCESSES_PROCESS_ID);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_PROCESSES_SUBJECT_ID);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_PROCESSES_LOGOUT_REASON);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_PROCESSES_INITIAL_REQUEST_ISSUER);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_PROCESSES_INITIAL_REQUEST_ID);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_PROCESSES_INITIAL_REQUEST_BINDING);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_PROCESSES_INITIAL_RELAY_STATE_OR_REDIRECT_URL);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_PROCESSES_PARTIAL_LOGOUT_CAUSED_IN_PLANNING);
		// Nine placeholders, one per listed column. The logout reason is the fourth column, before
		// the issuer, and insertFrontChannelSLOProcess binds in this same order.
		stringBuilder.append(") VALUES (?,?,?,?,?,?,?,?,?)");
		SQL_INSERT_PROCESS = stringBuilder.toString();
		// The beDebug check avoids creating the argument array when debug tracing is off. The same
		// pattern is used after every statement below.
		if (LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_INSERT_PROCESS: {0}",
					new Object[] { SQL_INSERT_PROCESS });
		}

		stringBuilder = new StringBuilder();
		stringBuilder.append("INSERT INTO ");
		stringBuilder.append(TBL_FC_PROCESS_SESSIONS);
		stringBuilder.append(" (");
		stringBuilder.append(COL_FC_PROCESS_SESSIONS_IDP);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_PROCESS_SESSIONS_SESSION_ID);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_PROCESS_SESSIONS_PROCESS_ID);
		// Unlike the other three tables, this one puts the session ID before the process ID, so
		// the insert binds the session ID second and the process ID third.
		stringBuilder.append(") VALUES (?,?,?)");
		SQL_INSERT_PROCESS_SESSIONS = stringBuilder.toString();
		if (LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_INSERT_PROCESS_SESSIONS: {0}",
					new Object[] { SQL_INSERT_PROCESS_SESSIONS });
		}

		stringBuilder = new StringBuilder();
		stringBuilder.append("INSERT INTO ");
		stringBuilder.append(TBL_FC_REQUESTS);
		stringBuilder.append(" (");
		stringBuilder.append(COL_FC_REQUESTS_IDP);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_REQUESTS_PROCESS_ID);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_REQUESTS_REQUEST_ID);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_REQUESTS_SP_NAME);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_REQUESTS_STATUS);
		// Five placeholders: IdP, process, request ID, SP name and status code.
		stringBuilder.append(") VALUES (?,?,?,?,?)");
		SQL_INSERT_FC_REQUESTS = stringBuilder.toString();
		if (LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_INSERT_REQUESTS: {0}",
					new Object[] { SQL_INSERT_FC_REQUESTS });
		}

		stringBuilder = new StringBuilder();
		stringBuilder.append("INSERT INTO ");
		stringBuilder.append(TBL_FC_REQUEST_SESSIONS);
		stringBuilder.append(" (");
		stringBuilder.append(COL_FC_REQUEST_SESSIONS_IDP);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_REQUEST_SESSIONS_PROCESS_ID);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_REQUEST_SESSIONS_REQUEST_ID);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_REQUEST_SESSIONS_SESSION_ID);
		// Four placeholders: IdP, process, request ID and session ID.
		stringBuilder.append(") VALUES (?,?,?,?)");
		SQL_INSERT_FC_REQUEST_SESSIONS = stringBuilder.toString();
		if (LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_INSERT_REQUEST_SESSIONS: {0}",
					new Object[] { SQL_INSERT_FC_REQUEST_SESSIONS });
		}

		// Selects only process columns, prefixed by the "process" alias, because the same column
		// names IDP_ID and PROCESS_ID exist in both joined tables.
		stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT ");
		stringBuilder.append("process.");
		stringBuilder.append(COL_FC_PROCESSES_PROCESS_ID);
		stringBuilder.append(", process.");
		stringBuilder.append(COL_FC_PROCESSES_SUBJECT_ID);
		stringBuilder.append(", process.");
		stringBuilder.append(COL_FC_PROCESSES_LOGOUT_REASON);
		stringBuilder.append(", process.");
		stringBuilder.append(COL_FC_PROCESSES_INITIAL_REQUEST_ISSUER);
		stringBuilder.append(", process.");
		stringBuilder.append(COL_FC_PROCESSES_INITIAL_REQUEST_ID);
		stringBuilder.append(", process.");
		stringBuilder.append(COL_FC_PROCESSES_INITIAL_REQUEST_BINDING);
		stringBuilder.append(", process.");
		stringBuilder.append(COL_FC_PROCESSES_INITIAL_RELAY_STATE_OR_REDIRECT_URL);
		stringBuilder.append(", process.");
		stringBuilder.append(COL_FC_PROCESSES_PARTIAL_LOGOUT_CAUSED_IN_PLANNING);
		stringBuilder.append(" FROM ");
		stringBuilder.append(TBL_FC_PROCESS_SESSIONS);
		stringBuilder.append(" sessions, ");
		stringBuilder.append(TBL_FC_PROCESSES);
		stringBuilder.append(" process ");
		// Only the sessions side is compared with parameters. The process row is then matched on
		// equal IdP ID and process ID.
		stringBuilder.append("WHERE ");
		stringBuilder.append("sessions.");
		stringBuilder.append(COL_FC_PROCESS_SESSIONS_IDP);
		stringBuilder.append(" = ? ");
		stringBuilder.append("AND ");
		stringBuilder.append("sessions.");
		stringBuilder.append(COL_FC_PROCESS_SESSIONS_SESSION_ID);
		stringBuilder.append(" = ? ");
		stringBuilder.append("AND ");
		stringBuilder.append("process.");
		stringBuilder.append(COL_FC_PROCESSES_IDP);
		stringBuilder.append(" = sessions.");
		stringBuilder.append(COL_FC_PROCESS_SESSIONS_IDP);
		stringBuilder.append(" AND ");
		stringBuilder.append("process.");
		stringBuilder.append(COL_FC_PROCESSES_PROCESS_ID);
		stringBuilder.append(" = sessions.");
		stringBuilder.append(COL_FC_PROCESS_SESSIONS_PROCESS_ID);
		// If one session ID belongs to more than one process of the same IdP, this returns one row
		// per process, and the caller reads only the first row.
		SQL_SELECT_PROCESS_BY_SESSION_ID = stringBuilder.toString();
		if (LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_SELECT_PROCESS_ATTRS_BY_SESSION_ID: {0}",
					new Object[] { SQL_SELECT_PROCESS_BY_SESSION_ID });
		}

		// Loads every session ID of a process, using the process ID found by the join above.
		stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT ");
		stringBuilder.append(COL_FC_PROCESS_SESSIONS_SESSION_ID);
		stringBuilder.append(" FROM ");
		stringBuilder.append(TBL_FC_PROCESS_SESSIONS);
		stringBuilder.append(" WHERE ");
		stringBuilder.append(COL_FC_PROCESS_SESSIONS_IDP);
		stringBuilder.append(" = ? ");
		stringBuilder.append("AND ");
		stringBuilder.append(COL_FC_PROCESS_SESSIONS_PROCESS_ID);
		stringBuilder.append(" = ?");
		SQL_SELECT_PROCESS_SESSIONS_BY_PROCESS_ID = stringBuilder.toString();
		if (LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_SELECT_PROCESS_SESSIONS_BY_PROCESS_ID: {0}",
					new Object[] { SQL_SELECT_PROCESS_SESSIONS_BY_PROCESS_ID });
		}

		// Loads request ID, SP name and status for every request of a process. The request
		// sessions are read separately and attached afterwards.
		stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT ");
		stringBuilder.append(COL_FC_REQUESTS_REQUEST_ID);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_REQUESTS_SP_NAME);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_REQUESTS_STATUS);
		stringBuilder.append(" FROM ");
		stringBuilder.append(TBL_FC_REQUESTS);
		stringBuilder.append(" WHERE ");
		stringBuilder.append(COL_FC_REQUESTS_IDP);
		stringBuilder.append(" = ? ");
		stringBuilder.append("AND ");
		stringBuilder.append(COL_FC_REQUESTS_PROCESS_ID);
		stringBuilder.append(" = ?");
		SQL_SELECT_FC_REQUESTS_BY_PROCESS_ID = stringBuilder.toString();
		if (LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_SELECT_FC_REQUESTS_BY_PROCESS_ID: {0}",
					new Object[] { SQL_SELECT_FC_REQUESTS_BY_PROCESS_ID });
		}

		// Returns request ID and session ID pairs for every request of the process in one query,
		// rather than one query per request.
		stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT ");
		stringBuilder.append(COL_FC_REQUEST_SESSIONS_REQUEST_ID);
		stringBuilder.append(", ");
		stringBuilder.append(COL_FC_REQUEST_SESSIONS_SESSION_ID);
		stringBuilder.append(" FROM ");
		stringBuilder.append(TBL_FC_REQUEST_SESSIONS);
		stringBuilder.append(" WHERE ");
		stringBuilder.append(COL_FC_REQUEST_SESSIONS_IDP);
		stringBuilder.append(" = ? ");
		stringBuilder.append("AND ");
		stringBuilder.append(COL_FC_REQUEST_SESSIONS_PROCESS_ID);
		stringBuilder.append(" = ?");
		SQL_SELECT_FC_REQUEST_SESSIONS_BY_PROCESS_ID = stringBuilder.toString();
		if (LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_SELECT_REQUEST_SESSIONS_BY_PROCESS_ID: {0}",
					new Object[] { SQL_SELECT_FC_REQUEST_SESSIONS_BY_PROCESS_ID });
		}

		// Changes only the status. The SP name and the request's session rows stay as they were
		// inserted.
		stringBuilder = new StringBuilder();
		stringBuilder.append("UPDATE ");
		stringBuilder.append(TBL_FC_REQUESTS);
		stringBuilder.append(" SET ");
		stringBuilder.append(COL_FC_REQUESTS_STATUS);
		stringBuilder.append(" = ? ");
		stringBuilder.append("WHERE ");
		stringBuilder.append(COL_FC_REQUESTS_IDP);
		stringBuilder.append(" = ? ");
		stringBuilder.append("AND ");
		stringBuilder.append(COL_FC_REQUESTS_PROCESS_ID);
		stringBuilder.append(" = ? ");
		stringBuilder.append("AND ");
		stringBuilder.append(COL_FC_REQUESTS_REQUEST_ID);
		stringBuilder.append(" = ?");
		SQL_UPDATE_FC_REQUEST_BY_REQUEST_ID = stringBuilder.toString();
		if (LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_UPDATE_FC_REQUEST_BY_REQUEST_ID: {0}",
					new Object[] { SQL_UPDATE_FC_REQUEST_BY_REQUEST_ID });
		}

		// Removes the process row itself. It runs last in deleteFrontChannelSLOProcess, after the
		// three dependent tables.
		stringBuilder = new StringBuilder();
		stringBuilder.append("DELETE FROM ");
		stringBuilder.append(TBL_FC_PROCESSES);
		stringBuilder.append(" WHERE ");
		stringBuilder.append(COL_FC_PROCESSES_IDP);
		stringBuilder.append(" = ? ");
		stringBuilder.append("AND ");
		stringBuilder.append(COL_FC_PROCESSES_PROCESS_ID);
		stringBuilder.append(" = ?");
		SQL_DELETE_PROCESS_BY_PROCESS_ID = stringBuilder.toString();
		if (LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_DELETE_PROCESS_BY_PROCESS_ID: {0}",
					new Object[] { SQL_DELETE_PROCESS_BY_PROCESS_ID });
		}

		// Removes the process-to-session rows, so lookups by any of those session IDs no longer
		// find the process.
		stringBuilder = new StringBuilder();
		stringBuilder.append("DELETE FROM ");
		stringBuilder.append(TBL_FC_PROCESS_SESSIONS);
		stringBuilder.append(" WHERE ");
		stringBuilder.append(COL_FC_PROCESS_SESSIONS_IDP);
		stringBuilder.append(" = ? ");
		stringBuilder.append("AND ");
		stringBuilder.append(COL_FC_PROCESS_SESSIONS_PROCESS_ID);
		stringBuilder.append(" = ?");
		SQL_DELETE_PROCESS_SESSIONS_BY_PROCESS_ID = stringBuilder.toString();
		if (LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_DELETE_PROCESS_SESSIONS_BY_PROCESS_ID: {0}",
					new Object[] { SQL_DELETE_PROCESS_SESSIONS_BY_PROCESS_ID });
		}

		// Removes all logout request rows of the process.
		stringBuilder = new StringBuilder();
		stringBuilder.append("DELETE FROM ");
		stringBuilder.append(TBL_FC_REQUESTS);
		stringBuilder.append(" WHERE ");
		stringBuilder.append(COL_FC_REQUESTS_IDP);
		stringBuilder.append(" = ? ");
		stringBuilder.append("AND ");
		stringBuilder.append(COL_FC_REQUESTS_PROCESS_ID);
		stringBuilder.append(" = ?");
		SQL_DELETE_FC_REQUESTS_BY_PROCESS_ID = stringBuilder.toString();
		if (LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_DELETE_FC_REQUESTS_BY_PROCESS_ID: {0}",
					new Object[] { SQL_DELETE_FC_REQUESTS_BY_PROCESS_ID });
		}

		// Removes all request-to-session rows of the process. It runs first in
		// deleteFrontChannelSLOProcess.
		stringBuilder = new StringBuilder();
		stringBuilder.append("DELETE FROM ");
		stringBuilder.append(TBL_FC_REQUEST_SESSIONS);
		stringBuilder.append(" WHERE ");
		stringBuilder.append(COL_FC_REQUEST_SESSIONS_IDP);
		stringBuilder.append(" = ? ");
		stringBuilder.append("AND ");
		stringBuilder.append(COL_FC_REQUEST_SESSIONS_PROCESS_ID);
		stringBuilder.append(" = ?");
		SQL_DELETE_FC_REQUEST_SESSIONS_BY_PROCESS_ID = stringBuilder.toString();
		if (LOC.beDebug()) {
			LOC.debugT("Prepared SQL statement SQL_DELETE_FC_REQUEST_SESSIONS_BY_PROCESS_ID: {0}",
					new Object[] { SQL_DELETE_FC_REQUEST_SESSIONS_BY_PROCESS_ID });
		}
	}

	/**
	 * Handed to every process object rebuilt by getFrontChannelSLOProcess.
	 */
	private IIdPService _idpService;
	/**
	 * Source of every transaction, connection, lock and cache entry used by the methods below.
	 */
	private IDatabaseAccess _dbAccess;

	/**
	 * Fetches the database access once, so all later calls on this instance share the same
	 * IDatabaseAccess.
	 */
	SLOPersistence(final IIdPService idpService) {
		_idpService = idpService;
		_dbAccess = idpService.getDatabaseAccess();
	}

	/**
	 * Writes a new process in one transaction, in this order: the process row, one batch of
	 * process sessions, then one batch of requests and one batch of request sessions. It then
	 * caches the process under every session ID and commits. Requests are told they are persisted
	 * only after the commit returns. Any IdP persistence or SQL failure is rethrown as
	 * SLOPersistenceException carrying the process ID.
	 */
	public void insertFrontChannelSLOProcess(final SAML2Config config, final String processID,
			final String subjectID, final String initialRequestIssuer, final String initialRequestID,
			final String initialRequestBinding, final String logoutReason, final List<String> sessionIDs,
			final Collection<FrontChannelSLORequest> frontChannelSLORequests,
			final String initialRelayStateOrRedirectURL, final boolean partialLogoutBecauseOfErrorWhilePlanning,
			final FrontChannelSLOProcess process) throws SLOPersistenceException {
		if (LOC.beDebug()) {
			LOC.debugT(
					"Inserting data about front channel Single Logout process {0} (including associated Single Logout requests) into the database.",
					new Object[] { processID });
		}
		// The IdP ID in byte form is bound first in every statement of this method, which scopes
		// all inserted rows to this IdP.
		final byte[] idpID = Util.getIdPIDForPersistence(config);

		IDatabaseContext dbContext = null;
		PreparedStatement statement = null;
		// statement for the request sessions; in the finally block it is closed before "statement",
		// and both are closed before the transaction is rolled back:
		PreparedStatement requestSessionStatement = null;
		try {
			// All four inserts run inside this one transaction, so none of them becomes visible
			// unless the commit below is reached.
			dbContext = _dbAccess.beginTransaction(false);
			final Connection dbConnection = dbContext.getConnection();

			statement = dbConnection.prepareStatement(SQL_INSERT_PROCESS);
			// The counter starts at 1 because JDBC parameter indexes are 1-based. Each
			// post-increment moves to the next placeholder in column order.
			int argCounter = 1;
			statement.setBytes(argCounter++, idpID);
			statement.setString(argCounter++, processID);
			statement.setString(argCounter++, subjectID);
			statement.setString(argCounter++, logoutReason);
			statement.setString(argCounter++, initialRequestIssuer);
			statement.setString(argCounter++, initialRequestID);
			statement.setString(argCounter++, initialRequestBinding);
			statement.setString(argCounter++, initialRelayStateOrRedirectURL);
			// The boolean is stored as a short: true becomes 1 and false becomes 0.
			statement.setShort(argCounter++, mapBooleanToShort(partialLogoutBecauseOfErrorWhilePlanning));
			statement.executeUpdate();
			// Setting the variable to null after closing keeps the finally block from closing the
			// same statement a second time.
			statement.close();
			statement = null;

			// One prepared statement is reused for every session ID. The rows are collected with
			// addBatch and sent together by executeBatch.
			statement = dbConnection.prepareStatement(SQL_INSERT_PROCESS_SESSIONS);
			for (final String sessionID : sessionIDs) {
				if (LOC.beDebug()) {
					LOC.debugT("Inserting session ID {0} for Single Logout process {1}",
							new Object[] { sessionID, processID });
				}
				// The counter restarts at 1 for each row, because parameters are rebound before
				// every addBatch.
				int sessionArgCounter = 1;
				statement.setBytes(sessionArgCounter++, idpID);
				statement.setString(sessionArgCounter++, sessionID);
				statement.setString(sessionArgCounter++, processID);
				statement.addBatch();
			}
			statement.executeBatch();
			statement.close();
			statement = null;

			// Requests are optional. A null or empty collection skips both request tables, and
			// only the process and its sessions are stored.
			if (frontChannelSLORequests != null && !frontChannelSLORequests.isEmpty()) {
				statement = dbConnection.prepareStatement(SQL_INSERT_FC_REQUESTS);
				// Both statements stay open together, so each request row and that request's
				// session rows can be added to their batches in the same loop pass.
				requestSessionStatement = dbConnection.prepareStatement(SQL_INSERT_FC_REQUEST_SESSIONS);
				for (final FrontChannelSLORequest sloRequest : frontChannelSLORequests) {
					if (LOC.beDebug()) {
						LOC.debugT("Inserting front channel logout request {0} for Single Logout process {1}",
								new Object[] { sloRequest.getID(), processID });
					}
					int requestArgCounter = 1;
					statement.setBytes(requestArgCounter++, idpID);
					statement.setString(requestArgCounter++, processID);
					statement.setString(requestArgCounter++, sloRequest.getID());
					statement.setString(requestArgCounter++, sloRequest.getSPName());
					// The status enum is converted to its short code. For example, SENT is stored
					// as 2.
					statement.setShort(requestArgCounter++, mapStatus(sloRequest.getStatus()));
					statement.addBatch();
					// Adds one row per session related to this request. A request with no related
					// sessions adds none.
					for (final String sessionID : sloRequest.getIDsOfRelatedSessions()) {
						if (LOC.beDebug()) {
							LOC.debugT(
									"Inserting session ID {0} for front channel logout request {1},belonging to Single Logout process {2}",
									new Object[] { sessionID, sloRequest.getID(), processID });
						}
						int requestSessionArgCounter = 1;
						requestSessionStatement.setBytes(requestSessionArgCounter++, idpID);
						requestSessionStatement.setString(requestSessionArgCounter++, processID);
						requestSessionStatement.setString(requestSessionArgCounter++, sloRequest.getID());
						requestSessionStatement.setString(requestSessionArgCounter++, sessionID);
						requestSessionStatement.addBatch();
					}
				}
				// The request batch is executed before the request-session batch, and both run in
				// the same transaction as the process insert.
				statement.executeBatch();
				statement.close();
				statement = null;
				requestSessionStatement.executeBatch();
				requestSessionStatement.close();
				requestSessionStatement = null;
			}

			if (LOC.beDebug()) {
				LOC.debugT("Committing all database changes related to Single Logout process {0}.",
						new Object[] { processID });
			}

			// Each session ID of the process is mapped to the given process object before the
			// commit. A later getFrontChannelSLOProcess for any of these sessions then returns
			// that object without querying.
			for (final String sessionID : sessionIDs) {
				dbContext.putCacheEntry(CACHE_REGION, sessionID, process);
			}
			_dbAccess.commitTransaction(dbContext);

			// Reached only after commitTransaction returns. If the commit throws, no request is
			// notified.
			if (frontChannelSLORequests != null) {
				for (final FrontChannelSLORequest sloRequest : frontChannelSLORequests) {
					sloRequest.notifyPersisted();
				}
			}
		} catch (final IdPPersistenceException ex) {
			// Both failure types are wrapped with the same message key and the process ID.
			throw new SLOPersistenceException(LOC, "exc.slopers.insert_process", new Object[] { processID }, ex);
		} catch (final SQLException ex) {
			throw new SLOPersistenceException(LOC, "exc.slopers.insert_process", new Object[] { processID }, ex);
		} finally {
			// The three cleanup steps are nested in finally blocks, so the request-session
			// statement, the main statement and the rollback each get their turn even if an
			// earlier step throws. Rollback is called on every path, including after a successful
			// commit. An exception thrown here replaces any exception already leaving the try
			// block.
			try {
				if (requestSessionStatement != null) {
					requestSessionStatement.close();
				}
			} catch (SQLException e) {
				throw new SLOPersistenceException(LOC, "exc.gen.persistence.error_in_close", e);
			} finally {
				try {
					if (statement != null) {
						statement.close();
					}
				} catch (SQLException e) {
					throw new SLOPersistenceException(LOC, "exc.gen.persistence.error_in_close", e);
				} finally {
					try {
						_dbAccess.rollbackTransaction(dbContext);
					} catch (IdPPersistenceException e) {
						throw new SLOPersistenceException(LOC, "exc.gen.persistence.error_in_rollback", e);
					}
				}
			}
		}

	}

	/**
	 * Returns the process that logs out the given session, or null if there is none. A cache hit
	 * is returned at once. On a miss, the method takes a read lock on the session ID and runs four
	 * queries: the process row, its sessions, its requests and the request sessions. It then
	 * builds the process, caches it under this session ID and commits.
	 */
	public FrontChannelSLOProcess getFrontChannelSLOProcess(final SAML2Config config, final IIdPSession session)
			throws SLOPersistenceException {
		if (LOC.beDebug()) {
			LOC.debugT("Trying to retrieve front channel logout process for session {0}.",
					new Object[] { session.getID() });
		}
		final byte[] idpID = Util.getIdPIDForPersistence(config);

		IDatabaseContext dbContext = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		try {
			dbContext = _dbAccess.beginTransaction(false);

			// The cache is keyed by session ID. Insert and update put the process under every
			// session ID. Delete puts null, which this check treats the same as a miss.
			final FrontChannelSLOProcess cached = (FrontChannelSLOProcess) dbContext.getCacheEntry(CACHE_REGION,
					session.getID());
			// On a hit the transaction is committed and the cached object returned, with no lock
			// taken and no query run.
			if (cached != null) {
				_dbAccess.commitTransaction(dbContext);
				return cached;
			}

			// read lock on the session ID while the process is loaded:
			dbContext.getReadLock(session.getID());
			final Connection dbConnection = dbContext.getConnection();
			statement = dbConnection.prepareStatement(SQL_SELECT_PROCESS_BY_SESSION_ID);
			int requestArgCounter = 1;
			statement.setBytes(requestArgCounter++, idpID);
			statement.setString(requestArgCounter++, session.getID());

			results = statement.executeQuery();
			// When no row is found, null is returned and nothing is cached, so the next call for
			// this session queries the database again.
			if (!results.next()) {
				if (LOC.beDebug()) {
					LOC.debugT("There is no front channel Single Logout process for session {0}.",
							new Object[] { session.getID() });
				}
				results.close();
				results = null;
				statement.close();
				statement = null;
				_dbAccess.commitTransaction(dbContext);
				return null;
			}
			// Only the first row is read. Columns are fetched by name, so their order in the
			// select text does not matter here.
			final String processID = results.getString(COL_FC_PROCESSES_PROCESS_ID);
			final String subjectID = results.getString(COL_FC_PROCESSES_SUBJECT_ID);
			final String logoutReason = results.getString(COL_FC_PROCESSES_LOGOUT_REASON);
			final String initialRequestIssuer = results.getString(COL_FC_PROCESSES_INITIAL_REQUEST_ISSUER);
			final String initialRequestID = results.getString(COL_FC_PROCESSES_INITIAL_REQUEST_ID);
			final String initialRequestBinding = results.getString(COL_FC_PROCESSES_INITIAL_REQUEST_BINDING);
			final String initialRelayStateOrRedirectURL = results
					.getString(COL_FC_PROCESSES_INITIAL_RELAY_STATE_OR_REDIRECT_URL);
			// Any stored value above 0 reads as true. For example, 1 gives true and 0 gives false.
			final boolean partialLogoutBecauseOfErrorWhilePlanning = mapShortToBoolean(
					results.getShort(COL_FC_PROCESSES_PARTIAL_LOGOUT_CAUSED_IN_PLANNING));
			results.close();
			results = null;
			statement.close();
			statement = null;

			// Collects every session ID of the process, including the session that was passed in.
			statement = dbConnection.prepareStatement(SQL_SELECT_PROCESS_SESSIONS_BY_PROCESS_ID);
			int argCounter = 1;
			statement.setBytes(argCounter++, idpID);
			statement.setString(argCounter++, processID);
			results = statement.executeQuery();
			// The list keeps the order the database returns. The query has no ORDER BY, so that
			// order is not fixed.
			final List<String> sessionIDs = new ArrayList<>();
			while (results.next()) {
				sessionIDs.add(results.getString(COL_FC_PROCESS_SESSIONS_SESSION_ID));
			}
			results.close();
			results = null;
			statement.close();
			statement = null;

			statement = dbConnection.prepareStatement(SQL_SELECT_FC_REQUESTS_BY_PROCESS_ID);
			argCounter = 1;
			statement.setBytes(argCounter++, idpID);
			statement.setString(argCounter++, processID);
			results = statement.executeQuery();
			// Keyed by request ID, so the rows of the fourth query can be attached to their
			// request in constant time.
			final Map<String, FrontChannelSLORequest> sloRequestIDsToInstances = new HashMap<>();
			while (results.next()) {
				final String requestID = results.getString(COL_FC_REQUESTS_REQUEST_ID);
				final String spName = results.getString(COL_FC_REQUESTS_SP_NAME);
				// A stored code outside 1 to 4 gives a null status.
				final SLORequestStatus status = mapStatus(results.getShort(COL_FC_REQUESTS_STATUS));
				FrontChannelSLORequest request =
						new FrontChannelSLORequest(config, requestID, spName, status);
				sloRequestIDsToInstances.put(requestID, request);
			}
			results.close();
			results = null;
			statement.close();
			statement = null;

			statement = dbConnection.prepareStatement(SQL_SELECT_FC_REQUEST_SESSIONS_BY_PROCESS_ID);
			argCounter = 1;
			statement.setBytes(argCounter++, idpID);
			statement.setString(argCounter++, processID);
			results = statement.executeQuery();
			while (results.next()) {
				final String requestID = results.getString(COL_FC_REQUEST_SESSIONS_REQUEST_ID);
				final String sessionID = results.getString(COL_FC_REQUEST_SESSIONS_SESSION_ID);
				// A session row whose request ID was not loaded by the previous query is skipped
				// rather than raising an error.
				final FrontChannelSLORequest request = sloRequestIDsToInstances.get(requestID);
				if (request != null) {
					request.addSessionID(sessionID);
				}
			}
			results.close();
			results = null;
			statement.close();
			statement = null;

			// The requests are copied from the map's values, so their order follows HashMap
			// iteration, not the order they were read or inserted in.
			final Collection<FrontChannelSLORequest> sloRequests = new ArrayList<>(sloRequestIDsToInstances.size());
			for (final FrontChannelSLORequest sloRequest : sloRequestIDsToInstances.values()) {
				sloRequests.add(sloRequest);
			}

			final FrontChannelSLOProcess sloProcess;
			// An issuer value marks an SP-initiated process, which also keeps the initial request
			// ID and binding. Without an issuer, an IdP-initiated process is built without those
			// two fields. Both kinds receive this persistence object.
			if (initialRequestIssuer != null) {
				sloProcess = new SPInitiatedFCSLOProcess(_idpService, this, config, processID,
						subjectID, initialRequestIssuer, initialRequestID, logoutReason, sessionIDs, sloRequests,
						initialRequestBinding, initialRelayStateOrRedirectURL,
						partialLogoutBecauseOfErrorWhilePlanning);
			} else {
				sloProcess = new IdPInitiatedFCSLOProcess(_idpService, this, config, processID, subjectID,
						logoutReason, sessionIDs, sloRequests, initialRelayStateOrRedirectURL,
						partialLogoutBecauseOfErrorWhilePlanning);
			}

			if (LOC.beDebug()) {
				LOC.debugT("Found logout process:\n{0}", new Object[] { sloProcess.toString() });
			}
			// put the stored SLO process in the cache:
			dbContext.putCacheEntry(CACHE_REGION, session.getID(), sloProcess);
			_dbAccess.commitTransaction(dbContext);

			return sloProcess;
		} catch (final IdPPersistenceException ex) {
			// All three failure types are wrapped with the same message key and the session ID.
			throw new SLOPersistenceException(LOC, "exc.slopers.select_process_by_session",
					new Object[] { session.getID() }, ex);
		} catch (final IdPLockingException ex) {
			throw new SLOPersistenceException(LOC, "exc.slopers.select_process_by_session",
					new Object[] { session.getID() }, ex);
		} catch (final SQLException ex) {
			throw new SLOPersistenceException(LOC, "exc.slopers.select_process_by_session",
					new Object[] { session.getID() }, ex);
		} finally {
			// The result set is closed first, then the statement, then the transaction is rolled
			// back. Each step sits in the finally block of the one before it, and rollback also
			// runs after the commits on the success and cache-hit paths.
			try {
				if (results != null) {
					results.close();
				}
			} catch (SQLException e) {
				throw new SLOPersistenceException(LOC, "exc.gen.persistence.error_in_close", e);
			} finally {
				try {
					if (statement != null) {
						statement.close();
					}
				} catch (SQLException e) {
					throw new SLOPersistenceException(LOC, "exc.gen.persistence.error_in_close", e);
				} finally {
					try {
						_dbAccess.rollbackTransaction(dbContext);
					} catch (IdPPersistenceException e) {
						throw new SLOPersistenceException(LOC, "exc.gen.persistence.error_in_rollback", e);
					}
				}
			}
		}
	}

	/**
	 * Writes only the status of requests whose hasBeenModified is true, all in one batch under a
	 * write lock on the process ID. It then caches the process under each given session ID,
	 * commits, and tells every request in the collection that it is persisted. With a null or
	 * empty collection it returns before opening a transaction.
	 */
	public void updateFrontChannelSLOProcess(final SAML2Config config, final String processID,
			final Collection<FrontChannelSLORequest> frontChannelSLORequests, final List<String> sessionIDs,
			final FrontChannelSLOProcess process) throws SLOPersistenceException {
		if (LOC.beDebug()) {
			LOC.debugT(
					"Updating data about front channel Single Logout process {0} (including associated Single Logout requests) in the database.",
					new Object[] { processID });
		}
		// With nothing to write, no transaction is opened, no lock is taken and the cache is left
		// as it was.
		if (frontChannelSLORequests == null || frontChannelSLORequests.isEmpty()) {
			// there is no data to update!
			return;
		}
		final byte[] idpID = Util.getIdPIDForPersistence(config);

		IDatabaseContext dbContext = null;
		PreparedStatement statement = null;
		try {
			dbContext = _dbAccess.beginTransaction(false);
			// write lock on the process ID while its requests are updated:
			dbContext.getWriteLock(processID);

			final Connection dbConnection = dbContext.getConnection();
			statement = dbConnection.prepareStatement(SQL_UPDATE_FC_REQUEST_BY_REQUEST_ID);

			for (FrontChannelSLORequest sloRequest : frontChannelSLORequests) {
				// Unmodified requests are left out of the batch. For example, with three requests
				// of which only one is modified, the batch holds one UPDATE.
				if (sloRequest.hasBeenModified()) {
					if (LOC.beDebug()) {
						LOC.debugT("Updating front channel logout request {0} for Single Logout process {1}",
								new Object[] { sloRequest.getID(), processID });
					}
					int argCounter = 1;
					// The status is bound first because its placeholder is in the SET clause,
					// ahead of the three WHERE parameters.
					statement.setShort(argCounter++, mapStatus(sloRequest.getStatus()));
					statement.setBytes(argCounter++, idpID);
					statement.setString(argCounter++, processID);
					statement.setString(argCounter++, sloRequest.getID());
					statement.addBatch();
				}
			}
			statement.executeBatch();
			statement.close();
			statement = null;

			if (LOC.beDebug()) {
				LOC.debugT("Committing all database changes related to Single Logout process {0}.",
						new Object[] { processID });
			}

			// Every given session ID is pointed at the passed process object, replacing whatever
			// that entry held before.
			for (final String sessionID : sessionIDs) {
				dbContext.putCacheEntry(CACHE_REGION, sessionID, process);
			}
			_dbAccess.commitTransaction(dbContext);

			// Every request in the collection is notified after the commit, including the ones
			// that were not modified and so were not written.
			for (FrontChannelSLORequest sloRequest : frontChannelSLORequests) {
				sloRequest.notifyPersisted();
			}
		} catch (final IdPPersistenceException ex) {
			// All three failure types are wrapped with the same message key and the process ID.
			throw new SLOPersistenceException(LOC, "exc.slopers.update_process", new Object[] { processID }, ex);
		} catch (final IdPLockingException ex) {
			throw new SLOPersistenceException(LOC, "exc.slopers.update_process", new Object[] { processID }, ex);
		} catch (final SQLException ex) {
			throw new SLOPersistenceException(LOC, "exc.slopers.update_process", new Object[] { processID }, ex);
		} finally {
			// The statement is closed, and then rollback runs on every path, including after the
			// commit.
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				throw new SLOPersistenceException(LOC, "exc.gen.persistence.error_in_close", e);
			} finally {
				try {
					_dbAccess.rollbackTransaction(dbContext);
				} catch (IdPPersistenceException e) {
					throw new SLOPersistenceException(LOC, "exc.gen.persistence.error_in_rollback", e);
				}
			}
		}
	}

	/**
	 * Removes every stored row of the process under a write lock on its process ID. It deletes in
	 * this order: request sessions, requests, process sessions, then the process row. It then sets
	 * the cache entry of each given session ID to null and commits. The row counts are only
	 * logged.
	 */
	public void deleteFrontChannelSLOProcess(final SAML2Config config, final String processID,
			final List<String> sessionIDs) throws SLOPersistenceException {
		if (LOC.beDebug()) {
			LOC.debugT(
					"Deleting data about front channel Single Logout process {0} (including associated Single Logout requests) from the database.",
					new Object[] { processID });
		}
		final byte[] idpID = Util.getIdPIDForPersistence(config);

		IDatabaseContext dbContext = null;
		PreparedStatement statement = null;
		try {
			// All four deletes share this transaction, so a failure in any of them reaches the
			// rollback in the finally block without a commit.
			dbContext = _dbAccess.beginTransaction(false);
			// write lock on the process ID while its data is deleted:
			dbContext.getWriteLock(processID);

			final Connection dbConnection = dbContext.getConnection();

			// Rows that refer to a request are removed before the requests themselves, and rows
			// that refer to the process before the process row.
			statement = dbConnection.prepareStatement(SQL_DELETE_FC_REQUEST_SESSIONS_BY_PROCESS_ID);
			int requestSessionsArgCounter = 1;
			statement.setBytes(requestSessionsArgCounter++, idpID);
			statement.setString(requestSessionsArgCounter++, processID);
			// executeUpdate returns the number of deleted rows. Zero is logged like any other
			// count and is not treated as a failure.
			int numberOfDeletedRequestSessions = statement.executeUpdate();
			statement.close();
			statement = null;
			if (LOC.beDebug()) {
				LOC.debugT(
						"{0} \"IdP session to logout request\" relation(s) deleted for single logout process {1}.",
						new Object[] { numberOfDeletedRequestSessions, processID });
			}

			statement = dbConnection.prepareStatement(SQL_DELETE_FC_REQUESTS_BY_PROCESS_ID);
			int requestsArgCounter = 1;
			statement.setBytes(requestsArgCounter++, idpID);
			statement.setString(requestsArgCounter++, processID);
			int numberOfDeletedRequests = statement.executeUpdate();
			statement.close();
			statement = null;
			if (LOC.beDebug()) {
				LOC.debugT("{0} logout request entr(y/ies) deleted for single logout process {1}.",
						new Object[] { numberOfDeletedRequests, processID });
			}

			statement = dbConnection.prepareStatement(SQL_DELETE_PROCESS_SESSIONS_BY_PROCESS_ID);
			int processSessionsArgCounter = 1;
			statement.setBytes(processSessionsArgCounter++, idpID);
			statement.setString(processSessionsArgCounter++, processID);
			int numberOfDeletedProcessSessions = statement.executeUpdate();
			statement.close();
			statement = null;
			if (LOC.beDebug()) {
				LOC.debugT(
						"{0} \"IdP session to logout process\" relation(s) deleted for single logout process {1}.",
						new Object[] { numberOfDeletedProcessSessions, processID });
			}

			statement = dbConnection.prepareStatement(SQL_DELETE_PROCESS_BY_PROCESS_ID);
			int processArgCounter = 1;
			statement.setBytes(processArgCounter++, idpID);
			statement.setString(processArgCounter++, processID);
			// The count is logged but not checked. Zero or more than one does not change what
			// happens next.
			int numberOfDeletedProcesses = statement.executeUpdate();
			statement.close();
			statement = null;
			if (LOC.beDebug()) {
				LOC.debugT(
						"{0} logout process entr(y/ies) deleted for single logout process {1} (should be only one because the process ID is unique).",
						new Object[] { numberOfDeletedProcesses, processID });
			}

			// Overwriting with null makes getFrontChannelSLOProcess treat these sessions as a
			// cache miss and query the database, where it now finds no process.
			for (final String sessionID : sessionIDs) {
				dbContext.putCacheEntry(CACHE_REGION, sessionID, null);
			}
			_dbAccess.commitTransaction(dbContext);

			if (LOC.beDebug()) {
				LOC.debugT("Front channel logout process {0} deleted.", new Object[] { processID });
			}
		} catch (final IdPPersistenceException ex) {
			// All three failure types are wrapped with the same message key and the process ID.
			throw new SLOPersistenceException(LOC, "exc.slopers.delete_process", new Object[] { processID }, ex);
		} catch (final IdPLockingException ex) {
			throw new SLOPersistenceException(LOC, "exc.slopers.delete_process", new Object[] { processID }, ex);
		} catch (final SQLException ex) {
			throw new SLOPersistenceException(LOC, "exc.slopers.delete_process", new Object[] { processID }, ex);
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException e) {
				throw new SLOPersistenceException(LOC, "exc.gen.persistence.error_in_close", e);
			} finally {
				try {
					_dbAccess.rollbackTransaction(dbContext);
				} catch (IdPPersistenceException e) {
					throw new SLOPersistenceException(LOC, "exc.gen.persistence.error_in_rollback", e);
				}
			}
		}
	}

	/**
	 * Maps a status to the short code stored in the STATUS column: INITIAL is 1, SENT is 2,
	 * SUCCEEDED is 3 and FAILED is 4. Any other value gives -1. The codes must stay in step with
	 * the reverse mapping below, or stored statuses will read back wrong.
	 */
	private static short mapStatus(final SLORequestStatus status) {
		switch (status) {
			case INITIAL:
				return 1;
			case SENT:
				return 2;
			case SUCCEEDED:
				return 3;
			case FAILED:
				return 4;
			default:
				return -1;
		}
	}

	/**
	 * The inverse of the mapping above. For example, 3 read from STATUS gives SUCCEEDED. Any code
	 * other than 1 to 4, including -1, gives null.
	 */
	private static SLORequestStatus mapStatus(final short status) {
		switch (status) {
			case 1:
				return SLORequestStatus.INITIAL;
			case 2:
				return SLORequestStatus.SENT;
			case 3:
				return SLORequestStatus.SUCCEEDED;
			case 4:
				return SLORequestStatus.FAILED;
			default:
				return null;
		}
	}

	/**
	 * Stores true as 1 and false as 0 in the PARTIAL_LOGOUT column.
	 */
	private static short mapBooleanToShort(final boolean value) {
		return (short) (value ? 1 : 0);
	}

	/**
	 * Only a positive value counts as true. For example, 1 gives true, while 0 and -1 give false.
	 */
	private static boolean mapShortToBoolean(final short value) {
		return value > 0;
	}

}
