// Stand-in for the application server engine: locks of one namespace held by the server node.
package com.sap.engine.frame.core.locking;

public interface ServerInternalLocking {

  /**
   * Locks name/argument in mode 'X' (exclusive), 'E' (exclusive, the same owner may lock again)
   * or 'S' (shared), waiting up to timeout ms.
   */
  public void lock(String name, String argument, char mode, int timeout)
      throws LockException, TechnicalLockException, IllegalArgumentException;

  public void unlock(String name, String argument, char mode)
      throws TechnicalLockException, IllegalArgumentException;
}
