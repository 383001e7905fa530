/*
 * Stores values behind SoftReference wrappers so the garbage collector may reclaim them under
 * memory pressure, and evicts rarely read entries when a size limit is reached. When
 * InternalUMFactory.getClients returns two or more clients at initialize time, mCache maps each
 * client name to its own map and most operations work on the current client's map; otherwise
 * mCache is one flat map. get unwraps the reference, drops cleared or expired entries and counts
 * hits per entry, and put uses those counts with mClearRatio to pick entries to evict. get, put
 * and invalidate(key) throw RuntimeException until initialize has run.
 */
package com.sap.security.core.util.cache;

import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.util.IUMTrace;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class SoftCache
    implements ICache
{
    /**
     * Holds the value, its expiry in epoch milliseconds (-1 for none) and the number of hits get
     * has served for it.
     */
    private class EntryWrapper
    {

        public long mTimeOfDeath;
        public Object mValue;
        public long mAccessCounter;

        public EntryWrapper(Object obj)
        {
            mTimeOfDeath = -1L;
            mValue = obj;
            mAccessCounter = 0L;
        }

        /**
         * A positive lifetime wins; otherwise the cache-wide lifetime applies, where -1 means no
         * expiry. The multiplication is done in long, so large lifetimes do not overflow.
         */
        public EntryWrapper(Object obj, int secondsToLive)
        {
            if(secondsToLive > 0)
                mTimeOfDeath = System.currentTimeMillis() + 1000L * secondsToLive;
            else
            if(mMaxLifeTime == -1)
                mTimeOfDeath = -1L;
            else
                mTimeOfDeath = System.currentTimeMillis() + 1000L * mMaxLifeTime;
            mValue = obj;
            mAccessCounter = 0L;
        }
    }

    /**
     * Orders wrappers by ascending access count; comparing with < and > rather than subtracting
     * keeps the sign right for any long counts.
     */
    private class EntryComparator implements Comparator
    {

        public EntryComparator()
        {
        }

        public int compare(Object o1, Object o2)
        {
            if(((EntryWrapper)o1).mAccessCounter < ((EntryWrapper)o2).mAccessCounter)
                return -1;
            if(((EntryWrapper)o1).mAccessCounter > ((EntryWrapper)o2).mAccessCounter)
                return 1;
            else
                return 0;
        }
    }


    public SoftCache()
    {
       mInitialized = false;
    }

    public void invalidateAllRegions() {
        invalidate();
	}

	public void invalidateAllRegions(Collection excludedRegions) {
        invalidate();
	}

	public void invalidateAllRegionsLocally() {
        invalidateLocally();
	}

	public void invalidateAllRegionsLocally(Collection excludedRegions) {
        invalidateLocally();
	}

	public void initialize(int initialSize, int maxLifeTimeInSeconds, String owner, boolean useNotification)
    {
    	name =  "UME_Cache_" + owner;
        if(initialSize <= 0)
        {
            if(mTrace.beInfo())
                mTrace.infoT("initialize", "Initial size for cache (owner=" + owner + ") is negative or 0. Using default 500.");
            mInitialSize = 500;
        } else
        {
            mInitialSize = initialSize;
        }
        // The client list is read only once, here; a client added later has no map, and
        // getCacheAccess throws UMRuntimeException for it.
        String clients[] = InternalUMFactory.getClients();
        int size = clients.length;
        mSingleClientCache = size < 2;
        if(!mSingleClientCache)
        {
            // one map per client
            mCache = new PersistenceMap();
            for(int i = 0; i < size; i++)
                mCache.put(clients[i], new PersistenceMap(mInitialSize));

        } else
        {
            mCache = new PersistenceMap(mInitialSize);
        }
        mHitCount = 0L;
        mMissCount = 0L;
        mWriteCount = 0L;
        // A default lifetime of zero or less becomes -1, which EntryWrapper treats as no expiry.
        if(maxLifeTimeInSeconds <= 0)
            maxLifeTimeInSeconds = -1;
        mMaxLifeTime = maxLifeTimeInSeconds;
        mInitialized = true;
        try
        {
            // The ratio selects which sorted position becomes the eviction threshold in put; a
            // value that Float.parseFloat rejects falls back to 0.25.
            mClearRatio = Float.parseFloat(UMFactory.getProperties().get("ume.cache.softreference_cache.clear_ratio", "0.25"));
        }
        catch(NumberFormatException nfex)
        {
            if(mTrace.beInfo())
                mTrace.infoT("initialize", "Property ume.cache.softreference_cache.clear_ratio doesn't contain a float value. Using default: 0.25", nfex);
            mClearRatio = 0.25F;
        }
    }

    /**
     * Resolves the current client's map; any exception raised while doing so, including one for an
     * unknown client, is rethrown as UMRuntimeException.
     */
    private IPersistenceMap getCacheAccess()
    {
        try
        {
            return getCacheAccess(InternalUMFactory.getClient());
        }
        catch(Exception e)
        {
            throw new UMRuntimeException(e);
        }
    }

	public boolean invalidateLocallySet(Set keys) {
		if (keys != null) {
			Iterator iter = keys.iterator();
			while (iter.hasNext())
				invalidateLocally(iter.next());
			return true;
		} else
			return false;
	}
	
	public boolean invalidateSet(Set keys) {
		if (keys != null) {
			Iterator iter = keys.iterator();
			while (iter.hasNext())
				invalidate(iter.next());
			return true;
		} else
			return false;
	}


	/**
	 * In single-client mode the client argument is ignored; otherwise this never returns null and
	 * throws when the client has no map.
	 */
	private IPersistenceMap getCacheAccess(String client)
    {
        if(mSingleClientCache)
            return mCache;
        IPersistenceMap m = (IPersistenceMap)mCache.get(client);
        if(m != null)
            return m;
        else
            throw new UMRuntimeException((new StringBuffer()).append("Softcache for client \"").append(client).append("\" is not available.").toString());
    }

	/**
	 * Only the counters are reset; stored entries and their access counts stay.
	 */
	public boolean clearStatistics() {
		mMissCount = mHitCount = mWriteCount = 0L;
		return true;
	}

	public int getMaxSize() {
		return mInitialSize;
	}

	public synchronized long getReadCount() {
		return mHitCount + mMissCount;
	}

	public synchronized long getWriteCount() {
       return mWriteCount;
	}

	public synchronized long getHitCount() {
       return mHitCount;
	}

	/**
	 * Counts only entries whose soft reference still holds a wrapper, including expired ones not
	 * yet read. Keys whose referent was cleared are invalidated after the scan, so the map is not
	 * changed while it is being iterated.
	 */
	public synchronized long getLoadCount() {
		long loadCount = 0L;
		boolean finished = false;
		Vector keysToRemove = new Vector();
		IPersistenceMap cache = getCacheAccess();
		// counts live entries, retrying on concurrent modification and collecting cleared references
		while(!finished)
            try
            {
                // The count restarts on each retry, but keysToRemove survives retries, hence the
                // contains check before adding.
                loadCount = 0L;
                Set allKeys = cache.keySet();
                for(Iterator en = allKeys.iterator(); en.hasNext();)
                {
                    Object currentKey = en.next();
                    SoftReference softRef = (SoftReference)cache.get(currentKey);
                    if(softRef == null)
                        continue;
                    Object obj = softRef.get();
                    if(obj != null)
                        loadCount++;
                    else
                    if(!keysToRemove.contains(currentKey))
                        keysToRemove.add(currentKey);
                }

                finished = true;
            }
            catch(ConcurrentModificationException ccmex)
            {
                finished = false;
                if(mTrace.beDebug())
                    mTrace.debugT("getLoadCount", ccmex);
            }

		// invalidate(key) works on the current client's map, the same one scanned above, and
		// re-enters this object's lock.
		int size = keysToRemove.size();
		for(int i = 0; i < size; i++)
		{
			Object key = keysToRemove.elementAt(i);
			invalidate(key);
		}

		return loadCount;
	}

	public synchronized long getMissCount() {
		return mMissCount;
	}

	/**
	 * This cache does not support enumerating its keys.
	 */
	public Enumeration getKeys() {
		throw new UnsupportedOperationException();
	}

	/**
	 * A miss is counted for an absent key, a cleared reference and an expired entry, and the last
	 * two also remove the key; only a hit raises the entry's access counter, which later protects
	 * it from eviction in put.
	 */
	public synchronized Object get(Object key)
    {
        if(!mInitialized)
        {
            String errorMessage = "SoftCache not initialized!";
            throw new RuntimeException(errorMessage);
        }
        SoftReference softRef = (SoftReference)getCacheAccess().get(key);
        if(softRef == null)
        {
            if(mTrace.beInfo())
                mTrace.infoT("get", (new StringBuffer()).append("Missed object \"").append(key).append("\"").toString());
            mMissCount++;
            return null;
        }
        Object obj = softRef.get();
        if(obj == null)
        {
            getCacheAccess().remove(key);
            if(mTrace.beInfo())
                mTrace.infoT("get", (new StringBuffer()).append("Removed dangling reference to object \"").append(key).append("\"").toString());
            mMissCount++;
            return null;
        }
        if(mTrace.beInfo())
            mTrace.infoT("get", (new StringBuffer()).append("Found object \"").append(key).append("\"").toString());
        EntryWrapper entry = (EntryWrapper)obj;
        // The expiry test is strict: an entry whose time of death equals the current millisecond
        // is still served.
        if(entry.mTimeOfDeath != -1L && System.currentTimeMillis() > entry.mTimeOfDeath)
        {
            if(mTrace.beInfo())
                mTrace.infoT("get", (new StringBuffer()).append("Found object \"").append(key).append("\", but max time to live is exceeded").toString());
            getCacheAccess().remove(key);
            mMissCount++;
            return null;
        }
        obj = entry.mValue;
        entry.mAccessCounter++;
        mHitCount++;
        return obj;
    }

	public void cleanup() {}

	/**
	 * Eviction starts when the map already holds mInitialSize keys, even if the key being written
	 * is already present. It makes two passes over copies of the key set so that removals do not
	 * disturb iteration. The first pass drops cleared references and gathers live wrappers, and
	 * the second removes every entry whose access count is at or below the threshold.
	 */
	public synchronized void put(Object key, Object entry, int secondsToLive)
    {
    	// When InternalUMFactory.isObjectModified reports the key, nothing is stored and no
    	// counter changes.
    	if (InternalUMFactory.isObjectModified(key))
    		return;

        if(!mInitialized)
        {
            String errorMessage = "SoftCache not initialized!";
            throw new RuntimeException(errorMessage);
        }
        IPersistenceMap cache = getCacheAccess();
        if(cache.keySet().size() + 1 > mInitialSize)
        {
            long timeStamp = System.currentTimeMillis();
            boolean done = false;
            // A ConcurrentModificationException restarts the whole cleanup, and removeCounter then
            // counts only the pass that completes.
            while(!done) 
                try
                {
                    long removeCounter = 0L;
                    // The list is created empty with only a capacity and is filled from the
                    // cache in the loop below.
                    ArrayList arl = new ArrayList(cache.values().size());
                    if(cache.values().size() > 0)
                    {
                        for(Iterator en = new ArrayList(cache.keySet()).iterator(); en.hasNext();)
                        {
                            String k = (String)en.next();
                            SoftReference sr = (SoftReference)cache.get(k);
                            if(sr == null)
                            {
                                cache.remove(k);
                                removeCounter++;
                                continue;
                            }
                            EntryWrapper e = (EntryWrapper)sr.get();
                            if(e != null)
                                arl.add(e);
                            else
                            {
                                cache.remove(k);
                                removeCounter++;
                            }
                        }

                        // entries accessed no more often than the entry at the clear ratio position are removed
                        EntryComparator ec = new EntryComparator();
                        EntryWrapper ew[] = (EntryWrapper[])arl.toArray(new EntryWrapper[arl.size()]);
                        Arrays.sort(ew, ec);
                        // Example: counts sorted as 0, 0, 1, 2, 3, 5, 7, 9 with ratio 0.25 give
                        // index round(2.0) = 2 and limit 1, so three entries are removed. All ties
                        // at the limit are removed too, so if every count is 0 the whole map is
                        // emptied. With no live wrappers the limit is -1, which no count can
                        // reach.
                        long accesslimit = ew.length > 0 ? ew[Math.round((float)ew.length * mClearRatio)].mAccessCounter : -1L;
                        for(Iterator en = new ArrayList(cache.keySet()).iterator(); en.hasNext();)
                        {
                            String k = (String)en.next();
                            SoftReference sr = (SoftReference)cache.get(k);
                            if(sr == null)
                            {
                                cache.remove(k);
                                removeCounter++;
                                continue;
                            }
                            // The reference is read again because the collector may have cleared
                            // it since the first pass.
                            EntryWrapper e = (EntryWrapper)sr.get();
                            if(e != null)
                            {
                                if(e.mAccessCounter <= accesslimit)
                                {
                                    cache.remove(k);
                                    removeCounter++;
                                }
                            } else
                            {
                                cache.remove(k);
                                removeCounter++;
                            }
                        }

                    }
                    done = true;
                    if(mTrace.beInfo())
                        mTrace.infoT("put", (new StringBuffer()).append("Limit of ").append(mInitialSize).append(" exceeded. Removed ").append(removeCounter).append(" objects from cache (took ").append(System.currentTimeMillis() - timeStamp).append("ms)").toString());
                }
                catch(ConcurrentModificationException cmex)
                {
                    done = false;
                    if(mTrace.beInfo())
                        mTrace.infoT("put", "ConcurrentModificationException while cleaning up the cache. Try to cleanup again...", cmex);
                }
        }
        // An existing key is simply overwritten, which discards its access count.
        cache.put(key, new SoftReference(new EntryWrapper(entry, secondsToLive)));
        mWriteCount++;
        if(mTrace.beInfo())
            mTrace.infoT("put", (new StringBuffer()).append("Stored object \"").append(key).append("\"").toString());
    }

	/**
	 * Passes mMaxLifeTime, which is -1 or positive, so the entry gets the cache-wide lifetime or
	 * none.
	 */
	public synchronized void put(Object key, Object entry)
    {
        put(key, entry, mMaxLifeTime);
    }

	public boolean invalidateLocally(Object key) {
		return invalidate(key);
	}

	public boolean invalidateLocally() {
		return invalidate();
	}

    /**
     * Only the current client's map is replaced; in single-client mode the flat map itself is
     * replaced.
     */
    public synchronized boolean invalidate()
    {
        try
        {
            if(mSingleClientCache)
                mCache = new PersistenceMap(mInitialSize);
            else
                mCache.put(InternalUMFactory.getClient(), new PersistenceMap(mInitialSize));
            // The counters are shared by all clients, so clearing one client's map zeroes the
            // statistics for all of them.
            mHitCount = 0L;
            mMissCount = 0L;
            mWriteCount = 0L;
            return true;
        }
        catch(Exception e)
        {
            throw new UMRuntimeException(e);
        }
    }

	/**
	 * Works on the named client's map rather than the current client's; returns true only when a
	 * value was removed.
	 */
	public boolean invalidate(String client, Object key) {
		IPersistenceMap cache = getCacheAccess(client);
		if (cache != null)
			return cache.remove(key) != null;
		else
			return false;
	}

    public synchronized boolean invalidate(Object key)
    {
        if(!mInitialized)
        {
            String errorMessage = "SoftCache not initialized!";
            throw new RuntimeException(errorMessage);
        }
        IPersistenceMap cache = getCacheAccess();
        boolean found = false;
        // A null key is reported as not found and leaves the map untouched; the trace line is
        // written whether or not the key existed.
        if(key != null)
            found = cache.containsKey(key);
        if(found)
            cache.remove(key);
        if(mTrace.beInfo())
            mTrace.infoT("invalidate", (new StringBuffer()).append("Invalidate object \"").append(key).append("\"").toString());
        return found;
    }

    
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/cache/SoftCache.java#2 $ from $DateTime: 2010/07/08 16:39:58 $ ($Change: 25394 $)";
    /**
     * Either the flat key map or a map from client name to that client's map, depending on
     * mSingleClientCache; the values are SoftReferences to EntryWrapper.
     */
    private IPersistenceMap mCache;
    private boolean mSingleClientCache;
    private String name;
    private boolean mInitialized;
    private int mMaxLifeTime;
    /**
     * The size limit checked by put and the initial size of each map; it is 500 when initialize
     * was given zero or less.
     */
    private int mInitialSize;
    /**
     * The fraction of the access-count-sorted entries whose position sets the eviction threshold.
     */
    private float mClearRatio;
    private long mHitCount;
    private long mMissCount;
    private long mWriteCount;
    private static IUMTrace mTrace = InternalUMFactory.getTrace("$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/cache/SoftCache.java#2 $ from $DateTime: 2010/07/08 16:39:58 $ ($Change: 25394 $)");

}
