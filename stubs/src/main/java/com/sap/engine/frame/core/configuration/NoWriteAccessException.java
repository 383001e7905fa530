// Stand-in for the application server engine: the configuration was opened for read only.
package com.sap.engine.frame.core.configuration;

public class NoWriteAccessException extends ConfigurationException {

  public NoWriteAccessException(String message) {
    super(message);
  }

  public NoWriteAccessException(Throwable cause) {
    super(cause);
  }

  public NoWriteAccessException(String message, Throwable cause) {
    super(message, cause);
  }
}
