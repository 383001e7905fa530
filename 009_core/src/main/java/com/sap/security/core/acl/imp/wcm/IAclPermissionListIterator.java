package com.sap.security.core.acl.imp.wcm;

/**
 * Iterator over a list of IAclPermission objects.
 */
public interface IAclPermissionListIterator {

  public boolean hasNext();

  /**
   * Call hasNext before next; the interface offers no remove.
   */
  public IAclPermission next();
}
