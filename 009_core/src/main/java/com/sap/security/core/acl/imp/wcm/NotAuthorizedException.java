/*
 * Declared by both removeAcl overloads and by changeAclID of IAclManager.
 */
package com.sap.security.core.acl.imp.wcm;

/**
 * Class NotAuthorizedException.
 *
 * 
 */
public class NotAuthorizedException extends AclException {
  static final long serialVersionUID = -6548721998899098220L;

}
