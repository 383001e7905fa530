/*
 * Group-specific case of PrincipalAlreadyExistsException, so a handler catching the parent type
 * also receives it; both constructors pass their arguments straight to the parent.
 */
package com.sap.security.api;

public class GroupAlreadyExistsException extends PrincipalAlreadyExistsException {

  private static final long serialVersionUID = 1L;

  public GroupAlreadyExistsException(String message) {
    super(message);
  }

  public GroupAlreadyExistsException(Throwable nestedException, String message) {
    super(nestedException, message);
  }
}
