/*
 * Declared by IAclManager's createAcl, changeAclID and changeMultipleAclIDs; this one carries no
 * message.
 */
package com.sap.security.core.acl.imp.wcm;

/**
 * Class AclExistsException.
 *
 * 
 */
public class AclExistsException extends AclException {
  static final long serialVersionUID = 563198037007006307L;

  public AclExistsException() {
  }
}
