package com.sap.security.toolkit.ds;

import java.util.HashMap;
import java.util.TreeMap;

/**
Implements a <I>Least Recently Used</I> (LRU) cache for objects, which is a<BR>
policy in which the oldest unused object is replaced first.
*/
public class MostRecentlyUsedCache{

	// Nested declaration of class CacheRecord.  (Containes the value
	// and the access time for and object stored in the cache)
	// ----------------------------------------------------------------
	private class CacheRecord{
		/**
		 * Also the key of this record in the access-time index; the two must always match.
		 */
		Integer AccessTime;
		Object Value;
	}  // End declaration of class CacheRecord
	// ----------------------------------------------------------------


	private int mCapacity;
	/**
	 * Last access number handed out; each put or get takes a new, strictly larger value until
	 * renumbering.
	 */
	private int mTime;

	// Main cache index:  Hash index ordered by cache key.
	// Entry value is a cache record.
	//------------------------------------------------------------------
	private HashMap mIndexByCacheKey;

	// Auxiliary index for looking up the least recently used cache entry.
	// Last access time is ordered fist to last.  Entry value is cache key.
	// This index is not set up for thread safety.  Therefore following
	// operations access this index inside a synchronized block:
	//   put(), get() and invalidate()
	// -----------------------------------------------------------------
	private TreeMap mIndexByLastAccess;

	/**
	Constructor
	@param capacity Maximum number of items the cache will hold.  If greater
		number of items is added, least recently used item will be discarded.
	*/
	public MostRecentlyUsedCache( int capacity ){
		mCapacity = capacity;
		mTime = 0;
		mIndexByCacheKey = new HashMap();
		mIndexByLastAccess = new TreeMap();
	}


	/**
	Puts an entry into the cache and groups it with the most recently used<BR>
	items.
	@param key Object for uniquely identifying a cache entry, typically a<BR>
		String.
	@param entry Object to be stored in the cache.
	*/
	// Note:
	// Don't call this method from within a block synchronized on this!
	// -----------------------------------------------------------------
	public synchronized void put( Object key, Object entry ){
		CacheRecord record;
		Integer lastAccess;
		Integer lruTime;
		Object  lruKey;

		// Null keys or values are ignored silently, so get() returning null always means "not
		// cached".
		if( key != null && entry != null ){

			record = new CacheRecord();
			record.AccessTime = nextConsecutiveNumber();
			record.Value = entry;

			// An existing key only replaces its record, so the size stays unchanged and nothing is
			// evicted; its old access time must leave the auxiliary index or a stale entry would
			// later evict the key.
			if( mIndexByCacheKey.containsKey( key ) ){
				lastAccess = ( (CacheRecord) mIndexByCacheKey.get( key ) ).AccessTime;
				mIndexByLastAccess.remove( lastAccess );
			}
			else if( mIndexByCacheKey.size() >= mCapacity ){
				// Evicts the entry with the smallest access time, which is the least recently
				// touched; with capacity 0 or less and an empty cache firstKey() throws
				// NoSuchElementException.
				lruTime = (Integer) mIndexByLastAccess.firstKey();
				lruKey = mIndexByLastAccess.remove( lruTime );
				mIndexByCacheKey.remove( lruKey );
			}

			mIndexByCacheKey.put( key, record );
			mIndexByLastAccess.put( record.AccessTime, key );
		}
	}


	/**
	Retrieves an entry from the cache.  Returns null if no cached object can<BR>
	be found for the given key.
	@param key Object for identifying the cache entry, typically a String.
	@return Object previousely stored in the cache.
	*/
	// Note:
	// Don't call this method from within a block synchronized on this!
	// -----------------------------------------------------------------
	public synchronized Object get( Object key ){
		CacheRecord record;
		Integer lastAccess;
		Integer accessTime;

		if( mIndexByCacheKey.containsKey( key ) ){
			record = (CacheRecord) mIndexByCacheKey.get( key );

			// The new time is taken and stored in the record before the index is updated, so both
			// indexes agree once the synchronized block ends.
			lastAccess = record.AccessTime;
			accessTime = nextConsecutiveNumber();
			record.AccessTime = accessTime;

			synchronized( this ){
				mIndexByLastAccess.remove( lastAccess );
				mIndexByLastAccess.put( accessTime, key );
			}
			return record.Value;
		}
		else return null;
	}


	/**
	Removes an entry from the cache.
	@param key Object for identifying the cache entry.
	@return true if there was a mapping for key; false otherwise.
	*/
	// Note:
	// Don't call this method from within a block synchronized on this!
	// -----------------------------------------------------------------
	public synchronized boolean invalidate( Object key ){
		if( mIndexByCacheKey.containsKey( key ) ){
			synchronized( this ){
				// The record is removed from the main index and its access time from the auxiliary
				// index in one step, keeping both indexes the same size.
				mIndexByLastAccess.remove(
					( (CacheRecord) mIndexByCacheKey.remove( key ) ).AccessTime );
			}
			return true;
		}
		else return false;
	}


	/**
	Returns a consecutive number, which is increased by 1 for every call to<BR>
	this method.  If the max int value is reached, the access times of the<BR>
	cached entries are renumbered starting at zero.
	*/
	private synchronized Integer nextConsecutiveNumber(){
		// At Integer.MAX_VALUE the counter does not wrap to a negative number, which would sort
		// new entries as oldest; instead all entries are renumbered from zero.
		if( mTime < Integer.MAX_VALUE ) mTime++;
		else mTime = restartNumbering();
		return new Integer( mTime );
	}


	/**
	Renumbers the access times of all entries starting at zero and returns<BR>
	the number of entries.
	*/
	private int restartNumbering(){
		int counter = 0;
		Integer counterObj = null;
		// Keys are copied to an array first because the loop removes and reinserts entries in the
		// map being iterated; ascending order keeps relative recency, e.g. times 7, 9, 40 become
		// 0, 1, 2.
		Integer[] oldKeys = (Integer[]) mIndexByLastAccess.keySet().toArray( new Integer[ 0 ] );
		Object key;

		for( int i = 0; i < oldKeys.length; i++ ){
			counterObj = new Integer( counter++ );
			key = mIndexByLastAccess.remove( oldKeys[ i ] );
			mIndexByLastAccess.put( counterObj, key );
			( (CacheRecord) mIndexByCacheKey.get( key ) ).AccessTime = counterObj;
		}

		// The counter continues after the renumbered entries, e.g. three entries leave mTime at 3,
		// so the caller's next value does not clash with 0..2.
		mTime = counter;
		return counter;
	}
}
