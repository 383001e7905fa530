/*
 * User-management exception for a failed authentication, built either from a message alone or from
 * a nested cause plus a message.
 */
package com.sap.security.api;

public class AuthenticationFailedException extends UMException {

  private static final long serialVersionUID = 1L;

  public AuthenticationFailedException(String message) {
    super(message);
  }

  public AuthenticationFailedException(Throwable nestedException, String message) {
    super(nestedException, message);
  }
}
