package com.sap.security.api.umap.system;

import java.util.Enumeration;

/**
 * A system landscape as user mapping sees it.
 */
public interface ISystemLandscapeWrapper {

  /**
   * The aliases come as a raw Enumeration, and each one can be passed to getSystemByAlias.
   */
  public Enumeration getAllAliases() throws ExceptionInImplementationException;

  public ISystemLandscapeObject getSystemByAlias(String alias) throws ExceptionInImplementationException;
}
