/*
 * Built only through the implicit no-argument constructor, with no message or cause.
 */
package com.sap.security.core.acl.imp.wcm;

/**
 * Class NotAuthenticatedException.
 *
 * 
 */
public class NotAuthenticatedException extends AclException {
  static final long serialVersionUID = -8709370983436831858L;

}
