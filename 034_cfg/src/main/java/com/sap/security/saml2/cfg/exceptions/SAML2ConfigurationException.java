/*
 * Base checked exception: it extends Exception, so callers must catch or declare it, and every
 * other exception type shown here extends it.
 */
package com.sap.security.saml2.cfg.exceptions;

public class SAML2ConfigurationException extends Exception {
  private static final long serialVersionUID = 1L;

  public SAML2ConfigurationException() {}

  public SAML2ConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }

  public SAML2ConfigurationException(String message) {
    super(message);
  }

  public SAML2ConfigurationException(Throwable cause) {
    super(cause);
  }

}
