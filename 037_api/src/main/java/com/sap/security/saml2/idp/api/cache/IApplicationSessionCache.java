package com.sap.security.saml2.idp.api.cache;

import java.util.Set;

/**
 * Interface to application session cache
 *
 * Caches have regions to store associated information. It is up to the 
 * user of the cache to ensure that keys and region names are chosen (almost)
 * uniquely.
 *
 */
public interface IApplicationSessionCache {
           
    /**
     * Gets the object stored in region under the specified key
     *
     * @param region - the region name 
     * @param key - the key to return object for
     * @return the stored object or null if not present.
     */
    public Object get(String region, String key);
    
    /**
     * Stores an object with a given key under a given region name.
     * 
     * @param region - the region name
     * @param key - key of object to be cached
     * @param obj - cache object
     */
    public void put(String region, String key, Object obj);
    
    /**
     * Remove object from cache.
     * 
     * @param region - the region name
     * @param key - key of object to be removed
     */
    public void remove(String region, String key);
    
    /**
     * Removes the completed set of keys associated to region. 
     * If the keyset is specified, then only the specified keys are removed.
     * 
     * @param region - the region name
     * @param keySet - NULL to remove everything, or a set of keys to remove
     */
    public void removeBundle(String region, Set<String> keySet);
}
