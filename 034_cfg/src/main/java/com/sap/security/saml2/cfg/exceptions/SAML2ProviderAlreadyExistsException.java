/*
 * Checked SAML2ConfigurationException subtype built only from a message; any cause must be
 * attached through initCause.
 */
package com.sap.security.saml2.cfg.exceptions;

public class SAML2ProviderAlreadyExistsException extends SAML2ConfigurationException {
  private static final long serialVersionUID = 1L;

  public SAML2ProviderAlreadyExistsException(String message) {
    super(message);
  }

}
