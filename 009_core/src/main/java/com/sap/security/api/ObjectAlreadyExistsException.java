/*
 * Checked UMException for an object that already exists, built from a message or a nested cause.
 */
package com.sap.security.api;

public class ObjectAlreadyExistsException extends UMException {

  private static final long serialVersionUID = 1L;

  public ObjectAlreadyExistsException(String message) {
    super(message);
  }

  public ObjectAlreadyExistsException(Throwable nestedException) {
    super(nestedException);
  }
}
