package com.sap.security.core.locking.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.core.IEngineResourceHelper;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.locking.LockException;
import com.sap.security.core.locking.TechnicalLockException;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.tools.PerformanceTracer;
import com.sap.security.core.util.Base64;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.Util;

/**
 * This class internally provides locking mechanisms for UME.
 * 
 * 
 * @version $Id:
 *          //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/locking/imp/LockManager.java#1
 *          $
 */
public class LockManager {

	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/locking/imp/LockManager.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

	/**
	 * Key for the config entry that defines the max wait time for a lock
	 * (in seconds)
	 */
	public static final String MAX_WAIT_TIME = "ume.locking.max_wait_time";

	/**
	 * Key for the config entry that defines whether locking is enabled
	 */
	public static final String LOCKING_ENABLED = "ume.locking.enabled";

	/**
	 * Namespace for the lock
	 */
	public static String NAMESPACE = "$library.security.ume";
	/**
	 * Fixed owner ID returned when this thread already holds write locks on every requested item.
	 * The release methods see this value and release nothing, so only the call that took the real
	 * lock frees it.
	 */
	private static final String UME_INTERNAL_LOCK_OWNER = "ume_internal_writelock_owner";

	/**
	 * Namespace area used for core locking, e.g. basic ums functionality
	 */
	public static final String LOCKING_AREA_CORE = ".core";
	/**
	 * Namespace area used for api locking, e.g. get write locks during persistUser();
	 */
	public static final String LOCKING_AREA_API = ".api";

	private static IUMTrace mTrace = InternalUMFactory
			.getTrace(VERSIONSTRING);

	private static PerformanceTracer mPerfTracer = PerformanceTracer
			.getInstance();

	private static IPersistenceMap  mInstances = new PersistenceMap();
	
	private IEngineResourceHelper mResourceHelper;

	/**
	 * The config value is in seconds and is converted to milliseconds, e.g. the default 30 gives
	 * 30000. A negative value makes getLock/getLocks use the lock call without a timeout.
	 */
	private int mMaxWaitTime = UMFactory.getProperties().getNumber(
			MAX_WAIT_TIME, 30) * 1000;

	private boolean mLockingEnabled = UMFactory.getProperties().getBoolean(
			LOCKING_ENABLED, true);

	private String mNamespaceArea;
	
	/**
	 * Per-thread set of the raw, unescaped IDs this thread holds write locks on. It stays null
	 * when no engine resource helper exists, and every write-lock helper dereferences it. That is
	 * safe only because mLockingEnabled is then false and all callers check it first.
	 */
	private ThreadLocal mWriteLocks;

	
	/**
	 * The lock name is NAMESPACE plus the area suffix, e.g. NAMESPACE + LOCKING_AREA_CORE. Without
	 * an engine resource helper, locking is switched off for this instance.
	 */
	private LockManager(String locking_area) {
		this.mNamespaceArea = NAMESPACE + locking_area;
		mResourceHelper = InternalUMFactory.getEngineResourceHelper();
		if (mResourceHelper == null) {
			mLockingEnabled = false;
		} else {
			mWriteLocks = new ThreadLocal();
		}
	}
	
	/**
	 * One instance per locking area, cached in mInstances. The method is synchronized so two
	 * threads cannot create separate instances for the same area.
	 */
	public static synchronized LockManager getInstance(String locking_area) {
		LockManager result = (LockManager) mInstances.get(locking_area);
		if (result == null) {
			result = new LockManager(locking_area);
			mInstances.put(locking_area, result);
		}
		return result;
	}

	/**
	 * Also checks the helper's own switch, which can change at runtime. This assumes
	 * mResourceHelper is non-null, so it relies on && stopping at mLockingEnabled == false when
	 * there is no helper.
	 */
	public boolean  isLockingEnabled()
	{
		return mLockingEnabled && mResourceHelper.isLockingEnabled();
	}

	/**
	 * Tries to get a read lock for the uniqueid provided. Returns an ownerID
	 * which has to be provided when unlocking. In case this thread already owns
	 * a write lock, this method won't attempt to get a real lock, but return a
	 * fixed ownerID. This allows reusing of methods within the same api.
	 * 
	 * 
	 * @param uniqueID
	 *            representing the lockable item
	 * @return lock ownerID
	 * @throws LockException
	 *             if the lock cannot be gained
	 * @throws TechnicalLockException
	 *             if the lock cannot be gained due to a technical imparement
	 *             (like: locking disabled etc.)
	 */
	public String getReadLock(String uniqueID) throws LockException,
			TechnicalLockException {
		// When locking is disabled, null is returned as the owner ID, and every release method
		// ignores a null owner.
		if (mLockingEnabled) {
			// check if writelocks available
			if (writeLocksAvailable(null, uniqueID)) {
				return UME_INTERNAL_LOCK_OWNER;
			}
			return getLock(uniqueID, mResourceHelper.getSharedMode(),
					mMaxWaitTime);
		}
		return null;
	}

	/**
	 * Tries to get read locks for the uniqueids provided. Returns an ownerID
	 * which has to be provided when unlocking. In case this thread already owns
	 * a write lock, this method won't attempt to get a real lock, but return a
	 * fixed ownerID. This allows reusing of methods within the same api.
	 * 
	 * 
	 * @param uniqueIDs
	 *            representing the lockable items
	 * @return lock ownerID
	 * @throws LockException
	 *             if the lock cannot be gained
	 * @throws TechnicalLockException
	 *             if the lock cannot be gained due to a technical imparement
	 *             (like: locking disabled etc.)
	 */
	public String getReadLocks(String uniqueIDs[]) throws LockException,
			TechnicalLockException {
		if (mLockingEnabled) {
			// check if writelocks available
			if (writeLocksAvailable(uniqueIDs, null)) {
				return UME_INTERNAL_LOCK_OWNER;
			}
			return getLocks(uniqueIDs, mResourceHelper.getSharedMode(),
					mMaxWaitTime);
		}
		return null;
	}

	/*
	 * helper for storing/retrieving/deleting writelocks from thread local storage 
	 */
	private void removeWritePIDs(String[] uniqueIDs, String uniqueID) {
	    IPersistenceCollection key = (IPersistenceCollection)mWriteLocks.get();
	    if (key != null) {
		if (uniqueIDs != null) {
		    int len = uniqueIDs.length;
		    for (int idx = 0; idx < len; ++idx) {
			key.remove(uniqueIDs[idx]);
		    }
		}
		if (uniqueID != null) {
		    key.remove(uniqueID);
		}		    
	    }
	}
	
	/**
	 * True only if this thread's set contains every given ID. With no set it returns false. With
	 * both arguments null it returns true, because nothing needs to be checked.
	 */
	private boolean writeLocksAvailable(String[] uniqueIDs, String uniqueID) {
	    IPersistenceCollection key = (IPersistenceCollection)mWriteLocks.get();
	    if (key == null) {
		return false;
	    }
	    boolean allInside = true;
	    if (uniqueIDs != null) {
		int len = uniqueIDs.length;
		// The loop stops at the first ID that is not held.
		for (int idx = 0; idx < len && allInside; ++idx) {
		    allInside = allInside && key.contains(uniqueIDs[idx]);
		}
	    }
	    if (uniqueID != null) {
		allInside = allInside && key.contains(uniqueID);
	    }
	    return allInside;
	}

	/**
	 * Records raw IDs as write-locked by this thread, creating the set on first use. It must be
	 * called only after the real lock succeeded, because a LockException from getLock/getLocks
	 * skips it.
	 */
	private void addWriteLockPIDs(String[] uniqueIDs, String uniqueID) {
	    IPersistenceCollection key = (IPersistenceCollection)mWriteLocks.get();
	    if (key == null) {
		key = new PersistenceCollection();
		mWriteLocks.set(key);
	    }
	    if (uniqueIDs != null) {
		int len = uniqueIDs.length;
		for (int idx = 0; idx < len; ++idx) {
		    key.add(uniqueIDs[idx]);
		}
	    }
	    if (uniqueID != null) {
		key.add(uniqueID);
	    }	    
	} 
	
	/**
	 * Tries to get write locks for the uniqueids provided. Returns an ownerID
	 * which has to be provided when unlocking. Write locks must not be
	 * interleaved!
	 * 
	 * In case this thread already owns a write lock, this method won't attempt
	 * to get a real lock, but return a fixed ownerID. This allows reusing of
	 * methods within the same api.
	 * 
	 * 
	 * @param uniqueIDs
	 *            representing the lockable items
	 * @return lock ownerID
	 * @throws LockException
	 *             if the lock cannot be gained
	 * @throws TechnicalLockException
	 *             if the lock cannot be gained due to a technical imparement
	 *             (like: locking disabled etc.)
	 */
	public String getWriteLocks(String uniqueIDs[]) throws LockException,
			TechnicalLockException {
		if (mLockingEnabled) {
			// check if writelocks available
			if (writeLocksAvailable(uniqueIDs, null)) {
				return UME_INTERNAL_LOCK_OWNER;
			}
			// Exclusive non-cumulative mode. Per the class comment, write locks must not be
			// interleaved, so re-entry is handled via the thread-local set rather than by the lock
			// mode.
			String result = getLocks(uniqueIDs,
					mResourceHelper.getExclusiveNonCumulativeMode(),
					mMaxWaitTime);
			// Recorded after acquisition so that nested getReadLock/getWriteLock calls on these
			// IDs return the internal owner.
			addWriteLockPIDs(uniqueIDs, null);
			return result;
		}
		return null;
	}

	
	/**
	 * Tries to get a write lock for the uniqueid provided. Returns an ownerID
	 * which has to be provided when unlocking. Write locks must not be
	 * interleaved!
	 * 
	 * In case this thread already owns a write lock, this method won't attempt
	 * to get a real lock, but return a fixed ownerID. This allows reusing of
	 * methods within the same api.
	 * 
	 * 
	 * @param uniqueID
	 *            representing the lockable item
	 * @return lock ownerID
	 * @throws LockException
	 *             if the lock cannot be gained
	 * @throws TechnicalLockException
	 *             if the lock cannot be gained due to a technical imparement
	 *             (like: locking disabled etc.)
	 */
	public String getWriteLock(String uniqueID) throws LockException,
			TechnicalLockException {
		if (mLockingEnabled) {
			// check if writelocks available
			if (writeLocksAvailable(null, uniqueID)) {
				return UME_INTERNAL_LOCK_OWNER;
			}
			String result = getLock(uniqueID,
					mResourceHelper.getExclusiveNonCumulativeMode(),
					mMaxWaitTime);
			addWriteLockPIDs(null, uniqueID);
			return result;
		}
		return null;

	}

	/**
	 * Releases the read locks on the given items for the given ownerID.
	 * 
	 * Nothing is released for the internal write lock owner. Errors are
	 * logged to the trace.
	 * 
	 * @param ownerID
	 *            the owner of the lock
	 * @param uniqueIDs
	 *            the names of the items to unlock
	 */
	public void releaseReadLocks(String ownerID, String uniqueIDs[]) {
		// A null owner means no lock was taken. This also covers the case where locking was
		// disabled at acquire time.
		if (ownerID == null || !isLockingEnabled()) {
			return;
		}
		try {
			// internal owner?
			if (UME_INTERNAL_LOCK_OWNER.equals(ownerID)) {
				return;
			}
			// Release errors are logged at info level and swallowed, so callers in finally blocks
			// never get an exception from unlocking.
			releaseLocks(uniqueIDs, mResourceHelper.getSharedMode());
		} catch (Exception e) {
			if(mTrace.beInfo())
			{
				mTrace.infoT("releaseLock", "Error during releasing locks of owner \""+ownerID+"\".", e);
			}
		}
	}

	/**
	 * Releases the read lock on the given item for the given ownerID.
	 * 
	 * Nothing is released for the internal write lock owner. Errors are
	 * logged to the trace.
	 * 
	 * @param ownerID
	 *            the owner of the lock
	 * @param uniqueID
	 *            the name of the item to unlock
	 */
	public void releaseReadLock(String ownerID, String uniqueID) {
		if (ownerID == null || !isLockingEnabled()) {
			return;
		}
		try {
			// internal owner?
			if (UME_INTERNAL_LOCK_OWNER.equals(ownerID)) {
				return;
			}
			releaseLock(uniqueID, mResourceHelper.getSharedMode());
		} catch (Exception e) {
			if(mTrace.beInfo())
			{
				mTrace.infoT("releaseLock", "Error during releasing locks of owner \""+ownerID+"\".", e);
			}
		}
	}
	/**
	 * Releases the write locks on the given items for the given ownerID.
	 * 
	 * Nothing is released for the internal write lock owner. Errors are
	 * logged to the trace.
	 * 
	 * @param ownerID
	 *            the owner of the lock
	 * @param uniqueIDs
	 *            the names of the items to unlock
	 */
	public void releaseWriteLocks(String ownerID, String uniqueIDs[]) {
		if (ownerID == null || !isLockingEnabled()) {
			return;
		}
		try {
		    // internal owner?
		    if (UME_INTERNAL_LOCK_OWNER.equals(ownerID)) {
			// Returns before removing IDs from the thread-local set, so a nested release cannot
			// drop the outer call's bookkeeping or its real lock.
			return;
		    }
		    // free PIDs
		    removeWritePIDs(uniqueIDs, null);
		    // unlock
		    releaseLocks(uniqueIDs, mResourceHelper
				.getExclusiveNonCumulativeMode());
		} catch (Exception e) {
			if(mTrace.beInfo())
			{
				mTrace.infoT("releaseLock", "Error during releasing locks of owner \""+ownerID+"\".", e);
			}
		}
	}

	/**
	 * Releases the write lock on the given item for the given ownerID.
	 * 
	 * Nothing is released for the internal write lock owner. Errors are
	 * logged to the trace.
	 * 
	 * @param ownerID
	 *            the owner of the lock
	 * @param uniqueID
	 *            the name of the item to unlock
	 */
	public void releaseWriteLock(String ownerID, String uniqueID) {
		if (ownerID == null || !isLockingEnabled()) {
			return;
		}
		try {
		    // internal owner?
		    if (UME_INTERNAL_LOCK_OWNER.equals(ownerID)) {
			return;
		    }
		    // free PIDs
		    removeWritePIDs(null, uniqueID);
		    // unlock
		    releaseLock(uniqueID, mResourceHelper
				.getExclusiveNonCumulativeMode());
		} catch (Exception e) {
			if(mTrace.beInfo())
			{
				mTrace.infoT("releaseLock", "Error during releasing locks of owner \""+ownerID+"\".", e);
			}
		}
	}

	/**
	 * Maps names to a string which can be locked. First converts the string
	 * to bytes and then creates an MD5 hash value and finally base64 encodes
	 * it, prefixed with the client id.
	 * 
	 * @param uniqueID
	 *            the internal unique ID
	 * @return the unique ID as base64 string value
	 * @throws TechnicalLockException
	 */
	public static String escapePrincipalID(String uniqueID)
			throws TechnicalLockException {
		try {
			// Hashing gives a fixed-length lock argument regardless of the ID's length or
			// characters. The UTF-8 encoding makes the bytes independent of the platform default.
			// Any failure is wrapped as TechnicalLockException.
			String enc = Base64.encode(Util.createMD5HashValue(uniqueID
					.getBytes("UTF-8")));
			// The buffer is presized to the encoded hash plus room for a short client prefix and
			// the "_" separator; it grows if the prefix is longer.
			StringBuffer sb = new StringBuffer(enc.length() + 4);
			// prefix with the client id so locks are separated per client
			sb.append(InternalUMFactory.getClient());
			sb.append("_");
			sb.append(enc);
			if(mTrace.beDebug())
			{
				mTrace.debugT("escapePrincipalID", "Mapped principalid for locking: \""+uniqueID+"\"-->\""+sb.toString()+"\"");
			}
			return sb.toString();
		} catch (Exception e) {
			throw new TechnicalLockException(e);
		}
	}

	/**
	 * Maps names to strings which can be locked using
	 * escapePrincipalID for each element
	 * 
	 * @param uniqueIDs
	 *            the names to escape
	 * @return the mapped names
	 * @throws TechnicalLockException
	 */
	public static String[] escapePrincipalIDs(String[] uniqueIDs)
			throws TechnicalLockException {
		// Throws NullPointerException for a null array; callers check for null first.
		int len = uniqueIDs.length;
		String[] result = new String[len];
		for (int idx = 0; idx < len; ++idx) {
			result[idx] = escapePrincipalID(uniqueIDs[idx]);
		}
		return result;
	}

	private String getLocks(String[] uniqueIDs, char mode, int timeout)
			throws LockException, TechnicalLockException {
		// Returns a null owner when the engine has locking switched off, even though this manager
		// is enabled.
		if (mResourceHelper == null || !mResourceHelper.isLockingEnabled()) {
			// no locking available so we return null
			return null;
		}

		if (uniqueIDs == null) {
			return null;
		}
		int size = uniqueIDs.length;
		if (size == 0) {
			// no locking requested, so no lock owner
			return null;
		}
		// Escaping happens after the null and empty checks, so an empty request makes no lock
		// call.
		uniqueIDs = escapePrincipalIDs(uniqueIDs);

		// The engine call takes parallel arrays; entry i locks uniqueIDs[i] under this area's name
		// in the same mode.
		String[] names = new String[size];
		for (int i = 0; i < size; i++) {
			names[i] = mNamespaceArea;
		}
		char[] modes = new char[size];
		for (int i = 0; i < size; i++) {
			modes[i] = mode;
		}

		// A timeout of 0 or more waits at most that many milliseconds. A negative timeout uses the
		// helper call without a timeout argument.
		if (timeout >= 0) {
			long start = System.currentTimeMillis();
			String result = mResourceHelper.lock(names, uniqueIDs, modes,
					timeout);
			long end = System.currentTimeMillis();
			
			if (mPerfTracer.isActive()) {
				mPerfTracer
						.log(
								"({0}ms) Got locks from enqueue. Parameters names=\"{1}\", principals=\"{2}\", modes=\"{3}\", timeout=\"{4}\". Result is \"{5}\".",
								new Object[] {
										new Long(end - start),
										PerformanceTracer
												.getStringRepresentation(names),
										PerformanceTracer
												.getStringRepresentation(uniqueIDs),
										PerformanceTracer
												.getStringRepresentation(modes),
										new Integer(timeout), result });
			}

			return result;
		} else {
			long start = System.currentTimeMillis();
			String result = mResourceHelper.lock(names, uniqueIDs, modes);
			long end = System.currentTimeMillis();

			if (mPerfTracer.isActive()) {
				mPerfTracer
						.log(
								"({0}ms) Got locks from enqueue. Parameters names=\"{1}\", principals=\"{2}\", modes=\"{3}\". Result is \"{4}\".",
								new Object[] {
										new Long(end - start),
										PerformanceTracer
												.getStringRepresentation(names),
										PerformanceTracer
												.getStringRepresentation(uniqueIDs),
										PerformanceTracer
												.getStringRepresentation(modes),
										result });

			}

			return result;
		}

	}

	private String getLock(String uniqueID, char mode, int timeout)
			throws LockException, TechnicalLockException {
		
		if (mResourceHelper == null || !mResourceHelper.isLockingEnabled()) {
			// no locking available so we return null
			return null;
		}

		if (uniqueID == null) {
			return null;
		}
		uniqueID = escapePrincipalID(uniqueID);

		if (timeout >= 0) {
			long start = System.currentTimeMillis();
			String result = mResourceHelper.lock(mNamespaceArea, uniqueID,
					mode, timeout);
			long end = System.currentTimeMillis();
			if (mPerfTracer.isActive()) {
				mPerfTracer
						.log(
								"({0}ms) Got locks from enqueue. Parameters name=\"{1}\", principal=\"{2}\", mode=\"{3}\", timeout=\"{4}\". Result is \"{5}\".",
								new Object[] { new Long(end - start),
										mNamespaceArea, uniqueID,
										new Character(mode),
										new Integer(timeout), result });
			}
			return result;

		} else {
			long start = System.currentTimeMillis();
			String result = mResourceHelper.lock(mNamespaceArea, uniqueID, mode);
			long end = System.currentTimeMillis();
			if (mPerfTracer.isActive()) {
				mPerfTracer
						.log(
								"({0}ms) Got locks from enqueue. Parameters name=\"{1}\", principal=\"{2}\", mode=\"{3}\". Result is \"{4}\".",
								new Object[] { new Long(end - start),
										mNamespaceArea, uniqueID,
										new Character(mode), result });
			}
			return result;
		}
	}

	/**
	 * Mirrors getLocks. The IDs are escaped the same way so the unlock arguments match those used
	 * at lock time. All failures are wrapped as TechnicalLockException.
	 */
	private void releaseLocks(String[] uniqueIDs, char mode)
			throws LockException, TechnicalLockException {
		
		if (mResourceHelper == null || !mResourceHelper.isLockingEnabled()) {
			// no locking available
			return;
		}

		if (uniqueIDs == null) {
			return;
		}
		try {
			int size = uniqueIDs.length;
			if (size == 0) {
				// nothing to release
				return;
			}
			uniqueIDs = escapePrincipalIDs(uniqueIDs);

			String[] names = new String[size];
			for (int i = 0; i < size; i++) {
				names[i] = mNamespaceArea;
			}
			char[] modes = new char[size];
			for (int i = 0; i < size; i++) {
				modes[i] = mode;
			}

			long start = System.currentTimeMillis();
			mResourceHelper.unlock(names, uniqueIDs, modes);
			long end = System.currentTimeMillis();

			if (mPerfTracer.isActive()) {
				mPerfTracer
						.log(
								"({0}ms) Released locks on enqueue. Parameters names=\"{1}\", principals=\"{2}\", modes=\"{3}\".",
								new Object[] {
										new Long(end - start),
										PerformanceTracer
												.getStringRepresentation(names),
										PerformanceTracer
												.getStringRepresentation(uniqueIDs),
										PerformanceTracer
												.getStringRepresentation(modes) });
			}

		} catch (Exception e) {
			throw new TechnicalLockException(e);
		}
	}

	private void releaseLock(String uniqueID, char mode) throws LockException,
			TechnicalLockException {
		if (mResourceHelper == null || !mResourceHelper.isLockingEnabled()) {
			// no locking available
			return;
		}

		if (uniqueID == null) {
			return;
		}
		try {
			// The caller passes the raw ID; escaping here must match getLock, or the unlock would
			// address a different lock argument.
			uniqueID = escapePrincipalID(uniqueID);

			long start = System.currentTimeMillis();
			mResourceHelper.unlock(mNamespaceArea, uniqueID, mode);
			long end = System.currentTimeMillis();

			if (mPerfTracer.isActive()) {
				mPerfTracer
						.log(
								"({0}ms) Released lock on enqueue. Parameters name=\"{1}\", principal=\"{2}\", mode=\"{3}\".",
								new Object[] { new Long(end - start),
										mNamespaceArea, uniqueID,
										new Character(mode) });
			}

		} catch (Exception e) {
			throw new TechnicalLockException(e);
		}
	}

}
