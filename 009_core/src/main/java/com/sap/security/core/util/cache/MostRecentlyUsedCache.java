/*
 * Keeps up to a fixed number of key/value pairs in memory and, when full, drops the entry read or
 * written longest ago. Two maps are kept in step: a Hashtable from key to record and a TreeMap
 * from access number to key, whose first key names the least recently used entry. Each get or put
 * takes a fresh number from one counter, and the entries are renumbered when that counter reaches
 * Integer.MAX_VALUE. Records may carry an expiry time, which get checks lazily. initialize must
 * run first, since it creates both maps and sets the capacity.
 */
package com.sap.security.core.util.cache;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

public class MostRecentlyUsedCache
    implements ICache
{

    public MostRecentlyUsedCache()
    {
    }

	public void cleanup() {}

	public void invalidateAllRegions() {
		invalidate();
	}

	/**
	 * The excluded regions are ignored, so this clears every entry and all statistics, the same as
	 * invalidateAllRegions().
	 */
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
        // Any lifetime of zero or less becomes -1, which put stores as a record that never
        // expires.
        if(maxLifeTimeInSeconds <= 0)
            maxLifeTimeInSeconds = -1;
        mMaxLifeTime = maxLifeTimeInSeconds;
        // A capacity below 1 falls back to 500; for example, initialize(0, 60, owner, false) gives
        // capacity 500 and a 60 second default lifetime.
        if(initialSize <= 0)
        {
            if(trace.beError())
                trace.errorT("initialize", "Initial size for cache (owner=" + owner + ") is negative or 0. Using default 500.");
            mCapacity = 500;
        } else
        {
            mCapacity = initialSize;
        }
        mInitialized = true;
        mTime = 0;
        // Calling initialize again replaces both maps, so it also empties the cache.
        mIndexByCacheKey = new Hashtable();
        mHitCount = 0L;
        mMissCount = 0L;
        mWriteCount = 0L;
        mIndexByLastAccess = new TreeMap();
    }

	public Enumeration getKeys() {
		return mIndexByCacheKey.keys();
	}

	public boolean clearStatistics() {
		// Only the counters are reset; stored entries and the access numbering stay.
		mMissCount = mHitCount = mWriteCount = 0L;
		return true;
	}

	public int getMaxSize() {
		return mCapacity;
	}

	/**
	 * Returns false only for a null set; otherwise it returns true whether or not any key was
	 * present.
	 */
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
	 * Reads are not counted on their own; every get ends as either a hit or a miss, so their sum
	 * is the read count.
	 */
	public synchronized long getReadCount() {
		return mHitCount + mMissCount;
	}

	public synchronized long getWriteCount() {
		return mWriteCount;
	}

	public long getHitCount() {
		return mHitCount;
	}

	/**
	 * Counts every stored key, including records whose expiry has passed but which no get has
	 * removed yet.
	 */
	public long getLoadCount() {
		return (long)mIndexByCacheKey.keySet().size();
	}

	public long getMissCount() {
		return mMissCount;
	}

	/**
	 * A hit moves the key to the newest access number before the expiry check, so an expired key
	 * is first re-indexed, then removed by invalidate and counted as a miss rather than a hit. A
	 * null key makes Hashtable.containsKey throw NullPointerException.
	 */
	public synchronized Object get(Object key)
    {
        if(!mInitialized)
        {
            String errorMessage = "MostRecentlyUsedCache not initialized!";
            if(trace.beError())
            {
                trace.errorT("get", errorMessage);
                throw new RuntimeException(errorMessage);
            }
        }
        if(mIndexByCacheKey.containsKey(key))
        {
            CacheRecord record = (CacheRecord)mIndexByCacheKey.get(key);
            Integer lastAccess = record.AccessTime;
            Integer accessTime = nextConsecutiveNumber();
            record.AccessTime = accessTime;
             synchronized(this)
            {
                mIndexByLastAccess.remove(lastAccess);
                mIndexByLastAccess.put(accessTime, key);
            }
            long dateofExpiration = record.DateOfExpiration;
            // -1 marks no expiry; otherwise the record is stale once the current time passes its
            // stored millisecond deadline.
            if(dateofExpiration != -1L && dateofExpiration < System.currentTimeMillis())
            {
                invalidate(key);
                mMissCount++;
                return null;
            }
            mHitCount++;
            return record.Value;
        } else
        {
            mMissCount++;
            return null;
        }
    }

    /**
     * Uses the lifetime given to initialize, which is either -1 (no expiry) or a positive number
     * of seconds.
     */
    public synchronized void put(Object key, Object entry)
    {
        if(!mInitialized)
        {
            String errorMessage = "MostRecentlyUsedCache not initialized!";
            if(trace.beError())
            {
                trace.errorT("get", errorMessage);
                throw new RuntimeException(errorMessage);
            }
        }
        put(key, entry, mMaxLifeTime);
    }

    public synchronized void put(Object key, Object entry, int secondsToLive)
    {
    	// When InternalUMFactory.isObjectModified reports the key, nothing is stored and no
    	// counter changes.
    	if (InternalUMFactory.isObjectModified(key))
    		return;
        if(!mInitialized)
        {
            String errorMessage = "MostRecentlyUsedCache not initialized!";
            if(trace.beError())
            {
                trace.errorT("get", errorMessage);
                throw new RuntimeException(errorMessage);
            }
        }
        // Null keys or values are dropped silently rather than stored.
        if(key == null || entry == null)
            return;
        trace.debugT("put", (new StringBuffer()).append("object").append(key).append(" being stored in cache").toString());
        // Only the exact value -1 skips expiry, so a lifetime of 0 or another negative value
        // yields a deadline at or before now, and the first get after the clock moves on drops the
        // record.
        CacheRecord record = new CacheRecord();
        record.AccessTime = nextConsecutiveNumber();
        record.Value = entry;
        // The lifetime is multiplied as a long, so long lifetimes such as 3,000,000 seconds do not
        // overflow. A record without an expiry gets DateOfExpiration -1, which get treats as never
        // expiring.
        if(secondsToLive != -1)
            record.DateOfExpiration = System.currentTimeMillis() + secondsToLive * 1000L;
        else
            record.DateOfExpiration = -1L;
        // Replacing an existing key only drops its old access number and never evicts another
        // entry; a new key evicts only when the table already holds mCapacity entries. Example
        // with capacity 2: A is at 1 and B at 2, get(A) moves A to 3, and put(C) then evicts B.
        if(mIndexByCacheKey.containsKey(key))
        {
            Integer lastAccess = ((CacheRecord)mIndexByCacheKey.get(key)).AccessTime;
            mIndexByLastAccess.remove(lastAccess);
        } else
        if(mIndexByCacheKey.size() >= mCapacity)
        {
            // evict the least recently accessed entry
            Integer lruTime = (Integer)mIndexByLastAccess.firstKey();
            Object lruKey = mIndexByLastAccess.remove(lruTime);
            mIndexByCacheKey.remove(lruKey);
        }
        mIndexByCacheKey.put(key, record);
        mIndexByLastAccess.put(record.AccessTime, key);
        mWriteCount++;
    }

    /**
     * Clears both maps, restarts the access counter at 0 and zeroes all three statistics counters.
     */
    public synchronized boolean invalidate()
    {
        mTime = 0;
        mIndexByCacheKey = new Hashtable();
        mHitCount = 0L;
        mMissCount = 0L;
        mWriteCount = 0L;
        mIndexByLastAccess = new TreeMap();
        return true;
    }

    public boolean invalidateLocally(Object key) {
		return invalidate(key);
	}

	public boolean invalidateLocally() {
		return invalidate();
	}

	/**
	 * Removes the key from both maps so that they keep the same key set; returns false when the
	 * key was absent.
	 */
	public synchronized boolean invalidate(Object key)
    {
        if(!mInitialized)
        {
            String errorMessage = "MostRecentlyUsedCache not initialized!";
            if(trace.beError())
            {
                trace.errorT("get", errorMessage);
                throw new RuntimeException(errorMessage);
            }
        }
        trace.debugT("get", (new StringBuffer()).append("object").append(key).append(" being expired in cache").toString());
        if(mIndexByCacheKey.containsKey(key))
        {
               synchronized(this)
              {
                CacheRecord record = (CacheRecord)mIndexByCacheKey.remove(key);
                mIndexByLastAccess.remove(record.AccessTime);
              }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The client argument is not used.
     */
    public boolean invalidate(String client, Object key)
    {
        return invalidate(key);
    }

    /**
     * Numbers rise by one per call; at Integer.MAX_VALUE the entries are renumbered and the
     * returned number follows the highest renumbered one.
     */
    private synchronized Integer nextConsecutiveNumber()
    {
        if(mTime < 0x7fffffff)
            mTime++;
        else
        {
            mTime = restartNumbering();
        }
        Integer i = new Integer(mTime);
        return i;
    }

    // renumbers the access times from 0 in their current order once the counter overflows
    private int restartNumbering()
    {
        int counter = 0;
        Integer counterObj = null;
        // The keys are copied first because the loop removes and re-inserts TreeMap entries, and
        // ascending key order keeps their relative recency. Example: access numbers 5, 9 and
        // 2147483647 become 0, 1 and 2, and mTime ends at 3.
        Integer oldKeys[] = (Integer[])mIndexByLastAccess.keySet().toArray(new Integer[0]);
        for(int i = 0; i < oldKeys.length; i++)
        {
            counterObj = new Integer(counter++);
            Object key = mIndexByLastAccess.remove(oldKeys[i]);
            mIndexByLastAccess.put(counterObj, key);
            ((CacheRecord)mIndexByCacheKey.get(key)).AccessTime = counterObj;
        }

        mTime = counter;
        return counter;
    }

    
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/cache/MostRecentlyUsedCache.java#2 $ from $DateTime: 2010/07/08 16:39:58 $ ($Change: 25394 $)";
    private int mCapacity;
    /**
     * Last access number handed out; it is 0 right after initialize or invalidate().
     */
    private int mTime;
    /**
     * Maps each key to its CacheRecord and holds the same keys as mIndexByLastAccess.
     */
    private Hashtable mIndexByCacheKey;
    /**
     * Maps access number to key in ascending order, so firstKey() is the entry touched longest
     * ago.
     */
    private TreeMap mIndexByLastAccess;
    private boolean mInitialized;
    /**
     * Default lifetime in seconds for put(key, entry), or -1 for none.
     */
    private int mMaxLifeTime;
    private long mHitCount;
    private long mMissCount;
    private long mWriteCount;
    private static final IUMTrace trace;

    static
    {
        trace = InternalUMFactory.getTrace("$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/cache/MostRecentlyUsedCache.java#2 $ from $DateTime: 2010/07/08 16:39:58 $ ($Change: 25394 $)");
    }

    /**
     * One record per key: AccessTime is its current key in mIndexByLastAccess, and
     * DateOfExpiration is a millisecond time or -1.
     */
    private class CacheRecord
    {

        Integer AccessTime;
        Object Value;
        long DateOfExpiration;

        private CacheRecord()
        {
        }
    }
}
