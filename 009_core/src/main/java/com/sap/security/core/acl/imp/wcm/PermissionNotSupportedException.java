/*
 * Has no explicit constructor, so instances hold neither a message nor a cause.
 */
package com.sap.security.core.acl.imp.wcm;

/**
 * Class PermissionNotSupportedException.
 *
 * 
 */
public class PermissionNotSupportedException extends AclException {
  static final long serialVersionUID = 1182983352258538720L;

}
