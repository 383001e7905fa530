/*
 * Keeps a two-way cache between short and long UIDs in a lazily created singleton. put stores each
 * pair in both directions, getLongUid and getShortUid each read one direction, and invalidate
 * removes both entries of a pair. If the configured capacity is not positive, the caches are never
 * created, so reads return null and writes do nothing.
 */
package com.sap.security.core.util.cache;

import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;

public class UidMappingCacheManager {
  
  private static UidMappingCacheManager _instance; 
  
  /**
   * Expiry in seconds for every entry that put writes. It is read once when the class loads and
   * defaults to 600.
   */
  private final static int _secondsToLive = UMFactory.getProperties().getNumber("UM_UIDMAPPING_CACHE_EXPIRATION_INTERVAL", 600);
  
  private ICache _short_long_cache;
  private ICache _long_short_cache;
  
  /**
   * Starts true and is cleared only by the constructor once both caches exist, so it keeps every
   * method away from null caches.
   */
  private static boolean _cacheDisabled = true;
  
  private UidMappingCacheManager() {
      
    int capacity = UMFactory.getProperties().getNumber("UM_UIDMAPPING_CACHE_CAPACITY", 5000);
    int maxLifeTime = UMFactory.getProperties().getNumber("UM_UIDMAPPING_CACHE_MAXLIFE_LIFE_TIME", -1);
    
    // A capacity of 0 or less, e.g. UM_UIDMAPPING_CACHE_CAPACITY=0, leaves both caches null and
    // the flag true.
    if( capacity > 0 ) {
    _short_long_cache = InternalUMFactory.getCache(4, capacity, maxLifeTime, getClass().getName() + "__short_long_cache", false);
    _long_short_cache = InternalUMFactory.getCache(4, capacity, maxLifeTime, getClass().getName() + "__long_short_cache", false);
    _cacheDisabled= false;
    }
  }
  
  public String getLongUid( String shortuid ) {
      
    if(_cacheDisabled) {
      return null;
    }  
      
    String longuid = (String) _short_long_cache.get( shortuid );
    
    if(longuid == null) {
      String uid = (String) _long_short_cache.get(longuid);
      if( uid != null ) {
        _long_short_cache.invalidate(longuid);
      }  
    }  
      
    return longuid;
  }  
  
    public String getShortUid( String longuid ) {
      
    if(_cacheDisabled) {
      return null;
    }  
      
      
    String shortuid = (String) _long_short_cache.get( longuid );
    
    if(shortuid == null) {
      String luid = (String) _short_long_cache.get(shortuid);
      if( luid !=null ) {
        _short_long_cache.invalidate(shortuid);
      } 
    }  
      
    return shortuid;
  }  
  
  public synchronized void put(String shortuid, String longuid ) {
      
    if(_cacheDisabled) {
      return;
    }  
      
    // Nothing is cached while the hook reports a running transaction.
    if (InternalUMFactory.getHookInRunningTransaction())
    {
      return;
    }  
    
    _short_long_cache.put( shortuid, longuid, _secondsToLive );
    _long_short_cache.put( longuid, shortuid, _secondsToLive );  
  }
  
  public synchronized void invalidate(String shortuid) {
      
    if(_cacheDisabled) {
      return;
    }  
      
    // get the long uid form cache
    // because of assymetric binding, get the shortuid
    // from the cache is not unique in any case
    String longuid = getLongUid(shortuid);
    // Both entries are removed only when the short UID still maps to a long UID. On a miss,
    // neither cache is touched.
    if( longuid != null ) {
      _short_long_cache.invalidate(shortuid);
      _long_short_cache.invalidate(longuid);
    }
      
  }  
  
  public static synchronized UidMappingCacheManager getInstance() {
    if( null == _instance ) {
      // The null test is repeated under a lock on the Class object, which loadClass resolves and
      // stores once in uidMappingCacheManagerClass.
      synchronized( uidMappingCacheManagerClass == null ? uidMappingCacheManagerClass = loadClass("com.sap.security.core.util.cache.UidMappingCacheManager") : uidMappingCacheManagerClass ) {
        if( null == _instance ) _instance = new UidMappingCacheManager();
      }
    }
    return _instance;
  }
  static Class uidMappingCacheManagerClass;
  /**
   * Turns ClassNotFoundException into NoClassDefFoundError with the same message.
   */
  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
