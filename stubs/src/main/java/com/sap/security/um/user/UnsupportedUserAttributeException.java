/*
 * Stand-in for the exception of the cloud platform's user management API thrown for a user
 * attribute the user store does not support.
 */
package com.sap.security.um.user;

public class UnsupportedUserAttributeException extends Exception {

  private static final long serialVersionUID = 1L;

  public UnsupportedUserAttributeException(String message) {
    super(message);
  }
}
