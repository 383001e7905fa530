package com.sap.security.saml2.lib.common.exceptions;

import com.sap.security.saml2.lib.common.SAML2Exception;

/**
 * Thrown when the peer of a SOAP exchange answers with a SOAP fault.
 */
public class SAML2SOAPFaultException extends SAML2Exception {

  private static final long serialVersionUID = 4262395207364734164L;

  public SAML2SOAPFaultException(String message) {
    // Carries only the message; the fault element itself is not kept.
    super(message);
  }
}
