// Stand-in for the application server engine's user mapping: no user matches.
package com.sap.engine.services.security.authentication.umapping;

public class UserMappingNoSuchUserException extends UserMappingException {

  public UserMappingNoSuchUserException(String message) {
    super(message);
  }

  public UserMappingNoSuchUserException(String message, Throwable cause) {
    super(message, cause);
  }
}
