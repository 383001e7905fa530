package com.sap.security.core.acl.imp.wcm.jdbc;

import com.sap.security.api.IPrincipal;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.acl.imp.wcm.IAclPermission;
import com.sap.security.core.acl.imp.wcm.LastOwnerException;
import com.sap.security.core.acl.imp.wcm.PermissionExistsException;
import com.sap.security.core.acl.imp.wcm.PermissionUsedException;
import com.sap.security.core.acl.imp.wcm.PredefinedPermissionException;
import com.sap.security.core.util.IUMTrace;
import com.sap.transaction.TransactionTicket;
import com.sap.transaction.TxManager;
import java.sql.Connection;

/**
 * Uncached JDBC access to ACL data.
 */
public final class JDBCDatabaseConnectionUncached {
    private static final IUMTrace trace = InternalUMFactory.getTrace("$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/acl/imp/wcm/jdbc/JDBCDatabaseConnectionUncached.java#5 $ from $DateTime: 2013/01/17 09:20:07 $ ($Change: 26971 $)");

    /**
     * Sets the specified permission as a member of the permission with the
     * specified permission name.
     * The specified permission is not set as permission member if it is already
     * a member of that permission, or if that permission is a member of it.
     * The permission to which the permission is added as a member must not be
     * a predefined permission.
     *
     * @param permissionName The name of the permission.
     * @param permission The permission set as the permission member.
     * @return TRUE if the permission has been added, FALSE otherwise.
     *
     * @throws AclPersistenceException The request failed and was not committed. A rejection
     *                (permission member exists, predefined or already used permission)
     *                is passed on as the cause of this exception.
     * @throws IllegalArgumentException permissionName or/and permission are null.
     */
    public boolean addPermissionMember(String permissionName, IAclPermission permission) throws AclPersistenceException, PermissionExistsException, PredefinedPermissionException, PermissionUsedException {
        // A null argument is rejected before a connection is taken, so this
        // IllegalArgumentException reaches the caller as is and is not wrapped in an
        // AclPersistenceException.
        final String mn = "addPermissionMember(String permissionName, IAclPermission permission)";
        if (permissionName == null || permission == null) {
            IllegalArgumentException iae = new IllegalArgumentException();
            trace.infoT(mn, iae);
            throw iae;
        }
        
        if (trace.beDebug())  logDebug("addPermissionMember", "permissionName " + permissionName + ", permission " + permission.getName());

        // Read before the connection is taken; together with the ticket it decides whether this
        // method commits and rolls back on its own or leaves that to the surrounding transaction.
        boolean jtaUsed = runningInJTATransaction();

        // The returned array holds the connection at index 0 and a TransactionTicket, possibly
        // null, at index 1.
        Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.addPermissionMember(String permissionName, IAclPermission permission)");
        Connection conn = (Connection)conticket[0];
        TransactionTicket ticket = (TransactionTicket)conticket[1];
        // Every exception thrown from the inner try, including the rejections rethrown there, is
        // caught again by the outer catch and wrapped in an AclPersistenceException, so callers
        // see a rejection only as its cause.
        try {
            try {
                // Membership is checked both ways, so a permission can never become a member of
                // one of its own members, and re-adding an existing member is rejected rather than
                // ignored.
                IAclPermission parent = uncommittedGetPermission(conn, permissionName);
                if (isPermissionMember(parent, permission))
                    throw new PermissionExistsException();
                if (isPermissionMember(permission, parent))
                    throw new PermissionExistsException();
                
                if (uncommittedIsPredefinedPermission(conn, permissionName))
                    throw new PredefinedPermissionException();
                
                // A permission that is already in use can no longer get new members, with one
                // exception: "owner" is still changed and only a warning is traced.
                if (uncommittedIsUsedPermission(conn, permissionName))
                    if ("owner".equals(permissionName))
                        trace.warningT(mn, "Modifying 'owner' permission although it is already used; adding permision member: " + permission.getName());
                    else
                        throw new PermissionUsedException();
                
                boolean changed = uncommittedAddPermissionMember(conn, permissionName, permission.getName());
                
                // The commit happens only when neither a JTA transaction nor a ticket is active;
                // otherwise the enclosing transaction decides, and the change stays uncommitted
                // here.
                if (!jtaUsed && ticket == null) conn.commit();
            
                return changed;
            } catch (PermissionExistsException e) {
                // Rollback follows the same rule as commit. With a ticket, the enclosing
                // transaction is only marked rollback-only. A failing rollback is traced and
                // swallowed so the original exception is the one that propagates.
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null) TxManager.setRollbackOnly();
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                trace.infoT(mn, e);
                throw e;
            } catch (PredefinedPermissionException e) {
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null)  TxManager.setRollbackOnly();
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                trace.infoT(mn, e);
                throw e;
            } catch (PermissionUsedException e) {
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null)  TxManager.setRollbackOnly();
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                throw e;
            } catch (Exception e) {
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null)  TxManager.setRollbackOnly();
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                AclPersistenceException ape = new AclPersistenceException(e);
                trace.infoT(mn, e);
                throw ape;
            }
        } catch (Exception e) {
            AclPersistenceException ape = new AclPersistenceException(e);
            trace.infoT(mn, e);
            throw ape;
        } finally {
            // Runs on every path, including rejections and wrapped failures, so the connection and
            // ticket are always handed back.
            releaseConnection(conn, ticket);
        }
    }

    /**
     * Removes the specified permission as permission member of the first specified permission.
     *
     * @param permissionName The name of the permission.
     * @param permission The permission that should be removed as permission member.
     * @return TRUE if the permission has been removed as permission member, FALSE otherwise.
     *
     * @throws AclPersistenceException The request failed and was not committed. A rejection
     *                (predefined or already used permission) is passed on as the cause
     *                of this exception.
     * @throws IllegalArgumentException permissionName or/and permission are null.
     */
    public boolean removePermissionMember(String permissionName, IAclPermission permission) throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException {
        final String mn = "removePermissionMember(String permissionName, IAclPermission permission)";
        // Checked before a connection is taken, so a null argument is never wrapped and nothing
        // needs releasing.
        if (permissionName == null || permission == null) {
            IllegalArgumentException iae = new IllegalArgumentException();
            trace.infoT(mn, iae);
            throw iae;
        }
        
        if (trace.beDebug())  logDebug("removePermissionMember", "permissionName " + permissionName + ", permission " + permission.getName());
        
        boolean jtaUsed = runningInJTATransaction();

        Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.removePermissionMember(String permissionName, IAclPermission permission)");
        Connection conn = (Connection)conticket[0];
        TransactionTicket ticket = (TransactionTicket)conticket[1];
        try {
            // The outer catch wraps the rethrown rejections, so callers see them only as the cause
            // of an AclPersistenceException.
            try {
                // Unlike addPermissionMember, there is no exemption for "owner" here: any used
                // permission rejects member removal.
                if (uncommittedIsPredefinedPermission(conn, permissionName))
                    throw new PredefinedPermissionException();
                
                if (uncommittedIsUsedPermission(conn, permissionName))
                    throw new PermissionUsedException();
                
                boolean changed = uncommittedRemovePermissionMember(conn, permissionName, permission.getName());
                
                // Committed here only outside JTA and without a ticket; otherwise the enclosing
                // transaction decides.
                if (!jtaUsed && ticket == null) conn.commit();
                
                return changed;
            } catch (PredefinedPermissionException e) {
                // A failing rollback is traced and swallowed so the rejection itself still
                // propagates.
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null) TxManager.setRollbackOnly();
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                trace.infoT(mn, e);
                throw e;
            } catch (PermissionUsedException e) {
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null) TxManager.setRollbackOnly();
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                throw e;
            } catch (Exception e) {
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null) TxManager.setRollbackOnly();
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                AclPersistenceException ape = new AclPersistenceException(e);
                trace.infoT(mn, e);
                throw ape;
            }
        } catch (Exception e) {
            AclPersistenceException ape = new AclPersistenceException(e);
            trace.infoT(mn, e);
            throw ape;
        } finally {
            // Always releases the connection and ticket, whatever the outcome.
            releaseConnection(conn, ticket);
        }
    }

    /**
     * Adds a given principal as owner of the ACL for the specified external ACL ID.
     *
     * @param externalAclID The external ID of the ACL.
     * @param owner The principal that should be set as owner.
     * @return TRUE if the principal has been set as owner of the ACL, FALSE otherwise.
     *
     * @throws AclPersistenceException An exception occurred and the SQL
     *          request was not committed.
     * @throws IllegalArgumentException If the <code>externalAclID</code> or/and <code>owner</code>
     *          are null.
     */
    public boolean addOwner(String externalAclID, IPrincipal owner) throws AclPersistenceException {
        final String mn = "addOwner(String externalAclID, IPrincipal owner)";
        // Validated before a connection is taken, so this exception is thrown directly and never
        // wrapped.
        if (externalAclID == null || owner == null) {
            IllegalArgumentException iae = new IllegalArgumentException();
            trace.infoT(mn, iae);
            throw iae;
        }
        
        if (trace.beDebug())  logDebug("addOwner", "externalAclID " + externalAclID + ", owner " + owner.getUniqueID());

        boolean jtaUsed = runningInJTATransaction();

        Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.addOwner(String externalAclID, IPrincipal owner)");
        Connection conn = (Connection)conticket[0];
        TransactionTicket ticket = (TransactionTicket)conticket[1];
        try {
            try {
                boolean changed = false;
                // Checking first makes adding an existing owner a no-op: it returns false, and the
                // ACL change level stays unchanged.
                if (!uncommittedIsOwner(conn, externalAclID, owner)) {
                    changed = uncommittedAddOwner(conn, externalAclID, owner);
                    // The change level is raised only when a row was actually added, and it runs
                    // on the same connection, so both changes commit or roll back together.
                    if (changed) {
                        uncommittedIncreaseAclChangeLevel(conn, externalAclID);
                    }
                }
            
                // Committed here only outside JTA and without a ticket; otherwise the enclosing
                // transaction decides.
                if (!jtaUsed && ticket == null) conn.commit();
                
                return changed;
            } catch (Exception e) {
                // A failing rollback is traced and swallowed so the original failure is the one
                // wrapped and rethrown.
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null) TxManager.setRollbackOnly();
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                AclPersistenceException ape = new AclPersistenceException(e);
                trace.infoT(mn, e);
                throw ape;
            }
        } catch (Exception e) {
            AclPersistenceException ape = new AclPersistenceException(e);
            trace.infoT(mn, e);
            throw ape;
        } finally {
            // Always releases the connection and ticket.
            releaseConnection(conn, ticket);
        }
    }

    /**
     * Removes a given principal as owner of the ACL for the specified external ACL ID.
     *
     * @param externalAclID The external ID of the ACL.
     * @param owner The principal that should be removed as owner.
     * @return TRUE if the specified principal has been removed as owner, FALSE otherwise.
     *
     * @throws AclPersistenceException An exception occurred and the SQL
     *          request was not committed. If <code>owner</code> is the last
     *          owner of the ACL, the cause is a LastOwnerException.
     * @throws IllegalArgumentException If the <code>externalAclID</code> or/and <code>owner</code>
     *          are null.
     */
    public boolean removeOwner(String externalAclID, IPrincipal owner) throws AclPersistenceException, LastOwnerException {
        final String mn = "removeOwner(String externalAclID, IPrincipal owner)";
        // Validated before a connection is taken, so this exception is thrown directly and never
        // wrapped.
        if (externalAclID == null || owner == null) {
            IllegalArgumentException iae = new IllegalArgumentException();
            trace.infoT(mn, iae);
            throw iae;
        }
        if (trace.beDebug())  logDebug("removeOwner", "externalAclID " + externalAclID + ", owner " + owner.getUniqueID());
        
        boolean jtaUsed = runningInJTATransaction();

        Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.removeOwner(String externalAclID, IPrincipal owner)");
        Connection conn = (Connection)conticket[0];
        TransactionTicket ticket = (TransactionTicket)conticket[1];
        try {
            try {
                boolean changed = false;
                // The last-owner check must come before the delete, so an ACL is never left
                // without an owner. The resulting LastOwnerException is wrapped by the outer catch
                // and reaches the caller as the cause of an AclPersistenceException.
                if (uncommittedIsLastOwner(conn, externalAclID, owner))
                    throw new LastOwnerException();
                changed = uncommittedRemoveOwner(conn, externalAclID, owner);
                // The change level is raised only when an owner row was actually removed. Removing
                // a principal that is not an owner returns false and leaves the level unchanged.
                if (changed) {
                    uncommittedIncreaseAclChangeLevel(conn, externalAclID);
                }
            
                // Committed here only outside JTA and without a ticket; otherwise the enclosing
                // transaction decides.
                if (!jtaUsed && ticket == null) conn.commit();
            
                return changed;
            } catch (LastOwnerException e) {
                // With a ticket, the enclosing transaction is marked rollback-only, so the removal
                // cannot be committed by the caller either.
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null) TxManager.setRollbackOnly();
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                trace.infoT(mn, e);
                throw e;
            } catch (Exception e) {
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null) TxManager.setRollbackOnly();
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                AclPersistenceException ape = new AclPersistenceException(e);
                trace.infoT(mn, e);
                throw ape;
            }
        } catch (Exception e) {
            AclPersistenceException ape = new AclPersistenceException(e);
            trace.infoT(mn, e);
            throw ape;
        } finally {
            // Always releases the connection and ticket.
            releaseConnection(conn, ticket);
        }
    }

    /**
     * Deletes all ACL entries bound to a principal with the given unique ID, and
     * the ownership of this principal as owner of ACLs.
     *
     * @param principalID The string identifying a principal.
     *
     * @throws AclPersistenceException An exception occurred while removing the ownership
     *          or the ACL entries, and the SQL request was not committed.
     * @throws IllegalArgumentException principalID is null.
     */
    public void deletePrincipal(String principalID) throws AclPersistenceException {
        final String mn = "deletePrincipal(String principalID)";
        // Validated before a connection is taken, so this exception is thrown directly and never
        // wrapped.
        if (principalID == null) {
            IllegalArgumentException iae = new IllegalArgumentException();
            trace.infoT(mn, iae);
            throw iae;
        }
        if (trace.beDebug())  logDebug("deletePrincipal", "principal " + principalID);
        
        boolean jtaUsed = runningInJTATransaction();

        Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.deletePrincipal(IPrincipal principal)");
        Connection conn = (Connection)conticket[0];
        TransactionTicket ticket = (TransactionTicket)conticket[1];
        try {
            try {
                // Ownerships and ACL entries are removed on one connection and committed once, so
                // a failure in either step rolls back both. No last-owner check is made here, and
                // no change level is raised.
                uncommittedRemoveOwnerGlobal(conn, principalID);
                uncommittedRemoveAclEntriesGlobal(conn, principalID);
            
                // Committed here only outside JTA and without a ticket; otherwise the enclosing
                // transaction decides.
                if (!jtaUsed && ticket == null) conn.commit();
            } catch (Exception e) {
                try {
                    // A failing rollback is traced and swallowed so the original failure is the
                    // one wrapped and rethrown.
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null) TxManager.setRollbackOnly();
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                AclPersistenceException ape = new AclPersistenceException(e);
                trace.infoT(mn, e);
                throw ape;
            }
        } catch (Exception e) {
            AclPersistenceException ape = new AclPersistenceException(e);
            trace.infoT(mn, e);
            throw ape;
        }  finally {
            // Always releases the connection and ticket.
            releaseConnection(conn, ticket);
        }
    }

}
