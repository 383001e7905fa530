package com.sap.security.core.acl.imp.wcm;

/**
 * Iterator over a list of com.sap.security.api.IPrincipal objects.
 */
public interface IPrincipalListIterator {

  public boolean hasNext();

  /**
   * Call hasNext before next; the interface offers no remove.
   */
  public com.sap.security.api.IPrincipal next();
}
