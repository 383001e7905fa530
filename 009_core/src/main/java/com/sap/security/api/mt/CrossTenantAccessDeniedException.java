/*
 * Unchecked UMRuntimeException for denied access across tenants, built only from a nested cause.
 */
package com.sap.security.api.mt;

import com.sap.security.api.UMRuntimeException;

public class CrossTenantAccessDeniedException extends UMRuntimeException {

  private static final long serialVersionUID = 1L;

  public CrossTenantAccessDeniedException(Throwable nestedException) {
    super(nestedException);
  }
}
