/*
 * Declared by IAclManager's createAclEntry and removeAcl(IPrincipal, IAcl); built without a
 * message.
 */
package com.sap.security.core.acl.imp.wcm;

/**
 * Class InvalidClassException.
 *
 * 
 */
public class InvalidClassException extends AclException {
  static final long serialVersionUID = -7828221233360218063L;

}
