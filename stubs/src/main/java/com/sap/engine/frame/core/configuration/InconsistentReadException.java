// Stand-in for the application server engine: the configuration changed while it was read.
package com.sap.engine.frame.core.configuration;

public class InconsistentReadException extends ConfigurationException {

  public InconsistentReadException(String message) {
    super(message);
  }

  public InconsistentReadException(Throwable cause) {
    super(cause);
  }

  public InconsistentReadException(String message, Throwable cause) {
    super(message, cause);
  }
}
