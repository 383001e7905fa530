/*
 * Checked exception that carries only a message given at construction.
 */
package com.sap.security.api.vault;

public class InvalidFormatException extends Exception {

  private static final long serialVersionUID = 1L;

  public InvalidFormatException(String message) {
    super(message);
  }
}
