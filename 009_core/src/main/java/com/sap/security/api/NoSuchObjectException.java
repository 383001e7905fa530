/*
 * Checked UMException for a missing object; it takes only a message.
 */
package com.sap.security.api;

public class NoSuchObjectException extends UMException {

  private static final long serialVersionUID = 1L;

  public NoSuchObjectException(String message) {
    super(message);
  }
}
