package com.sap.security.api.saml.toolkit.exception;

import com.sap.security.core.server.util0.IDMessage;

/**
 * Thrown when a process fails where SAML data is being used.
 */

public class SAMLToolkitProcessException extends SAMLToolkitException {

  /**
   * The serial version number.
   */

  static final long serialVersionUID = -4618723055233479686L;


  /**
   * Creates an SAMLToolkitProcessException with no message and a wrapped Throwable.
   */

  public SAMLToolkitProcessException(Throwable wrappedThrowable) {
    super(wrappedThrowable);
  }


  /**
   * Creates a SAMLToolkitProcessException with a message and a wrapped Throwable.
   */

  public SAMLToolkitProcessException(IDMessage message, Throwable rootCause) {
    super(message, rootCause);
  }

}
