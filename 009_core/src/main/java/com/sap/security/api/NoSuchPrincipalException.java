/*
 * Checked UMException for a missing principal, extended by the group, role, user and user account
 * variants; accepts a message, a cause, or both.
 */
package com.sap.security.api;

public class NoSuchPrincipalException extends UMException {

  private static final long serialVersionUID = 1L;

  public NoSuchPrincipalException(String message) {
    super(message);
  }

  public NoSuchPrincipalException(Throwable nestedException) {
    super(nestedException);
  }

  public NoSuchPrincipalException(Throwable nestedException, String message) {
    super(nestedException, message);
  }
}
