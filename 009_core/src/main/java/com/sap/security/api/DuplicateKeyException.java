/*
 * User-management exception built from a message only, named for a duplicate key.
 */
package com.sap.security.api;

public class DuplicateKeyException extends UMException {

  private static final long serialVersionUID = 1L;

  public DuplicateKeyException(String message) {
    super(message);
  }
}
