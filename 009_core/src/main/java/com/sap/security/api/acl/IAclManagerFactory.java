package com.sap.security.api.acl;

/**
 * Hands out the ACL manager of an application.
 */
public interface IAclManagerFactory {

  public IAclManager getAclManager(String applicationID);

  /**
   * UMFactory.getAllAclManagers passes this array on unchanged.
   */
  public String[] getAllAclManagers();
}
