/*
 * Checked exception that assertion apply methods throw, wrapping an ID message and an underlying
 * cause.
 */
package com.sap.security.core.policy.exceptions;

import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;

public class ProcessException extends IDException {
  
  /**
   * Both the message and the cause go unchanged to the IDException constructor.
   */
  public ProcessException(IDMessage xiMessage, Throwable xiCause) {
      super(xiMessage, xiCause);
  }
}
