package com.sap.security.saml2.idp.core.cache;

import com.sap.security.saml2.idp.api.cache.IApplicationSessionCache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A serializable basic {@link IApplicationSessionCache}. Some custom more
 * powerful {@link IApplicationSessionCache} implementations may choose to don't
 * implement {@link Serializable}, if they don't serialize their state anyways.
 * Note that such custom {@link IApplicationSessionCache} will be lost if the
 * session gets replicated to a different Java EE server node.
 */
public class ApplicationSessionCacheImpl implements IApplicationSessionCache,
		Serializable {

	/**
	 * Only the class shape is versioned; the transient cache field is never written, so it needs
	 * no compatibility handling.
	 */
	private static final long serialVersionUID = 1L;

	// each part of the cache area is identified by a region name
	// we use a transient cache as it simplifies passing on application
	// sessions to another node in case of session replication. As the cache is
	// used to store only transient values it does not matter to loose them on
	// session replication.
	private transient Map<String, Map<String, Object>> _cache;

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public Object get(String region, String key) {
		// A never-filled cache, an unknown region or an unknown key all give null, the same as a
		// stored null entry.
		Object cachedObject = null;
		if (_cache != null) {
			Map<String, Object> regionCache = _cache.get(region);
			if (regionCache != null) {
				cachedObject = regionCache.get(key);
			}
		}
		return cachedObject;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void remove(String region, String key) {
		// Removing from a missing region or key does nothing.
		if (_cache != null) {
			Map<String, Object> regionCache = _cache.get(region);
			if (regionCache != null) {
				regionCache.remove(key);
			}
		}
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void removeBundle(String region, Set<String> keys) {
		if (_cache != null) {
			Map<String, Object> regionCache = _cache.get(region);
			if (regionCache != null) {
				// The keys set must not be null once the region exists, or iterating it throws.
				for (String key : keys) {
					regionCache.remove(key);
				}
			}
		}
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void put(String region, String key, Object entry) {
		// The map is built lazily because it is transient and comes back null after
		// deserialization, so the first put after replication starts a fresh cache.
		if (_cache == null) {
			// create region cache
			_cache = new HashMap<String, Map<String, Object>>();
		}
		Map<String, Object> regionCache = _cache.get(region);
		// Regions are created on first put only; get and remove never add empty regions.
		if (regionCache == null) {
			// create cache for region
			regionCache = new HashMap<String, Object>();
			_cache.put(region, regionCache);
		}

		regionCache.put(key, entry);
	}

}
