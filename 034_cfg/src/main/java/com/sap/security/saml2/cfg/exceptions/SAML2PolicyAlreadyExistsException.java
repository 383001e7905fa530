/*
 * Checked SAML2ConfigurationException subtype; its sole constructor takes a message and no cause.
 */
package com.sap.security.saml2.cfg.exceptions;

public class SAML2PolicyAlreadyExistsException extends SAML2ConfigurationException {
  private static final long serialVersionUID = 1L;

  public SAML2PolicyAlreadyExistsException(String message) {
    super(message);
  }

}
