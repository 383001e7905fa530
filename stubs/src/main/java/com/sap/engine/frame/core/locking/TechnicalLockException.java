// Stand-in for the application server engine: the lock manager failed.
package com.sap.engine.frame.core.locking;

public class TechnicalLockException extends Exception {

  public TechnicalLockException(String message) {
    super(message);
  }

  public TechnicalLockException(String message, Throwable cause) {
    super(message, cause);
  }
}
