/*
 * Declares the engine services that the security core relies on: the current subject and
 * principal, the authentication configuration, session invalidation and logout, a data source for
 * persistence, and table/key locking. It also reports whether a transaction manager is used and
 * whether the current thread is a system thread.
 */
package com.sap.security.core;

import com.sap.security.core.locking.LockException;
import com.sap.security.core.locking.TechnicalLockException;
import com.sap.security.core.persistence.datasource.InitializationException;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.sql.DataSource;

public interface IEngineResourceHelper {
    public static final byte ENGINE_SID = 0;
    
    Subject getCurrentSubject();
    Principal getAuthenticatedPrincipal();
    Object getObject(byte type); 

    String getAuthenticationConfiguration();
    void invalidateSecuritySession();
    void logoutFromSecuritySession(String authCfgName, CallbackHandler cbHandler);
    DataSource getConnectionPool(String modifierName, boolean disablePooling) throws InitializationException;
    
    boolean isLockingEnabled();
    /**
     * The array overloads take table names, keys and modes side by side. The overloads without a
     * lifetime leave that argument out, and every lock variant returns a String.
     */
    String lock(String[] tableNames, String[] keys, char[] modes, int lifetime) throws LockException, TechnicalLockException;
    String lock(String[] tableNames, String[] keys, char[] modes) throws LockException, TechnicalLockException;
    String lock(String tableName, String key, char mode, int lifetime) throws LockException, TechnicalLockException;
    String lock(String tableName, String key, char mode) throws LockException, TechnicalLockException;
    void unlock(String[] tableNames, String[] keys, char[] modes) throws LockException, TechnicalLockException;
    void unlock(String tableName, String key, char mode) throws LockException, TechnicalLockException;
    /**
     * These two getters supply the mode characters that the lock and unlock calls expect.
     */
    char getSharedMode();
    char getExclusiveNonCumulativeMode();
    
    boolean useTxManager();
    boolean isSystemThread();
}
