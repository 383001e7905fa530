// Stand-in for the application server engine: the lock manager.
package com.sap.engine.frame.core.locking;

public interface LockingContext {

  /**
   * Creates the locking of one namespace, used by server-internal code (services).
   */
  public ServerInternalLocking createServerInternalLocking(String namespace, String description)
      throws TechnicalLockException, IllegalArgumentException;
}
