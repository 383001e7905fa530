/*
 * Checked subtype of SAML2ConfigurationException, so handlers catching that base also catch it;
 * each constructor hands its message and cause to the base.
 */
package com.sap.security.saml2.cfg.exceptions;

public class KeystoreViewEntryNotFoundException extends SAML2ConfigurationException {
  private static final long serialVersionUID = 1L;

  public KeystoreViewEntryNotFoundException() {}

  public KeystoreViewEntryNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }

  public KeystoreViewEntryNotFoundException(String message) {
    super(message);
  }

  public KeystoreViewEntryNotFoundException(Throwable cause) {
    super(cause);
  }

}
