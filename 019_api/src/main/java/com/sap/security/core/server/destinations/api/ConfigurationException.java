package com.sap.security.core.server.destinations.api;

import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.IDMessage;

/**
 * This exception is thrown by all destinations if configuration problems occurred.
 */
public class ConfigurationException extends IDException {

  /**
   * Creates an exception for configuration problems.
   * @param msg The error message. Should be part of the message bundle for localization.
   * @param rootException The originating exception object.
   * @see ConfigurationMessage
   */
  public ConfigurationException(IDMessage msg, Throwable rootException) {
    // Both the message and the root cause go to IDException unchanged, so the message's bundle and
    // prefixes decide how this exception is rendered.
    super(msg, rootException);
  }
}
