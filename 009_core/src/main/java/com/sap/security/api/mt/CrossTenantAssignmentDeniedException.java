/*
 * Unchecked UMRuntimeException for a denied assignment across tenants; it takes only a message.
 */
package com.sap.security.api.mt;

import com.sap.security.api.UMRuntimeException;

public class CrossTenantAssignmentDeniedException extends UMRuntimeException {

  private static final long serialVersionUID = 1L;

  public CrossTenantAssignmentDeniedException(String message) {
    super(message);
  }
}
