package com.sap.security.saml2.lib.common;

/**
 * The general exception of the SAML 2.0 library: thrown when a token cannot be built, parsed,
 * signed, encrypted, serialized or transported.
 */
public class SAML2Exception extends Exception {

  /**
   * Fixed so that serialized instances stay compatible as the class changes.
   */
  private static final long serialVersionUID = 2851240633522468177L;

  public SAML2Exception(String message) {
    super(message);
  }

  public SAML2Exception(String message, Throwable cause) {
    super(message, cause);
  }

  public SAML2Exception(Throwable cause) {
    super(cause);
  }
}
