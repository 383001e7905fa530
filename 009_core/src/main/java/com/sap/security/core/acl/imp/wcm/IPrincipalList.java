package com.sap.security.core.acl.imp.wcm;

/**
 * A list of com.sap.security.api.IPrincipal objects.
 */
public interface IPrincipalList {

  public int size();

  /**
   * size counts the principals; iterator returns them one by one.
   */
  public IPrincipalListIterator iterator();
}
