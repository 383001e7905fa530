/*
 * Adapts one region of the cache library to the ICache interface, so callers read, store and
 * remove entries through a single CacheFacade. initialize must run first. It builds the region
 * name from the owner and looks the region up. Only when that lookup fails does it define the
 * region, with LRU eviction and thresholds derived from the requested size. Afterwards
 * mCacheAccess and mConfiguration serve every other instance method, each key is cast to String,
 * and puts may carry a per-entry time to live in milliseconds. The invalidateAllRegions methods
 * use no instance state and clear every region whose name starts with UME_Cache_; operations log
 * to the performance tracer when cache access tracing is active.
 */
package com.sap.security.core.util.cache;

import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.tools.PerformanceTracer;
import com.sap.security.core.util.IUMTrace;
import com.sap.util.cache.CacheControl;
import com.sap.util.cache.CacheFacade;
import com.sap.util.cache.CacheGroup;
import com.sap.util.cache.CacheRegionFactory;
import com.sap.util.cache.RegionConfigurationInfo;
import com.sap.util.cache.exception.CacheException;
import com.sap.util.cache.spi.policy.ElementAttributes;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * The class CMLCache is a wrapper for the BaseTech cache. It allows to set
 * lifetimes for each entry.
 * <p>
 * Each cache uses a region named "UME_Cache_" followed by the owner. If the
 * region is already defined (e.g. in cache-configuration.xml), its
 * configuration is used. Otherwise the region is defined dynamically with
 * the following thresholds, for both entry count and memory size:
 * <ul>
 * <li>Critical Limit - 100% of the cache size.
 * <li>Upper Limit - 95% of the cache size.
 * <li>Start of Eviction - 80% of the cache size.
 * </ul>
 */
public class CMLCache implements ICache {
   
  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/cache/CMLCache.java#2 $ from $DateTime: 2010/07/08 16:39:58 $ ($Change: 25394 $)";

  private static final HashMap EMPTY_ATTRIBUTES = new HashMap();

  /**
   * Region name, UME_Cache_ followed by the owner passed to initialize; used for the lookup and
   * quoted in every log and error message.
   */
  private String mCacheID;
  /**
   * Facade of the region, set only by initialize; every caller casts it to CacheGroup, so any
   * cache call made before initialize hits a null reference.
   */
  private CacheFacade mCacheAccess;
  private CacheControl mCacheControl;

  private int mInitialSize;
  private ElementAttributes mDefaultAttributes;
  /**
   * Configuration read back from the region after lookup or definition; for a preconfigured region
   * these values, not initialize's arguments, decide the quota that getMaxSize reports.
   */
  private RegionConfigurationInfo mConfiguration;

  /**
   * Shared trace used for error output from puts and debug output from region lookup and bulk
   * invalidation.
   */
  private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
  private static PerformanceTracer mPerfTracer = PerformanceTracer.getInstance();


    /**
     * Walks every region the factory knows, not just this instance's, and clears each UME-owned
     * region through remove(Map) with a null map.
     */
    public void invalidateAllRegions() {
        
        Iterator iter = CacheRegionFactory.getInstance().iterateRegions();
        while (iter.hasNext()) {
            String region = (String)iter.next();
            // The prefix matches the names initialize builds, so both preconfigured and
            // dynamically defined UME regions are cleared; null names are skipped.
            if (region != null && region.startsWith("UME_Cache_")) {
                try {
                    ((CacheGroup)CacheRegionFactory.getInstance().getCacheRegion(region).getCacheFacade()).remove((java.util.Map)null);                        
                }
                catch (Exception e) {
                   // A failure clearing one region is only traced at debug level, and the loop
                   // moves on, so the remaining regions are still cleared.
                   if (mTrace.beDebug()) {
                        mTrace.debugT("invalidateAllRegionsLocally", e);
                   }
                }
            }
        }
    }   
    
    /**
     * Exclusions are compared against full region names, so an entry must include the prefix, for
     * example UME_Cache_users; a null collection excludes nothing and behaves like
     * invalidateAllRegions().
     */
    public void invalidateAllRegions(Collection excludedRegions) {
        
        Iterator iter = CacheRegionFactory.getInstance().iterateRegions();
        while (iter.hasNext()) {
            String region = (String)iter.next();
            if (region != null && region.startsWith("UME_Cache_")) {
                if (excludedRegions == null || !excludedRegions.contains(region)) {
                        try {
                            ((CacheGroup)CacheRegionFactory.getInstance().getCacheRegion(region).getCacheFacade()).remove((java.util.Map)null);                        
                        }
                        catch (Exception e) {
                            if (mTrace.beDebug()) {
                                mTrace.debugT("invalidateAllRegionsLocally(Collection)", e);
                            }
                        }        
                }
            }
        }        
    }
    
    
    /**
     * Same walk as invalidateAllRegions, but each region is cleared through the remove(Map,
     * boolean, boolean) overload with false and true, the flags the instance-level Locally methods
     * also pass.
     */
    public void invalidateAllRegionsLocally() {
        
        Iterator iter = CacheRegionFactory.getInstance().iterateRegions();
        while (iter.hasNext()) {
            String region = (String)iter.next();
            if (region != null && region.startsWith("UME_Cache_")) {
                try {
                    ((CacheGroup)CacheRegionFactory.getInstance().getCacheRegion(region).getCacheFacade()).remove((java.util.Map)null, false, true);
                }
                catch (Exception e) {
                    if (mTrace.beDebug()) {
                        mTrace.debugT("invalidateAllRegionsLocally", e);
                    }
                }
            }
        }
    }  
    
    /**
     * Combines the exclusion check of invalidateAllRegions(Collection) with the false/true remove
     * overload; a null collection clears every UME region.
     */
    public void invalidateAllRegionsLocally(Collection excludedRegions) {
        
        Iterator iter = CacheRegionFactory.getInstance().iterateRegions();
        while (iter.hasNext()) {
            String region = (String)iter.next();
            if (region != null && region.startsWith("UME_Cache_")) {
                if (excludedRegions == null || !excludedRegions.contains(region)) {
                    try {
                        ((CacheGroup)CacheRegionFactory.getInstance().getCacheRegion(region).getCacheFacade()).remove((java.util.Map)null, false, true);
                    }
                    catch (Exception e) {
                        if (mTrace.beDebug()) {
                            mTrace.debugT("invalidateAllRegionsLocally(Collection)", e);
                        }
                    }                    
                }
            }
        }
    }
    
    

  private CacheFacade getCacheFacade() {
    return mCacheAccess;
  }

  /**
   * Nothing is released here, so the region stays registered with the factory and keeps its
   * entries after cleanup.
   */
  public void cleanup() {
    // noop
  }

  /**
   * 
   * @see com.sap.security.core.util.cache.ICache#get(java.lang.Object)
   */
  public Object get(Object _key) {

    // The key is cast to String, so a non-String key throws ClassCastException; a miss returns
    // null.
    Object result = ((CacheGroup)mCacheAccess).get((String)_key);
    // Only misses are traced; hits return without a log line.
    if (result == null) {
        if (mPerfTracer.isCacheAccessActive()) {
            mPerfTracer.log("get(Object) called for key \"{0}\" on region \"{1}\". Result is \"{2}\"", new Object[]{_key, mCacheID, result});
        }
    }
    
    return result;
  }

  /**
   * 
   * @see com.sap.security.core.util.cache.ICache#clearStatistics()
   */
  public boolean clearStatistics() {
    // No statistics are kept by this class, so false tells the caller nothing was cleared.
    return false; // not supported
  }

  /**
   * 
   * @see com.sap.security.core.util.cache.ICache#getMaxSize()
   */
  public int getMaxSize() {
    // The maximum size comes from mConfiguration, which initialize assigns from the region.
    return mConfiguration.getCountQuota((byte)1);
  }

  /**
   * 
   * @see com.sap.security.core.util.cache.ICache#invalidate()
   */
  public boolean invalidate() {
    ((CacheGroup)mCacheAccess).remove((java.util.Map)null);
    if (mPerfTracer.isCacheAccessActive()) {
        mPerfTracer.log("invalidate() called on region \"{0}\"", new Object[]{mCacheID});
    }    
    // The result is always true; a problem in remove can only surface as an exception from that
    // call.
    return true;
  }

  /**
   * 
   * @see com.sap.security.core.util.cache.ICache#invalidateLocally(java.lang.Object)
   */
  public boolean invalidateLocally(Object _key) {
    ((CacheGroup)mCacheAccess).remove((String)_key, false, true);
    // Removes a single key through the false/true overload, the same flags invalidateLocally() and
    // invalidateLocallySet pass.
    if (mPerfTracer.isCacheAccessActive()) {
        mPerfTracer.log("invalidateLocally(Object) called for key \"{0}\" on region \"{1}\"", new Object[]{_key, mCacheID});
    }    
    return true;
  }

  /**
   * 
   * @see com.sap.security.core.util.cache.ICache#invalidateLocally()
   */
  public boolean invalidateLocally() {
    ((CacheGroup)mCacheAccess).remove((java.util.Map)null, false, true);
    if (mPerfTracer.isCacheAccessActive()) {
        mPerfTracer.log("invalidateLocally() called on region \"{0}\"", new Object[]{mCacheID});
    }        
    return true;
  }

  /**
   * 
   * @see com.sap.security.core.util.cache.ICache#invalidate(java.lang.String,
   *      java.lang.Object)
   */
  public boolean invalidate(String client, Object _key) {
    // client parameter not evaluated by base technology
    try {
      // Delegates to invalidate(Object), which writes its own log line, so with tracing on one
      // call yields two entries; the client value is used only in the log.
      boolean result = invalidate(_key);
      if (mPerfTracer.isCacheAccessActive()) {
          mPerfTracer.log("invalidate(String,Object) called for key \"{0}\" of client \"{1}\"on region \"{2}\"", new Object[]{_key, client, mCacheID});
      }        
      return result;
    }
    catch (Exception e) {
      // Any exception, including the ClassCastException from a non-String key, is rethrown wrapped
      // in UMRuntimeException.
      throw new UMRuntimeException(e);
    }
  }

  /**
   * 
   * @see com.sap.security.core.util.cache.ICache#invalidate(java.lang.Object)
   */
  public boolean invalidate(Object _key) {

    ((CacheGroup)mCacheAccess).remove((String)_key);
    if (mPerfTracer.isCacheAccessActive()) {
        mPerfTracer.log("invalidate(Object) called for key \"{0}\" on region \"{1}\"", new Object[]{_key, mCacheID});
    }        
    return true;
  }

  /**
   * 
   * @see com.sap.security.core.util.cache.ICache#invalidateLocallySet(java.util.Set)
   */
  public boolean invalidateLocallySet(Set keys) {
      ((CacheGroup)mCacheAccess).removeBundle(keys, false, true);
    // The set is handed to removeBundle as is, with the same false/true flags as the single-key
    // local removal.
    if (mPerfTracer.isCacheAccessActive()) {
        mPerfTracer.log("invalidateLocallySet(Set) called for keys \"{0}\" on region \"{1}\"", new Object[]{keys, mCacheID});
    }            
    return true;
  }

  /**
   * 
   * @see com.sap.security.core.util.cache.ICache#invalidateSet(java.util.Set)
   */
  public boolean invalidateSet(Set keys) {
      ((CacheGroup)mCacheAccess).removeBundle(keys);
    // Uses the plain removeBundle overload, matching invalidate(Object), which uses the plain
    // remove.
    if (mPerfTracer.isCacheAccessActive()) {
        mPerfTracer.log("invalidateSet(Set) called for keys \"{0}\" on region \"{1}\"", new Object[]{keys, mCacheID});
    }            
    return true;
  }

  /**
   * @see com.sap.security.core.util.cache.ICache#put(java.lang.Object,
   *      java.lang.Object)
   */
  public void put(Object _key, Object entry) {
    // -1 selects the branch without a _ttl attribute, so the entry is stored with no per-entry
    // lifetime of its own.
    put(_key, entry, -1); // no explicit life time
  }

  public void put(Object _key, Object entry, int secondsToLive) {
    // When InternalUMFactory.isObjectModified reports the key, nothing is stored and the call
    // returns quietly; only the performance tracer records the rejection.
    if (InternalUMFactory.isObjectModified(_key)) {
        if (mPerfTracer.isCacheAccessActive()) {
            mPerfTracer.log("put(Object,Object,int) called for key \"{0}\" with object \"{1}\" and life time \"{2}\" on region \"{3}\", but rejected because the object was built using dirty read.", new Object[]{_key, entry, new Integer(secondsToLive), mCacheID});
        }          
      return;
    }

    HashMap attrs = null;
    // The try statement is the body of this if and the else below belongs to it: zero or negative
    // seconds store without attributes, positive seconds store with a _ttl attribute.
    if (secondsToLive <= 0)
      // No life time attribute
    try {
        ((CacheGroup)mCacheAccess).put((String)_key, entry, false, true);
    if (mPerfTracer.isCacheAccessActive()) {
        mPerfTracer.log("put(Object,Object,int) called for key \"{0}\" with object \"{1}\" (no life time specified) on region \"{2}\".", new Object[]{_key, entry, mCacheID});
    } 

    } catch (CacheException ce) {
      // A CacheException is traced and rethrown as UMRuntimeException naming the key and region,
      // so a failed put never passes silently.
      mTrace.errorT("void put(Object, Object, int)", ce);
      ce.printStackTrace();
      throw new UMRuntimeException(ce, new StringBuffer().append("Cannot put object \"").append(_key).append(
          "\" in BaseTech Cache \"").append(mCacheID).append("\"").toString());
    }
    else {
      attrs = new HashMap();
      // The lifetime goes in as milliseconds in a string, for example 30 seconds becomes "30000";
      // multiplying by 1000L works in long, so even Integer.MAX_VALUE seconds gives an exact
      // value.
      attrs.put("_ttl", Long.toString(secondsToLive * 1000L));
      try {
        ((CacheGroup)mCacheAccess).put((String)_key, entry, attrs, false, true);
     if (mPerfTracer.isCacheAccessActive()) {
        mPerfTracer.log("put(Object,Object,int) called for key \"{0}\" with object \"{1}\" and life time \"{2}\" on region \"{3}\".", new Object[]{_key, entry, new Integer(secondsToLive), mCacheID});
     }                          
      }
      catch (CacheException ce) {
        ce.printStackTrace();
        mTrace.errorT("void put(Object, Object, int)", ce);
        throw new UMRuntimeException(ce, new StringBuffer().append("Cannot put object \"").append(_key).append(
            "\" in BaseTech Cache \"").append(mCacheID).append("\"").toString());
      }
    }
  }

  public void putLocal(Object _key, Object entry, int secondsToLive) {
    // putLocal differs from put only in this guard: it refuses while
    // InternalUMFactory.getHookInRunningTransaction is true, and otherwise calls the same put
    // overloads with the same false/true flags.
    if (InternalUMFactory.getHookInRunningTransaction()) {
        if (mPerfTracer.isCacheAccessActive()) {
            mPerfTracer.log("putLocal(Object,Object,int) called for key \"{0}\" with object \"{1}\" and life time \"{2}\" on region \"{3}\", but rejected because the object was built in foreign transaction.", new Object[]{_key, entry, new Integer(secondsToLive), mCacheID});
        }  
        return;
      }
    
    HashMap attrs = null;
    // As in put, zero or negative seconds take the branch without attributes and positive seconds
    // take the else branch with _ttl.
    if (secondsToLive <= 0)
      // No life time attribute
    try {
        ((CacheGroup)mCacheAccess).put((String)_key, entry, false, true);    
     if (mPerfTracer.isCacheAccessActive()) {
        mPerfTracer.log("putLocal(Object,Object,int) called for key \"{0}\" with object \"{1}\" (no life time specified) on region \"{2}\".", new Object[]{_key, entry, mCacheID});    
     }
    } catch (CacheException ce) {
      mTrace.errorT("void put(Object, Object, int)", ce);
      ce.printStackTrace();
      throw new UMRuntimeException(ce, new StringBuffer().append("Cannot put object \"").append(_key).append(
          "\" in BaseTech Cache \"").append(mCacheID).append("\"").toString());
    }
    else {
      attrs = new HashMap();
      // Same conversion as in put: seconds times 1000 as a long, stored as a decimal string under
      // _ttl.
      attrs.put("_ttl", Long.toString(secondsToLive * 1000L));
      try {
          ((CacheGroup)mCacheAccess).put((String)_key, entry, attrs, false, true);        
        if (mPerfTracer.isCacheAccessActive()) {
            mPerfTracer.log("putLocal(Object,Object,int) called for key \"{0}\" with object \"{1}\" and life time \"{2}\" on region \"{3}\".", new Object[]{_key, entry, new Integer(secondsToLive), mCacheID});
        }                          
      }
      catch (CacheException ce) {
        ce.printStackTrace();
        mTrace.errorT("void put(Object, Object, int)", ce);
        throw new UMRuntimeException(ce, new StringBuffer().append("Cannot put object \"").append(_key).append(
            "\" in BaseTech Cache \"").append(mCacheID).append("\"").toString());
      }
    }
  }
  
/**
 * Read, write, hit, load and miss counts are not tracked; each of these getters throws
 * UnsupportedOperationException, so callers must not poll them.
 */
public long getReadCount() {
    throw new UnsupportedOperationException();
}


public long getWriteCount() {
    throw new UnsupportedOperationException();
}


  public long getHitCount() {
    throw new UnsupportedOperationException();
}


public long getLoadCount() {
    throw new UnsupportedOperationException();
}


public long getMissCount() {
    throw new UnsupportedOperationException();
}


  /**
   * @see com.sap.security.core.util.cache.ICache#initialize(int, int,
   *      java.lang.String, boolean)
   */
  public void initialize(int initialSize, int maxLifeTimeInSeconds, String owner, boolean useNotification) {
      
      
    Properties allInOne = new Properties();
    if (maxLifeTimeInSeconds <= 0) {        
        allInOne.setProperty("lifetime", "-1");
    }
    else {
        allInOne.setProperty("lifetime", "" + (1000L * maxLifeTimeInSeconds));    
    }
    // A size of zero or below falls back to 500, which then drives the thresholds of a dynamically
    // defined region.
    if (initialSize <= 0) {
      if (mTrace.beInfo()) {
        mTrace.infoT("initialize", new StringBuffer().append("Initial size for cache (owner=").append(owner).append(
            ") is negative or 0. Using default 500.").toString());
      }
      initialSize = 500;
    }
    
    int size = initialSize;
    allInOne.setProperty("maxweight", "" + (initialSize));
    
    Properties props = new Properties();
    if (maxLifeTimeInSeconds > 0)
      props.put("lifetime", new StringBuffer().append("").append(maxLifeTimeInSeconds * 1000L).toString());
    else {
      props.put("lifetime", "-1");
    }
    props.put("weight", "1");

    mDefaultAttributes = null;

    mInitialSize = initialSize;

    ElementAttributes attr = null;
    
    // For owner users the region name is UME_Cache_users; equal owners share one region and its
    // entries.
    mCacheID = new StringBuffer().append("UME_Cache_").append(owner).toString();
    
    try {
        // If the region already exists, both its facade and its configuration are taken as they
        // are, and the size, lifetime and notification arguments have no effect.
        mCacheAccess = CacheRegionFactory.getInstance().getCacheRegion(mCacheID).getCacheFacade();   
        mConfiguration = CacheRegionFactory.getInstance().getCacheRegion(mCacheID).getRegionConfigurationInfo();
        if (mPerfTracer.isCacheAccessActive()) {
            mPerfTracer.log("initialize(int,int,String,boolean) called. Region \"{0}\" was already defined, therefore initialization parameters are omitted (for details see cache-configuration.xml).", new Object[]{mCacheID});
        }                              
    }
    catch (Exception e) {        
        // Any exception from the lookup is taken to mean the region must be defined, and the code
        // falls through to defining it.
        if (mPerfTracer.isCacheAccessActive()) {
            mPerfTracer.log("initialize(int,int,String,boolean) called. Region \"{0}\" not yet defined.", new Object[]{mCacheID}, e);    
        }
        
        if (mTrace.beDebug()) {
            mTrace.debugT("initialize", new StringBuffer().append("Accessing region \"")
                .append(mCacheID).append("\" failed. Trying to create it dynamically.").toString(), e);
        }
        
           // no cache could be found by cache region manager, therefore define new one
        try {
            Properties regionConfig = new Properties();
            // Count thresholds from size 500 are 400, 475 and 500; the casts truncate, so size 7
            // yields 5 and 6 before the limit of 7.
            regionConfig.setProperty("_COUNT_START_OF_EVICTION_THRESHOLD", Integer.toString((int)(size * 0.8))); // 80% of max
            regionConfig.setProperty("_COUNT_UPPER_LIMIT_THRESHOLD", Integer.toString((int)(size * 0.95))); // 95% of max
            regionConfig.setProperty("_COUNT_CRITICAL_LIMIT_THRESHOLD", Integer.toString(size)); // 100% of max
            
            // for memory, calculate the maximum BYTES
            regionConfig.setProperty("_SIZE_START_OF_EVICTION_THRESHOLD", Integer.toString((int)(size * 0.8) * 1024 * 8));
            // Byte thresholds are the count thresholds times 8192, for size 500 giving 3,276,800,
            // 3,891,200 and 4,096,000; this is int arithmetic, exact only while size stays below
            // 262,144.
            regionConfig.setProperty("_SIZE_UPPER_LIMIT_THRESHOLD", Integer.toString((int)(size * 0.95) * 1024 * 8));
            regionConfig.setProperty("_SIZE_CRITICAL_LIMIT_THRESHOLD", Integer.toString(size * 1024 * 8));
            
            regionConfig.setProperty("_REGION_SCOPE", Integer.toString(1));
            // useNotification only chooses between invalidation scope values 3 and 0; both
            // branches use the same region scope.
            if (useNotification) {
                regionConfig.setProperty("_INVALIDATION_SCOPE", Integer.toString(3));
            }
            else {
                regionConfig.setProperty("_INVALIDATION_SCOPE", Integer.toString(0));
            }
            
            regionConfig.setProperty("_OWNER", "UME");    
            regionConfig.setProperty("_ALT_DELIMITER", "~");
            
            // Defines the region with HashMapStorage and SimpleLRU, then fetches it again so
            // facade and configuration come from the new region.
            CacheRegionFactory.getInstance().defineRegion(mCacheID, "HashMapStorage", "SimpleLRU", regionConfig);
            mCacheAccess = CacheRegionFactory.getInstance().getCacheRegion(mCacheID).getCacheFacade();   
            mConfiguration = CacheRegionFactory.getInstance().getCacheRegion(mCacheID).getRegionConfigurationInfo();
            if (mPerfTracer.isCacheAccessActive()) {
                mPerfTracer.log("initialize(int,int,String,boolean) called. Region \"{0}\" defined dynamically (initialSize=\"{1}\",maxLifeTimeInSeconds=\"{2}\",owner=\"{3}\",useNotification=\"{4}\"", new Object[]{mCacheID, new Integer(initialSize), new Integer(maxLifeTimeInSeconds), owner, new Boolean(useNotification)});
            }
        }
        catch (CacheException ce) {
            // Only a CacheException from defining or reopening the region is wrapped; it carries
            // the generated region name.
            throw new UMRuntimeException(ce, new StringBuffer().append("CMLCache creation failed. generated ID: \"")
              .append(mCacheID).append("\"").toString());
        }
    }    
  }

  /**
   * @see com.sap.security.core.util.cache.ICache#getKeys()
   */
  public Enumeration getKeys() {
        // Each returned Enumeration has its own iterator; it is created lazily by whichever method
        // is called first, so the key set is taken at first use, not when getKeys returns.
        return new Enumeration() {
            
            Iterator localIterator = null;
            
            public boolean hasMoreElements() {
                if (localIterator == null) {
                    localIterator = ((CacheGroup)mCacheAccess).keySet().iterator();
                }
                return localIterator.hasNext();
            }

            public Object nextElement() {                
                if (localIterator == null) {
                    localIterator = ((CacheGroup)mCacheAccess).keySet().iterator();
                }
                // Past the last key this throws whatever the underlying iterator's next throws, as
                // the Iterator contract requires for an exhausted iterator.
                return localIterator.next();
            }
        };

  }

}
