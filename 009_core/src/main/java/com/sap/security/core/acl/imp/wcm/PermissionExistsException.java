/*
 * Declared by both IAclManager createPermission variants and AclPermissionImpl.addMember; carries
 * no message.
 */
package com.sap.security.core.acl.imp.wcm;

/**
 * Class PermissionExistsException.
 *
 * 
 */
public class PermissionExistsException extends AclException {
  static final long serialVersionUID = 2628096310453792323L;

}
