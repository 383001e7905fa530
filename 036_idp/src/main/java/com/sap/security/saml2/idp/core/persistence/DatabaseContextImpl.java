/*
 * Gives one unit of IdP persistence work a lazily opened database connection, access to the
 * transaction manager's synchronization registry, a per-transaction layer over the application
 * session cache, and application locks. All the transaction-bound calls first check the stored
 * transaction ticket, so once removeTicket runs, the connection, synchronization, rollback and
 * cache methods fail with IdPPersistenceExceptionImpl. The lock methods do not check the ticket
 * and go straight to the injected ILocking. Cache writes go to a CacheSynchronizationImpl
 * registered under a reserved key, and cache reads consult that object before the application
 * session cache. A caller ends its work with closeConnection and removeTicket.
 */
package com.sap.security.saml2.idp.core.persistence;

import com.sap.engine.services.applocking.LogicalLocking;
import com.sap.security.saml2.idp.api.cache.IApplicationSessionCache;
import com.sap.security.saml2.idp.api.cache.ICacheAccess;
import com.sap.security.saml2.idp.api.locking.ILocking;
import com.sap.security.saml2.idp.api.locking.IdPLockingException;
import com.sap.security.saml2.idp.api.persistence.IDatabaseContext;
import com.sap.security.saml2.idp.api.persistence.IdPPersistenceException;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.transaction.TransactionTicket;
import com.sap.transaction.TxManager;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;
import javax.transaction.Synchronization;

public class DatabaseContextImpl implements IDatabaseContext {

    
    // Synchronization object cache access (cache persistence synchronization)
    private static final String CACHE_ENTRY_REGISTRATION_OBJECT =
        "com.sap.security.saml2.idp.core.persistence.database_context_cache_synchronization";
    
    // Synchronization object locking access (database synchronization for locks)
    private static final String LOCKING_REGISTRATION_OBJECT =
        "com.sap.security.saml2.idp.core.persistence.database_context_locking_synchronization";
    
    /**
     * Shared by the trace calls and by every IdPPersistenceExceptionImpl thrown here.
     */
    private static final Location LOC =
        Location.getLocation(DatabaseContextImpl.class);
    
    // Datasource object to get db-connections out of it
    private DataSource mDataSource = null;

    // TransactionTicket access to register sync-objects to the transaction manager
    private TransactionTicket mTicket = null;
    
    // Connection to database
    private Connection mConnection = null;
    
    // Cache access (for application session cache)
    private ICacheAccess mCacheAccess = null;
    
    // Locking access to application locks
    private ILocking mLocking = null;
    

    /**
     * Stores the collaborators as given, without null checks. A null data source or locking object
     * only shows up later, when getConnection or a lock method uses it.
     */
    public DatabaseContextImpl(DataSource dataSource, TransactionTicket ticket, ICacheAccess cacheAccess,
            ILocking locking, HttpServletRequest httpRequest) {
        mCacheAccess = cacheAccess;
        mLocking = locking;
        mDataSource = dataSource;
        mTicket =  ticket;
    }

    /**
     * @see com.sap.security.saml2.idp.api.persistence.IDatabaseContext#getConnection()
     */
    public Connection getConnection() throws IdPPersistenceException {
        try {
            
            // The ticket is checked first, so a context whose ticket was removed fails even while
            // a connection is still cached.
            ensureTransactionTicketExists();
            
            // Opened once, on first use. Later calls return the same connection until
            // closeConnection clears the field.
            if (mConnection == null)
                mConnection = mDataSource.getConnection();
            
            return mConnection;
            
        }
        catch (Exception e) {
            
            if (LOC.beInfo())
                LOC.traceThrowableT(Severity.INFO, "Exception while getting database connection.", e);
            
            // Every failure, including the closed-transaction exception from the ticket check, is
            // wrapped again under the generic message key, so callers see one exception type.
            throw new IdPPersistenceExceptionImpl(LOC, e);
        }
    }
    
    
    /**
     * @see com.sap.security.saml2.idp.api.persistence.IDatabaseContext#getRegisteredSynchronization()
     */
    public Synchronization getRegisteredSynchronization(String key) throws IdPPersistenceException {
        try {
            
            ensureTransactionTicketExists();
            
            // getCacheEntry and putCacheEntry treat a null result here as meaning nothing is
            // registered under the key.
            return(TxManager.getRegisteredSynchronization(key));
            
        }
        catch (Exception e) {
            
            if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Exception while getting registering synchronization object.", e);
            
            throw new IdPPersistenceExceptionImpl(LOC, e);
        }
    }
    
    
    /**
     * @see com.sap.security.saml2.idp.api.persistence.IDatabaseContext#registerSynchronization()
     */
    public void registerSynchronization(String key, Synchronization synchronization) throws IdPPersistenceException {
        // The public entry point never forces registration, so only internal callers pass true.
        registerSynchronization(key, synchronization, false);
    }
    
    
    /**
     * Register synchronization objects in the context of databases
     * @param key
     * @param synchronization
     * @param bForceRegister
     * @throws IdPPersistenceException
     */
    private void registerSynchronization(String key, Synchronization synchronization,
            boolean bForceRegister) throws IdPPersistenceException {
        
        try {
            
            ensureTransactionTicketExists();

            // check for reserved keys
            if (    !bForceRegister &&
                    ( CACHE_ENTRY_REGISTRATION_OBJECT.equals(key)) ||
                    ( LOCKING_REGISTRATION_OBJECT.equals(key)) ) {
                
                throw new IdPPersistenceExceptionImpl(LOC, "db_context.key_reserved", new Object[]{key});
            }
                
            // Registration goes to TxManager itself, not to mTicket. The ticket only serves as the
            // gate and in the debug text.
            TxManager.registerSynchronization(key, synchronization);
            
            // The message is only assembled when debug tracing is on, which avoids string building
            // on the normal path.
            if (LOC.beDebug()) {
                String syncObjString = "Synchronization object successfully registered.";
                syncObjString += " Ticket=" + mTicket.toString();
                syncObjString += " Key=" + key;
                syncObjString += " Synchronization=" + synchronization.toString();
                LOC.debugT(syncObjString);
            }
                
            
        }
        catch (Exception e) {
            
            if (LOC.beDebug())
                LOC.traceThrowableT(Severity.DEBUG, "Exception while registering synchronization object.", e);
            
            // The reserved-key exception thrown above is also caught here and wrapped again with
            // the generic message key.
            throw new IdPPersistenceExceptionImpl(LOC, e);
        }
        
    }

    /**
     * @see com.sap.security.saml2.idp.api.persistence.IDatabaseContext#isMarkedForRollback()
     */
    public boolean isMarkedForRollback() throws IdPPersistenceException {
        try {
            
            ensureTransactionTicketExists();
            
            return (TxManager.isTxMarkedRollback());
            
        }
        catch (Exception e) {
            
            if (LOC.beDebug()) LOC.traceThrowableT(Severity.DEBUG, "Exception while checking rollback status.", e);
            
            throw new IdPPersistenceExceptionImpl(LOC, e);
        }
    }

    
    /**
     * @see com.sap.security.saml2.idp.api.persistence.IDatabaseContext#getTransactionTicket()
     */
    public TransactionTicket getTransactionTicket() throws IdPPersistenceException {
        return mTicket;
    }
    
    
    /**
     * Close the connection if one is open.
     */
    public void closeConnection() {
        
        // With no open connection this is a no-op, so calling it twice is harmless.
        if (mConnection != null) {
            
            try {
                
                mConnection.close();     
                
            } catch (Exception e) {
                // A close failure is only traced and never thrown, so cleanup code calling this
                // cannot fail.
                if (LOC.beError())
                    LOC.traceThrowableT(Severity.ERROR, "Exception caught while closing database connection.", e);
            }
            finally {
                // Cleared even when close fails, so the next getConnection asks the data source
                // for a new connection instead of returning the broken one.
                mConnection = null;
            }
        }
    }

    
    /**
     * Remove the transaction ticket.
     */
    public void removeTicket() {

        // From now on, getTransactionTicket returns null and every method that runs the ticket
        // check throws. The lock methods keep working.
        mTicket = null;
    }
    

    /**
     * Get cache entry
     * @param region
     * @param key
     * @return
     * @throws IdPPersistenceException
     */
    public Object getCacheEntry(String region, String key) throws IdPPersistenceException {

        // Going through getRegisteredSynchronization means a removed ticket makes this lookup
        // throw.
        Synchronization s = getRegisteredSynchronization(CACHE_ENTRY_REGISTRATION_OBJECT);
        
        // The per-transaction entry takes precedence. For example, after putCacheEntry("r","k",v)
        // in this transaction, a read of ("r","k") returns v without touching the application
        // session cache.
        if ( s instanceof CacheSynchronizationImpl ) {
            
            Object result = ((CacheSynchronizationImpl)s).getCacheEntry(region, key);
            
            // A null entry in the transaction layer counts as a miss, so a value stored as null
            // falls back to the application session cache.
            if (result == null) {
                
                IApplicationSessionCache appCache = mCacheAccess.getApplicationSessionCache();
                if (appCache != null)
                    result = appCache.get(region, key);
            }
            
            return result;
            
        }  else if (s == null) {
            
            // With nothing registered yet for this transaction, the read goes straight to the
            // application session cache, if one exists.
            IApplicationSessionCache appCache = mCacheAccess.getApplicationSessionCache();
            if (appCache != null)
                return appCache.get(region, key);
        }
        
        // Reached when an object of another type is registered under the cache key, or when no
        // application session cache is available.
        return null;
    }
    
    
    /**
     * Set cache entry 
     * @param region
     * @param key
     * @param cacheEntry
     * @throws IdPPersistenceException
     */
    public void putCacheEntry(String region, String key, Object cacheEntry) throws IdPPersistenceException {

        // Looked up on every write, so the first write in a transaction creates the holder and
        // later writes reuse it.
        Synchronization s = getRegisteredSynchronization(CACHE_ENTRY_REGISTRATION_OBJECT);
        
        if ( s == null ) {
            s = new CacheSynchronizationImpl(mCacheAccess);
            // Forced registration, because the key belongs to this class and the public
            // registerSynchronization path does not force.
            registerSynchronization(CACHE_ENTRY_REGISTRATION_OBJECT, s, true);
        }
        
        // If something other than a CacheSynchronizationImpl is registered under the key, the
        // entry is dropped silently.
        if ( s instanceof CacheSynchronizationImpl )
            ((CacheSynchronizationImpl)s).putCacheEntry(region, key, cacheEntry);
     
    }
    
    
    /* Locking access: namespace 1, lock name "SEC/SAML2/IDP/PERSISTENCE/DB", mode 'S' shared / 'E' exclusive */
    
    
    public void getReadLock(String aString)
            throws IdPLockingException {
        
        // All locks use one fixed lock name, with the argument as the lock argument and a
        // transaction lifetime, the same lifetime that unlockAll releases.
        mLocking.lock(LogicalLocking.LIFETIME_TRANSACTION, "SEC/SAML2/IDP/PERSISTENCE/DB", aString, 'S', -1);
    }

    public void getReadLocks(String[] aStringArray) throws IdPLockingException {
       
        // Builds arrays parallel to the arguments, so the lock name and mode at index i belong to
        // aStringArray[i]. For example, {"a","b"} yields two entries, both shared, in a single
        // lock call. A null array throws NullPointerException here.
        String[] locknamespace = new String[aStringArray.length];
        char[] lockmode = new char[aStringArray.length];
        
        for (int i=0; i<aStringArray.length; i++) {
            locknamespace[i] = "SEC/SAML2/IDP/PERSISTENCE/DB";
            lockmode[i] = 'S';
        }
        
        mLocking.lock(LogicalLocking.LIFETIME_TRANSACTION, locknamespace, aStringArray, lockmode, -1);
    }

    public void getWriteLock(String aString) throws IdPLockingException {
        
        mLocking.lock(LogicalLocking.LIFETIME_TRANSACTION, "SEC/SAML2/IDP/PERSISTENCE/DB", aString, 'E', -1);
    }

    public void getWriteLocks(String[] aStringArray) throws IdPLockingException {
       
        // Same parallel-array layout as getReadLocks, but every mode is exclusive.
        String[] locknamespace = new String[aStringArray.length];
        char[] lockmode = new char[aStringArray.length];
        
        for (int i=0; i<aStringArray.length; i++) {
            locknamespace[i] = "SEC/SAML2/IDP/PERSISTENCE/DB";
            lockmode[i] = 'E';
        }
        
        mLocking.lock(LogicalLocking.LIFETIME_TRANSACTION, locknamespace, aStringArray, lockmode, -1);
    }

    public void releaseReadLock(String aString) throws IdPLockingException {
        
        // Mode and lifetime must match those used when locking, so a read lock is released with
        // 'S'.
        mLocking.unlock(LogicalLocking.LIFETIME_TRANSACTION, "SEC/SAML2/IDP/PERSISTENCE/DB", aString, 'S', false);
    }

    public void releaseReadLocks(String[] aStringArray)
            throws IdPLockingException {
        

        // Parallel arrays built as in getReadLocks, here for a single unlock call that releases
        // every listed shared lock.
        String[] locknamespace = new String[aStringArray.length];
        char[] lockmode = new char[aStringArray.length];
        
        for (int i=0; i<aStringArray.length; i++) {
            locknamespace[i] = "SEC/SAML2/IDP/PERSISTENCE/DB";
            lockmode[i] = 'S';
        }
        
        mLocking.unlock(LogicalLocking.LIFETIME_TRANSACTION, locknamespace, aStringArray, lockmode, false);
    }

    public void releaseWriteLock(String aString) throws IdPLockingException {
      
        mLocking.unlock(LogicalLocking.LIFETIME_TRANSACTION, "SEC/SAML2/IDP/PERSISTENCE/DB", aString, 'E', false);
    }

    public void releaseWriteLocks(String[] aStringArray)
            throws IdPLockingException {
        
        // As in releaseReadLocks, but for exclusive locks taken by getWriteLock or getWriteLocks.
        String[] locknamespace = new String[aStringArray.length];
        char[] lockmode = new char[aStringArray.length];
        
        for (int i=0; i<aStringArray.length; i++) {
            locknamespace[i] = "SEC/SAML2/IDP/PERSISTENCE/DB";
            lockmode[i] = 'E';
        }
        
        mLocking.unlock(LogicalLocking.LIFETIME_TRANSACTION, locknamespace, aStringArray, lockmode, false);
    }

    public void unlockAll() throws IdPLockingException {
       
        // Releases all transaction-lifetime locks held by the current owner, whatever their name
        // or mode.
        mLocking.unlockAll(LogicalLocking.LIFETIME_TRANSACTION, false);
    }
    
    public String getCurrentOwner() throws IdPLockingException {
        
        return mLocking.getCurrentOwner(LogicalLocking.LIFETIME_TRANSACTION);
    }

    public long getUniqueIncreasingNumber() throws IdPLockingException {
        
        return mLocking.getUniqueIncreasingNumber();
    }
    

    /*
     * private helper for TransactionTicket check
     */
    private void ensureTransactionTicketExists() throws IdPPersistenceExceptionImpl {

        // check for transaction
        if (mTicket == null)
            throw new IdPPersistenceExceptionImpl(LOC, new Exception("Transaction already closed."));
        
    }
 
}
