/*
 * Catchable as AclException; built only by its implicit, message-less constructor.
 */
package com.sap.security.core.acl.imp.wcm;

/**
 * Class NoAclException.
 *
 * 
 */
public class NoAclException extends AclException {
  static final long serialVersionUID = -2989627478585022640L;

}
