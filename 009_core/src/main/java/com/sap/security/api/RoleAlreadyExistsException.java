/*
 * A PrincipalAlreadyExistsException for a role, built from a message or from a nested cause with a
 * message.
 */
package com.sap.security.api;

public class RoleAlreadyExistsException extends PrincipalAlreadyExistsException {

  private static final long serialVersionUID = 1L;

  public RoleAlreadyExistsException(String message) {
    super(message);
  }

  public RoleAlreadyExistsException(Throwable nestedException, String message) {
    super(nestedException, message);
  }
}
