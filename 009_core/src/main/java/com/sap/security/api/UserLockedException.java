/*
 * Checked UMException for a locked user; it takes only a message.
 */
package com.sap.security.api;

public class UserLockedException extends UMException {

  private static final long serialVersionUID = 1L;

  public UserLockedException(String message) {
    super(message);
  }
}
