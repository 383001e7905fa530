/*
 * A NoSuchPrincipalException for a missing role, built from a message or a nested cause.
 */
package com.sap.security.api;

public class NoSuchRoleException extends NoSuchPrincipalException {

  private static final long serialVersionUID = 1L;

  public NoSuchRoleException(String message) {
    super(message);
  }

  public NoSuchRoleException(Throwable nestedException) {
    super(nestedException);
  }
}
