// Stand-in for the application server's cache management (com.sap.util.cache): replacement
// written for this project, called members only.
package com.sap.util.cache;

/**
 * Configuration of a cache region.
 */
public interface RegionConfigurationInfo {

  /** The count limit of the given level (1: critical limit). */
  public int getCountQuota(byte level);
}
