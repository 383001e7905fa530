/*
 * A NoSuchPrincipalException for a missing group, built from a message or a nested cause.
 */
package com.sap.security.api;

public class NoSuchGroupException extends NoSuchPrincipalException {

  private static final long serialVersionUID = 1L;

  public NoSuchGroupException(String message) {
    super(message);
  }

  public NoSuchGroupException(Throwable nestedException) {
    super(nestedException);
  }
}
