/*
 * User-management exception that carries only a nested cause, with no message of its own.
 */
package com.sap.security.api;

public class AttributeValueAlreadyExistsException extends UMException {

  private static final long serialVersionUID = 1L;

  public AttributeValueAlreadyExistsException(Throwable nestedException) {
    super(nestedException);
  }
}
