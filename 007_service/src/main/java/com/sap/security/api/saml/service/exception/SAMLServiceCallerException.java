package com.sap.security.api.saml.service.exception;

import com.sap.security.core.server.util0.ExternalizableException;
import com.sap.security.core.server.util0.IDMessage;

/**
 * This exception is thrown by the SAML Service API
 * on indication of incorrect use of the service call.
 *
 */
public class SAMLServiceCallerException extends SAMLServiceException 
                                        implements ExternalizableException {
  /** Standard serial ID. */
  final static long serialVersionUID = 6219773213020885631L;


  /**
   * Wraps a cause without a message; the caller-fault meaning comes from the type alone, so catch
   * this before SAMLServiceException.
   */
  public SAMLServiceCallerException(Throwable wrappedThrowable) {
    super(wrappedThrowable);
  }

  /**
   * Pairs a message with its root cause; rootCause may be whatever the underlying failure was.
   */
  public SAMLServiceCallerException(IDMessage message, Throwable rootCause) {
    super(message, rootCause);
  }
  
}
