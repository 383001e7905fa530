// Stand-in for the application server engine: the configuration manager failed. A BaseException
// (callers read its stack trace string); the message is plain text.
package com.sap.engine.frame.core.configuration;

import com.sap.exception.BaseException;

public class ConfigurationException extends BaseException {

  private final String text;

  public ConfigurationException(String message) {
    super();
    this.text = message;
  }

  public ConfigurationException(Throwable cause) {
    super(cause);
    this.text = null;
  }

  public ConfigurationException(String message, Throwable cause) {
    super(cause);
    this.text = message;
  }

  public String getLocalizedMessage() {
    return text != null ? text : super.getLocalizedMessage();
  }
}
