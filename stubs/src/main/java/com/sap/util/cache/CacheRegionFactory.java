// Stand-in for the application server's cache management (com.sap.util.cache): replacement
// written for this project, called members only.
package com.sap.util.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import com.sap.util.cache.exception.CacheException;

/**
 * The cache regions of this process, by name.
 */
public final class CacheRegionFactory {

  private static final CacheRegionFactory INSTANCE = new CacheRegionFactory();

  private final Map mRegions = new HashMap();

  private CacheRegionFactory() {
  }

  public static CacheRegionFactory getInstance() {
    return INSTANCE;
  }

  /** The names of the defined regions. */
  public synchronized Iterator iterateRegions() {
    return new ArrayList(mRegions.keySet()).iterator();
  }

  /** The region of the name, null if it is not defined. */
  public synchronized CacheRegion getCacheRegion(String name) {
    return (CacheRegion) mRegions.get(name);
  }

  /**
   * Defines a region. Only the storage "HashMapStorage" and the eviction policy "SimpleLRU"
   * exist here.
   */
  public synchronized void defineRegion(String name, String storage, String eviction, Properties configuration)
      throws CacheException {
    if (mRegions.containsKey(name)) {
      throw new CacheException("Region \"" + name + "\" is already defined");
    }
    if (!"HashMapStorage".equals(storage) || !"SimpleLRU".equals(eviction)) {
      throw new CacheException("Unknown storage \"" + storage + "\" or eviction policy \"" + eviction + "\"");
    }
    mRegions.put(name, new CacheRegion(name, configuration == null ? new Properties() : configuration));
  }
}
