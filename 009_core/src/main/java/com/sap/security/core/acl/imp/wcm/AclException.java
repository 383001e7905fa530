/*
 * Base checked exception for ACL errors; because it extends UMException, callers that catch
 * UMException also catch every subtype here.
 */
package com.sap.security.core.acl.imp.wcm;

import com.sap.security.api.UMException;

/**
 * Class AclException
 *
 * 
 */
public class AclException extends UMException {
  static final long serialVersionUID = -624865242057601657L;

  /**
   * Constructor.
   */
  public AclException() {
  }

  /**
   * Constructor.
   *
   * @param message descriptive message
   */
  public AclException(String message) {
    super(message);
  }

  /**
   * Passes only the cause on to UMException.
   */
  public AclException(Exception ex) {
    super(ex);
  }

  public AclException(Exception ex, String message) {
    super(ex, message);
  }
}
