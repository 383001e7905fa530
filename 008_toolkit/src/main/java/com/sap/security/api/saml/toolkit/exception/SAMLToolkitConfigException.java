package com.sap.security.api.saml.toolkit.exception;

import com.sap.security.core.server.util0.IDMessage;

/**
 * Thrown when errors in the configuration of the SAML Toolkit are detected. 
 */

public class SAMLToolkitConfigException extends SAMLToolkitException {

  /**
   * The serial version number.
   */

  static final long serialVersionUID = -1267803410911096350L;


  /**
   * Creates an SAMLToolkitConfigException with no message and a wrapped Throwable.
   */

  public SAMLToolkitConfigException(Throwable wrappedThrowable) {
    // The wrapped Throwable is passed up unchanged, so this exception carries no message of its
    // own and its text comes only from the wrapped cause.
    super(wrappedThrowable);
  }


  /**
   * Creates a SAMLToolkitConfigException with a message and a wrapped Throwable.
   */

  public SAMLToolkitConfigException(IDMessage message, Throwable rootCause) {
    // The message and root cause go to IDException together, so callers should build the message
    // from a SAMLToolkitMessage constant to keep its bundle and prefixes.
    super(message, rootCause);
  }

}
