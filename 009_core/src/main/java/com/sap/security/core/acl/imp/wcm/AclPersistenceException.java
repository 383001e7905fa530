/*
 * Declared by each IAclManager method except cacheRemoveAcl; AclPermissionImpl.getDescription
 * rethrows it unchanged, while any other failure there falls back to the permission name.
 */
package com.sap.security.core.acl.imp.wcm;

/**
 * Class AclPersistenceException
 *
 * 
 */
public class AclPersistenceException extends AclException {
  static final long serialVersionUID = -6513904447173717923L;

  /**
   * Constructor.
   *
   */
  public AclPersistenceException() {
  }

  /**
   * Constructor.
   *
   * @param message descriptive message
   */
  public AclPersistenceException(String message) {
    super(message);
  }

  public AclPersistenceException(Exception ex) {
    super(ex);
  }

  public AclPersistenceException(Exception ex, String message) {
    super(ex, message);
  }
}
