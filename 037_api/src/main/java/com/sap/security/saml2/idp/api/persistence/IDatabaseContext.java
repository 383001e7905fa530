/*
 * Declares one IdP database transaction as its users see it: the JDBC connection, the transaction
 * ticket and rollback mark, Synchronization callbacks registered under string keys, and a cache
 * addressed by region and key. Read and write locks are taken and released singly or in arrays.
 * Persistence calls fail with IdPPersistenceException and lock calls with IdPLockingException.
 */
package com.sap.security.saml2.idp.api.persistence;

import com.sap.security.saml2.idp.api.locking.IdPLockingException;
import com.sap.transaction.TransactionTicket;
import java.sql.Connection;
import javax.transaction.Synchronization;

/**
 * One database transaction of the IdP with its connection, cache entries and locks.
 */
public interface IDatabaseContext {

	public Connection getConnection() throws IdPPersistenceException;

	public Synchronization getRegisteredSynchronization(String key) throws IdPPersistenceException;

	public void registerSynchronization(String key, Synchronization synchronization) throws IdPPersistenceException;

	public boolean isMarkedForRollback() throws IdPPersistenceException;

	public TransactionTicket getTransactionTicket() throws IdPPersistenceException;

	public Object getCacheEntry(String region, String key) throws IdPPersistenceException;

	public void putCacheEntry(String region, String key, Object cacheEntry) throws IdPPersistenceException;

	public void getReadLock(String aString) throws IdPLockingException;

	public void getReadLocks(String[] aStringArray) throws IdPLockingException;

	public void getWriteLock(String aString) throws IdPLockingException;

	public void getWriteLocks(String[] aStringArray) throws IdPLockingException;

	public void releaseReadLock(String aString) throws IdPLockingException;

	public void releaseReadLocks(String[] aStringArray) throws IdPLockingException;

	public void releaseWriteLock(String aString) throws IdPLockingException;

	public void releaseWriteLocks(String[] aStringArray) throws IdPLockingException;

	public void unlockAll() throws IdPLockingException;

	/**
	 * Mirrors ILocking.getCurrentOwner, but takes no lifetime argument.
	 */
	public String getCurrentOwner() throws IdPLockingException;

	/**
	 * Mirrors ILocking.getUniqueIncreasingNumber within this transaction's context.
	 */
	public long getUniqueIncreasingNumber() throws IdPLockingException;

}
