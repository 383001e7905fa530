// Stand-in for the application server engine: no configuration or entry of that name.
package com.sap.engine.frame.core.configuration;

public class NameNotFoundException extends ConfigurationException {

  public NameNotFoundException(String message) {
    super(message);
  }

  public NameNotFoundException(Throwable cause) {
    super(cause);
  }

  public NameNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }
}
