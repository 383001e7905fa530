package com.sap.security.core.acl.imp.wcm.jdbc;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.acl.imp.wcm.IAclPermission;
import com.sap.security.core.acl.imp.wcm.IAclPermissionList;
import com.sap.security.core.acl.imp.wcm.IAclPermissionListIterator;
import com.sap.security.core.util.Escape;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
import com.sap.security.core.util.imp.Util;
import com.sap.transaction.TransactionTicket;
import com.sap.transaction.TxManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class JDBCDatabaseConnectionUncached {
    private static final IUMTrace trace = InternalUMFactory.getTrace("$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/acl/imp/wcm/jdbc/JDBCDatabaseConnectionUncached.java#5 $ from $DateTime: 2013/01/17 09:20:07 $ ($Change: 26971 $)");
    private String m_applicationID = null;
    private String m_managerID = null;
    private String m_poolID = null;
    private int m_owner;
    private ICache m_permissionCache = null;

    /**
     * Helper method to update the locking user in the ACL.
     *
     * @param connection   the database connection
     * @param internalAclID the ACL to be locked
     * @param lockingUser  the locking user principal
     *
     * @return True if lock successful, False otherwise
     */
    private boolean uncommittedLockAcl(Connection connection, String internalAclID, IPrincipal lockingUser) throws SQLException {
        String mn = "uncommittedLockAcl(Connection connection, String internalAclID, IPrincipal lockingUser)";
        String query = "UPDATE \"UME_ACL_ACL\" SET \"LOCKING_USER\" = ? WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\"=?";
        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }
        PreparedStatement st = connection.prepareStatement(query);
        // The locking user's unique id is escaped and capped at 255, the same limit used for
        // RIDSTART.
        st.setString(1, Escape.escapeSqlString(lockingUser.getUniqueID(), 255));
        // Owner at index 2, then HASH and RID at 3 and 4. Returns true only if a row of this owner
        // matched the id.
        return update(connection, st, 2, Escape.escapeSqlString(internalAclID, 0), 3) > 0;
    }

    /**
     * Helper method to set the locking user to "empty" value<br>
     * That means that the ACL is unlocked.
     *
     * @param connection   the database connection
     * @param internalAclID the ACL to be unlocked
     *
     * @return True if unlock successful, False otherwise
     */
    private boolean uncommittedUnlockAcl(Connection connection, String internalAclID) throws SQLException {
        String mn = "uncommittedUnlockAcl(Connection connection, String internalAclID)";
        String query = "UPDATE \"UME_ACL_ACL\" SET \"LOCKING_USER\" = ?  WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\"=?";
        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }
        PreparedStatement st = connection.prepareStatement(query);
        // An empty LOCKING_USER means unlocked. uncommittedIsAclLocked treats a blank or
        // whitespace-only value the same way.
        st.setString(1, "");
        return update(connection, st, 2, Escape.escapeSqlString(internalAclID, 0), 3) > 0;
    }

    /**
     * Check if the given ACL is locked.
     *
     * @param connection   the database connection
     * @param internalAclID the ACL to check
     *
     * @return True if the ACL is locked, False otherwise
     */
    private boolean uncommittedIsAclLocked(Connection connection, String internalAclID) throws SQLException {
        String mn = "uncommittedIsAclLocked(Connection connection, String internalAclID)";
        boolean result = false;
        String query = "SELECT * FROM \"UME_ACL_ACL\" WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\"=?";
        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }
        PreparedStatement st = connection.prepareStatement(query);
        JDBCDatabaseConnectionUncached.SqlResult queryResult = query(connection, st, 1, Escape.escapeSqlString(internalAclID, 0), 2);
        if (queryResult != null) {
            try {
                if (queryResult.m_result.next()) {
                    // trim() maps null to "", so a NULL column also counts as not locked.
                    String userID = trim(Escape.unescapeSqlString(queryResult.m_result.getString("LOCKING_USER")));
                    if (userID != null) {
                        result = userID.length() > 0;
                    }
                }
            } finally {
                queryResult.close();
            }
        }
        return result;
    }

    /**
     * Get the locking user for an ACL.
     *
     * @param connection   the database connection
     * @param internalAclID the locked ACL
     *
     * @return the locking user for this ACL
     */
    private IUser uncommittedGetAclLockingUser(Connection connection, String internalAclID) throws SQLException {
        String mn = "uncommittedGetAclLockingUser(Connection connection, String internalAclID)";
        IUser result = null;
        String query = "SELECT * FROM \"UME_ACL_ACL\" WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\" = ?";
        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }
        PreparedStatement st = connection.prepareStatement(query);
        JDBCDatabaseConnectionUncached.SqlResult queryResult = query(connection, st, 1, Escape.escapeSqlString(internalAclID, 0), 2);
        if (queryResult != null) {
            try {
                if (queryResult.m_result.next()) {
                    // An empty or blank locking user yields null rather than a principal lookup.
                    String userID = trim(Escape.unescapeSqlString(queryResult.m_result.getString("LOCKING_USER")));
                    if (userID != null && userID.length() > 0) {
                        // The cast assumes the stored locking principal is a user, as written by
                        // uncommittedLockAcl.
                        result = (IUser)getPrincipal(userID);
                    }
                }
            } finally {
                queryResult.close();
            }
        }
        return result;
    }

    /**
     * Replace the given external ACL IDs by their corresponding internal ACL IDs.
     *
     * @param connection    the database connection
     * @param externalAclIDs the array of external ACL IDs
     *
     * @return Array of corresponding internal ACL IDs
     */
    private String[] uncommittedGetInternalAclIDs(Connection connection, String[] externalAclIDs) throws SQLException {
        String mn = "uncommittedGetInternalAclIDs(Connection connection, String[] externalAclIDs)";
        // A null array is rejected, and an empty array gives an empty result. Each id is only
        // escaped, so internal ids are the escaped external ids.
        if (externalAclIDs == null) {
            throw new IllegalArgumentException();
        }
        if (externalAclIDs.length == 0) {
            return new String[0];
        }
        String[] result = new String[externalAclIDs.length];
        for (int i = 0; i < externalAclIDs.length; i++) {
            result[i] = Escape.escapeSqlString(externalAclIDs[i], 0);
        }
        return result;
    }

    /**
     * Update the ACL ID in the ACL table.
     *
     * @param connection the database connection
     * @param oldID     the old ACL ID
     * @param newID     the new ACL ID
     *
     * @return True if ID change successful, False otherwise
     */
    private boolean uncommittedChangeAclID_in_AclTable(Connection connection, String oldID, String newID) throws SQLException {
        String mn = "uncommittedChangeAclID_in_AclTable(Connection connection, String oldID, String newID)";
        String o = Escape.escapeSqlString(oldID, 0);
        String n = Escape.escapeSqlString(newID, 0);
        // RIDSTART keeps at most the first 255 characters of the escaped new id. For example, an
        // id of 300 characters stores characters 0 to 254, and RIDSTARTH is the hash of that
        // prefix.
        String t = n;
        if (t.length() > 255) {
            t = t.substring(0, 255);
        }
        StringBuffer query = new StringBuffer(320);
        // The new HASH is written into the SQL text as String.hashCode() of the escaped new id. It
        // must match what update() binds later for lookups, or the row cannot be found again.
        query.append("UPDATE \"UME_ACL_ACL\" SET \"HASH\"=").append(n.hashCode());
        query.append(", \"RID\" = ?");
        query.append(", \"RIDSTART\"=?");
        query.append(", \"RIDSTARTH\"=").append(Util.getHash(t));
        query.append(" WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\" = ?");
        if (trace.beInfo()) {
            trace.infoT(mn, query.toString());
        }
        PreparedStatement st = connection.prepareStatement(query.toString());
        st.setString(1, n);
        st.setString(2, t);
        // The WHERE clause matches the old id: the owner is bound at index 3, the old hash at 4
        // and the old RID at 5. Returns false when no row had the old id.
        return update(connection, st, 3, o, 4) > 0;
    }

    /**
     * Update the ACL ID in ACL entry table.
     *
     * @param connection the database connection
     * @param oldID     the old ACL ID
     * @param newID     the new ACL ID
     *
     * @return True if ID change successful, False otherwise
     */
    private boolean uncommittedChangeAclID_in_AclEntryTable(Connection connection, String oldID, String newID) throws SQLException {
        String mn = "uncommittedChangeAclID_in_AclEntryTable(Connection connection, String oldID, String newID)";
        String o = Escape.escapeSqlString(oldID, 0);
        String n = Escape.escapeSqlString(newID, 0);
        String t = n;
        if (t.length() > 255) {
            t = t.substring(0, 255);
        }
        StringBuffer query = new StringBuffer(320);
        // Same HASH/RID/RIDSTART rewrite as the ACL table. The tables must be changed together so
        // that entries still point to their ACL.
        query.append("UPDATE \"UME_ACL_ACLENTRY\" SET \"HASH\"=").append(n.hashCode());
        query.append(", \"RID\" = ?");
        query.append(", \"RIDSTART\"=?");
        query.append(", \"RIDSTARTH\"=").append(Util.getHash(t));
        query.append(" WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\" = ?");
        if (trace.beInfo()) {
            trace.infoT(mn, query.toString());
        }
        PreparedStatement st = connection.prepareStatement(query.toString());
        st.setString(1, n);
        st.setString(2, t);
        return update(connection, st, 3, o, 4) > 0;
    }

    /**
     * Update the ACL ID in owner table.
     *
     * @param connection the database connection
     * @param oldID     the old ACL ID
     * @param newID     the new ACL ID
     *
     * @return True if ID change successful, False otherwise
     */
    private boolean uncommittedChangeAclID_in_OwnerTable(Connection connection, String oldID, String newID) throws SQLException {
        String mn = "uncommittedChangeAclID_in_OwnerTable(Connection connection, String oldID, String newID)";
        String o = Escape.escapeSqlString(oldID, 0);
        String n = Escape.escapeSqlString(newID, 0);
        String t = n;
        if (t.length() > 255) {
            t = t.substring(0, 255);
        }
        StringBuffer query = new StringBuffer(320);
        // Same HASH/RID/RIDSTART rewrite as the ACL and entry tables, applied to the owner rows of
        // this ACL.
        query.append("UPDATE \"UME_ACL_OWNER\" SET \"HASH\"=").append(n.hashCode());
        query.append(", \"RID\" = ?");
        query.append(", \"RIDSTART\"=?");
        query.append(", \"RIDSTARTH\"=").append(Util.getHash(t));
        query.append(" WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\" = ?");
        if (trace.beInfo()) {
            trace.infoT(mn, query.toString());
        }
        PreparedStatement st = connection.prepareStatement(query.toString());
        st.setString(1, n);
        st.setString(2, t);
        return update(connection, st, 3, o, 4) > 0;
    }

    /**
     * Execute a SQL update (with owner).
     *
     * @param connection    the database connection
     * @param sql           the SQL string
     * @param owner         the index of the owner param
     *
     * @return the number of updated rows
     */
    private int update(Connection connection, String sql, int owner) throws SQLException {
        String mn = "update(Connection connection, String sql, int owner)";
        int result = 0;
        PreparedStatement statement = connection.prepareStatement(sql);
        if (statement != null) {
            try {
                if (owner > 0) {
                    statement.setInt(owner, m_owner);
                }
                result = statement.executeUpdate();
            } finally {
                statement.close();
            }
        }
        return result;
    }
    /**
     * Execute a SQL update (with owner).
     *
     * @param connection    the database connection
     * @param sql           the SQL string
     *
     * @return the number of updated rows
     */
    private int update(Connection connection, String sql) throws SQLException {
        return update(connection, sql, 1);
    }

    /**
     * Execute a SQL update (with owner and RID).
     *
     * @param connection    the database connection
     * @param st            the ready to go statement
     * @param owner         the index of the owner param
     * @param rid           the RID/HASH values
     * @param ridIndex      the index of the RID param
     *
     * @return the number of updated rows
     */
    private int update(Connection connection, PreparedStatement st, int owner, String rid, int ridIndex) throws SQLException {
        String mn = "update(Connection connection, PreparedStatement st, int owner, String rid, int ridIndex)";
        int result = 0;
        if (st != null) {
            try {
                if (owner > 0) {
                    // A non-positive index skips binding the owner, for statements whose owner
                    // column is already bound or absent.
                    st.setInt(owner, m_owner);
                }
                if (rid != null) {
                    // The HASH column is matched by String.hashCode() of the escaped id, and RID
                    // is matched as well, because different ids can share a hash. The HASH
                    // placeholder must come directly before the RID placeholder.
                    st.setInt(ridIndex, rid.hashCode());
                    st.setString(ridIndex + 1, rid);
                }
                result = st.executeUpdate();
            } finally {
                st.close();
            }
        }
        return result;
    }
    /**
     * Execute a SQL update (with owner).
     *
     * @param connection    the database connection
     * @param st            the ready to go statement
     *
     * @return the number of updated rows
     */
    private int update(Connection connection, PreparedStatement st) throws SQLException {
        return update(connection, st, 1, null, -1);
    }
    /**
     * Closable SQL query result.
     */
    private class SqlResult {
        public Statement m_statement = null;
        public ResultSet m_result = null;

        /**
         * Close all.
         */
        public void close() throws SQLException {
            if (m_result != null) {
                m_result.close();
            }
            if (m_statement != null) {
                m_statement.close();
            }
        }
    }
    /**
     * Execute a query (with owner).
     *
     * @param connection    the database connection
     * @param sql           the SQL string
     *
     * @return a closable result set
     */
    private JDBCDatabaseConnectionUncached.SqlResult query(Connection connection, String sql) throws SQLException {
        return query(connection, sql, 1);
    }
    /**
     * Execute a query (with owner).
     *
     * @param connection    the database connection
     * @param sql           the SQL string
     * @param owner         the index of the owner param
     *
     * @return a closable result set
     */
    private JDBCDatabaseConnectionUncached.SqlResult query(Connection connection, String sql, int owner) throws SQLException {
        String mn = "query(Connection connection, String sql, int owner)";
        JDBCDatabaseConnectionUncached.SqlResult result = new JDBCDatabaseConnectionUncached.SqlResult();
        PreparedStatement st = null;
        try {
            st = connection.prepareStatement(sql);
            if (owner > 0) {
                st.setInt(owner, m_owner);
            }
            result.m_statement = st;
            result.m_result = st.executeQuery();
        } catch (SQLException e) {
            try {
                if (result.m_result != null) {
                    result.m_result.close();
                }
            } catch (SQLException sqlex) {
                trace.infoT(mn, sqlex);
            }
            try {
                if (result.m_statement != null) {
                    result.m_statement.close();
                }
            } catch (SQLException sqlex) {
                trace.infoT(mn, sqlex);
            }
            throw e;
        }
        // If either the statement or the result set is missing, both are closed and null is
        // returned. Callers check for null before reading m_result.
        if (result.m_statement == null || result.m_result == null) {
            if (result.m_result != null) {
                result.m_result.close();
            }
            if (result.m_statement != null) {
                result.m_statement.close();
            }
            result = null;
        }
        return result;
    }
    /**
     * Execute a query (with owner and RID).
     *
     * @param connection    the database connection
     * @param st            the ready to go statement
     * @param owner         the index of the owner param
     * @param rid           the RID/HASH values
     * @param ridIndex      the index of the RID param
     *
     * @return a closable result set
     */
    private JDBCDatabaseConnectionUncached.SqlResult query(Connection connection, PreparedStatement st, int owner, String rid, int ridIndex) throws SQLException {
        String mn = "query(Connection connection, PreparedStatement st, int owner, String rid, int ridIndex)";
        // The caller's statement becomes owned by the SqlResult and is closed by SqlResult.close()
        // or when the query fails.
        JDBCDatabaseConnectionUncached.SqlResult result = new JDBCDatabaseConnectionUncached.SqlResult();
        try {
            if (owner > 0) {
                st.setInt(owner, m_owner);
            }
            if (rid != null) {
                st.setInt(ridIndex, rid.hashCode());
                st.setString(ridIndex + 1, rid);
            }
            result.m_statement = st;
            result.m_result = st.executeQuery();
        } catch (SQLException e) {
            try {
                if (result.m_result != null) {
                    result.m_result.close();
                }
            } catch (SQLException sqlex) {
                trace.infoT(mn, sqlex);
            }
            try {
                if (result.m_statement != null) {
                    result.m_statement.close();
                }
            } catch (SQLException sqlex) {
                trace.infoT(mn, sqlex);
            }
            throw e;
        }
        if (result.m_statement == null || result.m_result == null) {
            if (result.m_result != null) {
                result.m_result.close();
            }
            if (result.m_statement != null) {
                result.m_statement.close();
            }
            result = null;
        }
        return result;
    }
    /**
     * Get an ID for permissions in the cache.
     *
     * @param  name the permission name
     *
     * @return the cache entry ID
     */
    private String cacheGetPermissionKey(String name) {
        // The key has the form applicationID-managerID-p-name. The "-p-" and "-s-" markers keep
        // permission keys and supported-permission keys apart in the shared cache.
        StringBuffer result = new StringBuffer(m_applicationID);
        result.append("-");
        result.append(m_managerID);
        result.append("-p-");
        result.append(name);
        return result.toString();
    }
    /**
     * Get permission from the cache.
     *
     * @param  name the permission name
     *
     * @return the cached permission
     */
    private IAclPermission cacheGetPermission(String name) {
        // With no cache configured, every lookup misses and adds become no-ops.
        if (m_permissionCache == null) {
            return null;
        }
        return (IAclPermission) m_permissionCache.get(cacheGetPermissionKey(name));
    }
    /**
     * Add a permission to the cache.
     *
     * @param  permission the permission
     *
     * @return the permission
     */
    private IAclPermission cacheAddPermission(IAclPermission permission) {
        if (m_permissionCache == null) {
            return permission;
        }
        // A failure while caching is only traced. The permission is still returned, so the caller
        // proceeds uncached.
        try {
            m_permissionCache.put(cacheGetPermissionKey(permission.getName()), permission);
        } catch (Exception e) {
            trace.infoT("cacheAddPermission", "permission cache error", e);
        }
        return permission;
    }
    /**
     * Remove permission from cache.
     *
     * @param  permissionName the permission name
     */
    private void cacheRemovePermission(String permissionName) {
        if (m_permissionCache == null) {
            return;
        }
        m_permissionCache.invalidate(cacheGetPermissionKey(permissionName));
    }
    /**
     * Get an ID for supported permissions in the cache.
     *
     * @param  objectTypeName the object type
     *
     * @return the cache entry ID
     */
    private String cacheGetSupportedPermissionsKey(String objectTypeName) {
        StringBuffer result = new StringBuffer(m_applicationID);
        result.append("-");
        result.append(m_managerID);
        result.append("-s-");
        result.append(objectTypeName);
        return result.toString();
    }
    /**
     * Add supported permissions to the cache.
     *
     * @param  objectTypeName the object type
     * @param  permissions the supported permissions
     *
     * @return the supported permissions
     */
    private IAclPermissionList cacheAddSupportedPermissions(String objectTypeName, IAclPermissionList permissions) {
        if (m_permissionCache == null) {
            return permissions;
        }
        // Unlike cacheAddPermission, exceptions from put are not caught here.
        m_permissionCache.put(cacheGetSupportedPermissionsKey(objectTypeName), permissions);
        return permissions;
    }
    /**
     * Get supported permissions from the cache.
     *
     * @param  objectTypeName the object type
     *
     * @return the cached supported permissions
     */
    private IAclPermissionList cacheGetSupportedPermissions(String objectTypeName) {
        if (m_permissionCache == null) {
            return null;
        }
        return (IAclPermissionList) m_permissionCache.get(cacheGetSupportedPermissionsKey(objectTypeName));
    }
    /**
     * Recursively searches the members of the parent, depth-first. A cycle among the members would
     * recurse without end.
     */
    private boolean isPermissionMember(IAclPermission parent, IAclPermission child) throws AclPersistenceException {
        IAclPermissionList children = parent.getMembers();
        IAclPermissionListIterator iterator = children.iterator();
        while (iterator.hasNext()) {
            IAclPermission listChild = iterator.next();
            if (listChild.equals(child)) {
                return true;
            } else {
                if (isPermissionMember(listChild, child)) {
                    return true;
                }
            }
        }
        return false;
    }
    private int min(int i, int k) {
        return i < k ? i : k;
    }
    private String trim(String s) {
        // Null is mapped to "", so callers never see null from column reads.
        if (s == null) {
            return "";
        }
        return s.trim();
    }
    private void logDebug(String method, String logText) {
        trace.debugT(method, getLogText(logText));
    }
    private String getLogText(String logText) {
        StringBuffer s = new StringBuffer();
        s.append('[');
        s.append(m_applicationID);
        s.append(',');
        s.append(m_managerID);
        // The owner is printed in parentheses after the manager id, for example [app,mgr(3),pool].
        s.append(new StringBuffer().append("(").append(m_owner).append(")").toString());
        s.append(',');
        s.append(m_poolID);
        s.append("] ");
        s.append(logText);
        return s.toString();
    }

    /**
     * Get the IDs of all ACLs of this owner.
     *
     * @return List of all ACLs
     */
    public List getAllAcls() throws AclPersistenceException {
        String mn = "getAllAcls()";
        if (trace.beDebug()) {
            logDebug("getAllAcls()", "entering");
        }
        // Commit or rollback happens here only when there is neither a JTA transaction nor a
        // ticket. Otherwise the surrounding transaction decides, and only the rollback-only flag
        // is set.
        boolean jtaUsed = runningInJTATransaction();
        Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.getAllAcls()");
        Connection conn = (Connection)conticket[0];
        TransactionTicket ticket = (TransactionTicket)conticket[1];
        try {
            try {
                List result = uncommittedGetAllAcls(conn);
                if (!jtaUsed && ticket == null) {
                    conn.commit();
                }
                return result;
            } catch (Exception ex) {
                try {
                    if (!jtaUsed && ticket == null) {
                        conn.rollback();
                    }
                    if (ticket != null) {
                        TxManager.setRollbackOnly();
                    }
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                AclPersistenceException ape = new AclPersistenceException(ex);
                trace.infoT(mn, ex);
                throw ape;
            }
        } catch (Exception ex) {
            AclPersistenceException ape = new AclPersistenceException(ex);
            trace.infoT(mn, ex);
            throw ape;
        } finally {
            releaseConnection(conn, ticket);
        }
    }

    /**
     * The uncommitted version of {@link #getAllAcls()}
     *
     * @param  conn the database connection
     *
     * @return List of all ACLs
     */
    private List uncommittedGetAllAcls(Connection conn) throws SQLException {
        String mn = "uncommittedGetAllAcls(Connection conn)";
        String query = "SELECT \"RID\" FROM \"UME_ACL_ACL\" WHERE \"OWNERID\"=?";
        // The one-argument query binds only the owner at index 1.
        JDBCDatabaseConnectionUncached.SqlResult queryResult = query(conn, query);
        List result = new ArrayList();
        String aclId = null;
        if (queryResult != null) {
            try {
                while (queryResult.m_result.next()) {
                    aclId = trim(Escape.unescapeSqlString(queryResult.m_result.getString("RID")));
                    result.add(aclId);
                }
            } finally {
                queryResult.close();
            }
        }
        return result;
    }

    /**
     * The uncommitted version of {@link #searchAcls(String)}
     *
     * @param  conn the database connection
     * @param  internalId the internal ID for the ACL
     *
     * @return List of the matching ACLs
     */
    private List uncommittedSearchAcls(Connection conn, String internalId) throws SQLException {
        String mn = "uncommittedSearchAcls(Connection conn, String internalId)";
        String condition;
        // A leading or trailing '*' switches to LIKE, and an empty id matches everything. For
        // example, "a*" becomes LIKE 'a%', while "a*b" uses = with the literal "a%b".
        if (internalId.startsWith("*") || internalId.endsWith("*")) {
            condition = " LIKE ";
        } else {
            if (internalId.equals("")) {
                internalId = "*";
                condition = " LIKE ";
            } else {
                condition = " = ";
            }
        }
        internalId = internalId.replace('*', '%');
        StringBuffer query = new StringBuffer(120);
        query.append("SELECT \"RID\" FROM \"UME_ACL_ACL\" WHERE \"OWNERID\"=? AND \"RID\"").append(condition);
        query.append("?");
        PreparedStatement st = conn.prepareStatement(query.toString());
        // The pattern goes at index 2, and the owner at index 1 is bound by query().
        st.setString(2, internalId);
        JDBCDatabaseConnectionUncached.SqlResult queryResult = query(conn, st, 1, null, -1);
        List result = new ArrayList();
        String aclId = null;
        if (queryResult != null) {
            try {
                while (queryResult.m_result.next()) {
                    aclId = trim(Escape.unescapeSqlString(queryResult.m_result.getString("RID")));
                    result.add(aclId);
                }
            } finally {
                queryResult.close();
            }
        }
        return result;
    }

    /**
     * Search the ACLs of this owner by ID; '*' works as a wildcard.
     *
     * @param  id the ACL ID pattern
     *
     * @return List of the matching ACLs
     */
    public List searchAcls(String id) throws AclPersistenceException {
        String mn = "searchAcls(String id)";
        if (trace.beDebug()) {
            logDebug("searchAcls(String id)", "entering");
        }
        boolean jtaUsed = runningInJTATransaction();
        // The connection is requested with the getAllAcls label, which only identifies the caller.
        Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.getAllAcls()");
        Connection conn = (Connection)conticket[0];
        TransactionTicket ticket = (TransactionTicket)conticket[1];
        try {
            try {
                // The id is escaped before the '*' is rewritten, so the escaping must leave '*'
                // intact.
                String internalId = Escape.escapeSqlString(id, 0);
                List result = uncommittedSearchAcls(conn, internalId);
                if (!jtaUsed && ticket == null) {
                    conn.commit();
                }
                return result;
            } catch (Exception ex) {
                try {
                    if (!jtaUsed && ticket == null) {
                        conn.rollback();
                    }
                    if (ticket != null) {
                        TxManager.setRollbackOnly();
                    }
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                AclPersistenceException ape = new AclPersistenceException(ex);
                trace.infoT(mn, ex);
                throw ape;
            }
        } catch (Exception ex) {
            AclPersistenceException ape = new AclPersistenceException(ex);
            trace.infoT(mn, ex);
            throw ape;
        } finally {
            releaseConnection(conn, ticket);
        }
    }

}
