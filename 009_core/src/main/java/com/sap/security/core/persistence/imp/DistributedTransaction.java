package com.sap.security.core.persistence.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.api.NoSuchPrincipalException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.imp.GroupFactory;
import com.sap.security.core.imp.PrincipalFactory;
import com.sap.security.core.imp.PrincipalMetaDataManager;
import com.sap.security.core.imp.RoleFactory;
import com.sap.security.core.imp.SystemUser;
import com.sap.security.core.imp.TenantFactory;
import com.sap.security.core.imp.User;
import com.sap.security.core.imp.UserAccountFactory;
import com.sap.security.core.imp.UserFactory;
import com.sap.security.core.imp.UserWrapper;
import com.sap.security.core.locking.imp.LockManager;
import com.sap.security.core.logon.imp.AnonymousUser;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabagFactory;
import com.sap.security.core.persistence.IPrincipalDatabagMaint;
import com.sap.security.core.persistence.datasource.DuplicateKeyException;
import com.sap.security.core.persistence.datasource.IConnectionPool;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.DataSourceBaseImplementation;
import com.sap.security.core.persistence.datasource.imp.LDAPPersistence;
import com.sap.security.core.persistence.datasource.imp.R3Persistence;
import com.sap.security.core.persistence.remote.imp.PrincipalModifiedClusterMessage;
import com.sap.security.core.persistence.replication.imp.MessagingHandler;
import com.sap.security.core.tools.PerformanceTracer;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.SecurityAudit;
import com.sap.security.core.util.imp.Util;
import com.sap.transaction.TransactionTicket;
import com.sap.transaction.TxManager;
import com.sap.transaction.TxRollbackException;
import com.sap.util.monitor.jarm.ConfMonitor;
import com.sap.util.monitor.jarm.IMonitor;
import com.sap.util.monitor.jarm.TaskMonitor;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 *  Represents a distributed transaction.
 */
public class DistributedTransaction implements IDistributedTransaction,
        Synchronization {

    /** current version and checkin-time of the packet */
    public static final String VERSIONSTRING =
            "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/imp/DistributedTransaction.java#7 $ from $DateTime: 2013/01/22 16:28:40 $ ($Change: 26991 $)";

    static final long serialVersionUID = -2808459847856767546L;

    /**  Action constants */
    public static final int ADD_ACTION = 0;
    /**
     * The three action codes are stored in each ActionWrapper and switched on throughout the
     * class; doCommit throws a PersistenceException and ActionWrapper.toString throws a
     * UMRuntimeException for any other value.
     */
    public static final int UPDATE_ACTION = 1;
    public static final int DELETE_ACTION = 2;

    /**
     * Set to true only at the end of doCommit, after every active data source transaction has
     * committed; each newly queued action sets it back to false.
     */
    private boolean isCommited;
    /**
     * Set when commit completed without an error; rollback discards actions, locks and connections
     * only while this flag is still false.
     */
    private boolean mCommitCalled;
    /**
     * Ordered list of ActionWrapper entries. Order matters: doBindings looks backwards for the
     * nearest preceding user, isPrincipalAddedWithCurrentTransaction inspects earlier entries, and
     * formerValues in doCommit is indexed by position. afterCompletion and rollback replace it
     * with an empty Vector.
     */
    private Vector actions;
    /**
     * Created on first request by getTransactionID and kept for the life of the object.
     */
    private String transactionID;
    /**
     * Set through storeDataSources and must be set before commit, because doBindings and doCommit
     * index into it. Positions in this array are the data source numbers kept in ActionWrapper and
     * the slots of the parallel IDataSourceTransaction arrays.
     */
    private transient IDataSource[] mDataSources;
    /**
     * Looked up from the databag factory in the constructor and passed to cleanupPrincipalDatabag
     * for added principals; it stays null if that lookup throws.
     */
    private IPersistenceCollection mDatabaseDataSources;
    /**
     * Unique IDs of principals and of their added or removed members, collected only in the pass
     * after a physical commit; used to invalidate affected users and as the payload of the cluster
     * message.
     */
    private IPersistenceCollection mPrincipalsModifiedInCurrentTransaction;
    /**
     * First exception caught by beforeCompletion; commit rethrows it as is when it is a
     * PersistenceException and wrapped otherwise.
     */
    private Exception mError;
    /**
     * Resources registered by key; the factory for each resource sits under the same key in
     * mResourceFactories, and cleanupResources drains both maps together.
     */
    private transient IPersistenceMap mResources;
    private transient IPersistenceMap mResourceFactories;

    private static transient IUMTrace mTrace = InternalUMFactory.getTrace(DistributedTransaction.VERSIONSTRING);
    /**
     * Shared timing log; every log call below is guarded by isActive, so messages are only built
     * while tracing is on.
     */
    private static transient PerformanceTracer mPerfTracer = PerformanceTracer.getInstance();

    /**
     * Stack of transaction tickets: setTransactionTicket pushes at the end, getTransactionTicket
     * reads the last one and rollback pops it and leaves its level. Null means no TxManager level
     * is held, which makes commit complete the transaction directly and cleanupResources end
     * connections itself.
     */
    private transient LinkedList mTransactionTickets;
    /**
     * When true, or when a request monitor is active, doCommit takes the branches that also record
     * create, update, delete and commit times per data source index in the factory.
     */
    private boolean mMonitorPerformance;
    /**
     * Transient, so after deserialization it is null and getPrincipalFactory fetches the shared
     * factory again.
     */
    private transient PrincipalDatabagFactoryInstance mPrincipalDatabagFactory;

    /**
     *  Lock owner id of current datasource transaction
     */
    String lockOwnerID = null;

    /**
     * Creates a new instance of <code>DistributedTransaction</code>.
     */
    public DistributedTransaction() {
    }

    /**
     * Returns the factory given to the constructor; when the field is null, as after
     * deserialization or with the no-argument constructor, the shared instance is fetched once and
     * kept. The cast requires that instance to be a PrincipalDatabagFactoryInstance.
     */
    private PrincipalDatabagFactoryInstance getPrincipalFactory() throws PersistenceException {
        if (mPrincipalDatabagFactory == null) {
            mPrincipalDatabagFactory = (PrincipalDatabagFactoryInstance) PrincipalDatabagFactory.getInstance();
        }
        return mPrincipalDatabagFactory;
    }

    /**
     * Creates a new instance of <code>DistributedTransaction</code>
     *
     * @param monitorPerformance whether timings are collected during commit
     * @param t transaction ticket, may be null
     * @param pdbFactory Factory which is responsible for creating
     * principal databags
     */
    public DistributedTransaction(boolean monitorPerformance, TransactionTicket t,
            PrincipalDatabagFactoryInstance pdbFactory) {
        if (mTrace.bePath()) {
            mTrace.entering("constructor");
        }

        // Both maps are filled together by registerResource and emptied together by
        // cleanupResources, so they always hold the same keys.
        mResources = new PersistenceMap();
        mResourceFactories = new PersistenceMap();
        // A ticket means the work runs inside a TxManager level that drives completion; without
        // one the ticket list stays null and commit completes the transaction itself.
        if (t != null) {
            mTransactionTickets = new LinkedList();
            mTransactionTickets.addLast(t);
        }
        // Unlike the other fields this one is not null-checked, so pdbFactory must not be null or
        // the lookup below throws before any field after it is set.
        mPrincipalDatabagFactory = pdbFactory;
        isCommited = false;
        mCommitCalled = false;
        actions = new Vector();
        
        // A lookup failure is only traced; mDatabaseDataSources then stays null and is handed on
        // as null to cleanupPrincipalDatabag in doCommit.
        try {
            mDatabaseDataSources = pdbFactory.getDatabaseDataSources();
        } catch (PersistenceException pex) {
            if (mTrace.beInfo()) {
                mTrace.infoT("constructor", pex);
            }
        }
        
        // Read by doCommit to choose between the plain branches and the branches that record
        // per-data-source timings.
        mMonitorPerformance = monitorPerformance;
        if (mTrace.bePath()) {
            mTrace.exiting("constructor");
        }
    }

    /* (non-Javadoc)
     * @see com.sap.security.core.persistence.IDistributedTransaction#registerResource(java.lang.String, java.lang.Object, java.lang.Object)
     */
    public void registerResource(String key, Object factory, Object resource) {
        // A second registration under the same key replaces both the resource and its factory, so
        // only the latest pair is ended by cleanupResources.
        mResources.put(key, resource);
        mResourceFactories.put(key, factory);
    }

    /* (non-Javadoc)
     * @see com.sap.security.core.persistence.IDistributedTransaction#getResource(java.lang.String)
     */
    public Object getResource(String key) {
        // Looks up only the resource; the factory registered with it is not returned.
        return mResources.get(key);
    }
    
    /**
     * Ends every registered resource and empties both maps. A JDBC Connection whose factory is an
     * IConnectionPool is committed for status 3 (STATUS_COMMITTED) or rolled back for status 4
     * (STATUS_ROLLEDBACK), then returned to its pool; any other resource is just dropped. The
     * commit or rollback is issued only when no ticket is held, no TxManager transaction is active
     * or marked for rollback, and the connection is not in auto-commit mode.
     */
    private void cleanupResources(int transactionState) {

        Iterator iter = mResources.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            Object resource = mResources.remove(key);
            Object factory = mResourceFactories.remove(key);
            // Resources that are not connections, or whose factory is not a connection pool, are
            // removed from the maps without any call on them.
            if (resource instanceof Connection) {
                if (factory instanceof IConnectionPool) {
                    Connection c = (Connection) resource;
                    // The finally block below hands the connection back to its pool whether the
                    // commit or rollback succeeded or threw.
                    try {
                        // Only if connection is not enlisted in JTA transaction!
                        // --> Non Tx Level
                        if (mTransactionTickets == null) {
                            // Stays false when the TxManager query throws, so the connection is
                            // then ended locally as if no transaction were running.
                            boolean jcbcConnectionMeanwhileEnlistedInJTATransaction = false;
                            try {
                                // If TxLevel active statements from this DataSource might have been executed, but commit will be done by other resource
                                jcbcConnectionMeanwhileEnlistedInJTATransaction = (TxManager.isTxActive() || TxManager
                                        .isTxMarkedRollback());
                            } catch (Exception e) {
                                if (mTrace.beDebug()) {
                                    mTrace.debugT("cleanupResources(int)", e);
                                }
                            }
                            // An auto-commit connection has nothing pending, so neither call is
                            // made; a status other than 3 or 4 also leaves the connection
                            // untouched and only releases it.
                            if (!jcbcConnectionMeanwhileEnlistedInJTATransaction && !c.getAutoCommit()) {
                                // 3: committed, 4: rolled back
                                if (transactionState == Status.STATUS_COMMITTED) {
                                    c.commit();
                                }
                                if (transactionState == Status.STATUS_ROLLEDBACK) {
                                    c.rollback();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // The parameter is changed for the rest of the loop, so after one failed
                        // connection every later connection is rolled back instead of committed.
                        // Example: called with 3, the first connection's commit throws; a second
                        // connection then sees 4 and is rolled back.
                        transactionState = Status.STATUS_ROLLEDBACK;
                        if (mTrace.beInfo()) {
                            mTrace.infoT("cleanupResources",
                                    "Error during cleanup of resource: \"" + key + "\"-->" + resource + "," + factory,
                                    e);
                        }
                    } finally {
                        ((IConnectionPool) factory).releaseConnection(c);
                    }
                }
            }
        }
    }

    /**
     * Synchronization callback with the final status. Locks go first, then registered connections
     * are ended with that status; only for status 3 (STATUS_COMMITTED) are caches invalidated,
     * listeners notified, replication messages sent and the cluster message broadcast. Without a
     * ticket commit calls this itself; with a ticket the TxManager does.
     */
    public void afterCompletion(int status) {
        try {
            releaseLocks();
            cleanupResources(status);
            if (status == Status.STATUS_COMMITTED) {
                // addModifiedObject is called with null here before the post-commit pass, and once
                // more in the finally block for every status.
                InternalUMFactory.addModifiedObject(null);
                // we know that the transaction has been committed on each datasource,
                // so we invalidate objects in cache and trigger afterCommit events.
                doCacheUpdateAndNotification(true, true, true);
            }
        } finally {
            // Runs for every status and also when an earlier step throws; emptying the action list
            // keeps a second completion call from repeating the cache and event work.
            InternalUMFactory.addModifiedObject(null);
            actions = new Vector();
        }
    }

    /**
     * Does nothing unless doCommit obtained a lock owner ID; otherwise releases exactly the IDs in
     * lockedPrincipals under that owner through the core lock manager. The request monitor is used
     * only at component level 2, and the finally block ends whatever component and request it
     * started.
     */
    private void releaseLocks() {
        if (lockOwnerID != null) {

            IMonitor monitor = null;

            String monitorString = "UME:DistributedTransaction:releaseLocks";
            try {
                // A request monitor is created only at component level 2; at any other level
                // monitor stays null and every monitor call below is skipped.
                if (ConfMonitor.getComponentLevel() == 2) {
                    monitor = TaskMonitor.getRequestMonitor(null, monitorString);
                    monitor.startComponent(2, monitorString);
                }
                if (monitor != null) {
                    monitor.compAction(2, monitorString, "trying to releaseLocks");
                }

                // The time stamps bracket only the release call, so the logged duration covers the
                // lock manager alone.
                long startTimeStamp = System.currentTimeMillis();
                LockManager.getInstance(".core").releaseWriteLocks(lockOwnerID, lockedPrincipals);
                long endTimeStamp = System.currentTimeMillis();
                if (mPerfTracer.isActive()) {
                    mPerfTracer.log("({0}ms) Write locks released for {1} principals, lock owner is \"{2}\".",
                            new Object[] { new Long(endTimeStamp - startTimeStamp),
                                    new Integer(lockedPrincipals.length), lockOwnerID });
                }
                if (monitor != null) {
                    monitor.compAction(2, monitorString, "releaseLocks");
                }
            } finally {
                if (monitor != null) {
                    monitor.endComponent(monitorString);
                    monitor.endRequest(monitorString);
                }
            }
        }
    }

    /**
     * Walks the actions in list order and, for each principal with a unique ID, optionally
     * invalidates its local cache entry, optionally fires the add, edit or remove event, and for
     * adds and updates processes member assignments and attribute events. The flags select the
     * phase: beforeCompletion passes (false, true, false) to fire events before writing,
     * afterCompletion passes (true, true, true) after a committed transaction. A failure for one
     * principal is traced and the loop goes on.
     */
    private void doCacheUpdateAndNotification(boolean updateCache, boolean sendNotification, boolean physicalCommitDone) {
        int size = actions.size();

        // The collection of modified IDs is created only when physicalCommitDone is true and at
        // least one action exists; every add below checks it for null, so a pass without it
        // collects nothing.
        if (physicalCommitDone && size > 0) {
            mPrincipalsModifiedInCurrentTransaction = new PersistenceCollection(size);
        }
        try {
            for (int i = 0; i < size; i++) {
                ActionWrapper actionWrapper = (ActionWrapper) actions.elementAt(i);
                int action = actionWrapper.getActionType();
                IPrincipalDatabag principalDatabag = actionWrapper.getPrincipalDatabag();

                String uniqueID = principalDatabag.getUniqueID();
                // Actions whose databag has no unique ID are skipped completely, including
                // caching, events and replication.
                if (uniqueID != null) {
                    if (mPrincipalsModifiedInCurrentTransaction != null) {
                        mPrincipalsModifiedInCurrentTransaction.add(uniqueID);
                    }

                    try {
                        if (updateCache) {
                            // Invalidate cache #
                            if (uniqueID.startsWith("USER")) {
                                UserFactory.invalidateUserInCacheLocally(uniqueID);
                            } else if (uniqueID.startsWith("UACC")) {
                                UserAccountFactory.invalidateUserAccountInCacheLocally(uniqueID);
                            } else if (uniqueID.startsWith("GRUP")) {
                                GroupFactory.invalidateGroupInCacheLocally(uniqueID);
                            } else if (uniqueID.startsWith("ROLE")) {
                                RoleFactory.invalidateRoleInCacheLocally(uniqueID);
                            } else {
                                PrincipalFactory.invalidatePrincipalInCacheLocally(uniqueID);
                            }
                            // # Invalidate cache
                        }

                        if (sendNotification) {
                            // Notification afterCommit #
                            if (action == DistributedTransaction.UPDATE_ACTION) {
                                PrincipalFactory.editPrincipalPerformed(uniqueID, physicalCommitDone);
                            } else if (action == DistributedTransaction.DELETE_ACTION) {
                                if (uniqueID.startsWith("USER")) {
                                    UserFactory.removeUserPerformed(uniqueID, physicalCommitDone);
                                } else if (uniqueID.startsWith("UACC")) {
                                    UserAccountFactory.removeUserAccountPerformed(uniqueID, physicalCommitDone);
                                } else if (uniqueID.startsWith("GRUP")) {
                                    GroupFactory.removeGroupPerformed(uniqueID, physicalCommitDone);
                                } else if (uniqueID.startsWith("ROLE")) {
                                    RoleFactory.removeRolePerformed(uniqueID, physicalCommitDone);
                                } else {
                                    PrincipalFactory.removePrincipalPerformed(uniqueID, physicalCommitDone);
                                }
                            } else if (action == DistributedTransaction.ADD_ACTION) {
                                if (uniqueID.startsWith("USER")) {
                                    UserFactory.addUserPerformed(uniqueID, physicalCommitDone);
                                } else if (uniqueID.startsWith("UACC")) {
                                    UserAccountFactory.addUserAccountPerformed(uniqueID, physicalCommitDone);
                                } else if (uniqueID.startsWith("GRUP")) {
                                    GroupFactory.addGroupPerformed(uniqueID, physicalCommitDone);
                                } else if (uniqueID.startsWith("ROLE")) {
                                    RoleFactory.addRolePerformed(uniqueID, physicalCommitDone);
                                } else {
                                    PrincipalFactory.addPrincipalPerformed(uniqueID, physicalCommitDone);
                                }
                            }
                            // # Notification afterCommit
                        }

                        // Deleted principals get no member or attribute processing; adds and
                        // updates go on to their member assignments and attribute events.
                        if (action != DistributedTransaction.DELETE_ACTION) {
                            // Do cache update and notification for assignments
                            doCacheUpdateAndNotificationForMembers(principalDatabag,
                                    (action == DistributedTransaction.ADD_ACTION), updateCache, sendNotification,
                                    physicalCommitDone);

                            // Member processing runs even when no events are sent, because it also
                            // invalidates the members' cache entries; attribute events are sent
                            // only when requested.
                            if (sendNotification) {
                                doNotifyAttributeChanges(principalDatabag, (action == DistributedTransaction.ADD_ACTION),
                                        physicalCommitDone);
                            }
                        }
                    } catch (Exception e) {
                        if (mTrace.beInfo()) {
                            mTrace.infoT("afterCompletion", "Cache update of principal\"" + uniqueID + "\" failed.", e);
                        }
                    }

                    // Replication messages are built only after a physical commit, and only for
                    // principals that TenantFactory maps to no tenant.
                    if (physicalCommitDone) {
                        // send replication messages
                        try {
                            String tenantOfUser = TenantFactory.getInstance().getTenant(uniqueID);
                            if (tenantOfUser == null) {
                                // Three cases are replicated: an added user account announces the
                                // user named by its userid value, an updated user announces
                                // itself, and a deleted user account announces deletion of its
                                // j_user value. Any other action and prefix combination sends
                                // nothing.
                                if (action == ADD_ACTION && uniqueID.startsWith("UACC")) {
                                    IPersistenceCollection pc = principalDatabag.getValues(
                                            "com.sap.security.core.usermanagement", "userid");
                                    if (pc != null) {
                                        MessagingHandler.getInstance().onCreateMessage(
                                                new IUser[] { new UserWrapper((String) pc.getOnlyElement(),
                                                        User.USER_DEFAULT_ATTRIBUTES) });
                                    }
                                }
                                if (action == UPDATE_ACTION && uniqueID.startsWith("USER")) {
                                    MessagingHandler.getInstance().onUpdateMessage(
                                            new IUser[] { new UserWrapper(uniqueID, User.USER_DEFAULT_ATTRIBUTES) });
                                }
                                if (action == DELETE_ACTION && uniqueID.startsWith("UACC")) {
                                    // Deletions are replicated via the user account only.
                                    IPersistenceCollection pc = principalDatabag.getValues(
                                            "com.sap.security.core.usermanagement",
                                            "j_user");
                                    if (pc != null) {
                                        MessagingHandler.getInstance().onDeleteMessage(
                                                new String[] { (String) pc.getOnlyElement() }, null);
                                    }
                                }
                            }
                        } catch (UMException umex) {
                            if (mTrace.beInfo()) {
                                mTrace.infoT("doCacheUpdateAndNotification", "Replication failed.", umex);
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs in finally after a physical commit with at least one collected ID: users
            // affected by the changed principals are invalidated locally and the same ID
            // collection is sent as a cluster message.
            if (physicalCommitDone && mPrincipalsModifiedInCurrentTransaction != null
                    && !mPrincipalsModifiedInCurrentTransaction.isEmpty()) {
                PrincipalModifiedClusterMessage message = new PrincipalModifiedClusterMessage(
                        mPrincipalsModifiedInCurrentTransaction);
                UserFactory.invalidateUsersAffectedByModifications(mPrincipalsModifiedInCurrentTransaction);
                InternalUMFactory.getPlatformTools().sendClusterMessage(message);
            }
        }
    }

    /**
     * Handles one membership change between the parent uniqueID and the member id: invalidates the
     * member's cache entry by its prefix and, when events are requested, fires assign or unassign
     * on the factory matching the parent's prefix. Argument order differs: GroupFactory receives
     * the member first, RoleFactory and PrincipalFactory receive the parent first. Example: parent
     * GRUP, member USER, added gives invalidateUserInCacheLocally(member) and
     * GroupFactory.assignUserPerformed(member, parent).
     */
    private void doCacheUpdateAndNotificationForMembers(String uniqueID, String id, boolean added,
            boolean updateCache, boolean sendNotification, boolean physicalCommitDone) throws UMException {
        // User members have separate events for group and role parents; any other parent type
        // falls back to the generic principal events.
        if (id.startsWith("USER")) {
            if (updateCache) {
                UserFactory.invalidateUserInCacheLocally(id);
            }
            if (uniqueID.startsWith("GRUP")) {
                if (added) {
                    if (sendNotification) {
                        GroupFactory.assignUserPerformed(id, uniqueID, physicalCommitDone);
                    }
                } else if (sendNotification) {
                    GroupFactory.unassignUserPerformed(id, uniqueID, physicalCommitDone);
                }
            } else if (uniqueID.startsWith("ROLE")) {
                if (added) {
                    if (sendNotification) {
                        RoleFactory.assignUserPerformed(uniqueID, id, physicalCommitDone);
                    }
                } else if (sendNotification) {
                    RoleFactory.unassignUserPerformed(uniqueID, id, physicalCommitDone);
                }
            } else {
                if (added) {
                    if (sendNotification) {
                        PrincipalFactory.assignPrincipalPerformed(uniqueID, id, physicalCommitDone);
                    }
                } else if (sendNotification) {
                    PrincipalFactory.unassignPrincipalPerformed(uniqueID, id, physicalCommitDone);
                }
            }
        } else if (id.startsWith("GRUP")) {
            if (updateCache) {
                GroupFactory.invalidateGroupInCacheLocally(id);
            }
            if (uniqueID.startsWith("GRUP")) {
                if (added) {
                    if (sendNotification) {
                        GroupFactory.assignGroupPerformed(id, uniqueID, physicalCommitDone);
                    }
                } else if (sendNotification) {
                    GroupFactory.unassignGroupPerformed(id, uniqueID, physicalCommitDone);
                }
            } else if (uniqueID.startsWith("ROLE")) {
                if (added) {
                    if (sendNotification) {
                        RoleFactory.assignGroupPerformed(uniqueID, id, physicalCommitDone);
                    }
                } else if (sendNotification) {
                    RoleFactory.unassignGroupPerformed(uniqueID, id, physicalCommitDone);
                }
            } else {
                if (added) {
                    if (sendNotification) {
                        PrincipalFactory.assignPrincipalPerformed(uniqueID, id, physicalCommitDone);
                    }
                } else if (sendNotification) {
                    PrincipalFactory.unassignPrincipalPerformed(uniqueID, id, physicalCommitDone);
                }
            }
        } else if (id.startsWith("ROLE")) {
            if (updateCache) {
                RoleFactory.invalidateRoleInCacheLocally(id);
            }
            // A role member under a group or role parent only gets its cache entry invalidated; no
            // event is fired for it.
            if (uniqueID.startsWith("GRUP") || uniqueID.startsWith("ROLE")) {
                // ignore group and role assignments
            } else {
                if (added) {
                    if (sendNotification) {
                        PrincipalFactory.assignPrincipalPerformed(uniqueID, id, physicalCommitDone);
                    }
                } else if (sendNotification) {
                    PrincipalFactory.unassignPrincipalPerformed(uniqueID, id, physicalCommitDone);
                }
            }
        } else {
            if (updateCache) {
                PrincipalFactory.invalidatePrincipalInCacheLocally(id);
            }
            if (added) {
                if (sendNotification) {
                    PrincipalFactory.assignPrincipalPerformed(uniqueID, id, physicalCommitDone);
                }
            } else if (sendNotification) {
                PrincipalFactory.unassignPrincipalPerformed(uniqueID, id, physicalCommitDone);
            }
        }
    }

    /**
     * Reports attribute changes to listeners. For a new principal every stored attribute with
     * values is reported as set. For an update the selectors 0 to 3 replay the change groups in
     * the order added values, removed values, set attributes and deleted attributes, each through
     * its own PrincipalFactory event; attributes with null values are skipped and deleted
     * attributes are reported with null.
     */
    private void doNotifyAttributeChanges(IPrincipalDatabag principal, boolean isNew, boolean physicalCommitDone)
            throws UMException {
        String uniqueID = principal.getUniqueID();
        String namespace;
        String attribute;
        IPersistenceCollection values;
        if (isNew) {
            // The new-principal branch needs a databag implementing IInternalPrincipalDatabag; the
            // update branch needs IInternalPrincipalDatabagMaint, and the casts throw otherwise.
            IPersistenceCollection namespaces = ((IInternalPrincipalDatabag) principal).getAllNameSpaces();
            Iterator iter = namespaces.iterator();
            while (iter.hasNext()) {
                namespace = (String) iter.next();
                IPersistenceCollection attributes = ((IInternalPrincipalDatabag) principal).getAllAttributes(namespace);
                Iterator iter2 = attributes.iterator();
                while (iter2.hasNext()) {
                    attribute = (String) iter2.next();
                    values = ((IInternalPrincipalDatabag) principal).getValues(namespace, attribute);
                    if (values != null) {
                        PrincipalFactory.attributeSetPerformed(uniqueID, namespace, attribute, values,
                                physicalCommitDone);
                    }
                }
            }
        } else {
            int dataSelector;

            // added values
            dataSelector = 0;
            // Selector 0 yields only namespaces that received added values, so namespaces
            // untouched by this change group produce no events.
            IPersistenceCollection namespaces = ((IInternalPrincipalDatabagMaint) principal)
                    .getAllNameSpaces(dataSelector);
            Iterator iter = namespaces.iterator();
            while (iter.hasNext()) {
                namespace = (String) iter.next();
                IPersistenceCollection attributes = ((IInternalPrincipalDatabagMaint) principal).getAllAttributes(
                        namespace, dataSelector);
                Iterator iter2 = attributes.iterator();
                while (iter2.hasNext()) {
                    attribute = (String) iter2.next();
                    values = ((IInternalPrincipalDatabagMaint) principal).getValues(namespace, attribute, dataSelector);
                    if (values != null) {
                        PrincipalFactory.attributeValueAddedPerformed(uniqueID, namespace, attribute, values,
                                physicalCommitDone);
                    }
                }
            }

            // removed values
            dataSelector = 1;
            IPersistenceCollection namespaces1 = ((IInternalPrincipalDatabagMaint) principal)
                    .getAllNameSpaces(dataSelector);
            Iterator iter1 = namespaces1.iterator();
            while (iter1.hasNext()) {
                namespace = (String) iter1.next();
                IPersistenceCollection attributes = ((IInternalPrincipalDatabagMaint) principal).getAllAttributes(
                        namespace, dataSelector);
                Iterator iter2 = attributes.iterator();
                while (iter2.hasNext()) {
                    attribute = (String) iter2.next();
                    values = ((IInternalPrincipalDatabagMaint) principal).getValues(namespace, attribute, dataSelector);
                    if (values != null) {
                        PrincipalFactory.attributeValueRemovedPerformed(uniqueID, namespace, attribute, values,
                                physicalCommitDone);
                    }
                }
            }

            // set attributes
            dataSelector = 2;
            IPersistenceCollection namespaces2 = ((IInternalPrincipalDatabagMaint) principal)
                    .getAllNameSpaces(dataSelector);
            Iterator iter2 = namespaces2.iterator();
            while (iter2.hasNext()) {
                namespace = (String) iter2.next();
                IPersistenceCollection attributes = ((IInternalPrincipalDatabagMaint) principal).getAllAttributes(
                        namespace, dataSelector);
                Iterator iter21 = attributes.iterator();
                while (iter21.hasNext()) {
                    attribute = (String) iter21.next();
                    values = ((IInternalPrincipalDatabagMaint) principal).getValues(namespace, attribute, dataSelector);
                    if (values != null) {
                        PrincipalFactory.attributeSetPerformed(uniqueID, namespace, attribute, values,
                                physicalCommitDone);
                    }
                }
            }

            // deleted attributes
            dataSelector = 3;
            IPersistenceCollection namespaces3 = ((IInternalPrincipalDatabagMaint) principal)
                    .getAllNameSpaces(dataSelector);
            Iterator iter3 = namespaces3.iterator();
            while (iter3.hasNext()) {
                namespace = (String) iter3.next();
                IPersistenceCollection attributes = ((IInternalPrincipalDatabagMaint) principal).getAllAttributes(
                        namespace, dataSelector);
                Iterator iter21 = attributes.iterator();
                while (iter21.hasNext()) {
                    attribute = (String) iter21.next();
                    // Deleted attributes carry no values in the databag, so null is passed as the
                    // value argument.
                    PrincipalFactory.attributeDeletedPerformed(uniqueID, namespace, attribute, null, physicalCommitDone);
                }
            }
        }
    }

    /**
     * Extracts member IDs from the member attribute of the relation namespace and hands each to
     * the per-member overload. For a new principal every stored member counts as assigned; for an
     * update the added and set groups count as assignments and the removed group as unassignments.
     * Each member ID also joins the cluster-message collection when that exists. If member data
     * changed and caches are being updated, anonymous users are invalidated in the cache.
     */
    private void doCacheUpdateAndNotificationForMembers(IPrincipalDatabag principal, boolean isNew,
            boolean updateCache, boolean sendNotification, boolean physicalCommitDone) throws UMException {
        String uniqueID = principal.getUniqueID();
        boolean memberAttributeModified = false;
        IPersistenceCollection vals;
        String id;

        // isNew is true only for add actions, as passed by doCacheUpdateAndNotification.
        if (isNew) {
            vals = principal.getValues("com.sap.security.core.usermanagement.relation",
                    "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE");
            if (vals != null) {
                memberAttributeModified = true;
                Iterator iter = vals.iterator();
                while (iter.hasNext()) {
                    id = (String) iter.next();
                    if (mPrincipalsModifiedInCurrentTransaction != null) {
                        mPrincipalsModifiedInCurrentTransaction.add(id);
                    }
                    doCacheUpdateAndNotificationForMembers(uniqueID, id, true, updateCache, sendNotification,
                            physicalCommitDone);
                }
            }
        } else {
            // User accounts also invalidate the users named in their set userid values; this only
            // clears caches and fires no event.
            if (uniqueID.startsWith("UACC")) {
                // Invalidate the users newly set on the account.
                vals = ((IInternalPrincipalDatabagMaint) principal).getValues(
                        "com.sap.security.core.usermanagement", "userid",
                        IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA);
                if (vals != null) {
                    Iterator iter = vals.iterator();
                    while (iter.hasNext()) {
                        id = (String) iter.next();
                        if (mPrincipalsModifiedInCurrentTransaction != null) {
                            mPrincipalsModifiedInCurrentTransaction.add(id);
                        }
                        UserFactory.invalidateUserInCacheLocally(id);
                    }
                }
            }

            vals = ((IInternalPrincipalDatabagMaint) principal).getValues(
                    "com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
                    IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA);
            if (vals != null) {
                Iterator iter = vals.iterator();
                while (iter.hasNext()) {
                    id = (String) iter.next();
                    if (mPrincipalsModifiedInCurrentTransaction != null) {
                        mPrincipalsModifiedInCurrentTransaction.add(id);
                    }
                    doCacheUpdateAndNotificationForMembers(uniqueID, id, true, updateCache, sendNotification,
                            physicalCommitDone);
                }
            }

            // Set member values are reported as assignments, the same as added ones; unassignment
            // events come only from the removed group below.
            vals = ((IInternalPrincipalDatabagMaint) principal).getValues(
                    "com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
                    IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA);
            if (vals != null) {
                Iterator iter = vals.iterator();
                while (iter.hasNext()) {
                    id = (String) iter.next();
                    if (mPrincipalsModifiedInCurrentTransaction != null) {
                        mPrincipalsModifiedInCurrentTransaction.add(id);
                    }
                    doCacheUpdateAndNotificationForMembers(uniqueID, id, true, updateCache, sendNotification,
                            physicalCommitDone);
                }
            }

            vals = ((IInternalPrincipalDatabagMaint) principal).getValues(
                    "com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
                    IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA);
            if (vals != null) {
                Iterator iter = vals.iterator();
                while (iter.hasNext()) {
                    id = (String) iter.next();
                    if (mPrincipalsModifiedInCurrentTransaction != null) {
                        mPrincipalsModifiedInCurrentTransaction.add(id);
                    }
                    doCacheUpdateAndNotificationForMembers(uniqueID, id, false, updateCache, sendNotification,
                            physicalCommitDone);
                }
            }

            // For updates the flag is decided from getModifiedAttributes, independent of whether
            // any member IDs were found in the groups above.
            AttributeList attr = ((IInternalPrincipalDatabagMaint) principal).getModifiedAttributes();
            if (attr.containsAttribute("com.sap.security.core.usermanagement.relation",
                    "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
                memberAttributeModified = true;
            }
        }

        // Failures while invalidating anonymous users are traced and ignored, so they never abort
        // the cache pass.
        if (memberAttributeModified && updateCache) {
            try {
                AnonymousUser.getInstance().invalidateAnonymousUsersInCache();
            } catch (UMException e) {
                if (mTrace.beInfo()) {
                    mTrace.infoT("invalidateGroupInCache", e);
                }
            }
        }
    }

    /**
     * Does nothing.
     *
     * @param princ The <code>IPrincipalDatabagMaint</code> to register.
     *
     * @throws PersistenceException Is thrown if any error occured.
     */
    public void registerPrincipalDatabagForUpdate(IPrincipalDatabagMaint princ) throws PersistenceException {

    }

    /**
     * Synchronization callback that does the actual work before the commit decision: queues role
     * time stamp updates, fires pre-commit events and writes to the data sources in doCommit.
     * Every Exception is caught, stored in mError and followed by marking the TxManager
     * transaction rollback-only, so commit and the transaction manager learn of the failure
     * afterwards.
     */
    public void beforeCompletion() {
        try {
            if (mPerfTracer.isActive()) {
                long startTimeStamp = System.currentTimeMillis();
                // Must run before the event pass and doCommit, because it appends update actions
                // that both of them have to include.
                updateRoleAssignmentTimestamp();
                long endTimeStamp = System.currentTimeMillis();
                mPerfTracer.log("({0}ms) Updating role assignment timestamps.",
                        new Object[] { new Long(endTimeStamp - startTimeStamp) });
            } else {
                updateRoleAssignmentTimestamp();
            }

            // Caches stay untouched and physicalCommitDone is false, so listeners hear of the
            // changes before they are written.
            doCacheUpdateAndNotification(false, true, false);

            doCommit();
        } catch (Exception e) {
            if (mTrace.beInfo()) {
                mTrace.infoT("beforeCompletion", e);
            }
            // Only the most recent failure is kept; commit reads it after beforeCompletion returns
            // or after commitLevel.
            mError = e;
            try {
                // Marking is skipped when already marked; any exception from the TxManager here is
                // only traced, so the original error in mError is kept.
                if (!TxManager.isTxMarkedRollback()) {
                    TxManager.setRollbackOnly();
                }
            } catch (Exception txe) {
                if (mTrace.beInfo()) {
                    mTrace.infoT("beforeCompletion", txe);
                }
            }
        }
    }

    /**
     * Builds a multi-line dump: a header with VERSIONSTRING and the transaction ID, the held
     * tickets if any, the text of each action, and a footer. Calling it creates the transaction ID
     * if none exists yet, and an action with an unknown code makes it throw.
     */
    public String toString() {
        StringBuffer res = new StringBuffer();
        res
                .append("******************************************************************************************************\n");
        res.append("* ");
        res.append(DistributedTransaction.VERSIONSTRING);
        res.append("\n");
        res.append("* begin Transaction:");
        res.append(getTransactionID());
        res.append("\n");
        if (mTransactionTickets != null) {
            res.append("* Using TxManager (tickets:\"");
            boolean isFirst = true;
            // Tickets are joined with commas inside one quoted list, in the order they were
            // pushed.
            for (Iterator iter = mTransactionTickets.iterator(); iter.hasNext();) {
                if (!isFirst) {
                    res.append(",");
                }
                res.append(iter.next().toString());
                isFirst = false;
            }
            res.append("\")\n");
        }
        res
                .append("******************************************************************************************************\n");
        int size = actions.size();
        for (int i = 0; i < size; i++) {

            res.append(((ActionWrapper) actions.elementAt(i)).toString());
        }
        res.append("******************************************************************************************************\n");
        res.append("* end Transaction:");
        res.append(getTransactionID());
        res.append("\n");
        res
                .append("******************************************************************************************************\n");
        return res.toString();
    }

    /**
     * Null tickets are ignored; a non-null ticket becomes the current one returned by
     * getTransactionTicket until rollback pops it.
     */
    public void setTransactionTicket(TransactionTicket t) {
        if (t != null) {
            if (mTransactionTickets == null) {
                mTransactionTickets = new LinkedList();
            }
            mTransactionTickets.add(t);
        }
    }

    /**
     * Returns the most recently pushed ticket without removing it, or null when none is held.
     */
    public TransactionTicket getTransactionTicket() {
        if (mTransactionTickets != null) {
            return (TransactionTicket) mTransactionTickets.getLast();
        }
        return null;
    }

    /**
     * Returns a list of all actions of this distributed transaction.
     *
     * @return list of all actions
     */
    public Vector getActions() {
        // Returns the live list, not a copy, so changes by the caller alter what commit will
        // apply.
        return actions;
    }

    /**
     * Sets the actions of this distributed transaction.
     *
     * @param act actions
     */
    public void setActions(Vector act) {
        // Replaces the list; every entry must be an ActionWrapper because all readers cast the
        // elements.
        actions = act;
    }

    /**
     * returns a string which is used to identify this
     * <code>IDistributedTransaction</code> instance.
     *
     * @return identification string of this <code>IDistributedTransaction</code>
     * instance.
     */
    public synchronized String getTransactionID() {
        // Synchronized so that concurrent first calls create exactly one ID; every later call
        // returns the same string.
        if (mTrace.bePath()) {
            mTrace.entering("getTransactionID");
        }
        if (transactionID == null) {
            transactionID = "TRANSACTION_" + Util.createGUID();
        }
        if (mTrace.bePath()) {
            mTrace.exiting("getTransactionID", transactionID);
        }
        return transactionID;
    }

    /**
     * Is used to assign the local set of IDataSources to this distributed
     * transaction. All DataSources of this array will be asked during commit().
     * All updates/deletions will also be done on all data sources.
     *
     * @param dataSources IDataSources, which should participate during the
     * commit.
     */
    public void storeDataSources(IDataSource[] dataSources) {
        if (mTrace.bePath()) {
            mTrace.entering("storeDataSources", new Object[] {});
        }
        // Keeps the array reference; its order defines the data source numbers stored as home
        // indexes and the transaction slots, so it must not change between doBindings and
        // doCommit.
        mDataSources = dataSources;
        if (mTrace.bePath()) {
            mTrace.exiting("storeDataSources");
        }
    }

    /**
     * Used to create a new ADD action inside the distributed transaction.
     *
     * @param principal The principal which should inserted during this
     * transaction.
     */
    public void createAddAction(PrincipalDatabag principal) {
        if (mTrace.bePath()) {
            mTrace.entering("createAddAction", new Object[] { principal });
        }
        // Add actions are flagged new and start unbound; doBindings later assigns their home data
        // source.
        ActionWrapper aw = new ActionWrapper(DistributedTransaction.ADD_ACTION, principal, true);
        actions.add(aw);
        // Any newly queued action makes the transaction count as not committed again.
        isCommited = false;
        if (mTrace.bePath()) {
            mTrace.exiting("createAddAction");
        }
    }

    /**
     * Used to create a new UPDATE action inside the distributed transaction.
     *
     * @param principal The <code>PrincipalDatabagMaint</code> which should be updated
     * during this transaction.
     */
    public void createUpdateAction(PrincipalDatabagMaint principal) {
        if (mTrace.bePath()) {
            mTrace.entering("createUpdateAction", new Object[] { principal });
        }
        // The databag passed here must also implement IInternalPrincipalDatabagMaint, since
        // doCommit and the event passes cast it to read its change groups.
        ActionWrapper aw = new ActionWrapper(DistributedTransaction.UPDATE_ACTION, principal, false);
        actions.add(aw);
        isCommited = false;
        if (mTrace.bePath()) {
            mTrace.exiting("createUpdateAction");
        }

    }

    /**
     * Used to create a new DELETE action inside the distributed transaction.
     *
     * @param principal The principal which should deleted during this
     * transaction.
     */
    public void createDeleteAction(PrincipalDatabag principal) {
        if (mTrace.bePath()) {
            mTrace.entering("createDeleteAction", new Object[] { principal });
        }
        // Delete actions also need an IInternalPrincipalDatabag with ID parts, since doCommit
        // reads the home data source from them.
        ActionWrapper aw = new ActionWrapper(DistributedTransaction.DELETE_ACTION, principal, false);
        actions.add(aw);
        isCommited = false;
        if (mTrace.bePath()) {
            mTrace.exiting("createDeleteAction");
        }
    }

    /**
     * Finds the first data source whose ID matches the second ID part of the principal and returns
     * its index. Example: with data sources A, B and C and a principal whose second ID part
     * matches B, the loop stops at index 1. No match throws a PersistenceException naming the
     * principal.
     */
    private int getHomeDatasourceNumber(IInternalPrincipalDatabag princ) throws PersistenceException {
        // find home datasource of this principal databag
        int homeDatasourceNumb = -1;
        String homeDSID = princ.getIDParts()[1];
        for (int j = 0; j < mDataSources.length && homeDatasourceNumb == -1; j++) {
            if (getPrincipalFactory().idEqualsId(homeDSID, mDataSources[j].getId())) {
                homeDatasourceNumb = j;
            }
        }
        if (homeDatasourceNumb == -1) {
            // something is corrupted inside the user
            throw new PersistenceException("No home datasource found for principal \"" + princ.getUniqueID() + "\".");
        }
        return homeDatasourceNumb;
    }

    /**
     * Gives each unbound add action a home data source. A user account without userid is first
     * linked to the nearest preceding USER action in the list. Then one binding transaction per
     * data source is opened and the principal is offered at priorities 0 to 9 to each writable
     * primary source in array order; the first acceptance sets the home index. The finally block
     * commits all binding transactions, even after a failure, and only traces their errors.
     */
    private void doBindings() throws PersistenceException {
        int size = actions.size();

        IDataSourceTransaction[] bindDataSourceTransactions = null;
        try {
            for (int i = 0; i < size; i++) {
                ActionWrapper actionWrapper = (ActionWrapper) actions.elementAt(i);
                if (actionWrapper.getActionType() == DistributedTransaction.ADD_ACTION) {
                    // Already bound actions are skipped, so a repeated commit keeps the home
                    // chosen the first time.
                    if (!actionWrapper.isBound()) {
                        boolean bound = false;
                        IInternalPrincipalDatabag princ = (IInternalPrincipalDatabag) actionWrapper
                                .getPrincipalDatabag();
                        IPersistenceCollection types =
                                princ.getValues("com.sap.security.core.usermanagement",
                                        "PRINCIPAL_TYPE_ATTRIBUTE");
                        // Only the first value of the type attribute is checked.
                        if (types != null && !types.isEmpty()) {
                            String type = (String) types.iterator().next();
                            if ("UACC".equals(type)) {
                                IPersistenceCollection c =
                                        princ.getValues("com.sap.security.core.usermanagement",
                                                "userid");
                                String newlyCreatedUserUniqueID = null;
                                // The backward search stops at the nearest earlier action whose ID
                                // starts with USER, whatever that action's type. Example: actions
                                // [add user U, add account] give the account the userid U.
                                if (c == null || c.isEmpty()) {
                                    for (int j = i - 1; j >= 0; j--) {
                                        ActionWrapper actionWrapperInt = (ActionWrapper) actions.elementAt(j);
                                        IInternalPrincipalDatabag actnPrinc =
                                                (IInternalPrincipalDatabag) actionWrapperInt.getPrincipalDatabag();
                                        String uniqueID = actnPrinc.getUniqueID();
                                        if (uniqueID != null && uniqueID.startsWith("USER")) {
                                            newlyCreatedUserUniqueID = uniqueID;
                                            break;
                                        }
                                    }
                                    // assign the account to the last user added before it in this transaction
                                    IPersistenceCollection userid = new PersistenceCollection();
                                    userid.add(newlyCreatedUserUniqueID);
                                    princ.setAttributeValues("com.sap.security.core.usermanagement",
                                            "userid", userid);

                                    // mark user account to be created on correct data source
                                    String[] idparts =
                                            DataSourceBaseImplementation
                                                    .staticSplitPrincipalDatabagID(newlyCreatedUserUniqueID);
                                    // The user's second ID part names the data source, so the
                                    // account is created only on the same data source as that
                                    // user.
                                    princ.setDataSourcesToCreate(new String[] { idparts[1] });
                                }
                            }
                        }
                        // Binding transactions are opened once, lazily, and only when at least one
                        // unbound add action exists.
                        if (bindDataSourceTransactions == null) {
                            bindDataSourceTransactions = new IDataSourceTransaction[mDataSources.length];
                            for (int i1 = 0; i1 < bindDataSourceTransactions.length; i1++) {
                                bindDataSourceTransactions[i1] = mDataSources[i1].beginTransaction(this);
                            }
                        }
                        int homeDatasourceNumber = -1;
                        // Priority is the outer loop, so every eligible source is asked at
                        // priority 0 before any is asked at priority 1; the first true result ends
                        // both loops.
                        for (int prio = 0; prio < 10 && !bound; prio++) {
                            princ.setPriority(prio);
                            for (int j = 0; j < bindDataSourceTransactions.length && !bound; j++) {
                                // Write access only on writable primary data sources
                                if (mDataSources[j].isPrimary() && !mDataSources[j].isReadonly()) {
                                    boolean result = false;
                                    if (mPerfTracer.isActive()) {
                                        long startTimeStamp = System.currentTimeMillis();
                                        result = bindDataSourceTransactions[j].bindNewPrincipalDatabag(princ);
                                        long endTimeStamp = System.currentTimeMillis();
                                        mPerfTracer
                                                .log(
                                                        "({0}ms) bindNewPrincipalDatabag(IInternalPrincipalDatabag) called on IDataSourceTransaction of IDataSource \"{1}\". Result is \"{2}\".",
                                                        new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                                mDataSources[j].getId(), new Boolean(result) });
                                    } else {
                                        result = bindDataSourceTransactions[j].bindNewPrincipalDatabag(princ);
                                    }

                                    bound = bound || result;
                                    if (bound) {
                                        homeDatasourceNumber = j;
                                        // An accepting data source that is inactive aborts the
                                        // whole binding with an exception instead of moving on to
                                        // another source.
                                        if (!mDataSources[j].isActive()) {
                                            String errorMessage =
                                                    "Responsible data source is currently inactive.";
                                            throw new PersistenceException(errorMessage);
                                        }
                                    }
                                }
                            }
                        }
                        // If no source accepted at any of the ten priorities, the action stays
                        // unbound with home index -1, and doCommit then rejects it.
                        actionWrapper.setBound(bound);
                        actionWrapper.setHomeDSNumber(homeDatasourceNumber);
                    }
                }
            }
        } finally {
            if (bindDataSourceTransactions != null) {
                for (int j = 0; j < bindDataSourceTransactions.length; j++) {
                    try {
                        if (bindDataSourceTransactions[j] != null) {
                            // Committing even after a failure ends every binding transaction that
                            // was begun; errors here are traced and do not hide the original
                            // exception.
                            bindDataSourceTransactions[j].commit();
                        }
                    } catch (Exception e) {
                        if (mTrace.beInfo()) {
                            mTrace.infoT("doBindings", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans the actions before the given index; the last ADD or DELETE for the same ID decides.
     * Example: [ADD p, DELETE p, UPDATE p] ends at -1 and throws; [DELETE p, ADD p, UPDATE p] ends
     * at 1 and returns true; without any earlier ADD or DELETE, or for a null ID, it returns
     * false.
     */
    private boolean isPrincipalAddedWithCurrentTransaction(String uniqueID, int indexOfUpdateAction)
            throws PersistenceException {
        // Looks at all actions before the update action: the last ADD or DELETE action
        // for the principal decides. An update after a delete is rejected.
        int status = 0;
        for (int i = 0; i < indexOfUpdateAction; i++) {
            ActionWrapper actionWrapper = (ActionWrapper) actions.elementAt(i);
            String uniqueIdOfPrincipal = actionWrapper.getPrincipalDatabag().getUniqueID();
            if (uniqueIdOfPrincipal != null && uniqueIdOfPrincipal.equals(uniqueID)) {
                switch (actionWrapper.getActionType()) {
                    case ADD_ACTION:
                        status = 1;
                        break;
                    case DELETE_ACTION:
                        status = -1;
                        break;
                    default:
                        break;
                }
            }
        }
        if (status == -1) {
            throw new PersistenceException("Update of principal \"" + uniqueID
                    + "\" rejected because the principal is deleted in this transaction.");
        }
        if (status == 1) {
            return true;
        }
        return false;
    }

    /**
     * Appends one update action per affected role that sets lastChangeOfUserAssignmentTimestamp to
     * the current time stamp. A role is affected when it appears as a maintenance databag in the
     * list, or when it is a ROLE parent of a principal that is deleted or whose member attribute
     * changed in any change group, provided that principal's type can have ROLE parents. Roles
     * deleted in this transaction are dropped again. Other UM exceptions are wrapped as
     * PersistenceException.
     */
    private void updateRoleAssignmentTimestamp() throws PersistenceException {
        try {
            int size = actions.size();
            // collect all principals
            IPersistenceCollection rolesToUpdate = new PersistenceCollection();
            IPersistenceCollection deletedPrincipals = new PersistenceCollection();
            for (int i = 0; i < size; i++) {
                ActionWrapper actionWrapper = (ActionWrapper) actions.elementAt(i);
                int action = actionWrapper.getActionType();
                IPrincipalDatabag principalDatabag = actionWrapper.getPrincipalDatabag();

                String uniqueID = principalDatabag.getUniqueID();
                if (uniqueID != null) {
                    // The first ID part is the principal type, used below to look up which parent
                    // types it may have.
                    String type = principalDatabag.getIDParts()[0];
                    if (action == DistributedTransaction.DELETE_ACTION) {
                        deletedPrincipals.add(uniqueID);
                    }
                    boolean memberAttributeModified = false;
                    // Only maintenance databags carry change groups; other databags never count as
                    // having a modified member attribute.
                    if (principalDatabag instanceof IInternalPrincipalDatabagMaint) {
                        memberAttributeModified =
                                (((IInternalPrincipalDatabagMaint) principalDatabag).getValues(
                                        "com.sap.security.core.usermanagement.relation",
                                        "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA) != null
                                        || ((IInternalPrincipalDatabagMaint) principalDatabag).getValues(
                                                "com.sap.security.core.usermanagement.relation",
                                                "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA) != null
                                        || ((IInternalPrincipalDatabagMaint) principalDatabag).getValues(
                                                "com.sap.security.core.usermanagement.relation",
                                                "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA) != null || ((IInternalPrincipalDatabagMaint) principalDatabag)
                                        .getAllAttributes("com.sap.security.core.usermanagement.relation",
                                                IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA).contains(
                                                "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE"));
                        // A role present as a maintenance databag is updated whether or not its
                        // own members changed.
                        if (uniqueID.startsWith("ROLE")) {
                            rolesToUpdate.add(uniqueID);
                        }
                    }
                    try {
                        // The read-only lookup of parents happens only for deletes or member
                        // changes on types that allow ROLE parents; a principal that no longer
                        // exists is traced at debug level and skipped.
                        if ((action == DistributedTransaction.DELETE_ACTION || memberAttributeModified)
                                && PrincipalMetaDataManager.getInstance().getAllPossibleParentTypes(type).contains(
                                        "ROLE")) {
                            IPrincipal p =
                                    ((PrincipalFactory) UMFactory.getPrincipalFactory()).getReadonlyPrincipal(uniqueID,
                                            Util.EMPTY_ATTRIBUTE_LIST);
                            Iterator roles = p.getParents(new String[] { "ROLE" }, true);
                            while (roles.hasNext()) {
                                rolesToUpdate.add(roles.next());
                            }
                        }
                    } catch (NoSuchPrincipalException nspex) {
                        if (mTrace.beDebug()) {
                            mTrace.debugT("updateRoleAssignmentTimestamp", nspex);
                        }
                    }
                }
            }
            
            // Deleted IDs are removed from the set so that no update is queued for a role deleted
            // in the same transaction.
            if (!rolesToUpdate.isEmpty()) {
                // remove all removed roles
                for (Iterator iter = deletedPrincipals.iterator(); iter.hasNext();) {
                    rolesToUpdate.remove(iter.next());
                }
                PrincipalDatabagMaint pdbMaint = null;
                // One time stamp is shared by every affected role of this commit.
                String timeStamp = Util.getTimeStamp();
                IPersistenceCollection value = new PersistenceCollection();
                value.add(timeStamp);
                for (Iterator iter = rolesToUpdate.iterator(); iter.hasNext();) {
                    pdbMaint = new PrincipalDatabagMaint((String) iter.next());
                    pdbMaint.setAttributeMaintValues("com.sap.security.core.usermanagement",
                            "lastChangeOfUserAssignmentTimestamp", value);
                    // New actions are appended after the scanned range, whose size was read before
                    // the loop, so they are not scanned again.
                    createUpdateAction(pdbMaint);
                }
            }
        } catch (UMException umex) {
            if (umex instanceof PersistenceException) {
                throw (PersistenceException) umex;
            }
            throw new PersistenceException(umex);
        }
    }

    /**
     * IDs write-locked by doCommit under lockOwnerID; releaseLocks hands exactly this array back
     * to the lock manager.
     */
    private String[] lockedPrincipals = null;

    /**
     * Iterates through all actions and applies them to the correct data source.
     */
    private void doCommit() throws PersistenceException {
        // Both lock fields are reset first, so releaseLocks releases nothing if this run fails
        // before it takes locks.
        lockedPrincipals = null;
        lockOwnerID = null;
        IMonitor monitor = null;

        String monitorString = "UME:DistributedTransaction:doCommit";
        try {
            if (mTrace.bePath()) {
                mTrace.entering("doCommit");
            }
            if (ConfMonitor.getComponentLevel() == 2) {
                monitor = TaskMonitor.getRequestMonitor(null, monitorString);
                monitor.startComponent(2, monitorString);
            }
            // In runtime mode 1, which the message calls read-only, every commit is rejected
            // before any lock or data source transaction is taken.
            if (getPrincipalFactory().getRuntimeMode() == 1) {
                String errorMessage = "Commit is not available because the persistence manager is in read-only mode!";
                if (mTrace.beInfo()) {
                    mTrace.infoT("doCommit", errorMessage);
                }
                throw new PersistenceException(errorMessage);

            }
            int i = 0;
            int size = actions.size();

            if (monitor != null) {
                monitor.compAction(2, monitorString, "lock principals");
            }
            // ############################################################
            // LOCKING CONCEPT - 1. Prepare Security Audit
            // Each principal which will be touched by this transaction
            // needs to be locked.
            // We need to save the Attribute-Values which were present before
            // this transaction, when security audit is enabled.
            // The access to the old attribute values and the locking of
            // the principals has to be done before the beginTransaction() call on
            // the responsible datasources.

            // Check, if we need to gather all attributes to make security
            // audit possible.
            boolean returnFormerValues = SecurityAudit.logOldAttributeValues();

            IPrincipalDatabag[] formerValues = null;

            ActionWrapper actionWrapper;
            long startTimeStamp;
            long endTimeStamp;

            // Maps a data source ID to the unique IDs whose existence must be checked there, so
            // checks are grouped per data source.
            IPersistenceMap checkExistenceForUpdate = null;

            try {

                // Synchronizes by using write locks.
                // Make sure that concurrent updates/removaloperations do not
                // collide. However read access is possible during commit.
                // #########################################################
                // LOCKING CONCEPT - 2. get Write-Locks
                {
                    IPersistenceCollection principalsToLock = new PersistenceCollection();

                    String uniqueIdOfPrincipal;
                    for (i = 0; i < size; i++) {
                        actionWrapper = (ActionWrapper) actions.elementAt(i);
                        uniqueIdOfPrincipal = actionWrapper.getPrincipalDatabag().getUniqueID();
                        // UPDATE has no break and falls through, so updated and deleted principals
                        // both go into the lock list; added principals are never locked.
                        switch (actionWrapper.getActionType()) {
                            case DistributedTransaction.UPDATE_ACTION:
                                // check if principal exists already within this transaction
                                if (!isPrincipalAddedWithCurrentTransaction(uniqueIdOfPrincipal, i)) {
                                    // try to check whether principal exists in destination datasource
                                    if (actionWrapper.getPrincipalDatabag().isExistenceChecked()) {
                                        // If existence was already checked when the databag was
                                        // read, that answer decides at once; otherwise the check
                                        // is deferred to the grouped lookup below.
                                        if (!actionWrapper.getPrincipalDatabag().exists()) {
                                            throw new PersistenceException("Update of principal \""
                                                    + uniqueIdOfPrincipal
                                                    + "\" rejected because the principal doesn't exist anymore.");
                                        }
                                    } else {
                                        // Updates of principals added earlier in this transaction
                                        // skip the existence check, since they are not stored yet.
                                        if (checkExistenceForUpdate == null) {
                                            checkExistenceForUpdate = new PersistenceMap();
                                        }
                                        String[] idPartsOfPrincipal =
                                                actionWrapper.getPrincipalDatabag().getIDParts();
                                        IPersistenceCollection principalsToCheck =
                                                (IPersistenceCollection) checkExistenceForUpdate
                                                        .get(idPartsOfPrincipal[1]);
                                        if (principalsToCheck == null) {
                                            principalsToCheck = new PersistenceCollection();
                                            checkExistenceForUpdate.put(idPartsOfPrincipal[1], principalsToCheck);
                                        }
                                        principalsToCheck.add(uniqueIdOfPrincipal);
                                    }
                                }
                            case DistributedTransaction.DELETE_ACTION:
                                // The size of this list is limited by transaction size!
                                principalsToLock.add(uniqueIdOfPrincipal);
                                break;
                            default:
                                break;
                        }
                    }
                    if (checkExistenceForUpdate != null && !checkExistenceForUpdate.isEmpty()) {
                        // One scratch databag is reused for every check by resetting its unique
                        // ID.
                        PrincipalDatabag testpdb = new PrincipalDatabag();
                        for (Iterator en = checkExistenceForUpdate.keySet().iterator(); en.hasNext();) {
                            String dsID = (String) en.next();
                            IPersistenceCollection principalsToCheck =
                                    (IPersistenceCollection) checkExistenceForUpdate.get(dsID);
                            if (principalsToCheck != null && !principalsToCheck.isEmpty()) {
                                // Each group is checked on every data source whose ID matches the
                                // key; the first missing principal aborts the commit before any
                                // lock is taken.
                                for (int k = 0; k < mDataSources.length; k++) {
                                    if (getPrincipalFactory().idEqualsId(dsID, mDataSources[k].getId())) {
                                        for (Iterator iter = principalsToCheck.iterator(); iter.hasNext();) {
                                            String principalID = (String) iter.next();
                                            testpdb.setUniqueID(principalID);
                                            startTimeStamp = System.currentTimeMillis();

                                            if (!mDataSources[k].principalDatabagExists(testpdb)) {
                                                endTimeStamp = System.currentTimeMillis();
                                                if (mPerfTracer.isActive()) {
                                                    mPerfTracer.log(
                                                            "({0}ms) principalDatabagExists(IPrincipalDatabag) called on IDataSource \"{1}\" for principal \"{2}\". Result is \"{3}\"",
                                                            new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                                    mDataSources[k].getId(), testpdb, Boolean.FALSE });
                                                }
                                                throw new PersistenceException("Update of principal \"" + principalID
                                                        + "\" rejected because the principal doesn't exist anymore.");
                                            }
                                            endTimeStamp = System.currentTimeMillis();
                                            if (mPerfTracer.isActive()) {
                                                mPerfTracer
                                                        .log(
                                                                "({0}ms) principalDatabagExists(IPrincipalDatabag) called on IDataSource \"{1}\" for principal \"{2}\". Result is \"{3}\"",
                                                                new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                                        mDataSources[k].getId(), testpdb, Boolean.TRUE });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // #########################################################
                    // LOCKING CONCEPT - 1. Prepare Security Audit
                    if (returnFormerValues) {
                        // formerValues is parallel to actions by index; add actions and failed
                        // reads leave null, which later makes the audit omit old values for that
                        // action.
                        formerValues = new IPrincipalDatabag[size];

                        IPrincipalDatabagFactory pdbFactory = getPrincipalFactory();
                        int counter = 0;
                        startTimeStamp = System.currentTimeMillis();

                        for (i = 0; i < size; i++) {
                            try {
                                actionWrapper = (ActionWrapper) actions.elementAt(i);
                                uniqueIdOfPrincipal = actionWrapper.getPrincipalDatabag().getUniqueID();
                                AttributeList attrList;
                                switch (actionWrapper.getActionType()) {
                                    case DistributedTransaction.UPDATE_ACTION:
                                        // Updates read only the modified attributes plus the
                                        // modify date, deletes read every attribute of the
                                        // principal.
                                        attrList =
                                                (((IInternalPrincipalDatabagMaint) actionWrapper.getPrincipalDatabag())
                                                        .getModifiedAttributes());
                                        // PRINCIPAL_MODIFY_DATE possibly not read before
                                        attrList.addAttribute("com.sap.security.core.usermanagement",
                                                "PRINCIPAL_MODIFY_DATE", 1);
                                        formerValues[i] =
                                                pdbFactory.getPrincipalDatabag(uniqueIdOfPrincipal, attrList, true);
                                        counter++;
                                        break;
                                    case DistributedTransaction.DELETE_ACTION:
                                        attrList =
                                                pdbFactory.getAllAttributes(actionWrapper.getPrincipalDatabag());
                                        formerValues[i] =
                                                pdbFactory.getPrincipalDatabag(uniqueIdOfPrincipal, attrList, true);
                                        counter++;
                                        break;
                                    case DistributedTransaction.ADD_ACTION:
                                        // formerValues stays null
                                    default:
                                        break;
                                }
                            } catch (PersistenceException pex) {
                                // A failed read loses only the old values of this one action; the
                                // commit goes on.
                                formerValues[i] = null;
                                if (mTrace.beWarning()) {
                                    mTrace
                                            .warningT("doCommit",
                                                    "Error while reading former principal values for security audit.",
                                                    pex);
                                }
                            }
                        }
                        endTimeStamp = System.currentTimeMillis();
                        if (mPerfTracer.isActive()) {
                            mPerfTracer.log("({0}ms) Read former values for security audit for {1} principals.",
                                    new Object[] { new Long(endTimeStamp - startTimeStamp), new Integer(counter) });
                        }
                    }
                    // #########################################################

                    if (!principalsToLock.isEmpty()) {
                        if (monitor != null) {
                            monitor.compAction(2, monitorString,
                                    "trying to getWriteLocks");
                        }
                        // Locks are taken only when some update or delete exists. The owner ID
                        // returned below is released later by releaseLocks, from afterCompletion
                        // or rollback, not by this method.
                        lockedPrincipals = (String[]) principalsToLock.toArray(new String[principalsToLock.size()]);

                        startTimeStamp = System.currentTimeMillis();
                        lockOwnerID = LockManager.getInstance(".core").getWriteLocks(lockedPrincipals);
                        endTimeStamp = System.currentTimeMillis();
                        if (mPerfTracer.isActive()) {
                            mPerfTracer.log("({0}ms) Got write locks for {1} principals, lock owner is \"{2}\".",
                                    new Object[] { new Long(endTimeStamp - startTimeStamp),
                                            new Integer(lockedPrincipals.length), lockOwnerID });
                        }
                        if (monitor != null) {
                            monitor.compAction(2, monitorString, "getWriteLocks");
                        }
                    }
                }
                if (monitor != null) {
                    monitor.compAction(2, monitorString, "beginTransaction");
                }
                
                // One transaction slot per data source, aligned by index with mDataSources.
                IDataSourceTransaction[] mDataSourceTransactions = new IDataSourceTransaction[mDataSources.length];
                IPersistenceCollection users = new PersistenceCollection();

                // The acting user for CREATED_BY and LAST_MODIFIED_BY is the thread's user, or the
                // system user's unique name when the thread has none.
                String user = InternalUMFactory.getUserThreadAttribute();
                if (user != null) {
                    users.add(user);
                } else {
                    users.add(SystemUser.getInstance().getUniqueName());
                }

                // IDs added so far in this run, passed to cleanupPrincipalDatabag together with
                // the database data sources.
                IPersistenceCollection newlyCreatedPrincipals = null;

                try {
                    // Every data source, including inactive and secondary ones, begins a
                    // transaction here with this object as the distributed transaction.
                    for (int j = 0; j < mDataSourceTransactions.length; j++) {
                        mDataSourceTransactions[j] = mDataSources[j].beginTransaction(this);
                    }
                    for (i = 0; i < size; i++) {
                        actionWrapper = (ActionWrapper) actions.elementAt(i);
                        switch (actionWrapper.getActionType()) {
                        case DistributedTransaction.ADD_ACTION: {
                            IInternalPrincipalDatabag princ = (IInternalPrincipalDatabag) actionWrapper
                                    .getPrincipalDatabag();

                            boolean bound = actionWrapper.isBound();
                            int homeDatasourceNumber = actionWrapper.getHomeDSNumber();
                            // An add action that doBindings could not bind fails the whole commit
                            // here.
                            if (!bound) {
                                // no data source accepted the principal during binding
                                String errorMessage =
                                        "No data source feels responsible for principal. Please check the data source configuration!";
                                throw new PersistenceException(errorMessage);
                            }

                            // check for already existent uniqueIDs. This can be critical
                            // when the uniqueID is already set.
                            String uID = princ.getUniqueID();
                            // Adds with a preset unique ID are checked for duplicates on their
                            // home source and cleaned up first; adds without an ID skip both
                            // steps.
                            if (uID != null) {
                                InternalUMFactory.addModifiedObject(uID);
                                
                                if (newlyCreatedPrincipals == null) {
                                    newlyCreatedPrincipals = new PersistenceCollection();
                                }
                                newlyCreatedPrincipals.add(uID);
                                try {
                                    // The existence check is skipped only for user accounts whose
                                    // home source is an R3Persistence or LDAPPersistence; every
                                    // other add throws DuplicateKeyException when the ID already
                                    // exists there.
                                    if (!uID.startsWith("UACC")
                                            || !((mDataSources[homeDatasourceNumber] 
                                                       instanceof R3Persistence) ||
                                                 (mDataSources[homeDatasourceNumber]
                                                   instanceof LDAPPersistence))) {
                                    	
                                        // existence check is skipped for user accounts on R3 and LDAP data sources
                                        startTimeStamp = System.currentTimeMillis();
                                        if (mDataSources[homeDatasourceNumber].principalDatabagExists(princ)) {
                                            endTimeStamp = System.currentTimeMillis();
                                            if (mPerfTracer.isActive()) {
                                                mPerfTracer
                                                        .log(
                                                                "({0}ms) principalDatabagExists(IPrincipalDatabag) called on IDataSource \"{1}\" for principal \"{2}\". Result is \"{3}\"",
                                                                new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                                        mDataSources[homeDatasourceNumber].getId(),
                                                                        princ, Boolean.TRUE });
                                            }
                                            throw new DuplicateKeyException("Principal \"" + uID
                                                    + "\" already exists.");
                                        }
                                        endTimeStamp = System.currentTimeMillis();
                                        if (mPerfTracer.isActive()) {
                                            mPerfTracer
                                                    .log(
                                                            "({0}ms) principalDatabagExists(IPrincipalDatabag) called on IDataSource \"{1}\" for principal \"{2}\". Result is \"{3}\"",
                                                            new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                                    mDataSources[homeDatasourceNumber].getId(), princ,
                                                                    Boolean.FALSE });
                                        }
                                    }

                                    // Cleanup runs only once AnonymousUser is initialized; a
                                    // duplicate is rethrown, while any other cleanup failure is
                                    // traced at debug level and ignored.
                                    if (AnonymousUser.isInitialized()) {
                                        startTimeStamp = System.currentTimeMillis();
                                        PrincipalDatabagFactory.getInstance().cleanupPrincipalDatabag(uID,
                                                mDatabaseDataSources, newlyCreatedPrincipals, this);
                                        endTimeStamp = System.currentTimeMillis();
                                        if (mPerfTracer.isActive()) {
                                            mPerfTracer.log("({0}ms) Cleanup called for principal \"{1}\".",
                                                    new Object[] { new Long(endTimeStamp - startTimeStamp), uID });
                                        }
                                    }
                                } catch (DuplicateKeyException dkex) {
                                    throw dkex;
                                } catch (Exception e) {
                                    if (mTrace.beDebug()) {
                                        mTrace.debugT("doCommit", "Error during cleanup of uniqueID \"" + uID + "\"",
                                                e);
                                    }
                                }
                            }

                            // Set the creation date, if the attribute is modifiable.
                            if (getPrincipalFactory().isPrincipalDatabagAttributeModifiable(princ,
                                    "com.sap.security.core.usermanagement",
                                    "PRINCIPAL_CREATION_DATE")) {
                                // The creation date and creator are stamped only where the
                                // attribute is modifiable for this principal.
                                IPersistenceCollection dates = new PersistenceCollection();
                                dates.add(Util.getTimeStamp());
                                princ.setAttributeValues("com.sap.security.core.usermanagement",
                                        "PRINCIPAL_CREATION_DATE", dates);
                            }
                            // Set the created-by attribute.
                            if (getPrincipalFactory().isPrincipalDatabagAttributeModifiable(princ,
                                    "com.sap.security.core.usermanagement", "CREATED_BY")) {
                                princ.setAttributeValues("com.sap.security.core.usermanagement",
                                        "CREATED_BY", users);
                            }

                            // create for each datasource the responsible part of the ADD
                            // action.

                            PrincipalDatabag[] notHomePrincipal =
                                    new PrincipalDatabag[mDataSourceTransactions.length];
                            // Every attribute must be modifiable, except the type attribute and
                            // oldpassword in the core namespace, which always pass. Attributes the
                            // home source does not take are copied into one extra databag for each
                            // other writable source that takes them; the home source still
                            // receives the full databag.
                            for (Iterator en1 = princ.getAllNameSpaces().iterator(); en1.hasNext();) {
                                String nameSpace = (String) en1.next();
                                for (Iterator en2 = princ.getAllAttributes(nameSpace).iterator(); en2.hasNext();) {
                                    String attributeName = (String) en2.next();
                                    // check on modification rights
                                    if (((attributeName.equals("PRINCIPAL_TYPE_ATTRIBUTE") || attributeName
                                            .equals("oldpassword")) && nameSpace
                                            .equals("com.sap.security.core.usermanagement")) || getPrincipalFactory()
                                            .isPrincipalDatabagAttributeModifiable(princ, nameSpace, attributeName)) {

                                        // attributes the home datasource does not take are passed to
                                        // the other responsible datasources
                                        if (!((DataSourceBaseImplementation) mDataSources[homeDatasourceNumber])
                                                .feelsResponsible(princ.getUniqueID(), nameSpace, attributeName)) {
                                            for (int l = 0; l < mDataSourceTransactions.length; l++) {
                                                // no need to bother readonly datasources
                                                if ((l != homeDatasourceNumber) && !mDataSources[l].isReadonly()
                                                        && ((DataSourceBaseImplementation) mDataSources[l])
                                                                .feelsResponsible(princ.getUniqueID(), nameSpace,
                                                                        attributeName)) {
                                                    IPersistenceCollection values =
                                                            princ.getValues(nameSpace, attributeName);
                                                    for (Iterator iter = values.iterator(); iter.hasNext();) {
                                                        if (notHomePrincipal[l] == null) {
                                                            notHomePrincipal[l] =
                                                                    new PrincipalDatabag(princ.getUniqueID());
                                                        }
                                                        notHomePrincipal[l].addAttributeValue(nameSpace,
                                                                attributeName, iter.next());
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        mTrace.infoT("doCommit",
                                                "Attribute \"{0}\" on namespace \"{1}\" of principal \"{2}\" is not modifiable.",
                                                new Object[] { attributeName, nameSpace, princ.getUniqueID() });
                                        // A non-modifiable attribute is removed from the databag
                                        // before the exception aborts the commit.
                                        princ.deleteAttributeValues(nameSpace, attributeName);
                                        throw new PersistenceException("Attribute \"" + attributeName
                                                + "\" on namespace \"" + nameSpace + "\" of principal \""
                                                + princ.getUniqueID() + "\" is not modifiable.");
                                    }
                                }
                            }

                            // Both branches write the same data; the else branch, taken when
                            // performance monitoring or a request monitor is on, also records
                            // create times per data source index and reports them to the monitor.
                            if (!mMonitorPerformance && monitor == null) {
                                for (int j = 0; j < mDataSourceTransactions.length; j++) {
                                    // The home and extra databags are written only to active
                                    // primary sources; inactive sources are skipped without an
                                    // error.
                                    if (j == homeDatasourceNumber) {
                                        // INFO: ignore datasources which are set inactive
                                        if (mDataSources[j].isActive() && mDataSources[j].isPrimary()) {
                                            startTimeStamp = System.currentTimeMillis();
                                            mDataSourceTransactions[j].createPrincipalDatabag(princ);
                                            endTimeStamp = System.currentTimeMillis();
                                            if (mPerfTracer.isActive()) {
                                                mPerfTracer
                                                        .log(
                                                                "({0}ms) createPrincipalDatabag(IInternalPrincipalDatabag) called on IDataSourceTransaction of IDataSource \"{1}\" with principal \"{2}\".",
                                                                new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                                        mDataSources[j].getId(), princ });
                                            }
                                        }
                                    } else if (notHomePrincipal[j] != null) {
                                        // INFO: ignore datasources which are set inactive
                                        if (mDataSources[j].isActive() && mDataSources[j].isPrimary()) {
                                            startTimeStamp = System.currentTimeMillis();
                                            mDataSourceTransactions[j].createPrincipalDatabag(notHomePrincipal[j]);
                                            endTimeStamp = System.currentTimeMillis();
                                            if (mPerfTracer.isActive()) {
                                                mPerfTracer
                                                        .log(
                                                                "({0}ms) createPrincipalDatabag(IInternalPrincipalDatabag) called on IDataSourceTransaction of IDataSource \"{1}\" with principal \"{2}\".",
                                                                new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                                        mDataSources[j].getId(), notHomePrincipal[j] });
                                            }
                                        }
                                    }

                                    // handle secondary data sources
                                    if (!mDataSources[j].isPrimary()) {
                                        // for each secondary data source make own PrincipalDatabag instance
                                        IInternalPrincipalDatabag p = getConfigCompliantPrincipalDatabag(princ, mDataSources[j]);
                                        // Secondary sources get their own databag, filtered to the
                                        // attributes they take, whether active or not; null means
                                        // no attribute applies and no create call is made.
                                        if (p != null) {
                                            mDataSourceTransactions[j].createPrincipalDatabag(p);
                                        }
                                    }
                                }
                            } else {
                                // Monitor is active --> printout creationTime
                                for (int j = 0; j < mDataSourceTransactions.length; j++) {
                                    if (j == homeDatasourceNumber) {
                                        // INFO: ignore datasources which are set inactive
                                        if (mDataSources[j].isActive() && mDataSources[j].isPrimary()) {
                                            startTimeStamp = System.currentTimeMillis();
                                            mDataSourceTransactions[j].createPrincipalDatabag(princ);
                                            endTimeStamp = System.currentTimeMillis();
                                            if (mPerfTracer.isActive()) {
                                                mPerfTracer
                                                        .log(
                                                                "({0}ms) createPrincipalDatabag(IInternalPrincipalDatabag) called on IDataSourceTransaction of IDataSource \"{1}\" with principal \"{2}\".",
                                                                new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                                        mDataSources[j].getId(), princ });
                                            }

                                            // Creation times are accumulated in the factory under
                                            // the data source index, separately for each source.
                                            getPrincipalFactory().addCreateTime(endTimeStamp - startTimeStamp, j);
                                            if (monitor != null) {
                                                StringBuffer buf =
                                                        new StringBuffer("HomeDataSource").append(j).append(
                                                                " creationTime: ").append(
                                                                (endTimeStamp - startTimeStamp));
                                                monitor.compAction(2, monitorString,
                                                        buf.toString());
                                            }
                                        }
                                    } else if (notHomePrincipal[j] != null) {
                                        // INFO: ignore datasources which are set inactive
                                        if (mDataSources[j].isActive() && mDataSources[j].isPrimary()) {
                                            startTimeStamp = System.currentTimeMillis();
                                            mDataSourceTransactions[j].createPrincipalDatabag(notHomePrincipal[j]);
                                            endTimeStamp = System.currentTimeMillis();
                                            if (mPerfTracer.isActive()) {
                                                mPerfTracer
                                                        .log(
                                                                "({0}ms) createPrincipalDatabag(IInternalPrincipalDatabag) called on IDataSourceTransaction of IDataSource \"{1}\" with principal \"{2}\".",
                                                                new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                                        mDataSources[j].getId(), notHomePrincipal[j] });
                                            }

                                            getPrincipalFactory().addCreateTime(endTimeStamp - startTimeStamp, j);
                                            if (monitor != null) {
                                                StringBuffer buf =
                                                        new StringBuffer("DataSource").append(j).append(
                                                                " creationTime: ").append(
                                                                (endTimeStamp - startTimeStamp));
                                                monitor.compAction(2, monitorString,
                                                        buf.toString());
                                            }
                                        }
                                    }

                                    // handle secondary data sources
                                    if (!mDataSources[j].isPrimary()) {
                                        // for each secondary data source make own PrincipalDatabag instance
                                        IInternalPrincipalDatabag p = getConfigCompliantPrincipalDatabag(princ, mDataSources[j]);
                                        if (p != null) {
                                            mDataSourceTransactions[j].createPrincipalDatabag(p);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case DistributedTransaction.UPDATE_ACTION: {
                            // transmit complete PrincipalDatabag to
                            // responsible
                            // datasource
                            IInternalPrincipalDatabagMaint princMaint =
                                    (IInternalPrincipalDatabagMaint) actionWrapper.getPrincipalDatabag();
                            String uniqueID = princMaint.getUniqueID();
                            // Updates need a unique ID, and the tenant checks below then run on
                            // both the ID and the databag before anything is written.
                            if (uniqueID == null) {
                                throw new PersistenceException("Cannot modify principal if unique id is null.");
                            }
                            InternalUMFactory.addModifiedObject(uniqueID);

                            // check access across tenant borders for the unique id and for the databag
                            getPrincipalFactory().checkAccessByTenant(uniqueID, null);
                            getPrincipalFactory().checkAccessByTenant(princMaint, null);

                            // The modify date and last modifier are stamped only where the
                            // attribute is modifiable for this principal.
                            if (getPrincipalFactory().isPrincipalDatabagAttributeModifiable(princMaint,
                                    "com.sap.security.core.usermanagement", "PRINCIPAL_MODIFY_DATE")) {
                                IPersistenceCollection date = new PersistenceCollection();
                                date.add(Util.getTimeStamp());
                                princMaint.setAttributeMaintValues("com.sap.security.core.usermanagement",
                                        "PRINCIPAL_MODIFY_DATE", date);
                            }
                            if (getPrincipalFactory().isPrincipalDatabagAttributeModifiable(princMaint,
                                    "com.sap.security.core.usermanagement", "LAST_MODIFIED_BY")) {
                                princMaint.setAttributeMaintValues("com.sap.security.core.usermanagement",
                                        "LAST_MODIFIED_BY", users);
                            }

                            // Unlike adds, updates find their home source from the ID parts, not
                            // from binding.
                            int homeDatasourceNum = getHomeDatasourceNumber(princMaint);
                            String uniqueId = princMaint.getUniqueID();
                            // each datasource gets something to do...
                            IPrincipalDatabagMaint[] p =
                                    new PrincipalDatabagMaint[mDataSourceTransactions.length];

                            IPersistenceCollection addValues = null;
                            IPersistenceCollection removeValues = null;
                            // These flags decide whether the home source and the other sources
                            // receive an update call at all.
                            boolean somethingForNotHomeDSFound = false;
                            boolean somethingForHomeDSFound = false;
                            // Traversing all the data in all four groups checks the
                            // modification rights of every touched attribute.
                            for (Iterator en = princMaint
                                    .getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA).iterator(); en.hasNext();) {
                                // Each of the four change groups applies the same modifiability
                                // rule as adds, so a non-modifiable attribute in any group aborts
                                // the commit; then home responsibility is tested per attribute.
                                String nameSp = (String) en.next();
                                for (Iterator innerEn = princMaint
                                        .getAllAttributes(nameSp, IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA).iterator(); innerEn
                                        .hasNext();) {
                                    String attributeN = (String) innerEn.next();
                                    if (!(((attributeN.equals("PRINCIPAL_TYPE_ATTRIBUTE") || attributeN
                                            .equals("oldpassword")) && nameSp
                                            .equals("com.sap.security.core.usermanagement")) || getPrincipalFactory()
                                            .isPrincipalDatabagAttributeModifiable(princMaint, nameSp, attributeN))) {
                                        mTrace.infoT("doCommit",
                                                "Attribute \"{0}\" on namespace \"{1}\" of principal \"{2}\" is not modifiable.",
                                                new Object[] { attributeN, nameSp, uniqueID });
                                        princMaint.deleteAttributeValues(nameSp, attributeN);
                                        throw new PersistenceException("Attribute \"" + attributeN
                                                + "\" on namespace \"" + nameSp + "\" of principal \"" + uniqueID
                                                + "\" is not modifiable.");
                                    }

                                    if (((DataSourceBaseImplementation) mDataSources[homeDatasourceNum])
                                            .feelsResponsible(uniqueId, nameSp, attributeN)) {
                                        somethingForHomeDSFound = true;
                                    } else {
                                        somethingForNotHomeDSFound = true;

                                        for (int l = 0; l < mDataSourceTransactions.length; l++) {
                                            // no need to bother readonly datasources
                                            if ((l != homeDatasourceNum) && !mDataSources[l].isReadonly()
                                                    && ((DataSourceBaseImplementation) mDataSources[l])
                                                            .feelsResponsible(uniqueId, nameSp, attributeN)) {
                                                // Set values are copied whole to every other
                                                // responsible writable source rather than split into
                                                // added and removed values.
                                                if (p[l] == null) {
                                                    p[l] = new PrincipalDatabagMaint(uniqueID);
                                                }

                                                // do not separate the attribute into added and
                                                // deleted values
                                                p[l].setAttributeMaintValues(nameSp, attributeN, princMaint
                                                        .getValues(nameSp, attributeN, IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA));
                                            }
                                        }
                                    }
                                }
                            }
                            // deleted attributes
                            for (Iterator en = princMaint.getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA)
                                    .iterator(); en.hasNext();) {
                                String nameSp = (String) en.next();
                                for (Iterator innerEn = princMaint
                                        .getAllAttributes(nameSp, IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA).iterator(); innerEn
                                        .hasNext();) {
                                    String attributeN = (String) innerEn.next();
                                    if (!(((attributeN.equals("PRINCIPAL_TYPE_ATTRIBUTE") || attributeN
                                            .equals("oldpassword")) && nameSp
                                            .equals("com.sap.security.core.usermanagement")) || getPrincipalFactory()
                                            .isPrincipalDatabagAttributeModifiable(princMaint, nameSp, attributeN))) {
                                        mTrace.infoT("doCommit",
                                                "Attribute \"{0}\" on namespace \"{1}\" of principal \"{2}\" is not modifiable.",
                                                new Object[] { attributeN, nameSp, uniqueID });
                                        princMaint.deleteAttributeValues(nameSp, attributeN);
                                        throw new PersistenceException("Attribute \"" + attributeN
                                                + "\" on namespace \"" + nameSp + "\" of principal \"" + uniqueID
                                                + "\" is not modifiable.");
                                    }

                                    if (((DataSourceBaseImplementation) mDataSources[homeDatasourceNum])
                                            .feelsResponsible(uniqueId, nameSp, attributeN)) {
                                        somethingForHomeDSFound = true;
                                    } else {
                                        somethingForNotHomeDSFound = true;

                                        for (int l = 0; l < mDataSourceTransactions.length; l++) {
                                            // no need to bother readonly datasources
                                            if ((l != homeDatasourceNum) && !mDataSources[l].isReadonly()
                                                    && ((DataSourceBaseImplementation) mDataSources[l])
                                                            .feelsResponsible(uniqueId, nameSp, attributeN)) {
                                                if (p[l] == null) {
                                                    p[l] = new PrincipalDatabagMaint(uniqueID);
                                                }
                                                // Deleted attributes are passed on as
                                                // whole-attribute deletions, without values.
                                                p[l].deleteAttributeMaintValues(nameSp, attributeN);
                                            }
                                        }
                                    }
                                }
                            }
                            // added values
                            for (Iterator en = princMaint.getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA)
                                    .iterator(); en.hasNext();) {
                                String nameSp = (String) en.next();
                                for (Iterator innerEn = princMaint
                                        .getAllAttributes(nameSp, IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA).iterator(); innerEn
                                        .hasNext();) {
                                    String attributeN = (String) innerEn.next();
                                    if (!(((attributeN.equals("PRINCIPAL_TYPE_ATTRIBUTE") || attributeN
                                            .equals("oldpassword")) && nameSp
                                            .equals("com.sap.security.core.usermanagement")) || getPrincipalFactory()
                                            .isPrincipalDatabagAttributeModifiable(princMaint, nameSp, attributeN))) {
                                        mTrace.infoT("doCommit",
                                                "Attribute \"{0}\" on namespace \"{1}\" of principal \"{2}\" is not modifiable.",
                                                new Object[] { attributeN, nameSp, uniqueID });
                                        princMaint.deleteAttributeValues(nameSp, attributeN);
                                        throw new PersistenceException("Attribute \"" + attributeN
                                                + "\" on namespace \"" + nameSp + "\" of principal \"" + uniqueID
                                                + "\" is not modifiable.");
                                    }

                                    if (((DataSourceBaseImplementation) mDataSources[homeDatasourceNum])
                                            .feelsResponsible(uniqueId, nameSp, attributeN)) {
                                        somethingForHomeDSFound = true;
                                    } else {
                                        // For added and removed values the not-home flag is set
                                        // only once a value is actually copied, whereas the set
                                        // and delete groups set it as soon as the home source
                                        // declines the attribute.
                                        for (int l = 0; l < mDataSourceTransactions.length; l++) {
                                            // no need to bother readonly datasources
                                            if ((l != homeDatasourceNum) && !mDataSources[l].isReadonly()
                                                    && ((DataSourceBaseImplementation) mDataSources[l])
                                                            .feelsResponsible(uniqueId, nameSp, attributeN)) {
                                                addValues =
                                                        princMaint.getValues(nameSp, attributeN, IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA);
                                                if (addValues != null) {
                                                    for (Iterator iter = addValues.iterator(); iter.hasNext();) {
                                                        if (p[l] == null) {
                                                            p[l] = new PrincipalDatabagMaint(uniqueID);
                                                        }
                                                        somethingForNotHomeDSFound = true;

                                                        p[l].addAttributeMaintValue(nameSp, attributeN,
                                                                iter.next());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // removed values
                            for (Iterator en = princMaint.getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA)
                                    .iterator(); en.hasNext();) {
                                String nameSp = (String) en.next();
                                for (Iterator innerEn = princMaint
                                        .getAllAttributes(nameSp, IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA).iterator(); innerEn
                                        .hasNext();) {
                                    String attributeN = (String) innerEn.next();
                                    if (!(((attributeN.equals("PRINCIPAL_TYPE_ATTRIBUTE") || attributeN
                                            .equals("oldpassword")) && nameSp
                                            .equals("com.sap.security.core.usermanagement")) || getPrincipalFactory()
                                            .isPrincipalDatabagAttributeModifiable(princMaint, nameSp, attributeN))) {
                                        mTrace.infoT("doCommit",
                                                "Attribute \"{0}\" on namespace \"{1}\" of principal \"{2}\" is not modifiable.",
                                                new Object[] { attributeN, nameSp, uniqueID });
                                        princMaint.deleteAttributeValues(nameSp, attributeN);
                                        throw new PersistenceException("Attribute \"" + attributeN
                                                + "\" on namespace \"" + nameSp + "\" of principal \"" + uniqueID
                                                + "\" is not modifiable.");
                                    }

                                    if (((DataSourceBaseImplementation) mDataSources[homeDatasourceNum])
                                            .feelsResponsible(uniqueId, nameSp, attributeN)) {
                                        somethingForHomeDSFound = true;
                                    } else {
                                        removeValues =
                                                princMaint.getValues(nameSp, attributeN, IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA);
                                        if (removeValues != null) {
                                            for (int l = 0; l < mDataSourceTransactions.length; l++) {
                                                // no need to bother readonly datasources
                                                if ((l != homeDatasourceNum) && !mDataSources[l].isReadonly()
                                                        && ((DataSourceBaseImplementation) mDataSources[l])
                                                                .feelsResponsible(uniqueId, nameSp, attributeN)) {
                                                    for (Iterator iter = removeValues.iterator(); iter.hasNext();) {
                                                        if (p[l] == null) {
                                                            p[l] = new PrincipalDatabagMaint(uniqueID);
                                                        }
                                                        somethingForNotHomeDSFound = true;

                                                        p[l].removeAttributeMaintValue(nameSp, attributeN,
                                                                iter.next());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }                                
                            }

                            // Both branches send the same updates; the else branch also records
                            // update times per data source index and reports them to the monitor.
                            if (!mMonitorPerformance && monitor == null) {
                                for (int j = 0; j < mDataSourceTransactions.length; j++) {
                                    // The home source gets the whole maintenance databag if any
                                    // touched attribute belongs to it; every other source gets
                                    // only its own extra databag, and only if it is writable,
                                    // active and primary.
                                    if (j == homeDatasourceNum) {
                                        // INFO: ignore datasources which are set inactive
                                        if (somethingForHomeDSFound && mDataSources[j].isActive()
                                                && mDataSources[j].isPrimary()) {
                                            startTimeStamp = System.currentTimeMillis();
                                            mDataSourceTransactions[j].updatePrincipalDatabag(princMaint);
                                            endTimeStamp = System.currentTimeMillis();
                                            if (mPerfTracer.isActive()) {
                                                mPerfTracer
                                                        .log(
                                                                "({0}ms) updatePrincipalDatabag(IInternalPrincipalDatabagMaint) called on IDataSourceTransaction of IDataSource \"{1}\" with principal \"{2}\".",
                                                                new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                                        mDataSources[j].getId(), princMaint });
                                            }
                                        }
                                    } else {
                                        // INFO: ignore datasources which are set inactive
                                        if (somethingForNotHomeDSFound && p[j] != null && !mDataSources[j].isReadonly()
                                                && mDataSources[j].isActive() && mDataSources[j].isPrimary()) {
                                            startTimeStamp = System.currentTimeMillis();
                                            mDataSourceTransactions[j].updatePrincipalDatabag((IInternalPrincipalDatabagMaint) p[j]);
                                            endTimeStamp = System.currentTimeMillis();
                                            if (mPerfTracer.isActive()) {
                                                mPerfTracer
                                                        .log(
                                                                "({0}ms) updatePrincipalDatabag(IInternalPrincipalDatabagMaint) called on IDataSourceTransaction of IDataSource \"{1}\" with principal \"{2}\".",
                                                                new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                                        mDataSources[j].getId(), p[j] });
                                            }
                                        }
                                    }

                                    // handle secondary data sources
                                    if (!mDataSources[j].isPrimary()) {
                                        // for each secondary data source make own IPrincipalDatabagMaint instance
                                        IInternalPrincipalDatabagMaint pm = (IInternalPrincipalDatabagMaint) getConfigCompliantPrincipalDatabag(princMaint, mDataSources[j]);
                                        // A null result means no changed attribute is taken by
                                        // this secondary source, so no update call is made for it.
                                        if (pm != null) {
                                            mDataSourceTransactions[j].updatePrincipalDatabag(pm);
                                        }
                                    }

                                }
                            } else {
                                for (int j = 0; j < mDataSourceTransactions.length; j++) {
                                    if (j == homeDatasourceNum) {
                                        // INFO: ignore datasources which are set inactive
                                        if (somethingForHomeDSFound && mDataSources[j].isActive()
                                                && mDataSources[j].isPrimary()) {
                                            startTimeStamp = System.currentTimeMillis();
                                            mDataSourceTransactions[j].updatePrincipalDatabag(princMaint);
                                            endTimeStamp = System.currentTimeMillis();
                                            if (mPerfTracer.isActive()) {
                                                mPerfTracer
                                                        .log(
                                                                "({0}ms) updatePrincipalDatabag(IInternalPrincipalDatabagMaint) called on IDataSourceTransaction of IDataSource \"{1}\" with principal \"{2}\".",
                                                                new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                                        mDataSources[j].getId(), princMaint });
                                            }

                                            // Update times are accumulated per data source index
                                            // in the factory.
                                            getPrincipalFactory().addUpdateTime(endTimeStamp - startTimeStamp, j);
                                            if (monitor != null) {
                                                StringBuffer buf =
                                                        new StringBuffer("HomeDataSource").append(j).append(
                                                                " updateTime: ").append(
                                                                (endTimeStamp - startTimeStamp));
                                                monitor.compAction(2, monitorString,
                                                        buf.toString());
                                            }
                                        }
                                    } else {
                                        // INFO: ignore datasources which are set inactive
                                        if (somethingForNotHomeDSFound && p[j] != null && !mDataSources[j].isReadonly()
                                                && mDataSources[j].isActive() && mDataSources[j].isPrimary()) {
                                            startTimeStamp = System.currentTimeMillis();
                                            mDataSourceTransactions[j].updatePrincipalDatabag((IInternalPrincipalDatabagMaint) p[j]);
                                            endTimeStamp = System.currentTimeMillis();
                                            if (mPerfTracer.isActive()) {
                                                mPerfTracer
                                                        .log(
                                                                "({0}ms) updatePrincipalDatabag(IInternalPrincipalDatabagMaint) called on IDataSourceTransaction of IDataSource \"{1}\" with principal \"{2}\".",
                                                                new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                                        mDataSources[j].getId(), p[j] });
                                            }

                                            getPrincipalFactory().addUpdateTime(endTimeStamp - startTimeStamp, j);
                                            if (monitor != null) {
                                                StringBuffer buf =
                                                        new StringBuffer("DataSource").append(j).append(
                                                                " updateTime: ").append(
                                                                (endTimeStamp - startTimeStamp));
                                                monitor.compAction(2, monitorString,
                                                        buf.toString());
                                            }
                                        }
                                    }

                                    // handle secondary data sources
                                    if (!mDataSources[j].isPrimary()) {
                                        // for each secondary data source make own IPrincipalDatabagMaint instance
                                        IInternalPrincipalDatabagMaint pm = (IInternalPrincipalDatabagMaint) getConfigCompliantPrincipalDatabag(princMaint, mDataSources[j]);
                                        if (pm != null) {
                                            mDataSourceTransactions[j].updatePrincipalDatabag(pm);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case DistributedTransaction.DELETE_ACTION: {
                            String pid = actionWrapper.getPrincipalDatabag().getUniqueID();
                            // Deletability is checked before the guest checks; a principal the
                            // factory reports as not deletable aborts the commit.
                            if (!getPrincipalFactory().isPrincipalDatabagDeletable(pid)) {
                                throw new PersistenceException("Principal \""
                                        + actionWrapper.getPrincipalDatabag().getUniqueID() + "\" is not deleteable.");
                            }
                            if (pid != null) {
                                InternalUMFactory.addModifiedObject(pid);
                                
                                // check access across tenant borders for the unique id and for the databag
                                getPrincipalFactory().checkAccessByTenant(pid, null);
                                getPrincipalFactory().checkAccessByTenant(actionWrapper.getPrincipalDatabag(), null);
                                
                                // Anonymous users and user accounts cannot be deleted.
                                try {
                                    // The guest user and guest user account known to AnonymousUser
                                    // cannot be deleted; UM exceptions from these checks are
                                    // wrapped as PersistenceException.
                                    if (pid.startsWith("USER")) {
                                        if (AnonymousUser.getInstance().isAnonymousUserUniqueId(pid)) {
                                            throw new PersistenceException("Guest user \"" + pid
                                                    + "\" cannot be deleted.");
                                        }
                                    } else if (pid.startsWith("UACC")) {
                                        if (AnonymousUser.getInstance().isAnonymousUserAccountUniqueId(pid)) {
                                            throw new PersistenceException("Guest user account \"" + pid
                                                    + "\" cannot be deleted.");
                                        }
                                    }
                                } catch (UMException umex) {
                                    throw new PersistenceException(umex);
                                }
                            }
                            // delete on the home datasource and on all writable primary datasources
                            int homeDatasourceNumb =
                                    getHomeDatasourceNumber((IInternalPrincipalDatabag) actionWrapper
                                            .getPrincipalDatabag());
                            if (!mMonitorPerformance && monitor == null) {
                                // Deletes go to every active primary source that is writable, and
                                // to the home source even when it is read-only.
                                for (int j = 0; j < mDataSourceTransactions.length; j++) {
                                    // INFO: ignore datasources which are set inactive
                                    if ((!mDataSources[j].isReadonly() || (j == homeDatasourceNumb))
                                            && mDataSources[j].isActive() && mDataSources[j].isPrimary()) {
                                        startTimeStamp = System.currentTimeMillis();
                                        mDataSourceTransactions[j].deletePrincipalDatabag(actionWrapper
                                                .getPrincipalDatabag());
                                        endTimeStamp = System.currentTimeMillis();
                                        if (mPerfTracer.isActive()) {
                                            mPerfTracer
                                                    .log(
                                                            "({0}ms) deletePrincipalDatabag(IPrincipalDatabag) called on IDataSourceTransaction of IDataSource \"{1}\" with principal \"{2}\".",
                                                            new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                                    mDataSources[j].getId(),
                                                                    actionWrapper.getPrincipalDatabag() });
                                        }
                                    }

                                    // handle secondary data sources
                                    if (!mDataSources[j].isPrimary()) {
                                        // for each secondary data source make own IInternalPrincipalDatabag instance
                                        IInternalPrincipalDatabag p = getConfigCompliantPrincipalDatabag((IInternalPrincipalDatabag) actionWrapper.getPrincipalDatabag(), mDataSources[j]);
                                        if (p != null) {
                                            // Secondary sources receive a filtered databag for the
                                            // delete, or no call when none of their attributes
                                            // apply.
                                            mDataSourceTransactions[j].deletePrincipalDatabag(p);
                                        }
                                    }
                                }
                            } else {
                                for (int j = 0; j < mDataSourceTransactions.length; j++) {
                                    // INFO: ignore datasources which are set inactive
                                    if ((!mDataSources[j].isReadonly() || (j == homeDatasourceNumb))
                                            && mDataSources[j].isActive() && mDataSources[j].isPrimary()) {
                                        startTimeStamp = System.currentTimeMillis();
                                        mDataSourceTransactions[j].deletePrincipalDatabag(actionWrapper
                                                .getPrincipalDatabag());
                                        endTimeStamp = System.currentTimeMillis();
                                        if (mPerfTracer.isActive()) {
                                            mPerfTracer
                                                    .log(
                                                            "({0}ms) deletePrincipalDatabag(IPrincipalDatabag) called on IDataSourceTransaction of IDataSource \"{1}\" with principal \"{2}\".",
                                                            new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                                    mDataSources[j].getId(),
                                                                    actionWrapper.getPrincipalDatabag() });
                                        }

                                        getPrincipalFactory().addDeleteTime(endTimeStamp - startTimeStamp, j);
                                        if (monitor != null) {
                                            StringBuffer buf =
                                                    new StringBuffer("DataSource").append(j).append(" deleteTime: ")
                                                            .append((endTimeStamp - startTimeStamp));
                                            monitor.compAction(2, monitorString, buf
                                                    .toString());
                                        }
                                    }

                                    if (!mDataSources[j].isPrimary()) {
                                        // for each secondary data source make own IInternalPrincipalDatabag instance
                                        IInternalPrincipalDatabag p = getConfigCompliantPrincipalDatabag((IInternalPrincipalDatabag) actionWrapper.getPrincipalDatabag(), mDataSources[j]);
                                        if (p != null) {
                                            mDataSourceTransactions[j].deletePrincipalDatabag(p);
                                        }
                                    }
                                }
                            }
                            // Deleting a principal whose ID starts with ROOT also clears the local
                            // metadata cache.
                            if (pid.startsWith("ROOT")) {
                                // Clear the local meta data cache for ROOT
                                PrincipalFactory.invalidateMetaDataCache();
                            }
                            break;
                        }

                        default:
                            // Reached only for action codes outside the three constants.
                            String errorMessage = "Unsupported action in Distributed Transaction!";
                            throw new PersistenceException(errorMessage);
                        }
                    }
                } catch (PersistenceException pex) {
                    // Any PersistenceException while writing rolls back every opened data source
                    // transaction, tracing rollback failures, and then rethrows the original
                    // error; locks stay held until afterCompletion or rollback.
                    if (mPerfTracer.isActive()) {
                        mPerfTracer.log("Exception occurred during commit of IDistributedTransaction.", null, pex);
                    }
                    for (int j = 0; j < mDataSourceTransactions.length; j++) {
                        try {
                            startTimeStamp = System.currentTimeMillis();
                            mDataSourceTransactions[j].rollback();
                            endTimeStamp = System.currentTimeMillis();
                            if (mPerfTracer.isActive()) {
                                mPerfTracer.log("({0}ms) rollback() called on IDataSourceTransaction of IDataSource \"{1}\".",
                                        new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                mDataSources[j].getId() });
                            }
                        } catch (PersistenceException pex2) {
                            if (mPerfTracer.isActive()) {
                                mPerfTracer
                                        .log(
                                                "Exception occurred during rollback of IDataSourceTransaction of IDataSource \"{0}\".",
                                                new Object[] { mDataSources[j].getId() }, pex2);
                            }
                            if (mTrace.beWarning()) {
                                mTrace.warningT("doCommit", "Rollback because of exception during commit failed.",
                                        pex2);
                            }
                        }
                    }
                    throw pex;
                }

                // committed[j] becomes true only after commit returned for source j; the finally
                // block rolls back every other slot, including inactive sources that are never
                // committed.
                boolean[] committed = new boolean[mDataSourceTransactions.length];
                int j;
                try {
                    // Data sources are committed one after another in array order; when one commit
                    // throws, the later ones are not committed but rolled back in the finally
                    // block, while the earlier ones stay committed.
                    if (!mMonitorPerformance && monitor == null) {
                        for (j = 0; j < mDataSourceTransactions.length; j++) {
                            // ignore datasources which are set inactive
                            if (mDataSources[j].isActive()) {
                                committed[j] = false;
                                startTimeStamp = System.currentTimeMillis();
                                mDataSourceTransactions[j].commit();
                                endTimeStamp = System.currentTimeMillis();
                                if (mPerfTracer.isActive()) {
                                    mPerfTracer.log("({0}ms) commit() called on IDataSourceTransaction of IDataSource \"{1}\".",
                                            new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                    mDataSources[j].getId() });
                                }
                                committed[j] = true;
                            }
                        }
                    } else {
                        for (j = 0; j < mDataSourceTransactions.length; j++) {
                            // ignore datasources which are set inactive
                            if (mDataSources[j].isActive()) {
                                committed[j] = false;
                                startTimeStamp = System.currentTimeMillis();

                                mDataSourceTransactions[j].commit();
                                endTimeStamp = System.currentTimeMillis();
                                if (mPerfTracer.isActive()) {
                                    mPerfTracer.log("({0}ms) commit() called on IDataSourceTransaction of IDataSource \"{1}\".",
                                            new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                    mDataSources[j].getId() });
                                }
                                committed[j] = true;

                                // Commit times are accumulated per data source index in the
                                // factory.
                                getPrincipalFactory().addCommitTime(endTimeStamp - startTimeStamp, j);
                                if (monitor != null) {
                                    StringBuffer buf =
                                            new StringBuffer("DataSource").append(j).append(" commitTime: ").append(
                                                    (endTimeStamp - startTimeStamp));
                                    monitor.compAction(2, monitorString, buf
                                            .toString());
                                }
                            }
                        }
                    }
                } finally {
                    // roll back every transaction that was not committed
                    for (j = 0; j < mDataSourceTransactions.length; j++) {
                        // Rollback failures here are traced as warnings and do not replace the
                        // exception that left the commit loop.
                        if (!committed[j]) {
                            try {
                                startTimeStamp = System.currentTimeMillis();
                                mDataSourceTransactions[j].rollback();
                                endTimeStamp = System.currentTimeMillis();
                                if (mPerfTracer.isActive()) {
                                    mPerfTracer
                                            .log(
                                                    "({0}ms) rollback() called on uncommitted IDataSourceTransaction of IDataSource \"{1}\".",
                                                    new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                            mDataSources[j].getId() });
                                }
                            } catch (PersistenceException pex) {
                                if (mTrace.beWarning()) {
                                    mTrace.warningT("doCommit",
                                            "Cannot rollback after commit because of exception.", pex);
                                }
                            }
                        }
                    }
                }
                // Set only if no commit threw, and before auditing, so audit problems do not reset
                // it.
                isCommited = true;
            } catch (Exception e) {
                // Any other exception is wrapped, so callers only ever receive
                // PersistenceException from here.
                if (e instanceof PersistenceException) {
                    throw (PersistenceException) e;
                } else {
                    throw new PersistenceException(e);
                }
            }
            // ############################################################
            // LOCKING CONCEPT - 3. Write audit.
            if (monitor != null) {
                monitor.compAction(2, monitorString, "inform SecurityAudit");
            }

            // The audit runs after the data source commits. Each action builds a detail map only
            // when its event is logged, keyed by {action, namespace, attribute} with {old values,
            // new values} vectors; password values are masked.
            Map logDetails = null;
            String logAction = null;
            startTimeStamp = System.currentTimeMillis();
            for (i = 0; i < size; i++) {
                actionWrapper = (ActionWrapper) actions.elementAt(i);
                IPrincipalDatabag dummyDatabag = actionWrapper.getPrincipalDatabag();
                int actionType = actionWrapper.getActionType();

                String namespaceName;
                String attributeName;
                IPersistenceCollection values;
                IPersistenceCollection oldValues;

                // Update audits walk the groups in the order added, removed, set and deleted,
                // labelling entries ADD_VALUES, REMOVE_VALUES, SET_ATTRIBUTE and DELETE_ATTRIBUTE;
                // the loop ends after the deleted group.
                if (actionType == DistributedTransaction.UPDATE_ACTION) {
                    if (SecurityAudit.isLogged("PRINCIPAL.MODIFY", dummyDatabag.getUniqueID())) {
                        logDetails = new PersistenceMap();
                        int dataType = IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA;
                        logAction = "ADD_VALUES";
                        boolean allDataTypesProcessed = false;
                        while (!allDataTypesProcessed) {
                            for (Iterator en1 =
                                    ((IInternalPrincipalDatabagMaint) dummyDatabag).getAllNameSpaces(dataType)
                                            .iterator(); en1.hasNext();) {
                                namespaceName = (String) en1.next();
                                for (Iterator en2 =
                                        ((IInternalPrincipalDatabagMaint) dummyDatabag).getAllAttributes(
                                                namespaceName, dataType).iterator(); en2.hasNext();) {
                                    attributeName = (String) en2.next();

                                    // get new values
                                    if (dataType != IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA) {
                                        values =
                                                ((IInternalPrincipalDatabagMaint) dummyDatabag).getValues(
                                                        namespaceName, attributeName, dataType);
                                    } else {
                                        // the complete attribute has been removed
                                        values = null;
                                    }

                                    // A missing value list is logged as an empty one, which also
                                    // covers every attribute of the deleted group.
                                    if (values == null) {
                                        values = new PersistenceCollection();
                                    }

                                    // Old values exist only when former values were collected for
                                    // the audit and the read for this action succeeded.
                                    if (returnFormerValues && formerValues[i] != null) {
                                        // #######################################################
                                        // LOCKING CONCEPT - 4. Writing the audit information
                                        // get old values (byRef!)
                                        oldValues =
                                                ((IInternalPrincipalDatabag) formerValues[i]).getValues(namespaceName,
                                                        attributeName);
                                        // An attribute missing from the former values is logged
                                        // with an empty old-value list after a warning.
                                        if (oldValues == null) {
                                            if (mTrace.beWarning()) {
                                                mTrace
                                                        .warningT(
                                                                "doCommit",
                                                                "Old values for security audit were not readable (principal=\""
                                                                        + formerValues[i].getUniqueID()
                                                                        + "\", namespace=\"" + namespaceName
                                                                        + "\", attribute=\"" + attributeName + "\").");
                                            }
                                            oldValues = new PersistenceCollection();
                                        }

                                        // hide passwords
                                        if (namespaceName.equals("com.sap.security.core.usermanagement")
                                                && (attributeName.equals("j_password") || attributeName
                                                        .equals("oldpassword"))) {
                                            // Password and old-password values are replaced by one
                                            // mask string per value, keeping only their count.
                                            // Example: two stored values become two masked
                                            // entries.
                                            int l = values.size();
                                            values = new PersistenceCollection();
                                            for (int k = 0; k < l; k++) {
                                                values.add("********");
                                            }
                                            l = oldValues.size();
                                            oldValues = new PersistenceCollection();
                                            for (int k = 0; k < l; k++) {
                                                oldValues.add("********");
                                            }
                                        }

                                        // The Vector copies detach the logged values from the
                                        // databags.
                                        logDetails.put(new String[] { logAction, namespaceName, attributeName },
                                                // both vectors are creating a copy of the values
                                                new Vector[] { new Vector(oldValues), new Vector(values) });
                                    } else {
                                        // hide passwords
                                        if (namespaceName.equals("com.sap.security.core.usermanagement")
                                                && (attributeName.equals("j_password") || attributeName
                                                        .equals("oldpassword"))) {
                                            int l = values.size();
                                            values = new PersistenceCollection();
                                            for (int k = 0; k < l; k++) {
                                                values.add("********");
                                            }
                                        }

                                        // Without former values the old-value slot is null and
                                        // only the new values are logged.
                                        logDetails.put(new String[] { logAction, namespaceName, attributeName },
                                                // the vector is creating a copy of the values
                                                new Vector[] { null, new Vector(values) });
                                    }
                                }
                            }
                            if (dataType == IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA) {
                                dataType = IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA;
                                logAction = "REMOVE_VALUES";
                            } else if (dataType == IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA) {
                                dataType = IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA;
                                logAction = "SET_ATTRIBUTE";
                            } else if (dataType == IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA) {
                                dataType = IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA;
                                logAction = "DELETE_ATTRIBUTE";
                            } else if (dataType == IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA) {
                                allDataTypesProcessed = true;
                                logAction = "NOT_AVAILABLE";
                            }
                        }
                    }
                } else if (actionType == DistributedTransaction.DELETE_ACTION) {
                    if (SecurityAudit.isLogged("PRINCIPAL.DELETE", dummyDatabag.getUniqueID())) {
                        logDetails = new PersistenceMap();
                        // Deletes log every former attribute as DELETE_ATTRIBUTE with old values
                        // only; without former values the logged map stays empty.
                        if (returnFormerValues && formerValues[i] != null) {
                            for (Iterator en1 =
                                    ((IInternalPrincipalDatabag) formerValues[i]).getAllNameSpaces().iterator(); en1
                                    .hasNext();) {
                                namespaceName = (String) en1.next();
                                for (Iterator en2 =
                                        ((IInternalPrincipalDatabag) formerValues[i])
                                                .getAllAttributes(namespaceName).iterator(); en2.hasNext();) {

                                    attributeName = (String) en2.next();

                                    oldValues =
                                            ((IInternalPrincipalDatabag) formerValues[i]).getValues(namespaceName,
                                                    attributeName);
                                    if (oldValues == null) {
                                        if (mTrace.beWarning()) {
                                            mTrace.warningT("doCommit",
                                                    "Old values for security audit were not readable (principal=\""
                                                            + formerValues[i].getUniqueID() + "\", namespace=\""
                                                            + namespaceName + "\", attribute=\"" + attributeName
                                                            + "\").");
                                        }
                                        oldValues = new PersistenceCollection();
                                    }

                                    // hide passwords
                                    if (namespaceName.equals("com.sap.security.core.usermanagement")
                                            && (attributeName.equals("j_password") || attributeName
                                                    .equals("oldpassword"))) {
                                        int l = oldValues.size();
                                        oldValues = new PersistenceCollection();
                                        for (int k = 0; k < l; k++) {
                                            oldValues.add("********");
                                        }
                                    }

                                    logDetails.put(
                                            new String[] { "DELETE_ATTRIBUTE", namespaceName, attributeName },
                                            // the vector is creating a copy of the values
                                            new Vector[] { new Vector(oldValues), null });
                                }
                            }
                        }
                    }
                } else if (actionType == DistributedTransaction.ADD_ACTION) {
                    // Creates log every stored attribute as SET_ATTRIBUTE with new values only.
                    if (SecurityAudit.isLogged("PRINCIPAL.CREATE", dummyDatabag.getUniqueID())) {
                        logDetails = new PersistenceMap();
                        for (Iterator en1 = ((IInternalPrincipalDatabag) dummyDatabag).getAllNameSpaces().iterator(); en1
                                .hasNext();) {
                            namespaceName = (String) en1.next();
                            for (Iterator en2 =
                                    ((IInternalPrincipalDatabag) dummyDatabag).getAllAttributes(namespaceName)
                                            .iterator(); en2.hasNext();) {
                                attributeName = (String) en2.next();

                                // get new values
                                values =
                                        ((IInternalPrincipalDatabag) dummyDatabag).getValues(namespaceName,
                                                attributeName);
                                if (values == null) {
                                    values = new PersistenceCollection();
                                }
                                // hide passwords
                                if (namespaceName.equals("com.sap.security.core.usermanagement")
                                        && (attributeName.equals("j_password") || attributeName
                                                .equals("oldpassword"))) {
                                    int l = values.size();
                                    values = new PersistenceCollection();
                                    for (int k = 0; k < l; k++) {
                                        values.add("********");
                                    }
                                }

                                logDetails.put(new String[] { "SET_ATTRIBUTE", namespaceName, attributeName },
                                        // the vector is creating a copy of the values
                                        new Vector[] { null, new Vector(values) });
                            }
                        }
                    }
                }

                // The event is written only when isLogged is true for its type, using the detail
                // map built above for this action.
                switch (actionType) {
                    case DistributedTransaction.ADD_ACTION:
                        if (SecurityAudit.isLogged("PRINCIPAL.CREATE", dummyDatabag.getUniqueID())) {
                            SecurityAudit.log("PRINCIPAL.CREATE", dummyDatabag.getUniqueID(), logDetails);
                        }
                        break;
                    case DistributedTransaction.UPDATE_ACTION:
                        if (SecurityAudit.isLogged("PRINCIPAL.MODIFY", dummyDatabag.getUniqueID())) {
                            SecurityAudit.log("PRINCIPAL.MODIFY", dummyDatabag.getUniqueID(), logDetails);
                        }
                        break;
                    case DistributedTransaction.DELETE_ACTION:
                        if (SecurityAudit.isLogged("PRINCIPAL.DELETE", dummyDatabag.getUniqueID())) {
                            SecurityAudit.log("PRINCIPAL.DELETE", dummyDatabag.getUniqueID(), logDetails);
                        }
                        break;
                }
            }
            endTimeStamp = System.currentTimeMillis();
            if (mPerfTracer.isActive()) {
                mPerfTracer.log("({0}ms) Security audit written for {1} principals.",
                        new Object[] { new Long(endTimeStamp - startTimeStamp), new Integer(size) });
            }

        } finally {
            // Ends the monitor component and request on every exit, including thrown exceptions.
            if (monitor != null) {
                monitor.endComponent(monitorString);
                monitor.endRequest(monitorString);
            }
            if (mTrace.bePath()) {
                mTrace.exiting("doCommit");
            }
        }
    }

    /**
     * Builds a databag for one secondary data source holding only attributes that source
     * feelsResponsible for. A maintenance databag with any change group has its set, delete, add
     * and remove groups filtered into a new PrincipalDatabagMaint; otherwise every stored value is
     * filtered. If anything was kept, the read values of the original are copied in too. Returns
     * the input itself when it has no unique ID, and null when nothing applies.
     */
    private IInternalPrincipalDatabag getConfigCompliantPrincipalDatabag(IInternalPrincipalDatabag princ, IDataSource dataSource) throws PersistenceException {
        String principalID = princ.getUniqueID();
        if (principalID == null) {
            return princ;
        }

        IInternalPrincipalDatabagMaint pm = null;

        // Stays true only if all four change groups have no namespaces; then the plain stored
        // values are filtered instead.
        boolean setaddremovedeleteEmpty = true;
        if (princ instanceof IPrincipalDatabagMaint) {
            IInternalPrincipalDatabagMaint princMaint = (IInternalPrincipalDatabagMaint)princ;
            // set attributes
            for (Iterator en1 = princMaint.getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA).iterator(); en1.hasNext();) {
                String nameSpace = (String) en1.next();
                for (Iterator en2 = princMaint.getAllAttributes(nameSpace,IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA).iterator(); en2.hasNext();) {
                    String attributeName = (String) en2.next();
                    IPersistenceCollection values = princMaint.getValues(nameSpace,attributeName,IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA);
                    if (values != null) {
                        IPersistenceCollection tempValues = null;
                        for (Iterator iter3 = values.iterator(); iter3.hasNext();) {
                            Object value = iter3.next();
                            // Responsibility depends only on principal, namespace and attribute,
                            // so every value of one attribute gets the same answer.
                            boolean isIncluded = ((DataSourceBaseImplementation)dataSource).feelsResponsible(principalID,nameSpace,attributeName);
                            if (isIncluded) {
                                if (tempValues == null) {
                                    tempValues = new PersistenceCollection(values.size());
                                }
                                tempValues.add(value);
                            }
                        }
                        // An attribute is set on the filtered databag only if at least one of its
                        // values was kept.
                        if (tempValues != null) {
                            if (pm == null) {
                                pm = new PrincipalDatabagMaint(principalID);
                            }
                            pm.setAttributeMaintValues(nameSpace,attributeName,tempValues);
                        }
                    }
                }
                setaddremovedeleteEmpty = false;
            }

            // deleted attributes
            for (Iterator en1 = princMaint.getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA).iterator(); en1.hasNext();) {
                String nameSpace = (String) en1.next();
                for (Iterator en2 = princMaint.getAllAttributes(nameSpace,IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA).iterator(); en2.hasNext();) {
                    String attributeName = (String) en2.next();
                    if (pm == null) {
                        pm = new PrincipalDatabagMaint(principalID);
                    }
                    // Deleted attributes are passed on without a responsibility check.
                    pm.deleteAttributeMaintValues(nameSpace,attributeName);
                }
                setaddremovedeleteEmpty = false;
            }

            // added values
            for (Iterator en1 = princMaint.getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA).iterator(); en1.hasNext();) {
                String nameSpace = (String) en1.next();
                for (Iterator en2 = princMaint.getAllAttributes(nameSpace,IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA).iterator(); en2.hasNext();) {
                    String attributeName = (String) en2.next();
                    IPersistenceCollection values = princMaint.getValues(nameSpace,attributeName,IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA);
                    if (values != null) {
                        for (Iterator iter3 = values.iterator(); iter3.hasNext();) {
                            Object value = iter3.next();
                            boolean isIncluded = ((DataSourceBaseImplementation)dataSource).feelsResponsible(principalID,nameSpace,attributeName);
                            if (isIncluded) {
                                if (pm == null) {
                                    pm = new PrincipalDatabagMaint(principalID);
                                }
                                pm.addAttributeMaintValue(nameSpace,attributeName,value);
                            }
                        }
                    }
                }
                setaddremovedeleteEmpty = false;
            }

            // removed values
            for (Iterator en1 = princMaint.getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA).iterator(); en1.hasNext();) {
                String nameSpace = (String) en1.next();
                for (Iterator en2 = princMaint.getAllAttributes(nameSpace,IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA).iterator(); en2.hasNext();) {
                    String attributeName = (String) en2.next();
                    IPersistenceCollection values = princMaint.getValues(nameSpace,attributeName,IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA);
                    if (values != null) {
                        for (Iterator iter3 = values.iterator(); iter3.hasNext();) {
                            Object value = iter3.next();
                            boolean isIncluded = ((DataSourceBaseImplementation)dataSource).feelsResponsible(principalID,nameSpace,attributeName);
                            if (isIncluded) {
                                if (pm == null) {
                                    pm = new PrincipalDatabagMaint(principalID);
                                }
                                pm.removeAttributeMaintValue(nameSpace,attributeName,value);
                            }
                        }
                    }
                }
                setaddremovedeleteEmpty = false;
            }
        }

        if (setaddremovedeleteEmpty) {
            IPersistenceCollection namespaces = princ.getAllNameSpaces();
            for (Iterator iter = namespaces.iterator(); iter.hasNext();) {
                String namespace = (String)iter.next();
                IPersistenceCollection attributes = princ.getAllAttributes(namespace);
                for (Iterator iter2 = attributes.iterator(); iter2.hasNext();) {
                    String attribute = (String)iter2.next();
                    IPersistenceCollection values = princ.getValues(namespace,attribute);
                    if (values != null) {
                        for (Iterator iter3 = values.iterator(); iter3.hasNext();) {
                            Object value = iter3.next();
                            boolean isIncluded = ((DataSourceBaseImplementation)dataSource).feelsResponsible(principalID,namespace,attribute);
                            if (isIncluded) {
                                if (pm == null) {
                                    pm = new PrincipalDatabagMaint(principalID);
                                }
                                pm.addAttributeValue(namespace,attribute,value);
                            }
                        }
                    }
                }
            }
        }

        // copy the read values as well
        if (pm != null) {
            // Read values are copied only when the filtered databag exists, so a null result stays
            // null.
            copyReadValues(princ, pm);
        }

        return pm;
    }

    /**
     * Copies every attribute of the original into the copy: the read values for maintenance
     * databags, the current values otherwise, skipping null lists.
     */
    private void copyReadValues(IInternalPrincipalDatabag original, IInternalPrincipalDatabag copy) {
        for (Iterator iter1 = original.getAllNameSpaces().iterator(); iter1.hasNext();) {
            String namespace = (String)iter1.next();
            for (Iterator iter2 = original.getAllAttributes(namespace).iterator(); iter2.hasNext();) {
                String attribute = (String)iter2.next();
                IPersistenceCollection values = null;
                if (original instanceof IInternalPrincipalDatabagMaint) {
                    values = ((IInternalPrincipalDatabagMaint)original).getReadValues(namespace,attribute);
                } else {
                    values = original.getValues(namespace,attribute);
                }
                if (values != null) {
                    copy.setAttributeValues(namespace,attribute,values);
                }
            }
        }
    }

    /**
     * Discards queued actions, releases locks and rolls back registered connections, but only
     * while commit has not completed. In every case the current ticket is popped and its TxManager
     * level left; failures there are wrapped as PersistenceException. The ticket list becomes null
     * once its last ticket is popped.
     */
    public void rollback() throws PersistenceException {
        try {
            if (!commitCalled()) {
                try {
                    this.actions = new Vector();
                    mCommitCalled = false;
                    
                    releaseLocks();
                } finally {
                    // Connections are rolled back even when releasing the locks throws.
                    cleanupResources(Status.STATUS_ROLLEDBACK);
                }
            } 
        } finally {
            if (mTransactionTickets != null) {
                try {
                    TransactionTicket t = (TransactionTicket) mTransactionTickets.removeLast();
                    if (mTransactionTickets.isEmpty()) {
                        mTransactionTickets = null;
                    }
                    // Leaving the level uses the ticket just removed, so nested levels are left in
                    // reverse order of pushing.
                    TxManager.leaveLevel(t);
                } catch (Exception ex) {
                    throw new PersistenceException(ex);
                }
            }
        }
    }

    /**
     * Lets a caller mark the transaction as completed, which makes a later rollback skip its
     * cleanup.
     */
    public void setCommitCalled(boolean called) {
        mCommitCalled = called;
    }

    public boolean commitCalled() {
        return mCommitCalled;
    }

    /**
     * Without a ticket the transaction completes directly, and afterCompletion always runs: with 3
     * on success, or with 4 when binding or beforeCompletion fails (its error is thrown). With a ticket the TxManager
     * drives beforeCompletion and afterCompletion through the Synchronization callbacks. A stored
     * mError then takes precedence over the TxRollbackException it caused.
     */
    public void commit() throws PersistenceException {
        // 4: rolled back, 3: committed
        int status = Status.STATUS_ROLLEDBACK;
    	try {
    		// Binding must come first, so that beforeCompletion and doCommit know each add
    		// action's home source; a binding failure skips the commit and, without a ticket,
    		// completion runs with status 4.
    		doBindings();
    		if (mTransactionTickets == null) {
    			// no transaction ticket: complete the transaction directly
    			beforeCompletion();
    			// beforeCompletion catches every Exception, so its failure is read back from
    			// mError here.
    			if (mError instanceof PersistenceException) {
    				throw (PersistenceException) mError;
    			} else if (mError != null) {
    				throw new PersistenceException(mError);
    			}
    			mCommitCalled = true;
    			// Status becomes 3 only after the direct path finished without an error; every
    			// other exit leaves 4 for afterCompletion.
    			status = Status.STATUS_COMMITTED;
    		} else {
    			try {
    				// If the TxManager transaction is already marked for rollback or an error is
    				// stored, nothing is committed here and the stored error, if any, is thrown
    				// below.
    				if (TxManager.isTxMarkedRollback() || mError != null) {
    					// nothing to be done, since we can and have to simply let Tx rollback
    				} else {
    					TransactionTicket t = getTransactionTicket();
    					TxManager.commitLevel(t);
    					mCommitCalled = true;
    				}
    			} catch (Exception e) {
    				// A TxRollbackException caused by a stored error is replaced by that error, so
    				// the caller sees the real cause.
    				if (e instanceof TxRollbackException && mError != null) {
    					if (mError instanceof PersistenceException) {
    						throw (PersistenceException) mError;
    					} else {
    						throw new PersistenceException(mError);
    					}
    				} else {
    					throw new PersistenceException(e);
    				}
    			}
    			// An error stored by a callback during commitLevel is thrown even when commitLevel
    			// itself returned normally.
    			if (mError != null) {
    				if (mError instanceof PersistenceException) {
    					throw (PersistenceException) mError;
    				} else {
    					throw new PersistenceException(mError);
    				}
    			}
    		}
    	} finally {
    		// with a transaction ticket, completion is driven by the transaction manager
    		if (mTransactionTickets == null) {
    			// Without a ticket afterCompletion runs on every exit, releasing locks and ending
    			// connections with the status reached.
    			afterCompletion(status);
    		}
    	}
    }
    
    /**
     * @return the isCommited
     */
    public boolean isCommited() {
        if (mTrace.bePath()) {
            mTrace.entering("isCommited");
        }
        if (mTrace.bePath()) {
            mTrace.exiting("isCommited", new Boolean(isCommited));
        }
        return isCommited;
    }

    /**
     * Pairs an action code with its principal databag, plus the binding state set by doBindings:
     * whether a home data source accepted the principal and that source's index. As an inner
     * class, each instance holds a reference to its enclosing transaction.
     */
    public class ActionWrapper implements Serializable {
		static final long serialVersionUID = 2519472954126632898L;
		private int mActionType;
        private IPrincipalDatabag mPrincipalDatabag;
        private boolean mIsNew;
        /**
         * Index into mDataSources; 0 until doBindings sets it, and -1 when binding found no
         * source.
         */
        private int mHomeDSNumber;
        /**
         * False until doBindings records an acceptance; doCommit rejects add actions still
         * unbound.
         */
        private boolean mBound;
        
        public ActionWrapper() {
        }
        
        public void setHomeDSNumber(int index) {
        	mHomeDSNumber = index;
        }
        
        public int getHomeDSNumber() {
        	return mHomeDSNumber;
        }
        
        public void setBound(boolean bound) {
        	mBound = bound;
        }
        
        public boolean isBound() {
        	return mBound;
        }
        
        /**
         * isNew is true only for actions created by createAddAction.
         */
        public ActionWrapper(int actionType, IPrincipalDatabag principal, boolean isNew) {
            mActionType = actionType;
            mPrincipalDatabag = principal;
            mIsNew = isNew;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object o) {
            // Equal when the action codes match and the databags are equal by their own equals
            // method.
            if (!(o instanceof ActionWrapper)) {
                return false;
            }
            ActionWrapper aw = (ActionWrapper) o;
            return aw.getActionType() == mActionType && aw.getPrincipalDatabag().equals(mPrincipalDatabag);
        }

        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        public int hashCode() {
            // Hashes the code followed by the unique ID as one string. Example: code 1 and ID P
            // give the hash of "1P"; a null ID appends the text null.
            StringBuffer result = new StringBuffer();
            result.append(mActionType);
            result.append(mPrincipalDatabag.getUniqueID());
            return result.toString().hashCode();
        }

        public boolean isNew() {
            return mIsNew;
        }

        public IPrincipalDatabag getPrincipalDatabag() {
            return mPrincipalDatabag;
        }

        public int getActionType() {
            return mActionType;
        }

        public String toString() {
            StringBuffer res = new StringBuffer();
            switch (mActionType) {
                case ADD_ACTION:
                    res.append("ADD:\n");
                    break;
                case UPDATE_ACTION:
                    res.append("UPDATE:\n");
                    break;
                case DELETE_ACTION:
                    res.append("DELETE:\n");
                    break;
                // Unknown action codes raise a UMRuntimeException instead of being printed.
                default: {
                    String errorMessage = "Unsupported Action in Distributed Transaction!";
                    throw new UMRuntimeException(errorMessage);
                }
            }

            res.append(mPrincipalDatabag.toString());
            return res.toString();
        }

    }

}
