/*
 * A NoSuchPrincipalException for a missing user account; built from a message, or from a nested
 * cause with a message.
 */
package com.sap.security.api;

public class NoSuchUserAccountException extends NoSuchPrincipalException {

  private static final long serialVersionUID = 1L;

  public NoSuchUserAccountException(String message) {
    super(message);
  }

  public NoSuchUserAccountException(Throwable nestedException, String message) {
    super(nestedException, message);
  }
}
