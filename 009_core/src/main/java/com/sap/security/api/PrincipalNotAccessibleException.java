/*
 * Unchecked UMRuntimeException for a principal that cannot be accessed, built from a message or a
 * nested cause.
 */
package com.sap.security.api;

public class PrincipalNotAccessibleException extends UMRuntimeException {

  private static final long serialVersionUID = 1L;

  public PrincipalNotAccessibleException(String message) {
    super(message);
  }

  public PrincipalNotAccessibleException(Throwable nestedException) {
    super(nestedException);
  }
}
