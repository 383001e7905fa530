package com.sap.security.api.umap.system;

/**
 * A set of back-end systems, each known by an alias.
 */
public interface ISystemLandscape {

  /**
   * Failures inside the implementation surface as the checked ExceptionInImplementationException.
   */
  public ISystemLandscapeObject getSystemByAlias(String alias) throws ExceptionInImplementationException;
}
