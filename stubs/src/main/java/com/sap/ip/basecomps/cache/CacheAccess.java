// Stand-in for the portal base cache (com.sap.ip.basecomps.cache): replacement written for this
// project, called members only; regions are kept in this process.
package com.sap.ip.basecomps.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Access to one cache region: elements by key, each with a lifetime; above the region's
 * maximum weight the least recently used elements are dropped.
 */
public class CacheAccess {

  /** An element of a region. */
  public interface Entry {
    public Object getObject();
  }

  /** An element of a region, known by its key. */
  public interface Element {
    public Object getId();
  }

  private static final Map REGIONS = new HashMap();

  private static final class Item implements Entry, Element {
    final Object key;
    final Object object;
    final long expires;
    final int weight;

    Item(Object key, Object object, long expires, int weight) {
      this.key = key;
      this.object = object;
      this.expires = expires;
      this.weight = weight;
    }

    public Object getObject() {
      return object;
    }

    public Object getId() {
      return key;
    }

    boolean expired(long now) {
      return expires > 0 && expires <= now;
    }
  }

  private final String name;
  private final Attributes attributes;
  private final StatisticEntry statistics = new StatisticEntry();
  private final LinkedHashMap items = new LinkedHashMap(16, 0.75f, true);
  private int weight;

  private CacheAccess(String name, Attributes attributes) {
    this.name = name;
    this.attributes = attributes;
  }

  public static void defineRegion(String region, Attributes attributes) throws ObjectExistsException {
    synchronized (REGIONS) {
      if (REGIONS.containsKey(region)) {
        throw new ObjectExistsException("Region " + region + " already exists");
      }
      REGIONS.put(region, new CacheAccess(region, attributes));
    }
  }

  public static CacheAccess getAccess(String region) throws CacheException {
    synchronized (REGIONS) {
      CacheAccess access = (CacheAccess) REGIONS.get(region);
      if (access == null) {
        throw new CacheNotAvailableException("Region " + region + " is not defined");
      }
      return access;
    }
  }

  static Collection regionNames() {
    synchronized (REGIONS) {
      return new ArrayList(REGIONS.keySet());
    }
  }

  static void cleanupAll() {
    ArrayList all;
    synchronized (REGIONS) {
      all = new ArrayList(REGIONS.values());
    }
    for (Iterator it = all.iterator(); it.hasNext();) {
      ((CacheAccess) it.next()).removeExpired();
    }
  }

  private synchronized void removeExpired() {
    long now = System.currentTimeMillis();
    for (Iterator it = items.values().iterator(); it.hasNext();) {
      Item item = (Item) it.next();
      if (item.expired(now)) {
        weight -= item.weight;
        it.remove();
      }
    }
  }

  /**
   * @throws ObjectNotFoundException if there is no (unexpired) element of the key
   */
  public synchronized Object get(Object key) throws ObjectNotFoundException, NotARetrievableObjectException, InvalidHandleException {
    Item item = (Item) items.get(key);
    if (item != null && item.expired(System.currentTimeMillis())) {
      weight -= item.weight;
      items.remove(key);
      item = null;
    }
    statistics.read(item != null);
    if (item == null) {
      throw new ObjectNotFoundException("No element " + key + " in region " + name);
    }
    return item.object;
  }

  /**
   * Adds an element; its attributes give its lifetime and weight.
   * @throws ObjectExistsException if the key is in use
   */
  public synchronized void put(Object key, Attributes elementAttributes, Object object) throws ObjectExistsException {
    if (items.containsKey(key)) {
      throw new ObjectExistsException("Element " + key + " already exists in region " + name);
    }
    Attributes a = elementAttributes != null ? elementAttributes : attributes;
    long lifetime = a.getLifetime();
    if (lifetime < 0 && elementAttributes != null) {
      lifetime = attributes.getLifetime();
    }
    int w = a.getElementWeight();
    items.put(key, new Item(key, object, lifetime > 0 ? System.currentTimeMillis() + lifetime : 0, w));
    weight += w;
    statistics.write();
    int max = attributes.getWeight();
    for (Iterator it = items.values().iterator(); max > 0 && weight > max && it.hasNext();) {
      Item eldest = (Item) it.next();
      weight -= eldest.weight;
      it.remove();
    }
  }

  /** Removes the element of the key in this process. */
  public synchronized void delete(Object key) throws CacheException {
    Item item = (Item) items.remove(key);
    if (item != null) {
      weight -= item.weight;
    }
  }

  /** Removes the element of the key everywhere (here: in this process). */
  public void destroy(Object key) throws CacheException {
    delete(key);
  }

  /** Removes all elements in this process. */
  public synchronized void delete() throws CacheException {
    items.clear();
    weight = 0;
  }

  /** Removes all elements everywhere (here: in this process). */
  public void destroy() throws CacheException {
    delete();
  }

  /** Removes all elements. */
  public void invalidate() throws CacheException {
    delete();
  }

  public StatisticEntry getRegionStatistics() {
    return statistics;
  }

  /** The region attributes, with the weight held now. */
  public synchronized Attributes getAttributes() throws CacheException {
    attributes.setRealWeight(weight);
    return attributes;
  }

  /** The elements (each an {@link Entry} and {@link Element}). */
  public synchronized Set getEntries() throws CacheException {
    return new HashSet(items.values());
  }
}
