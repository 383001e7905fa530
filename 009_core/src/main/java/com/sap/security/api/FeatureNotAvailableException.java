/*
 * Exception derived from UMRuntimeException, which can be created with or without a message.
 */
package com.sap.security.api;

public class FeatureNotAvailableException extends UMRuntimeException {

  private static final long serialVersionUID = 1L;

  public FeatureNotAvailableException() {
    super();
  }

  public FeatureNotAvailableException(String message) {
    super(message);
  }
}
