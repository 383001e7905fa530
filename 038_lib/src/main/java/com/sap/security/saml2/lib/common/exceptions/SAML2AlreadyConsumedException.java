package com.sap.security.saml2.lib.common.exceptions;

import com.sap.security.saml2.lib.common.SAML2Exception;

/**
 * Thrown when an assertion that was already consumed is received again (replay).
 */
public class SAML2AlreadyConsumedException extends SAML2Exception {

  private static final long serialVersionUID = 7709251032315829178L;

  public SAML2AlreadyConsumedException(String message) {
    // Carries only a message; the replay is detected here rather than caused by another exception.
    super(message);
  }
}
