// Stand-in for the application server engine: a lock is held by another owner.
package com.sap.engine.frame.core.locking;

public class LockException extends Exception {

  public LockException(String message) {
    super(message);
  }

  public LockException(String message, Throwable cause) {
    super(message, cause);
  }
}
