/*
 * Unchecked UMRuntimeException for a missing PCD role, built only from a nested cause.
 */
package com.sap.security.api;

public class NoSuchPCDRoleException extends UMRuntimeException {

  private static final long serialVersionUID = 1L;

  public NoSuchPCDRoleException(Throwable nestedException) {
    super(nestedException);
  }
}
