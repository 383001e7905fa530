/*
 * Declared by removePermission, removeSupportedPermission and AclPermissionImpl's addMember and
 * removeMember.
 */
package com.sap.security.core.acl.imp.wcm;

/**
 * Class PermissionUsedException.
 *
 * 
 */
public class PermissionUsedException extends AclException {
  static final long serialVersionUID = 7409494398374283682L;

}
