// Stand-in for the application server engine's user mapping: more than one user matches.
package com.sap.engine.services.security.authentication.umapping;

public class UserMappingDuplicateUserException extends UserMappingException {

  public UserMappingDuplicateUserException(String message) {
    super(message);
  }

  public UserMappingDuplicateUserException(String message, Throwable cause) {
    super(message, cause);
  }
}
