/*
 * Has only the implicit constructor, so it carries no message.
 */
package com.sap.security.core.acl.imp.wcm;

/**
 * Class LastOwnerException.
 *
 * 
 */
public class LastOwnerException extends AclException {
  static final long serialVersionUID = 7498493747487098183L;

}
