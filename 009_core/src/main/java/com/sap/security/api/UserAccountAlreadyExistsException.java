/*
 * A PrincipalAlreadyExistsException for a user account; it takes only a message.
 */
package com.sap.security.api;

public class UserAccountAlreadyExistsException extends PrincipalAlreadyExistsException {

  private static final long serialVersionUID = 1L;

  public UserAccountAlreadyExistsException(String message) {
    super(message);
  }
}
