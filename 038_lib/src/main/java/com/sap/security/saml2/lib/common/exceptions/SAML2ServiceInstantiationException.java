package com.sap.security.saml2.lib.common.exceptions;

/**
 * Thrown when no adapter of a platform service (configuration storage, keystore service,
 * security checker, revocation checker ...) can be obtained. Unchecked, as services are obtained
 * in constructors of configuration objects.
 */
public class SAML2ServiceInstantiationException extends RuntimeException {

  private static final long serialVersionUID = -3020925771530381637L;

  public SAML2ServiceInstantiationException(String message) {
    super(message);
  }

  /**
   * The cause is the error of the last adapter class tried, and may be null.
   */
  public SAML2ServiceInstantiationException(String message, Throwable cause) {
    super(message, cause);
  }
}
