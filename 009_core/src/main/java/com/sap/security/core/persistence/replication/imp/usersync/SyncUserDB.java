/*
 * Stores and reads user synchronization records in the UME_USERSYNC table, using connections from
 * the shared JDBC pool. saveSyncUser first looks up the record for a user, adapter class and
 * adapter id. If one exists it hands off to updateSyncUser; otherwise it inserts a row. Each read
 * builds on the shared SELECT in sqlAll and maps rows to SyncUser objects. When several rows
 * match, getSyncUser(SyncUser[]) keeps one and deletes the others, so a read can also delete rows.
 * getSyncUserStatus turns a record's last operation and error text into NONE, CREATED, UPDATED or
 * DELETED. Every database method borrows its own connection, commits its own writes, and closes
 * its statement and releases its connection in finally.
 */
package com.sap.security.core.persistence.replication.imp.usersync;

import com.sap.security.api.UMException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.ConnectionTimeoutException;
import com.sap.security.core.persistence.datasource.IConnectionPool;
import com.sap.security.core.persistence.replication.ISecondaryStorage;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
* Utility class for db operations of sync table
*/
public class SyncUserDB {
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/replication/imp/usersync/SyncUserDB.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";

    private static final IUMTrace trace = InternalUMFactory
    .getTrace(VERSIONSTRING);
    /**
     * Sort and attribute keys. DATE is prefixed with "+" in getSyncUser(SyncUser[]) to build the
     * SyncUserComparator spec.
     */
    protected static final String DATE = "date";
    protected static final String DISPLAYNAME = "displayname";
    protected static final String ADAPTERID = "adapterid";
    /* Used for sort in userSync*/
    protected static final int NONE = -1;
    /**
     * Status codes returned by getSyncUserStatus. NONE is also the result when no record is found
     * or the operation is not recognised.
     */
    protected static final int CREATED = 0;
    protected static final int UPDATED = 1;
    protected static final int DELETED = 2;

    /*database column names*/
    private static final String iDColumn = "ID";
    private static final String userIDColumn = "USER_ID";
    /**
     * Each key text column has a companion column named with a trailing "H" that holds
     * Util.getHash of the same value. Inserts fill both, and getSyncUsers(String, String, String)
     * filters on both.
     */
    private static final String userIDHashColumn = userIDColumn + "H";
    private static final String operationNameColumn = "OPERATION_NAME";
    private static final String operationNameHashColumn =
        operationNameColumn + "H";
    private static final String adapterClassColumn = "ADAPTER_CLASS";
    private static final String adapterClassHashColumn =
        adapterClassColumn + "H";
    private static final String adapterIDColumn = "ADAPTER_ID";
    private static final String adapterIDHashColumn = adapterIDColumn + "H";
    private static final String errorColumn = "ERROR";
    private static final String detailsColumn = "DETAILS";
    private static final String dTTimeColumn = "DT_TIME";

    private static final String syncTable = "UME_USERSYNC";

    /**
     * Shared base SELECT, filled once by the static block. Readers copy it via toString into a new
     * buffer before appending a WHERE clause, so the shared text is never changed.
     */
    private static StringBuffer sqlAll = new StringBuffer(110);

    private static IConnectionPool _pool =
        InternalUMFactory.getJdbcConnectionPool();

    static {
        // This column order fixes the result-set indexes read in getSyncUsers(PreparedStatement):
        // 1 ID, 2 USER_ID, 3 OPERATION_NAME, 4 ADAPTER_CLASS, 5 ADAPTER_ID, 6 ERROR, 7 DETAILS, 8
        // DT_TIME.
        sqlAll.append("SELECT ");
        sqlAll.append(iDColumn).append(", ");
        sqlAll.append(userIDColumn).append(", ");
        sqlAll.append(operationNameColumn).append(", ");
        sqlAll.append(adapterClassColumn).append(", ");
        sqlAll.append(adapterIDColumn).append(", ");
        sqlAll.append(errorColumn).append(", ");
        sqlAll.append(detailsColumn).append(", ");
        sqlAll.append(dTTimeColumn);
        sqlAll.append(" FROM ").append(syncTable);
    }

    /**
     * save a user object into the sync table.
     * @param user SyncUser
     * @throws UMException
     */
    protected static void saveSyncUser(SyncUser user) throws UMException {
        String METHOD_NAME = "saveSyncUser(SyncUser user)";

        String uid = user.getUid();
        String adapterclass = user.getAdapterClass();
        String adapterid = user.getAdapterId();

        // The lookup can delete older duplicate rows as a side effect. It returns null both when
        // no row exists and when the query fails, and either case leads to the insert branch
        // below.
        SyncUser syncedUser =
            getSyncUser(uid, adapterclass, adapterid);
        if (null != syncedUser) {
            // getSyncUserStatus returns CREATED together with a SUCCESS error only for a stored
            // CREATE. So a repeated CREATE after a successful CREATE is logged and dropped without
            // touching the table.
            if ((SyncUserDB.CREATED
                 == SyncUserDB.getSyncUserStatus(syncedUser))
                && "SUCCESS".equalsIgnoreCase(syncedUser.getError())
                && "CREATE".equalsIgnoreCase(user.getOperation())) {
                String errorMsg =
                    "no save in sync table, because current operation is create, but the user has been successfully created";
                trace.warningT(
                    METHOD_NAME,
                    errorMsg,
                    new String[] {
                        uid, adapterclass, adapterid });
                return;
            }
            // Any other case with an existing record becomes an update. updateSyncUser re-reads
            // the record and overwrites the row by its ID.
            SyncUserDB.updateSyncUser(user);
        } else {
            // A null error is stored as the literal "SUCCESS". getFailedUsers and
            // getSyncUserStatus rely on that marker.
            String error = user.getError();
            if (error == null)
                error = "SUCCESS";

            Connection conn = null;
            PreparedStatement stmtInsert = null;
            try {
                conn = _pool.getConnection("saveSyncUser");

                StringBuffer sql = new StringBuffer();
                sql.append("INSERT INTO ").append(
                    syncTable);
                sql.append(" (");
                //index_id
                sql.append(iDColumn)
                .append(",");
                //uniquename
                sql.append(userIDColumn)
                .append(",");
                sql.append(userIDHashColumn)
                .append(",");
                //adapter class
                sql.append(adapterClassColumn)
                .append(",");
                sql.append(adapterClassHashColumn)
                .append(",");
                //adapterid;
                sql.append(adapterIDColumn)
                .append(",");
                sql.append(adapterIDHashColumn)
                .append(",");
                //operation
                sql.append(operationNameColumn)
                .append(",");
                sql.append(operationNameHashColumn)
                .append(",");
                //error
                sql.append(errorColumn)
                .append(",");
                //details
                sql.append(detailsColumn)
                .append(",");
                //current time
                sql.append(dTTimeColumn);
                // Twelve placeholders, matching the twelve columns listed above in order; the
                // bindings below follow the same order.
                sql.append(") VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");

                stmtInsert = conn.prepareStatement(sql.toString());

                //uuid value
                stmtInsert.setString(1, user.getIndex());
                //uniquename
                stmtInsert.setString(2, uid);
                // The hash is stored next to the text so lookups can match on both columns.
                stmtInsert.setLong(3, Util.getHash(uid));
                //adapter class
                stmtInsert.setString(4, adapterclass);
                stmtInsert.setLong(5, Util.getHash(adapterclass));
                //adapter id
                stmtInsert.setString(6, adapterid);
                stmtInsert.setLong(7, Util.getHash(adapterid));
                //operation
                stmtInsert.setString(8, user.getOperation().toUpperCase());
                // The operation is upper-cased for both the text and its hash, so "create" and
                // "CREATE" produce the same stored value and hash.
                stmtInsert.setLong(9, Util.getHash(user
                    .getOperation().toUpperCase()));
                //error
                // limit the length of the saved error text
                if (error.length() > 254)
                    error = error.substring(0, 255);

                // After the truncation above the error holds at most 255 characters: a
                // 300-character text keeps its first 255, and 254 or 255 characters stay as they
                // are. The next step writes a single space to DETAILS when the error is SUCCESS,
                // and the user's details otherwise.
                stmtInsert.setString(10, error);

                //details
                if (error.equalsIgnoreCase("SUCCESS"))
                    stmtInsert.setString(11, " ");
                else
                    stmtInsert.setString(11, user.getDetails());

                // Local clock time. It becomes DT_TIME, which deleteSyncedUsers uses as part of
                // the row key and the "+date" sort uses to order duplicates.
                Date dt = new Date();

                //current time
                stmtInsert.setTimestamp(12, new Timestamp(dt.getTime()));

                stmtInsert.executeUpdate();

                // The commit is issued explicitly; when an SQLException occurs no commit is
                // issued.
                conn.commit();
            } catch (SQLException ex) {
                trace.errorT(METHOD_NAME, ex.getMessage(), ex);

                // SQL failures reach the caller wrapped in UMException after being traced with the
                // stack.
                throw new UMException(ex);
            } finally {
                // This runs on success and on failure. closePreparedStatement skips a null
                // statement, which occurs when getting the connection or preparing the statement
                // failed.
                SyncUserDB.closePreparedStatement(stmtInsert, METHOD_NAME);
                SyncUserDB.
                    _pool.releaseConnection(conn);
            }

        }
    }

    /**
     * Update the operation of an user in the sync table.
     * @param user SyncUser
     * @throws UMException
     */
    protected static void updateSyncUser(SyncUser user)
    throws UMException {
        String METHOD_NAME = "updateSyncUser(SyncUser user)";
        Connection conn = null;
        PreparedStatement stmtUpdate = null;

        trace.debugT("updateSyncUser", user.getAdapterClass());
        // Looks the record up again. If none is found it falls back to saveSyncUser, which then
        // inserts because the lookup is again empty.
        SyncUser syncUser =
            getSyncUser(
                user.getUid(),
                user.getAdapterClass(),
                user.getAdapterId());
        if (null == syncUser) {
            SyncUserDB.saveSyncUser(user);
            return;
        }
        try {
            conn = _pool.getConnection("updateSyncUser");

            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE ").append(syncTable);
            sql.append(" SET ");
            //update operation
            sql.append(operationNameColumn).append("=?, ");
            sql.append(operationNameHashColumn).append("=?, ");

            //update error and details
            String error = user.getError();
            // Same normalisation as in saveSyncUser: null becomes "SUCCESS", and longer texts are
            // cut to 255 characters.
            if (error == null)
                error = "SUCCESS";
            else
                // limit the length of the saved error text
                if (error.length() > 254)
                    error = error.substring(0, 255);
            sql.append(errorColumn).append(
                "=?, ");
            sql.append(detailsColumn)
            .append("=?, ");
            sql.append(dTTimeColumn)
            .append("=?");

            sql.append(" WHERE ");
            // The row is addressed by the ID of the existing record found above, so it keeps its
            // original ID and the index of the passed user is not written.
            sql.append(iDColumn).append("=?");//index_id

            stmtUpdate = conn.prepareStatement(sql.toString());
            stmtUpdate.setString(1, user.getOperation().toUpperCase());
            stmtUpdate.setLong(2, Util.getHash(user
                .getOperation().toUpperCase()));
            stmtUpdate.setString(3, error);
            // A successful update clears DETAILS to a single space, as the insert does.
            if (error.equalsIgnoreCase("SUCCESS"))
                stmtUpdate.setString(4, " ");
            else
                stmtUpdate.setString(4, user.getDetails());

            Date dt = new Date();
            stmtUpdate.setTimestamp(5, new Timestamp(dt.getTime()));

            stmtUpdate.setString(6, syncUser.getIndex()); // index of the current sync-user

            stmtUpdate.executeUpdate();
            conn.commit();
        } catch (SQLException ex) {
            // Unlike the other methods, this trace call passes only the message, not the
            // exception.
            trace.errorT("updateSyncUser ", ex.getMessage());
            throw new UMException(ex);
        } finally {
            SyncUserDB.closePreparedStatement(stmtUpdate, METHOD_NAME);
            SyncUserDB.
                _pool.releaseConnection(conn);
        }
    }

    /**
     * Get all users in sync table, whose synchronization was not successful.
     * @throws UMException
     * @return com.sap.security.core.persistence.replication.imp.usersync.SyncUser[]
     */
    protected static SyncUser[] getFailedUsers() throws UMException {
        String METHOD_NAME = "getFailedUsers";
        // Copy of the shared SELECT, so the WHERE clause appended below does not change sqlAll.
        StringBuffer sql = new StringBuffer(sqlAll.toString());
        Connection conn = null;
        PreparedStatement ps = null;
        SyncUser[] users = null;
        try {
            conn = _pool.getConnection("getFailedUsers");
            sql.append(" WHERE ");
            // Compares with the literal 'SUCCESS'. Under SQL rules a NULL ERROR also fails the <>
            // test, so such rows are not returned either.
            sql.append(errorColumn).append("<>'");
            sql.append("SUCCESS").append(
                "'");
            ps = conn.prepareStatement(sql.toString());
            // Returns null rather than an empty array when no failed rows exist.
            users = SyncUserDB.getSyncUsers(ps);
        } catch (Exception ex) {
            trace.errorT("getFailedUsers", ex.getMessage(), ex);
            throw new UMException(ex);
        } finally {
            SyncUserDB.closePreparedStatement(ps, METHOD_NAME);
            SyncUserDB.
                _pool.releaseConnection(conn);
        }
        return users;
    }

    /**
     * Gets the sync user  object.
     * @param uniqueName String
     * @param adapter ISecondaryStorage
     * @return SyncUser
     */
    protected static SyncUser getSyncUser(
        String uniqueName,
        ISecondaryStorage adapter) {
        // The adapter's runtime class name is used as the adapter class key, so only rows whose
        // ADAPTER_CLASS equals that name match.
        return SyncUserDB.getSyncUser(
            uniqueName,
            adapter.getClass().getName(),
            adapter.getId());
    }

    /**
     * Get an user  object from sync table
     * @param index String
     * @throws UMException
     * @return SyncUser
     */
    protected static SyncUser getSyncUser(
        String index) throws UMException {
        String METHOD_NAME = "getSyncUser(String index)";

        Connection conn = null;
        StringBuffer sql = new StringBuffer(sqlAll.toString());

        PreparedStatement stmtGetOne = null;
        SyncUser[] users = null;
        try {
            conn = _pool.getConnection("getSyncUser");
            // Looks up by the ID column only. The adapter and user columns are not checked.
            sql.append(" WHERE ").append(iDColumn).append("=?");
            stmtGetOne = conn.prepareStatement(sql.toString());
            stmtGetOne.setString(1, index);
            users = SyncUserDB.getSyncUsers(stmtGetOne);
        } catch (SQLException ex) {
            trace.errorT("getSyncUser(String index)", ex.getMessage(), ex);
            throw new
                UMException(ex);
        } finally {
            SyncUserDB.closePreparedStatement(stmtGetOne, METHOD_NAME);
            SyncUserDB.
                _pool.releaseConnection(conn);
        }
        // Returns null when nothing matched. With several rows, all but one are deleted before one
        // is returned.
        return SyncUserDB.getSyncUser(users);
    }

    /**
     * Returns the sync user status
     * @param syncUser SyncUser
     * @return int
     */
    protected static int getSyncUserStatus(SyncUser syncUser) {
        // Mapping by last operation and error text, with texts compared case-insensitively: CREATE
        // with SUCCESS, or with an error containing "already exists", gives CREATED, and any other
        // CREATE error gives NONE. UPDATE with SUCCESS gives UPDATED, an error containing "does
        // not exist" gives NONE, and any other error gives CREATED. DELETE with SUCCESS gives
        // DELETED, and a failed DELETE gives CREATED.
        int status = SyncUserDB.NONE;

        if (null != syncUser) {
            String lastOpt = syncUser.getOperation();
            String error = syncUser.getError();
            if ("CREATE".equalsIgnoreCase(lastOpt)) {
                //case: no error messages:
                if ("SUCCESS".equalsIgnoreCase(error)) {
                    status = SyncUserDB.CREATED;
                } else {
                    // For example, CREATE with the error "User X already exists" gives CREATED,
                    // while CREATE with a timeout text gives NONE.
                    if (error.toUpperCase().indexOf(
                            "already exists".toUpperCase())
                        >= 0) {
                        status = SyncUserDB.CREATED;
                    } else
                        status = SyncUserDB.NONE;
                }
            } else {
                if ("UPDATE".equalsIgnoreCase(lastOpt)) {
                    if ("SUCCESS".equalsIgnoreCase(error)) {
                        status = SyncUserDB.UPDATED;
                    } else {
                        // For example, UPDATE failing with "user does not exist" gives NONE, while
                        // UPDATE failing with a connection error gives CREATED.
                        if (error.toUpperCase().indexOf(
                                "does not exist".toUpperCase())
                            >= 0) {
                            status = SyncUserDB.NONE;
                        } else {
                            status = SyncUserDB.CREATED;
                        }
                    }
                } else {
                    if ("DELETE".equalsIgnoreCase(lastOpt)) {
                        if ("SUCCESS".equalsIgnoreCase(error))
                            status = SyncUserDB.DELETED;
                        else
                            status = SyncUserDB.CREATED;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Returns the sync status of a user for the given adapter.
     * @param uniqueName String
     * @param adapterclass String
     * @param adapterid String
     * @return int
     */
    protected static int getSyncUserStatus(
        String uniqueName,
        String adapterclass,
        String adapterid) {
        // Gives NONE when no record exists or the lookup query fails, because getSyncUser then
        // returns null.
        return SyncUserDB.getSyncUserStatus(
            SyncUserDB.getSyncUser(
                uniqueName,
                adapterclass,
                adapterid));
    }

    /**
     * set an user as success in sync table.
     * @param id String
     * @throws UMException
     */
    protected static void setSuccess(String id)
    throws UMException {
        // Only ERROR and DETAILS change; OPERATION_NAME and DT_TIME keep their old values. An
        // unknown id updates no rows and raises no error.
        String METHOD_NAME = "setSuccess(String index)";

        Connection conn = null;
        PreparedStatement stmtUpdate = null;
        trace.debugT("setSuccess(String index)", new StringBuffer().append("to user with id: ")
            .append(id).toString());
        try {
            conn = _pool.getConnection("setSuccess");
            StringBuffer sql = new StringBuffer(100);
            sql.append("UPDATE ");
            sql.append(syncTable);
            sql.append(" SET ");
            //update error and details
            sql.append(errorColumn).append(
                "=?, ");
            sql.append(detailsColumn)
            .append("=?");
            sql.append(" WHERE ");
            sql.append(iDColumn).append("=?");

            stmtUpdate = conn.prepareStatement(sql.toString());
            stmtUpdate.setString(1, "SUCCESS");
            stmtUpdate.setString(2, " ");
            stmtUpdate.setString(3, id);

            stmtUpdate.executeUpdate();
            conn.commit();

        } catch (Exception ex) {
            trace.errorT("setSuccess ", ex.getMessage(), ex);
            throw new UMException(ex);
        } finally {
            SyncUserDB.closePreparedStatement(stmtUpdate, METHOD_NAME);
            SyncUserDB.
                _pool.releaseConnection(conn);
        }
    }

    /**
     * Gets the sync user objects for a user
     * @param uniqueid String
     * @param adapterclass String
     * @param adapterid String
     * @return SyncUser[]
     */
    private static SyncUser[] getSyncUsers(
        String uniqueid,
        String adapterclass,
        String adapterid) {
        // Matches on every text column together with its hash column, so a row is found only if
        // both the stored text and its stored hash equal the given value.
        String METHOD_NAME = "getSyncUsers";

        StringBuffer sql = new StringBuffer(sqlAll.toString());
        Connection conn = null;
        PreparedStatement ps = null;
        SyncUser[] users = null;
        try {
            conn = _pool.getConnection("getSyncUsers");
            sql.append(" WHERE ");
            sql.append(userIDColumn).append("=? AND ");
            sql.append(userIDHashColumn).append("=? AND ");
            sql.append(adapterIDColumn).append("=? AND ");
            sql.append(adapterIDHashColumn).append("=? AND ");
            sql.append(adapterClassColumn).append("=? AND ");
            sql.append(adapterClassHashColumn).append("=?");
            ps = conn.prepareStatement(sql.toString());
            ps.setString(1, uniqueid);
            ps.setLong(2, Util.getHash(uniqueid));
            ps.setString(3, adapterid);
            ps.setLong(4, Util.getHash(adapterid));
            ps.setString(5, adapterclass);
            ps.setLong(6, Util.getHash(adapterclass));
            users = SyncUserDB.getSyncUsers(ps);
        } catch (Exception ex) {
            trace.errorT(METHOD_NAME, ex.getMessage(), ex);
            return users;
        } finally {
            SyncUserDB.closePreparedStatement(ps, METHOD_NAME);
            SyncUserDB.
                _pool.releaseConnection(conn);
        }
        return users;
    }

    /**
     * Executes the statement for getting the users
     * @param stmtGetAll PreparedStatement
     * @throws UMException
     * @return SyncUser[]
     */
    private static SyncUser[] getSyncUsers(PreparedStatement stmtGetAll)
    throws UMException {
        String METHOD_NAME = "getSyncUsers";

        trace.debugT("getSyncUsers", new StringBuffer().append("SQL = ")
            .append(stmtGetAll.toString()).toString());
        Vector tsUsers = new Vector();
        ResultSet rs = null;
        // Get syncUsers
        try {
            // Runs the statement prepared by the caller. Statement and connection stay owned by
            // the caller, which closes them after this returns.
            rs = stmtGetAll.executeQuery();
            while (rs.next()) {
                // The SyncUser constructor takes DT_TIME (index 8) before DETAILS (index 7), so
                // the arguments are not in column order.
                SyncUser user = new SyncUser(
                    rs.getString(1), //ID
                    rs.getString(2), //USER_ID
                    rs.getString(3), //OPERATION_NAME
                    rs.getString(4), //ADAPTER_CLASS
                    rs
                    .getString(5), //ADAPTER_ID
                    rs.getString(6), //ERROR
                    rs.getTimestamp(8), //DT_TIME
                    rs
                    .getString(7)); //DETAILS
                tsUsers.add(user);
            }

        } catch (SQLException ex) {
            trace.errorT(METHOD_NAME, ex.getMessage(), ex);
            throw new UMException(ex);
        } finally {
            // Only the result set is closed here; it is opened and owned by this method.
            SyncUserDB.closeResultSet(rs, METHOD_NAME);
            // don't close conn, stmtGetAll
        }

        trace.debugT("getSyncUsers", new StringBuffer().append(tsUsers.size()).append("users returned.")
            .toString());

        // An empty result gives null, not an empty array; every caller here tests for null.
        return tsUsers.isEmpty()
            ? null : (SyncUser[])tsUsers.toArray(new SyncUser[tsUsers.size()]);

    }

    /**
     * Gets an user object on the database
     * @param uniqueID String
     * @param adapterclass String
     * @param adapterid String
     * @return SyncUser
     */
    private static SyncUser getSyncUser(
        String uniqueID,
        String adapterclass,
        String adapterid) {
        SyncUser[] users =
            SyncUserDB.getSyncUsers(uniqueID, adapterclass, adapterid);
        return SyncUserDB.getSyncUser(users);
    }

    /*
     * Get the lastet synced user in the table
     */
    private static SyncUser getSyncUser(SyncUser[] users)
    {
        // With no array the result is null, and with one row that row is returned unchanged.
        SyncUser syncUser = null;
        if (null != users) {
            int size = users.length;
            syncUser = users[0];
            // For several rows, the array is sorted with the "+date" comparator, the last element
            // is kept and the rest are deleted. For example, with three rows users[2] is returned
            // and users[0] and users[1] are deleted.
            if (size > 1) {
                StringBuffer comparator = new StringBuffer(DATE);
                comparator.insert(0, "+");
                SyncUserComparator suc =
                    new SyncUserComparator(comparator.toString());
                Arrays.sort(users, suc);
                syncUser = users[size - 1];

                //delete old sync'd users on the database
                SyncUser[] toBeDeletedUsers = new SyncUser[size - 1];
                for (int i = 0; i < size - 1; i++) {
                    toBeDeletedUsers[i] = users[i];
                }
                // Deletion errors are only traced inside deleteSyncedUsers, so the chosen record
                // is returned even if the older rows remain.
                SyncUserDB.deleteSyncedUsers(toBeDeletedUsers);
            }
        }
        return syncUser;
    }

    /*
     * Delete the given entries from the sync table
     */
    private static void deleteSyncedUsers(SyncUser[] users) {
        // Rows are matched by USER_ID, ADAPTER_CLASS, ADAPTER_ID and DT_TIME taken from each
        // SyncUser, not by the ID column or the hash columns.
        String METHOD_NAME = "deleteSyncedUsers";

        Connection conn = null;
        PreparedStatement stmtdel = null;
        try {
            conn = _pool.getConnection("deleteSyncedUsers");

            int size = users.length;
            SyncUser user = null;
            StringBuffer sql = new StringBuffer(100);
            sql.append("DELETE FROM ").append(
                syncTable);
            sql.append(" WHERE ");
            sql.append(userIDColumn)
            .append("=? AND ");
            sql.append(adapterClassColumn)
            .append("=? AND ");
            sql.
                append(adapterIDColumn).append("=? AND ");
            sql.append(dTTimeColumn).append("=?");

            stmtdel = conn.prepareStatement(sql.toString());
            // Adds one parameter set per entry to a single batch, which is executed and committed
            // once.
            for (int i = 0; i < size; i++) {
                user = users[i];
                stmtdel.clearParameters();
                stmtdel.setString(1, user.getUid());
                stmtdel.setString(2, user.getAdapterClass());
                stmtdel.setString(3, user.getAdapterId());
                stmtdel.setTimestamp(4, user.getTimeStamp());
                stmtdel.addBatch();
            }
            if (null != stmtdel) {
                stmtdel.executeBatch();
                conn.commit();
            }

        } catch (ConnectionTimeoutException ex) {
            trace.errorT(METHOD_NAME, ((UMException)ex).getMessage(), ex);
        } catch (SQLException ex) {
            trace.errorT(METHOD_NAME, ex.getMessage(), ex);
        } finally {
            SyncUserDB.closePreparedStatement(stmtdel, METHOD_NAME);
            SyncUserDB.
                _pool.releaseConnection(conn);
        }
    }

    /**
     * Closes the prepared statement.
     * @param stmt PreparedStatement
     */
    private static void closePreparedStatement(
        PreparedStatement stmt,
        String methodName) {
        // Close errors are logged as warnings and swallowed, so they cannot replace the caller's
        // result or the exception it is already throwing.
        if (null != stmt) {
            try {
                stmt.close();
            } catch (Exception ex) {
                trace.warningT(
                    methodName,
                    new StringBuffer().append("Error while closing prepared statement: ")
                    .append(ex.getMessage())
                    .toString(),
                    ex);
            }
        }
    }

    /**
     * Closes the resultSet.
     * @param res ResultSet
     */
    private static void closeResultSet(ResultSet res, String methodName) {
        // Same handling as closePreparedStatement: a null result set is skipped, and close errors
        // are only logged.
        if (null != res) {
            try {
                res.close();
            } catch (Exception ex) {
                trace.warningT(
                    methodName,
                    new StringBuffer().append("Error while closing result set: ")
                    .append(ex.getMessage()).toString(),
                    ex);
            }
        }
    }
}
