// Stand-in for the application server engine: the configuration is locked for write by another handler.
package com.sap.engine.frame.core.configuration;

public class ConfigurationLockedException extends ConfigurationException {

  public ConfigurationLockedException(String message) {
    super(message);
  }

  public ConfigurationLockedException(Throwable cause) {
    super(cause);
  }

  public ConfigurationLockedException(String message, Throwable cause) {
    super(message, cause);
  }
}
