package com.sap.security.core.role;

import com.sap.security.api.UMException;

/**
 * Exception if requested permission does not exist.
 */
public class NoSuchPermissionException extends UMException {

  /**
   * Constructs a NoSuchPermissionException with the specified detail message.
   * @param uniqueID The message
   */
  public NoSuchPermissionException(String uniqueID) {
    // The unique ID itself becomes the detail message.
    super(uniqueID);
  }

  /**
   * Constructs a NoSuchPermissionException with the specified cascaded exception.
   * @param thr The cascaded throwable
   */
  public NoSuchPermissionException(Throwable thr) {
    // Wraps a lower-level failure without adding a message of its own.
    super(thr);
  }

}
