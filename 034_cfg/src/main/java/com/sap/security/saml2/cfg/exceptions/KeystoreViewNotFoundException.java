/*
 * Checked subtype of SAML2ConfigurationException; catch blocks for the base type handle it too,
 * and its constructors forward message and cause unchanged.
 */
package com.sap.security.saml2.cfg.exceptions;

public class KeystoreViewNotFoundException extends SAML2ConfigurationException {
  private static final long serialVersionUID = 1L;

  public KeystoreViewNotFoundException() {}

  public KeystoreViewNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }

  public KeystoreViewNotFoundException(String message) {
    super(message);
  }

  public KeystoreViewNotFoundException(Throwable cause) {
    super(cause);
  }

}
