// Stand-in for the application server's cache management (com.sap.util.cache): replacement
// written for this project, called members only.
package com.sap.util.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A cache region: elements kept in access order, the least recently used ones evicted above the
 * count limit "_COUNT_CRITICAL_LIMIT_THRESHOLD" of the region configuration, and elements put
 * with a time to live dropped once it has passed.
 */
public class CacheRegion {

  private final String mName;
  private final int mCountLimit;
  private final Group mGroup = new Group();

  CacheRegion(String name, Properties configuration) {
    mName = name;
    int limit = 0;
    try {
      limit = Integer.parseInt(configuration.getProperty("_COUNT_CRITICAL_LIMIT_THRESHOLD", "0"));
    } catch (NumberFormatException e) {
      limit = 0;
    }
    mCountLimit = limit;
  }

  public String getRegionName() {
    return mName;
  }

  public CacheFacade getCacheFacade() {
    return mGroup;
  }

  public RegionConfigurationInfo getRegionConfigurationInfo() {
    return new RegionConfigurationInfo() {
      public int getCountQuota(byte level) {
        return mCountLimit;
      }
    };
  }

  private static final class Entry {
    final Object object;
    final Map attributes;
    final long expires;

    Entry(Object object, Map attributes, long expires) {
      this.object = object;
      this.attributes = attributes;
      this.expires = expires;
    }
  }

  private final class Group implements CacheGroup {

    private final LinkedHashMap mEntries = new LinkedHashMap(16, 0.75f, true) {
      private static final long serialVersionUID = 1L;

      protected boolean removeEldestEntry(Map.Entry eldest) {
        return mCountLimit > 0 && size() > mCountLimit;
      }
    };

    public synchronized Object get(String key) {
      Entry e = (Entry) mEntries.get(key);
      if (e == null) {
        return null;
      }
      if (e.expires > 0 && e.expires <= System.currentTimeMillis()) {
        mEntries.remove(key);
        return null;
      }
      return e.object;
    }

    public void put(String key, Object object, boolean synchronous, boolean suppressInvalidation) {
      put(key, object, null, synchronous, suppressInvalidation);
    }

    public synchronized void put(String key, Object object, Map attributes, boolean synchronous, boolean suppressInvalidation) {
      long expires = 0;
      if (attributes != null && attributes.get("_ttl") != null) {
        long ttl = Long.parseLong(String.valueOf(attributes.get("_ttl")));
        if (ttl > 0) {
          expires = System.currentTimeMillis() + ttl;
        }
      }
      mEntries.put(key, new Entry(object, attributes == null ? null : new HashMap(attributes), expires));
    }

    public synchronized void remove(String key) {
      mEntries.remove(key);
    }

    public void remove(String key, boolean synchronous, boolean suppressInvalidation) {
      remove(key);
    }

    public synchronized void remove(Map attributes) {
      if (attributes == null) {
        mEntries.clear();
        return;
      }
      for (Iterator it = mEntries.values().iterator(); it.hasNext();) {
        Entry e = (Entry) it.next();
        if (e.attributes != null && e.attributes.entrySet().containsAll(attributes.entrySet())) {
          it.remove();
        }
      }
    }

    public void remove(Map attributes, boolean synchronous, boolean suppressInvalidation) {
      remove(attributes);
    }

    public synchronized void removeBundle(Set keys) {
      mEntries.keySet().removeAll(keys);
    }

    public void removeBundle(Set keys, boolean synchronous, boolean suppressInvalidation) {
      removeBundle(keys);
    }

    public synchronized Set keySet() {
      return new HashSet(mEntries.keySet());
    }
  }
}
