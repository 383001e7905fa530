// Stand-in for the application server engine's user mapping: a user could not be mapped.
package com.sap.engine.services.security.authentication.umapping;

public class UserMappingException extends Exception {

  public UserMappingException(String message) {
    super(message);
  }

  public UserMappingException(String message, Throwable cause) {
    super(message, cause);
  }
}
