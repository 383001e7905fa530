package com.sap.security.core.role;

import com.sap.security.api.UMException;

/**
 * The ActionException class is the super class of all exceptions thrown for IAction objects.
 */
public class ActionException extends UMException {

  /**
   * Constructs an ActionException with the specified detail message
   * @param message The message
   */
  public ActionException(String message) {
    super(message);
  }

  /**
   * Constructs an ActionException with the specified cascaded exception
   * @param thr The cascaded throwable
   */
  public ActionException(Throwable thr) {
    super(thr);
  }

  /**
   * Constructs an ActionException with the specified detail message and cascaded exception
   * @param message The message
   * @param thr The cascaded throwable
   */
  public ActionException(String message, Throwable thr) {
    // The superclass constructor takes the cause first and the message second, the reverse of this
    // constructor's parameter order.
    super(thr, message);
  }

}
