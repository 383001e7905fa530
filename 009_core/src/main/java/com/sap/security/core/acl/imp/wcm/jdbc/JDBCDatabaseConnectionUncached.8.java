package com.sap.security.core.acl.imp.wcm.jdbc;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IRoleFactory;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclEntryList;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.acl.imp.wcm.IAclEntryList;
import com.sap.security.core.acl.imp.wcm.IAclPermission;
import com.sap.security.core.acl.imp.wcm.InvalidClassException;
import com.sap.security.core.imp.RoleFactory;
import com.sap.security.core.util.Escape;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.Util;
import com.sap.transaction.TransactionTicket;
import com.sap.transaction.TxManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class JDBCDatabaseConnectionUncached {
    private static final IUMTrace trace = InternalUMFactory.getTrace("$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/acl/imp/wcm/jdbc/JDBCDatabaseConnectionUncached.java#5 $ from $DateTime: 2013/01/17 09:20:07 $ ($Change: 26971 $)");

    class AclRec {
        private String m_externalAclID;
        private String m_objectTypeName;
        private long m_changeLevel;

        public AclRec(String externalAclID, String objectTypeName, long changeLevel) {
            String mn = "Inner class: AclRec, Method: Constructor";
            if (trace.bePath()) {
                trace.entering(mn, new Object[]{externalAclID, objectTypeName, new Long(changeLevel)});
            }
            m_externalAclID = externalAclID;
            m_objectTypeName = objectTypeName;
            m_changeLevel = changeLevel;
            if (trace.bePath()) {
                trace.exiting(mn);
            }
        }

        public String getExternalAclID() {
            return m_externalAclID;
        }

        public String getObjectTypeName() {
            return m_objectTypeName;
        }

        public long getChangeLevel() {
            return m_changeLevel;
        }
    }

    private class SqlResult {
        public Statement m_statement = null;
        public ResultSet m_result = null;

        /**
         * The result set is closed before its statement. This closes nothing if a field is null.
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

    private IPrincipal getPrincipal(String id) {
        try {
            // Ids that start with ROLE are resolved through the role factory, and all others
            // through the principal factory.
            if (!id.startsWith("ROLE")) {
                return UMFactory.getPrincipalFactory().getPrincipal(id);
            }
            IRoleFactory roleFactory = UMFactory.getRoleFactory();
            if (roleFactory != null) {
                // method does not exist in the interface; it fetches the role without checking
                // that it still exists
                return ((RoleFactory) roleFactory).getRoleWithoutExistenceCheck(id, Util.EMPTY_ATTRIBUTE_LIST);
            } else {
                // Without a role factory the id resolves to null, and the entry that uses it is
                // dropped by the caller.
                return null;
            }
        } catch (UMException e) {
            trace.infoT("getPrincipal(String)", "Can't get principal " + id, e);
            return null;
        }
    }

    private void checkInsertInitialPermissions(Connection conn, TransactionTicket ticketOfCreatedTransaction) throws AclPersistenceException {
        final String mn = "checkInsertInitialPermissions(Connection conn)";

        // The JTA state is read once, before any work, so the commit and rollback below use the
        // same decision.
        boolean jtaUsed = runningInJTATransaction();

        try {
            // Each set of initial data is inserted only when its check finds none, so running this
            // again does not duplicate rows.
            if (!uncommittedCheckInitialPermissions(conn)) {
                uncommittedInsertInitialPermissions(conn);
            }

            if (!uncommittedCheckInitialSupportedPermissions(conn)) {
                uncommittedInsertInitialSupportedPermissions(conn);
            }

            // A commit happens only when this method owns the transaction: no JTA transaction is
            // running and no ticket was handed in. Otherwise the caller's transaction decides.
            if (!jtaUsed && ticketOfCreatedTransaction == null) {
                conn.commit();
            }

        } catch (Exception e) {
            try {
                if (!jtaUsed && ticketOfCreatedTransaction == null) {
                    conn.rollback();
                }
                // Inside a transaction that was handed in, a failure only marks it rollback-only
                // and leaves the final outcome to its owner.
                if (ticketOfCreatedTransaction != null) {
                    TxManager.setRollbackOnly();
                }
            } catch (Exception sqlException) {
                trace.infoT(mn, sqlException);
            }
            AclPersistenceException ape = new AclPersistenceException(e);
            trace.infoT(mn, e);
            throw ape;
        }
    }

    private AclRec uncommittedGetAcl(Connection connection, String externalAclID) throws SQLException {
        String mn = "uncommittedGetAcl(Connection connection, String externalAclID)";
        AclRec result = null;

        String query = "SELECT * FROM \"UME_ACL_ACL\" "
                + "WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\"=?";

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }

        PreparedStatement st = connection.prepareStatement(query);

        SqlResult queryResult = query(
                connection,
                st,
                1,
                Escape.escapeSqlString(externalAclID, 0),
                2);

        if (queryResult != null) {
            try {
                // Only the first matching row is used; with no row the method returns null.
                if (queryResult.m_result.next()) {
                    String objectType = trim(Escape.unescapeSqlString(queryResult.m_result.getString("OBJECT_TYPE")));
                    long changeLevel = queryResult.m_result.getLong("CHANGE_LEVEL");
                    result = new AclRec(externalAclID, objectType, changeLevel);
                }
            } finally {
                queryResult.close();
            }
        }

        return result;
    }

    private String uncommittedGetInternalAclIDFromEntryID(Connection connection, String entryID) throws SQLException {
        String mn = "uncommittedGetInternalAclIDFromEntryID(Connection connection, String entryID)";
        String result = null;

        String query = "SELECT \"RID\" FROM \"UME_ACL_ACLENTRY\" "
                + "WHERE \"ID\"=?";

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }

        PreparedStatement st = connection.prepareStatement(query);
        st.setString(1, entryID);

        SqlResult queryResult = query(connection, st, 0, null, -1);

        if (queryResult != null) {
            try {
                // Only the first row is read; an unknown entry id gives null.
                if (queryResult.m_result.next()) {
                    result = trim(Escape.unescapeSqlString(queryResult.m_result.getString("RID")));
                }
            } finally {
                queryResult.close();
            }
        }

        return result;
    }

    private AclRec[] uncommittedGetAcls(Connection connection, String[] internalIDs, String[] externalIDs) throws SQLException {
        String mn = "uncommittedGetAcls(Connection connection, String[] internalIDs, String[] externalIDs)";

        // Lookups run in chunks of at most 100 ids so the OR-ed WHERE clause of one statement
        // stays bounded; 250 ids give chunks of 100, 100 and 50.
        final int MAX_ACLS_PER_QUERY = 100;
        if (internalIDs.length == 0) {
            return new AclRec[0];
        }
        AclRec[] result = new AclRec[internalIDs.length];

        for (int i = 0; i < internalIDs.length; i += MAX_ACLS_PER_QUERY) {
            // The last chunk takes whatever is left: with 250 ids and i at 200, takeCount is
            // min(50, 100), which is 50.
            int takeCount = min(internalIDs.length - i, MAX_ACLS_PER_QUERY);
            String[] internalTakeIDs = new String[takeCount];
            String[] externalTakeIDs = new String[takeCount];

            for (int k = 0; k < takeCount; ++k) {
                internalTakeIDs[k] = internalIDs[i + k];
                externalTakeIDs[k] = externalIDs[i + k];
            }

            AclRec[] acls = uncommittedGetAclsFromDB(connection, internalTakeIDs, externalTakeIDs);

            // The chunk's results are copied back at offset i, so result[j] always belongs to
            // internalIDs[j] and a later chunk never overwrites an earlier one.
            for (int k = 0; k < takeCount; ++k) {
                result[i + k] = acls[k];
            }
        }

        return result;
    }

    private AclRec[] uncommittedGetAclsFromDB(Connection connection, String[] internalAclIDs, String[] externalAclIDs) throws SQLException {
        String mn = "uncommittedGetAclsFromDB(Connection connection, String[] internalAclIDs, String[] externalAclIDs)";

        if (internalAclIDs.length == 0) {
            return new AclRec[0];
        }

        StringBuffer query = new StringBuffer(150);
        query.append("SELECT * FROM \"UME_ACL_ACL\" ");
        query.append("WHERE \"OWNERID\"=? AND (");

        // Rows are mapped back to their positions through this map, keyed by the external id. If
        // the same id appears twice, only its last position is filled and the earlier one stays
        // null.
        HashMap idIndices = new HashMap(internalAclIDs.length);

        // one OR-ed hash/RID condition per ACL
        for (int i = 0; i < internalAclIDs.length; ++i) {
            idIndices.put(externalAclIDs[i], new Integer(i));

            if (i > 0) {
                query.append(" OR ( ");
            }

            // The HASH value is the Java hashCode of the escaped id, not of the raw id. Any code
            // that writes or reads this column has to hash the same escaped form, or the row is
            // not found.
            String s = Escape.escapeSqlString(externalAclIDs[i], 0);

            query.append("\"HASH\"=");
            // The numeric HASH test comes before the RID string test on each OR branch, so the
            // database can narrow by the number first.
            query.append(s.hashCode());
            query.append(" AND \"RID\"='");
            query.append(s);
            query.append("'");

            // Every branch after the first is wrapped in its own parentheses. The first branch
            // relies on the opening parenthesis after OWNERID, and the final closing parenthesis
            // below ends that group.
            if (i > 0) {
                query.append(")");
            }
        }

        query.append(")");

        // Entries start as null so callers can tell an ACL that was not found from one that was.
        AclRec[] result = new AclRec[internalAclIDs.length];
        for (int i = 0; i < result.length; ++i) {
            result[i] = null;
        }

        if (trace.beInfo()) {
            trace.infoT(mn, query.toString());
        }

        SqlResult queryResult = query(connection, query.toString());

        if (queryResult != null) {
            try {
                while (queryResult.m_result.next()) {
                    // RID comes back escaped and possibly padded, so it is unescaped and trimmed
                    // before the map lookup. Otherwise it would not equal the id used as the key.
                    String aclID = trim(Escape.unescapeSqlString(queryResult.m_result.getString("RID")));
                    String objectType = trim(Escape.unescapeSqlString(queryResult.m_result.getString("OBJECT_TYPE")));
                    long changeLevel = queryResult.m_result.getLong("CHANGE_LEVEL");

                    Integer indexObj = (Integer) idIndices.get(aclID);
                    // A row that matches no requested id is skipped. A requested id with no row
                    // stays null in the result.
                    if (indexObj != null) {
                        int index = indexObj.intValue();
                        result[index] = new AclRec(externalAclIDs[index], objectType, changeLevel);
                    }
                }
            } finally {
                queryResult.close();
            }
        }

        return result;
    }

    private boolean uncommittedIsAclUpToDate(Connection connection, String internalAclID, long changeLevel) throws SQLException {
        String mn = "uncommittedIsAclUpToDate(Connection connection, String internalAclID, long changeLevel)";
        boolean result = false;

        String query = "SELECT \"CHANGE_LEVEL\" FROM \"UME_ACL_ACL\" "
                + "WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\"=?";

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }

        PreparedStatement st = connection.prepareStatement(query);

        SqlResult queryResult = query(
                connection,
                st,
                1,
                Escape.escapeSqlString(internalAclID, 0),
                2);

        if (queryResult != null) {
            try {
                if (queryResult.m_result.next()) {
                    long dbLevel = queryResult.m_result.getLong("CHANGE_LEVEL");
                    // With no matching row the result stays false, so a missing ACL also counts as
                    // not up to date.
                    result = (dbLevel == changeLevel);
                }
            } finally {
                queryResult.close();
            }
        }

        return result;
    }

    private boolean[] uncommittedAreAclsUpToDate(Connection connection, String[] internalIDs, long[] changeLevels) throws SQLException {
        String mn = "uncommittedAreAclsUpToDate(Connection connection, String[] internalIDs, long[] changeLevels)";

        final int MAX_ACLS_PER_QUERY = 100;
        if (internalIDs.length == 0) {
            return new boolean[0];
        }
        boolean[] result = new boolean[internalIDs.length];

        // Same chunking as for the ACL lookup: at most 100 ids per statement, and the results are
        // written back at offset i.
        for (int i = 0; i < internalIDs.length; i += MAX_ACLS_PER_QUERY) {
            int takeCount = min(internalIDs.length - i, MAX_ACLS_PER_QUERY);
            String[] internalTakeIDs = new String[takeCount];
            long[] changeTakeLevels = new long[takeCount];

            for (int k = 0; k < takeCount; ++k) {
                internalTakeIDs[k] = internalIDs[i + k];
                changeTakeLevels[k] = changeLevels[i + k];
            }

            boolean[] flags = uncommittedAreAclsUpToDateInDB(connection, internalTakeIDs, changeTakeLevels);

            for (int k = 0; k < takeCount; ++k) {
                result[i + k] = flags[k];
            }
        }

        return result;
    }

    private boolean[] uncommittedAreAclsUpToDateInDB(Connection connection, String[] internalAclIDs, long[] changeLevels) throws SQLException {
        String mn = "uncommittedAreAclsUpToDateInDB(Connection connection, String[] internalAclIDs, long[] changeLevels)";

        if (internalAclIDs.length == 0) {
            return new boolean[0];
        }

        StringBuffer query = new StringBuffer(150);
        query.append("SELECT * FROM \"UME_ACL_ACL\" ");
        query.append("WHERE \"OWNERID\"=? AND (");

        HashMap idIndices = new HashMap(internalAclIDs.length);

        for (int i = 0; i < internalAclIDs.length; ++i) {
            // Here the map is keyed by the internal id, and the id returned in RID is matched
            // against it.
            idIndices.put(internalAclIDs[i], new Integer(i));

            if (i > 0) {
                query.append(" OR (");
            }

            String s = Escape.escapeSqlString(internalAclIDs[i], 0);

            query.append("\"HASH\"=");
            query.append(s.hashCode());
            query.append(" AND \"RID\"='");
            query.append(s);
            query.append("'");

            if (i > 0) {
                query.append(")");
            }
        }

        query.append(")");

        // An ACL with no row in the table is reported as not up to date, the same as one whose
        // change level differs.
        boolean[] result = new boolean[internalAclIDs.length];
        for (int i = 0; i < result.length; ++i) {
            result[i] = false;
        }

        if (trace.beInfo()) {
            trace.infoT(mn, query.toString());
        }

        SqlResult queryResult = query(connection, query.toString());

        if (queryResult != null) {
            try {
                while (queryResult.m_result.next()) {
                    String aclID = trim(Escape.unescapeSqlString(queryResult.m_result.getString("RID")));
                    long dbLevel = queryResult.m_result.getLong("CHANGE_LEVEL");

                    Integer indexObj = (Integer) idIndices.get(aclID);
                    if (indexObj != null) {
                        int index = indexObj.intValue();
                        // The stored level must equal the caller's level exactly; a different
                        // value in either direction counts as stale.
                        result[index] = (dbLevel == changeLevels[index]);
                    }
                }
            } finally {
                queryResult.close();
            }
        }

        return result;
    }

    private void uncommittedIncreaseAclChangeLevel(Connection connection, String internalAclID) throws SQLException {
        String mn = "uncommittedIncreaseAclChangeLevel(Connection connection, String internalAclID)";

        // The level is increased inside the database, so no separate read of the old value is
        // needed first.
        String query = "UPDATE \"UME_ACL_ACL\" "
                + "SET \"CHANGE_LEVEL\"=\"CHANGE_LEVEL\"+1 "
                + "WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\"=?";

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }

        PreparedStatement st = connection.prepareStatement(query);

        // The hash is computed on the escaped id, as in the lookups, so this update reaches the
        // same row that those SELECTs find.
        String s = Escape.escapeSqlString(internalAclID, 0);

        st.setInt(2, s.hashCode());
        st.setString(3, s);

        update(connection, st);
    }

    private boolean uncommittedCheckAcl(Connection connection, String internalAclID) throws SQLException {
        String mn = "uncommittedCheckAcl(Connection connection, String internalAclID)";
        boolean result = false;

        String query = "SELECT * FROM \"UME_ACL_ACL\" "
                + "WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\"=?";

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }

        PreparedStatement st = connection.prepareStatement(query);

        SqlResult queryResult = query(
                connection,
                st,
                1,
                Escape.escapeSqlString(internalAclID, 0),
                2);

        if (queryResult != null) {
            try {
                if (queryResult.m_result.next()) {
                    result = true;
                }
            } finally {
                queryResult.close();
            }
        }

        return result;
    }

    private boolean uncommittedSetAclEntrySortIndex(Connection connection, String aclEntryID, int sortIndex) throws SQLException {
        String mn = "uncommittedSetAclEntrySortIndex(Connection connection, String aclEntryID, int sortIndex)";

        String query = "UPDATE \"UME_ACL_ACLENTRY\" "
                + "SET \"SORT_INDEX\" = ? "
                + "WHERE \"ID\" = ?";

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }

        PreparedStatement st = connection.prepareStatement(query);
        st.setInt(1, sortIndex);
        st.setString(2, aclEntryID);

        // True only when at least one entry row was changed, so an unknown entry id gives false.
        return update(connection, st, 0, null, -1) > 0;
    }

    private boolean uncommittedSetAclEntryPropagation(Connection connection, String aclEntryID, boolean propagate) throws SQLException {
        String mn = "uncommittedSetAclEntryPropagation(Connection connection, String aclEntryID, boolean propagate)";

        String query = "UPDATE \"UME_ACL_ACLENTRY\" "
                + "SET \"IS_PROPAGATED\" = ? "
                + "WHERE \"ID\" = ?";

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }

        PreparedStatement st = connection.prepareStatement(query);
        // The flag is written as 1 or 0, which matches how the entry reader decodes IS_PROPAGATED.
        st.setInt(1, (propagate ? 1 : 0));
        st.setString(2, aclEntryID);

        return update(connection, st, 0, null, -1) > 0;
    }

    private boolean uncommittedCheckAclEntries(Connection connection, String internalAclID) throws SQLException {
        String mn = "uncommittedCheckAclEntries(Connection connection, String internalAclID)";
        boolean result = false;

        String query = "SELECT * FROM \"UME_ACL_ACLENTRY\" "
                + "WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\"=?";

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }

        PreparedStatement st = connection.prepareStatement(query);

        SqlResult queryResult = query(
                connection,
                st,
                1,
                Escape.escapeSqlString(internalAclID, 0),
                2);

        if (queryResult != null) {
            try {
                if (queryResult.m_result.next()) {
                    result = true;
                }
            } finally {
                queryResult.close();
            }
        }

        return result;
    }

    private boolean uncommittedCheckPermission(Connection connection, String permissionName) throws SQLException {
        String mn = "uncommittedCheckPermission(Connection connection, String permissionName)";
        boolean result = false;

        String query = "SELECT * FROM \"UME_ACL_PERM\" "
                + "WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = ? AND \"PERMISSION_NAMEH\" = ?";

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }

        PreparedStatement st = connection.prepareStatement(query);

        st.setString(
                2,
                Escape.escapeSqlString(permissionName, 127));

        // The permission is matched on both the escaped name, cut to at most 127, and the hash of
        // the unescaped name. Rows must have been written the same way to be found.
        st.setLong(3, Util.getHash(permissionName));

        SqlResult queryResult = query(connection, st);

        if (queryResult != null) {
            try {
                if (queryResult.m_result.next()) {
                    result = true;
                }
            } finally {
                queryResult.close();
            }
        }

        return result;
    }

    /**
     * Gives the ACL's entries in the order the rows are read. It is empty, not null, when there
     * are no rows or none can be resolved.
     */
    private IAclEntryList uncommittedGetAclEntries(Connection connection, String internalAclID) throws ClassNotFoundException, IllegalAccessException, InstantiationException, SQLException {
        final String mn = "uncommittedGetAclEntries(Connection connection, String internalAclID)";

        AclEntryList result = new AclEntryList();

        SqlResult queryResult = uncommittedGetAclEntriesFromDB(connection, internalAclID);
        if (queryResult != null) {
            List entryDataList = new ArrayList(50);

            // Rows are first copied into plain holders and the result set is closed. Only after
            // that are principals and permissions resolved, which runs further queries on the same
            // connection.
            class EntryData {
                public String m_aclEntryID;
                public String m_internalAclID;
                public String m_principalName;
                public int m_principalType;
                public int m_sortIndex;
                public boolean m_negative;
                public boolean m_propagated;
                public String m_permissionName;
            }

            try {
                while (queryResult.m_result.next()) {
                    EntryData entryData = new EntryData();

                    entryData.m_aclEntryID = queryResult.m_result.getString("ID");
                    entryData.m_internalAclID = trim(Escape.unescapeSqlString(queryResult.m_result.getString("RID")));
                    entryData.m_principalName = trim(Escape.unescapeSqlString(queryResult.m_result.getString("PRINCIPAL_NAME")));
                    entryData.m_principalType = queryResult.m_result.getInt("PRINCIPAL_TYPE");
                    entryData.m_sortIndex = queryResult.m_result.getInt("SORT_INDEX");
                    // The flags are stored as integers, and any nonzero value counts as true.
                    entryData.m_negative = queryResult.m_result.getInt("IS_NEGATIVE") != 0;
                    entryData.m_propagated = queryResult.m_result.getInt("IS_PROPAGATED") != 0;
                    entryData.m_permissionName = trim(Escape.unescapeSqlString(queryResult.m_result.getString("PERMISSION_NAME")));

                    entryDataList.add(entryData);
                }
            } finally {
                queryResult.close();
            }

            for (Iterator i = entryDataList.iterator(); i.hasNext();) {
                EntryData entryData = (EntryData) i.next();

                try {
                    IPrincipal newPrincipal = getPrincipal(entryData.m_principalName);
                    // Entries whose principal cannot be resolved are left out of the returned list
                    // without any error.
                    if (newPrincipal != null) {
                        IAclPermission permission = uncommittedGetPermission(connection, entryData.m_permissionName);

                        JDBCAclEntry entry = new JDBCAclEntry(
                                this,
                                newPrincipal,
                                entryData.m_negative,
                                permission,
                                entryData.m_sortIndex,
                                entryData.m_propagated);

                        entry.setIDs(entryData.m_aclEntryID, entryData.m_internalAclID);

                        result.add(entry);
                    }
                } catch (InvalidClassException e) {
                    trace.infoT(mn, e);
                }
            }
        }

        return result;
    }
}
