/*
 * Declared by addSupportedPermission, removeSupportedPermission, removePermission, addMember and
 * removeMember.
 */
package com.sap.security.core.acl.imp.wcm;

/**
 * Class PredefinedPermissionException.
 *
 * 
 */
public class PredefinedPermissionException extends AclException {
  static final long serialVersionUID = 5619838924081428003L;

}
