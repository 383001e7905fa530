// Stand-in for the application server engine's application locking: locks of an application,
// owned by the calling thread; 'S' shared, 'E' exclusive (the owner may lock again), 'X' and 'U'
// exclusive. A lock lives until unlocked, or until unlockAll of its lifetime.
package com.sap.engine.services.applocking;

import com.sap.engine.frame.core.locking.LockException;
import com.sap.engine.frame.core.locking.TechnicalLockException;

public interface LogicalLocking {

  /** lifetime of locks held for a transaction */
  public static final byte LIFETIME_TRANSACTION = 1;

  /** lifetime of locks held for a user session */
  public static final byte LIFETIME_USERSESSION = 2;

  /**
   * Fails unless the lifetime is LIFETIME_TRANSACTION or LIFETIME_USERSESSION.
   */
  public void assertLifetime(byte lifetime) throws TechnicalLockException;

  /**
   * The owner that locks of that lifetime get now (the calling thread).
   */
  public String getCurrentOwner(byte lifetime) throws TechnicalLockException;

  /**
   * A number greater than every one returned before in this server.
   */
  public long getUniqueIncreasingNumber() throws TechnicalLockException;

  public void lock(byte lifetime, String name, String argument, char mode, int timeout)
      throws LockException, TechnicalLockException;

  public void lock(byte lifetime, String[] names, String[] arguments, char[] modes, int timeout)
      throws LockException, TechnicalLockException;

  public void unlock(byte lifetime, String name, String argument, char mode, boolean asynchronous)
      throws TechnicalLockException;

  public void unlock(byte lifetime, String[] names, String[] arguments, char[] modes, boolean asynchronous)
      throws TechnicalLockException;

  /**
   * Releases every lock of that lifetime the owner holds.
   */
  public void unlockAll(byte lifetime, boolean asynchronous) throws TechnicalLockException;
}
