package com.sap.security.core.acl.imp.wcm;

/**
 * A list of object types.
 */
public interface IObjectTypeList {

  /**
   * Only the size is exposed; the types cannot be read back through it.
   */
  public int size();
}
