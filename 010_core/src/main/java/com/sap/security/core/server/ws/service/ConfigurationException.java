/*
 * Checked exception that carries a message; the wrapping constructor copies only ex.getMessage().
 */
package com.sap.security.core.server.ws.service;

public class ConfigurationException extends Exception {
  public ConfigurationException(String message) {
    super(message);
  }
  
  public ConfigurationException(Exception ex) {
    super(ex.getMessage());
  }
}
