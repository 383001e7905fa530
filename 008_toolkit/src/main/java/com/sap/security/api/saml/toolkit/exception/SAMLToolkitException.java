package com.sap.security.api.saml.toolkit.exception;

import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;

/**
 * Abstract so that callers must throw a concrete subclass, either the configuration or the process
 * variant, and handlers can still catch both through this one type.
 */
public abstract class SAMLToolkitException extends IDException {

  /**
   * The serial version number.
   */

  static final long serialVersionUID = 1279833965143938L;


  /**
   * Creates an exception with no message and a wrapped Throwable.
   */

  public SAMLToolkitException(Throwable wrappedThrowable) {
    // The cause is forwarded unchanged and no message is added, so any text comes from IDException
    // and the wrapped Throwable.
    super(wrappedThrowable);
  }


  /**
   * Creates an exception with a message and a wrapped Throwable.
   * @param msg message
   * @param r wrapped Throwable 
   */

  public SAMLToolkitException(IDMessage msg, Throwable r) {
    // Both arguments are handed to IDException as they are, and this class adds no check of its
    // own for a null message or a null cause.
    super(msg, r);
  }

}
