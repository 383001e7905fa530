/*
 * A NoSuchPrincipalException for a missing user, built from a message or a nested cause.
 */
package com.sap.security.api;

public class NoSuchUserException extends NoSuchPrincipalException {

  private static final long serialVersionUID = 1L;

  public NoSuchUserException(String message) {
    super(message);
  }

  public NoSuchUserException(Throwable nestedException) {
    super(nestedException);
  }
}
