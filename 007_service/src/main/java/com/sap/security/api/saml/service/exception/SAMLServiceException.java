package com.sap.security.api.saml.service.exception;

import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;

/**
 * This exception is thrown by the SAML Service API
 * on indication of internal failure of all sorts.
 *
 */
public class SAMLServiceException extends IDException {
  /** Standard serial ID. */
  final static long serialVersionUID = -4379039529880958156L;


  /**
   * Wraps any throwable as a system failure; SAMLServiceCallerException extends this, so a catch
   * here also takes caller faults.
   */
  public SAMLServiceException(Throwable wrappedThrowable) {
    super(wrappedThrowable);
  }

  /**
   * Used when a message should accompany the wrapped cause; the message type comes from the base
   * exception's package.
   */
  public SAMLServiceException(IDMessage message, Throwable rootCause) {
    super(message, rootCause);
  }
 
}
