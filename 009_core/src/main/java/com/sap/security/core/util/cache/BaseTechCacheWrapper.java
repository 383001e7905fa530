/*
 * Wraps the cache library's CacheAccess regions behind the ICache interface. initialize builds
 * region attributes from UM properties. It then defines either one region named "UME_Cache_" plus
 * the owner, or, when two or more clients exist, one region per client, with those regions and
 * their StatisticEntry objects kept in maps keyed by client. Every later read, write, invalidation
 * or statistics call resolves its region through getCacheAccess and getStatisticEntry, so
 * initialize must run first. The invalidateAllRegions variants ignore this instance's region and
 * instead sweep every region whose name carries the "UME_Cache_" prefix.
 */
package com.sap.security.core.util.cache;

import com.sap.ip.basecomps.cache.Attributes;
import com.sap.ip.basecomps.cache.CacheAccess;
import com.sap.ip.basecomps.cache.CacheAdmin;
import com.sap.ip.basecomps.cache.CacheException;
import com.sap.ip.basecomps.cache.CacheNotAvailableException;
import com.sap.ip.basecomps.cache.InvalidHandleException;
import com.sap.ip.basecomps.cache.NotARetrievableObjectException;
import com.sap.ip.basecomps.cache.ObjectExistsException;
import com.sap.ip.basecomps.cache.ObjectNotFoundException;
import com.sap.ip.basecomps.cache.StatisticEntry;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.tools.PerformanceTracer;
import com.sap.security.core.util.IUMTrace;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class BaseTechCacheWrapper implements ICache {
	
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/cache/BaseTechCacheWrapper.java#2 $ from $DateTime: 2010/07/08 16:39:58 $ ($Change: 25394 $)";
							   
	/**
	 * Base region name "UME_Cache_" plus owner, set in initialize; per-client regions append "_"
	 * and the client, but logs and error messages use this base name.
	 */
	private String mCacheID;
	/**
	 * Set only in single-client mode; getCacheAccess tests it first, so its being non-null is what
	 * selects single-client behaviour.
	 */
	private CacheAccess mSingleClientCache;
	/**
	 * Statistics of mSingleClientCache, set together with it; getStatisticEntry tests it in the
	 * same way.
	 */
	private StatisticEntry mSingleClientStatisticEntry;
	
	/**
	 * Map: Collection of Cache objects, one per client 
	 */
	private IPersistenceMap mCacheAccesses;
	/**
	 * Map: Collection of Statistics objects, one per client 
	 */
	private IPersistenceMap mStatistics;
	/**
	 * Max weight handed to the region in initialize, already replaced by 500 when the caller
	 * passed zero or less; getMaxSize returns this stored value.
	 */
	private int mInitialSize;
	/**
	 * Per-entry attributes built once in initialize (weight 1, default lifetime); put reuses this
	 * exact instance when no lifetime is given and compares by identity to choose its log text.
	 */
	private Attributes mDefaultAttributes;
	private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
	private static PerformanceTracer mPerfTracer = PerformanceTracer.getInstance();

	/**
	 * Invalidates all UME regions of the BaseTech cache globally (i.e. on all 
	 * servers in the SAP J2EE cluster environment)
	 * 
	 * @see com.sap.security.core.util.cache.ICache#invalidateAllRegions()
	 */
	public void invalidateAllRegions() {
		
		// CacheAdmin lists every region, not just this instance's, so the prefix test below limits
		// the sweep to regions named by initialize in any wrapper.
		Collection regions = CacheAdmin.getAllRegions();
		Iterator iter = regions.iterator();
		while (iter.hasNext()) {
			String region = (String)iter.next();
			if (region != null && region.startsWith("UME_Cache_")) {
				try {
					// A failure on one region is only traced at debug level and the loop goes on,
					// so later regions are still processed.
					CacheAccess access = CacheAccess.getAccess(region);
					if (access != null) {
						// Uses destroy on the whole region, whereas the Locally variants call
						// delete.
						access.destroy();
					}
				}
				catch(Exception e) {
					if (BaseTechCacheWrapper.mTrace.beDebug()) {
						BaseTechCacheWrapper.mTrace.debugT("invalidateAllRegions", e);
					}
				}
			}
		}
	}
	
	/**
	 * Invalidates all UME regions of the BaseTech cache globally (i.e. on all 
	 * servers in the SAP J2EE cluster environment), excluding the given regions
	 * 
	 * @see com.sap.security.core.util.cache.ICache#invalidateAllRegions()
	 */
	public void invalidateAllRegions(Collection excludedRegions) {
	
		Collection regions = CacheAdmin.getAllRegions();
		Iterator iter = regions.iterator();
		while (iter.hasNext()) {
			String region = (String)iter.next();
			// A null excludedRegions excludes nothing, giving the no-argument behaviour; entries
			// must match full region names, e.g. "UME_Cache_X_a" for owner "X" and client "a" in
			// multi-client mode.
			if (region != null 
				&& region.startsWith("UME_Cache_") 
				&& (excludedRegions == null || !excludedRegions.contains(region))
			   ) {
				try {
					CacheAccess access = CacheAccess.getAccess(region);
					if (access != null) {
						access.destroy();
					}
				}
				catch(Exception e) {
					if (BaseTechCacheWrapper.mTrace.beDebug()) {
						BaseTechCacheWrapper.mTrace.debugT("invalidateAllRegions(Collection)", e);
					}
				}
			}
		}
	}
	
	/**
	 * Invalidates all UME regions of the BaseTech cache locally (i.e. on the current
	 * server in the SAP J2EE cluster environment)
	 * 
	 * @see com.sap.security.core.util.cache.ICache#invalidateAllRegions()
	 */
	public void invalidateAllRegionsLocally() {

		Collection regions = CacheAdmin.getAllRegions();
		Iterator iter = regions.iterator();
		while (iter.hasNext()) {
			String region = (String)iter.next();
			if (region != null && region.startsWith("UME_Cache_")) {
				try {
					CacheAccess access = CacheAccess.getAccess(region);
					if (access != null) {
						// delete instead of destroy is the only difference from
						// invalidateAllRegions().
						access.delete();
					}
				}
				catch(Exception e) {
					if (BaseTechCacheWrapper.mTrace.beDebug()) {
						BaseTechCacheWrapper.mTrace.debugT("invalidateAllRegionsLocally", e);
					}
				}
			}
		}
	}
	

	/**
	 * Invalidates all UME regions of the BaseTech cache locally (i.e. on the current
	 * server in the SAP J2EE cluster environment), excluding the given regions
	 * 
	 * @see com.sap.security.core.util.cache.ICache#invalidateAllRegions()
	 */
	public void invalidateAllRegionsLocally(Collection excludedRegions) {

		Collection regions = CacheAdmin.getAllRegions();
		Iterator iter = regions.iterator();
		while (iter.hasNext()) {
			String region = (String)iter.next();
			if (region != null 
				&& region.startsWith("UME_Cache_") 
				&& (excludedRegions == null || !excludedRegions.contains(region))
			   ) {
				try {
					CacheAccess access = CacheAccess.getAccess(region);
					if (access != null) {
						// Same filtering as invalidateAllRegions(Collection), but each match is
						// removed with delete.
						access.delete();
					}
				}
				catch(Exception e) {
					if (BaseTechCacheWrapper.mTrace.beDebug()) {
						BaseTechCacheWrapper.mTrace.debugT("invalidateAllRegionsLocally(Collection", e);
					}
				}
			}
		}		
	}	
	
	/**
	 * Get StatisticEntry that matches the client. In single client mode the
	 * single client statistic entry is returned.
	 * 
	 * @param String client
	 * @return StatisticEntry A statistic object for the requested client
	 */
	private StatisticEntry getStatisticEntry(String client) {
		// Single client mode
		if (mSingleClientStatisticEntry != null) {
			return mSingleClientStatisticEntry;
		}
		
		// In multi-client mode only clients returned by getClients during initialize have
		// statistics; any other client ends in a UMRuntimeException rather than null.
		StatisticEntry s = (StatisticEntry) mStatistics.get(client);
		if (s != null) {
			return s;
		}
		throw new UMRuntimeException("No statistics for cache with id \"" + mCacheID + "\" on client \"" + client + "\" available."); 
	}

	/**
	 * @return StatisticEntry under which the actual client entry is known
	 */
	private StatisticEntry getStatisticEntry() {
		try {
			// Any exception, including the UMRuntimeException thrown for an unknown client, is
			// wrapped once more in a UMRuntimeException.
			return getStatisticEntry(InternalUMFactory.getClient());
		} catch (Exception e) {
			throw new UMRuntimeException(e);
		}
	}

	/**
	 * Get CacheAccess that matches the client. In single client mode the
	 * single client cache is returned.
	 * 
	 * @param String client
	 * @return CacheAccess A cache object for the requested client
	 */
	private CacheAccess getCacheAccess(String client) {
		// Single client mode
		if (mSingleClientCache != null) {
			return mSingleClientCache;
		}
		
		// Same lookup rule as the statistics map: a client not registered in initialize raises
		// UMRuntimeException.
		CacheAccess c = (CacheAccess) mCacheAccesses.get(client);
		if (c != null) {
			return c;
		}
		throw new UMRuntimeException("No cache with id \"" + mCacheID + "\" on client \"" + client + "\" available."); 
	}

	/**
	 * @return CacheAccess under which the actual client entry is known
	 */
	private CacheAccess getCacheAccess() {
		try {
			// Resolves the current client through InternalUMFactory on every call, so the region
			// used can differ per calling context.
			return getCacheAccess(InternalUMFactory.getClient());
		} catch (Exception e) {
			throw new UMRuntimeException(e);
		}
	}
	
	public void cleanup() {
		// Delegates to the library-wide CacheAdmin cleanup, which is not limited to this
		// instance's region.
		CacheAdmin.cleanup(); 
	}
	
	/**
	 * @see com.sap.security.core.util.cache.ICache#get
	 */
	public Object get(Object key) {
		Object result = null;
		try {
			// Only a null result is logged by the performance tracer; hits are not logged.
			result = getCacheAccess().get(key);
			if (result == null && mPerfTracer.isCacheAccessActive()) {
				mPerfTracer.log("get(Object) called for key \"{0}\" on region \"{1}\". Result is \"{2}\"", new Object[] {key, mCacheID, result});
			}
			return result;
		} 
		catch (NotARetrievableObjectException naroex) {
			// Each of the three lookup failures here is reported as a miss by returning null, so
			// callers cannot tell a missing entry from an invalid handle.
			if (BaseTechCacheWrapper.mTrace.beDebug()) {
				BaseTechCacheWrapper.mTrace.debugT("get", naroex);
			}
			if (mPerfTracer.isCacheAccessActive()) {
				mPerfTracer.log("get(Object) called for key \"{0}\" on region \"{1}\".Result is NotARetrievableObjectException-->null.", new Object[] {key, mCacheID}, naroex);
			}
			return null;
		} 
		catch (InvalidHandleException ihex) {
			if (BaseTechCacheWrapper.mTrace.beDebug()) {
				BaseTechCacheWrapper.mTrace.debugT("get", ihex);
			}
			if (mPerfTracer.isCacheAccessActive()) {
				mPerfTracer.log("get(Object) called for key \"{0}\" on region \"{1}\".Result is InvalidHandleException-->null.", new Object[] {key, mCacheID}, ihex);
			}
			return null;
		} 
		catch (ObjectNotFoundException onfex) {
			if (BaseTechCacheWrapper.mTrace.beDebug()) {
				BaseTechCacheWrapper.mTrace.debugT("get", onfex);
			}
			if (mPerfTracer.isCacheAccessActive()) {
				mPerfTracer.log("get(Object) called for key \"{0}\" on region \"{1}\".Result is ObjectNotFoundException-->null.", new Object[] {key, mCacheID}, onfex);
			}
			return null;
		}
	}

	/**
	 * @see com.sap.security.core.util.cache.ICache#clearStatistics
	 */
	public boolean clearStatistics() {
		// Resets only the statistics of the current client's region (or the single region) and
		// always reports true.
		getStatisticEntry().reset();
		return true;
	}

	/**
	 * @see com.sap.security.core.util.cache.ICache#getMaxSize
	 */
	public int getMaxSize() {
		// Returns the size stored by initialize, not a live figure; getLoadCount reads the
		// region's current weight.
		return mInitialSize;
	}

	/**
	 * @see com.sap.security.core.util.cache.ICache#invalidateLocallySet
	 */
	public boolean invalidateLocallySet(Set keys) {
		// A null set returns false without touching the cache; an empty set returns true. Keys are
		// handled one by one, so a UMRuntimeException from one key leaves the remaining keys
		// untouched.
		if (keys != null) {
			Iterator iter = keys.iterator();
			while (iter.hasNext()) {
				invalidateLocally(iter.next());
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @see com.sap.security.core.util.cache.ICache#invalidateSet
	 */
	public boolean invalidateSet(Set keys) {
		// Same contract as invalidateLocallySet, but each key goes through invalidate(Object),
		// which uses destroy.
		if (keys != null) {
			Iterator iter = keys.iterator();
			while (iter.hasNext()) {
				invalidate(iter.next());
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @see com.sap.security.core.util.cache.ICache#invalidate
	 */
	public boolean invalidate() {
		try {
			// Destroys the whole region of the current client and then resets its statistics, so
			// counters restart from zero after the flush.
			getCacheAccess().destroy();
			if (mPerfTracer.isCacheAccessActive()) {
				mPerfTracer.log("invalidate() called on region \"{0}\".", new Object[] {mCacheID});
			}
			getStatisticEntry().reset();
			return true;
		} catch (CacheException ce) {
			throw new UMRuntimeException(ce, "Cannot invalidate BaseTech Cache \"" + mCacheID + "\"");
		}
	}

	/**
	 * @see com.sap.security.core.util.cache.ICache#invalidateLocally
	 */
	public boolean invalidateLocally(Object key) {
		try {
			// Removes a single key with delete, unlike invalidate(Object), which uses destroy.
			getCacheAccess().delete(key);
			if (mPerfTracer.isCacheAccessActive()) {
				mPerfTracer.log("invalidateLocally(Object) called for key \"{0}\" on region \"{1}\"", new Object[] {key, mCacheID});
			}
			return true;
		} catch (CacheException ce) {
			throw new UMRuntimeException(
					ce,
					"Cannot invalidate object \""
							+ key
							+ "\" locally in BaseTech Cache \""
							+ mCacheID + "\"");
		}
	}

	/**
	 * @see com.sap.security.core.util.cache.ICache#invalidateLocally
	 */
	public boolean invalidateLocally() {
		try {
			// Deletes the whole region of the current client, then resets its statistics as
			// invalidate() does.
			getCacheAccess().delete();
			if (mPerfTracer.isCacheAccessActive()) {
				mPerfTracer.log("invalidateLocally() called on region \"{0}\"", new Object[] {mCacheID});
			}
			getStatisticEntry().reset();
			return true;
		} catch (CacheException ce) {
			throw new UMRuntimeException(ce, "Cannot invalidate BaseTech Cache \"" + mCacheID + "\" locally.");
		}
	}

	/**
	 * @see com.sap.security.core.util.cache.ICache#invalidate
	 */
	public boolean invalidate(String client, Object key) {
		try {
			// Targets the named client's region rather than the current one; in single-client mode
			// the client argument has no effect, because getCacheAccess(String) returns the single
			// region.
			getCacheAccess(client).destroy(key);
			if (mPerfTracer.isCacheAccessActive()) {
				mPerfTracer.log("invalidate(String,Object) called for key \"{0}\" of client \"{1}\"on region \"{2}\"", new Object[] {key, client, mCacheID});
			}
			return true;
		} catch (CacheException ce) {
			throw new UMRuntimeException(ce, "Cannot invalidate object \"" + key + "\" in BaseTech Cache \"" + mCacheID + "\"");
		}
	}

	/**
	 * @see com.sap.security.core.util.cache.ICache#invalidate
	 */
	public boolean invalidate(Object key) {
		try {
			// Single-key destroy in the current client's region; a CacheException surfaces as
			// UMRuntimeException, so the method never returns false.
			getCacheAccess().destroy(key);
			if (mPerfTracer.isCacheAccessActive()) {
				mPerfTracer.log("invalidate(Object) called for key \"{0}\" on region \"{1}\"", new Object[] {key, mCacheID});
			}
			return true;
		} catch (CacheException ce) {
			throw new UMRuntimeException(ce, "Cannot invalidate object \"" + key + "\" in BaseTech Cache \"" + mCacheID + "\"");
		}
	}


	/**
	 * @see com.sap.security.core.util.cache.ICache#put
	 */
	public void put(Object key, Object entry, int secondsToLive) {
		// Test if the object was used in a non-repeatable read context which will 
		// allow other user contexts to access the non-committed data.
		if(InternalUMFactory.isObjectModified(key)) {
			// Do not cache the object in this case.
			if (mPerfTracer.isCacheAccessActive()) {
				mPerfTracer.log("put(Object,Object,int) called for key \"{0}\" with object \"{1}\" and life time \"{2}\" on region \"{3}\", but rejected because the object was built using dirty read.", new Object[] {key, entry, new Integer(secondsToLive), mCacheID});
			}
			return;
		}
		// A secondsToLive of zero or less selects the shared default attributes; otherwise fresh
		// attributes are built per call.
		Attributes attrs = null;
		if (secondsToLive <= 0) {
			// No lifetime specified => use default
			attrs = mDefaultAttributes;
		} else {
			// Use special lifetime
			Properties props = new Properties();
			// int times 1000L is computed as long, so large second values do not overflow; e.g. 30
			// seconds gives lifetime "30000" milliseconds.
			props.put("lifetime", "" + secondsToLive*1000L);
			props.put("weight", "1");
			attrs = new Attributes(props);
		}
		try {
			CacheAccess cache = getCacheAccess();
			// Deleting first makes put behave as a replace; the ObjectExistsException path below
			// handles a key that is still present when the put runs.
			cache.delete(key);
			try {
				cache.put(key, attrs, entry);
				// True only when secondsToLive was zero or less, because only then is attrs the
				// very mDefaultAttributes instance.
				if (attrs == mDefaultAttributes) {
					if (mPerfTracer.isCacheAccessActive()) {
						mPerfTracer.log("put(Object,Object,int) called for key \"{0}\" with object \"{1}\" (no life time specified) on region \"{2}\".", new Object[] {key, entry, mCacheID});
					}
				} else {
					if (mPerfTracer.isCacheAccessActive()) {
						mPerfTracer.log("put(Object,Object,int) called for key \"{0}\" with object \"{1}\" and life time \"{2}\" on region \"{3}\".", new Object[] {key, entry, new Integer(secondsToLive), mCacheID});
					}
				}
			} catch (ObjectExistsException oeex) {
				if (mPerfTracer.isCacheAccessActive()) {
					mPerfTracer.log("put(Object,Object,int) called for key \"{0}\" with object \"{1}\" and life time \"{2}\" on region \"{3}\". Result: ObjectExistsException-->delete the object and retry.", new Object[] {key, entry, new Integer(secondsToLive), mCacheID}, oeex);
				}
				if (BaseTechCacheWrapper.mTrace.beDebug()) {
					BaseTechCacheWrapper.mTrace.debugT("put", oeex);
				}
				// Deletes and retries exactly once; if the second put also finds the key present,
				// this is traced at info level and the caller gets no exception.
				cache.delete(key);
				try {
					cache.put(key, attrs, entry);
					if (attrs == mDefaultAttributes) {
						if (mPerfTracer.isCacheAccessActive()) {
							mPerfTracer.log("put(Object,Object,int) second try for key \"{0}\" with object \"{1}\" (no life time specified) on region \"{2}\".", new Object[] {key, entry, mCacheID});
						}
					} else {
						if (mPerfTracer.isCacheAccessActive()) {
							mPerfTracer.log("put(Object,Object,int) second try for key \"{0}\" with object \"{1}\" and life time \"{2}\" on region \"{3}\".", new Object[] {key, entry, new Integer(secondsToLive), mCacheID});
						}
					}
				} catch (ObjectExistsException oeex2) {
					if (mPerfTracer.isCacheAccessActive()) {
						mPerfTracer.log("put(Object,Object,int) second try for key \"{0}\" with object \"{1}\" and life time \"{2}\" on region \"{3}\" also failed.", new Object[] {key, entry, new Integer(secondsToLive), mCacheID}, oeex2);
					}
					if (BaseTechCacheWrapper.mTrace.beInfo()) {
						BaseTechCacheWrapper.mTrace.infoT("put", "Second put of object failed.", oeex2);
					}
				}
			}
		} catch (CacheException ce) {
			// Any other CacheException, including one from the first delete, is rethrown as
			// UMRuntimeException naming the key and region.
			throw new UMRuntimeException(ce, "Cannot put object \"" + key + "\" in BaseTech Cache \"" + mCacheID + "\"");
		}
	}

	/**
	 * @see com.sap.security.core.util.cache.ICache#getReadCount
	 */
	public long getReadCount() {
		// The read, write, hit and miss counters all come from the StatisticEntry of the current
		// client's region, or of the single region.
		return getStatisticEntry().getReadCount(); 
	}

	/**
	 * @see com.sap.security.core.util.cache.ICache#getWriteCount
	 */
	public long getWriteCount() {
		return getStatisticEntry().getWriteCount();
	}

	/**
	 * @see com.sap.security.core.util.cache.ICache#getHitCount
	 */
	public long getHitCount() {
		return getStatisticEntry().getHitCount();
	}

	/**
	 * Method getLoadCount.
	 * @return long the real weight of the cache region, or -1 on error
	 */
	public long getLoadCount() {
		try {
			// Any CacheException is traced at debug level and reported as -1 instead of being
			// thrown.
			return getCacheAccess().getAttributes().getRealWeight();
		} catch (CacheException cex) {
			if (BaseTechCacheWrapper.mTrace.beDebug()) {
				BaseTechCacheWrapper.mTrace.debugT("getLoadCount", cex);
			}
			return -1L;
		}
	}

	/**
	 * @see com.sap.security.core.util.cache.ICache#getMissCount
	 */
	public long getMissCount() {
		return getStatisticEntry().getMissCount();
	}

	/**
	 * Caches the given object with given key using the default lifetime.
	 * @param key Object key for the object to be cached.
	 * @param entry Object to be cached
	 */
	public void put(Object key, Object entry) {
		// -1 falls into the secondsToLive <= 0 branch of put, so mDefaultAttributes is used.
		put(key, entry, -1);
	}

	/**
	 * @see com.sap.security.core.util.cache.ICache#initialize
	 */
	public void initialize(int initialSize, int maxLifeTimeInSeconds, String owner, boolean useNotification) {
		// allInOne collects the region attributes (consistency domain, lifetime, maxweight); props
		// below holds the default per-entry attributes.
		Properties allInOne = new Properties();
		IUMParameters params = UMFactory.getProperties();
		if (useNotification) {
			// With notification, the domain name, host, port and consistency domain name come from
			// UM properties with these fallbacks; the port is written back as text.
			String serviceDomainName = params.get("ume.cache.distributable_cache.service_domain_name", "UME_ServiceDomain");
			String serviceDomainHost = params.get("ume.cache.distributable_cache.service_domain_host", "localhost");
			int    serviceDomainPort = params.getNumber("ume.cache.distributable_cache.service_domain_port", 9999);
			String consistencyDomainName = params.get("ume.cache.distributable_cache.consistency_domain_name", "UME_ConsistencyDomain");
			String consistencyDomainClass = params.get("ume.cache.distributable_cache.consistency_domain_class");
			allInOne.setProperty("consistency-domain.domain.name", serviceDomainName);
			allInOne.setProperty("consistency-domain.domain.host", serviceDomainHost);
			allInOne.setProperty("consistency-domain.domain.port", "" + serviceDomainPort);
			allInOne.setProperty("consistency-domain.name", consistencyDomainName);
			// Without a configured class, and whenever notification is off, the consistency class
			// falls back to the None implementation.
			if (consistencyDomainClass != null) {
				allInOne.setProperty("consistency-domain.class", consistencyDomainClass);
			} else {
				allInOne.setProperty("consistency-domain.class", "com.sap.ip.basecomps.consistency.impl.None");
			}
		} else {
			allInOne.setProperty("consistency-domain.class", "com.sap.ip.basecomps.consistency.impl.None");
		}
		// Region lifetime is set in milliseconds, e.g. 600 seconds gives "600000"; zero or less is
		// written as "-1".
		if (maxLifeTimeInSeconds <= 0) {
			allInOne.setProperty("lifetime", "-1");
		} else {
			allInOne.setProperty("lifetime", "" + 1000L * maxLifeTimeInSeconds);
		}
		// A size of zero or less is replaced by 500 before it is stored as maxweight and in
		// mInitialSize, so getMaxSize then reports 500.
		if (initialSize <= 0) {
			if (BaseTechCacheWrapper.mTrace.beInfo()) {
				BaseTechCacheWrapper.mTrace.infoT("initialize", "Initial size for cache (owner=" + owner + ") is negative or 0. Using default 500.");
			}
			initialSize = 500;
		}
		allInOne.setProperty("maxweight", "" + initialSize);

		Properties props = new Properties();
		// Repeats the lifetime rule for the per-entry default, with weight fixed at 1.
		if (maxLifeTimeInSeconds > 0) {
			props.put("lifetime", "" + maxLifeTimeInSeconds*1000L);
		} else {
			props.put("lifetime", "-1");
		}
		props.put("weight", "1");
		mDefaultAttributes = new Attributes(props);
		mInitialSize = initialSize;
		Attributes attr = new Attributes(allInOne);
		// Set before any region is defined; the "UME_Cache_" prefix is what the
		// invalidateAllRegions variants match on.
		mCacheID = "UME_Cache_" + owner;
		try {
			// With several clients a separate region is defined per client
			String[] clients = InternalUMFactory.getClients();
			int size = clients.length;
			// Two or more clients select multi-client mode, where only the maps are filled; one
			// client or none selects single-client mode, where only the two single-client fields
			// are set.
			if (size >= 2) {
				// Initialize internal datastructures
				mCacheAccesses = new PersistenceMap();
				mStatistics = new PersistenceMap();
				for (int i = 0;  i < size; i++) {
					// E.g. owner "X" with clients "a" and "b" yields regions "UME_Cache_X_a" and
					// "UME_Cache_X_b".
					String realId = mCacheID + "_" + clients[i];
					try {
						// An already defined region is not an error: the exception is traced and
						// access to the existing region is still taken below.
						CacheAccess.defineRegion(realId, attr);
					} catch (ObjectExistsException oee) {
						if (BaseTechCacheWrapper.mTrace.beDebug()) {
							BaseTechCacheWrapper.mTrace.debugT("initialize", oee);
						}
					}
					CacheAccess c = CacheAccess.getAccess(realId);
					if (mPerfTracer.isCacheAccessActive()) {
						// The log shows the base mCacheID, not the per-client realId.
						mPerfTracer.log("initialize(int,int,String,boolean) called. Region \"{0}\" defined dynamically (initialSize=\"{1}\",maxLifeTimeInSeconds=\"{2}\",owner=\"{3}\",useNotification=\"{4}\"", new Object[] {mCacheID, new Integer(initialSize), new Integer(maxLifeTimeInSeconds), owner, new Boolean(useNotification)});
					}
					StatisticEntry s = c.getRegionStatistics();
					mCacheAccesses.put(clients[i], c);
					mStatistics.put(clients[i], s);
				}
			} else { // size < 2 => single client
				try {
					CacheAccess.defineRegion(mCacheID, attr);
				} catch (ObjectExistsException oee) {
					if (mPerfTracer.isCacheAccessActive()) {
						mPerfTracer.log("initialize(int,int,String,boolean) called. Region \"{0}\" was already defined.", new Object[] {mCacheID}, oee);
					}
					if (BaseTechCacheWrapper.mTrace.beDebug()) {
						BaseTechCacheWrapper.mTrace.debugT("initialize", oee);
					}
				}
				// These two assignments switch every accessor in this class into single-client
				// mode.
				mSingleClientCache = CacheAccess.getAccess(mCacheID);
				mSingleClientStatisticEntry = mSingleClientCache.getRegionStatistics();
			}
		} catch (CacheNotAvailableException cnaex) {
			throw new UMRuntimeException(cnaex, "BaseTech Cache creation failed. generated ID: \"" + mCacheID + "\"");
		} catch (ObjectExistsException oee) {
			// Reached only if an ObjectExistsException escapes the inner handlers; it is traced
			// and initialize returns normally.
			if (mPerfTracer.isCacheAccessActive()) {
				mPerfTracer.log("initialize(int,int,String,boolean) called. Region \"{0}\" was already defined.", new Object[] {mCacheID}, oee);
			}
			if (BaseTechCacheWrapper.mTrace.beDebug()) {
				BaseTechCacheWrapper.mTrace.debugT("initialize", oee);
			}
		} catch (CacheException cnaex) {
			// Any other CacheException during region setup is rethrown as UMRuntimeException with
			// the base region name.
			throw new UMRuntimeException(cnaex, "BaseTech Cache exception generated ID: \"" + mCacheID + "\"");
		}
	}

	/**
	 * @see com.sap.security.core.util.cache.ICache#getKeys
	 */
	public Enumeration getKeys() {
		try {
			// The entry set is fetched once, when getKeys is called; the enumeration creates its
			// iterator lazily on first use of either method.
			final Set entries = getCacheAccess().getEntries();
			return new Enumeration() {
				Iterator localIterator = null;		
		
				public boolean hasMoreElements() {
					if (null == localIterator) {
						localIterator = entries.iterator();
					}
					return localIterator.hasNext();
				}
		
				public Object nextElement() {
					if (null == localIterator) {
						localIterator = entries.iterator();		
					}
					// Each entry is cast to CacheAccess.Element to read its id, so the enumeration
					// yields keys rather than cached values; calling it past the end fails as
					// Iterator.next does.
					CacheAccess.Entry entry = (CacheAccess.Entry) localIterator.next();
					return ((CacheAccess.Element) entry).getId();
				}			
			};
		}
		catch (CacheException cnaex) {
			throw new  UMRuntimeException( cnaex, "BaseTech Cache exception generated ID: \"" + mCacheID + "\"" );
		}
	}
}
