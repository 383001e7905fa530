package com.sap.security.core.acl.imp.wcm.jdbc;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclException;
import com.sap.security.core.acl.imp.wcm.AclExistsException;
import com.sap.security.core.acl.imp.wcm.AclLoadClassException;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.acl.imp.wcm.IAcl;
import com.sap.security.core.acl.imp.wcm.IAclEntry;
import com.sap.security.core.acl.imp.wcm.IAclManager;
import com.sap.security.core.acl.imp.wcm.IAclPermission;
import com.sap.security.core.acl.imp.wcm.IAclPermissionList;
import com.sap.security.core.acl.imp.wcm.IObjectType;
import com.sap.security.core.acl.imp.wcm.IObjectTypeList;
import com.sap.security.core.acl.imp.wcm.InvalidClassException;
import com.sap.security.core.acl.imp.wcm.InvalidConfigException;
import com.sap.security.core.acl.imp.wcm.NotAuthorizedException;
import com.sap.security.core.acl.imp.wcm.PermissionExistsException;
import com.sap.security.core.acl.imp.wcm.PermissionUsedException;
import com.sap.security.core.acl.imp.wcm.PredefinedPermissionException;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;

import java.util.List;

/**
 * This class implements the IAclManager interface for the WCM. 
 */
final public class JDBCAclManager implements IAclManager {
    
    // module members
    
	/**
	 * application specific config property, specifying the connection pool id they enter the DAL server with
	 * if this id is null, use the default connection pool of the DAL server
	 */
	private final static String CFG_POOL_KEY = "ume.db.connection_pool_type";

	/**
	 * application specific config property, specifying the cache id, which is used, if a cache is used on this install
	 * (local, distributed, no cache)
	 */
	private final static String CFG_ACL_CACHE_KEY = "ume.acl.cacheid";

	/**
	 * application specific config property, specifying the cache id, which is used, if a permission cache is used
	 * (local, distributed, no cache)
	 */
	private final static String CFG_PERMISSION_CACHE_KEY = "ume.acl.permission_cacheid";
	
    // private members
	
	/**
	 * module version info
	 */
	public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/acl/imp/wcm/jdbc/JDBCAclManager.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";

    /**
     * The trace is keyed by VERSIONSTRING, so trace output of this class is grouped under that
     * string.
     */
    private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
        
    /**
     * empty ACL for caching
     */
    public static final JDBCEmptyAcl emptyAcl = new JDBCEmptyAcl();
    
    /**
     * database connection
     */
    private final JDBCDatabaseConnectionUncached m_databaseConnection;
    
    /**
     * applicationID
     */
    private final String m_applicationID;

    /**
     * managerID
     */
    private final String m_managerID;

    /**
     * cache for acls
     */
    private ICache m_aclCache = null;
    
    /**
     * cache for oids of permissions
     */
    private ICache m_permissionCache = null;

    /**
     * config parameters
     */
    private static int m_aclCacheSize;
    /**
     * These settings are static but assigned in every constructor, so the last manager built sets
     * them for all. createCaches reads them, so they must be set before it runs.
     */
    private static int m_aclCacheLifeTime;   
    private static int m_aclPermCacheSize;
    private static int m_aclPermCacheLifeTime;   
    private static boolean m_validateCachedAcls;

    /**
     * Constructs an ACL manager with the supplied parameters.
     *  
     * @param applicationID The application ID.
     * @param managerID The manager ID.
     * @throws AclException
     * @throws AclLoadClassException
     * @throws AclPersistenceException
     * @throws InvalidConfigException
     */
    public JDBCAclManager(String applicationID, String managerID)
        throws AclException, AclLoadClassException, AclPersistenceException, InvalidConfigException {
            
        // trace: enter constructor
        final String mn = "Constructor";
        // Both IDs are required; if either is null, an IllegalArgumentException with no message is
        // traced and thrown.
        if ( applicationID != null && managerID != null ) {
            
            if (trace.bePath())
                trace.entering(mn, new Object[] {applicationID, managerID});
            
            // These are assigned first, so getAclManagerId() in the trace calls below already
            // shows the real IDs.
            m_applicationID = applicationID;
            m_managerID = managerID;

            // connection pool type
            String poolID = null;
            String aclCacheID = null;
            String permissionCacheID = null;
               
            // get parameters
            try {
                if (trace.beDebug())
                    trace.debugT(mn, getAclManagerId()+"Getting configuration");
                
                IUMParameters props = UMFactory.getProperties();
               
                // get connection pool type for connection
                poolID = props.get(CFG_POOL_KEY);
                // get cache id's
                aclCacheID = props.get(CFG_ACL_CACHE_KEY, "ume.cache.acl");
                // If a key is not set, a default cache ID is used, so both caches are created
                // unless the configuration returns null for them.
                permissionCacheID = props.get(CFG_PERMISSION_CACHE_KEY, "ume.cache.acl.permissions");
                // get cache settings
                m_aclCacheSize = props.getNumber("ume.cache.acl.initial_cache_size", 10000);
                // Lifetimes are handed unchanged to InternalUMFactory.getCache as the default
                // caching time.
                m_aclCacheLifeTime = props.getNumber("ume.cache.acl.default_caching_time", 1800);
                m_aclPermCacheSize = props.getNumber("ume.cache.acl.permissions.initial_cache_size", 100);
                m_aclPermCacheLifeTime = props.getNumber("ume.cache.acl.permissions.default_caching_time", 3600);
                // get value of validate cached acls parameter
                m_validateCachedAcls = props.getBoolean("ume.acl.validate_cached_acls", false);
                
            } catch (Exception e) {
                // Any failure while reading properties is rethrown as InvalidConfigException
                // carrying only e.toString(), and the manager is not built.
                InvalidConfigException ice = new InvalidConfigException(e.toString());
                trace.infoT(mn, getAclManagerId()+ice.toString(), e);
                throw ice;
            }
    
            // initialize 2 cache     
            createCaches(aclCacheID, permissionCacheID);
          
            // The permission cache is handed to the database connection, so createCaches must run
            // before this line; otherwise the connection would get null.
            m_databaseConnection = JDBCDatabaseConnectionManager.getDatabaseConnection(applicationID, managerID, poolID, m_permissionCache);
            
            if (trace.beDebug())
                trace.debugT(mn, "Created Acl Manager");
                
            if (trace.bePath())
                trace.exiting(mn);
                
        } else {
            IllegalArgumentException iae = new IllegalArgumentException();
            trace.infoT(mn, iae);
            throw iae;
        }
    } // constructor

    /**
     * This method returns the ACL with the corresponding aclID in the local cache or by database call.
     * @param aclID ID of ACL.
     * @return ACL with the corresponding aclID. If there was no ACL with this aclID, it returns null.
     */
    public synchronized IAcl getAcl(String aclID) throws AclPersistenceException {
    	// trace: enter method
		final String mn = "getAcl(String aclID)";
		
		// A null ID is rejected with an IllegalArgumentException before any cache or database
		// access.
		if (aclID == null) {
		    IllegalArgumentException iae = new IllegalArgumentException();
		    trace.infoT(mn, getAclManagerId(), iae);
		    throw iae;
		}
        
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"aclID "+aclID);

		// look into cache
		JDBCAcl cachedAcl = getValidAclCache(aclID);
		
		// A hit can be a real ACL or the emptyAcl marker for an ID that the database did not know.
		if (cachedAcl != null) {
		    if(cachedAcl instanceof JDBCEmptyAcl) {
            	if (trace.beDebug())
            		trace.debugT(mn, "Cached ACL is an JDBCEmptyAcl, id: " + aclID);
            
		    	// The marker stands for an ACL that does not exist, so callers get null, as from
		    	// the database.
		    	return null;
		    } else {
		        if (trace.beDebug())
        			trace.debugT(mn, "ACL is in cache, returning cached ACL, id: " + aclID);

                return cachedAcl;
		    }
		} else {
			if (trace.beDebug()) {
				trace.debugT(mn, "ACL is not in cache, getting ACL from DB, caching ACL and returning it, id: " + aclID);
			}

			// The database result is cached, including a null result as the marker. Because this
			// method is synchronized, the cache lookup and the cache fill happen as one step.
			return cacheAddAcl(aclID, m_databaseConnection.getAcl(aclID));
		}
	} // getAcl(String aclID)
    
    
/**
 * This method returns the ACL with the corresponding aclID in the local cache or by database call.
 * @param aclIDs IDs of ACLs.
 * @return ACL with the corresponding aclID. 
 */
public synchronized IAcl[] getAcls(String[] aclIDs) throws AclPersistenceException {
	// trace: enter method
	final String mn = "getAcls(String[] aclIDs)";
    
	if (aclIDs == null) {
		IllegalArgumentException iae = new IllegalArgumentException();
		trace.infoT(mn, getAclManagerId(), iae);
		throw iae;
	}
	
	if (trace.beDebug())
		trace.debugT(mn, getAclManagerId()+ "aclIDs-length " + aclIDs.length);

	// An empty input returns at once, without touching the cache or the database.
	if (aclIDs.length == 0) {
		if (trace.beDebug())
			trace.debugT(mn, "Returning empty JDBCAcl array");
		
		return new JDBCAcl [0];
	}
	
	// result array
	JDBCAcl[] result = new JDBCAcl [aclIDs.length];

	// look into cache
	int missing = getValidAclCache(aclIDs, result);

	// The count comes from getValidAclCache after stale entries have been removed.
	int numMissing = missing;

	if (numMissing > 0) {
		if (trace.beDebug())
			trace.debugT(mn, "Get array with acls that are not cached");
		
		int idx = 0;
		// The number of null slots in result equals numMissing, because getValidAclCache nulls
		// exactly the slots it did not count as hits.
		String[] missingIDs = new String [ numMissing ];
		for (int i = 0; i < result.length; i++) {
			if (result[i] == null) {
				// Missing IDs are collected in ascending slot order; the fill loop below relies on
				// the same order.
				missingIDs[idx] = aclIDs[i];
				idx++;
			}
		}

		if (trace.beDebug())
			trace.debugT(mn, "Get acls from db");
		
		// The fill loop pairs dbAcls[idx] with missingIDs[idx], so this array is read in the same
		// order as missingIDs.
		JDBCAcl[] dbAcls = m_databaseConnection.getAcls(missingIDs);

		if (trace.beDebug())
			trace.debugT(mn, "Write acls to the cache and to the result array");

		// fill result array and write them to the cache
		idx = 0;
		for (int i = 0; i < result.length; i++) {
			if (result[i] == null) {
				// A null from the database is cached as emptyAcl, so later lookups of an unknown
				// ID skip the database.
				result[i] = cacheAddAcl(missingIDs[idx], dbAcls[idx]);
				idx++;	
			} else if( result[i] instanceof JDBCEmptyAcl ) {
				result[i] = null;
			}
		}
	} else {
		// all ACLs came from the cache; cached empty ACLs stand for non-existing ones
		for (int i = 0; i < result.length; i++) {
			// Even when every ID was a hit, markers still have to be turned into null.
			if (result[i] instanceof JDBCEmptyAcl) {
				result[i] = null;
			}
		}
	}

	if (trace.beDebug())
		trace.debugT(mn, "Returning result");
    
	return result;
}

  /* 
   * (non-Javadoc)
   * @see com.sap.security.core.acl.imp.wcm.IAclManager#getSupportedObjectTypes()
   */
	public IObjectTypeList getSupportedObjectTypes() {
		// trace: enter method
		final String mn = "getSupportedObjectTypes()";
    
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+ "Returning supported object types");
		
		return m_databaseConnection.getSupportedObjectTypes();
	} // getSupportedObjectTypes()

  /* 
   * (non-Javadoc)
   * @see com.sap.security.core.acl.imp.wcm.IAclManager#getSupportedPermissions(com.sap.security.core.acl.imp.wcm.IObjectType)
   */
	public IAclPermissionList getSupportedPermissions(IObjectType objectType)
		throws AclPersistenceException {
		
		// trace: enter method
		final String mn = "getSupportedPermissions(IObjectType objectType)";
    
		if (objectType == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"Returning supported permissions for objectType "+objectType.getName());
		
		return m_databaseConnection.getSupportedPermissions(objectType);
	} // getSupportedPermissions(IObjectType objectType)
  
  /* 
   * (non-Javadoc)
   * @see com.sap.security.core.acl.imp.wcm.IAclManager#getPermission(java.lang.String)
   */
	public IAclPermission getPermission(String name)
		throws AclPersistenceException {
		
		// trace: enter method
		final String mn = "getPermission(String name)";
    
		if (name == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"Returning permission "+name);
		
		return m_databaseConnection.getPermission(name);
	} // getPermission(String name)	

  /* 
   * (non-Javadoc)
   * @see com.sap.security.core.acl.imp.wcm.IAclManager#isPermissionUsedInAcl(com.sap.security.core.acl.imp.wcm.IAclPermission)
   */
	public boolean isPermissionUsedInAcl(IAclPermission permission)
		throws AclPersistenceException {
		
		// trace: enter method
		final String mn = "isPermissionUsedInAcl(IAclPermission permission)";
    
		if (permission == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"Returning if permission is used: "+permission.getName());
		
		return m_databaseConnection.isPermissionUsedInAcl(permission);
		
	} // isPermissionUsedInAcl(IAclPermission permission)
  
  /* 
   * (non-Javadoc)
   * @see com.sap.security.core.acl.imp.wcm.IAclManager#getAffectedAclIDs(com.sap.security.core.acl.imp.wcm.IAclPermission)
   */
	public List getAffectedAclIDs(IAclPermission permission)
		throws AclPersistenceException {
		
		// trace: enter method
		final String mn = "getAffectedAclIDs(IAclPermission permission)";
    
		if (permission == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"permission "+permission.getName());
		
		return m_databaseConnection.getAffectedAclIDs(permission);
	} // getAffectedAclIDs(IAclPermission permission)

  /* 
   * (non-Javadoc)
   * @see com.sap.security.core.acl.imp.wcm.IAclManager#isReadOnly()
   */
	public boolean isReadOnly() {
		// trace: enter method
		final String mn = "isReadOnly()";
    
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"Returning false");
		
		// This manager always allows changes.
		return false;
	} // isReadOnly()

  /* 
   * (non-Javadoc)
   * @see com.sap.security.core.acl.imp.wcm.IAclManager#createAclEntry(com.sap.security.api.IPrincipal, boolean, com.sap.security.core.acl.imp.wcm.IAclPermission, int, boolean)
   */
	public IAclEntry createAclEntry(
		IPrincipal principal,
		boolean negative,
		IAclPermission permission,
		int sortIndex,
		boolean propagate)
		throws AclPersistenceException, InvalidClassException {
		// trace: enter method
		final String mn = "createAclEntry(IPrincipal principal, boolean negative, IAclPermission permission, int sortIndex, boolean propagate)";
    
		if (principal == null || permission == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"principal "+principal.getUniqueID()+", negative "+negative+", permission "+permission.getName()+", sortIndex "+sortIndex+", propagate "+propagate);
		
		// Only permissions built by this manager's database layer (JDBCPermission) can be put into
		// an entry.
		if (! (permission instanceof JDBCPermission) ) {
			InvalidClassException ice = new InvalidClassException();
			trace.infoT(mn, getAclManagerId(), ice);
			throw ice;
		}
		
		if (trace.beDebug())
			trace.debugT(mn, "Returning new JDBCAclEntry");
		
		// return AclEntry
		return new JDBCAclEntry(m_databaseConnection, principal, negative, permission, sortIndex, propagate);
	} // createAclEntry(IPrincipal principal, boolean negative, IAclPermission permission, int sortIndex, boolean propagate)

  /* 
   * (non-Javadoc)
   * @see com.sap.security.core.acl.imp.wcm.IAclManager#createAcl(com.sap.security.api.IPrincipal, java.lang.String, com.sap.security.core.acl.imp.wcm.IObjectType)
   */
	public synchronized IAcl createAcl(IPrincipal owner, String aclID, IObjectType objectType)
		throws AclPersistenceException, AclExistsException {
		
		// trace: enter method
		final String mn = "createAcl(IPrincipal owner, String aclID, IObjectType objectType)";
    
		if (owner == null || aclID == null || objectType == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"owner "+owner.getUniqueID()+", aclID "+aclID+", objectType "+objectType.getName());
		
		// return new Acl or exception, if Acl exists
		return cacheAddAcl(aclID, m_databaseConnection.createAcl(owner, aclID, objectType) );
	} // createAcl(IPrincipal owner, String aclID, IObjectType objectType)
  
	/*
	 * (non-Javadoc)
	 * @see com.sap.security.core.acl.imp.wcm.IAclManager#checkPermissions(com.sap.security.core.acl.imp.wcm.IAcl[], com.sap.security.api.IPrincipal, com.sap.security.core.acl.imp.wcm.IAclPermission[])
	 */
	public boolean[] checkPermissions(IAcl[] acls, IPrincipal principal, IAclPermission[] permissions)
		throws AclPersistenceException {
		// trace: enter method
		final String mn = "checkPermissions(IAcl[] acls, IPrincipal principal, IAclPermission[] permissions)";
    
		if (acls == null || principal == null || permissions == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"acls-length "+acls.length+", principal "+principal.getUniqueID()+", permissions-length "+permissions.length);

		// Empty input gives an empty array, even before the principal type is checked.
		if (acls.length == 0) {
			 if (trace.beDebug())
			 	 trace.debugT(mn, "Returning empty array");
		     	 
			 return new boolean [0];
		}
		
		// result array
		boolean[] result = new boolean [acls.length];

		// return empty if principal not instance of iUser
		if (!(principal instanceof IUser)) {
			// Principals that are not IUser are denied every ACL, and the all-false array is
			// returned.
			if (trace.beDebug())
				trace.debugT(mn, "Returning result, Principal not instance of IUser");
				
			return result;
		}
					
		// if permission array is empty, all granted
		if (permissions.length == 0) {
			// An empty permission set counts as granted on every ACL, but only for IUser
			// principals, because the IUser check runs first.
			for (int i = 0; i < result.length; i++) {
				result[i] = true;
			}
			if (trace.beDebug())
				trace.debugT(mn, "Returning result");
			
			return result;
		}
		
		for (int i = 0; i < acls.length; i++) {
			// Every element must be a JDBCAcl, or a ClassCastException is thrown. Each ACL decides
			// for the full set of permissions.
			result[i] = ((JDBCAcl) acls[i]).checkPermissions(principal, permissions);		
		}
		
		if (trace.beDebug())
			trace.debugT(mn, "Returning result");
		
		return result;
	} // checkPermissions(IAcl[] acls, IPrincipal principal, IAclPermission[] permissions)

	/*
	 * (non-Javadoc)
	 * @see com.sap.security.core.acl.imp.wcm.IAclManager#removeAcl(com.sap.security.api.IPrincipal, java.lang.String)
	 */
	public boolean removeAcl(IPrincipal caller, String aclID) throws AclPersistenceException, NotAuthorizedException  {
		// trace: enter method
		final String mn = "removeAcl(IPrincipal caller, String aclID)";
    
		if (caller == null || aclID == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}

		// getAcl returns null both for unknown IDs and for cached markers, so removing a
		// non-existing ACL returns false without an authorization check.
		IAcl acl = getAcl(aclID);
		
		if (acl == null) {
			if (trace.beDebug())
				trace.debugT(mn, getAclManagerId()+"ACL is null, return false");

			return false;
		}
		
		try {
			if (trace.beDebug())
				trace.debugT(mn, getAclManagerId()+"Try to remove Acl "+aclID);

			// An InvalidClassException from the overload is mapped to false instead of being
			// passed on.
			return (removeAcl(caller, acl));
		} catch (InvalidClassException e) {
			if (trace.beDebug())
				trace.debugT(mn, "ACL was an JDBCEmptyACL, returning false" , e);
		    return false;
		}	
	} // removeAcl(IPrincipal caller, String aclID)

	/**
	 * Removes the Acl if the caller is authorized and returns true. 
	 * If the caller ist not authorized an NotAuthorizedException is thrown, 
	 * if the Acl could not be removed, false is returned.
	 * @param caller The calling principal. Must either be the owner of the ACL or have authorizations for the object type.
	 * @param acl ACL to delete.
	 * @return True, if the ACL has been deleted, otherwise false.
	 * @exception AclPersistenceException If a persistence error occured
	 * @exception InvalidClassException Is thrown, if the given object is not an instance of the correct acl class for this manager implementation
	 * @exception NotAuthorizedException If the calling user is not authorized to delete the Acl
	 */
	public synchronized boolean removeAcl(IPrincipal caller, IAcl acl) throws AclPersistenceException, InvalidClassException, NotAuthorizedException {
		// trace: enter method
		final String mn = "removeAcl(IPrincipal caller, IAcl acl)";
    
		if (caller == null || acl == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		
		// Only this manager's JDBCAcl objects are accepted, because the ID is read through that
		// class.
		if (! (acl instanceof JDBCAcl)) {
			InvalidClassException ice = new InvalidClassException();
			trace.infoT(mn, getAclManagerId(), ice);
			throw ice;
		}
		
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"caller "+caller.getUniqueID()+", acl "+ ((JDBCAcl)acl).getID());

		// Authorization is checked before anything is deleted; an unauthorized caller gets
		// NotAuthorizedException and the database is not touched.
		if (!acl.isAuthorized(caller)) {
			NotAuthorizedException nae = new NotAuthorizedException();
			trace.infoT(mn, getAclManagerId(), nae);
			throw nae;
		}
		
		// The cache entry is removed only after the database delete succeeds; when it returns
		// false, the cached ACL stays.
		if (!m_databaseConnection.removeAcl(((JDBCAcl)acl).getID()) ) {
			if (trace.beDebug())
				trace.debugT(mn, "ACL could not be removed");

			return false;
		}
			
		// delete ACL from cache
		cacheRemoveAcl(((JDBCAcl)acl).getID());
		
		if (trace.beDebug())
			trace.debugT(mn, "ACL removed and deleted from cache");

		// return true, if successful
		return true;
	} // removeAcl(IPrincipal caller, IAcl acl)

	/*
	 * (non-Javadoc)
	 * @see com.sap.security.core.acl.imp.wcm.IAclManager#deletePrincipal(java.lang.String)
	 */
	public synchronized void deletePrincipal(String principalID) throws AclPersistenceException {
		// trace: enter method
		final String mn = "deletePrincipal(String principalID)";
    
		if (principalID == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		
		// The cache is cleared after the database call on every normal return, so cached ACLs do
		// not keep entries for the deleted principal.
		m_databaseConnection.deletePrincipal(principalID);		
		
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"Deleting principal "+principalID+", but not Clearing cache due to performance issues; Principal itself should not be used any more");				

		// Clear cache in order to keep cache data consistent.
		cacheClearAcls();
	} // deletePrincipal(String principalID)
   
	/*
	 * (non-Javadoc)
	 * @see com.sap.security.core.acl.imp.wcm.IAclManager#updatePrincipal(java.lang.String, int)
	 */
	public synchronized void updatePrincipal(String principalID, int principalType) throws AclPersistenceException {
		// trace: enter method
		final String mn = "updatePrincipal(String principalID, int principalType)";
    
		// Only principalID is checked; principalType is traced only.
		if (principalID == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"principalID "+principalID+", principalType "+principalType);
		
		// This method updates only the ACL entry and has no effect on the ACL. 
		// But the acl is cached, and if the JDBCAclEntries are stored in the cache, 
		// then the cache must be cleaned, that updated ACL entries are required.
		if (trace.beDebug())
			trace.debugT(mn, "Clearing cache");
		
		// clear cache
		cacheClearAcls();
	} // updatePrincipal(String principalID, int principalType)
   
	/*
	 * (non-Javadoc)
	 * @see com.sap.security.core.acl.imp.wcm.IAclManager#addSupportedPermission(com.sap.security.core.acl.imp.wcm.IObjectType, com.sap.security.core.acl.imp.wcm.IAclPermission)
	 */
	public boolean addSupportedPermission(IObjectType objectType, IAclPermission permission)
		throws AclPersistenceException, PredefinedPermissionException {
		// trace: enter method
		final String mn = "addSupportedPermission(IObjectType objectType, IAclPermission permission)";
    
		if (objectType == null || permission == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"objectType "+objectType.getName()+", permission "+permission.getName());
			
		return m_databaseConnection.addSupportedPermission(objectType, permission);
	} // addSupportedPermission(IObjectType objectType, IAclPermission permission)

	/*
	 * (non-Javadoc)
	 * @see com.sap.security.core.acl.imp.wcm.IAclManager#removeSupportedPermission(com.sap.security.core.acl.imp.wcm.IObjectType, com.sap.security.core.acl.imp.wcm.IAclPermission)
	 */
	public boolean removeSupportedPermission(
		IObjectType objectType,
		IAclPermission permission)
		throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException {
		// trace: enter method
		final String mn = "removeSupportedPermission(IObjectType objectType, IAclPermission permission)";
    
		if (objectType == null || permission == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"objectType "+objectType.getName()+", permission "+permission.getName());

		return m_databaseConnection.removeSupportedPermission(objectType, permission);
	} // removeSupportedPermission(IObjectType objectType, IAclPermission permission)

	/*
	 * (non-Javadoc)
	 * @see com.sap.security.core.acl.imp.wcm.IAclManager#createPermission(java.lang.String)
	 */
	public IAclPermission createPermission(String name)
		throws AclPersistenceException, PermissionExistsException {
		// trace: enter method
		final String mn = "createPermission(String name)";
    
		if (name == null ) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"name "+name);
		
		return m_databaseConnection.createPermission(name);
	} // createPermission(String name)

	/*
	 * (non-Javadoc)
	 * @see com.sap.security.core.acl.imp.wcm.IAclManager#createPermissionAndAddSupportedPermission(java.lang.String)
	 */
	public IAclPermission createPermissionAndAddSupportedPermission(String name)
		throws AclPersistenceException, PermissionExistsException {
		final String mn = "createPermissionAndAddSupportedPermission(String name)";
		if (name == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId() + "name " + name);
		return m_databaseConnection.createPermissionAndAddSupportedPermission(name);
	} // createPermissionAndAddSupportedPermission(String name)

	/*
	 * (non-Javadoc)
	 * @see com.sap.security.core.acl.imp.wcm.IAclManager#removePermission(com.sap.security.core.acl.imp.wcm.IAclPermission)
	 */
	public boolean removePermission(IAclPermission permission) throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException {
		// trace: enter method
		final String mn = "removePermission(IAclPermission permission)";
    
		if (permission == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"permission "+permission.getName());
		
		return m_databaseConnection.removePermission(permission);
	} // removePermission(IAclPermission permission)

	/*
	 * (non-Javadoc)
	 * @see com.sap.security.core.acl.imp.wcm.IAclManager#changeAclID(com.sap.security.api.IPrincipal, com.sap.security.core.acl.imp.wcm.IAcl, java.lang.String)
	 */
	public synchronized boolean changeAclID(IPrincipal caller, IAcl acl, String newID) throws AclPersistenceException, NotAuthorizedException, AclExistsException {
		// trace: enter method
		final String mn = "changeAclID(IPrincipal caller, IAcl acl, String newID)";
    
		if (caller == null || acl == null || newID == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"caller "+caller.getUniqueID()+", newID "+newID);
		
		// check authority
		if (!acl.isAuthorized(caller)) {
			NotAuthorizedException nae = new NotAuthorizedException();
			trace.infoT(mn, getAclManagerId(), nae);
			throw (nae);
		}
		
		// The cast assumes a JDBCAcl; any other IAcl fails here with a ClassCastException, after
		// the authorization check has passed.
		String oldID = ((JDBCAcl) acl).getID();
		
		// The in-memory ACL keeps its old ID unless the database rename succeeds.
		if (! m_databaseConnection.changeAclID(oldID, newID)) {
			if (trace.beDebug())
				trace.debugT(mn, "ACL id could not be changed");
			
			return false;
		}
		((JDBCAcl) acl).setID(newID);

		// the ACL is no longer valid under its old id
		cacheRemoveAcl(oldID);
		if (trace.beDebug())
			trace.debugT(mn, "ACL id changed, new id: " + newID + ", old id: " + oldID);

		return true;
	} // changeAclID(IPrincipal caller, IAcl acl, String newID)

	/*
	 * (non-Javadoc)
	 * @see com.sap.security.core.acl.imp.wcm.IAclManager#changeMultipleAclIDs(java.lang.String, java.lang.String)
	 */
	public synchronized void changeMultipleAclIDs(String oldAclIdPrefix, String newAclIdPrefix)
		throws AclPersistenceException, AclExistsException {
		// trace: enter method
		final String mn = "changeMultipleAclIDs(String oldAclIdPrefix, String newAclIdPrefix)";
    
		// Only the new prefix is checked; the old prefix is passed to the database and the cache
		// as given, even if it is null.
		if (newAclIdPrefix == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"oldAclIdPrefix " + oldAclIdPrefix+", newAclIdPrefix "+newAclIdPrefix);
			
		// Database first, then cache. If the database call throws, the cache is not cleared.
		m_databaseConnection.changeMultipleAclIDs(oldAclIdPrefix, newAclIdPrefix);  
		// invalidate cached ACLs
		cacheRemoveMultipleAcls(oldAclIdPrefix);
	} // changeMultipleAclIDs(String oldAclIdPrefix, String newAclIdPrefix)

   /*
	* (non-Javadoc)
	* @see com.sap.security.core.acl.imp.wcm.IAclManager#removeMultipleAcls(java.lang.String)
	*/
   public synchronized void removeMultipleAcls(String aclIdPrefix) throws AclPersistenceException {
	   // trace: enter method
	   final String mn = "removeMultipleAcls(String aclIdPrefix)";
    
	   if (aclIdPrefix == null) {
		   IllegalArgumentException iae = new IllegalArgumentException();
		   trace.infoT(mn, getAclManagerId(), iae);
		   throw iae;
	   }
		
	   if (trace.beDebug())
		   trace.debugT(mn, getAclManagerId()+"aclIdPrefix " + aclIdPrefix);
			
	   // Same order as for renaming: entries are invalidated only after the database delete
	   // returns normally.
	   m_databaseConnection.removeMultipleAcls(aclIdPrefix);  
	   // invalidate cached ACLs
	   cacheRemoveMultipleAcls(aclIdPrefix);
   } // removeMultipleAcls(String aclIdPrefix)

	/*
	 * (non-Javadoc)
	 * @see com.sap.security.core.acl.imp.wcm.IAclManager#getAllAcls()
	 */
	public List getAllAcls() throws AclPersistenceException {
		if (trace.beDebug())
			trace.debugT("getAllAcls()", getAclManagerId());
		return m_databaseConnection.getAllAcls();
	} // getAllAcls()

	/*
	 * (non-Javadoc)
	 * @see com.sap.security.core.acl.imp.wcm.IAclManager#searchAcls(java.lang.String)
	 */
	public List searchAcls(String prefix) throws AclPersistenceException {
		final String mn = "searchAcls(String prefix)";
		if (prefix == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId() + "prefix " + prefix);
		return m_databaseConnection.searchAcls(prefix);
	} // searchAcls(String prefix)

	/*
	 * (non-Javadoc)
	 * @see com.sap.security.core.acl.imp.wcm.IAclManager#areAclsUpToDate(com.sap.security.core.acl.imp.wcm.IAcl[])
	 */
	public boolean[] areAclsUpToDate(IAcl[] acls) throws AclPersistenceException {
		// trace: enter method
		final String mn = "areAclsUpToDate(IAcl[] acls)";
    
		if (acls == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(mn, getAclManagerId(), iae);
			throw iae;
		}
		
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"acls-length "+acls.length);

		String[]	aclIDs 			= new String[acls.length];
		long[]	changeLevels	= new long	[acls.length];
	
		// Fill changeLevels array and aclIDs array
		for (int i=0; i < acls.length; i++) {
			// Each element is cast to JDBCAcl. The database compares each ID with the change level
			// the object was loaded with, and answers in the same order.
			aclIDs[i] = ((JDBCAcl) acls[i]).getID();
			changeLevels[i] = ((JDBCAcl) acls[i]).getChangeLevel();
		}
	
		return m_databaseConnection.areAclsUpToDate(aclIDs, changeLevels);	
	} // areAclsUpToDate(IAcl[] acls)

	/*
	 * (non-Javadoc)
	 * @see com.sap.security.core.acl.imp.wcm.IAclManager#clearPermissionCache()
	 */
	public void clearPermissionCache() {
		// trace: enter method
		final String mn = "clearPermissionCache()";
    
		// clear permission cache, if configured
		if (m_permissionCache != null) {
			if (trace.beDebug())
				trace.debugT(mn, getAclManagerId()+"Invalidating permission cache");
				
			// Only the permission cache is cleared; cached ACLs are not affected.
			m_permissionCache.invalidate();
		}
	} // clearPermissionCache()
    	
	/**
	 * Creates caches for permissions and Acl's
	 * @param aclCacheID cache id to create the acl cache
	 * @param permissionCacheID cache id to create the permission cache
	 */
	private void createCaches(String aclCacheID, String permissionCacheID) {

		final String mn = "createCaches(String aclCacheID, String permissionCacheID)";
		
		// Each cache is created on its own; if both IDs are null, neither field is set and all
		// cache helpers fall back to their no-cache paths.
		if (aclCacheID == null && permissionCacheID == null) {
			if (trace.beDebug())
				trace.debugT(mn, getAclManagerId()+"Not creating cache");
				
			return;
		}
			 
		if (aclCacheID != null) {
		    if (trace.beDebug())
				trace.debugT(mn, getAclManagerId()+"Creating acl cache");
				
		    // The cache name joins the class name, the application ID and the field name, so
		    // managers of the same application get the same name.
		    m_aclCache = InternalUMFactory.getCache (4
		        , m_aclCacheSize	 // initial cache size
			    , m_aclCacheLifeTime // default caching time 
			    , this.getClass().getName() + "_" + m_applicationID + "_" + "m_aclCache");
		}
        	
		if (permissionCacheID != null) {
		    if (trace.beDebug())
				trace.debugT(mn, getAclManagerId()+"Creating permission cache");

			// Same naming scheme as the ACL cache, with "m_permissionCache" as the suffix.
			m_permissionCache = InternalUMFactory.getCache (4
			    , m_aclPermCacheSize	// initial cache size
			    , m_aclPermCacheLifeTime // default caching time
			    , this.getClass().getName() + "_" + m_applicationID + "_" + "m_permissionCache");
		}
	} // createCaches(String aclCacheID, String permissionCacheID)
    
	/**
	 * If caching is configured, adds the ACL with the given identifier to the cache; the supplied ACL is returned
	 * in either case.
	 * @param aclID ID of ACL
	 * @param acl ACL to cache.
	 * @return acl The added acl.
	 */
	private JDBCAcl cacheAddAcl(String aclID, JDBCAcl acl) throws AclPersistenceException {

		final String mn = "cacheAddAcl(String aclID, JDBCAcl acl)";

		if (m_aclCache == null) {
			if (trace.beDebug())
				trace.debugT(mn, getAclManagerId()+"No cache available");
				
			return acl;
		}
      
		// A null ACL is stored as the shared emptyAcl instance, because the cache holds a marker
		// object rather than null.
		if (acl == null) {

			if (trace.beDebug())
				trace.debugT(mn, getAclManagerId()+"Caching empy ACL");
				
			m_aclCache.put(aclID, emptyAcl);
		} else {
			if (trace.beDebug())
				trace.debugT(mn, getAclManagerId()+"Caching ACL: " + aclID);
				
			m_aclCache.put(aclID, acl);
		}

		// The original argument is returned, so a null ACL stays null for the caller even though
		// the marker was cached.
		return acl;
	} // cacheAddAcl(String aclID, JDBCAcl acl)  
    
	/**
	 * If caching is configured, removes the ACL with the given identifier from the cache.
	 * 
	 * @param id ID of the ACL to be removed.
	 */
	public void cacheRemoveAcl(String id) {
		// trace: enter method
		final String mn = "cacheRemoveAcl(String aclID)";
    
		if (m_aclCache == null) {
			if (trace.beDebug())
				trace.debugT(mn, "No cache available");
				
			return;
		}
      
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"Removing ACL from cache, id: " + id);

		m_aclCache.invalidate(id);
	} // cacheRemoveAcl(String id)

	/**
	 * If caching is configured, removes all ACLs from the cache. And writes that info to the logs.
	 */
	private void cacheClearAcls() {
		// trace: enter method
		final String mn = "cacheClearAcls()";
    
		if (m_aclCache == null) {
			if (trace.beDebug())
				trace.debugT(mn, getAclManagerId()+"No cache available");
				
			return;
		}
                
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"Invalidating ACL cache");
        	
		m_aclCache.invalidate();
	} // cacheClearAcls()
    
	/**
	 * If caching is configured, removes the ACLs with the given ID prefix from the cache.
	 * 
	 * @param rootAclIdPrefix ID prefix of the ACL.
	 */
	private void cacheRemoveMultipleAcls(String rootAclIdPrefix) {
		// trace: enter method
		final String mn = "cacheRemoveMultipleAcls(String rootAclIdPrefix)";
    
		if (m_aclCache == null) {
			if (trace.beDebug())
				trace.debugT(mn, getAclManagerId()+"No cache available");
				
			return;
		}
      
		// The prefix is not used here; the whole ACL cache is cleared.
		if (trace.beDebug())
			trace.debugT(mn, getAclManagerId()+"Invalidating cache");
		
		// the whole cache is invalidated, not only the entries with the prefix
		m_aclCache.invalidate();

		// Nothing is returned; the return statement only ends the method early.
		return;
	} // cacheRemoveMultipleAcls(String rootAclIdPrefix)

	/**
	 * Get <code>JDBCAcl</code> from cache if ID is cached and valid. Return null, if ID was not cached or 
	 * changelevel if cached object is older than changeLevel in DB
	 * @param aclID ACL ID, which is chached
	 * @return <code>JDBCAcl</code> object, which is cached for aclID and which is valid (changeLevel). 
	 */
	private JDBCAcl getValidAclCache(String aclID) throws AclPersistenceException {
			
		final String mn = "getValidAclCache(String aclID)";
		JDBCAcl acl = null;
		// get AclEntry from cache, if caching is on
		if (m_aclCache != null) {
			// try to get Acl from cache
			acl = (JDBCAcl) m_aclCache.get(aclID);
			// The emptyAcl marker is never checked against the database; only real ACLs are
			// validated, and only if ume.acl.validate_cached_acls is true.
			if (acl != null) {  
				// is this acl the empty Acl for puting in cache?
		    	if (! (acl instanceof JDBCEmptyAcl) && m_validateCachedAcls) {
		        	// is ACL object up to date
		        	if (!m_databaseConnection.isAclUpToDate(acl.getID(), acl.getChangeLevel())) {
		            	if (trace.beDebug())
		                	trace.debugT(mn, getAclManagerId()+"Invalidate ACL from cache, id; " + aclID + ", returning null");
		            
			            // The stale entry is removed before null is returned, so the caller's
			            // reload and re-cache replaces it.
			            m_aclCache.invalidate(aclID);

		            	return null;
		        	}
		    	}	

				// caching is configured
				if (trace.beDebug())
					trace.debugT(mn, getAclManagerId()+ "Returning ACL from cache, id: " + aclID);

				// return cached object
				return acl;
			} else {
				if (trace.beDebug())
					trace.debugT(mn, getAclManagerId()+ "ACL not in the cache, id: " + aclID + ", returning null");
				// A miss returns null. This is different from a cached marker, which is returned
				// as a non-null object.
				return null;
			}
		} else {
			if (trace.beDebug())
				trace.debugT(mn, getAclManagerId()+ "No cache available, returning null");
			
			return null;
		}
	} // getValidAclCache(String aclID)

    /**
     * Get cached Acls from the cache. Write found elements to the result array.
     * @param aclIDs array with ID's, for which acls are to be found in cache
     * @param result array with result ACLs (may be null, if acl object for respective ID is not cached yet)
     * @return int with number of missing ID's
     */
    private int getValidAclCache(String[] aclIDs, JDBCAcl[] result) throws AclPersistenceException {
			
        // The method name is used only as the location in trace calls.
        final String mn = "getValidAclCache(String[] aclIDs, JDBCAcl[] result)";
        // Starts as "everything missing"; it is only reduced when an ACL cache exists, so without
        // a cache every ID counts as missing.
        int missing = result.length;
        JDBCAcl acl = null;

        // result is filled by position, so both arrays must have the same length.
        if (aclIDs.length != result.length) {
            IllegalArgumentException iae = new IllegalArgumentException("parameters sizes differ");
            trace.infoT(mn, getAclManagerId(), iae);
            throw iae;
        }
			
        int noOfHits = 0;
			
        // get AclEntry from cache, if caching is on
        if (m_aclCache != null) {
            // try to get Acl from cache
            for (int i = 0; i < aclIDs.length; i++) {
                // A hit may be the shared emptyAcl marker; it is put into result like a real ACL,
                // and the caller turns it into null.
                acl = (JDBCAcl) m_aclCache.get(aclIDs[i]);
                // if the acl is null, this acl was not in the cache (read before)
                // if it however contains an entry, it entry was already read from db
                if (acl == null) {
                    if (trace.beDebug())
                        trace.debugT(mn, getAclManagerId()+"ACL not in cache, id: " + aclIDs[i]);
                } else {
                    if (trace.beDebug())
                        trace.debugT(mn, getAclManagerId()+"ACL found in cache, id: " + aclIDs[i]);
                    result[i] = acl;
                    noOfHits++;
                }
            }

            // since we have caching AND demand transactional consistency, we have to re-read the changeLevels of the Acls that we read from the cache
            // to find out if they have been changed. 
            if (trace.beDebug())
                trace.debugT(mn, getAclManagerId()+"Checking found ACL's");
            // Validation is skipped when nothing was found or when ume.acl.validate_cached_acls is
            // false; cached ACLs are then returned as they are.
            if (noOfHits > 0 && m_validateCachedAcls) {
                // create arrays for call to read change levels
                String[] dbAclIDs = new String	[noOfHits];
                long[]	dbChangeLevels = new long [noOfHits];            
                int count = 0;
                // This pass walks result in the same order as the next loop, so index count lines
                // up dbAclIDs, dbChangeLevels and bArray with the same result slot.
                for (int i = 0; i < result.length; i++) {
                    acl = result[i];
                    if (acl != null) {
                        dbAclIDs[count] = aclIDs[i];
                        dbChangeLevels[count] = acl.getChangeLevel();
                        count++;
                    }
                }
				
                // One batched database call validates all hits instead of one query per cached
                // ACL.
                boolean[] bArray = m_databaseConnection.areAclsUpToDate(dbAclIDs, dbChangeLevels);
                // iterate through the Acls and compare, if the acl found in the cache is up to date
                // if not, remove entry from cache
                count =0;
                // Must visit slots in the same order as the loop that filled dbAclIDs, otherwise
                // bArray[count] would be applied to the wrong ACL.
                for (int i = 0; i < result.length; i++) {
                    acl = result[i];
                    if (acl != null) {
                        // A stale entry is dropped from the cache, and its slot is set back to
                        // null so the caller counts it as missing and reloads it.
                        if (bArray[count] == false) {
                            if (trace.beDebug())
                                trace.debugT(mn, getAclManagerId()+"Deleting ACL from cache, id: " + dbAclIDs[count]);
                            m_aclCache.invalidate(dbAclIDs[count]);
                            noOfHits--;
                            result[i] = null;
                        }
                        count++;
                    }
                }
            }
            // Hits still counted here have passed validation, if it is on. For example, 5 IDs with
            // 3 cache hits and 1 of them stale gives 5 - (3 - 1) = 3 missing.
            missing -= noOfHits;
        }
        if (trace.beDebug())
            trace.debugT(mn, getAclManagerId()+"Returning number of missing acl's: " + missing);
			
        return missing;
    }
    
    /**
     *  Get a String for use in log messages with the param values
     * @return String getAclManagerId
     */
    private String getAclManagerId() {
        // Builds the prefix used in trace messages. For example, application "app" and manager
        // "m1" give "Manager ID [app,m1], ", and null IDs appear as "null".
        StringBuffer s = new StringBuffer();
        s.append("Manager ID [");
        if (m_applicationID != null)
        	s.append(m_applicationID);
        else
        	s.append("null");
        s.append(',');
        if (m_managerID != null)
        	s.append(m_managerID);
        else
        	s.append("null");
        s.append("], ");
        return s.toString();
    }

} // class JDBCAclManager
