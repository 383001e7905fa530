/*
 * Checked UMException for a principal that already exists; the user, user account and role
 * variants extend it.
 */
package com.sap.security.api;

public class PrincipalAlreadyExistsException extends UMException {

  private static final long serialVersionUID = 1L;

  public PrincipalAlreadyExistsException(String message) {
    super(message);
  }

  public PrincipalAlreadyExistsException(Throwable nestedException, String message) {
    super(nestedException, message);
  }
}
