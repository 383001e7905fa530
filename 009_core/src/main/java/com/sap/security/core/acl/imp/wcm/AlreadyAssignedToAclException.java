/*
 * Has only the implicit no-argument constructor, so it carries no message.
 */
package com.sap.security.core.acl.imp.wcm;

/**
 * Class AlreadyAssignedToAclException.
 *
 * 
 */
public class AlreadyAssignedToAclException extends AclException {
  static final long serialVersionUID = -618980556523902374L;

}
