package com.sap.security.saml2.lib.common.exceptions;

import com.sap.security.saml2.lib.common.SAML2Exception;

/**
 * Thrown when a library service (CDC reader/writer, ...) cannot be instantiated.
 */
public class SAML2ServiceInstantiationException extends SAML2Exception {

  private static final long serialVersionUID = -3020925771530381637L;

  public SAML2ServiceInstantiationException(String message) {
    super(message);
  }

  public SAML2ServiceInstantiationException(String message, Throwable cause) {
    super(message, cause);
  }
}
