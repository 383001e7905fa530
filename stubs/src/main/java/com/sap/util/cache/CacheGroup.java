// Stand-in for the application server's cache management (com.sap.util.cache): replacement
// written for this project, called members only.
package com.sap.util.cache;

import java.util.Map;
import java.util.Set;

import com.sap.util.cache.exception.CacheException;

/**
 * The elements of a cache region by key. The two boolean arguments of the modifying methods are
 * "synchronous" and "local only": this cache has no cluster, so every change is local and
 * synchronous anyway.
 */
public interface CacheGroup extends CacheFacade {

  public Object get(String key);

  /** Puts an element without attributes. */
  public void put(String key, Object object, boolean synchronous, boolean suppressInvalidation) throws CacheException;

  /**
   * Puts an element with attributes; the attribute "_ttl" gives its time to live in milliseconds.
   */
  public void put(String key, Object object, Map attributes, boolean synchronous, boolean suppressInvalidation) throws CacheException;

  public void remove(String key);

  public void remove(String key, boolean synchronous, boolean suppressInvalidation);

  /** Removes all elements whose attributes contain the given ones; all elements for null. */
  public void remove(Map attributes);

  public void remove(Map attributes, boolean synchronous, boolean suppressInvalidation);

  public void removeBundle(Set keys);

  public void removeBundle(Set keys, boolean synchronous, boolean suppressInvalidation);

  public Set keySet();
}
