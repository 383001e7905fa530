package com.sap.security.core.acl.imp.wcm;

/**
 * A list of IAclPermission objects.
 */
public interface IAclPermissionList {

  /**
   * size counts the permissions; iterator returns them one by one.
   */
  public int size();

  public IAclPermissionListIterator iterator();
}
