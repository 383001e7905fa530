/*
 * Serves role principals from a shared static cache backed by the principal databag persistence
 * layer, and runs role creation, deletion, membership changes, searches and listener
 * notifications. Single and batch lookups go through getReadonlyRole and getReadonlyRoles. These
 * check the cache, run a tenant access check on hits, and load or merge missing attributes from
 * PrincipalDatabagFactory before caching the result; the mutable and wrapped variants build on
 * them. searchRoles turns a role search filter into SearchCriteria, with a second criteria set for
 * tenant-crossing administrator searches and filtering by tenant afterwards. registerListener
 * fills the static listener collections, which the static ...Performed methods read before
 * forwarding each event to PrincipalFactory; with transaction support on, most public methods set
 * the running-transaction hook on entry and clear it in a finally block.
 */
package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.DuplicateKeyException;
import com.sap.security.api.IConfigurable;
import com.sap.security.api.IGroup;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IPrincipalSearchFilter;
import com.sap.security.api.IRole;
import com.sap.security.api.IRoleFactory;
import com.sap.security.api.IRoleSearchFilter;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.NoSuchPCDRoleException;
import com.sap.security.api.NoSuchRoleException;
import com.sap.security.api.RoleAlreadyExistsException;
import com.sap.security.api.RoleListener;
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
import com.sap.security.core.persistence.datasource.NOPcdRoleException;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.CompanyGroups;
import com.sap.security.core.persistence.datasource.imp.RemoteRolesDataSource;
import com.sap.security.core.persistence.datasource.imp.SuperGroups;
import com.sap.security.core.persistence.datasource.imp.TenantGroups;
import com.sap.security.core.persistence.datasource.imp.VirtualGroups;
import com.sap.security.core.persistence.imp.ClientDependentPersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PrincipalDatabag;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.PrincipalDatabagMaint;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.persistence.remote.fpn.IRemoteProducerAccess;
import com.sap.security.core.persistence.util.DataSourceFactory;
import com.sap.security.core.tools.PerformanceTracer;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.UMEPermission;
import com.sap.security.core.util.cache.ICache;

import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class RoleFactory implements IRoleFactory, IConfigurable {
	/**
	 * Passed to InternalUMFactory.getTrace below as the identity under which this class traces.
	 */
	private static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/RoleFactory.java#3 $ from $DateTime: 2010/12/13 13:51:15 $ ($Change: 25703 $)";
	/**
	 * Assigned in the static block; the ...Performed methods write listener timings and listener
	 * failures to it only while it reports itself active.
	 */
	private static PerformanceTracer mPerfTracer = null;

	static {
	    // Reads the cache lifetime and initial size from the UM properties, falling back to 28800
	    // and 500 when they are absent, then creates both shared caches and all seven listener
	    // collections. The fields assigned here are declared further down without initializers,
	    // and static initializers run in textual order, so giving those declarations an
	    // initializer would overwrite the values set here.
	    IUMParameters myConfig;
            myConfig = UMFactory.getProperties();
            mPerfTracer=PerformanceTracer.getInstance();
            final int maxLifeTime =  myConfig.getNumber(RoleFactory.DEFAULT_ROLE_CACHING_TIME, 28800);
            final int initialSize =  myConfig.getNumber(RoleFactory.INITIAL_ROLE_CACHE_SIZE, 500);
            // Both caches get the same size and lifetime and differ only in the name built from
            // the class name plus a suffix.
            mm_roleCache = InternalUMFactory.getCache(4,  initialSize, maxLifeTime, RoleFactory.class.getName()+"_mm_roleCache");
            mUNCache = InternalUMFactory.getCache(4, initialSize, maxLifeTime, RoleFactory.class.getName()+"_mUNCache");
            mAddRoleListeners = new ClientDependentPersistenceCollection();
            mDeleteRoleListeners = new ClientDependentPersistenceCollection();
            mAssignUserListeners = new ClientDependentPersistenceCollection();
            mUnassignUserListeners = new ClientDependentPersistenceCollection();
            mAssignGroupListeners = new ClientDependentPersistenceCollection();
            mUnassignGroupListeners = new ClientDependentPersistenceCollection();
            mLogOutRoleListener = new ClientDependentPersistenceCollection();
	}	
	
    // register trace with me
    private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

    /** property name for the default caching time of roles **/
    public static final String DEFAULT_ROLE_CACHING_TIME = "ume.cache.role.default_caching_time";

    /** property name for the initial size of the role cache */
    public static final String INITIAL_ROLE_CACHE_SIZE = "ume.cache.role.initial_cache_size";

    /** roles cache */
    protected static ICache  mm_roleCache;

    /** maps upper-cased unique names to unique ids */
    private static ICache mUNCache;

    /** property name for the role name length */
    public static final String MAX_ROLE_NAME_LENGTH_PROP = "roleNameLength";
    /** property name for the role description length */
    public static final String MAX_ROLE_DESCRIPTION_LENGTH_PROP = "roleDescriptionLength";

    /** default max length name of roles */
    private static int mm_maxRoleNameLength= 20;
    /** default max length description of roles */
    private static int mm_maxRoleDescriptionLength= 20;

	/**
	 * Each collection holds ListenerWrapper entries for one event kind, filled by registerListener
	 * according to its bit mask and read by the matching ...Performed method. Being static, they
	 * are shared by every instance of this factory.
	 */
	private static IClientDependentPersistenceCollection mAddRoleListeners;
	private static IClientDependentPersistenceCollection mDeleteRoleListeners;
	private static IClientDependentPersistenceCollection mAssignUserListeners;
	private static IClientDependentPersistenceCollection mUnassignUserListeners;	
	private static IClientDependentPersistenceCollection mAssignGroupListeners;
	private static IClientDependentPersistenceCollection mUnassignGroupListeners;
	/**
	 * No bit in registerListener adds to this collection; unregisterListener removes the listener
	 * object itself from it.
	 */
	private static IClientDependentPersistenceCollection mLogOutRoleListener;
	/**
	 * Per instance, unlike the caches. When true, methods set the running-transaction hook at
	 * entry and reset it to false in finally. Because a nested public call resets it in its own
	 * finally, the hook is off for the rest of the outer method once such a call returns, which is
	 * why deleteRole sets it a second time.
	 */
	private boolean mTxSupport;
	
	/**
	 * Does nothing: cache settings come from the static block, and the name and description length
	 * limits are read from the properties on each call.
	 */
	public synchronized void initialize(Properties ph) throws PersistenceException{
	    
	}

	/**
	 * Affects only later calls on this instance; other instances keep their own flag.
	 */
	public  void setTxSupport(boolean txSupport){
	    this.mTxSupport = txSupport;
	}
	/**
	 * Registers one RoleCleanupListener per client returned by InternalUMFactory, each with that
	 * client's PrincipalDatabagFactory. Nothing here guards against repeats, so each new instance
	 * registers another full set of listeners.
	 */
	public RoleFactory() throws PersistenceException {
		String[] clients = InternalUMFactory.getClients();
		int size = clients.length;
		for (int i=0; i<size; i++) {
			// register principal change notifier
			PrincipalDatabagFactory.getInstance(clients[i]).registerPersistenceNotificationListener(new RoleCleanupListener(clients[i]));
		}
	}

	/**
	 * Returns the shared static cache object itself, so code outside this class reads and changes
	 * the same cache used by the lookups below.
	 */
	public static ICache getCache() {
		return mm_roleCache;
	}
	/**
	 * The static invalidation helpers are synchronized on the class, so they run one at a time,
	 * but get and put on the cache elsewhere in this class run outside that lock.
	 */
	public static synchronized void invalidateCache() {
		mm_roleCache.invalidate();
	}

	public static synchronized void invalidateRoleInCache(final String client, final String roleID) {
		mm_roleCache.invalidate(client,roleID);
	}

	public static synchronized void invalidateRoleInCache(final String roleID) {
		mm_roleCache.invalidate(roleID);
	}
	
    public static synchronized void invalidateRolesInCache(final Set roleIDs) {
        mm_roleCache.invalidateSet(roleIDs);
    }
    /**
     * The ...Locally variants call the cache's local invalidation methods, while the others call
     * the plain ones; what local covers is decided by the cache.
     */
    public static synchronized void invalidateRolesInCacheLocally(final Set roleIDs) {
        mm_roleCache.invalidateLocallySet(roleIDs);
    }
    
    public static synchronized void invalidateRoleInCacheLocally(final String roleID) {
        mm_roleCache.invalidateLocally(roleID);
    }
    
    /**
     * This method replaces the old contents of the role cache with the provided one.
     * The old entry is invalidated in the cache first, then the new instance is put into it.
     * @param newRole new instance of role to be put into cache
     */
    public void replaceRoleInCache(final IRole newRole) {    	
		// Invalidating first and putting second means the cache holds no entry for the id between
		// the two calls, so a concurrent getReadonlyRole in that gap reloads the role from
		// persistence.
		try{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
		    // The role must also be an IPrincipal; otherwise the cast throws ClassCastException.
		    String id = ((IPrincipal) newRole).getUniqueID();
		    invalidateRoleInCache(id);
		    mm_roleCache.put(id,newRole);
		}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}
		}    	
    }

    /** 
     * Helper method for analog behaviour as replaceRoleInCache, invalidating only locally.
     * @param role
     */
    public void replaceRoleInCacheLocally(final IRole role) {
    	try{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}        
			String id = ((IPrincipal) role).getUniqueID();
		    // Only the local invalidation runs here; getReadonlyRole uses this path after merging
		    // freshly read attributes into a new databag.
		    mm_roleCache.invalidateLocally(id);
		    mm_roleCache.put(id,role);
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
    }
    
    /** 
     * {@inheritDoc}
     */    
    public IRole getRole(final String uniqueID, final AttributeList attributeList) throws UMException {
    	try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
    		// Same lookup as getReadonlyRole with the existence check on; the result is wrapped in
    		// a RoleWrapper together with the attribute list, so the caller receives a different
    		// object from the one in the cache.
    		IRole role = getReadonlyRole(uniqueID,attributeList);
	        return new RoleWrapper(role, attributeList);
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
    }

    /** 
     * {@inheritDoc}
     */
	public IRole getRoleWithoutExistenceCheck(String uniqueID, AttributeList attributeList) throws UMException {
    	try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        // false accepts cached roles whose existence was never checked and lets a persistence
	        // error during attribute loading be traced instead of thrown.
	        IRole role = getReadonlyRole(uniqueID,attributeList, false);
	        return new RoleWrapper(role, attributeList);
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
	}
    /** 
     * {@inheritDoc}
     */
    public IRole getReadonlyRole(final String uniqueID) throws UMException {
    	try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
    		// Passes Role.ROLE_DEFAULT_ATTRIBUTES, which the three-argument overload swaps for the
    		// PCD default set when the id carries the PCD prefix.
    		return getReadonlyRole(uniqueID, Role.ROLE_DEFAULT_ATTRIBUTES);
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
    }
    
    /** 
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    public IRole getReadonlyRole(final String uniqueID, AttributeList attrList) throws UMException {
    	try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
    		// Delegates with the existence check switched on.
    		return getReadonlyRole(uniqueID, attrList, true);
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
    }
    
    /**
     * Get a role representation without the ability to modify it.
     * @param uniqueID the unique id of the role to retrieve
     * @param attrList the attributes to read
     * @return the role instance
     * @throws NoSuchRoleException thrown in case of unknown role
     * @throws CrossTenantAccessDeniedException thrown in case of access denial based on the tenant the principal found is assigned to
     * @throws PersistenceException thrown in case of persistence module errors
     * @throws UMRuntimeException thrown in case of unknown exceptions
     */
    public IRole getReadonlyRole(final String uniqueID, AttributeList attrList, boolean checkExistence) throws UMException {
    	try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
			// A null id is reported as a missing role rather than as an argument error.
			if (uniqueID==null)
				throw new NoSuchRoleException("uniqueID is null.");

	        // A null list becomes the default list. The swap to PCD defaults below compares by
	        // identity, so it happens only for null or the default list object itself, not for an
	        // equal copy.
	        if(attrList == null)
	            attrList = Role.ROLE_DEFAULT_ATTRIBUTES;
	        
	        if (uniqueID.startsWith(RemoteRolesDataSource.PCD_ROLE_PREFIX) && attrList == Role.ROLE_DEFAULT_ATTRIBUTES)
	            attrList = Role.PCD_ROLE_DEFAULT_ATTRIBUTES;
	            
	        // A hit is kept only if it survives the existence and tenant checks below; otherwise
	        // the role is built afresh.
	        IRole _role = (IRole) mm_roleCache.get(uniqueID);        

	        if (_role!=null){
	            //the role in the cache is not usable if we check existence and role has not been checked yet or if it does not exist
	            IPrincipalDatabag pd = ((AbstractPrincipal)_role).getPrincipalDatabag();
	            // With checkExistence set, a cached role is discarded unless its databag was
	            // already checked and found to exist; without it, any cached role is accepted as
	            // it is.
	            if ((checkExistence) && ((!pd.isExistenceChecked()) || (!pd.exists())))
	                _role = null;	            
	        }
	        
	        // The tenant check runs for every cached hit, with or without an existence check.
	        if (_role!=null)
	            try {
	                //the role found may belong to the wrong tenant
	                PrincipalDatabagFactory.getInstance().checkAccessByTenant(((AbstractPrincipal) _role).getPrincipalDatabag(), null);
                } catch (CrossTenantAccessDeniedException ctadeex) {
                    // The persistence-layer exception is rewrapped as the public multi-tenant
                    // exception of the same simple name, which is the type callers see.
                    throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(ctadeex);
                }        

	        // Starts as the full requested list and is narrowed to the missing attributes only in
	        // the merge branch further down.
	        AttributeList attributeToPopulate = attrList;
	        // A load is needed when no usable hit exists or when the hit lacks at least one
	        // requested attribute.
	        if (_role==null || !((AbstractPrincipal)_role).allAttributesPopulated(attrList)){
	            try {
	                // Only ids starting with ROLE are loaded; any other id fails here before
	                // persistence is touched, wrapped into a NoSuchRoleException.
	                if (!uniqueID.startsWith("ROLE"))
	                  throw new NoSuchRoleException("The given id \""+uniqueID+"\"is not a unique id of a role!");
	            } catch (UMException umex) {
	                throw new NoSuchRoleException (umex);
	            }

				// A new Role is built when nothing usable was cached, or when the default list is
				// requested, in which case the whole role is reloaded instead of merged; the new
				// role replaces any cached entry under the id.
				if (_role==null || attrList == Role.ROLE_DEFAULT_ATTRIBUTES){
				    try {
				        _role = new Role(uniqueID, checkExistence, attributeToPopulate);
				    }  catch (UMRuntimeException ex) {
				        throw new NoSuchRoleException (ex);
				    }	                
	                mm_roleCache.put(uniqueID,_role);
				}
				else {
	                //role was found in cache => get missing attributes from database and fill current databag
	                //get required attributes  
	                attributeToPopulate = ((AbstractPrincipal)_role).getPopulatedAttributes().getNotContainedAttributes(attrList);
	                if(attributeToPopulate.getSize() != 0){
	                    IPrincipalDatabag pdb;
	                    
	                    try {
	                        // The read itself does not demand existence (last argument false), but
	                        // a null databag is still treated as a missing role.
	                        pdb = PrincipalDatabagFactory.getInstance().getPrincipalDatabag(((IPrincipal)_role).getUniqueID(), attributeToPopulate, false);
	                        if (pdb==null)
	                          throw new NoSuchRoleException ("Role \""+((IPrincipal)_role).getUniqueID()+"\" doesn't exist.");
	                        // put both elements in a new principal databag so that we don't change the role
	                        IPrincipalDatabag pd = ((AbstractPrincipal)_role).getPrincipalDatabag();
	                        // The cached databag is copied into a new one and the fetched values
	                        // are merged on top, so the object already in the cache, which other
	                        // callers may hold, is left unchanged.
	                        IInternalPrincipalDatabag npd = new PrincipalDatabag(((IPrincipal)_role).getUniqueID());
	                        npd.assimilatePrincipalDatabag((IInternalPrincipalDatabag)pd);
	                        npd.mergePrincipalDatabag((IInternalPrincipalDatabag)pdb);
	                        IRole role = new Role(npd);
	                        // The merged role replaces the cache entry through the local
	                        // invalidation path only.
	                        replaceRoleInCacheLocally(role);
	                        _role = role;
	                    } catch (PersistenceException pex) {
	                        // With checkExistence the persistence error reaches the caller;
	                        // without it the error is traced at info level and the cached role is
	                        // returned still lacking the requested attributes.
	                        if (checkExistence)
	                            throw pex;
                            if ( trace.beInfo() ) {
                                trace.infoT("getReadonlyRole","Error while reading principal.", pex );
	                        }
	                    }
	                }
				}
	        }
	        return _role;
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
    }

    /**
     * Returns whatever is cached, with no existence, tenant or attribute checks; null for a null
     * id or a miss.
     */
    public IRole getReadonlyRoleFromCache(String uniqueID){
    	if(uniqueID == null)
    		return null;
    	return (IRole)mm_roleCache.get(uniqueID);
    }

    public IRole getRole(final String uniqueID) throws UMException {
		try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        // Delegates with the default attribute list, so the caller gets a RoleWrapper.
	        return getRole(uniqueID, Role.ROLE_DEFAULT_ATTRIBUTES);
		}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
		}
    }
    /** 
     * {@inheritDoc}
     */    
    public IRole newRole(final String uniqueName) throws RoleAlreadyExistsException {
    	try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        try {
	            IPersistenceCollection result;
	            // Searches for a role whose unique name equals the given one; any match, whatever
	            // the count, rejects the name.
	            SearchCriteria sc = new SearchCriteria("ROLE");
	            sc.addEqualsElement("com.sap.security.core.usermanagement","uniquename",uniqueName, false);
	            result = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
	            if(result != null && result.size()!=0)
	                throw new RoleAlreadyExistsException( "Role with unique name \""+uniqueName + "\" already exists: " + result.toString() );
	            // The new Role is neither saved nor cached here; it reaches persistence only when
	            // the caller saves and commits it.
	            Role newRole = new Role();
	            ((AbstractPrincipal)newRole).setUniqueName(uniqueName);
	            return newRole;
	        } catch (RoleAlreadyExistsException ex) {
	            throw ex;
	        } catch (UMException ex) {
	            // Other UM errors become unchecked UMRuntimeException, since only
	            // RoleAlreadyExistsException is declared.
	            throw new UMRuntimeException (ex);
	        }
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
    }
	/**
	 * {@inheritDoc}
	 */
    public IRole[] getRoles(final String[] uniqueIDs, final AttributeList attributeList) throws UMException {
    	try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}        
	        // Wraps each loaded role in its own RoleWrapper, keeping input order.
	        IRole[] result = getReadonlyRoles(uniqueIDs, attributeList);
	
	        int size = result.length;
			for(int i=0; i<size; i++){
			    result[i] = new RoleWrapper(result[i], attributeList);
			}
	        return result;
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
    }
	/** 
	 * {@inheritDoc}
	 */
	@SuppressWarnings("deprecation")
    public IRole[] getReadonlyRoles(final String[] uniqueIDs, AttributeList attributeList) throws UMException {  
    	try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        // result holds finished roles by input position; rolesToMerge holds cached but
	        // incomplete roles at the same positions, so their attributes can be combined with
	        // freshly loaded ones.
	        IRole[] result = new IRole[uniqueIDs.length];
	        IRole[] rolesToMerge = new IRole[uniqueIDs.length];
	        Vector rolesToPopulate = null;
	        IRole role = null;
	        
	        //PCD roles need their own default attributes
	        if (attributeList==null || attributeList==Role.ROLE_DEFAULT_ATTRIBUTES)
	        {
		        // One id with the PCD prefix switches the whole batch to the PCD default
		        // attributes, non-PCD ids included; the loop stops at the first such id.
		        boolean found = false;
		        for (int i=0; i<uniqueIDs.length && !found; i++)
		            if (uniqueIDs[i].startsWith(RemoteRolesDataSource.PCD_ROLE_PREFIX))
		            {
		                attributeList = Role.PCD_ROLE_DEFAULT_ATTRIBUTES;
		                found = true;
		            }
	        }
	        
	        //get the cached roles
	        for (int i=0; i<uniqueIDs.length; i++){
	            // Every cache hit gets the tenant check before its attributes are looked at.
	            // Unlike getReadonlyRole, hits are not rejected for a missing existence check.
	            role = (IRole)mm_roleCache.get(uniqueIDs[i]);        
	            if (role==null){
	                try {
	                    // A miss whose id does not start with ROLE fails the whole batch at once.
	                    if (!uniqueIDs[i].startsWith("ROLE"))
	                        throw new NoSuchRoleException("The given id \""+uniqueIDs[i]+"\"is not a unique id of a role!");
	                } catch (UMException umex) {
	                    throw new NoSuchRoleException (umex);
	                }
	            }
	            else {
	                try {
	                    //the role found may belong to the wrong tenant
	                    PrincipalDatabagFactory.getInstance().checkAccessByTenant(((AbstractPrincipal) role).getPrincipalDatabag(), null);
                    } catch (CrossTenantAccessDeniedException ctadeex) {
                        throw new com.sap.security.api.mt.CrossTenantAccessDeniedException( ctadeex );
                    }
	            }
	            // Complete hits go straight into result; every other position is queued by id in
	            // input order, with any incomplete cached role kept for merging.
	            if (role!=null && ((AbstractPrincipal)role).allAttributesPopulated(attributeList)){
	                result[i] = role;
	            }
	            else { // put it into an array of roles to merge back to cached roles.
	                if (role!=null) {
		                rolesToMerge[i] = role;
	                }
	                if (rolesToPopulate==null){
	                    rolesToPopulate = new Vector();
	                }
	                rolesToPopulate.add(uniqueIDs[i]);
	            }
	        }
	
	        if (rolesToPopulate!=null){
        	    try {
  				    IPrincipalDatabag[] roles = null; 
					try { 
					    // The databags come back in the order of rolesToPopulate; a null entry
					    // marks a role that was not found.
					    roles =	PrincipalDatabagFactory.getInstance().getPrincipalDatabags((String[])rolesToPopulate.toArray(new String[rolesToPopulate.size()]), attributeList, true);
					} catch (NOPcdRoleException prex){
						throw new NoSuchPCDRoleException(prex);
					}
					
        	    	// The counter advances only at positions whose result is still null, which are
        	    	// exactly the queued positions in the same order, so each databag meets its
        	    	// input slot. Example: ids A, B, C with only A fully cached queues B and C, so
        	    	// roles[0] fills position 1 and roles[1] position 2. A repeated id is queued
        	    	// each time, keeping alignment.
        	    	int dataBagCounter=0;
	                for (int i=0; i<uniqueIDs.length; i++){
	                    IRole nr;
	                    if (result[i]==null){
	                        // One missing role fails the whole batch, though roles built before it
	                        // are already in the cache.
	                        if (roles[dataBagCounter] == null) {
	                            throw new NoSuchRoleException("Role with id " + uniqueIDs[i] + " not found!");
	                        } else {        		                
		                        if (rolesToMerge[i]!=null){
		                            // Merges the cached databag first and the fetched one second
		                            // into a new databag, leaving the cached object untouched.
		                            IInternalPrincipalDatabag pdb = new PrincipalDatabag(((IPrincipal)rolesToMerge[i]).getUniqueID());
		                            pdb.mergePrincipalDatabag((IInternalPrincipalDatabag)((AbstractPrincipal)rolesToMerge[i]).getPrincipalDatabag());
		                            pdb.mergePrincipalDatabag((IInternalPrincipalDatabag)roles[dataBagCounter]);
		                            nr = new Role(pdb);
		                        }
		                        else
		                            nr = new Role(roles[dataBagCounter]);
		    	                result[i] = nr;
		    	                // Stored under the id the new role reports, with a plain put
		    	                // rather than a local replace.
		    	                mm_roleCache.put(((IPrincipal)nr).getUniqueID(),nr);
		                        dataBagCounter++;
		                    }
	                    }
	                }
			} catch (NOPcdRoleException prex){
				// Catches a NOPcdRoleException raised while building the roles after the fetch and
				// turns it into the public NoSuchPCDRoleException.
				throw new NoSuchPCDRoleException(prex);
			}
	        }
	        // An empty id array gives an empty result without reading persistence.
	        return result;
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
    }
    
    
    public IRole[] getRoles(final String[] uniqueIDs) throws UMException {
    	try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        return getRoles(uniqueIDs, Role.ROLE_DEFAULT_ATTRIBUTES);
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
    }
    
    
	/**
	 * {@inheritDoc}
	 */
    public IRole[] getReadonlyRoles(final String[] uniqueIDs) throws UMException {
    	try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
			return getReadonlyRoles(uniqueIDs, Role.ROLE_DEFAULT_ATTRIBUTES);
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
	}
    
	/** 
	 * {@inheritDoc}
	 */
    public void deleteRole(final String uniqueID) throws UMException {
    	try{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}       	
			// The first four characters of the id are passed as the principal type, so the id
			// needs at least four characters or substring throws; for a role id they read ROLE.
			if ( AbstractPrincipal.mPermissionCheckEnabledWrite ) {
				UMEPermission p = new UMEPermission(uniqueID.substring(0,4), "DELETE", "com.sap.security.core.usermanagement.uniqueid", uniqueID, null);
				InternalUMFactory.checkPermissionOfLoggedInUser(p);
			}
			
			// Loading the role first makes a missing role throw before anything changes, and
			// supplies the unique name for the name cache.
			IRole role = getReadonlyRole(uniqueID);
			// The name cache is keyed by the upper-cased unique name, matching how
			// getRoleByUniqueName stores entries.
			mUNCache.invalidate(role.getUniqueName().toUpperCase());
			invalidateRoleInCacheLocally(uniqueID);
                    
			IDistributedTransaction distTrans=null;
			IPrincipalDatabagMaint pdbMaint = null;
			try {
				IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();
				// getReadonlyRole cleared the hook in its finally, so it is set again before the
				// transaction is created.
				if(mTxSupport){
					InternalUMFactory.setHookInRunningTransaction(mTxSupport);
				}
				distTrans = mFactory.createDistributedTransaction();  
				IPersistenceCollection principalSets = null;
				// Collects every direct parent of the role among the principal types that can
				// contain roles, so the role can be taken out of their member lists in the same
				// transaction as the delete.
				IPersistenceCollection c = PrincipalMetaDataManager.getInstance().getDirectParentTypes("ROLE");
				principalSets = mFactory.getDirectParents(uniqueID, (String[])c.toArray(new String[c.size()]));
				String pId;
				if(principalSets!=null){
					for(Iterator it=principalSets.iterator(); it.hasNext();){
						pId = (String)it.next();
						// Parents whose ids carry the super, company, virtual or tenant group
						// prefixes are skipped, as are parents whose member attribute cannot be
						// modified.
						if(	(!pId.startsWith(SuperGroups.IDPREFIX)) && (!pId.startsWith(CompanyGroups.IDPREFIX))
							&& (!pId.startsWith(VirtualGroups.IDPREFIX)) && (!pId.startsWith(TenantGroups.IDPREFIX))		
							&& UMFactory.getPrincipalFactory().isPrincipalAttributeModifiable(pId,"com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")){
							
							pdbMaint = new PrincipalDatabagMaint(pId);
							pdbMaint.removeAttributeMaintValue("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", uniqueID);
							mFactory.updatePrincipalDatabag(pdbMaint, distTrans);
						}	
					}
				}				
				// Member removals and the delete of the role itself are committed together, only
				// after every parent has been updated.
				mFactory.deletePrincipalDatabag(new PrincipalDatabag(uniqueID), distTrans);
				distTrans.commit();

				//delete furthermore all entries from ACLs referencing this role
				String[] aclManagers = UMFactory.getAllAclManagers();
				if (aclManagers.length>0) {
					if ( trace.beInfo() ) {
                        trace.infoT("deleteRole(String)","Deleting user from ACL's: " + uniqueID);
					}
					UMFactory.getAclManager(aclManagers[0]).deletePrincipal(uniqueID);
				}
			} catch(NOPcdRoleException prex) {
				throw new NoSuchPCDRoleException(prex);
			} catch (CrossTenantAccessDeniedException ctadeex)  {
                throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(ctadeex);
            } catch (UMRuntimeException e) {
				// Unchecked UM errors become the checked UMException this method declares.
				throw new UMException(e);
			} finally {
				// The rollback runs on every exit once a transaction exists, including after a
				// successful commit.
				if(distTrans != null) {
					distTrans.rollback(); 
				}
			}        
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
    }
	/**
	 * {@inheritDoc}
	 */  
    public void saveRoles(IRole[] roles) throws UMException {   
    	try{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}       	
	        // A null array does nothing. Each element must implement IPrincipalMaint, and the loop
	        // stops at the first failure, leaving earlier roles saved.
	        if (roles!=null)
	            for (int i=0; i<roles.length; i++){
	                ((IPrincipalMaint)roles[i]).save();
	            }
        }finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
        }
    }

	/**
	 * {@inheritDoc}
	 */
    public void commitRoles(IRole[] roles) throws UMException {
    	try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        // Same pattern as saveRoles: null does nothing and the first failing commit stops the
	        // loop.
	        if ((roles) != null) {
	            int size = roles.length;
				for (int i=0; i<size; ++i) {
				    ((IPrincipalMaint)roles[i]).commit();
				}
			}
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}    	
    }
	/**
	 * {@inheritDoc}
	 */
    public void rollbackRoles(IRole[] roles) {
    	try{       	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        // Rolls back each role in order; a null array does nothing.
	        if(roles != null){
	            for (int i=0; i<roles.length; ++i){        
	                ((IPrincipalMaint)roles[i]).rollback();
	            }
	        }
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}     
    }
    
    /**
     * Returns the value of the first filter element whose namespace and attribute name both match
     * exactly (String.equals, so case counts), or null when none does.
     */
    private Object filterGetAttribute (IRoleSearchFilter filter, String namespace, String attribute) {
        // check if search filter contains given attribute and return value if found
        for (int i=0; i<((IPrincipalSearchFilter)filter).getElementSize(); i++) {
            ISearchAttribute sElement =
                ((IPrincipalSearchFilter)filter).getSearchElementAt(i);
            String _nameSpace = sElement.getAttributeNameSpace();
            String _attributeName = sElement.getAttributeName();
            
            if (namespace.equals(_nameSpace) && attribute.equals(_attributeName)) {
                return sElement.getAttributeValue();
            }
        }
        
        return null;
    }

	/**
	 * {@inheritDoc}
	 */
    public ISearchResult searchRoles(final IRoleSearchFilter filter) throws UMException {
    	try{               	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        ISearchResult res = null;
            // Filters whose namespaces, attributes or values have leading or trailing spaces are
            // refused before any criteria are built.
            if ( ((AbstractPrincipalSearchFilter)filter).containsIllegalData() ) 
               throw new UMException("Namespaces, attributes and values must not contain leading or trailing spaces.");		        
	        String tenantToSearch = null;
            //superadmins can search roles from the different tenants		        
            boolean notGlobalRepositoryAvailable = PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable();
            // The cross-tenant search applies only when a non-global repository is available and
            // the logged-in user is a service provider administrator; then a second criteria set,
            // sc2, collects tenant-specific terms.
            boolean isBPOSuperAdminSearch = notGlobalRepositoryAvailable && TenantFactory.isLoggedInUserServiceProviderAdmin();
		    boolean tenantSpecified = false;
		    SearchCriteria sc=null, sc2=null;
		    // With a display name set, the filter's own prepared criteria are used and the loop is
		    // skipped, so sc2 stays null and only sc is searched.
		    if (!((PrincipalSearchFilter)filter).isDisplayNameSet())
		    {
				// Search method 1 sets the first SearchCriteria flag to true, otherwise false; sc
				// and sc2 always share it, and sc.isOrMode() later decides how tenants are
				// handled.
				if(((IPrincipalSearchFilter)filter).getSearchMethod()== 1){
					sc = new SearchCriteria(true,"ROLE");
					// Only sc is limited to the filter's adapters; sc2 gets no such limit.
					sc.setDataSourcesToSearch(((PrincipalSearchFilter)filter).getAdaptersToSearch());
					if (isBPOSuperAdminSearch) {
					    sc2 = new SearchCriteria(true, "ROLE");
					}
				}else{
					sc = new SearchCriteria(false,"ROLE");
					sc.setDataSourcesToSearch(((PrincipalSearchFilter)filter).getAdaptersToSearch());
					if (isBPOSuperAdminSearch) {
					    sc2 = new SearchCriteria(false, "ROLE");
					}
				}
				
				for (int i=0; i<((IPrincipalSearchFilter)filter).getElementSize(); i++) {
					ISearchAttribute sElement =
						((IPrincipalSearchFilter)filter).getSearchElementAt(i);
					String _nameSpace = sElement.getAttributeNameSpace();
					String _attributeName = sElement.getAttributeName();
					Object _attributeValue = sElement.getAttributeValue();
					
					//for super admin filters the tenant from the unique name in the ROLE
					//only the superadmin filters will contain "roles" from different tenants					
					if (isBPOSuperAdminSearch) {
					    // For the administrator search a unique-name element is rewritten with a
					    // tenant prefix, while every other element is copied to sc2 as well.
					    if ("uniquename".equals(_attributeName) && "com.sap.security.core.usermanagement".equals(_nameSpace)) {
					        // check if search filter contains the attribute; if so, overwrite _attributeValue
					        Object nameSpaceOfFilter = filterGetAttribute(
					                filter,
					                "com.sap.security.core.usermanagement",
					                "namespace_name"
					        );
				            
					        // A namespace_name element in the filter names the tenant: tenant t
					        // and name admin give t\admin, which goes into sc only; sc2 gets no
					        // unique-name term in this case.
					        if (nameSpaceOfFilter != null) {
					            tenantToSearch = DataSourceFactory.getInstance().getNomalizedTenantId((String)nameSpaceOfFilter);                            
					            _attributeValue = tenantToSearch + '\\' + _attributeValue; 
                            } else {                                
                                // Otherwise the value is split; if its first part names an adapter
                                // that has a tenant, sc gets tenant\rest and sc2 gets the rest
                                // alone. Outside method 1 both also get a namespace_name term,
                                // lower-cased for sc2 and unchanged for sc. With no adapter or
                                // tenant, the value reaches sc unchanged.
                                String[] splitValue = TenantFactory.splitClientId((String)_attributeValue);
                                if (splitValue[0]!=null){
                                    String tenant = DataSourceFactory.getInstance().getTenantIdForAdapter(splitValue[0]);
                                    if (tenant!=null){
                                        tenantToSearch = tenant;
                                        _attributeValue = tenant + '\\' + splitValue[1]; 
                                        if(((IPrincipalSearchFilter)filter).getSearchMethod()!= 1){
                                            sc2.addEqualsElement("com.sap.security.core.usermanagement","namespace_name",tenant.toLowerCase(), true);
                                            sc.addEqualsElement("com.sap.security.core.usermanagement","namespace_name",tenant, true);
                                        }
                                        // Unknown operators fall back to equals, here and in the
                                        // two switches below.
                                        switch (sElement.getOperator()){
                                            case ISearchAttribute.EQUALS_OPERATOR:
                                                sc2.addEqualsElement("com.sap.security.core.usermanagement", "uniquename", splitValue[1], sElement.isCaseSensitive());
                                                break;
                                            case ISearchAttribute.LIKE_OPERATOR:
                                                sc2.addLikeElement("com.sap.security.core.usermanagement", "uniquename", splitValue[1], sElement.isCaseSensitive());
                                                break;
                                            case ISearchAttribute.GREATER_THAN_OPERATOR:
                                                sc2.addGreaterThanElement("com.sap.security.core.usermanagement", "uniquename", splitValue[1], sElement.isCaseSensitive());
                                                break;
                                            case ISearchAttribute.LESS_THAN_OPERATOR:
                                                sc2.addLessThanElement("com.sap.security.core.usermanagement", "uniquename", splitValue[1], sElement.isCaseSensitive());
                                                break;
                                            default:
                                                sc2.addEqualsElement("com.sap.security.core.usermanagement", "uniquename", splitValue[1], sElement.isCaseSensitive());
                                                break;
                                        }
                                    }
                                }
                                
					        }
					    } else {
					        //search for other attributes than the unique name is also added to the second search
					        switch (sElement.getOperator()){
	                            case ISearchAttribute.EQUALS_OPERATOR:
	                                sc2.addEqualsElement(_nameSpace,_attributeName, _attributeValue, sElement.isCaseSensitive());
	                                break;
	                            case ISearchAttribute.LIKE_OPERATOR:
	                                sc2.addLikeElement(_nameSpace,_attributeName, _attributeValue, sElement.isCaseSensitive());
	                                break;
	                            case ISearchAttribute.GREATER_THAN_OPERATOR:
	                                sc2.addGreaterThanElement(_nameSpace,_attributeName, _attributeValue, sElement.isCaseSensitive());
	                                break;
	                            case ISearchAttribute.LESS_THAN_OPERATOR:
	                                sc2.addLessThanElement(_nameSpace,_attributeName, _attributeValue, sElement.isCaseSensitive());
	                                break;
	                            default:
	                                sc2.addEqualsElement(_nameSpace,_attributeName, _attributeValue, sElement.isCaseSensitive());
	                                break;
					        }                            
					    }					    
					}
					// Every element, rewritten or not, goes into sc with its own operator and case
					// flag.
					switch (sElement.getOperator()){
						case ISearchAttribute.EQUALS_OPERATOR:
							sc.addEqualsElement(_nameSpace,_attributeName, _attributeValue, sElement.isCaseSensitive());
							break;
						case ISearchAttribute.LIKE_OPERATOR:
							sc.addLikeElement(_nameSpace,_attributeName, _attributeValue, sElement.isCaseSensitive());
							break;
						case ISearchAttribute.GREATER_THAN_OPERATOR:
							sc.addGreaterThanElement(_nameSpace,_attributeName, _attributeValue, sElement.isCaseSensitive());
							break;
						case ISearchAttribute.LESS_THAN_OPERATOR:
							sc.addLessThanElement(_nameSpace,_attributeName, _attributeValue, sElement.isCaseSensitive());
							break;
						default:
							sc.addEqualsElement(_nameSpace,_attributeName, _attributeValue, sElement.isCaseSensitive());
							break;
					}
				}
		    } else {
		        sc = ((PrincipalSearchFilter)filter).getSearchCriteriaForDisplayName();
		    }
			// The same size limit and transient flags are copied to sc2 below when it exists.
			sc.setSearchSizeLimit(((IPrincipalSearchFilter)filter).getMaxSearchResultSize());
			
			if (((AbstractPrincipalSearchFilter)filter).getTransientSearchFlags() != null) 
				sc.setTransientSearchFlags(((AbstractPrincipalSearchFilter)filter).getTransientSearchFlags());
			
			if (isBPOSuperAdminSearch && sc2!=null){
			    sc2.setSearchSizeLimit(((IPrincipalSearchFilter)filter).getMaxSearchResultSize());
                
                if (((AbstractPrincipalSearchFilter)filter).getTransientSearchFlags() != null)
                    sc2.setTransientSearchFlags(((AbstractPrincipalSearchFilter)filter).getTransientSearchFlags());
            }
			
			//restrict the role search to the tenant of the logged in user
			String adapterOfLoggedInUser;
            // In AND mode a normal user's search is narrowed to that user's tenant by a
            // lower-cased namespace_name term; OR-mode results are filtered after the search
            // instead.
            adapterOfLoggedInUser = TenantFactory.getAdapterIdOfLoggedInUser();
            //no filter by tenant is added to an "OR" search or a superadmin search
			boolean andMode = !sc.isOrMode();
			if (andMode && !isBPOSuperAdminSearch && (adapterOfLoggedInUser!=null)) {
				String tenant = DataSourceFactory.getInstance().getTenantIdForAdapter(adapterOfLoggedInUser);					    
				if (tenant!=null)
					sc.addEqualsElement("com.sap.security.core.usermanagement", "namespace_name",tenant.toLowerCase(), false);
			}		        

			IPersistenceCollection results = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
			//superadmins can search roles from the different tenants
			if (isBPOSuperAdminSearch && sc2!=null) {
                 // Results of the second search are appended to the first; whether duplicates
                 // merge depends on the collection.
                 IPersistenceCollection results2 = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc2);
                 results.addAll(results2);

                 //remove all roles which are from a different tenant for "or" searches
                 if (!andMode && tenantToSearch!=null){
                     // In OR mode with a known tenant, each found role is loaded and kept only if
                     // its first namespace_name value equals the tenant ignoring case; roles
                     // without that attribute are dropped.
                     IPersistenceCollection newResult = new PersistenceCollection(results.size());
                     Iterator iter = results.iterator();
                     while (iter.hasNext()) {
                         IRole r = getReadonlyRole((String)iter.next(), Role.ROLE_DEFAULT_ATTRIBUTES);
                         String[] namespaces = ((IPrincipal)r).getAttribute("com.sap.security.core.usermanagement", "namespace_name");
                         if (namespaces != null && namespaces.length>0 && namespaces[0].equalsIgnoreCase(tenantToSearch))
                             newResult.add(((IPrincipal)r).getUniqueID());
                     }
                     results = newResult;
                 }
            }
			// For a normal user in OR mode, each id is checked against the tenant through one
			// reused databag; ids failing the check are dropped and traced at debug level.
			if (!andMode && !isBPOSuperAdminSearch && adapterOfLoggedInUser!=null) {
				//"or" searches are not restricted by tenant in the search criteria,
				//therefore all roles found must be checked against the correct tenant
				String tenant = DataSourceFactory.getInstance().getTenantIdForAdapter(adapterOfLoggedInUser);					    
				if (tenant!=null){
						IPersistenceCollection realResult = new PersistenceCollection(results.size());
						PrincipalDatabag dbg = new PrincipalDatabag();
						Iterator iter = results.iterator();
						while (iter.hasNext()) {
							String uniqueID = (String)iter.next();
							try {
								dbg.setUniqueID(uniqueID);
								PrincipalDatabagFactory.getInstance().checkAccessByTenant(dbg, null);
								realResult.add(uniqueID);
							} catch (PersistenceException pex) {
                                if (trace.beDebug())
                                    trace.debugT("searchRoles",pex);
							} finally {
								// Clearing in finally resets the shared databag before the next
								// id, whether the check passed or failed.
								dbg.clear();
							}
						}
						results = realResult;
				}
			}
			
			PrincipalIteratorImpl principalIterator = new PrincipalIteratorImpl(results, 1);
			// The status of sc is attached to the result; the status of sc2 is not.
			principalIterator.setState(sc.getSearchStatus());
			res = principalIterator;
			return res;
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
    }
  
	/**
	 * {@inheritDoc}
	 */
    public IRole getMutableRole(final String uniqueID) throws UMException {
    	try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        try {
	            // getReadonlyRole already throws for a missing role, so the else branch runs only
	            // if it returns null, and then existence is checked directly.
	            IRole r = getReadonlyRole(uniqueID);
                IPrincipalDatabag p = null;
                IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();
	            if(r != null)
	                p = ((AbstractPrincipal)r).getPrincipalDatabag();
	            else {
	                p = new PrincipalDatabag(uniqueID);
	                if(!mFactory.principalDatabagExists(p))
                        throw new NoSuchRoleException("role "+uniqueID+" does not exist");
	            }
	            // The returned Role wraps the databag from getModifyPrincipalDatabag and is not
	            // put into the cache here.
	            return new Role(mFactory.getModifyPrincipalDatabag(p));        
	        } catch (NOPcdRoleException prex) {
	            throw new NoSuchPCDRoleException(prex);
	        }
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}    	
    }
    
    /**
     * {@inheritDoc}
     */
    public int getMaxRoleNameLength() {
        try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        // Read from the properties on each call, falling back to 20.
	        return UMFactory.getProperties().getNumber(MAX_ROLE_NAME_LENGTH_PROP, mm_maxRoleNameLength);
        }finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
        }        
    }

    /**
     * {@inheritDoc}
     */
    public int getMaxRoleDescriptionLength() {
        try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        // Read from the properties on each call, falling back to 20.
	        return UMFactory.getProperties().getNumber(MAX_ROLE_DESCRIPTION_LENGTH_PROP, mm_maxRoleDescriptionLength);
        }finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
        }
    }
    
    public void registerListener(final RoleListener roleListener, final int modifier) {
		try {
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
     		// Registers for notification after the physical commit.
     		this.registerListener(roleListener, modifier, true);
		} finally {
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}
		}
    }


    public void registerListener(final RoleListener roleListener, final int modifier, final boolean notifyAfterPhysicalCommit) {
        try{
            if(mTxSupport){
                InternalUMFactory.setHookInRunningTransaction(mTxSupport);
            }
            boolean registered = false;
            // modifier is a bit mask and each set bit adds a separate wrapper to one list: 1 add,
            // 2 delete, 4 user assigned, 8 group assigned, 0x10 user unassigned, 0x20 group
            // unassigned. Example: 5 registers for add and user-assigned events. Other bits are
            // ignored, and a mask with none of these bits only traces a warning.
            if ((modifier&1)==1) {
                mAddRoleListeners.add(new ListenerWrapper(roleListener, notifyAfterPhysicalCommit));
                registered = true;
            }
            if ((modifier&2)==2) {
                mDeleteRoleListeners.add(new ListenerWrapper(roleListener, notifyAfterPhysicalCommit));
                registered = true;
            }
            if ((modifier&8)==8) {
                mAssignGroupListeners.add(new ListenerWrapper(roleListener, notifyAfterPhysicalCommit));
                registered = true;
            }
            if ((modifier&0x20)==0x20) {
                mUnassignGroupListeners.add(new ListenerWrapper(roleListener, notifyAfterPhysicalCommit));
                registered = true;
            }
            if ((modifier&4)==4) {
                mAssignUserListeners.add(new ListenerWrapper(roleListener, notifyAfterPhysicalCommit));
                registered = true;
            }
            if ((modifier&0x10)==0x10) {
                mUnassignUserListeners.add(new ListenerWrapper(roleListener, notifyAfterPhysicalCommit));
                registered = true;
            }
            if(!registered)
            {
                trace.warningT("registerListener","RoleListener "+roleListener+" could not be registered!");
            }
        }finally{
                if(mTxSupport){
                    InternalUMFactory.setHookInRunningTransaction(false);
                }
        }
        
    }
	/**
	 * Allows to unregister a RoleListener (e.g. when the object referenced by roleListener is being finalized).
	 * @param roleListener the RoleListener to unregister
	 */
	public void unregisterListener(final RoleListener roleListener) {
        try{
            if(mTxSupport){
                    InternalUMFactory.setHookInRunningTransaction(mTxSupport);
            }
            // Wrappers for both commit modes are removed from all six event lists, so callers need
            // not know how the listener was registered; removal depends on how ListenerWrapper
            // compares.
            ListenerWrapper listenWrapperBefore = new ListenerWrapper(roleListener, false);
            mAddRoleListeners.remove(listenWrapperBefore);
            mDeleteRoleListeners.remove(listenWrapperBefore);
            mUnassignGroupListeners.remove(listenWrapperBefore);
            mUnassignUserListeners.remove(listenWrapperBefore);
            mAssignGroupListeners.remove(listenWrapperBefore);
            mAssignUserListeners.remove(listenWrapperBefore);
        
            ListenerWrapper listenWrapperAfter = new ListenerWrapper(roleListener, true);
            mAddRoleListeners.remove(listenWrapperAfter);
            mDeleteRoleListeners.remove(listenWrapperAfter);
            mUnassignGroupListeners.remove(listenWrapperAfter);
            mUnassignUserListeners.remove(listenWrapperAfter);
            mAssignGroupListeners.remove(listenWrapperAfter);
            mAssignUserListeners.remove(listenWrapperAfter);

            mLogOutRoleListener.remove(roleListener);
        }finally {
            if(mTxSupport){
                InternalUMFactory.setHookInRunningTransaction(false);
            }
        }
	}	


	/**
	 * {@inheritDoc}
	 */
    public String[] getUsersOfRole(final String roleId, final boolean recursive) {
    	try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        try {
	            // Loading the role first makes a missing role fail; UMException from the lookup or
	            // iteration becomes unchecked, since the method declares none.
	            IRole role = getReadonlyRole(roleId);
	            Iterator it = role.getUserMembers(recursive);
	            IPersistenceCollection result = new PersistenceCollection();
	            while (it.hasNext())
	            	result.add(it.next());
	            return (String[])result.toArray(new String[0]);
		    } catch (UMException umex) {
		        throw new UMRuntimeException (umex);
		    }
    	}
	    finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
	    }
    }
    
	/**
	 * {@inheritDoc}
	 */
    public String[] getGroupsOfRole(final String roleId, final boolean recursive) {
		try{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        try {
	            IRole role = getReadonlyRole(roleId);
	            // Same collection pattern as getUsersOfRole, over group members.
	            Iterator it = role.getGroupMembers(recursive);
	            IPersistenceCollection result = new PersistenceCollection();
	            while (it.hasNext())
	            	result.add(it.next());
	            return (String[])result.toArray(new String[0]);
		    } catch (UMException umex) {
		        throw new UMRuntimeException (umex);
		    }
		}
		finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
		}
    }

	/**
	 * {@inheritDoc}
	 */    
    public String[] getRolesOfUser(final String userId, final boolean recursive) {
    	try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        try {
	            // Goes through the user factory from UMFactory and collects the ids its role
	            // iterator yields.
	            IUser user = UMFactory.getUserFactory().getUser(userId);
	            Iterator it = user.getRoles(recursive);
	            IPersistenceCollection result = new PersistenceCollection();
	            while (it.hasNext())
	            	result.add(it.next());
	            return (String[])result.toArray(new String[0]);
		    } catch (UMException umex) {
		        throw new UMRuntimeException (umex);
		    }
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
    }

	/**
	 * {@inheritDoc}
	 */
    public String[] getRolesOfGroup(final String groupId, final boolean recursive) {
    	try{           	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        try {
                // Goes through the group factory from UMFactory and collects the ids its role
                // iterator yields.
                IGroup group = UMFactory.getGroupFactory().getGroup(groupId);
	            Iterator it = group.getRoles(recursive);
	            IPersistenceCollection result = new PersistenceCollection();
	            while (it.hasNext())
	            	result.add(it.next());
	            return (String[])result.toArray(new String[0]);
		    } catch (UMException umex) {
		        throw new UMRuntimeException (umex);
		    }
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
    }

	/**
	 * {@inheritDoc}
	 */
    public void addUserToRole(final String userId, final String roleId) throws UMException {    	
    	try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        // A null id and one fixed reserved superuser id are refused before any lookup.
	        if (userId==null)
	            throw new UMException("Cannot add member which has unique id null.");
	        
	        if (userId.equals("USER.SUPERUSER_DATASOURCE.SAPASTERISK"))
	            throw new UMException("SAP* cannot be added to roles.");
	        
	        // The user is loaded to get its unique id; the role is taken mutable through the
	        // factory from UMFactory, not necessarily this instance.
	        final IUser user = UMFactory.getUserFactory().getUser(userId);
	        final IRole role = UMFactory.getRoleFactory().getMutableRole(roleId);
	        
            // The non-recursive membership check makes a repeated assignment a no-op, with no save
            // or commit.
            if (!role.isUserMember(((IPrincipal)user).getUniqueID(), false)) {
                try {
                    role.addUserMember(userId);
                    ((IPrincipalMaint)role).save();
                    ((IPrincipalMaint)role).commit();
                } catch(NOPcdRoleException prex) {
                    throw new NoSuchPCDRoleException(prex);
                }
            }
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
    }
    
    
	public static void addRolePerformed(final String uniqueID) throws UMException{
		// Defaults to the after-commit phase.
		addRolePerformed(uniqueID, true);
	}
	
	/**
	 * Notifies this factory that a new role has been created in some
	 * underlying datastore.
	 * Calling this method notifies all RoleListeners listening for
	 * the ROLE_ADDED_EVENT event (see RoleListener#ROLE_ADDED_EVENT).
	 * @param uniqueID unique identifier of the new role which has to
	 *         be added in the factory. The id of the role that caused the
	 *         operation.
	 * @param physicalCommitDone true if the physical commit directly before this call 
	 * 		 has been successfully performed. Only listeners registered for the
	 * 		 matching commit state are notified.
	 * @throws UMException if an UM related error occurs
	 */
	public static void addRolePerformed(final String uniqueID, boolean physicalCommitDone) throws UMException{
		// Only wrappers whose commit flag equals physicalCommitDone are called, so a listener
		// hears the event only in the phase it registered for. An Exception from a listener is
		// traced and does not stop the loop.
		Iterator iter = mAddRoleListeners.iterator();
		while (iter.hasNext()) {
			ListenerWrapper lw = (ListenerWrapper) iter.next();
            if(physicalCommitDone == lw.notifyAfterPhysicalCommit()){
			    RoleListener rl = (RoleListener) lw.getListener();
	            try {
	                long startTimeStamp = System.currentTimeMillis();
	                rl.roleAdded(uniqueID);
	                long endTimeStamp = System.currentTimeMillis();
	                // The duration covers the listener call alone, in milliseconds from
	                // System.currentTimeMillis.
	                if(mPerfTracer.isActive()) mPerfTracer.log("({0}ms) roleAdded(String) called on RoleListener \"{1}\" for IRole \"{2}\" (committed=\"{3}\").",new Object[]{new Long(endTimeStamp-startTimeStamp),rl,uniqueID,new Boolean(physicalCommitDone)});
	            } catch(Exception thr) {
	            	if(mPerfTracer.isActive()) mPerfTracer.log("Exception occurred while calling roleAdded(String) on RoleListener \"{0}\" for IRole \"{1}\" (committed=\"{2}\").",new Object[]{rl,uniqueID,new Boolean(physicalCommitDone)},thr);
	                if (trace.beDebug()) {
	                    trace.debugT("addRolePerformed", thr);
	                }
	            }
            }
		}
		
		// Runs after the role listeners and forwards the same id and phase to the generic
		// principal listeners.
		PrincipalFactory.addPrincipalPerformed(uniqueID,physicalCommitDone);
	}	
	
	public static void removeRolePerformed(final String client, final String uniqueID) throws UMException{
		// Defaults to the after-commit phase.
		removeRolePerformed(client, uniqueID, true);
	}

	/**
	 * client enabled variant of removeRolePerformed.
	 * 
	 * @param client identifier of a client which will be notified.
	 * @param uniqueID unique identifier of the role which has been
	 *         removed in the factory. The id of the role that caused the
	 *         operation.
	 * @param physicalCommitDone true if the physical commit directly before this call 
	 * 		 has been successfully performed. Only listeners registered for the
	 * 		 matching commit state are notified.
	 * @throws UMException if an UM related error occurs
	 */
	public static void removeRolePerformed(final String client, final String uniqueID, boolean physicalCommitDone) throws UMException{
		// Only listeners stored for the given client are iterated; the client is passed on to
		// PrincipalFactory too.
		Iterator iter = mDeleteRoleListeners.iterator(client);
		while (iter.hasNext()) {
            ListenerWrapper lw = (ListenerWrapper) iter.next();
            if(physicalCommitDone == lw.notifyAfterPhysicalCommit()){
			    RoleListener rl = (RoleListener) lw.getListener();
	            try {
	                long startTimeStamp = System.currentTimeMillis();
	                rl.roleRemoved(uniqueID);
	                long endTimeStamp = System.currentTimeMillis();
                    if(mPerfTracer.isActive()) mPerfTracer.log("({0}ms) roleRemoved(String) called on RoleListener \"{1}\" for IRole \"{2}\" on client \"{3}\" (committed=\"{4}\").",new Object[]{new Long(endTimeStamp-startTimeStamp),rl,uniqueID,client,new Boolean(physicalCommitDone)});
	            } catch(Exception thr) {
	            	if(mPerfTracer.isActive()) mPerfTracer.log("Exception occurred while calling roleRemoved(String) on RoleListener \"{0}\" for IRole \"{1}\" on client \"{2}\" (committed=\"{3}\").",new Object[]{rl,uniqueID,client,new Boolean(physicalCommitDone)},thr);
	                if (trace.beDebug()) {
	                    trace.debugT("removeRolePerformed", thr);
	                }
	            }
            }
		}
		PrincipalFactory.removePrincipalPerformed(client,uniqueID,physicalCommitDone);
	}	

	public static void removeRolePerformed(final String uniqueID) throws UMException{
		removeRolePerformed(uniqueID, true);
	}

	public static void removeRolePerformed(final String uniqueID, boolean physicalCommitDone) throws UMException{
		// Uses the collection's iterator without a client; which entries that covers is decided by
		// the collection.
		Iterator iter = mDeleteRoleListeners.iterator();
		while (iter.hasNext()) {
            ListenerWrapper lw = (ListenerWrapper) iter.next();
            if(physicalCommitDone == lw.notifyAfterPhysicalCommit()){
    		    RoleListener rl = (RoleListener) lw.getListener();
                try {
                    long startTimeStamp = System.currentTimeMillis();
                    rl.roleRemoved(uniqueID);
                    long endTimeStamp = System.currentTimeMillis();
                    if(mPerfTracer.isActive()) mPerfTracer.log("({0}ms) roleRemoved(String) called on RoleListener \"{1}\" for IRole \"{2}\" (committed=\"{3}\").",new Object[]{new Long(endTimeStamp-startTimeStamp),rl,uniqueID,new Boolean(physicalCommitDone)});
                } catch(Exception thr) {
                    if(mPerfTracer.isActive()) mPerfTracer.log("Exception occurred while calling roleRemoved(String) on RoleListener \"{0}\" for IRole \"{1}\" (committed=\"{2}\").",new Object[]{rl,uniqueID,new Boolean(physicalCommitDone)},thr);
                    if (trace.beDebug()) {
                        trace.debugT("removeRolePerformed", thr);
                    }
                }
            }
		}
		PrincipalFactory.removePrincipalPerformed(uniqueID,physicalCommitDone);
	}

	public static void assignUserPerformed(final String roleID, final String userID) throws UMException{
		// Defaults to the after-commit phase.
		assignUserPerformed(roleID, userID, true);
	}

	public static void assignUserPerformed(final String roleID, final String userID, boolean physicalCommitDone) throws UMException{
		// Same phase filter and error handling as addRolePerformed, over the user-assigned
		// listeners.
		Iterator iter = mAssignUserListeners.iterator();
		while (iter.hasNext()) {
            ListenerWrapper lw = (ListenerWrapper) iter.next();
            if(physicalCommitDone == lw.notifyAfterPhysicalCommit()){
    		    RoleListener rl = (RoleListener) lw.getListener();
                try {
                    long startTimeStamp = System.currentTimeMillis();
                    rl.userAssigned(roleID,userID);
                    long endTimeStamp = System.currentTimeMillis();
                    if(mPerfTracer.isActive()) mPerfTracer.log("({0}ms) userAssigned(String,String) called on RoleListener \"{1}\" for IRole \"{2}\" with new member \"{3}\" (committed=\"{4}\").",new Object[]{new Long(endTimeStamp-startTimeStamp),rl,roleID,userID,new Boolean(physicalCommitDone)});
                } catch(Exception thr) {
                    if(mPerfTracer.isActive()) mPerfTracer.log("Exception occurred while calling userAssigned(String,String) on RoleListener \"{0}\" for IRole \"{1}\" with new member \"{2}\" (committed=\"{3}\").",new Object[]{rl,roleID,userID,new Boolean(physicalCommitDone)},thr);
                    if (trace.beDebug()) {
                        trace.debugT("assignUserPerformed", thr);
                    }
                }
            }
        }
		PrincipalFactory.assignPrincipalPerformed(roleID,userID,physicalCommitDone);
	}

	public static void assignGroupPerformed(final String roleID, final String groupID) throws UMException{
		assignGroupPerformed(roleID, groupID, true);
	}

	public static void assignGroupPerformed(final String roleID, final String groupID, boolean physicalCommitDone) throws UMException{
		// Same phase filter and error handling, over the group-assigned listeners;
		// PrincipalFactory hears it as a generic assignment.
		Iterator iter = mAssignGroupListeners.iterator();
		while (iter.hasNext()) {
            ListenerWrapper lw = (ListenerWrapper) iter.next();
            if(physicalCommitDone == lw.notifyAfterPhysicalCommit()){
    		    RoleListener rl = (RoleListener) lw.getListener();
                try {
                    long startTimeStamp = System.currentTimeMillis();
                    rl.groupAssigned(roleID,groupID);
                    long endTimeStamp = System.currentTimeMillis();
                    if(mPerfTracer.isActive()) mPerfTracer.log("({0}ms) groupAssigned(String,String) called on RoleListener \"{1}\" for IRole \"{2}\" with new member \"{3}\" (committed=\"{4}\").",new Object[]{new Long(endTimeStamp-startTimeStamp),rl,roleID,groupID,new Boolean(physicalCommitDone)});
                } catch(Exception thr) {
                    if(mPerfTracer.isActive()) mPerfTracer.log("Exception occurred while calling groupAssigned(String,String) on RoleListener \"{0}\" for IRole \"{1}\" with new member \"{2}\" (committed=\"{3}\").",new Object[]{rl,roleID,groupID,new Boolean(physicalCommitDone)},thr);
                    if (trace.beDebug()) {
                        trace.debugT("assignGroupPerformed", thr);
                    }
                }
            }
        }
		PrincipalFactory.assignPrincipalPerformed(roleID,groupID,physicalCommitDone);
	}


	public static void unassignUserPerformed(final String roleID, final String userID) throws UMException{
		unassignUserPerformed(roleID, userID, true);
	}

	public static void unassignUserPerformed(final String roleID, final String userID, boolean physicalCommitDone) throws UMException{
		// Same phase filter and error handling, over the user-unassigned listeners.
		Iterator iter = mUnassignUserListeners.iterator();
		while (iter.hasNext()) {
            ListenerWrapper lw = (ListenerWrapper) iter.next();
            if(physicalCommitDone == lw.notifyAfterPhysicalCommit()){
    		    RoleListener rl = (RoleListener) lw.getListener();
                try {
                    long startTimeStamp = System.currentTimeMillis();
                    rl.userUnAssigned(roleID,userID);
                    long endTimeStamp = System.currentTimeMillis();
                    if(mPerfTracer.isActive()) mPerfTracer.log("({0}ms) userUnAssigned(String,String) called on RoleListener \"{1}\" for IRole \"{2}\" with former member \"{3}\" (committed=\"{4}\").",new Object[]{new Long(endTimeStamp-startTimeStamp),rl,roleID,userID,new Boolean(physicalCommitDone)});
                } catch(Exception thr) {
                    if(mPerfTracer.isActive()) mPerfTracer.log("Exception occurred while calling userUnAssigned(String,String) on RoleListener \"{0}\" for IRole \"{1}\" with former member \"{2}\" (committed=\"{3}\").",new Object[]{rl,roleID,userID,new Boolean(physicalCommitDone)},thr);
                    if (trace.beDebug()) {
                        trace.debugT("unassignUserPerformed", thr);
                    }
                }
            }
        }
		PrincipalFactory.unassignPrincipalPerformed(roleID,userID,physicalCommitDone);
	}

	public static void unassignGroupPerformed(final String roleID, final String groupID) throws UMException{
		unassignGroupPerformed(roleID, groupID, true);
	}

	public static void unassignGroupPerformed(final String roleID, final String groupID, boolean physicalCommitDone) throws UMException{
		// Same phase filter and error handling, over the group-unassigned listeners.
		Iterator iter = mUnassignGroupListeners.iterator();
		while (iter.hasNext()) {
            ListenerWrapper lw = (ListenerWrapper) iter.next();
            if(physicalCommitDone == lw.notifyAfterPhysicalCommit()){
    		    RoleListener rl = (RoleListener) lw.getListener();
                try {
                    long startTimeStamp = System.currentTimeMillis();
                    rl.groupUnAssigned(roleID,groupID);
                    long endTimeStamp = System.currentTimeMillis();
                    if(mPerfTracer.isActive()) mPerfTracer.log("({0}ms) groupUnAssigned(String,String) called on RoleListener \"{1}\" for IRole \"{2}\" with former member \"{3}\" (committed=\"{4}\").",new Object[]{new Long(endTimeStamp-startTimeStamp),rl,roleID,groupID,new Boolean(physicalCommitDone)});
                } catch(Exception thr) {
                    if(mPerfTracer.isActive()) mPerfTracer.log("Exception occurred while calling groupUnAssigned(String,String) on RoleListener \"{0}\" for IRole \"{1}\" with former member \"{2}\" (committed=\"{3}\").",new Object[]{rl,roleID,groupID,new Boolean(physicalCommitDone)},thr);
                    if (trace.beDebug()) {
                        trace.debugT("unassignGroupPerformed", thr);
                    }
                }
            }
        }
		PrincipalFactory.unassignPrincipalPerformed(roleID,groupID,physicalCommitDone);
	}

	/**
	 * {@inheritDoc}
	 */
    public void addGroupToRole(final String groupId, final String roleId) throws UMException {
    	try{        	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        final IGroup group = UMFactory.getGroupFactory().getGroup(groupId);
	        // Same flow as addUserToRole: an existing non-recursive membership skips the save and
	        // commit.
	        final IRole role = UMFactory.getRoleFactory().getMutableRole(roleId);
	        
            if (!role.isGroupMember(((IPrincipal)group).getUniqueID(), false)) {
                try {
                    role.addGroupMember(groupId);
                    ((IPrincipalMaint)role).save();
                    ((IPrincipalMaint)role).commit();
                } catch(NOPcdRoleException prex){
                    throw new NoSuchPCDRoleException(prex);
                }
            }
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
    }
    
	/**
	 * {@inheritDoc}
	 */
    public void removeUserFromRole(final String userId, final String roleId) throws UMException {
    	try{              	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        // The user is loaded only to get its unique id; the update then removes that id from
	        // the role's member attribute without loading the role or checking membership.
	        final IUser user = UMFactory.getUserFactory().getUser(userId);
            IDistributedTransaction dt=null;
            
	        try {
	            IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();
	            IPrincipalDatabagMaint pm = new PrincipalDatabagMaint(roleId);
	            pm.removeAttributeMaintValue("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", ((IPrincipal)user).getUniqueID());
                dt= mFactory.createDistributedTransaction();
                mFactory.updatePrincipalDatabag(pm, dt);
                dt.commit();
                
				// Both caches are invalidated only after the commit, and only locally; the user
				// entry is looked up by the id passed in.
				UserFactory.invalidateUserInCacheLocally(userId);
				invalidateRoleInCacheLocally(roleId);
	        } catch (NOPcdRoleException prex) {
	            throw new NoSuchPCDRoleException(prex);
	        } catch (CrossTenantAccessDeniedException ctadeex) {
                throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(ctadeex);
            } finally {
                // The rollback runs on every exit once a transaction exists, including after a
                // successful commit.
                if(dt != null)
                    dt.rollback();
            } 
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
    }
    public void removeGroupFromRole(final String groupId, final String roleId) throws UMException {
    	try{              	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        // Same flow as removeUserFromRole, removing the group's unique id and invalidating the
	        // group entry locally.
	        final IGroup group = UMFactory.getGroupFactory().getGroup(groupId);
            IDistributedTransaction dt=null;
            
	        try {
	            IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();
	            IPrincipalDatabagMaint pm = new PrincipalDatabagMaint(roleId);
	            pm.removeAttributeMaintValue("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", ((IPrincipal)group).getUniqueID());
		        dt= mFactory.createDistributedTransaction();
		        mFactory.updatePrincipalDatabag(pm, dt);
		        dt.commit();
		        
				GroupFactory.invalidateGroupInCacheLocally(groupId);
				invalidateRoleInCacheLocally(roleId);
	    } catch (NOPcdRoleException prex) {
	        throw new NoSuchPCDRoleException(prex);
	    } catch (CrossTenantAccessDeniedException ctadeex) {
            throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(ctadeex);
        } finally {
            if(dt != null)
                dt.rollback();
        } 
    }finally{
		if(mTxSupport){
			InternalUMFactory.setHookInRunningTransaction(false);
		}    	
    }
    }

    public IRoleSearchFilter getRoleSearchFilter() throws UMException {
    	try{               	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        return new RoleSearchFilter();
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
    }

    public IRole getRoleByUniqueName(String uniqueName) throws UMException {
    	try{                   	
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
	        if (uniqueName==null)
	            throw new NoSuchRoleException("unique name must not be null");
	                    
	        // Names are cached upper-cased, so a cached name matches regardless of case; a hit
	        // goes straight to getRole with the stored id.
	        String uniqueID = (String)mUNCache.get(uniqueName.toUpperCase());
	        if (uniqueID!=null)
	            return getRole(uniqueID);
	    
            IPersistenceCollection result;
            SearchCriteria sc = new SearchCriteria("ROLE");
                                
            // Names with the PCD prefix are searched in all data sources. Others are limited to
            // the standard role data source, unless a remote producer access exists and the name
            // carries the remote-role prefix with an embedded PCD name.
            if (!uniqueName.startsWith(RemoteRolesDataSource.PCD_UNIQUE_NAME_PREFIX))
            {
                IRemoteProducerAccess rpa = InternalUMFactory.getRemoteProducerAccess();
                if (rpa != null && uniqueName.startsWith(RemoteRolesDataSource.RR_UNIQUE_NAME_PREFIX)) {               
                    int index = uniqueName.indexOf (RemoteRolesDataSource.PCD_UNIQUE_NAME_PREFIX);
                    if (index != -1) {
                        // The producer is the text between the remote prefix and the character
                        // just before the PCD prefix, and the searched name becomes the part from
                        // the PCD prefix on: remote prefix, producer P, one separator, then the
                        // PCD name give producer P.
                        String producer = uniqueName.substring(RemoteRolesDataSource.RR_UNIQUE_NAME_PREFIX.length(), index - 1);
                        uniqueName = uniqueName.substring(index);
                        try {
                            // Producers not found come back as null; the rest are prefixed with
                            // the remote data source id prefix, and the search is limited to that
                            // array only if at least one was found, else no limit is set.
                            String[] producerID = rpa.getProducerIDs(new String[] {producer});
                            boolean prodFound = false;
                            for (int i = 0; i < producerID.length; i++) {
                                if (producerID[i] != null) {
                                    producerID[i] = RemoteRolesDataSource.ID_PREFIX + producerID[i];
                                    prodFound = true;
                                }
                            }    
                            if (producerID.length > 0 && prodFound)
                                sc.setDataSourcesToSearch(producerID);
                        } catch (Exception ex) {
                            if (trace.beDebug()) {
                                trace.debugT("getRoleByUniqueName", ex);
                            }
                            
                            // restrict search to the standard role datasource
                            String[] dataSources =
                                {"UME_ROLE_PERSISTENCE"};
                            sc.setDataSourcesToSearch(dataSources);
                        }
                    } else {
                        // restrict search to the standard role datasource
                        String[] dataSources =
                            {"UME_ROLE_PERSISTENCE"};
                        sc.setDataSourcesToSearch(dataSources);
                    }
                } else {
                    // restrict search to the standard role datasource
                    String[] dataSources =
                        {"UME_ROLE_PERSISTENCE"};
                    sc.setDataSourcesToSearch(dataSources);
                }
            }   
                
            sc.addEqualsElement("com.sap.security.core.usermanagement","uniquename",uniqueName, false);
            result = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
            if (result == null || result.size() == 0)
              throw new NoSuchRoleException( "Role with uniqueName "+ uniqueName +" not found!");
            // More than one match is reported as an error rather than picking one.
            if (result.size() > 1) {
                throw new DuplicateKeyException("Role found, but unique name \""+uniqueName+"\"  is not unique!");
            }
            uniqueID = (String)result.iterator().next();
            // The id is cached under the searched name, which for a remote-form name is the
            // shortened PCD part, so a later call with the full remote form misses the cache.
            mUNCache.put(uniqueName.toUpperCase(), uniqueID);
            return getRole(uniqueID);
    	}finally{
			if(mTxSupport){
				InternalUMFactory.setHookInRunningTransaction(false);
			}    	
    	}
    }
}
