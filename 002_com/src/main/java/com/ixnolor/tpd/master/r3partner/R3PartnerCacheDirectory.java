package com.ixnolor.tpd.master.r3partner;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;
import com.ixnolor.tpd.master.PartnerID;
import com.ixnolor.tpd.master.PartnerResultSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Cache mechanism of r3 partners
 **/
public class R3PartnerCacheDirectory {

	public static final String VERSIONSTRING = ( "$Id: //ixnolor/UserManagement/30_SP_COR/src/_bd_tpd/java/com/ixnolor/tpd/master/r3partner/R3PartnerCacheDirectory.java#2 $"
		+ " from $DateTime: 2002/08/29 14:43:38 $ ($Change: 82536 $)" );

	private static final IUMTrace trace = InternalUMFactory.getTrace( VERSIONSTRING );



	static final String TPD_PREFIX = "TPD_";

	public static final IUMParameters mySAPProperties = UMFactory.getProperties();

	/**
	 * The property is read in seconds and multiplied by 1000 for comparison with
	 * System.currentTimeMillis(); the default 86400 gives 86,400,000 ms, one day. A value of zero
	 * or less disables expiry.
	 */
	public static final long DIRECTORY_EXPIRATION_INTERVAL = 1000 * mySAPProperties.getNumber(TPD_PREFIX + "DIRECTORY_EXPIRATION_INTERVAL",86400);

	/**
	 * Shared by every instance: all directories read and write the same cache, and every access to
	 * it or to lastUpdateTime locks on this map.
	 */
	private static Map cachedPartners = new HashMap();

	private static long lastUpdateTime;
	
	/**
	 * Per-instance results of the most recent load, not locked; only the shared cache is
	 * synchronized.
	 */
	private Map partners = new HashMap();


	/**
	 * Sticky flag: once setComplete(false) has been called it stays false until clearPartners()
	 * resets it.
	 */
	private boolean isComplete = true;


	// Cached Directory

	/**
	 * Returns whether or not the directory is expired.
	 **/
	public boolean isExpired() {
		// A non-positive interval means the cache never expires.
		if(DIRECTORY_EXPIRATION_INTERVAL <= 0) return false;
		synchronized(cachedPartners) {
			long currentTime = System.currentTimeMillis();
			// lastUpdateTime starts at zero, so before the first reset any positive interval
			// counts as expired.
			if((currentTime - lastUpdateTime) > DIRECTORY_EXPIRATION_INTERVAL) 
				return true;
			else
				return false;
		}
	}

	/**
	 * Note that the directory has been updated.
	 **/
	protected void resetExpiration() {
		synchronized(cachedPartners) {
			lastUpdateTime = System.currentTimeMillis();
		}
	}


	/**
	 * Checks whether or not the partnerID is in the cache.
	 **/
	protected boolean containsPartnerID(PartnerID partnerID) {
		synchronized(cachedPartners) {
			return cachedPartners.containsKey(partnerID);
		}
	}


	/**
	 * Returns an R3Partner from the cache given the id. If the id is not in the cache, a
	 * new R3Partner instance is returned, using the partner IDinfo, but which has not
	 * yet been loaded from the backend.
	 **/
	public R3Partner getPartner(PartnerID partnerID) {
		// Lookup and insert happen under one lock so two callers cannot cache different instances
		// for the same id.
		synchronized(cachedPartners) {
			R3Partner partner = (R3Partner)cachedPartners.get(partnerID);
			if(partner == null) {
				// The id must be a BupaID or this cast throws ClassCastException. The placeholder
				// has a null display name until it is loaded.
				partner = new R3Partner((BupaID)partnerID,null);
				cachePartner(partner);
			}
			return partner;
		}
	}

	/**
	 * Returns the resultSet of partners as a PartnerResultSet.
	 * @param maxPartners The maximum number of partners to get. Can be zero, in which case,
	 * all partner.
	 * @return The contained partners are sorted by name, and are limited to maxpartners only.
	 * The complete field is valid only if all of the partners matching the searchKey have been loaded.
	 **/
	public PartnerResultSet getPartners(int maxPartners) {
		// Loaded partners are merged into the shared cache before the result set is built, so
		// later getPartner calls return the same instances.
		updateCache();
		return new R3PartnerResultSet(maxPartners);
	}


	/**
	 * Updates the entire list of partners in the cache.
	 * Do not clear the expiration unless directed.
	 **/
	private void updateCache() {
		trace.entering("updateCache");
        synchronized(cachedPartners) {
			cachedPartners.putAll(partners);
		}
	}

	/**
	 * Clears the cache if it is expired.
	 * @return if the cache is expired
	 **/
	protected boolean clearCache() {
		trace.entering("clearCache");
 		synchronized(cachedPartners) {
			// isExpired() locks the same map again; Java monitors are reentrant, so this nested
			// lock cannot deadlock.
			if(isExpired()) {
				cachedPartners.clear();
				// Expiry restarts from the clear, so the next clear happens a full interval later.
				resetExpiration();
				return true;
			}
			return false;
		}
	}
	/**
	 * Unlike cache, clear previously loaded partners. Note that the cache is not 
	 * removed. Specifically, this allows the current partner list to be replace without
	 * concurrent conflict.
	 **/
	public void clearPartners() {
		// Only this instance's load list is emptied; entries already merged into the shared cache
		// stay.
		partners.clear();
		isComplete = true;
	}

	/**
	 * Store the given partnerin the cache. 
	 * @param partner to be added. If the partner was in the cache already it is replaced.
	 * 
	 **/
	protected void cachePartner(R3Partner partner) {
		trace.entering("cachePartner: " + partner.getPartnerID());
		synchronized(cachedPartners) {
			cachedPartners.put(partner.getPartnerID(),partner);
		}
	}

	/**
	 * Store the given partner in the loaded partners. If the partner was loaded already
	 * all of it's roleIDs are added to this one. It is assumed that the information
	 * contained in both partners are identical (name, address, etc)
	 **/
	protected void storePartner(R3Partner partner) {
		// If partner previously loaded, don't mess existing role IDs.
		R3Partner existingPartner = (R3Partner)partners.get(partner.getPartnerID());
		if(existingPartner != null) {
			// Role IDs from the earlier copy are merged into the new object, which then replaces
			// it; the other fields come from the new partner only.
			partner.addRoleIDsFrom(existingPartner);
		}
		partners.put(partner.getPartnerID(),partner);
	}

	/**
	 * Remove the partner id from the partners section of the cache.
	 **/
	public void removePartner(PartnerID partnerID) {
		partners.remove(partnerID);
	}


	/**
	 * Denote that the most recent load returned all related partners. Note,
	 * that if this flag is set to false at any time, it can never return to true. Must
	 * use #clearPartners to reset it properly.
	 **/
	protected void setComplete(boolean isComplete) {
		// Only a transition from true can take effect, so any false result survives later true
		// calls.
		if(this.isComplete)
			this.isComplete = isComplete;
	}

	// Inner Classes


	/**
	 * Comparator of r3 partners
	 **/
	private class R3PartnerComparator implements Comparator {
		/**
		 * Null display names sort first. Otherwise names compare case-insensitively by
		 * upper-casing both, e.g. "abc" sorts before "ABD".
		 */
		public int compare(Object partner1, Object partner2) {
			R3Partner p1 = (R3Partner)partner1;
			R3Partner p2 = (R3Partner)partner2;
			if(p1.getDisplayName() == null && p2.getDisplayName() == null)
				return 0;
			if(p1.getDisplayName() == null)
				return -1;
			if(p2.getDisplayName() == null)
				return 1;
			return p1.getDisplayName().toUpperCase().compareTo(p2.getDisplayName().toUpperCase());

		}
	}

	public class R3PartnerResultSet implements PartnerResultSet {


		/**
		 * Did we get all data?
		 **/
		private boolean isComplete;

		/**
		 * Ordered list of partners in this result
		 **/
		private List resultList;

		public R3PartnerResultSet(int maxPartners) {
			// The load's completeness is copied first and may be forced false below when the list
			// is truncated.
			this.isComplete = R3PartnerCacheDirectory.this.isComplete;
			// If we reached the max partners, the partners are incomplete
			ArrayList partnerList = new ArrayList(R3PartnerCacheDirectory.this.partners.values());
			Collections.sort(partnerList, new R3PartnerComparator());
			resultList = partnerList;
			// No limit (zero or negative) or fewer partners than the limit returns the full sorted
			// list. A list exactly the size of the limit is treated as truncated and marked
			// incomplete.
			if(maxPartners <= 0 || getSize() < maxPartners)
				return;
			resultList = new ArrayList();
			isComplete = false;
			// Keeps the first maxPartners by name; e.g. 10 partners with a limit of 3 keep the
			// three lowest names.
			for(int i = 0 ; i < maxPartners; i++) {
				resultList.add(partnerList.get(i));
			}				

		}

		/**
		 * Returns the partners in this set.
		 * @return iterator over results
		 **/
		public Iterator partnerIterator() {
			return resultList.iterator();
		}

		/**
		 * @return Was the set complete, i.e., did it return all matching partners on the backend.
		 **/
		public boolean isComplete() {
			return isComplete;
		}

		/**
		 * Return the size of the collection
		 **/
		public int getSize() {
			return resultList.size();
		}



	}
}
