package com.sap.security.core.acl.imp.wcm.jdbc;

import com.sap.security.api.IUser;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.acl.imp.wcm.IAclPermission;
import com.sap.security.core.acl.imp.wcm.IAclPermissionList;
import com.sap.security.core.util.IUMTrace;
import com.sap.transaction.TransactionTicket;
import com.sap.transaction.TxManager;
import java.sql.Connection;
import java.util.List;

/**
 * Runs ACL permission and lock queries over uncached JDBC connections.
 */
public final class JDBCDatabaseConnectionUncached {

    // ---------- trace ----------
    private static final IUMTrace trace = InternalUMFactory.getTrace("$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/acl/imp/wcm/jdbc/JDBCDatabaseConnectionUncached.java#5 $ from $DateTime: 2013/01/17 09:20:07 $ ($Change: 26971 $)");



    /**
     * Get members of an ACL permission.
     *
     * @param permissionName the permission, must not be <code>null</code>
     * @return the permission members.
     * @throws java.lang.IllegalArgumentException
     *             if one of the parameters is <code>null</code>.
     * @throws AclPersistenceException if a persistence error occurs.
     */
    public IAclPermissionList getPermissionMembers(String permissionName)
        throws AclPersistenceException {

        // The method name is used for the trace entries and, prefixed with the class name, as the
        // tag passed when taking a connection.
        final String mn = "getPermissionMembers(String permissionName)";

        // A null name is rejected before any connection is taken, so no release is needed on this
        // path.
        if ( permissionName == null ) {
            IllegalArgumentException ex = new IllegalArgumentException();
            trace.infoT( mn, ex );
            throw ex;
        }

        // The guard avoids building the message string when debug tracing is off.
        if ( trace.beDebug() ) {
            logDebug( "getPermissionMembers", "permissionName " + permissionName );
        }

        IAclPermissionList result;
        boolean runningInJTATransaction = runningInJTATransaction();
        Object[] aconObjs = getConnection(
            "JDBCDatabaseConnectionUncached." + mn
        );
        Connection con = (Connection)aconObjs[0];
        TransactionTicket tt = (TransactionTicket)aconObjs[1];
        // The connection and ticket are taken before the try so the finally always releases
        // exactly what was acquired; both may be null-checked only via tt, which selects the
        // transaction mode.
        try {
            try {

                result = uncommittedGetPermissionMembers( con, permissionName );

                // commit transaction
                if ( !runningInJTATransaction && tt == null ) {
                    con.commit();
                }

            } catch ( Exception ex ) {

                try {
                    // rollback transaction
                    if ( !runningInJTATransaction && tt == null ) {
                        con.rollback();
                    }
                    // mark transaction for rollback
                    if ( tt != null ) {
                        TxManager.setRollbackOnly();
                    }
                } catch ( Exception sqlEx ) {
                    // first error stays for the info trace
                    trace.infoT( mn, sqlEx );
                }

                // Every checked or unchecked failure from the query or the commit is wrapped, so
                // callers see only AclPersistenceException from this method besides the
                // null-argument check.
                AclPersistenceException aclEx = new AclPersistenceException( ex );
                trace.infoT( mn, ex );
                throw aclEx;

            }
        } finally {

            // Runs on success and on failure; the ticket is passed back so release matches how the
            // connection was obtained.
            releaseConnection( con, tt );

        }

        return result;
    }



    /**
     * Returns whether an ACL permission is used in at least one ACL.
     *
     * @param permission the permission, must not be <code>null</code>.
     * @return <code>true</code> if the permission is used, otherwise <code>false</code>.
     * @throws java.lang.IllegalArgumentException
     *             if one of the parameters is <code>null</code>.
     * @throws AclPersistenceException if a persistence error occurs.
     */
    public boolean isPermissionUsedInAcl(IAclPermission permission)
        throws AclPersistenceException {

        final String mn = "isPermissionUsedInAcl(IAclPermission permission)";

        if ( permission == null ) {
            IllegalArgumentException ex = new IllegalArgumentException();
            trace.infoT( mn, ex );
            throw ex;
        }

        if ( trace.beDebug() ) {
            logDebug( "isPermissionUsedInAcl", "permission " + permission.getName() );
        }

        boolean result;
        boolean runningInJTATransaction = runningInJTATransaction();
        Object[] aconObjs = getConnection(
            "JDBCDatabaseConnectionUncached." + mn
        );
        Connection con = (Connection)aconObjs[0];
        TransactionTicket tt = (TransactionTicket)aconObjs[1];
        try {
            try {

                // The query uses only the permission's name, so two permission objects with the
                // same name give the same answer.
                result = uncommittedIsUsedPermission( con, permission.getName() );

                // commit transaction
                if ( !runningInJTATransaction && tt == null ) {
                    con.commit();
                }

            } catch ( Exception ex ) {

                try {
                    // rollback transaction
                    if ( !runningInJTATransaction && tt == null ) {
                        con.rollback();
                    }
                    // mark transaction for rollback
                    if ( tt != null ) {
                        TxManager.setRollbackOnly();
                    }
                } catch ( Exception sqlEx ) {
                    // first error stays for the info trace
                    trace.infoT( mn, sqlEx );
                }

                AclPersistenceException aclEx = new AclPersistenceException( ex );
                trace.infoT( mn, ex );
                throw aclEx;

            }
        } finally {

            releaseConnection( con, tt );

        }

        return result;
    }



    /**
     * Returns a list of all affected external ACL IDs where an ACL permission is used.
     *
     * @param permission the permission, must not be <code>null</code>.
     * @return a list of affected external ACL IDs.
     * @throws java.lang.IllegalArgumentException
     *             if one of the parameters is <code>null</code>.
     * @throws AclPersistenceException if a persistence error occurs.
     */
    public List getAffectedAclIDs(IAclPermission permission) throws AclPersistenceException {

        final String mn = "getAffectedAclIDs(IAclPermission permission)";

        if ( permission == null ) {
            IllegalArgumentException ex = new IllegalArgumentException();
            trace.infoT( mn, ex );
            throw ex;
        }

        if ( trace.beDebug() ) {
            logDebug( "getAffectedAclIDs", "permission " + permission.getName() );
        }

        List result;
        boolean runningInJTATransaction = runningInJTATransaction();
        Object[] aconObjs = getConnection(
            "JDBCDatabaseConnectionUncached." + mn
        );
        Connection con = (Connection)aconObjs[0];
        TransactionTicket tt = (TransactionTicket)aconObjs[1];
        try {
            try {

                // The returned list comes straight from the query; it is only handed out after a
                // successful commit, or after the query when the caller owns the transaction.
                result = uncommittedGetAffectedAclIDs( con, permission.getName() );

                // commit transaction
                if ( !runningInJTATransaction && tt == null ) {
                    con.commit();
                }

            } catch ( Exception ex ) {

                try {
                    // rollback transaction
                    if ( !runningInJTATransaction && tt == null ) {
                        con.rollback();
                    }
                    // mark transaction for rollback
                    if ( tt != null ) {
                        TxManager.setRollbackOnly();
                    }
                } catch ( Exception sqlEx ) {
                    // first error stays for the info trace
                    trace.infoT( mn, sqlEx );
                }

                AclPersistenceException aclEx = new AclPersistenceException( ex );
                trace.infoT( mn, ex );
                throw aclEx;

            }
        } finally {

            releaseConnection( con, tt );

        }

        return result;
    }



    /**
     * Get an ACL permission.
     *
     * @param permissionName the permission
     * @return the permission.
     * @throws java.lang.IllegalArgumentException
     *             if one of the parameters is <code>null</code>.
     * @throws AclPersistenceException if a persistence error occurs.
     */
    public IAclPermission getPermission(String permissionName)
        throws AclPersistenceException {

        final String mn = "getPermission(String permissionName)";

        if ( permissionName == null ) {
            IllegalArgumentException ex = new IllegalArgumentException();
            trace.infoT( mn, ex );
            throw ex;
        }

        if ( trace.beDebug() ) {
            logDebug( "getPermission", "permissionName " + permissionName );
        }

        // try to load permission from cache
        IAclPermission result = cacheGetPermission( permissionName );
        if ( result != null ) {
            return result;
        }

        // permission not cached, load from database
        boolean runningInJTATransaction = runningInJTATransaction();
        Object[] aconObjs = getConnection(
            "JDBCDatabaseConnectionUncached." + mn
        );
        Connection con = (Connection)aconObjs[0];
        TransactionTicket tt = (TransactionTicket)aconObjs[1];
        try {
            try {

                // A null result from the database is returned as is; this method does not turn a
                // missing permission into an error.
                result = uncommittedGetPermission( con, permissionName );

                // commit transaction
                if ( !runningInJTATransaction && tt == null ) {
                    con.commit();
                }

            } catch ( Exception ex ) {

                try {
                    // rollback transaction
                    if ( !runningInJTATransaction && tt == null ) {
                        con.rollback();
                    }
                    // mark transaction for rollback
                    if ( tt != null ) {
                        TxManager.setRollbackOnly();
                    }
                } catch ( Exception sqlEx ) {
                    // first error stays for the info trace
                    trace.infoT( mn, sqlEx );
                }

                AclPersistenceException aclEx = new AclPersistenceException( ex );
                trace.infoT( mn, ex );
                throw aclEx;

            }
        } finally {

            releaseConnection( con, tt );

        }

        // A permission loaded from the database is returned without being put into the cache by
        // this method.
        return result;
    }



    /**
     * Get information whether the  ACL of the given externalAclID is locked.
     *
     * @param externalAclID the external ID of the ACL.
     * @return <code>true</code> if the ACL is locked,
     *         otherwise <code>false</code>.
     * @throws java.lang.IllegalArgumentException
     *             if one of the parameters is <code>null</code>.
     * @throws AclPersistenceException if a persistence error occurs.
     */
    public boolean isAclLocked(String externalAclID) throws AclPersistenceException {

        final String mn = "isAclLocked(String externalAclID)";

        if ( externalAclID == null ) {
            IllegalArgumentException ex = new IllegalArgumentException();
            trace.infoT( mn, ex );
            throw ex;
        }

        if ( trace.beDebug() ) {
            logDebug( "isAclLocked", "externalAclID " + externalAclID );
        }

        // Initialised to false, but every path that reaches the return has set it from the query,
        // since failures always throw.
        boolean result = false;
        boolean runningInJTATransaction = runningInJTATransaction();
        Object[] aconObjs = getConnection(
            "JDBCDatabaseConnectionUncached." + mn
        );
        Connection con = (Connection)aconObjs[0];
        TransactionTicket tt = (TransactionTicket)aconObjs[1];
        try {
            try {

                // The lock state is read inside the same transaction rules as the other queries,
                // so under JTA it reflects what the caller's transaction can see.
                result = uncommittedIsAclLocked( con, externalAclID );

                // commit transaction
                if ( !runningInJTATransaction && tt == null ) {
                    con.commit();
                }

            } catch ( Exception ex ) {

                try {
                    // rollback transaction
                    if ( !runningInJTATransaction && tt == null ) {
                        con.rollback();
                    }
                    // mark transaction for rollback
                    if ( tt != null ) {
                        TxManager.setRollbackOnly();
                    }
                } catch ( Exception sqlEx ) {
                    // first error stays for the info trace
                    trace.infoT( mn, sqlEx );
                }

                AclPersistenceException aclEx = new AclPersistenceException( ex );
                trace.infoT( mn, ex );
                throw aclEx;

            }
        } finally {

            releaseConnection( con, tt );

        }

        return result;
    }



    /**
     * Get the user who holds the lock on the ACL of the given externalAclID.
     *
     * @param externalAclID the external ACL ID, must not be <code>null</code>.
     * @return the locking user.
     * @throws java.lang.IllegalArgumentException
     *             if one of the parameters is <code>null</code>.
     * @throws AclPersistenceException if a persistence error occurs.
     */
    public IUser getAclLockingUser(String externalAclID)
        throws AclPersistenceException {

        final String mn = "getAclLockingUser(String externalAclID)";

        if ( externalAclID == null ) {
            IllegalArgumentException ex = new IllegalArgumentException();
            trace.infoT( mn, ex );
            throw ex;
        }

        if ( trace.beDebug() ) {
            logDebug( "getAclLockingUser", "externalAclID " + externalAclID );
        }

        IUser result;
        boolean runningInJTATransaction = runningInJTATransaction();
        Object[] aconObjs = getConnection(
            "JDBCDatabaseConnectionUncached." + mn
        );
        Connection con = (Connection)aconObjs[0];
        TransactionTicket tt = (TransactionTicket)aconObjs[1];
        try {
            try {

                // The locking user is returned as the query gives it; this method adds no check
                // for an unlocked ACL.
                result = uncommittedGetAclLockingUser( con, externalAclID );

                // commit transaction
                if ( !runningInJTATransaction && tt == null ) {
                    con.commit();
                }

            } catch ( Exception ex ) {

                try {
                    // rollback transaction
                    if ( !runningInJTATransaction && tt == null ) {
                        con.rollback();
                    }
                    // mark transaction for rollback
                    if ( tt != null ) {
                        TxManager.setRollbackOnly();
                    }
                } catch ( Exception sqlEx ) {
                    // first error stays for the info trace
                    trace.infoT( mn, sqlEx );
                }

                AclPersistenceException aclEx = new AclPersistenceException( ex );
                trace.infoT( mn, ex );
                throw aclEx;

            }
        } finally {

            releaseConnection( con, tt );

        }

        return result;
    }



    /**
     * Get a list of the external IDs of all ACL of descendant objects.
     *
     * @param externalAclIDRoot the external ID of the ACL forming the root of the search, must not be <code>null</code>.
     * @return a list of descandant external ACL IDs.
     * @throws java.lang.IllegalArgumentException
     *             if one of the parameters is <code>null</code>.
     * @throws AclPersistenceException if a persistence error occurs.
     */
    public List getDescendantsWithAcl(String externalAclIDRoot)
        throws AclPersistenceException {

        final String mn = "getDescendantsWithAcl(String externalAclIDRoot)";

        if ( externalAclIDRoot == null ) {
            IllegalArgumentException ex = new IllegalArgumentException();
            trace.infoT( mn, ex );
            throw ex;
        }

        if ( trace.beDebug() ) {
            logDebug(
                "getDescendantsWithAcl", "externalAclIDRoot " + externalAclIDRoot
            );
        }

        List result;
        boolean runningInJTATransaction = runningInJTATransaction();
        Object[] aconObjs = getConnection(
            "JDBCDatabaseConnectionUncached." + mn
        );
        Connection con = (Connection)aconObjs[0];
        TransactionTicket tt = (TransactionTicket)aconObjs[1];
        try {
            try {

                // Only the root's external ID is passed; the descendants are found by the query
                // itself, not by walking the tree here.
                result = uncommittedGetDescendantsWithAcl( con, externalAclIDRoot );

                // commit transaction
                if ( !runningInJTATransaction && tt == null ) {
                    con.commit();
                }

            } catch ( Exception ex ) {

                try {
                    // rollback transaction
                    if ( !runningInJTATransaction && tt == null ) {
                        con.rollback();
                    }
                    // mark transaction for rollback
                    if ( tt != null ) {
                        TxManager.setRollbackOnly();
                    }
                } catch ( Exception sqlEx ) {
                    // first error stays for the info trace
                    trace.infoT( mn, sqlEx );
                }

                AclPersistenceException aclEx = new AclPersistenceException( ex );
                trace.infoT( mn, ex );
                throw aclEx;

            }

        } finally {
            // Release sits in the finally so that a wrapped failure still returns the connection.
            releaseConnection( con, tt );
        }

        return result;
    }
}
