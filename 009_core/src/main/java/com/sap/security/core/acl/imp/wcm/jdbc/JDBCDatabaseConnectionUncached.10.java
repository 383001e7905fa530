package com.sap.security.core.acl.imp.wcm.jdbc;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclPermissionList;
import com.sap.security.core.acl.imp.wcm.IAclPermission;
import com.sap.security.core.acl.imp.wcm.IAclPermissionList;
import com.sap.security.core.util.Escape;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.Util;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;

public final class JDBCDatabaseConnectionUncached {
    private static final IUMTrace trace = InternalUMFactory
            .getTrace("$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/acl/imp/wcm/jdbc/JDBCDatabaseConnectionUncached.java#5 $ from $DateTime: 2013/01/17 09:20:07 $ ($Change: 26971 $)");

    // helper class holding the statement and result set of a query.
    private class SqlResult {
        /**
         * Both fields may stay null, and close() skips any field that is null.
         */
        public Statement m_statement = null;
        public ResultSet m_result = null;

        /**
         * The result set is closed before its statement.
         */
        public void close() throws SQLException {
            if (m_result != null)
                m_result.close();
            if (m_statement != null)
                m_statement.close();
        }
    }

    //
    // acl owners (uncached)
    //
    private boolean uncommittedRemoveOwner(Connection connection, String internalAclID, String ownerID) throws SQLException {
        String mn = "uncommittedRemoveOwner(Connection connection, String internalAclID, String ownerID)";

        String s = Escape.escapeSqlString(internalAclID, 0);
        StringBuffer query = new StringBuffer(150);
        query.append("DELETE FROM \"UME_ACL_OWNER\" WHERE \"OWNERID\"=? AND \"HASH\"=");
        // HASH is the Java String.hashCode of the escaped id, not of the raw id, and RID holds the
        // escaped id itself. Rows only match if they were written with the same escaping and hash,
        // e.g. with an escape limit of 0 in both places.
        query.append(s.hashCode());
        query.append(" AND \"RID\" = \'");
        query.append(s);
        query.append("\' AND \"PRINCIPAL_NAME\" = \'");
        query.append(Escape.escapeSqlString(ownerID, 255));
        query.append("\'");

        if (trace.beInfo())
            trace.infoT(mn, query.toString());

        // Returns true only if at least one row was deleted. An owner that was never stored gives
        // false, not an exception.
        return update(connection, query.toString()) > 0;
    }

    private boolean uncommittedRemoveOwnerGlobal(Connection connection, String ownerID) throws SQLException {
        String mn = "uncommittedRemoveOwnerGlobal(Connection connection, String ownerID)";

        // This deletes the owner from every ACL, so it is not limited to one RID.
        String query = "DELETE FROM \"UME_ACL_OWNER\" WHERE \"PRINCIPAL_NAME\" = ?";
        PreparedStatement st = connection.prepareStatement(query);
        // The bound value is the escaped name, so it matches the escaped form in PRINCIPAL_NAME
        // rather than the raw one.
        st.setString(1, Escape.escapeSqlString(ownerID, 255));

        if (trace.beDebug()) {
            trace.debugT(mn, new StringBuffer().append("Principal name: ").append(ownerID).toString());
        }
        return update(connection, st, 0, null, 0) > 0;
    }

    //
    // acl permissions (uncached)
    // Permissions can be nested: a permission has a list of member permissions.
    //
    private IAclPermissionList uncommittedGetPermissionMembers(Connection connection, String permissionName) throws SQLException {
        String mn = "uncommittedGetPermissionMembers(Connection connection, String permissionName)";

        // The name "fullcontrol" is never read from the member table; its members are every other
        // permission stored in the permission table.
        if (permissionName.equals("fullcontrol")) {
            return uncommittedGetAllPermissionsNotFullControl(connection);
        }

        AclPermissionList result = new AclPermissionList();

        String query = "SELECT * FROM \"UME_ACL_PERM_MEM\" WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = ?";
        if (trace.beInfo())
            trace.infoT(mn, query);
        PreparedStatement st = connection.prepareStatement(query);
        st.setString(2, Escape.escapeSqlString(permissionName, 127));

        SqlResult queryResult = query(connection, st);
        if (queryResult != null) {
            LinkedList members = new LinkedList();
            try {
                // All member names are read and the result set is closed before any member is
                // resolved, because resolving a member runs further queries on the same
                // connection.
                while (queryResult.m_result.next()) {
                    // Stored names are unescaped and trimmed, so the lookup below uses the plain
                    // name and not its stored form.
                    members.add(trim(Escape.unescapeSqlString(queryResult.m_result.getString("MEMBER_NAME"))));
                }
            } finally {
                queryResult.close();
            }

            for (Iterator iterator = members.iterator(); iterator.hasNext();) {
                String memberName = (String) iterator.next();
                IAclPermission permission = uncommittedGetPermission(connection, memberName);
                // A member name with no matching permission row is dropped without error, so the
                // list can be shorter than the number of member rows.
                if (permission != null)
                    result.add(permission);
            }

            return result;
        }

        return result;

    }

    /**
     * Builds every stored permission except "fullcontrol", each with its own members resolved.
     * Skipping "fullcontrol" here keeps it from listing itself as one of its own members.
     */
    private IAclPermissionList uncommittedGetAllPermissionsNotFullControl(Connection connection) throws SQLException {
        String mn = "uncommittedGetAllPermissionsNotFullControl(Connection connection)";

        AclPermissionList result = new AclPermissionList();

        String query = "SELECT * FROM \"UME_ACL_PERM\" WHERE \"OWNERID\"=?";
        if (trace.beInfo())
            trace.infoT(mn, query);
        PreparedStatement st = connection.prepareStatement(query);

        SqlResult queryResult = query(connection, st);
        if (queryResult != null) {
            LinkedList foundPermissions = new LinkedList();

            class PermissionRec {
                public String m_name;
                public boolean m_predefined;
            }

            try {
                while (queryResult.m_result.next()) {
                    String name = trim(Escape.unescapeSqlString(queryResult.m_result.getString("PERMISSION_NAME")));
                    // Any nonzero IS_PREDEFINED value counts as predefined, not just 1.
                    boolean predefined = (queryResult.m_result.getInt("IS_PREDEFINED") != 0);

                    if (("fullcontrol".equals(name)) == false) {
                        PermissionRec rec = new PermissionRec();
                        rec.m_name = name;
                        rec.m_predefined = predefined;

                        foundPermissions.add(rec);
                    }

                }

            } finally {
                queryResult.close();
            }

            // Rows are collected first and resolved only after the cursor is closed. Each
            // resolution calls uncommittedGetPermissionMembers, which can query again.
            for (Iterator iterator = foundPermissions.iterator(); iterator.hasNext();) {
                PermissionRec rec = (PermissionRec) iterator.next();

                IAclPermissionList members = uncommittedGetPermissionMembers(connection, rec.m_name);

                result.add(new JDBCPermission(this, rec.m_name, rec.m_predefined, members));
            }

            return result;
        }
        return result;
    }

    private void uncommittedRemoveOwners(Connection connection, String internalAclID) throws SQLException {
        String mn = "uncommittedRemoveOwners(Connection connection, String internalAclID)";

        String s = Escape.escapeSqlString(internalAclID, 0);
        StringBuffer query = new StringBuffer(140);
        query.append("DELETE FROM \"UME_ACL_OWNER\" WHERE \"OWNERID\"=? AND \"HASH\"=");
        // HASH and RID must be built from the same escaped string used when these owner rows were
        // written, or the delete matches nothing.
        query.append(s.hashCode());
        query.append(" AND \"RID\" = \'");
        query.append(s);
        query.append("\'");

        if (trace.beInfo())
            trace.infoT(mn, query.toString());

        update(connection, query.toString());
    }

    private void uncommittedRemoveAclEntries(Connection connection, String internalAclID) throws SQLException {
        String mn = "uncommittedRemoveAclEntries(Connection connection, String internalAclID)";

        String s = Escape.escapeSqlString(internalAclID, 0);
        StringBuffer query = new StringBuffer(140);
        query.append("DELETE FROM \"UME_ACL_ACLENTRY\" WHERE \"OWNERID\"=? AND \"HASH\"=");
        // HASH and RID must be built from the same escaped string used when these entry rows were
        // written, or the delete matches nothing.
        query.append(s.hashCode());
        query.append(" AND \"RID\" = \'");
        query.append(s);
        query.append("\'");

        if (trace.beInfo())
            trace.infoT(mn, query.toString());

        update(connection, query.toString());
    }

    private void uncommittedRemoveAclEntriesGlobal(Connection connection, String principalID) throws SQLException {
        String mn = "uncommittedRemoveAclEntriesGlobal(Connection connection, String principalID, int principalType)";

        String query = "DELETE FROM \"UME_ACL_ACLENTRY\" WHERE \"PRINCIPAL_NAME\" = ?";
        PreparedStatement st = connection.prepareStatement(query);
        // The bound value is the escaped name, so it matches entries whose PRINCIPAL_NAME was
        // stored escaped. This deletes the principal's entries across all ACLs.
        st.setString(1, Escape.escapeSqlString(principalID, 255));

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }
        update(connection, st, 0, null, 0);
    }

    /**
     * Seeds only the predefined "fullcontrol" permission. The other permissions are given their
     * members by uncommittedGetAllPermissionsNotFullControl, not by member rows.
     */
    private void uncommittedInsertInitialPermissions(Connection connection) throws SQLException {
        String mn = "uncommittedInsertInitialPermissions(Connection connection)";
        uncommittedAddPermission(connection, "fullcontrol", true);
    }

    /**
     * "fullcontrol" is registered as supported for both the "leaf" and the "node" object types.
     */
    private void uncommittedInsertInitialSupportedPermissions(Connection connection) throws SQLException {
        String mn = "uncommittedInsertInitialSupportedPermissions(Connection connection)";
        uncommittedAddSupportedPermission(connection, "fullcontrol", "leaf");
        uncommittedAddSupportedPermission(connection, "fullcontrol", "node");
    }

    /**
     * Returns true as soon as any permission row exists, not only when "fullcontrol" exists.
     */
    private boolean uncommittedCheckInitialPermissions(Connection connection) throws SQLException {
        String mn = "uncommittedCheckInitialPermissions(Connection connection)";

        boolean result = false;
        String query = "SELECT * FROM \"UME_ACL_PERM\" WHERE \"OWNERID\"=?";
        if (trace.beInfo())
            trace.infoT(mn, query);

        SqlResult queryResult = query(connection, query);
        if (queryResult != null) {
            try {
                if (queryResult.m_result.next())
                    result = true;
            } finally {
                queryResult.close();
            }
        }
        return result;
    }

    /**
     * Returns true as soon as any supported-permission row exists, whatever its permission or
     * object type.
     */
    private boolean uncommittedCheckInitialSupportedPermissions(Connection connection) throws SQLException {
        String mn = "uncommittedCheckInitialSupportedPermissions(Connection connection)";

        boolean result = false;
        String query = "SELECT * FROM \"UME_ACL_SUP_PERM\" WHERE \"OWNERID\"=?";
        if (trace.beInfo())
            trace.infoT(mn, query);

        SqlResult queryResult = query(connection, query);
        if (queryResult != null) {
            try {
                if (queryResult.m_result.next())
                    result = true;
            } finally {
                queryResult.close();
            }
        }
        return result;
    }

    private boolean uncommittedIsSupportedPermission(Connection connection, String permissionName, String objectTypeName) throws SQLException {
        String mn = "uncommittedIsSupportedPermission(Connection connection, String permissionName, String objectTypeName)";

        boolean result = false;

        String query = "SELECT * FROM \"UME_ACL_SUP_PERM\" WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = ? AND \"OBJECT_TYPE\" = ? AND \"PERMISSION_NAMEH\" = ? AND \"OBJECT_TYPEH\" = ?";

        if (trace.beInfo())
            trace.infoT(mn, query);

        PreparedStatement st = connection.prepareStatement(query);
        st.setString(2, Escape.escapeSqlString(permissionName, 127));
        st.setString(3, Escape.escapeSqlString(objectTypeName, 127));
        // The *H columns hold Util.getHash of the raw names, while the name columns hold the
        // escaped names. Both must agree with what uncommittedAddSupportedPermission wrote.
        st.setLong(4, Util.getHash(permissionName));
        st.setLong(5, Util.getHash(objectTypeName));

        SqlResult queryResult = query(connection, st);
        if (queryResult != null) {
            try {
                if (queryResult.m_result.next())
                    result = true;

            } finally {
                queryResult.close();
            }
        }
        return result;

    }

    /**
     * Resolves each supported permission name through uncommittedGetPermission. Names with no
     * permission row are left out, and the result is cached under the object type even when it is
     * empty.
     */
    private IAclPermissionList uncommittedGetSupportedPermissions(Connection connection, String objectTypeName) throws SQLException {
        String mn = "uncommittedGetSupportedPermissions(Connection connection, String objectTypeName)";

        AclPermissionList result = new AclPermissionList();
        String query = "SELECT * FROM \"UME_ACL_SUP_PERM\" WHERE \"OWNERID\"=? AND \"OBJECT_TYPE\" = ? AND \"OBJECT_TYPEH\" = ?";
        if (trace.beInfo())
            trace.infoT(mn, query);
        PreparedStatement st = connection.prepareStatement(query);
        st.setString(2, Escape.escapeSqlString(objectTypeName, 127));
        st.setLong(3, Util.getHash(objectTypeName));

        SqlResult queryResult = query(connection, st);
        if (queryResult != null) {
            LinkedList permissionDataList = new LinkedList();

            class PermissionData {
                public String m_name;
            }

            try {
                while (queryResult.m_result.next()) {
                    String permissionName = trim(Escape.unescapeSqlString(queryResult.m_result.getString("PERMISSION_NAME")));

                    PermissionData permissionData = new PermissionData();
                    permissionData.m_name = permissionName;

                    permissionDataList.add(permissionData);
                }
            } finally {
                queryResult.close();
            }

            // Names are resolved only after the cursor is closed, since uncommittedGetPermission
            // may run its own queries.
            for (Iterator iterator = permissionDataList.iterator(); iterator.hasNext();) {
                PermissionData permissionData = (PermissionData) iterator.next();
                IAclPermission perm = uncommittedGetPermission(connection, permissionData.m_name);
                if (perm != null)
                    result.add(perm);
            }

        }

        // The result is never null here, so the cache is always updated, with an empty list when
        // nothing matched.
        if (result != null)
            cacheAddSupportedPermissions(objectTypeName, result);

        return result;

    }

    /**
     * A cache hit skips the database entirely. A miss returns null when no row exists, and
     * otherwise builds the permission with its members and caches it.
     */
    private IAclPermission uncommittedGetPermission(Connection connection, String permissionName) throws SQLException {
        String mn = "uncommittedGetPermission(Connection connection, String permissionName)";
        // check permission in the cache
        IAclPermission permission = cacheGetPermission(permissionName);
        if (permission != null)
            return permission;
        // not exist. then query from the database

        JDBCPermission result = null;
        String query = "SELECT * FROM \"UME_ACL_PERM\" WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = ? AND \"PERMISSION_NAMEH\" = ?";
        if (trace.beInfo())
            trace.infoT(mn, query);

        PreparedStatement st = connection.prepareStatement(query);
        st.setString(2, Escape.escapeSqlString(permissionName, 127));
        st.setLong(3, Util.getHash(permissionName));

        String name = null;
        boolean predefined = false;

        SqlResult queryResult = query(connection, st);
        if (queryResult != null) {
            try {
                // Only the first matching row is used. Duplicate names with the same hash are not
                // reported.
                if (queryResult.m_result.next()) {
                    // trim the name before creating a JDBCPermission
                    name = trim(Escape.unescapeSqlString(queryResult.m_result.getString("PERMISSION_NAME")));
                    predefined = queryResult.m_result.getInt("IS_PREDEFINED") != 0;
                }
            } finally {
                queryResult.close();
            }
        }

        if (name != null) {
            // This recursion ends because the members of "fullcontrol" come from
            // uncommittedGetAllPermissionsNotFullControl, which excludes "fullcontrol" itself. A
            // member cycle stored in the member table would not end.
            IAclPermissionList members = uncommittedGetPermissionMembers(connection, name);
            result = new JDBCPermission(this, name, predefined, members);

            // add the new permission to the cache.

            cacheAddPermission(result);

        }

        return result;
    }

    private boolean uncommittedIsUsedPermission(Connection connection, String permissionName) throws SQLException {
        String mn = "uncommittedIsUsedPermission(Connection connection, String permissionName)";
        boolean result = false;
        // Any ACL entry that names this permission makes it count as used, whichever ACL it
        // belongs to.
        String query = "SELECT * FROM \"UME_ACL_ACLENTRY\" WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = ?";
        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }
        PreparedStatement st = connection.prepareStatement(query);
        st.setString(2, Escape.escapeSqlString(permissionName, 127));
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

    private boolean uncommittedAddPermission(Connection connection, String permissionName, boolean isPredefined) throws SQLException {
        String mn = "uncommittedAddPermission(Connection connection, String permissionName, boolean isPredefined)";
        StringBuffer query = new StringBuffer(170);
        query.append("INSERT INTO \"UME_ACL_PERM\" (\"OWNERID\", \"PERMISSION_NAME\", \"IS_PREDEFINED\", \"PERMISSION_NAMEH\" ) VALUES (?,\'");
        query.append(Escape.escapeSqlString(permissionName, 127));
        query.append("\',");
        // Predefined is stored as 1 or 0, matching the nonzero test used when rows are read back.
        query.append(isPredefined ? "1" : "0");
        query.append(",");
        // PERMISSION_NAMEH is the hash of the raw name, while PERMISSION_NAME holds the escaped
        // form limited by 127. Lookups must compute both the same way.
        query.append(Util.getHash(permissionName));
        query.append(")");
        if (trace.beInfo())
            trace.infoT(mn, query.toString());

        return update(connection, query.toString()) > 0;
    }

    private boolean uncommittedRemovePermission(Connection connection, String permissionName) throws SQLException {
        String mn = "uncommittedRemovePermission(Connection connection, String permissionName)";
        // remove the permission from the cache.
        cacheRemovePermission(permissionName);

        StringBuffer query = new StringBuffer(120);
        query.append("DELETE FROM \"UME_ACL_PERM\" WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = \'");
        query.append(Escape.escapeSqlString(permissionName, 127));
        query.append("\' AND \"PERMISSION_NAMEH\" = ");
        query.append(Util.getHash(permissionName));

        if (trace.beInfo()) {
            trace.infoT(mn, query.toString());
        }
        return update(connection, query.toString()) > 0;
    }

    private boolean uncommittedAddSupportedPermission(Connection connection, String permissionName, String objectTypeName) throws SQLException {
        String mn = "uncommittedAddSupportedPermission(Connection connection, String permissionName, String objectTypeName)";

        StringBuffer query = new StringBuffer(200);
        query.append("INSERT INTO \"UME_ACL_SUP_PERM\" (\"OWNERID\", \"PERMISSION_NAME\", \"OBJECT_TYPE\", \"PERMISSION_NAMEH\", \"OBJECT_TYPEH\" ) VALUES (?,\'");
        query.append(Escape.escapeSqlString(permissionName, 127));
        query.append("\',\'");
        query.append(Escape.escapeSqlString(objectTypeName, 127));
        query.append("\',");
        query.append(Util.getHash(permissionName));
        query.append(",");
        // Both hash columns are taken from the raw names, the same way
        // uncommittedIsSupportedPermission computes them.
        query.append(Util.getHash(objectTypeName));
        query.append(")");

        if (trace.beInfo())
            trace.infoT(mn, query.toString());

        return update(connection, query.toString()) > 0;
    }

    private boolean uncommittedRemoveSupportedPermission(Connection connection, String permissionName, String objectTypeName) throws SQLException {
        String mn = "uncommittedRemoveSupportedPermission(Connection connection, String permissionName, String objectTypeName)";

        StringBuffer query = new StringBuffer(220);
        query.append("DELETE FROM \"UME_ACL_SUP_PERM\" WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = \'");
        query.append(Escape.escapeSqlString(permissionName, 127));
        query.append("\' AND \"OBJECT_TYPE\" = \'");
        query.append(Escape.escapeSqlString(objectTypeName, 127));
        query.append("\' AND \"PERMISSION_NAMEH\" = ");
        query.append(Util.getHash(permissionName));
        query.append(" AND \"OBJECT_TYPEH\" = ");
        query.append(Util.getHash(objectTypeName));

        if (trace.beInfo())
            trace.infoT(mn, query.toString());

        return update(connection, query.toString()) > 0;
    }

    private boolean uncommittedAddPermissionMember(Connection connection, String permissionName, String memberName) throws SQLException {
        String mn = "uncommittedAddPermissionMember(Connection connection, String permissionName, String memberName)";
        StringBuffer query = new StringBuffer(140);
        // Member rows carry no hash column. They are matched only by their escaped names.
        query.append("INSERT INTO \"UME_ACL_PERM_MEM\" (\"OWNERID\", \"PERMISSION_NAME\", \"MEMBER_NAME\") VALUES (?,\'");
        query.append(Escape.escapeSqlString(permissionName, 127));
        query.append("\',\'");
        query.append(Escape.escapeSqlString(memberName, 127));
        query.append("\')");

        if (trace.beInfo())
            trace.infoT(mn, query.toString());

        return update(connection, query.toString()) > 0;
    }

    private boolean uncommittedRemovePermissionMember(Connection connection, String permissionName, String memberName) throws SQLException {
        String mn = "uncommittedRemovePermissionMember(Connection connection, String permissionName, String memberName)";

        StringBuffer query = new StringBuffer(150);
        query.append("DELETE FROM \"UME_ACL_PERM_MEM\" WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = \'");
        query.append(Escape.escapeSqlString(permissionName, 127));
        query.append("\' AND \"MEMBER_NAME\" = \'");
        query.append(Escape.escapeSqlString(memberName, 127));
        query.append("\'");
        if (trace.beInfo()) {
            trace.infoT(mn, query.toString());
        }

        return update(connection, query.toString()) > 0;
    }

    /**
     * Returns false when the permission had no members, which is not an error.
     */
    private boolean uncommittedRemovePermissionMembers(Connection connection, String permissionName) throws SQLException {
        String mn = "uncommittedRemovePermissionMembers(Connection connection, String permissionName)";

        StringBuffer query = new StringBuffer(100);
        query.append("DELETE FROM \"UME_ACL_PERM_MEM\" WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = \'");
        query.append(Escape.escapeSqlString(permissionName, 127));
        query.append("\'");

        if (trace.beInfo())
            trace.infoT(mn, query.toString());

        return update(connection, query.toString()) > 0;
    }

    private boolean uncommittedIsPredefinedPermission(Connection connection, String name) throws SQLException {
        String mn = "uncommittedIsPredefinedPermission(Connection connection, String name)";

        boolean result = false;
        String query = "SELECT * FROM \"UME_ACL_PERM\" WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = ? AND \"PERMISSION_NAMEH\" = ?";

        if (trace.beInfo())
            trace.infoT(mn, query);

        PreparedStatement st = connection.prepareStatement(query);
        st.setString(2, Escape.escapeSqlString(name, 127));
        st.setLong(3, Util.getHash(name));

        SqlResult queryResult = query(connection, st);
        if (queryResult != null) {
            try {
                // A missing row and a row with IS_PREDEFINED equal to 0 both give false.
                if (queryResult.m_result.next() && queryResult.m_result.getInt("IS_PREDEFINED") != 0)
                    result = true;
            } finally {
                queryResult.close();
            }
        }
        return result;
    }

    //
    // access control lists (aclentries) (uncached)
    //
    private void uncommittedRemoveAcl(Connection connection, String internalAclID) throws SQLException {
        String mn = "uncommittedRemoveAcl(Connection connection, String internalAclID)";

        String s = Escape.escapeSqlString(internalAclID, 0);
        StringBuffer query = new StringBuffer(140);
        query.append("DELETE FROM \"UME_ACL_ACL\" WHERE \"OWNERID\"=? AND \"HASH\"=");
        // HASH and RID must be built from the same escaped string used when this ACL row was
        // written, or the delete matches nothing.
        query.append(s.hashCode());
        query.append(" AND \"RID\" = \'");
        query.append(s);
        query.append("\'");

        if (trace.beInfo())
            trace.infoT(mn, query.toString());

        update(connection, query.toString());
    }

}
