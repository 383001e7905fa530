package com.sap.security.api.umap.system;

import java.util.Enumeration;

/**
 * One back-end system of a landscape, with its attributes.
 */
public interface ISystemLandscapeObject {

  /**
   * A system has both an alias and a unique key; the landscapes look systems up by alias.
   */
  public String getAlias();

  public String getUniqueKey();

  public String getAttribute(String name);

  public Enumeration getAttributeNames();

  public String getLogonMethod();

  public String getStorageKeyPrefix();
}
