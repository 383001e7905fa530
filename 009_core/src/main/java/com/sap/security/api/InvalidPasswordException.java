/*
 * Checked UMException subclass for an invalid password, built with or without a message.
 */
package com.sap.security.api;

public class InvalidPasswordException extends UMException {

  private static final long serialVersionUID = 1L;

  public InvalidPasswordException() {
    super();
  }

  public InvalidPasswordException(String message) {
    super(message);
  }
}
