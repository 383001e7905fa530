package com.sap.security.api.umap.system;

import java.util.ArrayList;

/**
 * Hands out the system landscapes known to user mapping.
 */
public interface ISystemLandscapeFactory {

  /**
   * getSystemLandscapeWrappers returns a raw ArrayList; callers cast its elements.
   */
  public ISystemLandscape getLandscape(String type);

  /** The wrappers of all registered system landscapes. */
  public ArrayList getSystemLandscapeWrappers();
}
