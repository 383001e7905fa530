// Stand-in for the portal base cache (com.sap.ip.basecomps.cache): replacement written for this
// project, called members only; regions are kept in this process.
package com.sap.ip.basecomps.cache;

import java.util.Collection;

/**
 * Administration of all regions.
 */
public final class CacheAdmin {

  private CacheAdmin() {
  }

  /** The names of all defined regions. */
  public static Collection getAllRegions() {
    return CacheAccess.regionNames();
  }

  /** Drops the expired elements of all regions. */
  public static void cleanup() {
    CacheAccess.cleanupAll();
  }
}
