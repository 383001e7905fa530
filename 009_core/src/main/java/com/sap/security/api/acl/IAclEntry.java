/*
 * One ACL entry: a principal, a permission string and whether it is inherited.
 */
package com.sap.security.api.acl;

import com.sap.security.api.IPrincipal;

public interface IAclEntry {

  public String getPermission();
  public IPrincipal getPrincipal();
  public boolean isInherited();
}
