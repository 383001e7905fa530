package com.sap.security.core.acl.imp.wcm.jdbc;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.acl.imp.wcm.IAclEntryList;
import com.sap.security.core.acl.imp.wcm.IAclPermissionList;
import com.sap.security.core.acl.imp.wcm.IObjectType;
import com.sap.security.core.acl.imp.wcm.IObjectTypeList;
import com.sap.security.core.acl.imp.wcm.IPrincipalList;
import com.sap.security.core.acl.imp.wcm.ObjectType;
import com.sap.security.core.acl.imp.wcm.ObjectTypeList;
import com.sap.security.core.util.IUMTrace;
import com.sap.transaction.TransactionTicket;
import com.sap.transaction.TxManager;
import java.sql.Connection;

public final class JDBCDatabaseConnectionUncached
{
    /**
     * The trace carries this class's identifier string, and all methods here log through it.
     */
    private static final IUMTrace trace = InternalUMFactory.getTrace("$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/acl/imp/wcm/jdbc/JDBCDatabaseConnectionUncached.java#5 $ from $DateTime: 2013/01/17 09:20:07 $ ($Change: 26971 $)");

    /**
     * AclRec holds one ACL row as read from the database: the external ID, the object type name
     * and the change level. It is an inner class, so each instance is tied to an enclosing
     * JDBCDatabaseConnectionUncached.
     */
    class AclRec
    {
        private String m_externalAclID;
        private String m_objectTypeName;
        private long m_changeLevel;

        public AclRec(String externalAclID, String objectTypeName, long changeLevel)
        {
            String mn = "Inner class: AclRec, Method: Constructor";
            // Entry and exit are traced only when path tracing is on. The change level is boxed
            // for the argument array.
            if (JDBCDatabaseConnectionUncached.trace.bePath())
                JDBCDatabaseConnectionUncached.trace.entering(mn, new Object[] {externalAclID, objectTypeName, new Long(changeLevel)});

            m_externalAclID = externalAclID;
            m_objectTypeName = objectTypeName;
            m_changeLevel = changeLevel;

            if (JDBCDatabaseConnectionUncached.trace.bePath())
                JDBCDatabaseConnectionUncached.trace.exiting(mn);
        }

        public String getExternalAclID()
        {
            return m_externalAclID;
        }

        public String getObjectTypeName()
        {
            return m_objectTypeName;
        }

        public long getChangeLevel()
        {
            return m_changeLevel;
        }
    }

    /**
     * Reads several ACLs in one transaction and returns one slot per requested ID, with null where
     * no ACL was found.
     */
    public JDBCAcl[] getAcls(String[] externalAclIDs) throws AclPersistenceException
    {
        try
        {
            String mn = "getAcls(String[] externalAclIDs)";
            // A null array is rejected with an IllegalArgumentException, which is traced before it
            // is thrown. An empty array is allowed.
            if (externalAclIDs == null)
            {
                IllegalArgumentException iae = new IllegalArgumentException();
                trace.infoT(mn, iae);
                throw iae;
            }
            if (trace.beDebug()) logDebug("getAcls", "externalAclIDs-length " + externalAclIDs.length);

            // An empty input returns an empty array without opening a connection or starting
            // database work.
            if (externalAclIDs.length == 0)
                return new JDBCAcl[0];

            // The JTA state is read before the connection is obtained. The same flag then decides
            // both the commit branch and the rollback branch, so the two cannot disagree.
            boolean jtaUsed = runningInJTATransaction();
            Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.getAcls(String[] externalAclIDs)");
            Connection conn = (Connection) conticket[0];
            TransactionTicket ticket = (TransactionTicket) conticket[1];

            JDBCAcl[] result;
            try
            {
                try
                {
                    result = new JDBCAcl[externalAclIDs.length];
                    // The steps run in dependency order. External IDs map to internal IDs, those
                    // select the ACL rows, and owners and entries are read for those rows. All
                    // four reads share one connection, so they see the same transaction.
                    String[] internalIDs = uncommittedGetInternalAclIDs(conn, externalAclIDs);
                    AclRec[] acls = uncommittedGetAcls(conn, internalIDs, externalAclIDs);
                    IPrincipalList[] owners = uncommittedGetOwners(conn, acls);
                    IAclEntryList[] entries = uncommittedGetAclEntries(conn, acls);

                    // The result is index-aligned with externalAclIDs. For example, for IDs
                    // {"a","b"} where only "b" exists, the result is {null, acl-for-b}. Callers
                    // must expect null elements.
                    for (int i = 0; i < externalAclIDs.length; i++)
                    {
                        // The arrays acls, owners and entries are read at the same index i, so
                        // each of them must have at least externalAclIDs.length slots.
                        if (acls[i] != null)
                            result[i] = new JDBCAcl(this
                                                    , externalAclIDs[i]
                                                    , new ObjectType(acls[i].getObjectTypeName())
                                                    , owners[i]
                                                    , entries[i]
                                                    , acls[i].getChangeLevel());
                        else
                            result[i] = null;
                    }

                    // commit locally only when no JTA or ticket transaction owns the connection
                    if (!jtaUsed && ticket == null)
                        conn.commit();
                }
                catch (Exception exception)
                {
                    // A failure during rollback or setRollbackOnly is only traced, so the
                    // exception reported to the caller is always the one that caused the failure.
                    try
                    {
                        // Commit or roll back locally only when neither a JTA transaction nor a
                        // transaction ticket owns the connection. With a ticket, the surrounding
                        // transaction is marked rollback-only, so the work is undone when that
                        // transaction ends. Under JTA without a ticket, this method neither
                        // commits nor rolls back.
                        if (!jtaUsed && ticket == null)
                            conn.rollback();
                        if (ticket != null)
                            TxManager.setRollbackOnly();
                    }
                    catch (Exception sqlException)
                    {
                        trace.infoT(mn, sqlException);
                    }
                    // Any failure inside the unit of work reaches the caller wrapped as an
                    // AclPersistenceException. The cause is traced before the exception is thrown.
                    AclPersistenceException ape = new AclPersistenceException(exception);
                    trace.infoT(mn, exception);
                    throw ape;
                }
            }
            catch (Exception exception)
            {
                AclPersistenceException ape = new AclPersistenceException(exception);
                trace.infoT(mn, exception);
                throw ape;
            }
            finally
            {
                // The connection and ticket are released in finally, on success and on failure, so
                // every getConnection call is paired with exactly one release.
                releaseConnection(conn, ticket);
            }

            return result;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * Reads the entry list of one ACL, identified by its external ID. A null ID is rejected.
     */
    public IAclEntryList getAclEntries(String externalAclID) throws AclPersistenceException
    {
        try
        {
            String mn = "getAclEntries(String externalAclID)";
            if (externalAclID == null)
            {
                IllegalArgumentException iae = new IllegalArgumentException();
                trace.infoT(mn, iae);
                throw iae;
            }
            if (trace.beDebug()) logDebug("getAclEntries", "externalAclID " + externalAclID);

            boolean jtaUsed = runningInJTATransaction();
            Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.getAclEntries(String externalAclID)");
            Connection conn = (Connection) conticket[0];
            TransactionTicket ticket = (TransactionTicket) conticket[1];

            IAclEntryList result;
            try
            {
                try
                {
                    // This is a single read, but it goes through the same commit and rollback
                    // handling as the writes, so a connection without JTA or a ticket still has
                    // its local transaction ended.
                    result = uncommittedGetAclEntries(conn, externalAclID);
                    if (!jtaUsed && ticket == null)
                        conn.commit();
                }
                catch (Exception exception)
                {
                    try
                    {
                        if (!jtaUsed && ticket == null)
                            conn.rollback();
                        if (ticket != null)
                            TxManager.setRollbackOnly();
                    }
                    catch (Exception sqlException)
                    {
                        trace.infoT(mn, sqlException);
                    }
                    AclPersistenceException ape = new AclPersistenceException(exception);
                    trace.infoT(mn, exception);
                    throw ape;
                }
            }
            catch (Exception exception)
            {
                AclPersistenceException ape = new AclPersistenceException(exception);
                trace.infoT(mn, exception);
                throw ape;
            }
            finally
            {
                releaseConnection(conn, ticket);
            }

            return result;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * Sets the sort index of one ACL entry. Returns whether the update took effect, and only then
     * raises the owning ACL's change level.
     */
    public boolean setAclEntrySortIndex(String aclEntryID, int sortIndex) throws AclPersistenceException
    {
        try
        {
            String mn = "setAclEntrySortIndex(String aclEntryID, int sortIndex)";
            if (aclEntryID == null)
            {
                IllegalArgumentException iae = new IllegalArgumentException();
                trace.infoT(mn, iae);
                throw iae;
            }
            if (trace.beDebug()) logDebug("setAclEntrySortIndex", "aclEntryID " + aclEntryID + ", sortIndex " + sortIndex);

            boolean jtaUsed = runningInJTATransaction();
            Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.setAclEntrySortIndex(String aclEntryID, int sortIndex)");
            Connection conn = (Connection) conticket[0];
            TransactionTicket ticket = (TransactionTicket) conticket[1];

            boolean result;
            try
            {
                try
                {
                    // The internal ACL ID is looked up from the entry ID after the update, on the
                    // same connection.
                    result = uncommittedSetAclEntrySortIndex(conn, aclEntryID, sortIndex);
                    // The change level is raised only when the update reported success. It uses
                    // the same connection, so the new sort index and the higher change level are
                    // committed or rolled back together.
                    if (result)
                        uncommittedIncreaseAclChangeLevel(conn, uncommittedGetInternalAclIDFromEntryID(conn, aclEntryID));
                    if (!jtaUsed && ticket == null)
                        conn.commit();
                }
                catch (Exception exception)
                {
                    try
                    {
                        if (!jtaUsed && ticket == null)
                            conn.rollback();
                        if (ticket != null)
                            TxManager.setRollbackOnly();
                    }
                    catch (Exception sqlException)
                    {
                        trace.infoT(mn, sqlException);
                    }
                    AclPersistenceException ape = new AclPersistenceException(exception);
                    trace.infoT(mn, exception);
                    throw ape;
                }
            }
            catch (Exception exception)
            {
                AclPersistenceException ape = new AclPersistenceException(exception);
                trace.infoT(mn, exception);
                throw ape;
            }
            finally
            {
                releaseConnection(conn, ticket);
            }

            return result;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * Sets whether one ACL entry propagates. Returns whether the update took effect, and only then
     * raises the owning ACL's change level.
     */
    public boolean setAclEntryPropagation(String aclEntryID, boolean propagate) throws AclPersistenceException
    {
        try
        {
            String mn = "setAclEntryPropagation(String aclEntryID, boolean propagate)";
            if (aclEntryID == null)
            {
                IllegalArgumentException iae = new IllegalArgumentException();
                trace.infoT(mn, iae);
                throw iae;
            }
            if (trace.beDebug()) logDebug("setAclEntryPropagation", "aclEntryID " + aclEntryID + ", propagate " + propagate);

            boolean jtaUsed = runningInJTATransaction();
            Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.setAclEntryPropagation(String aclEntryID, boolean propagate)");
            Connection conn = (Connection) conticket[0];
            TransactionTicket ticket = (TransactionTicket) conticket[1];

            boolean result;
            try
            {
                try
                {
                    result = uncommittedSetAclEntryPropagation(conn, aclEntryID, propagate);
                    // As with the sort index, the propagation flag and the change-level increase
                    // share one transaction and succeed or fail as a unit.
                    if (result)
                        uncommittedIncreaseAclChangeLevel(conn, uncommittedGetInternalAclIDFromEntryID(conn, aclEntryID));
                    if (!jtaUsed && ticket == null)
                        conn.commit();
                }
                catch (Exception exception)
                {
                    try
                    {
                        if (!jtaUsed && ticket == null)
                            conn.rollback();
                        if (ticket != null)
                            TxManager.setRollbackOnly();
                    }
                    catch (Exception sqlException)
                    {
                        trace.infoT(mn, sqlException);
                    }
                    AclPersistenceException ape = new AclPersistenceException(exception);
                    trace.infoT(mn, exception);
                    throw ape;
                }
            }
            catch (Exception exception)
            {
                AclPersistenceException ape = new AclPersistenceException(exception);
                trace.infoT(mn, exception);
                throw ape;
            }
            finally
            {
                releaseConnection(conn, ticket);
            }

            return result;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    public IObjectTypeList getSupportedObjectTypes()
    {
        String mn = "getSupportedObjectTypes";

        // Only the method entry is traced at debug level. This method declares no exception and
        // performs no I/O.
        if (trace.beDebug()) trace.debugT(mn, "");

        ObjectTypeList supportedObjectTypes = new ObjectTypeList();

        // The supported types are the fixed set "node" and "leaf". They are built fresh on each
        // call without database access, so changes a caller makes to the returned list do not
        // affect later calls.
        supportedObjectTypes.add(new ObjectType("node"));
        supportedObjectTypes.add(new ObjectType("leaf"));

        return supportedObjectTypes;
    }

    /**
     * Returns the permissions supported for an object type, from the cache when present and
     * otherwise from the database.
     */
    public IAclPermissionList getSupportedPermissions(IObjectType objectType) throws AclPersistenceException
    {
        try
        {
            String mn = "getSupportedPermissions(IObjectType objectType)";
            // A null object type is rejected before the cache is read, because its name is needed
            // as the key.
            if (objectType == null)
            {
                IllegalArgumentException iae = new IllegalArgumentException();
                trace.infoT(mn, iae);
                throw iae;
            }
            if (trace.beDebug()) logDebug("getSupportedPermissions", "objectType " + objectType.getName());

            // A cached permission list is returned at once, and no connection is taken or released
            // on that path.
            IAclPermissionList supportedPermissions = cacheGetSupportedPermissions(objectType.getName());
            if (supportedPermissions != null)
                return supportedPermissions;

            boolean jtaUsed = runningInJTATransaction();
            Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.getSupportedPermissions(IObjectType objectType)");
            Connection conn = (Connection) conticket[0];
            TransactionTicket ticket = (TransactionTicket) conticket[1];

            IAclPermissionList permissions;
            try
            {
                try
                {
                    // The lookup is keyed by the object type's name, the same key the cache lookup
                    // uses.
                    permissions = uncommittedGetSupportedPermissions(conn, objectType.getName());
                    if (!jtaUsed && ticket == null)
                        conn.commit();
                }
                catch (Exception exception)
                {
                    try
                    {
                        if (!jtaUsed && ticket == null)
                            conn.rollback();
                        if (ticket != null)
                            TxManager.setRollbackOnly();
                    }
                    catch (Exception sqlException)
                    {
                        trace.infoT(mn, sqlException);
                    }
                    AclPersistenceException ape = new AclPersistenceException(exception);
                    trace.infoT(mn, exception);
                    throw ape;
                }
            }
            catch (Exception exception)
            {
                AclPersistenceException ape = new AclPersistenceException(exception);
                trace.infoT(mn, exception);
                throw ape;
            }
            finally
            {
                releaseConnection(conn, ticket);
            }

            return permissions;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * Reads the owner principals of one ACL, identified by its external ID. A null ID is rejected.
     */
    public IPrincipalList getOwners(String externalAclID) throws AclPersistenceException
    {
        try
        {
            String mn = "getOwners(String externalAclID)";
            if (externalAclID == null)
            {
                IllegalArgumentException iae = new IllegalArgumentException();
                trace.infoT(mn, iae);
                throw iae;
            }
            if (trace.beDebug()) logDebug("getOwners", "externalAclID " + externalAclID);

            boolean jtaUsed = runningInJTATransaction();
            Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.getOwners(String externalAclID)");
            Connection conn = (Connection) conticket[0];
            TransactionTicket ticket = (TransactionTicket) conticket[1];

            IPrincipalList result;
            try
            {
                try
                {
                    result = uncommittedGetOwners(conn, externalAclID);
                    if (!jtaUsed && ticket == null)
                        conn.commit();
                }
                catch (Exception exception)
                {
                    try
                    {
                        if (!jtaUsed && ticket == null)
                            conn.rollback();
                        if (ticket != null)
                            TxManager.setRollbackOnly();
                    }
                    catch (Exception sqlException)
                    {
                        trace.infoT(mn, sqlException);
                    }
                    AclPersistenceException ape = new AclPersistenceException(exception);
                    trace.infoT(mn, exception);
                    throw ape;
                }
            }
            catch (Exception exception)
            {
                AclPersistenceException ape = new AclPersistenceException(exception);
                trace.infoT(mn, exception);
                throw ape;
            }
            finally
            {
                releaseConnection(conn, ticket);
            }

            return result;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }
}
