/*
 * A PrincipalAlreadyExistsException for a user, built from a message or from a nested cause with a
 * message.
 */
package com.sap.security.api;

public class UserAlreadyExistsException extends PrincipalAlreadyExistsException {

  private static final long serialVersionUID = 1L;

  public UserAlreadyExistsException(String message) {
    super(message);
  }

  public UserAlreadyExistsException(Throwable nestedException, String message) {
    super(nestedException, message);
  }
}
