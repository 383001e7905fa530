package com.sap.security.core.acl.imp.wcm;

import com.sap.security.api.IPrincipal;

/**
 * One entry of an access control list: a principal granted (or, negative, denied) a
 * permission.
 */
public interface IAclEntry {

  public IAclPermission getPermission();

  public IPrincipal getPrincipal();

  public boolean isNegative();

  /**
   * Unlike the plain getters, isPropagated and checkPermission may read persistence, so they
   * declare AclPersistenceException.
   */
  public boolean isPropagated() throws AclPersistenceException;

  public boolean checkPermission(IAclPermission permission) throws AclPersistenceException;
}
