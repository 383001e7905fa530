// Stand-in for the application server engine: a configuration or entry of that name exists already.
package com.sap.engine.frame.core.configuration;

public class NameAlreadyExistsException extends ConfigurationException {

  public NameAlreadyExistsException(String message) {
    super(message);
  }

  public NameAlreadyExistsException(Throwable cause) {
    super(cause);
  }

  public NameAlreadyExistsException(String message, Throwable cause) {
    super(message, cause);
  }
}
