package com.sap.security.core.util.cache;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Set;

/**
 * Description : Interface for Caches
 * 
 */
public interface ICache
{

  /**
   * Gets an object from the cache.
   * 
   * @param key The key used to retrieve the object.
   * 
   * @return The object if found or <CODE>null</CODE>.
   */
  Object get(Object key);

  /**
   * Invalidates an object locally from the cache.
   * This is different from invalidate in the way that it does NOT broadcast the invalidation cluster-wide
   * 
   * @param key The key used to look up the object.
   * @return weather the operation succeeded or not
   * 
   */
  boolean invalidateLocally(Object key);                            
  
  /**
   * Invalidates all objects from the cache.
   * This is different from invalidate in the way that it does NOT broadcast the invalidation cluster-wide
   * 
   * @return weather the operation succeeded or not
   * 
   */
  boolean invalidateLocally();     
  
    /** 
     * Invalidates an object from the cache.
     * In Replication environment calls Replication service to spread it cluster-wide
     * 
     * @param key The key used to look up the object.
     * @return weather the operation succeeded or not
     * 
     */
    boolean invalidate(Object key);

    /**
     * Invalidates all objects from the cache.
     * In Replication environment calls Replication service to spread it cluster-wide
     * @return weather the operation succeeded or not
     * 
     */
    boolean invalidate();  
  
    /**
     * Clears statistical information in cache
     * @return weather the operation succeeded or not
     * 
     */
     boolean clearStatistics(); 

  /**
   * Puts an object in the cache.
   * 
   * @param key The key to use to index the object.
   * @param value The object that is to be put in the cache.
   * @param lifetime The time in seconds when the object 
   * should be automatically invalidated. A negative value means never.
   */
  void put(Object key, Object value, int lifetime);

  /**
   * Puts an object in the cache.
   * 
   * @param key The key to use to index the object.
   * @param value The object that is to be put in the cache.
   */
  void put(Object key, Object value);

  /**
   * Initializes the cache.
   * 
   * @param maxSize The maximum size of the cache.
   * @param defaultLifetime The default lifetime in seconds of
   * objects that are put in the cache using <code>put(key,value)</code>
   * @param name Name of the cache
   * @param shared Loads or creates a replicated cache object using the cache manager
   */
  void initialize(
    int maxSize,
    int defaultLifetime,
    String name,
    boolean shared);

  /**
   * Returns an enumeration of the keys of all object in the cache.
   * @return an enumeration of the keys of all object in the cache.
   */
  Enumeration getKeys();

  /**
   * Gets the cache hit count.
   * @return Returns the cache hit count.
   */
  long getHitCount();

  /**
   * Gets the cache load count.
   * @return Returns the cache load count.
   */
  long getLoadCount();

  /**
   * Gets the cache miss count.
   * @return Returns the cache miss count.
   */
  long getMissCount();

  /**
   * Gets the cache read count.
   * @return Returns the cache read count.
   */
  long getReadCount();

  /**
   * Gets the cache write count.
   * @return Returns the cache write count.
   */
  long getWriteCount();

  /**
   * Get the maximum number of cache-entries.
   * @return Returns the maximum size.
   */
  int getMaxSize();

   /**
    * Cleans up the cache.
    */
  void cleanup();
    

  /**
   * Invalidates the entry of the key for the given client.
   */
  boolean invalidate(String client, Object key);

  /** Invalidates the entries of the keys, on all nodes. */
  boolean invalidateSet(Set keys);

  /** Invalidates the entries of the keys on this node only. */
  boolean invalidateLocallySet(Set keys);

  /** Invalidates all user management cache regions, on all nodes. */
  void invalidateAllRegions();

  /** Invalidates all user management cache regions except the given ones, on all nodes. */
  void invalidateAllRegions(Collection excludedRegions);

  /** Invalidates all user management cache regions on this node only. */
  void invalidateAllRegionsLocally();

  /** Invalidates all user management cache regions except the given ones, on this node only. */
  void invalidateAllRegionsLocally(Collection excludedRegions);
}
