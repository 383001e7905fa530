/*
 * Meets the ICache contract while storing nothing: every get returns null and counts as both a
 * read and a miss, every put only counts a write, and every invalidation reports success. The
 * three counters are the only state, and initialize, invalidate() and clearStatistics all reset
 * them.
 */
package com.sap.security.core.util.cache;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

/**
 * Caching Implementation without any Caching capabilities.
 */
public class NoCachingCache implements ICache
{

   /**
    * Revision string
    */
   public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/cache/NoCachingCache.java#2 $ from $DateTime: 2010/07/08 16:39:58 $ ($Change: 25394 $)";

   /**
    * Plain counters with no synchronization; mReadCount and mMissCount always rise together
    * because get has no hit path.
    */
   private long mMissCount;
   private long mWriteCount;
   private long mReadCount;

   public NoCachingCache()
   {
   }

   public Object get(Object key)
   {
      mReadCount++;
      mMissCount++;
      return null;
   }

   public boolean invalidateLocally(Object key) {
		return invalidate(key);
	}

	public boolean invalidateLocally() {
		return invalidate();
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

	/**
	 * Returns false only for a null set.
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

	public void cleanup() {}

	/**
	 * Nothing is stored, so removal reports success for any key, including null.
	 */
	public boolean invalidate(Object key)
   {
      return true;
   }

	public boolean invalidate(String client, Object key) {
		return true;
	}

	public boolean invalidate()
   {
      mMissCount = 0L;
      mWriteCount = 0L;
      mReadCount = 0L;
      return true;
   }

	public boolean clearStatistics() {
		mMissCount = mWriteCount = mReadCount = 0L;
		return true;
	}

	public void put(Object key, Object entry, int secondsToLive)
   {
      mWriteCount++;
   }

   public void put(Object key, Object entry)
   {
      mWriteCount++;
   }

   /**
    * The arguments are ignored; only the counters are reset.
    */
   public void initialize(int initialSize, int maxLifeTimeInSeconds, String owner, boolean useNotification)
   {
      mMissCount = 0L;
      mWriteCount = 0L;
      mReadCount = 0L;
   }

	/**
	 * Returns null rather than an empty enumeration, so iterating the result directly throws
	 * NullPointerException.
	 */
	public Enumeration getKeys() {
		return null;
	}

	/**
	 * Hits, the load count and the maximum size are fixed at zero because nothing is kept.
	 */
	public long getHitCount() {
		return 0L;
	}

	public long getLoadCount() {
		return 0L;
	}

	public long getMissCount() {
		return mMissCount;
	}

	public long getReadCount() {
		return mReadCount;
	}

	public long getWriteCount() {
		return mWriteCount;
	}

	public int getMaxSize() {
		return 0;
	}

}
