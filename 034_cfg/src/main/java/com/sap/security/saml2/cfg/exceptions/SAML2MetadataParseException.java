/*
 * Checked subtype of SAML2ConfigurationException whose constructors pass message and cause
 * straight to the base.
 */
package com.sap.security.saml2.cfg.exceptions;

public class SAML2MetadataParseException extends SAML2ConfigurationException {
  private static final long serialVersionUID = 1L;

  /**
   * Leaves both message and cause null, so getMessage returns null.
   */
  public SAML2MetadataParseException() {}

  public SAML2MetadataParseException(String message, Throwable cause) {
    super(message, cause);
  }

  public SAML2MetadataParseException(String message) {
    super(message);
  }

  public SAML2MetadataParseException(Throwable cause) {
    super(cause);
  }

}
