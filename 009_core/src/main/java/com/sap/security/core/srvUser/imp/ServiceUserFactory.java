package com.sap.security.core.srvUser.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.DuplicateKeyException;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserAccountFactory;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.NoSuchUserException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.srvUser.IServiceUserFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.codesecurity.permission.ProtectedCallPermission;
import com.sap.security.core.imp.AbstractPrincipal;
import com.sap.security.core.imp.ServiceUserWrapper;
import com.sap.security.core.imp.UserFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabagFactory;
import com.sap.security.core.persistence.datasource.IDataSourceMetaData;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;

import java.security.Permission;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

public class ServiceUserFactory implements IServiceUserFactory {

	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/srvUser/imp/ServiceUserFactory.java#3 $ from $DateTime: 2013/10/23 12:57:01 $ ($Change: 27338 $)";
	public static IUMTrace mTrace = null;

	/**
	 * classname to be used for SecurityManager calls
	 */

	public static final String SM_CLASSNAME = loadClass("com.sap.security.core.srvUser.imp.ServiceUserFactory").getName();

	/**
	 * method name to be used for SecurityManager calls
	 */

	public static final String SM_METH_GETSERVICEUSER = "getServiceUser";

	private static final String UNIQUE_IDS_CACHE_KEY = "UNIQUE_IDS_CACHE_KEY";

	private static final String UNIQUE_ACCOUNT_IDS_CACHE_KEY = "UNIQUE_ACCOUNT_IDS_CACHE_KEY";

	private IUserFactory mUserFactory;

	private IUserAccountFactory mUserAccountFactory;

	private static IPersistenceMap mMappingCaches = new PersistenceMap();

	private String[] mDataSources;

	private ICache mServiceUserIds;

	private boolean mTxSupport = false;

	public static AttributeList SERVICEUSER_DEFAULT_ATTRIBUTES = new AttributeList(false);
	static {
		SERVICEUSER_DEFAULT_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "uniquename", 1);
		SERVICEUSER_DEFAULT_ATTRIBUTES.addAttribute("$serviceUser$", "SERVICEUSER_ATTRIBUTE", 1);
	}
	/**
	 * get uniqueID for a service user in cache.
	 *
	 * @param uniqueName
	 * @param datasources datasources to be considered
	 * @return String uniqueID, null if mapping not found in cache.
	 */
	private static String getUniqueNameMapping(String uniqueName, String[] datasources) {
		// Returns null both when no cache exists yet for this datasource set and when the name is
		// not cached in it. Names are upper-cased with the English locale, so lookups ignore case
		// and stay the same whatever the default locale is.
		ICache cache = (ICache) mMappingCaches.get(calculateCacheKey(datasources));
		if (cache != null) {
			return (String) cache.get(uniqueName.toUpperCase(Locale.ENGLISH));
		} else {
			return null;
		}
	}

	/**
	 * Builds the mapping cache key from the given datasource ids.
	 *
	 * @param datasources datasources to be considered
	 * @return the cache key
	 */
	private static String calculateCacheKey(String[] datasources) {
		// The key is each id followed by "_", so {"A","B"} gives "A_B_" and {"B","A"} gives
		// "B_A_". The same set in a different order uses a separate cache. An empty array gives
		// "", and null gives a fixed key of its own.
		if (datasources != null) {
			StringBuffer cacheKey = new StringBuffer(20);
			int size = datasources.length;
			for (int i = 0; i < size; i++) {
				cacheKey.append(datasources[i]);
				cacheKey.append("_");
			}
			return cacheKey.toString();
		} else {
			return "ALL_DATASOURCES_";
		}
	}

	/**
	 * add service user to cache.
	 *
	 * @param uniqueName
	 * @param uniqueID
	 * @param datasources datasources to be considered
	 */
	private static void addUniqueNameMapping(String uniqueName, String uniqueID, String[] datasources) {
		String cacheKey = calculateCacheKey(datasources);
		ICache cache = (ICache) mMappingCaches.get(cacheKey);
		// A missing cache is created on first use. It holds entries for
		// ume.cache.user.default_caching_time seconds (3600 by default), and its initial size
		// comes from ume.cache.user.initial_cache_size (500 by default).
		if (cache == null) {
			IUMParameters props = UMFactory.getProperties();
			int maxLifeTime = props.getNumber("ume.cache.user.default_caching_time", 3600);
			int initialSize = props.getNumber("ume.cache.user.initial_cache_size", 500);
			cache = InternalUMFactory.getCache(4, initialSize, maxLifeTime, ServiceUserFactory.SM_CLASSNAME + "_mMappingCaches(" + cacheKey + ")");
		}

		// The key is upper-cased the same way as in getUniqueNameMapping, so that the two methods
		// find the same entry.
		cache.put(uniqueName.toUpperCase(Locale.ENGLISH), uniqueID);
		mMappingCaches.put(cacheKey, cache);
	}

	/**
	 * Invalidates complete cache.
	 *
	 */
	public static synchronized void invalidateCache() {
		if (mMappingCaches != null) {
			boolean error = true;
			// The pass over all caches is repeated until it completes without any exception. If
			// one cache keeps throwing, this loop never ends.
			while (error) {
				try {
					Iterator iter = mMappingCaches.values().iterator();
					while (iter.hasNext()) {
						ICache cache = (ICache) iter.next();
						cache.invalidate();
					}
					error = false;
				} catch (Exception e) {
					// mTrace is set only by the constructor, so reaching this before any instance
					// exists would throw a NullPointerException.
					if (mTrace.beInfo()) {
						mTrace.infoT("invalidateCache", e);
					}
					error = true;
				}
			}
		}
	}

	public static synchronized void invalidateUniqueNameMapping(String uniqueName) {
		boolean allDone = false;
		// Another thread may add caches through addUniqueNameMapping, which is not synchronized.
		// If that happens, the walk over the keys is started again from the beginning.
		while (!allDone) {
			try {
				Iterator keys = mMappingCaches.keySet().iterator();
				while (keys.hasNext()) {
					String cacheKey = (String) keys.next();
					ICache cache = (ICache) mMappingCaches.get(cacheKey);

					// The name is upper-cased so it matches the key that addUniqueNameMapping
					// stored.
					cache.invalidate(uniqueName.toUpperCase(Locale.ENGLISH));
				}
				allDone = true;
			} catch (ConcurrentModificationException cmex) {
				allDone = false;
				if (mTrace.beDebug()) {
					mTrace.debugT("invalidateUniqueNameMapping", cmex);
				}
			}
		}

	}

	public synchronized void initialize(Properties properties) throws UMException {

		// nothing to do here.

	}

	public void setTxSupport(boolean txSupport) {
		mTxSupport = txSupport;
	}

	public ServiceUserFactory() throws PersistenceException {
		mUserFactory = UMFactory.getUserFactory();
		mUserAccountFactory = UMFactory.getUserAccountFactory();
		mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
		// This cache holds only the two collections of service user ids and account ids. It keeps
		// them for 28800 seconds, which is eight hours.
		mServiceUserIds = InternalUMFactory.getCache(4, 2, 28800, ServiceUserFactory.SM_CLASSNAME + "_mServiceUserIds");
	}

	/**
	 * Returns the service user with the given unique name.
	 *
	 * @param uniqueName The unique name of the user required
	 * @return IUser object (access restricted)
	 */
	public IUser getServiceUser(String uniqueName) throws UMException {
		try {
			// When transactions are supported, the hook flag is switched on for the call and reset
			// to false in finally, even on failure. The flag is not restored to any earlier value.
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			return getServiceUser(uniqueName, true);
		} finally {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	/**
	 * Returns the service user with the given unique name.
	 * The caller needs the protected call permission for this method.

	 * @param uniqueName The unique name of the user required
	 * @param bCreateTicket not evaluated
	 * @return IUser an instance of the requested user
	 */
	public IUser getServiceUser(String uniqueName, boolean bCreateTicket) throws UMException {
		try {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			// The permission is checked on every lookup, before any cache or database access.
			// Without a security manager, no check is made.
			SecurityManager sm = UMFactory.getSecurityManager();
			if (sm != null) {
				Permission p = new ProtectedCallPermission(SM_CLASSNAME, SM_METH_GETSERVICEUSER);
				sm.checkPermission(p);
			}
			// checkForServiceUser throws NoSuchUserException itself, so this null branch is a
			// second guard.
			IUser user = checkForServiceUser(uniqueName);
			if (user == null) {
				throw new NoSuchUserException("Service user " + uniqueName + " does not exist.");
			}

			return user;
		} finally {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	/**
	 * Deletes a service user unconditionally!
	 * @param uniqueID  The id of the user in the UME database.
	 */
	public void deleteUser(String uniqueID) throws UMException {
		try {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			mUserFactory.deleteUser(uniqueID);
			// Both id collections are dropped so that the next isServiceUser or
			// isServiceUserAccount call searches the database again.
			mServiceUserIds.invalidate(UNIQUE_IDS_CACHE_KEY);
			mServiceUserIds.invalidate(UNIQUE_ACCOUNT_IDS_CACHE_KEY);
		} finally {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	/**
	 * Stores a new service user and its account in the database. The account is created without password.
	 * @param uniqueName The unique name of the user.
	 */
	public void createServiceUser(String uniqueName) throws UMException {
		final String methodName = "createServiceUser";

		try {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction(mTxSupport);

			// Both objects are built uncommitted and then committed together. The id caches are
			// invalidated only after the commit succeeds.
			IUserMaint newUser = createServiceUserNoCommit(uniqueName, false);
			IUserAccount newAccount = createServiceUserAccountNoCommit(uniqueName, false);
			mUserFactory.commitUser(newUser, newAccount);
			mServiceUserIds.invalidate(UNIQUE_IDS_CACHE_KEY);
			mServiceUserIds.invalidate(UNIQUE_ACCOUNT_IDS_CACHE_KEY);
			if (mTrace.beInfo()) {
				mTrace.infoT(methodName, "New user and account " + uniqueName + " created successfully.");
			}
		} finally {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	/**
	 * Creates a new service user in the database datasources without committing it.
	 *
	 * @param uniqueName the unique name of the user
	 * @param invalidateCache whether the cached service user ids are invalidated
	 * @return the uncommitted user
	 * @throws UMException
	 */
	public IUserMaint createServiceUserNoCommit(String uniqueName, boolean invalidateCache) throws UMException {
		final String methodName = "createServiceUserNoCommit";
		if (mTrace.beInfo()) {
			mTrace.infoT(methodName, "Trying to create service user " + uniqueName);
		}
		IUserMaint newUser = mUserFactory.newUser(uniqueName);
		// This marker value is what attributeCheck and the id searches look for.
		String[] value = { "IS_SERVICEUSER" };
		((IPrincipalMaint) newUser).setAttribute("$serviceUser$", "SERVICEUSER_ATTRIBUTE", value);
		String[] datasources = getDatabaseRepositories();
		((IInternalPrincipalDatabag) ((AbstractPrincipal) newUser).getPrincipalDatabag()).setDataSourcesToCreate(datasources);
		// Only the user id cache is affected here. Callers that commit the user themselves should
		// pass true, or the cached ids may stay stale for up to eight hours.
		if (invalidateCache) mServiceUserIds.invalidate(UNIQUE_IDS_CACHE_KEY);
		if (mTrace.beInfo()) {
			mTrace.infoT(methodName, "Successfully created service user "+uniqueName);
		}

		return newUser;
	}

	/**
	 * Creates a new service user account in the database datasources without committing it.
	 *
	 * @param uniqueName the unique name of the account
	 * @param invalidateCache whether the cached service user account ids are invalidated
	 * @return the uncommitted user account
	 * @throws UMException
	 */
	public IUserAccount createServiceUserAccountNoCommit(String uniqueName, boolean invalidateCache) throws UMException {
		final String methodName = "createServiceUserAccountNoCommit";
		if (mTrace.beInfo()) {
			mTrace.infoT(methodName, "Trying to create service user account " + uniqueName);
		}
		// The account gets a null password.
		IUserAccount newAccount = mUserAccountFactory.newUserAccount(uniqueName, null);
		String[] value = { "IS_SERVICEUSER" };
		((IPrincipalMaint) newAccount).setAttribute("$serviceUser$", "SERVICEUSER_ATTRIBUTE", value);
		String[] datasources = getDatabaseRepositories();
		((IInternalPrincipalDatabag) ((AbstractPrincipal) newAccount).getPrincipalDatabag()).setDataSourcesToCreate(datasources);
		// Only the account id cache is affected here.
		if (invalidateCache) mServiceUserIds.invalidate(UNIQUE_ACCOUNT_IDS_CACHE_KEY);
		if (mTrace.beInfo()) {
			mTrace.infoT(methodName, "Successfully created service user account " + uniqueName);
		}

		return newAccount;
	}

	public boolean isServiceUser(IUser user) throws UMException {
		try {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			boolean isServiceUser = false;
			// A null user is reported as not being a service user.
			if (user != null) {
				isServiceUser = attributeCheck(user);
			}
			return isServiceUser;
		} finally {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction(false);
		}

	}

	public boolean isServiceUserAccount(String uniqueIdOfUserAccount) throws UMException {
		try {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			// Membership is checked against a cached collection of all service user account ids.
			// It is reloaded only when the cache entry is missing or has expired. A null search
			// result is not cached and gives false.
			IPersistenceCollection p = (IPersistenceCollection) mServiceUserIds.get(UNIQUE_ACCOUNT_IDS_CACHE_KEY);
			if (p == null) {
				p = getAllServiceUserAccountIDs();
				if (p != null) {
					mServiceUserIds.put(UNIQUE_ACCOUNT_IDS_CACHE_KEY, p);
					return p.contains(uniqueIdOfUserAccount);
				} else {
					return false;
				}
			} else {
				return p.contains(uniqueIdOfUserAccount);
			}
		} finally {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	public boolean isServiceUser(String uniqueIdOfUser) throws UMException {
		try {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			// Works the same way as isServiceUserAccount, but for user ids.
			IPersistenceCollection p = (IPersistenceCollection) mServiceUserIds.get(UNIQUE_IDS_CACHE_KEY);
			if (p == null) {
				p = getAllServiceUserIDs();
				if (p != null) {
					mServiceUserIds.put(UNIQUE_IDS_CACHE_KEY, p);
					return p.contains(uniqueIdOfUser);
				} else {
					return false;
				}
			} else {
				return p.contains(uniqueIdOfUser);
			}
		} finally {
			if (mTxSupport) InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	/**
	 * @param uniqueIdOfUser the unique id of the user
	 * @return the wrapped service user
	 * @throws UMException
	 */
	private IUser checkForServiceUserId(String uniqueIdOfUser) throws UMException {
		return checkForServiceUserId(uniqueIdOfUser, true);
	}

	/**
	 * @param uniqueIdOfUser the unique id of the user
	 * @param wrapUser whether the user is returned wrapped in a ServiceUserWrapper
	 * @return the service user
	 * @throws UMException
	 */
	private IUser checkForServiceUserId(String uniqueIdOfUser, boolean wrapUser) throws UMException {
		// Only the unique name and the service user marker are read, and the user is read-only.
		IUser serviceUser = ((UserFactory) mUserFactory).getReadonlyUser(uniqueIdOfUser, SERVICEUSER_DEFAULT_ATTRIBUTES);
		// A user that exists but lacks the marker is reported as not existing.
		boolean found = attributeCheck(serviceUser);
		if (!found) {
			throw new NoSuchUserException("Service user " + uniqueIdOfUser + " does not exist.");
		}
		if (wrapUser) {
			// When wrapping is requested, the user is wrapped together with the same restricted
			// attribute list.
			return new ServiceUserWrapper(serviceUser, SERVICEUSER_DEFAULT_ATTRIBUTES);
		} else {
			return serviceUser;
		}
	}

	/**
	 * @param serviceUser the principal to check
	 * @return true if the principal carries the service user attribute
	 */
	public static boolean attributeCheck(IPrincipal serviceUser) {
		boolean found = false;
		// A null attribute gives false. Any one of the values equal to the marker is enough. A
		// null element in the array would throw.
		String[] values = serviceUser.getAttribute("$serviceUser$", "SERVICEUSER_ATTRIBUTE");
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals("IS_SERVICEUSER")) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	private String[] getDatabaseRepositories() throws UMException {
		// Computed once per instance and then reused, so datasources added later are not seen. If
		// no global database datasource exists, this is an empty array.
		if (mDataSources == null) {
			IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();
			IDataSourceMetaData[] dsmd = mFactory.getDataSourceMetaData();

			// we only consider DB datasources
			IPersistenceCollection dataSourcesToSearch = new PersistenceCollection();
			int size = dsmd.length;
			for (int i = 0; i < size; i++) {
				// Only global datasources backed by the database persistence class count.
				if ("com.sap.security.core.persistence.datasource.imp.DataBasePersistence".equals(dsmd[i].getClassName()) && dsmd[i].isGlobal()) {
					dataSourcesToSearch.add(dsmd[i].getDataSourceID());
				}
			}
			size = dataSourcesToSearch.size();
			mDataSources = (String[]) dataSourcesToSearch.toArray(new String[size]);
		}

		return mDataSources;

	}

	private IPersistenceCollection getAllServiceUserAccountIDs() throws UMException {
		SearchCriteria sc = new SearchCriteria("UACC");
		sc.addEqualsElement("$serviceUser$", "SERVICEUSER_ATTRIBUTE", "IS_SERVICEUSER", true);
		String[] dataSources = getDatabaseRepositories();
		// With no database datasources, no datasource restriction is set on the search.
		if (dataSources.length != 0) {
			sc.setDataSourcesToSearch(dataSources);
		}
		IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();
		IPersistenceCollection p = mFactory.searchPrincipalDatabags(sc);
		return p;
	}

	private IPersistenceCollection getAllServiceUserIDs() throws UMException {
		SearchCriteria sc = new SearchCriteria("USER");
		sc.addEqualsElement("$serviceUser$", "SERVICEUSER_ATTRIBUTE", "IS_SERVICEUSER", true);
		String[] dataSources = getDatabaseRepositories();
		if (dataSources.length != 0) {
			sc.setDataSourcesToSearch(dataSources);
		}
		IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();
		IPersistenceCollection p = mFactory.searchPrincipalDatabags(sc);

		return p;
	}

	/**
	 * Looks up the user whose unique name is uniqueNameOfUser and checks that it is
	 * a service user.
	 *
	 * @param uniqueNameOfUser the unique name of the user
	 * @return the wrapped service user
	 */
	private IUser checkForServiceUser(String uniqueNameOfUser) throws UMException {
		IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();
		String[] dataSources = getDatabaseRepositories();
		// A cached mapping skips the name search, but the user is still read again and checked
		// below.
		String uniqueID = getUniqueNameMapping(uniqueNameOfUser, dataSources);
		IUser daUser = null;
		/*
		 * if mapping is not found in cache, search for user.
		 */
		if (uniqueID == null) {
			SearchCriteria sc = new SearchCriteria("USER");
			sc.addEqualsElement("com.sap.security.core.usermanagement", "uniquename", uniqueNameOfUser, true);

			if (dataSources.length != 0) {
				sc.setDataSourcesToSearch(dataSources);
			}
			IPersistenceCollection searchResult = mFactory.searchPrincipalDatabags(sc);

			// Zero hits gives NoSuchUserException, and more than one hit gives
			// DuplicateKeyException.
			if (searchResult == null || searchResult.size() == 0) {
				throw new NoSuchUserException("Service user " + uniqueNameOfUser + " does not exist.");
			} else if (searchResult.size() > 1) {
				throw new DuplicateKeyException("Unique name of service user " + uniqueNameOfUser + " is not unique.");
			}
			uniqueID = (String) searchResult.iterator().next();
			daUser = checkForServiceUserId(uniqueID);
			// checkForServiceUserId already throws if the marker is missing, so this check does
			// not fail for a wrapper built from that user.
			if (!attributeCheck(daUser)) {
				throw new UMException("User " + uniqueNameOfUser + " is not a service user.");
			}
			// The mapping is cached only after the user is confirmed to be a service user, so
			// names that fail the check are looked up again each time.
			addUniqueNameMapping(uniqueNameOfUser, uniqueID, dataSources);
		} else {
			daUser = checkForServiceUserId(uniqueID);
		}
		return daUser;
	}
	
	static Class loadClass(String className) {
	    try {
	        return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	        // A class that cannot be found is turned into an Error, so the static initializer of
	        // SM_CLASSNAME fails instead of leaving it null.
	        throw new NoClassDefFoundError(e.getMessage());
	    }
	}

}
