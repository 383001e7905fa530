package com.sap.security.saml2.idp.core.persistence;

import com.sap.security.saml2.idp.api.cache.IApplicationSessionCache;
import com.sap.security.saml2.idp.api.cache.ICacheAccess;
import com.sap.security.saml2.idp.api.persistence.IdPPersistenceException;
import com.sap.tc.logging.Location;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.transaction.Status;

/**
 * This class add cache entries caching to the transaction.
 * 
 *
 */
public class CacheSynchronizationImpl extends DatabaseSynchronizationImpl {

	private static final Location LOC = Location.getLocation(CacheSynchronizationImpl.class);
	
    /**
     * Pending additions per region; a key is never held both here and in the removal set for the
     * same region.
     */
    private Map<String, Map<String, Object>> mCacheEntries = null;

    private Map<String, Set<String>> mCacheEntriesRemoved = null;
    
    private ICacheAccess mCacheAccess = null;
    
    public CacheSynchronizationImpl(ICacheAccess cacheAccess) {
    	super();
    	mCacheEntries = new HashMap<String, Map<String, Object>>();
    	mCacheEntriesRemoved = new HashMap<String, Set<String>>();
    	mCacheAccess = cacheAccess;
    }
    
    /**
     * This method caches the objects defined in the cacheEntry parameter. If
     * the value is null the key will be removed in the cache. Otherwise it will
     * be added or updated in the cache.
     * The cache access will be done only if the transaction is commited. In other
     * cases (rollback, no transaction) the cache entries will not be modified.
     * 
     * @param cacheEntry The cache entry to store.
     * @param key The unique id within the cache region.
     * @param region The region of the cache.
     * @throws IdPPersistenceException Thrown if the cache entry can not be
     *                                 added to the cache.
     */
    public void putCacheEntry(String region, String key , Object cacheEntry) throws IdPPersistenceException {
    	Map<String, Object> reg = mCacheEntries.get(region);
    	if (cacheEntry != null) {
    		// A new value cancels any earlier pending removal of the same key.
    		Set<String> entries = mCacheEntriesRemoved.get(region);
    		if (entries != null) {
    			entries.remove(key);
    		}
    		if (reg == null) {
    			reg = new HashMap<String, Object>();
    			mCacheEntries.put(region, reg);
    		}
    		reg.put(key, cacheEntry);
    	}
    	else {
    		// A null value records a removal and drops any pending addition of that key.
    		Set<String> entries = mCacheEntriesRemoved.get(region);
    		if (entries == null) {
    			entries = new HashSet<String>();
    			mCacheEntriesRemoved.put(region, entries);
    		}
    		entries.add(key);
    		if (reg != null) {
    			reg.remove(key);
    		}
    	}
    }
    
    /**
     * This method returns the cache entry stored in the given region with the
     * given key.
     * If the cache entry doesn't exists or was removed within the current 
     * transaction the return value will be <tt>null</tt>.
     * The returning cache entry has to be cast to the required value type by the
     * API user.
     * 
     * @param key The cache entry key to find the entry.
     * @param region The region to get the cache entry for.
     * @return The cache content. The methode will return <tt>null</tt> if there 
     *         is no content stored for the given region and key. 
     * @throws IdPPersistenceException
     */
    public Object getCacheEntry(String region, String key) throws IdPPersistenceException {
    	// A pending removal hides the key even if the shared cache still holds it.
    	Set<String> entries = mCacheEntriesRemoved.get(region);
    	if (entries != null && entries.contains(key)) {
    		return null;
    	}
		Map<String, Object> reg = mCacheEntries.get(region);
    	Object result = null;
    	// A key without a pending addition is read from the shared cache, also in a region that
    	// has no pending entries.
    	if (reg != null) {
    		result = reg.get(key);
    	}
    	if (result == null) {
    		IApplicationSessionCache appCache = mCacheAccess.getApplicationSessionCache();
    		if (appCache != null) {
    			result = appCache.get(region, key);
    		}
    	}
    	return result;
    }

    @Override
    public void beforeCompletion() {
    }

    @Override
    public void afterCompletion(int status) {
    	try {
    		// On rollback or any status other than committed, pending changes are discarded
    		// without touching the cache.
    		if (status == Status.STATUS_COMMITTED) {
    			// Removals run before additions; since the two collections never share a key, the
    			// order does not change the result.
    			Iterator<String> iter = mCacheEntriesRemoved.keySet().iterator();
    			while (iter.hasNext()) {
    				String region = iter.next();
    				Set<String> entries = mCacheEntriesRemoved.get(region);
    				if (entries != null) {
    		    		IApplicationSessionCache appCache = mCacheAccess.getApplicationSessionCache();
    		    		if (appCache != null) {
    		    			Iterator<String> iter2 = entries.iterator();
    		    			while(iter2.hasNext()) {
    		    				String key = iter2.next();
    		    				appCache.remove(region, key);
    		    				if (LOC.beDebug()) {
    		    					LOC.debugT("Cache entry with key \"{0}\" removed from region \"{1}\"", new Object[] {key, region});
    		    				}
    		    			}
    		    		}
    				}
    			}
    			iter = mCacheEntries.keySet().iterator();
    			while (iter.hasNext()) {
    				String region = iter.next();
    				Map<String, Object> entries = mCacheEntries.get(region);
    				if (entries != null) {
    		    		IApplicationSessionCache appCache = mCacheAccess.getApplicationSessionCache();
    		    		if (appCache != null) {
    		    			Iterator<String> iter2 = entries.keySet().iterator();
    		    			while(iter2.hasNext()) {
    		    				String key = iter2.next();
    		    				Object entry = entries.get(key);
    		    				appCache.put(region, key, entry);
    		    				if (LOC.beDebug()) {
    		    					LOC.debugT("Cache entry with key \"{0}\" added to region \"{1}\"\n{2}", new Object[] {key, region, entry});
    		    				}
    		    			}
    		    		}
    				}
    			}
    		}
    	}
    	finally {
    		// Cleared in finally so a failing cache call cannot leave changes to be reapplied on a
    		// later completion.
    		mCacheEntriesRemoved.clear();
    		mCacheEntries.clear();
    	}
    }
}
