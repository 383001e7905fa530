/*
 * Checked UMException subclass for an invalid logon ID, with or without a message.
 */
package com.sap.security.api;

public class InvalidLogonIdException extends UMException {

  private static final long serialVersionUID = 1L;

  public InvalidLogonIdException() {
    super();
  }

  public InvalidLogonIdException(String message) {
    super(message);
  }
}
