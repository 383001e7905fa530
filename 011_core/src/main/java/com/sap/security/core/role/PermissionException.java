package com.sap.security.core.role;

import com.sap.security.api.UMException;

/**
 * PermissionException is the super class of all exception for persmissions.
 */
public class PermissionException extends UMException {

  /**
   * Constructs a PermissionException with the specified detail message.
   * @param message The message
   */
  public PermissionException(String message) {
    super(message);
  }

  /**
   * Constructs a PermissionException with the specified cascaded exception
   * @param thr The cascaded throwable
   */
  public PermissionException(Throwable thr) {
    // Wraps a lower-level failure without adding a message of its own.
    super(thr);
  }

  /**
   * Constructs a PermissionException with the specified detail message and cascaded exception.
   * @param message The message
   * @param thr The cascaded throwable
   */
  public PermissionException(String message, Throwable thr) {
    // The superclass constructor takes the cause first and the message second, the reverse of this
    // constructor's parameter order.
    super(thr, message);
  }

}
