/*
 * Serves group principals to callers through two static caches: one maps unique IDs to group
 * objects, the other maps upper-cased unique names to IDs. Groups, or attributes a cached group
 * still lacks, are read from PrincipalDatabagFactory and cached before they are returned.
 * Read-only lookups hand out the cached objects, the getGroup variants wrap them in GroupWrapper,
 * and getMutableGroup builds a Group on a modifiable databag. Searches turn an IGroupSearchFilter
 * into SearchCriteria, add tenant restrictions and filter the results by tenant. Deletion and
 * membership changes write through the databag layer, and the static ...Performed methods notify
 * six listener collections of group events.
 */
package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.DuplicateKeyException;
import com.sap.security.api.GroupAlreadyExistsException;
import com.sap.security.api.GroupListener;
import com.sap.security.api.IGroup;
import com.sap.security.api.IGroupFactory;
import com.sap.security.api.IGroupSearchFilter;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IPrincipalSearchFilter;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.NoSuchGroupException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IClientDependentPersistenceCollection;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabagFactory;
import com.sap.security.core.persistence.IPrincipalDatabagMaint;
import com.sap.security.core.persistence.datasource.CrossTenantAccessDeniedException;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.CompanyGroups;
import com.sap.security.core.persistence.datasource.imp.R3RoleDataSource;
import com.sap.security.core.persistence.datasource.imp.SuperGroups;
import com.sap.security.core.persistence.datasource.imp.TenantGroups;
import com.sap.security.core.persistence.datasource.imp.VirtualGroups;
import com.sap.security.core.persistence.imp.ClientDependentPersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PrincipalDatabag;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.PrincipalDatabagMaint;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.persistence.util.DataSourceFactory;
import com.sap.security.core.tools.PerformanceTracer;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.UMEPermission;
import com.sap.security.core.util.cache.ICache;

import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * The caches and listener collections are static, so every instance shares them; only the
 * transaction-support flag belongs to an instance.
 */
public class GroupFactory implements IGroupFactory {
   
    /**
     * When true, each public instance method switches the running-transaction hook of
     * InternalUMFactory on before its work and off again in its finally block; when false the hook
     * is never touched here.
     */
    private boolean mTxSupport = false;
  
    /**
     * Changes the behaviour of every later call on this instance, including whether those calls
     * clear the hook in their finally blocks.
     */
    public void setTxSupport(boolean txSupport) {
        mTxSupport = txSupport;
    }
 /** versionstring */
 static final public String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/GroupFactory.java#3 $ from $DateTime: 2010/12/13 13:51:15 $ ($Change: 25703 $)";
 /** Trace location. */
 final static public IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
 /** The performance tracer. */
 private static PerformanceTracer mPerfTracer = PerformanceTracer.getInstance();
 /** Property key for the default caching time of the group cache */
 final public static String DEFAULT_GROUP_CACHING_TIME = "ume.cache.group.default_caching_time";
 /** Property key for the initial size of the group cache */
 final public static String INITIAL_GROUP_CACHE_SIZE = "ume.cache.group.initial_cache_size";
 /**
  * Keyed by unique ID. A cached group may hold only some of its attributes; getReadonlyGroup and
  * getReadonlyGroups read the missing ones on demand and put a completed group back.
  */
 private static ICache mCache = null;
 /**
  * Maps a unique name, always upper-cased before use, to a group's unique ID, so lookups by name
  * do not depend on case. getGroupByUniqueName and invalidateCacheEntryByUniqueName fill it, and
  * deleteGroup removes the entry of the deleted group.
  */
 private static ICache mUNCache = null; 
 /** The add group listeners. */
 private static IClientDependentPersistenceCollection mAddGroupListeners;
 /** The delete group listeners. */
 private static IClientDependentPersistenceCollection mDeleteGroupListeners;
 /** The assign group listeners. */
 private static IClientDependentPersistenceCollection mAssignGroupListeners;
 /** The un-assign group listeners. */
 private static IClientDependentPersistenceCollection mUnassignGroupListeners;
 /** The assign user listeners. */
 private static IClientDependentPersistenceCollection mAssignUserListeners;
 /** The un-assign user listeners. */
 private static IClientDependentPersistenceCollection mUnassignUserListeners;
 
 /**
  * Ignores the given properties; cache size and lifetime are taken from the UM properties in the
  * static initializer instead.
  */
 public synchronized void initialize(Properties prop) {
 	                  
 } 
 
 /**
  * Holds no per-instance setup; all shared state is built once by the static initializer when the
  * class loads.
  */
 public GroupFactory () throws PersistenceException {
 } 
 
 /**
  * Static intializer.
  */
 static {
     int maxLifeTimeInSeconds;
     int initialSize;
     // The settings are read once, when the class loads, so later property changes do not resize
     // or re-time the caches.
     IUMParameters props = UMFactory.getProperties();
     // Without a configured value, entries live for 28800 seconds, which is eight hours.
     maxLifeTimeInSeconds = props.getNumber(DEFAULT_GROUP_CACHING_TIME, 28800);
     // Without a configured value, the initial size is 500; the same size is used for both caches.
     initialSize = props.getNumber(INITIAL_GROUP_CACHE_SIZE, 500);
     // Both caches get the same lifetime and initial size and differ only in the name, which is
     // this class's name plus a suffix.
     mCache = InternalUMFactory.getCache(4, initialSize, maxLifeTimeInSeconds, GroupFactory.class.getName() + "_mCache");
     mUNCache = InternalUMFactory.getCache(4, initialSize, maxLifeTimeInSeconds, GroupFactory.class.getName() + "_mUNCache");
     // One collection per event kind; registerListener picks among them with the bits of its
     // modifier, and the matching ...Performed method reads the collection.
     mAddGroupListeners = new ClientDependentPersistenceCollection();
     mDeleteGroupListeners = new ClientDependentPersistenceCollection();
     mAssignGroupListeners = new ClientDependentPersistenceCollection();
     mUnassignGroupListeners = new ClientDependentPersistenceCollection();
     mAssignUserListeners = new ClientDependentPersistenceCollection();
     mUnassignUserListeners = new ClientDependentPersistenceCollection();
 }

 /**
  * Returns the shared cache object itself, so anything done through it affects every lookup in
  * this class.
  */
 public static ICache getCache() {
     return mCache;
 }

 /**
  * Shorthand that clears the group cache and also refreshes the role buffer of R3RoleDataSource.
  */
 public synchronized static void invalidateCache() {
 	invalidateCache(true);
 }

 /**
  * Synchronized on the class, like the other static invalidators, so the role-buffer refresh and
  * the cache clear cannot interleave with another static invalidation.
  */
 public synchronized static void invalidateCache(boolean invalidateR3RoleDataSource) {
     // Whatever the flag, only the group cache is cleared; the unique-name cache keeps its
     // entries.
     if(invalidateR3RoleDataSource) {
     	// refresh the ABAP role buffer as well
     	R3RoleDataSource.refreshRoleBuffer(false);
     }
     mCache.invalidate();
 }
 
 /**
  * Uses ICache.invalidate; the ...Locally variants below call invalidateLocally instead.
  */
 public synchronized static void invalidateGroupInCache(String uniqueID) {
		mCache.invalidate(uniqueID);
 }

 public synchronized static void invalidateGroupInCacheLocally(String uniqueID) {
		mCache.invalidateLocally(uniqueID);
 }
	
 /**
  * The set holds unique IDs, the same keys this class uses when it puts groups into the cache.
  */
 public synchronized static void invalidateGroupsInCache(Set uniqueIDs) {
		mCache.invalidateSet(uniqueIDs);
	}
	
 public synchronized static void invalidateGroupsInCacheLocally(Set uniqueIDs) {
		mCache.invalidateLocallySet(uniqueIDs);
	}

	/**
	 * Replaces the cached entry for the group's ID with the given object. The old entry is
	 * invalidated before the put, so the key never keeps the previous group.
	 */
	public void replaceGroupInCache(IGroup group) {
		try {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
			// The group must also be an IPrincipal, because its ID is read through that cast;
			// otherwise a ClassCastException is raised before the cache is touched.
			String id = ((IPrincipal) group).getUniqueID();
			invalidateGroupInCache(id);
			mCache.put(id, group);
		}finally {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
		}
	}	

	/**
	 * Same replacement as replaceGroupInCache, but the old entry is removed with
	 * invalidateLocally. getReadonlyGroup uses it after merging newly read attributes into a
	 * cached group.
	 */
	public void replaceGroupInCacheLocally(IGroup group) {
		try {
				if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
				String id = ((IPrincipal) group).getUniqueID();
				mCache.invalidateLocally(id);
				mCache.put(id, group);
		}finally {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
		}
	}	
	
 /**
  * @see com.sap.security.api.IGroupFactory#getGroup(String)
  */
 public IGroup getGroup(String uniqueID) throws UMException {
 	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
	     // The overload called here clears the hook in its own finally block before this method's
	     // finally clears it again; nested calls always leave the hook off.
	     return getGroup(uniqueID,Group.GROUP_DEFAULT_ATTRIBUTES);
 	}finally {
 		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
 	}
 }

 /**
  * Loads with Group.GROUP_DEFAULT_ATTRIBUTES and returns the shared cached object itself, without
  * a wrapper.
  */
 public IGroup getReadonlyGroup(String uniqueID) throws UMException {
 	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
	     return getReadonlyGroup(uniqueID, Group.GROUP_DEFAULT_ATTRIBUTES);
 	}finally {
 		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
 	}
 }

  /**
   * Returns the group only if it is already cached, otherwise null.
   */
  public IGroup getReadonlyGroupFromCache(String uniqueID) {
      // A null ID yields null, unlike getReadonlyGroup, which throws NoSuchGroupException.
      if (uniqueID == null) return null;
      // Nothing is loaded and no tenant check is made; a cache miss simply returns null.
      return (IGroup) mCache.get(uniqueID);  
  }


 /**
  * @see com.sap.security.api.IGroupFactory#getReadonlyGroup(String, AttributeList)
  */
 public IGroup getReadonlyGroup(String uniqueID,AttributeList attrlist) throws UMException {
 	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
		
		 if (uniqueID == null) {
			throw new NoSuchGroupException("Cannot find group when uniqueID is null!");
		}
		// A null attribute list falls back to the one-argument overload and so to the default
		// attribute list.
		if (attrlist == null) return getReadonlyGroup(uniqueID);
		IGroup group = (IGroup) mCache.get(uniqueID);
	    if (group != null) {
	    	// Only a group found in the cache is checked against the current tenant here. A
	    	// CrossTenantAccessDeniedException from the persistence layer is rethrown as the API
	    	// exception of the same name.
	    	try {
				PrincipalDatabagFactory.getInstance().checkAccessByTenant(((AbstractPrincipal) group).getPrincipalDatabag(), null);
	    	}catch (CrossTenantAccessDeniedException ctadeex) {
	            throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(ctadeex);
	    	}
	    }
		// Starts as the full requested list; it is narrowed to the attributes still missing only
		// on the merge path below.
		AttributeList attributeToPopulate = attrlist;
		// A cached group that already holds every requested attribute is returned as it is, with
		// no read from persistence.
		if ( (group != null) && ((AbstractPrincipal) group).allAttributesPopulated(attrlist) ) {
          //all given attributes are loaded
		} else {
		    try {
	            // IDs without the GRUP prefix are rejected before any read, so, for example, a
	            // user ID passed by mistake ends in NoSuchGroupException.
	            if(!uniqueID.startsWith("GRUP")) {
	                throw new NoSuchGroupException("The given id \""+ uniqueID+"\"is not a unique id of a group!");
	            }
            } catch (UMException umex) {
                throw new NoSuchGroupException(umex);
            }
			// With no cached group, or when the default list is requested, the whole group is
			// rebuilt with the requested attributes and replaces any cache entry. Any other list
			// on a cached group goes to the merge branch, which reads only what is missing.
			if ( (group == null) || (attrlist == Group.GROUP_DEFAULT_ATTRIBUTES) ) {
				try {
					group = new Group(uniqueID, attributeToPopulate);
				} catch (UMRuntimeException umrex) {
					throw new NoSuchGroupException(umrex);
				}
				mCache.put(uniqueID, group);
			} else {
				// The attributes to read are derived from the attributes already populated and the
				// requested list; a size of zero means nothing is missing and the cached group is
				// returned unchanged.
				attributeToPopulate = ((AbstractPrincipal) group).getPopulatedAttributes().getNotContainedAttributes(attrlist);
				if (attributeToPopulate.getSize() != 0) { // some attributes are still missing
					IPrincipalDatabag pdb =
					    PrincipalDatabagFactory.getInstance().getPrincipalDatabag(((IPrincipal) group).getUniqueID(), attributeToPopulate, false);
					// A null databag means the group no longer exists in persistence, although an
					// older copy was still cached.
					if (pdb == null) {
				        throw new NoSuchGroupException("Group \""+ ((IPrincipal) group).getUniqueID() + "\" doesn't exist.");
				}
				IPrincipalDatabag pd = ((AbstractPrincipal) group).getPrincipalDatabag();
					// The cached group's databag is not changed. A fresh databag first takes over
					// the old data and then merges in the newly read attributes, and a new Group
					// is built on the combined bag.
					IInternalPrincipalDatabag npd = new PrincipalDatabag(((IPrincipal) group).getUniqueID());
					npd.assimilatePrincipalDatabag((com.sap.security.core.persistence.IInternalPrincipalDatabag) pd);
					npd.mergePrincipalDatabag((com.sap.security.core.persistence.IInternalPrincipalDatabag) pdb); // add the newly read attributes
					IGroup grp = new Group(npd);
					// The merged group replaces the cached one, so the next request for these
					// attributes is served from the cache.
					replaceGroupInCacheLocally(grp); // put it into the local cache
                    group = grp; // include the attribute data into the Group
				}
			}
		}
		return group;
 	}finally {
 		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
 	}
 }

	public IGroup getGroup(String uniqueID,AttributeList attributeList) throws UMException {
		try {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
			IGroup group = getReadonlyGroup(uniqueID,attributeList);
			// A new wrapper, carrying the same attribute list, is created on every call, even when
			// the group came from the cache.
			return new GroupWrapper(group,attributeList);
		}finally {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
		}
	}

   /**
   * @see com.sap.security.api.IGroupFactory#getGroups(String[])
   */
  public IGroup[] getGroups(String[] uniqueIDs) throws UMException {
  	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
		return getGroups(uniqueIDs, Group.GROUP_DEFAULT_ATTRIBUTES);
  	}finally {
  		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
  	}
  }

  
	public IGroup[] getGroups(String[] uniqueIDs, AttributeList attributeList) throws UMException {
		try {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
			// Each element of the array returned by getReadonlyGroups is then replaced in place by
			// a GroupWrapper around it.
			IGroup[] result = getReadonlyGroups(uniqueIDs,attributeList);
			int size = result.length; 
			for (int x=0; x<size;++x) {
				result[x] = new GroupWrapper(result[x],attributeList);
			}
			return result;
		}finally {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
		}
	}

 public IGroup[] getReadonlyGroups(String[] uniqueIDs) throws UMException {
 	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
	     // Delegates with the default attribute list.
	     return getReadonlyGroups(uniqueIDs, Group.GROUP_DEFAULT_ATTRIBUTES);
 	}finally {
 		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
 	}
 }
 
 /**
  * @see com.sap.security.api.IGroupFactory#getReadonlyGroups(String[], AttributeList)
  */
 public IGroup[] getReadonlyGroups(String[] uniqueIDs, AttributeList attributeList) throws UMException {
 	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
		 // The same index serves both loops: the first sorts the IDs into cached and to-be-read,
		 // and the second fills the gaps.
		 int x;

		 // A slot stays null until it holds a group; a null slot after the first loop marks an ID
		 // whose data must still be read.
		 IGroup[] result = new IGroup[uniqueIDs.length];  // the array of found IGroups
         // Aligned with uniqueIDs; a slot holds a cached but incomplete group whose data must be
         // merged with the new read, and stays null otherwise.
         IGroup[] groupstoMerge = new IGroup[uniqueIDs.length]; // hold the already existing complete groups which has to be merged with new fetch
         // Created only when an ID needs reading, so when every group is cached and complete, no
         // persistence call is made.
         Vector groupsToPopulate = null; // id array if data has to be fetched
         IGroup group = null;

         for (x=0; x<uniqueIDs.length; ++x) {
			group = (IGroup) mCache.get(uniqueIDs[x]);
			if (group == null) {
				try {
					// Only uncached IDs are checked for the GRUP prefix; a cached group passes
					// without this check and is instead checked against the tenant below.
					if(!uniqueIDs[x].startsWith("GRUP")) {
						throw new NoSuchGroupException("The given id \"" + uniqueIDs[x]
								+ "\"is not a unique id of a group!");
					}
				}
				catch (UMException umex) {
					throw new NoSuchGroupException(umex);
				}
			}
			else {
				try {
					// A cached group of another tenant aborts the whole call with the API's
					// CrossTenantAccessDeniedException.
					PrincipalDatabagFactory.getInstance().checkAccessByTenant(
							((AbstractPrincipal)group).getPrincipalDatabag(), null);
				}
				catch (CrossTenantAccessDeniedException ctadeex) {
					throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(ctadeex);
				}
			}
			// A cached group with all requested attributes fills its slot at once; otherwise its
			// ID is queued for reading.
			if ( (group != null) && ((AbstractPrincipal) group).allAttributesPopulated(attributeList) ) {
               //all given attributes are loaded
			   result[x] = group;
			} else {
			   // The incomplete cached group is kept so that its data is merged with the new read
			   // and not lost.
			   if (group != null) groupstoMerge[x] = group;
			   if (groupsToPopulate == null) groupsToPopulate = new Vector();
			   groupsToPopulate.add(uniqueIDs[x]);
			} // else
		 }// for
		 IPrincipalDatabag[] groups;
		 IInternalPrincipalDatabag pdb;
		 // Declared outside the loop, but assigned anew for each filled slot before it is cached
		 // and stored.
		 IGroup ng = null; // group new/merged - we have to put it into the cache. (Caution: for loop!!!)
		 if (groupsToPopulate != null) {
	         // One batched read covers all queued IDs, in the order they were queued.
	         groups = PrincipalDatabagFactory.getInstance().getPrincipalDatabags((String[]) groupsToPopulate.toArray(new String[groupsToPopulate.size()]), attributeList, true);
	         // IDs were queued in the same order as the null result slots, so the n-th null slot
	         // matches the n-th databag. Example: for IDs A, B, C where only A is cached and
	         // complete, B and C are queued; slot 1 takes databag 0 and slot 2 takes databag 1.
	         int dataBagCounter = 0;
	         for (x=0; x<uniqueIDs.length; ++x) {
	             if (result[x] == null) {
	             	// One missing group fails the whole call; groups already put into the cache
	             	// during this call stay cached.
	             	if (groups[dataBagCounter] == null) throw new NoSuchGroupException("Group with id " + uniqueIDs[x] + " not found!");
	             	//this group must be merged with existing datas, otherwise existing complete groups will loose there data
	            	if (groupstoMerge[x] != null) { // there is the already existing group
	
	                     // The merged databag first takes the cached group's data and then the
	                     // newly read data, and a new Group is built on it.
	                     pdb = new PrincipalDatabag(((IPrincipal) groupstoMerge[x]).getUniqueID());
	                     pdb.mergePrincipalDatabag((IInternalPrincipalDatabag) ((AbstractPrincipal) groupstoMerge[x]).getPrincipalDatabag());
	                     pdb.mergePrincipalDatabag((IInternalPrincipalDatabag) groups[dataBagCounter]);
	                     ng = new Group(pdb);
	            	}
					else ng = new Group(groups[dataBagCounter]); // only new data fetched
                    // Each new or merged group replaces any cache entry under its ID before it is
                    // stored in the result.
                    mCache.put(((IPrincipal) ng).getUniqueID(), ng);
                    result[x] = ng;
                    ++dataBagCounter;
	             }
	         }
		 }
		 return result;
 	}finally {
 		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
 	}
 }

 /**
  * @see com.sap.security.api.IGroupFactory#newGroup(String)
  */
 public IGroup newGroup(String uniqueName) throws GroupAlreadyExistsException {
 	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
	
	    try {
         // The search compares the unique name case-insensitively, since the last argument is the
         // case-sensitivity flag, as in searchGroups.
         SearchCriteria sc = new SearchCriteria("GRUP");
         sc.addEqualsElement("com.sap.security.core.usermanagement", "uniquename",
                             uniqueName, false);
         IPersistenceCollection result = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
         // Any hit, regardless of case, prevents creation; the message lists the IDs that were
         // found.
         if (result != null && result.size() != 0) {
             throw new GroupAlreadyExistsException("Group with unique name \"" + uniqueName + "\" already exists:" + result.toString());
         }
         // The group exists only in memory; nothing in this method writes it to persistence.
         Group group = new Group();
         ((AbstractPrincipal) group).setUniqueName(uniqueName);
         return group;
	    } catch (GroupAlreadyExistsException gaeex) {
	         // Caught first so that it leaves the method as it is and not wrapped by the broader
	         // catch below.
	         throw gaeex; // rethrow as is, must not be wrapped below
	    }
	    catch (UMException umex) {
	         // Other checked failures become UMRuntimeException, since the signature declares only
	         // GroupAlreadyExistsException.
	         throw new UMRuntimeException(umex);
	    }
 	}finally {
 		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
 	}
 }

 /**
  * @see com.sap.security.api.IGroupFactory#deleteGroup(String)
  */
 public void deleteGroup(String uniqueID) throws UMException {
 	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
		// Check permissions, except for groups of the relationship groups data source
		if(AbstractPrincipal.mPermissionCheckEnabledWrite && !uniqueID.startsWith("GRUP.COM_SAP_CAF_UM_RELGROUPS_DATASOURCE.")){
			UMEPermission p = new UMEPermission(
				uniqueID.substring(0,4),
				"DELETE",
				"com.sap.security.core.usermanagement.uniqueid",
				uniqueID,
				null);
			InternalUMFactory.checkPermissionOfLoggedInUser(p);
		}
	    IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();
  
        // Reading the group first makes a missing group fail before anything changes, and it
        // supplies the unique name needed for the name-cache key.
        IGroup group = getReadonlyGroup(uniqueID);
        // The name is upper-cased to match the key used by getGroupByUniqueName.
        mUNCache.invalidate(group.getUniqueName().toUpperCase());
        
        // The cache entry is dropped before the database changes, so later readers load from
        // persistence.
        invalidateGroupInCacheLocally(uniqueID);
  
        IDistributedTransaction distTrans = null;
  
        try {
            IPersistenceCollection principalSets = null;
   
            // The principal types that can directly contain a group; only parents of these types
            // are looked up.
            IPersistenceCollection c = PrincipalMetaDataManager.getInstance().getDirectParentTypes("GRUP");
            principalSets = mFactory.getDirectParents(uniqueID, (String[]) c.toArray(new String[c.size()]));
            
            
            // getReadonlyGroup cleared the hook in its finally block, so it is switched on again
            // before the distributed transaction is created.
            if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
            distTrans = mFactory.createDistributedTransaction();
            IPrincipalDatabagMaint pdbMaint = null;
            if (principalSets != null) {
                Iterator it = principalSets.iterator();
                while (it.hasNext()) {
                    String pId = (String) it.next();
                    // Parents with one of the four special ID prefixes, or whose member attribute
                    // cannot be modified, are skipped and keep their member lists unchanged.
                    if ( (!pId.startsWith(SuperGroups.IDPREFIX)) && (!pId.startsWith(CompanyGroups.IDPREFIX)) 
                    	&& (!pId.startsWith(VirtualGroups.IDPREFIX))
                    	&& (!pId.startsWith(TenantGroups.IDPREFIX)) 	            
                    	&& (UMFactory.getPrincipalFactory().isPrincipalAttributeModifiable(pId, "com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE"))) {
                        // A maintenance databag for the parent carries the removal of this group's
                        // ID from its member attribute.
                        pdbMaint = new PrincipalDatabagMaint(pId);
                        pdbMaint.removeAttributeMaintValue( "com.sap.security.core.usermanagement.relation", 
                        									 "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", uniqueID);
                        // All parent updates and the delete share one distributed transaction, so
                        // they are committed together.
                        mFactory.updatePrincipalDatabag(pdbMaint, distTrans);
                    }
                }
            }
            // The group's own data is deleted only after the references to it in its parents have
            // been queued for removal.
            mFactory.deletePrincipalDatabag(new PrincipalDatabag(uniqueID), distTrans);
            
            distTrans.commit();
            
            // if ACL managers exist, remove the group from the ACLs of the first one
            String[] aclManagers = UMFactory.getAllAclManagers();
            // Only the first ACL manager is asked to remove the principal, and only after the
            // commit; with no ACL manager this step is skipped.
            if (aclManagers.length > 0) {
                mTrace.infoT("deleteGroup(String)","Deleting group from ACL's: " + uniqueID);
                UMFactory.getAclManager(aclManagers[0]).deletePrincipal(uniqueID);
            }
            
        } catch (CrossTenantAccessDeniedException ctadeex) {
            // The persistence-level exception is rethrown as the API exception of the same name.
            throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(ctadeex);
        } catch (UMRuntimeException umrex) {
            // Runtime failures from the persistence layer reach the caller as checked UMException.
            throw new UMException(umrex);
        } finally {
            // Runs on every exit path, whenever a transaction was created.
            if (distTrans != null) {
                distTrans.rollback();
            }
        }
 	}finally {
 		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
 	}
 }

 /**
  * @see com.sap.security.api.IGroupFactory#commitGroups(com.sap.security.api.IGroup[])
  */
 public void commitGroups(IGroup[] groups) throws UMException {
 	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
		// Each element must implement IPrincipalMaint. The loop stops at the first failure; groups
		// before it remain committed.
		int size = groups.length;
		try {
			for (int i = 0; i < size; i++) {
				((IPrincipalMaint) groups[i]).commit();
			}
		}
		catch (UMRuntimeException umrex) {
			// A runtime failure becomes a checked UMException; groups after the failing one are
			// not committed.
			throw new UMException(umrex);
		}
 	}finally {
 		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
 	}
 }

 /**
  * @see com.sap.security.api.IGroupFactory#rollbackGroups(com.sap.security.api.IGroup[])
  */
 public void rollbackGroups(IGroup[] groups) {
 	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
		// Runtime failures are not wrapped here; the first one stops the loop and leaves the
		// remaining groups as they are.
		int size = groups.length;
		for (int i = 0; i < size; i++) {
			((IPrincipalMaint) groups[i]).rollback();
		}
 	}finally {
 		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
 	}
 }

 /**
  * @see com.sap.security.api.IGroupFactory#saveGroups(com.sap.security.api.IGroup[])
  */
 public void saveGroups(IGroup[] groups) throws UMException {
 	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
		// As in commitGroups, the first failure stops the loop, and groups before it stay saved.
		int size = groups.length;
		try {
			for (int i = 0; i < size; i++) {
				((IPrincipalMaint) groups[i]).save();
			}
		}
		catch (UMRuntimeException umrex) {
			throw new UMException(umrex);
		}
 	}finally {
 		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
 	}
 }

 /**
  * Returns the value of the first search element of the filter with the given namespace and attribute.
  * @param filter
  * @param namespace
  * @param attribute
  * @return the value, or null if the filter has no such element
  */
 private Object filterGetAttribute(IGroupSearchFilter filter, String namespace, String attribute) {
     // Linear scan over the filter's elements; the first element matching both namespace and
     // attribute wins, even if later ones match too.
     for (int i = 0; i < ((IPrincipalSearchFilter) filter).getElementSize(); i++) {
         ISearchAttribute sElement = ((IPrincipalSearchFilter) filter).getSearchElementAt(i);
         String _nameSpace = sElement.getAttributeNameSpace();
         String _attributeName = sElement.getAttributeName();
         // Both names must match exactly, with case-sensitive String.equals.
         if (namespace.equals(_nameSpace) && attribute.equals(_attributeName)) {
             return sElement.getAttributeValue();
         }
     }
     return null;
 }

 public ISearchResult searchGroups(IGroupSearchFilter filter) throws UMException {
 	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
		
		// Filters whose namespaces, attributes or values have leading or trailing spaces are
		// rejected before any criteria are built.
		if (((AbstractPrincipalSearchFilter) filter).containsIllegalData()){
			throw new UMException("Namespaces, attributes and values must not contain leading or trailing spaces.");	
		}
		
	    boolean notGlobalRepositoryAvailable = PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable();
	    // The search counts as a cross-tenant administrator search only when no global repository
	    // is available and the logged-in user is the service-provider administrator.
	    boolean isBPOSuperAdminSearch = ((notGlobalRepositoryAvailable) && (TenantFactory.isLoggedInUserServiceProviderAdmin()));
     
		// Set only by the administrator branch for unique names; it later drives the tenant filter
		// on OR results.
		String tenantToSearch = null;
	    SearchCriteria sc = null;
	    
		// A display-name search takes its criteria ready-made from the filter; every other search
		// builds them element by element.
		if(!((PrincipalSearchFilter) filter).isDisplayNameSet() ){ // not a search for display name
			 // Search method 1 means OR, so a group matches if any element matches; any other
			 // value builds AND criteria.
			 if (((IPrincipalSearchFilter) filter).getSearchMethod() == 1) { // OR search
		            sc = new SearchCriteria(true, "GRUP");
		        } else {
		            sc = new SearchCriteria(false, "GRUP");
		        }
			 

		        for (int i = 0; i < ((IPrincipalSearchFilter) filter).getElementSize(); i++) {
		            ISearchAttribute sElement = ((IPrincipalSearchFilter) filter).getSearchElementAt(i);
			        String _namespace = sElement.getAttributeNameSpace();
			        String _name = sElement.getAttributeName();
			        Object _value = sElement.getAttributeValue();
 

			        // For the administrator, a unique-name element is rewritten to the
			        // tenant-qualified form in which unique names are searched, as the existing
			        // comment below states.
			        if ( (isBPOSuperAdminSearch) && ("uniquename".equals(_name)) &&
					     ("com.sap.security.core.usermanagement".equals(_namespace)) ) {

		            	// A company element elsewhere in the filter, if present, names the tenant
		            	// directly and takes precedence over any adapter part inside the unique
		            	// name.
		            	Object nameSpaceOfFilter = filterGetAttribute( filter, "com.sap.security.core.usermanagement", "company");
		            	if (nameSpaceOfFilter != null) {
		            		tenantToSearch = DataSourceFactory.getInstance().getNomalizedTenantId((String) nameSpaceOfFilter);
		            		// Example: with a normalized tenant T1 and the value admins, the
		            		// searched value becomes T1\admins.
		            		_value = tenantToSearch + '\\' + _value;
		            	} else {
					      // split the uniquename
					      String[] splitValue;
					      // Without a company element, the value is split with
					      // TenantFactory.splitClientId; the first part is treated as an adapter
					      // ID and the second as the bare unique name.
					      splitValue = TenantFactory.splitClientId((String) _value);
					      
					      // With no adapter part, or an adapter with no tenant, the value is
					      // searched unchanged and no tenant is recorded.
					      if (splitValue[0] != null) {
					                 // find tenant for given adapter
					            String tenant = DataSourceFactory.getInstance().getTenantIdForAdapter(splitValue[0]);
					            
					            if (tenant != null) {
					               // search for the unique name in the form "tenant\\uniquename"
					            	tenantToSearch = tenant;
					               _value = tenant + '\\' + splitValue[1];
					               
					               // in AND mode, also restrict the search to the tenant's company
					               if (((IPrincipalSearchFilter) filter).getSearchMethod() != 1) {
					                  // In OR mode this equality is not added, because it would be
					                  // only one more alternative and could widen the result; OR
					                  // results are filtered after the search instead.
					                  sc.addEqualsElement("com.sap.security.core.usermanagement", "company", tenant, true);
					               } 
					            } 
					         } 
		            	}
		        	} 

		            // The element's operator chooses the criteria method; the value used is the
		            // possibly rewritten unique name from above.
		            switch (sElement.getOperator()) {
		                case ISearchAttribute.EQUALS_OPERATOR: // equals
		                    sc.addEqualsElement(_namespace, _name, _value, sElement.isCaseSensitive());
		                    break;
		                case ISearchAttribute.LIKE_OPERATOR: // like
		                    sc.addLikeElement(_namespace, _name, _value, sElement.isCaseSensitive());
		                    break;
		                case ISearchAttribute.GREATER_THAN_OPERATOR: // greater than
		                    sc.addGreaterThanElement(_namespace, _name, _value, sElement.isCaseSensitive());
		                    break;
		                case ISearchAttribute.LESS_THAN_OPERATOR: // less than
		                    sc.addLessThanElement(_namespace, _name, _value, sElement.isCaseSensitive());
		                    break;
		                // Unknown operators are treated as equals.
		                default:
		                    sc.addEqualsElement(_namespace, _name, _value, sElement.isCaseSensitive());
		                    break;
		            }
		        }
		}else{
			// The criteria come from the filter unchanged; no element is rewritten and no
			// administrator tenant is recorded.
			sc = ((PrincipalSearchFilter)filter).getSearchCriteriaForDisplayName();		        	
		}
		
        //Limit the search size to MaxSearchResultSize
        sc.setSearchSizeLimit(filter.getMaxSearchResultSize());
        
    	//Transient Search Flags
    	if (((AbstractPrincipalSearchFilter) filter).getTransientSearchFlags() != null) {
	        // The transient flags are copied only when the filter has some; otherwise the criteria
	        // keep their own.
	        sc.setTransientSearchFlags( ((AbstractPrincipalSearchFilter) filter).getTransientSearchFlags());
    	}
    	
        // Adapter of the logged-in user; null leaves the search without any tenant restriction
        // from the user.
        String adapterOfLoggedInUser = TenantFactory.getAdapterIdOfLoggedInUser();

        boolean andMode = ( !sc.isOrMode() );
        
        // In AND mode a non-administrator search is limited to the tenant of the user's adapter by
        // one more equality; OR searches get the same effect from the filter after the search.
        if ( (andMode) && (!isBPOSuperAdminSearch) && (adapterOfLoggedInUser != null) ) {
            String tenant = DataSourceFactory.getInstance().getTenantIdForAdapter(adapterOfLoggedInUser);

            if (tenant != null) {
                // No restriction is added when the adapter has no tenant.
                sc.addEqualsElement("com.sap.security.core.usermanagement", "company", tenant, true);
            } 
        } 
        
        // restrict the search to the adapters of the filter
        sc.setDataSourcesToSearch(((AbstractPrincipalSearchFilter) filter).getAdaptersToSearch());

        // Results are unique ID strings; the filters below iterate over them as such.
        IPersistenceCollection results = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);

        // Administrator OR search with a known tenant: each hit is loaded and kept only if its
        // first company value equals that tenant.
        if ( ( isBPOSuperAdminSearch ) && ( ! andMode ) && ( tenantToSearch != null) ) {
        	IPersistenceCollection newResult = new PersistenceCollection(results.size());
        	Iterator iter = results.iterator();

        	while ( iter.hasNext() ) {
        		// Loading each hit puts it into the group cache with the default attributes, one
        		// read per uncached group.
        		IGroup g = getReadonlyGroup( (String) iter.next(), Group.GROUP_DEFAULT_ATTRIBUTES );

        		String[] companies = ((IPrincipal)g).getAttribute("com.sap.security.core.usermanagement", "company");

        		// A group with no company value, or with a different first one, is dropped.
        		if ( ( companies != null ) && ( companies.length > 0 ) && ( companies[0].equals(tenantToSearch) ) ) {
        			newResult.add(((IPrincipal)g).getUniqueID());
        		}
        	}
        	
        	results = newResult;
        }
        
        // Non-administrator OR search: each hit is kept only if the tenant access check passes for
        // its ID.
        if ( (! andMode) && (! isBPOSuperAdminSearch) && (adapterOfLoggedInUser != null) ) {
        	String tenant = DataSourceFactory.getInstance().getTenantIdForAdapter(adapterOfLoggedInUser);

        	if ( tenant != null ) {
        		IPersistenceCollection realResult = new PersistenceCollection(results.size());
        		// One databag object is reused for every ID; it is cleared in the finally block so
        		// no data carries over to the next ID.
        		PrincipalDatabag dbg = new PrincipalDatabag();
        		Iterator iter = results.iterator();
        		
        		while(iter.hasNext()) {
        			String uniqueID = (String) iter.next();
        			
        			try {
						dbg.setUniqueID(uniqueID);
						PrincipalDatabagFactory.getInstance().checkAccessByTenant(dbg, null);
						realResult.add(uniqueID);
        			} catch(PersistenceException pex) {
							// An ID that fails the tenant check is left out silently; the
							// exception is only traced at debug level.
							if(mTrace.beDebug()) {
								mTrace.debugT("searchGroups", pex); 
							}
        			} finally {
        				dbg.clear();
        			}
        		}
                results = realResult;
        	} 
        } 
        
        // The iterator returns the remaining IDs and carries the search status, such as a
        // size-limit hit, from the criteria.
        PrincipalIteratorImpl principalIterator = new PrincipalIteratorImpl(results, 1);
        principalIterator.setState(sc.getSearchStatus());
        return principalIterator;
 	}finally {
 		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
 	}
 }

    

    /* (non-Javadoc)
     * @see com.sap.security.api.IGroupFactory#getMutableGroup(java.lang.String)
     */
    public IGroup getMutableGroup(String groupId) throws UMException {
    	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);	
	     // getReadonlyGroup throws for an unknown ID, so the branch that builds a databag from the
	     // bare ID is reached only if it returns null.
	     IGroup g = getReadonlyGroup(groupId);
        IPrincipalDatabag p = null;
        IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();
        if(g != null) p = ((AbstractPrincipal)g).getPrincipalDatabag();
        else {
          p = new PrincipalDatabag(groupId);
          if (!mFactory.principalDatabagExists(p))
              throw new NoSuchGroupException("group "+groupId+" does not exist");
        }
        // A new Group is built on the modifiable databag from the factory; the cached read-only
        // group itself is not made writable.
        return new Group(mFactory.getModifyPrincipalDatabag(p));
    	}finally {
    		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
    	}
    }

    /**
     * Notifies the listeners after the physical commit of the creation. If the
     * listeners raise exceptions, the method just tries to continue publishing the event to the
     * remaining listeners and does not cancel the operation. The exception raised is only logged.
     * 
     * @param uniqueID
     * @throws UMException
     */
    public static void addGroupPerformed (String uniqueID) throws UMException {
        // Reports the creation as already committed, so only listeners registered for notification
        // after the physical commit are called.
        addGroupPerformed (uniqueID, true);
    }

    /**
     * Notifies the listeners whose notification mode matches physicalCommitDone. If the listeners raise
     * exceptions, the method tries to continue publishing the event to the remaining listeners and does
     * not cancel the operation. The exception raised is only logged.
     * 
     * @param uniqueID
     * @param physicalCommitDone
     *            indicates if commit was called on database
     * @throws UMException
     */
    public static void addGroupPerformed (String uniqueID, boolean physicalCommitDone) throws UMException {
        // Listener exceptions are caught and only logged, so a failing listener neither stops the
        // later ones nor the principal listeners called after the loop.
        Iterator iter = mAddGroupListeners.iterator();
        while (iter.hasNext()) {
            // Each entry wraps a listener together with its notification mode; the mode is
            // compared with physicalCommitDone and only equal ones are called.
            ListenerWrapper lw = (ListenerWrapper) iter.next();

                // Notify only listeners whose commit mode matches
                if (physicalCommitDone == lw.notifyAfterPhysicalCommit()) {
                    GroupListener gl = (GroupListener) lw.getListener();
                    try {
                        // The timing brackets only the listener call, and it is logged only when
                        // the performance tracer is active.
                        long startTimeStamp = System.currentTimeMillis();
                        gl.groupAdded(uniqueID);
                        long endTimeStamp = System.currentTimeMillis();
                        if (mPerfTracer.isActive())
                            mPerfTracer.log("({0}ms) groupAdded(String) called on GroupListener \"{1}\" for IGroup \"{2}\" (committed=\"{3}\").", new Object[] { new Long(endTimeStamp - startTimeStamp), gl, uniqueID,
                                    new Boolean(physicalCommitDone) });
                    } catch (Exception thr) {
                        // Any Exception from the listener, checked or runtime, is logged here and
                        // not rethrown.
                        if (mPerfTracer.isActive())
                            mPerfTracer.log("Exception occurred while calling groupAdded(String) on GroupListener \"{0}\" for IGroup \"{1}\" (committed=\"{2}\").", new Object[] { gl, uniqueID, new Boolean(physicalCommitDone) }, thr);
                    if (mTrace.beDebug()) {
                        mTrace.debugT("addGroupPerformed", thr);
                    }
                    }
                }
       
        }
        //call also PrincipalListeners
        PrincipalFactory.addPrincipalPerformed(uniqueID, physicalCommitDone);
    }
    
    
    /**
     * Notifies the listeners after the physical commit of the deletion.
     */
    public static void removeGroupPerformed (String uniqueID) throws UMException {
        // Reports the deletion as already committed, so only listeners wanting notification after
        // the physical commit are called.
        removeGroupPerformed (uniqueID, true);
    }
    
    /**
     * Notifies the delete listeners whose notification mode matches physicalCommitDone.
     */
    public static void removeGroupPerformed (String uniqueID, boolean physicalCommitDone) throws UMException {
        // Same pattern as addGroupPerformed: matching mode only, failures logged, then the
        // principal listeners.
        Iterator iter = mDeleteGroupListeners.iterator();
        while (iter.hasNext()) {
            ListenerWrapper lw = (ListenerWrapper) iter.next();
                // Notify only listeners whose commit mode matches
                if (physicalCommitDone == lw.notifyAfterPhysicalCommit()) {
                    GroupListener gl = (GroupListener) lw.getListener();
                    try {
                        long startTimeStamp = System.currentTimeMillis();
                        gl.groupRemoved(uniqueID);
                        long endTimeStamp = System.currentTimeMillis();
                        if (mPerfTracer.isActive())
                            mPerfTracer.log("({0}ms) groupRemoved(String) called on GroupListener \"{1}\" for IGroup \"{2}\" (committed=\"{3}\").", new Object[] { new Long(endTimeStamp - startTimeStamp), gl, uniqueID,
                                    new Boolean(physicalCommitDone) });
                    } catch (Exception thr) {
                        if (mPerfTracer.isActive())
                            mPerfTracer.log("Exception occurred while calling groupRemoved(String) on GroupListener \"{0}\" for IGroup \"{1}\" (committed=\"{2}\").", new Object[] { gl, uniqueID, new Boolean(physicalCommitDone) }, thr);
                    if (mTrace.beDebug()) {
                        mTrace.debugT("removeGroupPerformed", thr);
                    }
                    }
                }
        }    
        //call also PrincipalListeners
        PrincipalFactory.removePrincipalPerformed(uniqueID, physicalCommitDone);
    
    }
    
 
    /**
     * Notifies the listeners after the physical commit of assigning a group to a parent group.
     */
    public static void assignGroupPerformed (String uniqueIdOfGroup, String uniqueIdOfParentGroup) throws UMException {
        // Reports the assignment as already committed.
        assignGroupPerformed (uniqueIdOfGroup, uniqueIdOfParentGroup, true);
    }
    
    /**
     * Notifies the group assignment listeners whose notification mode matches physicalCommitDone.
     */
    public static void assignGroupPerformed (String uniqueIdOfGroup, String uniqueIdOfParentGroup, boolean physicalCommitDone) throws UMException {
        // Same pattern as the other notifiers, but over the group-assign listeners.
        Iterator iter = mAssignGroupListeners.iterator();
        while (iter.hasNext()) {
            ListenerWrapper lw = (ListenerWrapper) iter.next();
                // Notify only listeners whose commit mode matches
                if (physicalCommitDone == lw.notifyAfterPhysicalCommit()) {
                    GroupListener gl = (GroupListener) lw.getListener();
                    try {
                        long startTimeStamp = System.currentTimeMillis();
                        // The arguments are swapped for the listener: the parent group comes first
                        // and the new member second, whereas this method takes the member first.
                        gl.groupAssigned(uniqueIdOfParentGroup, uniqueIdOfGroup);
                        long endTimeStamp = System.currentTimeMillis();
                        if (mPerfTracer.isActive())
                            mPerfTracer.log("({0}ms) groupAssigned(String,String) called on GroupListener \"{1}\" for IGroup \"{2}\" with new member \"{3}\" (committed=\"{4}\").", new Object[] { new Long(endTimeStamp - startTimeStamp), gl,
                                    uniqueIdOfParentGroup, uniqueIdOfGroup, new Boolean(physicalCommitDone) });
                    } catch (Exception thr) {
                        if (mPerfTracer.isActive())
                            mPerfTracer.log("Exception occurred while calling groupAssigned(String,String) on GroupListener \"{0}\" for IGroup \"{1}\" with new member \"{2}\" (committed=\"{3}\").", new Object[] { gl, uniqueIdOfParentGroup,
                                    uniqueIdOfGroup, new Boolean(physicalCommitDone) }, thr);
                    if (mTrace.beDebug()) {
                        mTrace.debugT("assignGroupPerformed", thr);
                    }
                    }
                }
        }
        //call also PrincipalListeners
        PrincipalFactory.assignPrincipalPerformed(uniqueIdOfParentGroup, uniqueIdOfGroup, physicalCommitDone);
    } 
  
    /**
     * Notifies the listeners after the physical commit of removing a group from a parent group.
     */
    public static void unassignGroupPerformed (String uniqueIdOfGroup, String uniqueIdOfParentGroup) throws UMException {
        // Reports the removal as already committed.
        unassignGroupPerformed (uniqueIdOfGroup, uniqueIdOfParentGroup, true);
    }  
     
    /**
     * Notifies the group unassignment listeners whose notification mode matches physicalCommitDone.
     */
    public static void unassignGroupPerformed (String uniqueIdOfGroup, String uniqueIdOfParentGroup, boolean physicalCommitDone) throws UMException {
        // Same pattern as assignGroupPerformed, over the group-unassign listeners.
        Iterator iter = mUnassignGroupListeners.iterator();
        while (iter.hasNext()) {
            ListenerWrapper lw = (ListenerWrapper) iter.next();

                // Notify only listeners whose commit mode matches
                if (physicalCommitDone == lw.notifyAfterPhysicalCommit()) {
                    GroupListener gl = (GroupListener) lw.getListener();
                    try {
                        long startTimeStamp = System.currentTimeMillis();
                        // As in assignGroupPerformed, the parent group is passed first and the
                        // former member second.
                        gl.groupUnAssigned(uniqueIdOfParentGroup, uniqueIdOfGroup);
                        long endTimeStamp = System.currentTimeMillis();
                        if (mPerfTracer.isActive())
                            mPerfTracer.log("({0}ms) groupUnAssigned(String,String) called on GroupListener \"{1}\" for IGroup \"{2}\" with former member \"{3}\" (committed=\"{4}\").", new Object[] { new Long(endTimeStamp - startTimeStamp), gl,
                                    uniqueIdOfParentGroup, uniqueIdOfGroup, new Boolean(physicalCommitDone) });
                    } catch (Exception thr) {
                        if (mPerfTracer.isActive())
                            mPerfTracer.log("Exception occurred while calling groupUnAssigned(String,String) on GroupListener \"{0}\" for IGroup \"{1}\" with former member \"{2}\" (committed=\"{3}\").", new Object[] { gl, uniqueIdOfParentGroup,
                                    uniqueIdOfGroup, new Boolean(physicalCommitDone) }, thr);
                    if (mTrace.beDebug()) {
                        mTrace.debugT("unassignGroupPerformed", thr);
                    }
                    }
                }
        }
        //call also PrincipalListeners
        PrincipalFactory.unassignPrincipalPerformed(uniqueIdOfParentGroup, uniqueIdOfGroup, physicalCommitDone);
    }
  
    /**
	 * Notifies the listeners after the physical commit of adding a user to a group.
	 */
	public static void assignUserPerformed(String uniqueIdOfUser,
			String uniqueIdOfGroup) throws UMException {
		// Reports the user assignment as already committed.
		assignUserPerformed(uniqueIdOfUser, uniqueIdOfGroup, true);
	}

	/**
	 * Notifies the user assignment listeners whose notification mode
	 * matches physicalCommitDone.
	 */
	public static void assignUserPerformed(String uniqueIdOfUser, String uniqueIdOfGroup, boolean physicalCommitDone)
			throws UMException {
		// Iterates over the user-assign listeners with the same mode filter and error handling as
		// the group notifiers.
		Iterator iter = mAssignUserListeners.iterator();
		while (iter.hasNext()) {
			ListenerWrapper lw = (ListenerWrapper) iter.next();

			// Notify only listeners whose commit mode matches
			if (physicalCommitDone == lw.notifyAfterPhysicalCommit()) {
				GroupListener gl = (GroupListener) lw.getListener();
				try {
					long startTimeStamp = System.currentTimeMillis();
					// The group ID comes first and the user ID second, the reverse of this
					// method's parameters.
					gl.userAssigned(uniqueIdOfGroup, uniqueIdOfUser);
					long endTimeStamp = System.currentTimeMillis();
					if (mPerfTracer.isActive())
						mPerfTracer
								.log(
										"({0}ms) userAssigned(String,String) called on GroupListener \"{1}\" for IGroup \"{2}\" with former member \"{3}\" (committed=\"{4}\").",
										new Object[] {
												new Long(endTimeStamp
														- startTimeStamp), gl,
												uniqueIdOfGroup, uniqueIdOfUser,
												new Boolean(physicalCommitDone) });
				} catch (Exception thr) {
					if (mPerfTracer.isActive())
						mPerfTracer
								.log(
										"Exception occurred while calling userAssigned(String,String) on GroupListener \"{0}\" for IGroup \"{1}\" with former member \"{2}\" (committed=\"{3}\").",
										new Object[] { gl, uniqueIdOfGroup,
												uniqueIdOfUser,
												new Boolean(physicalCommitDone) },
										thr);
					if (mTrace.beDebug()) {
						mTrace.debugT("assignUserPerformed", thr);
					}
				}
			}
		}
		//call also PrincipalListeners
		PrincipalFactory.assignPrincipalPerformed(uniqueIdOfGroup, uniqueIdOfUser, physicalCommitDone);
	}

	/**
	 * Notifies the listeners after the physical commit of removing a user from a group.
	 */
	public static void unassignUserPerformed(String uniqueIdOfUser,
			String uniqueIdOfGroup) throws UMException {
		// Reports the user removal as already committed.
		unassignUserPerformed(uniqueIdOfUser, uniqueIdOfGroup, true);
	}

	/**
	 * Notifies the user unassignment listeners whose notification mode
	 * matches physicalCommitDone.
	 */
	public static void unassignUserPerformed(String uniqueIdOfUser, String uniqueIdOfGroup, boolean physicalCommitDone)
			throws UMException {
		// Iterates over the user-unassign listeners with the same mode filter and error handling.
		Iterator iter = mUnassignUserListeners.iterator();
		while (iter.hasNext()) {
			ListenerWrapper lw = (ListenerWrapper) iter.next();

			// Notify only listeners whose commit mode matches
			if (physicalCommitDone == lw.notifyAfterPhysicalCommit()) {
				GroupListener gl = (GroupListener) lw.getListener();
				try {
					long startTimeStamp = System.currentTimeMillis();
					// As in assignUserPerformed, the group ID is passed first and the user ID
					// second.
					gl.userUnAssigned(uniqueIdOfGroup, uniqueIdOfUser);
					long endTimeStamp = System.currentTimeMillis();
					if (mPerfTracer.isActive())
						mPerfTracer
								.log(
										"({0}ms) userUnAssigned(String,String) called on GroupListener \"{1}\" for IGroup \"{2}\" with former member \"{3}\" (committed=\"{4}\").",
										new Object[] {
												new Long(endTimeStamp
														- startTimeStamp), gl,
												uniqueIdOfGroup, uniqueIdOfUser,
												new Boolean(physicalCommitDone) });
				} catch (Exception thr) {
					if (mPerfTracer.isActive())
						mPerfTracer
								.log(
										"Exception occurred while calling userUnAssigned(String,String) on GroupListener \"{0}\" for IGroup \"{1}\" with former member \"{2}\" (committed=\"{3}\").",
										new Object[] { gl, uniqueIdOfGroup,
												uniqueIdOfUser,
												new Boolean(physicalCommitDone) },
										thr);
					if (mTrace.beDebug()) {
						mTrace.debugT("unassignUserPerformed", thr);
					}
				}
			}
		}
		//call also PrincipalListeners
		PrincipalFactory.unassignPrincipalPerformed(uniqueIdOfGroup, uniqueIdOfUser, physicalCommitDone);
	}	
 /**
  * @see com.sap.security.api.IGroupFactory#registerListener(com.sap.security.api.GroupListener,
  *      int)
  */
  public void registerListener(GroupListener groupListener, int modifier) {
  	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
		// Without an explicit mode the listener is notified only after the physical commit.
		registerListener(groupListener, modifier, true);
  	}finally {
  		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
  	}
 }
 
    /**
     * @see com.sap.security.api.IGroupFactory#registerListener(GroupListener,int,boolean)
     */
    public void registerListener(GroupListener groupListener, int modifier, boolean notifyAfterPhysicalCommitCompleted) {
    	try {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
    boolean registered = false;
    // The modifier is a bit mask, and each set bit adds one wrapper to one collection. Example: 36
    // is 4 plus 32, so the listener is registered for user assignment and for group unassignment.
    if ((modifier & 1) == 1) { // add
        mAddGroupListeners.add(new ListenerWrapper(groupListener, notifyAfterPhysicalCommitCompleted));
        registered = true;
    }
     if ((modifier & 2) == 2) { // delete
        mDeleteGroupListeners.add(new ListenerWrapper(groupListener, notifyAfterPhysicalCommitCompleted));
        registered = true;
    }
     if ((modifier & 8) == 8) { // group assign
        mAssignGroupListeners.add(new ListenerWrapper(groupListener, notifyAfterPhysicalCommitCompleted));
        registered = true;
     }
       if ((modifier & 0x20) == 32) { // group unassign
        mUnassignGroupListeners.add(new ListenerWrapper(groupListener, notifyAfterPhysicalCommitCompleted));
        registered = true;
     }
     if ((modifier & 4) == 4) { // user assign
        mAssignUserListeners.add(new ListenerWrapper(groupListener, notifyAfterPhysicalCommitCompleted));
        registered = true;
     }
     if ((modifier & 0x10) == 16) { // user unassign
        mUnassignUserListeners.add(new ListenerWrapper(groupListener, notifyAfterPhysicalCommitCompleted));
        registered = true;
     }
     // A modifier without any of the six bits registers nothing and only writes a warning.
     if (!registered) {
        mTrace.warningT("registerListener", "GroupListener " + groupListener + " could not be registered!");
     }
    	}finally {
    		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
    	}
}

/**
 * @see com.sap.security.api.IGroupFactory#unregisterListener(com.sap.security.api.GroupListener)
 */
public void unregisterListener (GroupListener groupListener) {
	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
			   // Two wrappers, one for each notification mode, are removed from all six
			   // collections, so the listener is dropped whichever mode it was registered with.
			   ListenerWrapper listenWrapperBefore = new ListenerWrapper(groupListener, false);
			   mAddGroupListeners.remove(listenWrapperBefore);
			   mDeleteGroupListeners.remove(listenWrapperBefore);
			   mAssignGroupListeners.remove(listenWrapperBefore);
			   mUnassignGroupListeners.remove(listenWrapperBefore);
			   mAssignUserListeners.remove(listenWrapperBefore);
			   mUnassignUserListeners.remove(listenWrapperBefore);      
			   ListenerWrapper listenWrapperAfter = new ListenerWrapper(groupListener, true);
			   mAddGroupListeners.remove(listenWrapperAfter);
			   mDeleteGroupListeners.remove(listenWrapperAfter);
			   mAssignGroupListeners.remove(listenWrapperAfter);
			   mUnassignGroupListeners.remove(listenWrapperAfter);
			   mAssignUserListeners.remove(listenWrapperAfter);
			   mUnassignUserListeners.remove(listenWrapperAfter);
	}finally {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
	}
}
/* (non-Javadoc)
 * @see com.sap.security.api.IGroupFactory#getParentGroups(java.lang.String, boolean)
 */
public String[] getParentGroups (String groupId, boolean includeParents) {
	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
		
		try {
            // Loads the group through the cache; an unknown ID ends in UMRuntimeException, since
            // this signature declares no checked exception.
            IGroup g = getReadonlyGroup(groupId);
            Iterator it = g.getParentGroups(includeParents);
            IPersistenceCollection v = new PersistenceCollection();
            while (it.hasNext()) {
                v.add(it.next());
            }
            // An empty collection yields an empty array, not null.
            return (String[]) v.toArray(new String[0]);
        } catch (UMException umex) {
            throw new UMRuntimeException(umex);
        }
	}finally {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
	}
}

/* (non-Javadoc)
 * @see com.sap.security.api.IGroupFactory#getChildGroups(java.lang.String, boolean)
 */
public String[] getChildGroups (String groupId, boolean getChildMembers) {
	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
		 try {
	            IGroup g = getReadonlyGroup(groupId);
	            // The flag is passed on to getGroupMembers; the IDs it returns are copied into an
	            // array.
	            Iterator it = g.getGroupMembers(getChildMembers);
	            IPersistenceCollection v = new PersistenceCollection();
	            while (it.hasNext()) {
	                v.add(it.next());
	            }
	            return (String[]) v.toArray(new String[v.size()]);
	        } catch (UMException umex) {
	            throw new UMRuntimeException(umex);
	        }
	}finally {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
	}
}


/* (non-Javadoc)
 * @see com.sap.security.api.IGroupFactory#addGroupToParent(String, String)
 */
public void addGroupToParent(String groupId, String parentGroupId)
        throws UMException {
	try {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
	    // The child group is loaded through the registered group factory, so an unknown child
	    // fails before the parent is touched.
	    IGroup g1 = UMFactory.getGroupFactory().getGroup(groupId);
        IGroup g2 = UMFactory.getGroupFactory().getMutableGroup(parentGroupId);
        // A group that is already a member is left alone, so repeated calls save nothing;
        // otherwise the change is saved and then committed.
        if (!g2.isGroupMember(((IPrincipal) g1).getUniqueID(), false)) {
            g2.addGroupMember(groupId);
           ((IPrincipalMaint) g2).save();
           ((IPrincipalMaint) g2).commit();
           
        }
	}finally {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
	}
}


/* (non-Javadoc)
 * @see com.sap.security.api.IGroupFactory#addUserToGroup(String, String)
 */
public void addUserToGroup(String userId, String groupId)
        throws UMException {
	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
		
		// A null user ID is rejected before any lookup.
		if (userId == null) {
        throw new UMException("Cannot add member which has unique id null.");

		}
		// This one fixed superuser ID is never added to groups.
		if (userId.equals("USER.SUPERUSER_DATASOURCE.SAPASTERISK")) {
        throw new UMException("SAP* cannot be added to groups.");
		}
    // Loading the user first makes an unknown user ID fail before the group is opened for change.
    IUser user = UMFactory.getUserFactory().getUser(userId);
    IGroup group = UMFactory.getGroupFactory().getMutableGroup(groupId);
	// As with groups, an existing member is skipped, and a new one is saved and then committed.
	if (!group.isUserMember(((IPrincipal) user).getUniqueID(), false)) {
			group.addUserMember(userId);
			((IPrincipalMaint) group).save();
			((IPrincipalMaint) group).commit();
	}
	}finally {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
	}
}

/* (non-Javadoc)
 * @see com.sap.security.api.IGroupFactory#removeGroupFromParent(String, String)
 */
public void removeGroupFromParent(String groupId, String parentGroupId)
        throws UMException {
	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
			IGroup g1 = UMFactory.getGroupFactory().getGroup(groupId);
        IGroup g2 = UMFactory.getGroupFactory().getMutableGroup(parentGroupId);
        // Only an existing member is removed; a non-member leaves the parent unchanged and nothing
        // is saved.
        if (g2.isGroupMember(((IPrincipal) g1).getUniqueID(), false)) { 
            g2.removeGroupMember(groupId);
            ((IPrincipalMaint) g2).save();
            ((IPrincipalMaint) g2).commit();
        }
	}finally {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
	}
}

/* (non-Javadoc)
 * @see com.sap.security.api.IGroupFactory#removeUserFromGroup(String, String)
 */
public void removeUserFromGroup(String uniqueIdOfUser, String uniqueIdOfGroup)
        throws UMException {
	try {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
	    // Both principals must exist; the user is loaded only to compare its unique ID with the
	    // group's members.
	    IUser user = UMFactory.getUserFactory().getUser(uniqueIdOfUser);
        IGroup group = UMFactory.getGroupFactory().getMutableGroup(uniqueIdOfGroup);
        if (group.isUserMember(((IPrincipal) user).getUniqueID(), false)) { 
          group.removeUserMember(uniqueIdOfUser);
          ((IPrincipalMaint) group).save();
          ((IPrincipalMaint) group).commit();
        }
	}finally {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
	}
}


/**
 * @see com.sap.security.api.IGroupFactory#getGroupSearchFilter()
 */
public IGroupSearchFilter getGroupSearchFilter() throws UMException {
	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
	     // A new, empty filter is returned on every call.
	     return new GroupSearchFilter();
	}finally {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
	}
}

/**
 *  @see com.sap.security.api.IGroupFactory#getGroupByUniqueName(String)
 */
public IGroup getGroupByUniqueName(String uniqueName) throws UMException {
	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
			if(uniqueName == null) {
            throw new NoSuchGroupException("unique name must not be null");
        }
		// Keys are upper-cased, so names differing only in case share one entry. A hit still goes
		// through getGroup, which may load the group.
		String uniqueID = (String)mUNCache.get(uniqueName.toUpperCase());
		if(uniqueID != null) return getGroup(uniqueID);
		
		SearchCriteria sc = new SearchCriteria("GRUP");
		
        // The comparison is case-insensitive, matching the upper-cased cache key.
        sc.addEqualsElement("com.sap.security.core.usermanagement", "uniquename", uniqueName, false);
        
        IPersistenceCollection result = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
		// No hit raises NoSuchGroupException; more than one hit raises DuplicateKeyException, and
		// nothing is cached in either case.
		if (result == null || result.size() == 0)
		{throw new NoSuchGroupException("Group \"" + uniqueName + "\" does not exist."); }
		else if (result.size() > 1)
		{throw new DuplicateKeyException("Group found, but unique name \"" + uniqueName + "\" is not unique!");}
		else
		{String id = (String)result.iterator().next();
		// Only an unambiguous name is cached, mapped to the one ID found.
		mUNCache.put(uniqueName.toUpperCase(), id);
		return getGroup(id);}
	}finally {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
	}
}
  
public void invalidateCacheEntryByUniqueName(String uniqueName) throws UMException{
	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
			// A cached name only drops the group's cache entry; the name mapping itself is kept.
			String uniqueID = (String)mUNCache.get(uniqueName.toUpperCase());
			
				if(uniqueID==null) {
					// On a name-cache miss the ID is looked up with a case-insensitive AND search
					// on the unique name.
					SearchCriteria sc = new SearchCriteria(false, "GRUP");
					sc.addEqualsElement("com.sap.security.core.usermanagement", "uniquename", uniqueName, false);
					IPersistenceCollection sr = null;
				
					try {
						sr=PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);				
					}
					catch (PersistenceException ex) {
						// Persistence failures of the lookup reach the caller as UMException.
						throw new UMException(ex);
					}
				
					if (sr != null) {
						int size = sr.size();
						// Zero or several hits drop the name mapping, and every group found is
						// removed from the group cache.
						if (size != 1) {
							mUNCache.invalidateLocally(uniqueName.toUpperCase());
							Iterator iter = sr.iterator();
							while (iter.hasNext()){
								uniqueID = (String) iter.next();
								mCache.invalidateLocally(uniqueID);
							}
						} else {
							// Exactly one hit drops that group's cache entry and records the name
							// mapping for later lookups.
							uniqueID=(String)sr.iterator().next();
							mCache.invalidateLocally(uniqueID);
							mUNCache.put(uniqueName.toUpperCase(), uniqueID);
						}
					}
			} else {
				       mCache.invalidateLocally(uniqueID);
			}
	}finally {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
	}
}

public void invalidateCacheEntry(String uniqueid) throws UMException{
	try {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (mTxSupport);
		// Removes only the group-cache entry; any unique-name mapping to this ID stays in the name
		// cache.
		mCache.invalidateLocally(uniqueid);
	}finally {
		if (mTxSupport) InternalUMFactory.setHookInRunningTransaction (false);
	}
}
}
