/*
 * Reads, creates, searches and deletes principals whose unique ids begin with a four-character
 * type. Ids starting with USER, GRUP, ROLE or UACC are routed to the user, group, role and
 * user-account factories. Other types are handled here over principal databags from
 * PrincipalDatabagFactory and shared through the static mCache, which cluster messages invalidate
 * locally. Type metadata is stored as principals of type ROOT, with ids and set types cached in a
 * second static cache that registration and deregistration reset. Static listener lists receive
 * add, edit, remove, assign and attribute events through the static ...Performed methods.
 */
package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.AttributeValueAlreadyExistsException;
import com.sap.security.api.IGroup;
import com.sap.security.api.IGroupSearchFilter;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalFactory;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IPrincipalMetaData;
import com.sap.security.api.IPrincipalSearchFilter;
import com.sap.security.api.IPrincipalSet;
import com.sap.security.api.IRole;
import com.sap.security.api.IRoleSearchFilter;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserAccountSearchFilter;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.IUserSearchFilter;
import com.sap.security.api.NoSuchObjectException;
import com.sap.security.api.NoSuchPrincipalException;
import com.sap.security.api.ObjectAlreadyExistsException;
import com.sap.security.api.PrincipalAlreadyExistsException;
import com.sap.security.api.PrincipalAttributeListener;
import com.sap.security.api.PrincipalListener;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.logon.imp.AnonymousUser;
import com.sap.security.core.persistence.IClientDependentPersistenceCollection;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabagFactory;
import com.sap.security.core.persistence.datasource.CrossTenantAccessDeniedException;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.CompanyGroups;
import com.sap.security.core.persistence.datasource.imp.DataSourceBaseImplementation;
import com.sap.security.core.persistence.datasource.imp.RemoteRolesDataSource;
import com.sap.security.core.persistence.datasource.imp.SuperGroups;
import com.sap.security.core.persistence.datasource.imp.TenantGroups;
import com.sap.security.core.persistence.datasource.imp.VirtualGroups;
import com.sap.security.core.persistence.imp.ClientDependentPersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.persistence.imp.PrincipalDatabag;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.PrincipalDatabagMaint;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.persistence.remote.fpn.IRemoteProducerAccess;
import com.sap.security.core.persistence.remote.imp.PrincipalModifiedClusterMessage;
import com.sap.security.core.persistence.util.DataSourceFactory;
import com.sap.security.core.tools.PerformanceTracer;
import com.sap.security.core.util.IClusterMessageListener;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.UMEPermission;
import com.sap.security.core.util.cache.ICache;
import com.sap.security.core.util.imp.Util;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Factory for creating, reading, searching and deleting principals.
 */
public class PrincipalFactory implements IPrincipalFactory {

	/**
	 * Used only as the argument to InternalUMFactory.getTrace when the static mTrace is created.
	 */
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/PrincipalFactory.java#6 $ from $DateTime: 2013/02/25 09:51:38 $ ($Change: 27028 $)";
	
	/**
	 * Property key for the lifetime of mCache; the static initializer reads it with a default of
	 * 28800 and passes it when the cache is created.
	 */
	public static final String DEFAULT_PRINCIPAL_CACHING_TIME = "ume.cache.principal.default_caching_time";
	/**
	 * Property key for the initial size of mCache, read with a default of 500 in the static
	 * initializer.
	 */
	public static final String INITIAL_PRINCIPAL_CACHE_SIZE = "ume.cache.principal.initial_cache_size";
	
	/**
	 * Key in the system property set which holds the number of search hits returned from search.
	 * The value of the property is used to configure the UME in a way to limit the maximum hits
	 * of searches for users, group or roles object.
	 * <br />
	 * <br />
	 * <code>ume.admin.search_maxhits=2000</code>
	 */
	public static final String MAX_SEARCHRESULTS_KEY = "ume.admin.search_maxhits";

	/**
	 * Default value for the property {@link #MAX_SEARCHRESULTS_KEY}.
	 */
	public static final int MAX_SEARCHRESULTS_DEFAULT = 1000;
	
	/**
	 * Type identifier of the metadata principals: getPrincipalMetaData answers it with the
	 * built-in root object, newPrincipalMetaData refuses it, and stored metadata objects are
	 * principals of this type.
	 */
	public static final String PRINCIPAL_METADATA_TYPE = "ROOT";

    /**
     * This constants stores the *-symbol.
     */
    private static final String ASTERISK_SYMBOL = "*";
    
    /**
     * Prefix of the configuration properties listing the attributes used by the simple search.
     */
    public static final String SIMPLE_SEARCH_PROPERTY = "ume.principal.simple_search.attributes.";
    
	private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
	/**
	 * Shared by all instances and keyed by unique id. It holds read principals of the types
	 * handled here, including metadata principals loaded by getPrincipalMetaData.
	 * getReadonlyPrincipal and getReadonlyPrincipals put entries in; the invalidate methods and
	 * the cluster listener remove them.
	 */
	private static ICache mCache;
	private static PerformanceTracer mPerfTracer = PerformanceTracer.getInstance();
	
	/**
	 * Key in mMetaDataCache for the String[] of metadata principal ids built by
	 * getPrincipalMetaDataIds.
	 */
	private final static String METADATA_CACHE_KEY =  "UMEPrincipalMetaData";
	/**
	 * Key in mMetaDataCache for the String[] of principal set type identifiers built by
	 * getKnownPrincipalSetTypesInternally.
	 */
	private final static String PRINCIPAL_SET_TYPES_KEY =  "UMEPrincipalSetTypes";
	
	/**
	 * These lists hold listeners for principal changes. The corresponding event is get/set as stated in these lists' names.
	 */
	private static IClientDependentPersistenceCollection mAddPrincipalsListeners;
	/**
	 * Only this list is also iterated per client, by removePrincipalPerformed(String, String,
	 * boolean); the other lists are always iterated without a client argument.
	 */
	private static IClientDependentPersistenceCollection mRemovePrincipalsListeners;
	private static IClientDependentPersistenceCollection mEditPrincipalsListeners;
	private static IClientDependentPersistenceCollection mPrincipalAttributeValueAddedListeners;
	private static IClientDependentPersistenceCollection mPrincipalAttributeValueRemovedListeners;
	private static IClientDependentPersistenceCollection mPrincipalAttributeSetListeners;
	private static IClientDependentPersistenceCollection mPrincipalAttributeDeletedListeners;
	private static IClientDependentPersistenceCollection mAssignPrincipalsListeners;
	private static IClientDependentPersistenceCollection mUnAssignPrincipalsListeners;
	/**
	 * Unique names of roles checked by isDeployedRole; an entry containing an asterisk is matched
	 * as a prefix, the others as whole names.
	 */
	private static IPersistenceCollection DEPLOYED_ROLES_UNIQUE_NAMES;
		
	static {
	    // The two cache properties are read once at class load, so a changed caching time or
	    // initial size takes effect only when the class is loaded again.
	    IUMParameters props = UMFactory.getProperties();
	    int maxLifeTime = props.getNumber(DEFAULT_PRINCIPAL_CACHING_TIME, 28800);
	    int initialSize = props.getNumber(INITIAL_PRINCIPAL_CACHE_SIZE, 500);
		mCache = InternalUMFactory.getCache(4, initialSize, maxLifeTime, PrincipalFactory.class.getName() + "_mCache" );
		// mMetaDataCache is declared further down without an initializer, so this assignment
		// stands; an initializer added to that declaration would run after this block and
		// overwrite it. The initial size of 2 fits the two keys it holds.
		mMetaDataCache = InternalUMFactory.getCache(4, 2, -1, PrincipalFactory.class.getName() + "_mMetaDataCache");
		
		// Each event kind has its own list, so registerListener can subscribe one listener to
		// several kinds by modifier bits, and unregisterListener must remove it from every list.
		mAddPrincipalsListeners = new ClientDependentPersistenceCollection();
		mRemovePrincipalsListeners = new ClientDependentPersistenceCollection();
		mEditPrincipalsListeners = new ClientDependentPersistenceCollection();
		mPrincipalAttributeSetListeners = new ClientDependentPersistenceCollection();
		mPrincipalAttributeDeletedListeners = new ClientDependentPersistenceCollection();
		mPrincipalAttributeValueAddedListeners = new ClientDependentPersistenceCollection();
		mPrincipalAttributeValueRemovedListeners = new ClientDependentPersistenceCollection();
		mAssignPrincipalsListeners = new ClientDependentPersistenceCollection();
		mUnAssignPrincipalsListeners = new ClientDependentPersistenceCollection();

		// Filled with four fixed unique names; isDeployedRole is the only reader of this
		// collection.
		DEPLOYED_ROLES_UNIQUE_NAMES = new PersistenceCollection();
		DEPLOYED_ROLES_UNIQUE_NAMES.add("Administrator");
		DEPLOYED_ROLES_UNIQUE_NAMES.add("Everyone");
		DEPLOYED_ROLES_UNIQUE_NAMES.add("Guest");
		DEPLOYED_ROLES_UNIQUE_NAMES.add("SAP*");
		
		// mRootMetaData is also declared further down without an initializer, so this value
		// survives class initialization.
		mRootMetaData = new RootMetaDataObject();
		
	    // Registering at class load means cluster messages invalidate cached principals as soon as
	    // the class is loaded, even before any instance exists.
	    InternalUMFactory.getPlatformTools().registerClusterMessageListener(new PrincipalModificationListener());
	}
	
	public PrincipalFactory() {
		if(mTrace.bePath()) {
			mTrace.entering("constructor");
		}
		// Each instance starts with hook bracketing off until setTxSupport is called.
		mTxSupport = false;
		try {
			// Called only for its side effect of getting the databag factory, so a persistence
			// setup failure surfaces here as an unchecked UMRuntimeException rather than at the
			// first principal access.
			PrincipalDatabagFactory.getInstance();
		} catch(PersistenceException ex) {
			throw new UMRuntimeException(ex);
		}
		if(mTrace.bePath()) {
			mTrace.exiting("constructor");
		}
	}
	
	/**
	 * Invalidates the cached principals named in a received cluster message.
	 */
	private static class PrincipalModificationListener
		implements IClusterMessageListener {

		/**
		 * Messages of other types are only traced. For a PrincipalModifiedClusterMessage, each id
		 * is sorted by its leading four characters into users, accounts, groups, roles or other
		 * principals, and each group that received ids is invalidated locally through the factory
		 * that caches that type.
		 */
		public void receiveMessage(Serializable message) {
			if(mPerfTracer != null && mPerfTracer.isActive()) {
				mPerfTracer.log("Received cluster message {0}", new Object[]{message});
			}
			
			if(message instanceof PrincipalModifiedClusterMessage) {
				
				if(mPerfTracer != null && mPerfTracer.isActive()) {
					mPerfTracer.log("Cluster message is an instance PrincipalModifiedClusterMessage", null);
				}
				
				PrincipalModifiedClusterMessage pmcm = (PrincipalModifiedClusterMessage)message;
				IPersistenceCollection c = pmcm.getIDs();

				// Each set stays null until its first id arrives, so a factory is called only when
				// the message holds ids of its type.
				Set usersToInvalidate = null;
				Set accountsToInvalidate = null;
				Set groupsToInvalidate = null;
				Set rolesToInvalidate = null;
				Set principalsToInvalidate = null;
				
				// Example: ids USER.a, ROLE.b and CUST.c put one id each into the user, role and
				// other-principal sets; the group and account factories are not called.
				for (Iterator iter = c.iterator(); iter.hasNext();) {
					String uniqueID = (String) iter.next();
					if(uniqueID.startsWith("USER")) {
						if(usersToInvalidate == null) {
							usersToInvalidate = new HashSet();
						}
						usersToInvalidate.add(uniqueID);
					} else if(uniqueID.startsWith("UACC")) {
						if(accountsToInvalidate == null) {
							accountsToInvalidate = new HashSet();
						}
						accountsToInvalidate.add(uniqueID);
					} else if(uniqueID.startsWith("GRUP")) {
						if(groupsToInvalidate == null) {
							groupsToInvalidate = new HashSet();
						}
						groupsToInvalidate.add(uniqueID);
					} else if(uniqueID.startsWith("ROLE")) {
						if(rolesToInvalidate == null) {
							rolesToInvalidate = new HashSet();
						}
						rolesToInvalidate.add(uniqueID);
					} else {
						if(principalsToInvalidate == null) {
							principalsToInvalidate = new HashSet();
						}
						principalsToInvalidate.add(uniqueID);
					}
				}

				if(usersToInvalidate != null) {
					UserFactory.invalidateUsersInCacheLocally(usersToInvalidate);
				}
				
				if(accountsToInvalidate != null) {
					UserAccountFactory.invalidateUserAccountsInCacheLocally(accountsToInvalidate);
				}

				if(groupsToInvalidate != null) {
					GroupFactory.invalidateGroupsInCacheLocally(groupsToInvalidate);
				}

				if(rolesToInvalidate != null) {
					RoleFactory.invalidateRolesInCacheLocally(rolesToInvalidate);
				}

				if(principalsToInvalidate != null) {
					PrincipalFactory.invalidatePrincipalsInCacheLocally(principalsToInvalidate);
				}

				// Receives the full id collection regardless of prefix, after all the per-type
				// invalidations above.
				UserFactory.invalidateUsersAffectedByModifications(c);
			}
		}
	}

	/**
	 * Loads the role through the role factory, so an unknown id surfaces as that factory's
	 * UMException; a null id or a role without unique name gives false. An entry with an asterisk
	 * matches when the unique name starts with the text before the asterisk; other entries must
	 * equal it. Both sides are upper-cased first, so a role named guest matches the entry Guest.
	 */
	private boolean isDeployedRole(String uniqueID) throws UMException {
		
		if (uniqueID == null) {
			return false;
		}
		
		IRole r = UMFactory.getRoleFactory().getRole(uniqueID);
		String uniqueName = r.getUniqueName();
		
		if (uniqueName != null) {
			
			Iterator iter = DEPLOYED_ROLES_UNIQUE_NAMES.iterator();
			
			while (iter.hasNext()) {
				String name = (String) iter.next();
		
				int index = name.indexOf(ASTERISK_SYMBOL);
				if (index != -1) {
					if (uniqueName.toUpperCase().startsWith(name.substring(0, index).toUpperCase())) {
						return true;
					}
				} else {				
					if (uniqueName.toUpperCase().equals(name.toUpperCase())) {
						return true;
					}
				}
			}

			return false;
		} else {
			return false;
		}

		
	}

	public boolean isPrincipalAttributeModifiable( final IPrincipal principal, String namespace, String attributename )
			throws UMException
	{
		try
		{
			// When txSupport was set, the hook flag is raised here and cleared in the finally
			// block; the same bracketing appears in most public methods below.
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
			// A saved principal is checked by its unique id. A principal without id, such as a new
			// one built on AbstractPrincipal, is checked on its in-memory databag. Any other
			// principal without id gives false.
			String uniqueID = principal.getUniqueID();
			if( uniqueID != null )
			{
				return isPrincipalAttributeModifiable( uniqueID, namespace, attributename );
			}
			else if( principal instanceof AbstractPrincipal )
			{
				return isPrincipalAttributeModifiable( ((AbstractPrincipal)principal).getPrincipalDatabag(), namespace, attributename );
			}
			return false; 
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}
	
	/**
	 * The databag factory decides first. Only if it allows the change and write permission checks
	 * are enabled must the logged-in user also hold the EDIT permission, so either refusal yields
	 * false.
	 */
	private boolean isPrincipalAttributeModifiable( final IPrincipalDatabag principal, String namespace, String attributename )
	throws UMException
	{			
		
		boolean result = true;

		// The placeholder is used both in the factory check and in the permission name, so a null
		// namespace never reaches either of them as null.
		if( namespace == null )
		{
			namespace = "THIS_IS_A_NAMESPACE_PLACEHOLDER_FOR_NULL_NAMESPACES";
		}		
		String uniqueID = principal.getUniqueID();
		{
			IPrincipalDatabagFactory mFactory  = PrincipalDatabagFactory.getInstance();
			result = mFactory.isPrincipalDatabagAttributeModifiable( principal, namespace, attributename );
			if ( result && AbstractPrincipal.mPermissionCheckEnabledWrite )
			{
				// check whether the user (if any) is logged in and if yes, if this user 
				// has the permission to modify attributes on this user with this namespace
				String[] idParts = principal.getIDParts(); 
				uniqueID = PrincipalDatabagFactory.getInstance().getUniqueIDOfPrincipal( principal );
				
				// The permission type is the first id part, and its name joins namespace and
				// attribute with a dot; for namespace com.example and attribute mobile the name is
				// com.example.mobile.
				UMEPermission p = new UMEPermission( idParts[0], "EDIT", namespace + "." + attributename, uniqueID, null );				
				if(InternalUMFactory.loggedInUserHasPermission( p) == false) {
					result = false;
				}	
			}			
		}
		return result;
	}
	
	public boolean isPrincipalAttributeModifiable( String uniqueId, String namespace, String attributename )
	throws UMException
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
			// A new PrincipalDatabag built from the id serves only as a handle for the check; a
			// null id gives false without asking the databag factory.
			if( uniqueId != null )
			{
				PrincipalDatabag p = new PrincipalDatabag(uniqueId);
				
				return isPrincipalAttributeModifiable( p, namespace, attributename );				
			}
			return false;			
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}
	
	
	public String getPrincipalType(String uniqueId) throws UMException {
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
			// Returns null for a null id. Known prefixes map directly to an interface name: ROOT,
			// PERM and CMCO count as plain principals, and ACTN, CMCS and CMRG as principal sets.
			// For other prefixes the type's metadata decides.
			String principalType = null;
			if(uniqueId != null) {
				if(uniqueId.startsWith("USER")) {
					principalType = "IUser";
				}
				else if(uniqueId.startsWith("GRUP")) {
					principalType = "IGroup";
				}
				else if(uniqueId.startsWith("UACC")) {
					principalType = "IUserAccount";
				}
				else if(uniqueId.startsWith("ROLE")) {
					principalType = "IRole";
				}
				else if(uniqueId.startsWith("ROOT")) {
					principalType = "IPrincipal";
				}
				else if(uniqueId.startsWith("PERM")) {
					principalType = "IPrincipal";
				}
				else if(uniqueId.startsWith("ACTN")) {
					principalType = "IPrincipalSet";
				}
				else if(uniqueId.startsWith("CMCS")) {
					principalType = "IPrincipalSet";
				}
				else if(uniqueId.startsWith("CMRG")) {
					principalType = "IPrincipalSet";
				}
				else if(uniqueId.startsWith("CMCO")) {
					principalType = "IPrincipal";
				}
				else {
					/*
						The uniqueID has not one of the predefined prefixes. So do the following:
						- split the uniqueID
						- get the first part of it which identifies the subtype (e.g. "ROLE")
						- get the meta data of this subtype
						- if the meta data describes a principal set, then return
						  IPrincipalSet as principal type, otherwise IPrincipal
						- if there is no such meta data in the system, then assume that we deal with a
						  principal
					*/
					IPrincipalMetaData pmd = null;
					// parts[0] is the type part of the id. Metadata with principal type 1 marks a
					// principal set, and a type without metadata counts as a plain principal,
					// traced only at debug level.
					String[] parts = DataSourceBaseImplementation.staticSplitPrincipalDatabagID(uniqueId);
					try {
						pmd = getPrincipalMetaData(parts[0]);
						switch(pmd.getPrincipalType()) {
							case 1:
								principalType = "IPrincipalSet";
								break;
							default:
								principalType = "IPrincipal";
								break;
						}
					} catch(NoSuchObjectException nsoex) {
						principalType = "IPrincipal";
						if(mTrace.beDebug()) {
							mTrace.debugT("getPrincipalType", nsoex);
						}
					}
				}
			}
			return principalType;
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	/**
	 * Exposes the shared principal cache itself; anything done through it affects all instances.
	 */
	public static ICache getCache() {
		return mCache;
	}

	/**
	 * These invalidate methods are synchronized on the class, so they run one at a time with
	 * respect to each other.
	 */
	public static synchronized void invalidateCache() {
		mCache.invalidate();
	}

	public static synchronized void invalidatePrincipalInCache( String uniqueID ) {
		mCache.invalidate( uniqueID );
	}

	/**
	 * The Locally variants call the cache's local invalidation; PrincipalModificationListener uses
	 * invalidatePrincipalsInCacheLocally for ids received in a cluster message.
	 */
	public static synchronized void invalidatePrincipalInCacheLocally( String uniqueID ) {
		mCache.invalidateLocally( uniqueID );
	}

	public static synchronized void invalidatePrincipalsInCache( Set uniqueIDs ) {
		mCache.invalidateSet( uniqueIDs );
	}

	public static synchronized void invalidatePrincipalsInCacheLocally( Set uniqueIDs ) {
		mCache.invalidateLocallySet( uniqueIDs );
	}


	/**
	 * Set only through setTxSupport. When true, the methods below call
	 * setHookInRunningTransaction(true) on entry and setHookInRunningTransaction(false) in their
	 * finally blocks.
	 */
	private boolean mTxSupport;

	
	public void replacePrincipalInCache( IPrincipal cuo )
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
				// The old entry is dropped through the synchronized static invalidation before the
				// new object is put under the same id.
				String id = cuo.getUniqueID();
				invalidatePrincipalInCache(id);
				mCache.put(id, cuo);
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}
	
	public void replacePrincipalInCacheLocally( IPrincipal cuo )
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
				// Same as replacePrincipalInCache but with the cache's local invalidation;
				// getReadonlyPrincipal uses this variant after merging newly loaded attributes
				// into a cached principal.
				String id = cuo.getUniqueID();
				mCache.invalidateLocally(id);
				mCache.put(id, cuo);
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	/**
	 * Indicates, whether a principal with a Unique ID can be modified.
	 *
	 * @param uniqueId
	 * uniqueId of the principal
	 * @return
	 * <code>true</code> if the principal can be modified,
	 * <code>false</code> otherwise
	 * @throws UMException
	 * Indicates a general error during the execution.
	 * 
	 */
	public boolean isPrincipalModifiable( String uniqueId )
			throws UMException
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
				boolean result = true;
				// The answer comes entirely from the databag factory; unlike isPrincipalDeletable,
				// no permission of the logged-in user is checked here.
				IPrincipalDatabagFactory mFactory  = PrincipalDatabagFactory.getInstance();
				result = mFactory.isPrincipalDatabagModifiable( uniqueId );
				return result; 
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}
	
	/**
	 * Indicates, whether a principal with a Unique ID can be deleted.
	 *
	 * @param uniqueId The unique id of the principal.
	 * @return
	 * <code>true</code> if the principal can be deleted,
	 * <code>false</code> otherwise
	 * @throws UMException
	 * Indicates a general error during the execution.
	 * 
	 */
	public boolean isPrincipalDeletable( String uniqueId )
			throws UMException
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
				if ( uniqueId==null)
					return false; 

				boolean result = true;
				
				// For the four standard types, deletion first requires the attribute naming the
				// principal to be modifiable: j_user for accounts and uniquename for the others.
				// That check includes the EDIT permission when write checks are on. Other types
				// skip this step.
				if (uniqueId.startsWith("USER"))
					result = isPrincipalAttributeModifiable( uniqueId, "com.sap.security.core.usermanagement", "uniquename" );
				else if (uniqueId.startsWith("UACC"))
					result = isPrincipalAttributeModifiable( uniqueId, "com.sap.security.core.usermanagement", "j_user" );
				else if (uniqueId.startsWith("GRUP"))
					result = isPrincipalAttributeModifiable( uniqueId, "com.sap.security.core.usermanagement", "uniquename" );
				else if (uniqueId.startsWith("ROLE"))
					result = isPrincipalAttributeModifiable( uniqueId, "com.sap.security.core.usermanagement", "uniquename" );

				IPrincipalDatabagFactory mFactory  = PrincipalDatabagFactory.getInstance();
				// Because of short-circuit evaluation, the databag factory is asked only when the
				// attribute check passed.
				result = result && mFactory.isPrincipalDatabagDeletable( uniqueId );	

				if ( result && (AbstractPrincipal.mPermissionCheckEnabledWrite ))
				{
					// The permission type is the id's first four characters; an id shorter than
					// four characters makes substring throw StringIndexOutOfBoundsException.
					UMEPermission p = new UMEPermission( uniqueId.substring(0,4), "DELETE", "com.sap.security.core.usermanagement.uniqueid", uniqueId, null );

					if(InternalUMFactory.loggedInUserHasPermission( p) == false) {
						return false;
					}	
				}			
					
				return result; 
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}
	
	public String[] getPrincipalIdParts(String uniqueId) throws UMException {
		try {
			if (mTxSupport) {
				/* register de.hooks, if no local transactions supported */
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
			
			// Uses the same static splitting routine as getPrincipalType and cleanupPrincipal, so
			// all three see the same parts.
			return DataSourceBaseImplementation.staticSplitPrincipalDatabagID(uniqueId);
		} finally {
			if(mTxSupport) {
				/* register de.hooks, if no local transactions supported */
				InternalUMFactory.setHookInRunningTransaction(false);
			}
		}
	}

	public IPrincipal getPrincipal(String uniqueID, AttributeList attributeList) throws UMException {
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
			// Standard types come from their own factories, and any UMException from them is
			// rethrown as NoSuchPrincipalException. Other ids are read through
			// getReadonlyPrincipal and wrapped: in a PrincipalSetWrapper when the type's metadata
			// has principal type 1, otherwise in a PrincipalWrapper, which is also the result when
			// metadata is missing or the lookup fails.
			if(uniqueID == null) {
				String errorMessage = "Cannot find principal when uniqueID is null!";
				throw new NoSuchPrincipalException(errorMessage);
			}
			try {
				if(uniqueID.startsWith("GRUP")) {
					return (UMFactory.getGroupFactory().getGroup(uniqueID, attributeList));
				} else if(uniqueID.startsWith("USER")) {
					return (UMFactory.getUserFactory().getUser(uniqueID, attributeList));
				} else if(uniqueID.startsWith("ROLE")) {
					return (UMFactory.getRoleFactory().getRole(uniqueID, attributeList));
				} else if(uniqueID.startsWith("UACC")) {
					return (UMFactory.getUserAccountFactory().getUserAccount(uniqueID, attributeList));
				}
			} catch(UMException exc) {
				throw new NoSuchPrincipalException(exc);
			}
			IPrincipal p = getReadonlyPrincipal(uniqueID, attributeList);
			try {
				try {
					IPrincipalMetaData pmd = null;
					
					// getPrincipalTypeIdentifier throws for ids without a dot at index 4. That
					// UMException lands in the outer catch, is traced as an error, and the plain
					// wrapper is returned.
					pmd = getPrincipalMetaData(this.getPrincipalTypeIdentifier(uniqueID));
					switch(pmd.getPrincipalType()) {
						case 1:
							return (new PrincipalSetWrapper((IPrincipalSet) p, attributeList));
						default:
							return (new PrincipalWrapper(p, attributeList));
					}
					
				} catch(NoSuchObjectException nsoex) {
					if(mTrace.beDebug()) {
						mTrace.debugT("getPrincipal", nsoex);
					}
				}
				return (new PrincipalWrapper(p, attributeList));
			} catch(UMException umex) {
				if(mTrace.beError()) {
					mTrace.errorT("getPrincipal", umex.getMessage(), umex);
				}
			}
			return (new PrincipalWrapper(p, attributeList));
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	public ISearchResult simplePrincipalSearch(String searchCriteria, String principalType, int mode, boolean caseSensitive, Map searchAttributes) throws UMException {
		try {
			if (mTxSupport) {
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}
			
			// Builds SearchCriteria from the configured simple-search attributes of the requested
			// type and runs it. It can add users found through their accounts, filters by company
			// or tenant, and caps the hits. principalType accepts the interface name or the
			// four-letter prefix of users, accounts, groups or roles; anything else throws
			// UMException.
			String tenant = null;
			String company = null;
			String producer = null;
			String[] dataSourcesToSearch = null;
			
			// Scope comes from searchAttributes. Without a global repository, the tenant is that
			// of the logged-in user's adapter, or the TENANT entry when none is found and the user
			// is a service-provider administrator. With a global repository the company entry is
			// used instead. The producer and datasource entries are read in both cases.
			if(searchAttributes != null) {
				if((PrincipalDatabagFactory.getInstance()).isNotGlobalRepositoryAvailable()) {
					String adapterOfLoggedInUser = TenantFactory.getAdapterIdOfLoggedInUser();
					if(adapterOfLoggedInUser != null) {
						tenant = DataSourceFactory.getInstance().getTenantIdForAdapter(adapterOfLoggedInUser);
					}
					if((tenant == null) && TenantFactory.isLoggedInUserServiceProviderAdmin()) {
						tenant = (String) searchAttributes.get("TENANT");
					}
				} else {
					company = (String) searchAttributes.get("company");
				}
				producer = (String) searchAttributes.get("producer");
				dataSourcesToSearch = (String[])searchAttributes.get("datasource");
			}
			
			Collection c = null;
			SearchCriteria psf = null, uasf = null;
			String checkAttributeAfterSearch = null;
			
			if("IUser".equals(principalType)
			|| ("USER".equals(principalType))) {
				
				/* IUser */
				String property = SIMPLE_SEARCH_PROPERTY + "user";
				// The property lists attributes searched with the same text. j_user and logonalias
				// belong to accounts, so they move to a separate UACC search and are removed from
				// c before the mode is chosen. Example: uniquename,j_user,lastname leaves
				// uniquename and lastname in c, so psf uses OR mode.
				c = splitCommaSeparatedValue(property);
				
				/* if logonalias/j_user are set */
				if(c.contains("j_user")) {
					uasf = new SearchCriteria(true, "UACC");
					uasf.addSearchElement("com.sap.security.core.usermanagement", "j_user", searchCriteria, mode, caseSensitive);
					c.remove("j_user");
				}
				if(c.contains("logonalias")) {
					if(uasf == null) uasf = new SearchCriteria(true, "UACC");
					uasf.addSearchElement("com.sap.security.core.usermanagement", "logonalias", searchCriteria, mode, caseSensitive);
					c.remove("logonalias");
				}
				
				/* determine OR mode */
				if(c.size() < 2 || (ASTERISK_SYMBOL.equals(searchCriteria) && 1 == mode)) {
					psf = new SearchCriteria(false, "USER");
				} else {
					psf = new SearchCriteria(true, "USER");
				}
				
				// The tenant value ALL searches every repository; any other tenant limits the
				// search to that tenant's adapter.
				if(tenant != null) {
					if(tenant.equals("ALL")) {
						psf.setDataSourcesToSearch(
							PrincipalDatabagFactory.getInstance().getAllRepositoryIds());
					} else {
						psf.setDataSourcesToSearch(
							new String[] {DataSourceFactory.getInstance().getAdapterIdForTenant(tenant)});
					}
				}
				
				// In AND mode the company can be one more search element. In OR mode it would
				// become one more alternative, so it is checked on each hit after the search
				// instead.
				if(company != null) {
					if(c.size() < 2 || (ASTERISK_SYMBOL.equals(searchCriteria) && 1 == mode)) {
						psf.addSearchElement("com.sap.security.core.usermanagement", "company", company, 0, false);
					} else {
						checkAttributeAfterSearch = "company";
					}
				}
			} else if("IUserAccount".equals(principalType)
				   || ("UACC".equals(principalType))) {
				
				/* IUserAccount */
				String property = SIMPLE_SEARCH_PROPERTY + "account";
				c = splitCommaSeparatedValue(property);
				
				/* determine OR mode */
				if(c.size() < 2) {
					psf = new SearchCriteria(false, "UACC");
				} else {
					psf = new SearchCriteria(true, "UACC");
				}
				
				if(tenant != null) {
					if(tenant.equals("ALL")) {
						psf.setDataSourcesToSearch(
							PrincipalDatabagFactory.getInstance().getAllRepositoryIds());
					} else {
						psf.setDataSourcesToSearch(
							new String[] {DataSourceFactory.getInstance().getAdapterIdForTenant(tenant)});
					}
				}
				
				// For accounts the company is always checked after the search, on the account's
				// assigned user.
				if(company != null) {
					checkAttributeAfterSearch = "company";
				}
			} else if("IGroup".equals(principalType)
				   || ("GRUP".equals(principalType))) {
				
				/* IGroup */
				String property = SIMPLE_SEARCH_PROPERTY + "group";
				c = splitCommaSeparatedValue(property);
				
				/* determine OR mode */
				if(c.size() < 2 || (ASTERISK_SYMBOL.equals(searchCriteria) && 1 == mode)) {
					psf = new SearchCriteria(false, "GRUP");
				} else {
					psf = new SearchCriteria(true, "GRUP");
				}
				
				// Groups keep their tenant or company in the company attribute, so the tenant,
				// unless ALL, and the company are both added as elements in AND mode and both
				// checked after the search in OR mode.
				if(c.size() < 2 || (ASTERISK_SYMBOL.equals(searchCriteria) && 1 == mode)) {
					if(tenant != null) {
						if(!tenant.equals("ALL")) {
							psf.addSearchElement("com.sap.security.core.usermanagement", "company", tenant, 0, false);
						}
					}
					
					if(company != null) {
						psf.addSearchElement("com.sap.security.core.usermanagement", "company", company, 0, false);
					}
				} else {
					if((tenant != null && !tenant.equals("ALL")) || (company != null)) {
						checkAttributeAfterSearch = "company";
					}
				}
			} else if("IRole".equals(principalType)
				   || ("ROLE".equals(principalType))) {
					
				/* IRole */
				String property = SIMPLE_SEARCH_PROPERTY + "role";
				c = splitCommaSeparatedValue(property);
				
				/* determine OR mode */
				if(c.size() < 2) {
					psf = new SearchCriteria(false, "ROLE");
				} else {
					psf = new SearchCriteria(true, "ROLE");
				}
				
				// For roles the scope attribute is namespace_name. Scope elements are added
				// directly when there are fewer than two attributes or the search is a wildcard;
				// otherwise each hit is checked after the search.
				if(c.size() >= 2 && (!"*".equals(searchCriteria) || 1 != mode)) {
					if((tenant != null && !tenant.equals("ALL")) || (company != null)) {
						checkAttributeAfterSearch = "namespace_name";
					}
				} else {
					if(tenant != null) {
						if(!tenant.equals("ALL")) {
							psf.addSearchElement("com.sap.security.core.usermanagement", "namespace_name", tenant, 0, false);
						}
					}
					
					if(company != null) {
						psf.addSearchElement("com.sap.security.core.usermanagement", "namespace_name", company, 0, false);
					}
				}
				
				/* adapt search range */
				IRemoteProducerAccess pAccess = InternalUMFactory.getRemoteProducerAccess();
				// With remote producer access, a producer of * searches the remote role data
				// sources of all known producers, a known producer searches only its own, and an
				// unknown producer ends the search at once with an empty result.
				if(pAccess != null) {
					if(producer != null) {
						Collection knownproducers = pAccess.getAvailabeProducers();
						if(knownproducers.contains(producer) || ASTERISK_SYMBOL.equals(producer)) {
							if(ASTERISK_SYMBOL.equals(producer)) {
								Collection dataSources = new HashSet();
								for(Iterator iter = knownproducers.iterator(); iter.hasNext(); ) {
									dataSources.add(new StringBuffer().append(RemoteRolesDataSource.ID_PREFIX).append(iter.next().toString()).toString());
								}
								psf.setDataSourcesToSearch((String[]) dataSources.toArray(new String[dataSources.size()]));
							} else {
								psf.setDataSourcesToSearch(new String[] { new StringBuffer().append(RemoteRolesDataSource.ID_PREFIX).append(producer).toString() });
							}
						} else {
							return new PrincipalIteratorImpl(new PersistenceCollection());
						}
					}
				}
			} else {
				throw new UMException("Allowed values for principalType argument are: IUser, IUserAccount, IGroup, and IRole");
			}
		
			// The normal case adds one element per configured attribute with the caller's mode and
			// case setting. A wildcard search instead matches everything on j_user for accounts or
			// on uniquename for the others, and drops the account search, because every user is
			// already matched.
			if(!ASTERISK_SYMBOL.equals(searchCriteria) || 1 != mode) {
				for(Iterator iter = c.iterator(); iter.hasNext(); ) {
					psf.addSearchElement("com.sap.security.core.usermanagement", (String) iter.next(), searchCriteria, mode, caseSensitive);
				}
			} else {
				if("IUserAccount".equals(principalType)
				|| ("UACC".equals(principalType))) {
					psf.addSearchElement("com.sap.security.core.usermanagement", "j_user", ASTERISK_SYMBOL,
										 1, caseSensitive);
				} else {
					psf.addSearchElement("com.sap.security.core.usermanagement", "uniquename", ASTERISK_SYMBOL,
										 1, caseSensitive);
				}
				uasf = null;
			}

			/* set transient search flags */
			if(searchAttributes != null) {	
				Set keys = searchAttributes.keySet();
				for(Iterator it = keys.iterator(); it.hasNext(); ) {
					String key = (String) it.next();
					Object value = searchAttributes.get(key);
					if(value != null) {
						psf.setTransientSearchFlag(key, value);
					}
				}
			}
			
			/* set data sources to search */
			if(dataSourcesToSearch != null) {
				psf.setDataSourcesToSearch(dataSourcesToSearch);
			}
			
			IPersistenceCollection rsr = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(psf);
			int searchResultStatus = psf.getSearchStatus();
			
			// Account hits are turned into their assigned user ids and appended to the user hits;
			// the status bits of both searches are combined with OR.
			if(uasf != null) {
				if(dataSourcesToSearch != null) {
					uasf.setDataSourcesToSearch(dataSourcesToSearch);
				}
				IPersistenceCollection uasr = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(uasf);
				searchResultStatus |= uasf.getSearchStatus();
				IPersistenceCollection realResult = new PersistenceCollection(rsr.size() + uasr.size());
				realResult.addAll(rsr);
				String id = null;
				for(Iterator iter = uasr.iterator(); iter.hasNext(); ) {
					id = (String) iter.next();
					IUserAccount uacc = ((UserAccountFactory) UMFactory.getUserAccountFactory()).getReadonlyUserAccount(id);
					realResult.add(uacc.getAssignedUserID());
				}
				rsr = realResult;
			}
			
			// Post-filtering for OR searches. For a non-company attribute, or for groups and
			// accounts, each hit is loaded and kept if the first value matches the company or the
			// tenant, ignoring case. Account hits are checked on their assigned user. For company
			// on a user search, the result is intersected with an AND search for users of that
			// company.
			if(checkAttributeAfterSearch != null) {
				if(!checkAttributeAfterSearch.equals("company") || !("IUser".equals(principalType) || "USER".equals(principalType))) {
					IPersistenceCollection realResult = new PersistenceCollection(rsr.size());
					for(Iterator iter = rsr.iterator(); iter.hasNext(); ) {
						String id = (String) iter.next();
						IPrincipal p;
						p = ((PrincipalFactory) UMFactory.getPrincipalFactory()).getReadonlyPrincipal(id);
						if(p instanceof IUserAccount) {
							p = ((IUserAccount)p).getAssignedUser();
						}
						String[] values = p.getAttribute("com.sap.security.core.usermanagement", checkAttributeAfterSearch);
						if(values != null) {
							if(values.length > 0) {
								String value = values[0];
								if(value != null) {
									// Example: with company c1 on an OR group search, a hit whose
									// first company value is C1 is kept, and a hit without company
									// values is dropped.
									if(company != null) {
										if(value.equalsIgnoreCase(company)) {
											realResult.add(id);
										}
									}
									
									if(tenant != null) {
										if(value.equalsIgnoreCase(tenant)) {
											realResult.add(id);
										}
									}
								}
							}
						}
					}
					rsr = realResult;
				} else {
					// For users the company filter runs as a second AND search on the company
					// attribute, and only ids present in both results are kept.
					SearchCriteria additionalSF = new SearchCriteria(false, "USER");
					additionalSF.addSearchElement("com.sap.security.core.usermanagement", "company", company, 0, false);
					IPersistenceCollection additionalSR = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(additionalSF);
					rsr.retainAll(additionalSR);
				}
			}

            // Example: 1250 hits with the default maximum of 1000 remove the first 250 ids in
            // iteration order and set status bit 4, which is set whenever hits were removed.
            int maxSearchResults = UMFactory.getProperties().getNumber(MAX_SEARCHRESULTS_KEY, MAX_SEARCHRESULTS_DEFAULT);
            int elementsToRemove = rsr.size() - maxSearchResults;
            if(elementsToRemove > 0) {
                searchResultStatus |= 4;
      
                // remove the entries exceeding the maximum number of hits
                Iterator iterator = rsr.iterator();
                int i=0;
                while ((i<elementsToRemove) && iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                    i++;
                }                
            }

			
			// The combined status of every search run above is attached to the result iterator.
			PrincipalIteratorImpl rs = new PrincipalIteratorImpl(rsr);
			rs.setState(searchResultStatus);
			return (rs);
		} finally {
			if(mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}		
	}
	
	/**
	 * This method splits the comma separated configuration property, which starts with the string in parameter.
	 * @param property The string the key in properties starts with.
	 * @return A {@link java.util.Collection} containing all tokens the comma separated string is build of.
	 * @throws UMException Is thrown in case the property identified by the string in parameter could not be found.
	 */
	public static Collection splitCommaSeparatedValue(String property) throws UMException {
		String value = UMFactory.getProperties().get(property);

		/*
		 * if property is not set, throw an exception pointing at that
		 */
		if (!"".equals(value)) {
			// A HashSet drops duplicates and does not keep the configured order. Tokens are
			// trimmed, so the value uniquename, lastname yields uniquename and lastname. An empty
			// value throws UMException naming the property.
			Collection result = new HashSet();
			StringTokenizer strt = new StringTokenizer(value, ",", false);
			while(strt.hasMoreTokens()) {
				result.add(strt.nextToken().trim());
			}
			return result;
		} else {
			throw new UMException(new StringBuffer().append("No attributes maintained for simple search in configuration: ").append("\"").append(property).append("\"").toString());
		}
	}

	public IPrincipal getPrincipal( String uniqueID )
		throws UMException
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
		// Delegates with a null attribute list; for non-standard types the wrappers then also
		// receive null as their attribute list.
		return (getPrincipal(uniqueID, null));
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	public IPrincipal getReadonlyPrincipal(String uniqueID) throws UMException {
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
		// Delegates with a null attribute list, which the four-argument form replaces by the
		// shared empty list.
		return (getReadonlyPrincipal(uniqueID, null));
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	public IPrincipal getReadonlyPrincipal( String uniqueID, AttributeList attrlist )
		throws UMException
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
		// Always asks for an existence check, which only the role factory receives.
		return (getReadonlyPrincipal(uniqueID, attrlist, true));
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	/**
	 * Users, groups, roles and user accounts are delegated to their factories. Other principals are
	 * taken from the cache; attributes that are not populated yet are fetched and merged into the
	 * cached principal, and principals that are not cached are fetched and put into the cache.
	 */
	public IPrincipal getReadonlyPrincipal( String uniqueID, AttributeList attrlist, boolean checkExistence )
			throws UMException
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
			if(uniqueID == null) {
				String errorMessage = "Cannot find principal when uniqueID is null!";
				throw new NoSuchPrincipalException(errorMessage);
			}
			try {
				// checkExistence is passed only to the role factory; the group, user and account
				// factories do not receive it. A UMException from any of them becomes
				// NoSuchPrincipalException.
				if(uniqueID.startsWith("GRUP")) {
					GroupFactory mFactory = (GroupFactory) UMFactory.getGroupFactory();
					return (mFactory.getReadonlyGroup(uniqueID, attrlist));
				} else if(uniqueID.startsWith("USER")) {
					UserFactory mFactory = (UserFactory) UMFactory.getUserFactory();
					return (mFactory.getReadonlyUser(uniqueID, attrlist));
				} else if(uniqueID.startsWith("ROLE")) {
					RoleFactory mFactory = (RoleFactory) UMFactory.getRoleFactory();
					return (mFactory.getReadonlyRole(uniqueID, attrlist, checkExistence));
				} else if(uniqueID.startsWith("UACC")) {
					UserAccountFactory mFactory = (UserAccountFactory) UMFactory.getUserAccountFactory();
					return (mFactory.getReadonlyUserAccount(uniqueID, attrlist));
				}
			} catch(UMException exc) {
				throw new NoSuchPrincipalException(exc);
			}
				
			if ( attrlist == null )
			{
				// The shared EMPTY_ATTRIBUTE_LIST instance is needed here, because the comparison
				// below checks identity, not content.
				attrlist = com.sap.security.core.util.imp.Util.EMPTY_ATTRIBUTE_LIST;
			}

			IPrincipal object = (IPrincipal) mCache.get( uniqueID );
			AttributeList attributeToPopulate = attrlist;

			if ( ( object == null ) || (((AbstractPrincipal)object).allAttributesPopulated(attrlist) == false )) {

				// A cached object is extended only for a non-empty request. A cached object that
				// fails the populated check for the empty list is reloaded from scratch by the
				// else branch.
				if ( ( object!=null) && ( attrlist != com.sap.security.core.util.imp.Util.EMPTY_ATTRIBUTE_LIST ) ) {
					AttributeList populatedAttributes = ((AbstractPrincipal)object).getPopulatedAttributes();
					attributeToPopulate = populatedAttributes.getNotContainedAttributes( attrlist );
					// Only the missing attributes are fetched. If none are missing, the cached
					// object is returned unchanged even though the populated check failed.
					if (attributeToPopulate.getSize() != 0 ) {
						//populate others
						IPrincipalDatabag pdb = PrincipalDatabagFactory.getInstance().getPrincipalDatabag( object.getUniqueID(), attributeToPopulate, false );
						if (pdb == null ){
							throw new NoSuchPrincipalException("Principal \"" + object.getUniqueID() + "\" doesn't exist." );
						}

						IPrincipalDatabag pd =  ((AbstractPrincipal)object).getPrincipalDatabag();
						// The new databag first takes over the cached one and then merges in the
						// fetched attributes. The result replaces the cache entry, so the cached
						// principal object itself is not changed.
						IInternalPrincipalDatabag npd = new PrincipalDatabag( object.getUniqueID() );
						npd.assimilatePrincipalDatabag( (IInternalPrincipalDatabag)pd );
						npd.mergePrincipalDatabag((IInternalPrincipalDatabag)pdb);

						IPrincipal princ = new Principal( npd );

						replacePrincipalInCacheLocally( princ );
						object = princ;
					}
				} else { //ask DB
					try {
						// Any UMRuntimeException from loading is rethrown as the checked
						// NoSuchPrincipalException.
						object = new Principal(uniqueID, true, attributeToPopulate );
					}
					catch ( UMRuntimeException umrex )
					{
						throw new NoSuchPrincipalException( umrex);
					}
					// We put the principal in the cache, so we or somebody else
					// is able to get it from the cache
					mCache.put( uniqueID, object );
				}


			}
			return (object);
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	/**
	 * This implementation returns the found object via uniqueID in the cache.
	 */
	public IPrincipal getReadonlyPrincipalFromCache( String uniqueID )
	{
		// Reads the cache only: a miss returns null, and nothing is loaded.
		if ( uniqueID==null) {
			return null;
		}
		return ( (IPrincipal) mCache.get( uniqueID ) );

	}

	public void addPrincipalToParent( String customObjectId, String parentPrincipalId )
			throws UMException
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
				if ( customObjectId == null )
					throw new UMException( "Cannot add member which has unique id null." );

				// The member must exist, which getPrincipal checks by throwing
				// NoSuchPrincipalException otherwise, and the fixed superuser id is refused. Only
				// a principal set accepts the member, and save and commit run at once, so the
				// change is persisted by this call.
				if ( customObjectId.equals( "USER.SUPERUSER_DATASOURCE.SAPASTERISK" ) )
					throw new UMException( "SAP* cannot be added to principals." );
				//check whether the customObjectId exists
				getPrincipal(customObjectId);
				IPrincipal cuo = (IPrincipal) getMutablePrincipal( parentPrincipalId );
	
				if ( cuo instanceof IPrincipalSet )
				{
					IPrincipalSet set = (IPrincipalSet) cuo;
					set.addMember( customObjectId );
					((IPrincipalMaint) set).save();
					((IPrincipalMaint) set).commit();
				}
				else
				{
					// Parents that are not principal sets are refused without any change.
					throw new UMException( "Cannot add member \"" + customObjectId + "\" to IPrincipal \"" + parentPrincipalId + "\"" );
				}
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}

	}

	public void removePrincipalFromParent( String customObjectId, String parentPrincipalId )
		throws UMException
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);

				//check whether the customObjectId exists
				getPrincipal(customObjectId);
				IPrincipal cuo = (IPrincipal) getMutablePrincipal( parentPrincipalId );
	
				if ( cuo instanceof IPrincipalSet )
				{
					IPrincipalSet set = (IPrincipalSet) cuo;
					set.removeMember( customObjectId );
					((IPrincipalMaint) set).save();
					((IPrincipalMaint) set).commit();
				}
				else
				{
					throw new UMException( "Cannot remove member \"" + customObjectId + "\" from IPrincipal \"" + parentPrincipalId + "\"" );
				}
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}
	
	public String getPrincipalTypeIdentifier( final String uniqueId )
		throws UMException
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
				// Example: GRUP.DS.abc gives GRUP. ROLE and ROLE_ABC throw UMException, because
				// the id needs at least seven characters and a dot at index 4.
				if ( uniqueId.length() >= 7 && uniqueId.charAt( 4 ) == '.' )
				{
					return ( uniqueId.substring( 0, 4 ) );
				}
				else
				{
					throw new UMException( "Invalid uniqueID \"" + uniqueId + "\"." );
				}
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	public IPrincipal[] getPrincipals( String[] uniqueIDs, AttributeList attributeList ) throws NoSuchPrincipalException {
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction( mTxSupport);
			
				/* collection for result, may be null */
				IPrincipal[] ret = null;
				
				/* try to fetch objects in readonly mode */
				try {
					// Reads all principals through getReadonlyPrincipals and then wraps each by
					// its type identifier. Any UMException there, including a null id anywhere in
					// the array, is rethrown as NoSuchPrincipalException.
					ret = getReadonlyPrincipals(uniqueIDs, attributeList);
				} catch(UMException exc) {
					throw new NoSuchPrincipalException(exc);
				}
				
				int size = ret.length;
				for(int i = 0; i < size; i++) {
					try {
						// A failure for one element is traced and leaves that element unwrapped,
						// while the other elements are still wrapped.
						String objectTypeIdentifier = getPrincipalTypeIdentifier(ret[i].getUniqueID());
						if(objectTypeIdentifier.equals("GRUP")) {
							ret[i] = new GroupWrapper((IGroup) ret[i], attributeList);
						} else if(objectTypeIdentifier.equals("ROLE")) {
							ret[i] = new RoleWrapper((IRole) ret[i], attributeList);
						} else if(objectTypeIdentifier.equals("TEAM")) {
							ret[i] = new PrincipalSetWrapper((IPrincipalSet) ret[i], attributeList);
						} else if(objectTypeIdentifier.equals("USER")) {
							ret[i] = new UserWrapper((IUser) ret[i], attributeList);
						} else if(objectTypeIdentifier.equals("UACC")) {
							ret[i] = new UserAccountWrapper((IUserAccount) ret[i], attributeList);
						} else {
							String[] principalSettypes = getKnownPrincipalSetTypes();
							int length = principalSettypes.length;
							boolean found = false;
							for(int k = 0; k < length && !found; k++) {
								// Ids of other types become a PrincipalSetWrapper when their type
								// is a known set type and a PrincipalWrapper otherwise. The list
								// comes from mMetaDataCache after the first call.
								if(principalSettypes[k].equals(objectTypeIdentifier)) {
									ret[i] = new PrincipalSetWrapper((IPrincipalSet) ret[i], attributeList);
									found = true;
								}
							}
							if(!found) {
								ret[i] = new PrincipalWrapper(ret[i], attributeList);
							}
						}
					} catch(UMException umex) {
						if(mTrace.beError()) {
							mTrace.errorT("getPrincipals", umex.getMessage(), umex);
						}
					}
				}
			
				return ret;
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	/**
	 * This implementation fetches the whole batch of requested objects in one step for performance reasons.
	 * Principals that are not cached with all requested attributes are fetched with one call to the
	 * datasource backends per principal type.
	 *
	 */
	public IPrincipal[] getReadonlyPrincipals(String[] uniqueIDs, AttributeList attributeList) throws UMException {
		try {
			if (mTxSupport)
				/* register de.hooks, if no local transactions supported */
				InternalUMFactory.setHookInRunningTransaction( mTxSupport);
			
			if(uniqueIDs == null) {
				String errorMessage = "Cannot find principals, when list of ids is null!";
				throw new NoSuchPrincipalException(errorMessage);
			}
			
			// Ids are split by prefix into five lists that keep their relative order; the final
			// loop relies on this order to put each result back at its input position.
			Vector users = new Vector();
			Vector groups = new Vector();
			Vector roles = new Vector();
			Vector userAccounts = new Vector();
			Vector rest = new Vector();
			
			for(int i = 0; i < uniqueIDs.length; ++i) {
				if(uniqueIDs[i] == null) {
					throw new NoSuchPrincipalException("At least one of the given unique ids is null.");
				}
				if(uniqueIDs[i].startsWith("GRUP")) {
					groups.add(uniqueIDs[i]);
				} else if(uniqueIDs[i].startsWith("USER")) {
					users.add(uniqueIDs[i]);
				} else if(uniqueIDs[i].startsWith("ROLE")) {
					roles.add(uniqueIDs[i]);
				} else if(uniqueIDs[i].startsWith("UACC")) {
					userAccounts.add(uniqueIDs[i]);
				} else {
					rest.add(uniqueIDs[i]);
				}
			}
			IUser[] populatedUsers           = new IUser[0];
			IGroup[] populatedGroups         = new IGroup[0];
			IRole[] populatedRoles           = new IRole[0];
			IUserAccount[] populatedUserAccounts = new IUserAccount[0];
			
			// Users, groups and roles are loaded in one batch per factory, and accounts one by
			// one. A null list and the shared empty list both lead to the calls without an
			// attribute list.
			if(attributeList != null && attributeList != com.sap.security.core.util.imp.Util.EMPTY_ATTRIBUTE_LIST) {
				populatedUsers     = ((UserFactory) UMFactory.getUserFactory()).getReadonlyUsers((String[]) users.toArray(new String[users.size()]), attributeList);
				populatedGroups    = ((GroupFactory) UMFactory.getGroupFactory()).getReadonlyGroups((String[]) groups.toArray(new String[groups.size()]), attributeList);
				populatedRoles     = ((RoleFactory) UMFactory.getRoleFactory()).getReadonlyRoles((String[]) roles.toArray(new String[roles.size()]), attributeList);
				populatedUserAccounts = new IUserAccount[userAccounts.size()];
				int i = 0;
				for(Iterator iter = userAccounts.iterator(); iter.hasNext(); ) {
					populatedUserAccounts[i++] = ((UserAccountFactory) UMFactory.getUserAccountFactory()).getReadonlyUserAccount((String) iter.next(), attributeList);
				}
			} else {
				populatedUsers     = ((UserFactory) UMFactory.getUserFactory()).getReadonlyUsers((String[]) users.toArray(new String[users.size()]));
				populatedGroups    = ((GroupFactory) UMFactory.getGroupFactory()).getReadonlyGroups((String[]) groups.toArray(new String[groups.size()]));
				populatedRoles     = ((RoleFactory) UMFactory.getRoleFactory()).getReadonlyRoles((String[]) roles.toArray(new String[roles.size()]));
				populatedUserAccounts = new IUserAccount[userAccounts.size()];
				int i = 0;
				for(Iterator iter = userAccounts.iterator(); iter.hasNext(); ) {
					populatedUserAccounts[i++] = ((UserAccountFactory) UMFactory.getUserAccountFactory()).getReadonlyUserAccount((String) iter.next());
				}
			}
			
			// Only the rest list still uses attributeList; a null list is replaced so
			// allAttributesPopulated has a list to compare.
			if (attributeList == null)	{
				attributeList = new AttributeList(false);
			}

			IPrincipal[] result = new IPrincipal[rest.size()];
			
			IPrincipal[] noConflictsForPrincipals  = new IPrincipal[rest.size()];

			Vector customObjectsToPopulate         = null;
			IPrincipal customObject                = null;
			/* take fully populated principals from the cache, remember the others for population */
			int j = 0;
			// result and noConflictsForPrincipals are indexed like rest. A fully populated cache
			// hit fills result. A partly populated hit is kept in noConflictsForPrincipals for
			// merging, and its id is queued for loading like a miss.
			for(Iterator iter = rest.iterator(); iter.hasNext(); ) {
				Object obj = iter.next();
				if(obj != null) {
					customObject = (IPrincipal) mCache.get((String) obj);
				} else {
					String errorMessage = "At least one id in the list of ids is null!";
					throw new NoSuchPrincipalException(errorMessage);
				}
	
				if((customObject != null) && (((AbstractPrincipal)customObject).allAttributesPopulated(attributeList))) {
					/* all attributes are already in the cache so just return the hit */
					result[j] = customObject;
				} else {
					if(customObject != null)	{
						noConflictsForPrincipals[j] = customObject;
					}
					if(customObjectsToPopulate == null)	{
						customObjectsToPopulate	= new Vector();
					}
	
					customObjectsToPopulate.add(obj);
				}
	
				j++;
			}
	
			/* if all customobjects were in cache we don't have to do anything
			 * but just return the result
			 *
			 * Do something if there are objects not in the cache now. These have to be fetched
			 */
			IPrincipalDatabag[] customObjects = null;
			Hashtable objectsByType = new Hashtable();
			IPersistenceCollection dummy;
			
			// Queued ids are grouped by their four-character type, so the databag factory is
			// called once per type.
			if(customObjectsToPopulate != null)
			{
				customObjects           = new IPrincipalDatabag[customObjectsToPopulate.size()];
				String type;
				Iterator iter1 = customObjectsToPopulate.iterator();
				while(iter1.hasNext()) {
					String id = (String) iter1.next();
					if(id != null) {
						try {
							type = getPrincipalTypeIdentifier(id);
						} catch(UMException e) {
							throw new UMRuntimeException(e);
						}
					} else {
						throw new NoSuchPrincipalException("Cannot get Principals because at least one unique id is null!");
					}
					
					dummy = (IPersistenceCollection) objectsByType.get(type);
					if(dummy == null) {
						dummy = new PersistenceCollection();
					}
					dummy.add(id);
					objectsByType.put(type, dummy);
				}
			} else {
				customObjects = new IPrincipalDatabag[0];
			}
	
			if(customObjectsToPopulate != null) {
	
				/*
				 * In the second step we iterate through the hash table and fetch all the objects
				 * per type into a separate map.
				 */
	
				try {
	
					IPersistenceMap populatedPrincipals = new PersistenceMap();
	
					Set typeSet = objectsByType.keySet();
					String type;
					String[] uniqueIdArray;
					IPrincipalDatabag[] dummy2;
					Iterator en = typeSet.iterator();
					while(en.hasNext()) {
						type = (String) en.next();
						dummy = (IPersistenceCollection) objectsByType.get(type);
						uniqueIdArray = (String[]) dummy.toArray( new String[dummy.size()] );
						dummy2 = PrincipalDatabagFactory.getInstance().getPrincipalDatabags(uniqueIdArray, attributeList, true);
						for(int i = 0; i < dummy2.length; i++) {
							// A null databag means the id was not found and aborts the whole call
							// with NoSuchPrincipalException.
							if(dummy2[i] != null) {
								populatedPrincipals.put(dummy2[i].getUniqueID(), dummy2[i]);
							} else {
								throw new NoSuchPrincipalException("Custom Object with id " + uniqueIdArray[i] + " not found!");
							}
						}
					}
	
					/* reobtain all customobjects from the map in the correct order */
					int tmpLen = customObjectsToPopulate.size();
					int i = 0;
					// Filling customObjects in queue order aligns it with customObjectsToPopulate,
					// which holds the ids in rest order.
					for(Iterator iter1 = customObjectsToPopulate.iterator(); iter1.hasNext(); ) {
						customObjects[i++] = (IPrincipalDatabag) populatedPrincipals.get((String) iter1.next());
					}
					
				} catch(PersistenceException ex) {
					throw new UMRuntimeException( ex );
				}
				
				// dataBagCounter advances only for rest positions without a cache result, which
				// are exactly the queued ids in the same order. Example: rest x, y, z with only y
				// fully cached takes databags 0 and 1 for x and z.
				int dataBagCounter = 0;
				int i = 0;
				for(Iterator iter1 = rest.iterator(); iter1.hasNext(); ) {
					Object uniqueid = iter1.next();
					if(result[i] == null) {
						
						if(customObjects[dataBagCounter] != null) {
	
							// A partly cached principal is rebuilt from a new databag that merges
							// the cached values first and the loaded ones second.
							if(noConflictsForPrincipals[i] != null) {
								IInternalPrincipalDatabag pdb = new PrincipalDatabag( noConflictsForPrincipals[i].getUniqueID() );
								pdb.mergePrincipalDatabag((IInternalPrincipalDatabag)((AbstractPrincipal) noConflictsForPrincipals[i] ).getPrincipalDatabag()  );
								pdb.mergePrincipalDatabag((IInternalPrincipalDatabag)customObjects[dataBagCounter]);
								result[i] = new Principal(pdb);
							} else {
								result[i] = new Principal(customObjects[dataBagCounter]);
							}
	
							// Each principal built here replaces its cache entry, so a later call
							// with the same attribute list can be served from the cache.
							mCache.put(result[i].getUniqueID(), result[i]);
							dataBagCounter++;
						} else {
							throw new NoSuchPrincipalException( "Custom Object with id " + uniqueid + " not found!");
						}
					}
	
					i++;
				}
			}
			
			IPrincipal[] finalResult = new IPrincipal[uniqueIDs.length];
			
			int populatedUsersCounter        = 0;
			int populatedGroupsCounter       = 0;
			int populatedRolesCounter        = 0;
			int populatedUserAccountsCounter = 0;
			int populatedRestCounter         = 0;
			
			// Example: ids USER.a, CUST.x, GRUP.g, CUST.y fill positions 0 and 2 from the user and
			// group arrays, and positions 1 and 3 from result[0] and result[1].
			for(int i = 0; i < uniqueIDs.length; ++i) {
				if(uniqueIDs[i].startsWith("GRUP")) {
					finalResult[i] = populatedGroups[populatedGroupsCounter];
					++populatedGroupsCounter;
				} else if(uniqueIDs[i].startsWith("USER")) {
					finalResult[i] = populatedUsers[populatedUsersCounter];
					++populatedUsersCounter;
				} else if(uniqueIDs[i].startsWith("ROLE")) {
					finalResult[i] = populatedRoles[populatedRolesCounter];
					++populatedRolesCounter;
				} else if(uniqueIDs[i].startsWith("UACC")) {
					finalResult[i] = populatedUserAccounts[populatedUserAccountsCounter];
					++populatedUserAccountsCounter;
				} else {
					finalResult[i] = result[populatedRestCounter];
					++populatedRestCounter;
				}
			}
	
			return finalResult;
		} finally {
			if(mTxSupport) {
				/* register de.hooks, if no local transactions supported */
				InternalUMFactory.setHookInRunningTransaction(false);
			}
		}
	}

	public IPrincipal[] getPrincipals(String[] uniqueIDs) throws NoSuchPrincipalException {
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction( mTxSupport);
		
		// Delegates with a null attribute list, so the wrappers receive null.
		return (getPrincipals(uniqueIDs, null));
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	public IPrincipal[] getReadonlyPrincipals( String[] uniqueIDs )
			throws UMException
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction( mTxSupport);
			
				// Passes the shared empty attribute list, which getReadonlyPrincipals treats like
				// null.
				return (getReadonlyPrincipals(uniqueIDs, com.sap.security.core.util.imp.Util.EMPTY_ATTRIBUTE_LIST));
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	public IPrincipalSet newPrincipalSet( String principalTypeIdentifier )
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction( mTxSupport);
			
			// The cast succeeds only when the principal created for this type implements
			// IPrincipalSet; otherwise ClassCastException is thrown.
			return (  (IPrincipalSet) newPrincipal( principalTypeIdentifier ) );
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	public IPrincipalMaint newPrincipal( String principalTypeIdentifier )
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction( mTxSupport);
			
			// A null identifier, one whose length is not four, or one containing a dot is refused
			// with the unchecked UMRuntimeException. The dot message replaces the length message,
			// so AB.C and A.BCD both report the dot. The principal is only created in memory here.
			String errorMessage = null;
			if ( principalTypeIdentifier == null )
			{
				errorMessage = "No object type given.";
			}
			else if ( principalTypeIdentifier.length() != 4 )
			{
				errorMessage = "Given object type " + principalTypeIdentifier + " doesn't consist of exactly 4 letters.";
			}

			if (principalTypeIdentifier != null && principalTypeIdentifier.indexOf(".") != -1) {
				errorMessage = "Given object type " + principalTypeIdentifier + " contains illegal character " + "\"" + "." + "\"" + "!";
			}
			
			if ( errorMessage != null )
			{
				throw new UMRuntimeException( errorMessage );
			}

			// construct new principal databag and assign it
			IPrincipalMaint object = (IPrincipalMaint) new Principal(principalTypeIdentifier);
			
			return object;
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	public IPrincipalSet newPrincipalSet( IPrincipalSet copyFrom )
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction( mTxSupport);
			
			// Same cast rule as newPrincipalSet(String).
			return (  (IPrincipalSet) newPrincipal( (IPrincipal) copyFrom ) );
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	public IPrincipalMaint newPrincipal( IPrincipal copyFrom )
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction( mTxSupport);
			
			// The template must be a Principal, or the cast throws ClassCastException. The type is
			// the first value of the template's PRINCIPAL_TYPE_ATTRIBUTE. The copy gets a databag
			// built without id that takes over the template's values, so it is stored only once
			// saved.
			if ( copyFrom == null )
			{
				String errorMessage = "No template given.";
				throw new UMRuntimeException( errorMessage );
			}
			else
			{
				Principal obj = (Principal) copyFrom;
				IPrincipalDatabag templatesDatabag = ((AbstractPrincipal)obj).getPrincipalDatabag();
	
				IPersistenceCollection principalTypeIdentifier = templatesDatabag.getValues( "com.sap.security.core.usermanagement", "PRINCIPAL_TYPE_ATTRIBUTE");		
				IPrincipalMaint object = (IPrincipalMaint) new Principal( (String) principalTypeIdentifier.iterator().next() );
				
				PrincipalDatabag newDatabag = new PrincipalDatabag( (String) null );
				newDatabag.assimilatePrincipalDatabag( (IInternalPrincipalDatabag) templatesDatabag );
				((Principal)object).setPrincipalDatabag( newDatabag );
	
				return object;
			}
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	public void deletePrincipal(String uniqueID) throws UMException {
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction( mTxSupport);
			
			String methodName = "deletePrincipal(String)";
			// A null id throws UMException. The DELETE permission check here is repeated by
			// deletePrincipals for the same id.
			if(uniqueID == null) {
				throw new UMException("Given unique ID is null!");
			}
			
			if(AbstractPrincipal.mPermissionCheckEnabledWrite) {
				UMEPermission p = new UMEPermission(uniqueID.substring(0,4), "DELETE", "com.sap.security.core.usermanagement.uniqueid", uniqueID, null);
				InternalUMFactory.checkPermissionOfLoggedInUser(p);
			}
			deletePrincipals(new String[]{uniqueID});
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}


	private void cleanupPrincipal(String uniqueID, IDistributedTransaction dTrans) throws PersistenceException {
		// Queues deletions in dTrans and commits nothing itself. It deletes the principal and, for
		// users, their accounts, and removes the principal from its parents. The anonymous user
		// and its account are skipped silently, and the tenant checks on the id and on a databag
		// throw when access is denied.
		if(uniqueID == null) {
			throw new PersistenceException("uniqueID must not be null.");
		}
		
		try {
			if (uniqueID.startsWith("USER"))			{
				if(AnonymousUser.getInstance().isAnonymousUserUniqueId( uniqueID ) ) {
					/* must not delete anonymous user! */
					return;
				}
			} else if(uniqueID.startsWith("UACC")) {
				if(AnonymousUser.getInstance().isAnonymousUserAccountUniqueId( uniqueID ) ) {
					/* must not delete anonymous user account! */
					return ;
				}
			}
		} catch(UMException umex) {
			throw new PersistenceException(umex);
		}
		
		IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();
		
		mFactory.checkAccessByTenant(uniqueID, null);
		mFactory.checkAccessByTenant(new PrincipalDatabag(uniqueID), null);
		
		/*
		   Get and delete assigned user accounts
		*/
		IPersistenceCollection accounts = null;
		// idparts[0] is the type and idparts[1] the data source; a user's accounts are searched
		// only in the data source that holds the user.
		String[] idparts = DataSourceBaseImplementation.staticSplitPrincipalDatabagID(uniqueID);

		if (uniqueID.startsWith("USER")) {
			SearchCriteria sc = new SearchCriteria("UACC");
			sc.addEqualsElement("com.sap.security.core.usermanagement", "userid", uniqueID, true);
			
			// search the accounts only in the data source of the user
			if (idparts != null) {
				sc.setDataSourcesToSearch(new String[]{idparts[1]});
			}

			long startTimeStamp = System.currentTimeMillis();
			accounts = mFactory.searchPrincipalDatabags(sc);
			long endTimeStamp = System.currentTimeMillis();

			if(mPerfTracer.isActive()) {
				mPerfTracer.log("({0}ms) Searching assigned accounts in delete principal with search criteria \"{1}\". Result is \"{2}\".", new Object[] {new Long(endTimeStamp - startTimeStamp), sc, accounts});
			}
		}

		IPersistenceCollection principalSets = null;
		try {
			// Parents are looked up only among the types listed as direct parents of this type. If
			// that lookup fails, it is traced at info level and no parent is updated.
			IPersistenceCollection c = PrincipalMetaDataManager.getInstance().getDirectParentTypes( idparts[0] );
			principalSets = mFactory.getDirectParents(uniqueID, (String[]) c.toArray(new String[c.size()]));
		} catch(UMException umex) {
			if(mTrace.beInfo()) {
				mTrace.infoT("cleanupPrincipal", new StringBuffer().append("Error during determination of direct parents of ").append("\"").append(uniqueID).append("\": ").append(umex.getMessage()).toString(), umex);
			}
		}
		
		// Accounts are added to principalsToDelete before the principal itself, so they are
		// deleted first.
		IPersistenceCollection principalsToDelete = new PersistenceCollection();
		IPersistenceCollection principalsToUpdate = new PersistenceCollection();
		
		if(accounts != null ) {
			for(Iterator iter = accounts.iterator( ); iter.hasNext(); ) {
				String id = (String) iter.next();
				principalsToDelete.add( new PrincipalDatabag(id) );
			}
		}
		
		/*
		  Just delete them
	   */
		principalsToDelete.add( new PrincipalDatabag(uniqueID) );
		
		/*
		   update assigned party relation on parents
		*/
		String obj=null;
		
		if(principalSets != null ) {
			for(Iterator iter = principalSets.iterator(); iter.hasNext(); ) {
				obj = (String) iter.next();
				/*
				   but avoid any assignment from virtual groups
			   */
				if(!obj.startsWith(SuperGroups.IDPREFIX)
				&& !obj.startsWith(CompanyGroups.IDPREFIX) 
				&& !obj.startsWith(VirtualGroups.IDPREFIX) 
				&& !obj.startsWith(TenantGroups.IDPREFIX)) {
					PrincipalDatabagMaint pdbMaint = new PrincipalDatabagMaint(obj);
					pdbMaint.removeAttributeMaintValue("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", uniqueID);
					if(mFactory.isPrincipalDatabagAttributeModifiable(pdbMaint, "com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
						principalsToUpdate.add(pdbMaint);
					}
				}
			}
		}

		// All parent updates are issued before any deletion, in the same distributed transaction.
		for(Iterator iter = principalsToUpdate.iterator(); iter.hasNext(); ) {
			IInternalPrincipalDatabagMaint o = (IInternalPrincipalDatabagMaint) iter.next();
			mFactory.updatePrincipalDatabag(o, dTrans);
		}

		for(Iterator iter = principalsToDelete.iterator(); iter.hasNext(); ) {
			PrincipalDatabag ob = (PrincipalDatabag) iter.next();
			mFactory.deletePrincipalDatabag(ob, dTrans);
		}
	}
	
	public void deletePrincipals(String[] uniqueIDs) throws UMException {
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction( mTxSupport);
			
				String methodName = "deletePrincipal(String)";
				// All ids are null-checked and permission-checked before anything changes, so a
				// null id or a refused permission for any id aborts the call before caches or data
				// are touched.
				if(uniqueIDs == null) {
					throw new UMException("Given unique IDs are null!");
				}
				
				for(int i = 0; i < uniqueIDs.length; i++) {
					if(uniqueIDs[i] == null) {
						throw new UMException("Given unique ID is null: " + i );
					}
					
					if(AbstractPrincipal.mPermissionCheckEnabledWrite) {
						UMEPermission p = new UMEPermission(uniqueIDs[i].substring(0,4), "DELETE", "com.sap.security.core.usermanagement.uniqueid", uniqueIDs[i], null);
						InternalUMFactory.checkPermissionOfLoggedInUser(p);
					}
				}
				
				// Each id is invalidated locally in all five caches, whatever its prefix, before
				// its data is deleted.
				for(int i = 0; i < uniqueIDs.length; i++) {
						   UserFactory.invalidateUserInCacheLocally(uniqueIDs[i]);
					UserAccountFactory.invalidateUserAccountInCacheLocally(uniqueIDs[i]);
						  GroupFactory.invalidateGroupInCacheLocally(uniqueIDs[i]);
						   RoleFactory.invalidateRoleInCacheLocally(uniqueIDs[i]);
					PrincipalFactory.invalidatePrincipalInCacheLocally(uniqueIDs[i]);
				}
				
				IDistributedTransaction distTrans = null;
			
				try {
					IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();
					distTrans = mFactory.createDistributedTransaction();
					
					// All cleanups share one transaction that is committed once; a failure in any
					// cleanupPrincipal call skips the commit.
					for(int i = 0; i < uniqueIDs.length; i++) {
						cleanupPrincipal(uniqueIDs[i], distTrans);
					}

					distTrans.commit();
					
					// Only the first configured ACL manager is asked to remove the principals, and
					// only after the commit.
					String[] aclManagers = UMFactory.getAllAclManagers();
					if(aclManagers.length > 0) {
						for(int i = 0; i < uniqueIDs.length; i++) {
							if(mTrace.beInfo()) {
								mTrace.infoT("deletePrincipal(String)", new StringBuffer().append("Deleting principal from ACL's: ").append(uniqueIDs[i]).toString());
							}
							UMFactory.getAclManager(aclManagers[0]).deletePrincipal(uniqueIDs[i]);
						}
					}
					
				} catch(CrossTenantAccessDeniedException ctadeex) {
					// The persistence-layer denial is rethrown as the API's
					// CrossTenantAccessDeniedException, and an unchecked UMRuntimeException
					// becomes a checked UMException.
					throw new com.sap.security.api.mt.CrossTenantAccessDeniedException( ctadeex );
				} catch(UMRuntimeException umrex) {
					throw new UMException(umrex);
				} finally {
					// Once the transaction exists, rollback runs in this finally block on every
					// exit, after a successful commit as well as after a failure.
					if(distTrans != null) {
						distTrans.rollback();
					}
				}				
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.sap.security.api.IPrincipalFactory#commitPrincipals(com.sap.security.api.IPrincipalMaint[])
	 */
	public void commitPrincipals(IPrincipalMaint[] objects) throws UMException {
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
				
				// Objects are committed in array order. When one throws UMRuntimeException, those
				// before it stay committed and those after it are not committed; a null array
				// throws NullPointerException.
				int size = objects.length;
				try {
					for (int i = 0; i < size; i++) {
						objects[i].commit();
					}
				} catch(UMRuntimeException umrex) {
					throw new UMException(umrex);
				}
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	/* (non-Javadoc)
	 * @see com.sap.security.api.IPrincipalFactory#rollbackPrincipals(com.sap.security.api.IPrincipalMaint[])
	 */
	public void rollbackPrincipals(IPrincipalMaint[] objects) {
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
				
				// Every object is rolled back in array order; an exception from one stops the
				// loop.
				int size = objects.length;
				for (int i = 0; i < size; i++) {
					objects[i].rollback();
				}
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}

	}
	
	public ISearchResult searchPrincipals(IPrincipalSearchFilter filter) throws UMException {
		try {
			if(mTxSupport) {
				/* register de.hooks, if no local transactions supported */
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			}

			// Filters of the four standard filter interfaces are run by their own factories. Any
			// other filter must be a PrincipalSearchFilter, whose elements become SearchCriteria
			// elements by operator, or whose display-name criteria are used directly.
			if(filter instanceof IUserSearchFilter)    {
				return (UMFactory.getUserFactory().searchUsers((IUserSearchFilter) filter));
			} else if(filter instanceof IUserAccountSearchFilter) {
				return (UMFactory.getUserAccountFactory().search((IUserAccountSearchFilter) filter));
			} else if(filter instanceof IGroupSearchFilter)   {
				return (UMFactory.getGroupFactory().searchGroups((IGroupSearchFilter) filter));
			} else if(filter instanceof IRoleSearchFilter)    {
				return (UMFactory.getRoleFactory().searchRoles((IRoleSearchFilter)filter));
			} else {
				// generic PrincipalFactory - we already have
				// the filter - so just execute the search
				
				if(((AbstractPrincipalSearchFilter)filter).containsIllegalData()) {
					// Values with leading or trailing spaces are refused before any search
					// criteria are built.
					throw new UMException("Namespaces, attributes and values must not contain leading or trailing spaces.");
				}
				
				
				IPersistenceCollection results = null;
				
				// Search method 1 means OR, matching the value that getPrincipalSearchFilter sets
				// for orMode.
				boolean orMode = ((PrincipalSearchFilter)filter).getSearchMethod() == 1 ? true : false;
				String principalTypeIdentifier = ((PrincipalSearchFilter)filter).getSearchPrincipalType();

				SearchCriteria sc;
				// A display-name search uses the criteria prepared by the filter itself instead of
				// the filter's elements.
				if(!((PrincipalSearchFilter)filter).isDisplayNameSet()) {
					// this  was a  call to IPrincipalFactory 
					// create a new search criteria and fill it with all elements from the filter
					sc = new SearchCriteria(orMode,principalTypeIdentifier);
					
					/*
					   This is the general filter construct
				   */ 
					int size = ((PrincipalSearchFilter)filter).getElementSize();
					ISearchAttribute se = null;
					for(int i = 0; i < size; i++) {
						se = ((AbstractPrincipalSearchFilter)filter).getSearchElementAt(i);
						
						switch(se.getOperator()) {
							case ISearchAttribute.EQUALS_OPERATOR:
									sc.addEqualsElement(se.getAttributeNameSpace(), se.getAttributeName(), se.getAttributeValue(), se.isCaseSensitive());
								break;
							case ISearchAttribute.LIKE_OPERATOR:
									sc.addLikeElement(se.getAttributeNameSpace(), se.getAttributeName(), se.getAttributeValue(), se.isCaseSensitive());
								break;
							case ISearchAttribute.GREATER_THAN_OPERATOR:
									sc.addGreaterThanElement(se.getAttributeNameSpace(), se.getAttributeName(), se.getAttributeValue(), se.isCaseSensitive());
								break;
							case ISearchAttribute.LESS_THAN_OPERATOR:
									sc.addLessThanElement(se.getAttributeNameSpace(), se.getAttributeName(), se.getAttributeValue(), se.isCaseSensitive());
								break;
							default:
									// An unknown operator aborts with an unchecked
									// UMRuntimeException, unlike the checked UMException for
									// illegal data.
									String errorMessage = "Unsupported operator in object search filter.";
									throw new UMRuntimeException(errorMessage);
						}
							
					}
				} else {
					// this was a call to IPrincipalFactory.searchPrincipals with value for Display name
					// use the display name search criteria of the search filter
					sc = ((PrincipalSearchFilter) filter).getSearchCriteriaForDisplayName();
				}	
				
				if (((AbstractPrincipalSearchFilter)filter).getTransientSearchFlags() != null) {
					sc.setTransientSearchFlags(((AbstractPrincipalSearchFilter)filter).getTransientSearchFlags());
				}

				// we have created or got the search criteria
				// just execute search
				
				PrincipalIteratorImpl result = null;
				
				// Criteria without elements return null rather than an empty iterator.
				if(sc.getElementSize() <= 0 ) return result;
				
				try {
					// The filter's maximum result size and adapters are copied onto the criteria
					// just before the search.
					sc.setSearchSizeLimit(filter.getMaxSearchResultSize());		
					sc.setDataSourcesToSearch(((AbstractPrincipalSearchFilter)filter).getAdaptersToSearch());
					results = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
				} catch(PersistenceException ex) {
					throw new UMRuntimeException( ex );
				}

				result = new PrincipalIteratorImpl(results, 1);
				result.setState(sc.getSearchStatus());
				
				return (result);
			}
		} finally {
			if(mTxSupport) {
				/* register de.hooks, if no local transactions supported */
				InternalUMFactory.setHookInRunningTransaction(false);
			}
		}

	}

	public void savePrincipals(IPrincipalMaint[] objects) throws UMException {
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
				
				int size = objects.length;
				try {
					for (int i = 0; i < size; i++) {
						objects[i].save();
					}
				} catch(UMRuntimeException umrex) {
					throw new UMException(umrex);
				}
				
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	
	}

	public IPrincipalMaint[] newPrincipals(String principalTypeIdentifier, int num) {
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction( mTxSupport);
			
				// Checks null and length like newPrincipal(String) but not the dot. Each of the
				// num principals is a separate object created in memory only, and a num of zero
				// gives an empty array.
				String errorMessage = null;
				if(principalTypeIdentifier == null) {
					errorMessage = "No object type given.";
				} else if(principalTypeIdentifier.length() != 4) {
					errorMessage = "Given object type " + principalTypeIdentifier + " doesn't consist of exactly 4 letters.";
				}
				
				if(errorMessage != null) {
					throw new UMRuntimeException(errorMessage);
				}
				
				IPrincipalMaint[] result = new IPrincipalMaint[num];
				
				for(int i = 0; i < num; i++) {
					result[i] = (new Principal(principalTypeIdentifier));
				}
				return result;
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}
	
	public IPrincipalMaint getMutablePrincipal(String uniqueId) throws UMException {
		// Public entry without attribute list; the private overload also lets the metadata code
		// ask for the metadata attributes.
		return(getMutablePrincipal(uniqueId, null));
	}
	
	private IPrincipalMaint getMutablePrincipal(String uniqueId, AttributeList attrList) throws UMException
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
			// Standard types come from their factories as mutable objects. For other types the
			// principal is read, possibly from the cache, and the databag factory turns its
			// databag into a modifiable one that a new Principal wraps.
			if(uniqueId == null) {
				String errorMessage = "Cannot find principal when uniqueID is null!";
				throw new NoSuchPrincipalException(errorMessage);
			}
			try {
				if(uniqueId.startsWith("GRUP")) {
					IGroup mutableGroup = UMFactory.getGroupFactory().getMutableGroup(uniqueId);
					return (mutableGroup);
				} else if(uniqueId.startsWith("USER")) {
					IUserMaint mutableUser = UMFactory.getUserFactory().getMutableUser(uniqueId);
					return (mutableUser);
				} else if(uniqueId.startsWith("ROLE")) {
					IRole mutableRole = UMFactory.getRoleFactory().getMutableRole(uniqueId);
					return (mutableRole);
				} else if(uniqueId.startsWith("UACC")) {
					IUserAccount mutableUserAccount = UMFactory.getUserAccountFactory().getMutableUserAccount(uniqueId);
					return (mutableUserAccount);
				}
			} catch(UMException e) {
				// A factory failure is only traced. Execution then continues with the generic
				// path, where getReadonlyPrincipal routes these prefixes to the same factory
				// again.
				if(mTrace.beError()) {
					mTrace.errorT("getMutablePrincipal", e);
				}
			}
			IPrincipal o = getReadonlyPrincipal(uniqueId, attrList);
			IPrincipalDatabag p = null;
			
			IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();
			if (o!=null)
			{
				p = ((AbstractPrincipal)o).getPrincipalDatabag();
			}
			else
			{
				p = new PrincipalDatabag( uniqueId );
	
				// The existence check against the data sources runs only when the read returned
				// null.
				if (! mFactory.principalDatabagExists( p ) )
				{
					String errorMessage = "object " + uniqueId + " does not exist";
					throw new NoSuchPrincipalException(errorMessage);
				}
			}
	
			IPrincipalMaint result = new Principal( mFactory.getModifyPrincipalDatabag( p ) );
			return (result);
		} finally {
			if(mTxSupport)
			// register de.hooks, if no local transactions supported
			InternalUMFactory.setHookInRunningTransaction(false);
		}
		
	}
	
	public IPrincipalSearchFilter getPrincipalSearchFilter(boolean orMode, String principalTypeIdentifier) throws UMException {
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
				// orMode becomes search method 1, and AND is 0. Standard types get their factory's
				// filter with the method set; any other type gets a generic PrincipalSearchFilter,
				// which searchPrincipals handles itself.
				int op = 0;
				
				if(orMode) {
					op = 1;
				}	
				
				if(principalTypeIdentifier.equals("USER")) {
					IPrincipalSearchFilter psf = UMFactory.getUserFactory().getUserSearchFilter();
					psf.setSearchMethod(op);
					return psf;
				} else if(principalTypeIdentifier.equals("UACC")) {
					IPrincipalSearchFilter psf = UMFactory.getUserAccountFactory().getUserAccountSearchFilter();
					psf.setSearchMethod(op);
					return psf;
				}  else if(principalTypeIdentifier.equals("GRUP")) {
					IPrincipalSearchFilter psf = UMFactory.getGroupFactory().getGroupSearchFilter();
					psf.setSearchMethod(op);
					return psf;
				} else if(principalTypeIdentifier.equals("ROLE")) {
					IPrincipalSearchFilter psf = UMFactory.getRoleFactory().getRoleSearchFilter();
					psf.setSearchMethod(op);
					return psf;
				} else {
					IPrincipalSearchFilter sf = new PrincipalSearchFilter(op, principalTypeIdentifier);
					return  sf;
				}
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}
	
	public static void addPrincipalPerformed(String uniqueID) throws UMException {
		// Without a flag the event counts as physically committed, so only listeners registered
		// for notification after commit are called.
		addPrincipalPerformed(uniqueID, true);
	}

	public static void addPrincipalPerformed(String uniqueID, boolean physicalCommitDone) throws UMException {
		// Each listener is called only when its notify-after-commit flag equals
		// physicalCommitDone; the others are skipped. Exceptions from a listener are caught and
		// traced, so the remaining listeners are still called.
		for(Iterator iter = mAddPrincipalsListeners.iterator(); iter.hasNext(); ) {
			ListenerWrapper lw = (ListenerWrapper)iter.next();
			if(physicalCommitDone == lw.notifyAfterPhysicalCommit()) {
				PrincipalListener pl = (PrincipalListener)lw.getListener();
				/* if anything in a listener breaks ... catch it and proceed */
				try {
					long startTimeStamp = System.currentTimeMillis();
					pl.objectAdded(uniqueID);
					long endTimeStamp = System.currentTimeMillis();
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("({0}ms) objectAdded(String) called on PrincipalListener \"{1}\" for IPrincipal \"{2}\" (committed=\"{3}\").", new Object[] {new Long(endTimeStamp - startTimeStamp), pl, uniqueID, new Boolean(physicalCommitDone)});
					}
					
				} catch(Exception thr) {
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("Exception occurred while calling objectAdded(String) on PrincipalListener \"{0}\" for IPrincipal \"{1}\" (committed=\"{2}\").", new Object[] {pl, uniqueID, new Boolean(physicalCommitDone)}, thr);
					}
					
					if(mTrace.beDebug()) {
						mTrace.debugT("addPrincipalPerformed", thr);
					}
				}
			}
		}
	}

	public static void removePrincipalPerformed(String client, String uniqueID) throws UMException {
		// Treated as a committed event for the listeners registered under client.
		removePrincipalPerformed(client, uniqueID, true);
	}

	public static void removePrincipalPerformed(String client, String uniqueID, boolean physicalCommitDone) throws UMException {
		// Same dispatch as removePrincipalPerformed(String, boolean), but only over the remove
		// listeners registered for the given client.
		for(Iterator iter = mRemovePrincipalsListeners.iterator(client); iter.hasNext(); ) {
			ListenerWrapper lw = (ListenerWrapper)iter.next();
			if(physicalCommitDone == lw.notifyAfterPhysicalCommit()) {
				PrincipalListener pl = (PrincipalListener)lw.getListener();
				/* if anything in a listener breaks ... catch it and proceed */
				try {
					long startTimeStamp = System.currentTimeMillis();
					pl.objectRemoved(uniqueID);
					long endTimeStamp = System.currentTimeMillis();
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("({0}ms) objectRemoved(String) called on PrincipalListener \"{1}\" for IPrincipal \"{2}\" on client \"{3}\" (committed=\"{4}\").", new Object[] {new Long(endTimeStamp - startTimeStamp), pl, uniqueID, client, new Boolean(physicalCommitDone)});
					}
				} catch(Exception thr) {
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("Exception occurred while calling objectRemoved(String) on PrincipalListener \"{0}\" for IPrincipal \"{1}\" on client \"{2}\" (committed=\"{3}\").", new Object[] {pl, uniqueID, client, new Boolean(physicalCommitDone)}, thr);
					}
					
					if(mTrace.beDebug()) {
						mTrace.debugT("removePrincipalPerformed", thr);
					}
				}
			}
		}
	}

	public static void removePrincipalPerformed(String uniqueID) throws UMException {
		// Client-independent form, treated as a committed event.
		removePrincipalPerformed(uniqueID, true);
	}

	public static void attributeValueAddedPerformed(String uniqueID, String namespace, String attribute, Collection values, boolean physicalCommitDone) throws UMException {
		// Dispatches to the value-added attribute listeners with the same flag matching and
		// exception handling as addPrincipalPerformed; the values collection is handed to each
		// listener as it is.
		for(Iterator iter = mPrincipalAttributeValueAddedListeners.iterator(); iter.hasNext(); ) {
			ListenerWrapper lw = (ListenerWrapper)iter.next();
			if(physicalCommitDone == lw.notifyAfterPhysicalCommit()) {
				PrincipalAttributeListener pl = (PrincipalAttributeListener)lw.getListener();
				/* if anything in a listener breaks ... catch it and proceed */
				try {
					long startTimeStamp = System.currentTimeMillis();
					pl.attributeValueAdded(uniqueID, namespace, attribute, values);
					long endTimeStamp = System.currentTimeMillis();
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("({0}ms) attributeValueAdded(String,String,String,Collection) called on PrincipalListener \"{1}\" for IPrincipal \"{2}\" with namespace \"{3}\" and attribute \"{4}\" and values \"{5}\" (committed=\"{6}\").", new Object[] {new Long(endTimeStamp - startTimeStamp), pl, uniqueID, namespace, attribute, values, new Boolean(physicalCommitDone)});
					}
				} catch(Exception thr) {
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("Exception occurred while calling attributeValueAdded(String,String,String,Collection) on PrincipalListener \"{0}\" for IPrincipal \"{1}\" with namespace \"{2}\" and attribute \"{3}\" and values \"{4}\" (committed=\"{5}\").", new Object[] {pl, uniqueID, namespace, attribute, values, new Boolean(physicalCommitDone)}, thr);
					}
					
					if(mTrace.beDebug()) {
						mTrace.debugT("attributeValueAddedPerformed", thr);
					}
				}
			}
		}
	}

	public static void attributeValueRemovedPerformed(String uniqueID, String namespace, String attribute, Collection values, boolean physicalCommitDone) throws UMException {
		// Dispatches to the value-removed attribute listeners with the same flag matching and
		// exception handling.
		for(Iterator iter = mPrincipalAttributeValueRemovedListeners.iterator(); iter.hasNext(); ) {
			ListenerWrapper lw = (ListenerWrapper)iter.next();
			if(physicalCommitDone == lw.notifyAfterPhysicalCommit()) {
				PrincipalAttributeListener pl = (PrincipalAttributeListener)lw.getListener();
				/* if anything in a listener breaks ... catch it and proceed */
				try {
					long startTimeStamp = System.currentTimeMillis();
					pl.attributeValueRemoved(uniqueID, namespace, attribute, values);
					long endTimeStamp = System.currentTimeMillis();
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("({0}ms) attributeValueRemoved(String,String,String,Collection) called on PrincipalListener \"{1}\" for IPrincipal \"{2}\" with namespace \"{3}\" and attribute \"{4}\" and values \"{5}\" (committed=\"{6}\").", new Object[] {new Long(endTimeStamp - startTimeStamp), pl, uniqueID, namespace, attribute, values, new Boolean(physicalCommitDone)});
					}
				} catch(Exception thr) {
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("Exception occurred while calling attributeValueRemoved(String,String,String,Collection) on PrincipalListener \"{0}\" for IPrincipal \"{1}\" with namespace \"{2}\" and attribute \"{3}\" and values \"{4}\" (committed=\"{5}\").", new Object[] {pl, uniqueID, namespace, attribute, values, new Boolean(physicalCommitDone)}, thr);
					}
					
					if(mTrace.beDebug()) {
						mTrace.debugT("attributeValueRemovedPerformed", thr);
					}
				}
			}
		}
	}

	public static void attributeSetPerformed(String uniqueID, String namespace, String attribute, Collection values, boolean physicalCommitDone) throws UMException {
		// Dispatches to the attribute-set listeners with the same flag matching and exception
		// handling.
		for(Iterator iter = mPrincipalAttributeSetListeners.iterator(); iter.hasNext(); ) {
			ListenerWrapper lw = (ListenerWrapper)iter.next();
			if(physicalCommitDone == lw.notifyAfterPhysicalCommit()) {
				PrincipalAttributeListener pl = (PrincipalAttributeListener)lw.getListener();
				/* if anything in a listener breaks ... catch it and proceed */
				try {
					long startTimeStamp = System.currentTimeMillis();
					pl.attributeSet(uniqueID, namespace, attribute, values);
					long endTimeStamp = System.currentTimeMillis();
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("({0}ms) attributeSet(String,String,String,Collection) called on PrincipalListener \"{1}\" for IPrincipal \"{2}\" with namespace \"{3}\" and attribute \"{4}\" and values \"{5}\" (committed=\"{6}\").", new Object[] {new Long(endTimeStamp - startTimeStamp), pl, uniqueID, namespace, attribute, values, new Boolean(physicalCommitDone)});
					}
				} catch(Exception thr) {
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("Exception occurred while calling attributeSet(String,String,String,Collection) on PrincipalListener \"{0}\" for IPrincipal \"{1}\" with namespace \"{2}\" and attribute \"{3}\" and values \"{4}\" (committed=\"{5}\").", new Object[] {pl, uniqueID, namespace, attribute, values, new Boolean(physicalCommitDone)}, thr);
					}
					
					if(mTrace.beDebug()) {
						mTrace.debugT("attributeSetPerformed", thr);
					}
				}
			}
		}
	}

	public static void attributeDeletedPerformed(String uniqueID, String namespace, String attribute, Collection formerValues, boolean physicalCommitDone) throws UMException {
		// Dispatches to the attribute-deleted listeners; formerValues carries the values the
		// attribute held.
		for(Iterator iter = mPrincipalAttributeDeletedListeners.iterator(); iter.hasNext(); ) {
			ListenerWrapper lw = (ListenerWrapper)iter.next();
			if(physicalCommitDone == lw.notifyAfterPhysicalCommit()) {
				PrincipalAttributeListener pl = (PrincipalAttributeListener)lw.getListener();
				/* if anything in a listener breaks ... catch it and proceed */
				try {
					long startTimeStamp = System.currentTimeMillis();
					pl.attributeDeleted(uniqueID, namespace, attribute, formerValues);
					long endTimeStamp = System.currentTimeMillis();
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("({0}ms) attributeDeleted(String,String,String,Collection) called on PrincipalListener \"{1}\" for IPrincipal \"{2}\" with namespace \"{3}\" and attribute \"{4}\" and former values \"{5}\" (committed=\"{6}\").", new Object[] {new Long(endTimeStamp - startTimeStamp), pl, uniqueID, namespace, attribute, formerValues, new Boolean(physicalCommitDone)});
					}
				} catch(Exception thr) {
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("Exception occurred while calling attributeDeleted(String,String,String,Collection) on PrincipalListener \"{0}\" for IPrincipal \"{1}\" with namespace \"{2}\" and attribute \"{3}\" and former values \"{4}\" (committed=\"{5}\").", new Object[] {pl, uniqueID, namespace, attribute, formerValues, new Boolean(physicalCommitDone)}, thr);
					}
					
					if(mTrace.beDebug()) {
						mTrace.debugT("attributeDeletedPerformed", thr);
					}
				}
			}
		}
	}
	
	public static void removePrincipalPerformed(String uniqueID, boolean physicalCommitDone) throws UMException {
		// Client-independent dispatch over the whole remove listener list.
		for(Iterator iter = mRemovePrincipalsListeners.iterator(); iter.hasNext(); ) {
			ListenerWrapper lw = (ListenerWrapper)iter.next();
			if(physicalCommitDone == lw.notifyAfterPhysicalCommit()) {
				PrincipalListener pl = (PrincipalListener)lw.getListener();
				/* if anything in a listener breaks ... catch it and proceed */
				try {
					long startTimeStamp = System.currentTimeMillis();
					pl.objectRemoved(uniqueID);
					long endTimeStamp = System.currentTimeMillis();
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("({0}ms) objectRemoved(String) called on PrincipalListener \"{1}\" for IPrincipal \"{2}\" (committed=\"{3}\").", new Object[] {new Long(endTimeStamp - startTimeStamp), pl, uniqueID, new Boolean(physicalCommitDone)});
					}
				} catch(Exception thr) {
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("Exception occurred while calling objectRemoved(String) on PrincipalListener \"{0}\" for IPrincipal \"{1}\" (committed=\"{2}\").", new Object[] {pl, uniqueID, new Boolean(physicalCommitDone)}, thr);
					}
					
					if(mTrace.beDebug()) {
						mTrace.debugT("removePrincipalPerformed", thr);
					}
				}
			}
		}
	}
	
	public static void assignPrincipalPerformed(String uniqueID, String assignedPrincipalID) throws UMException {
		// Treated as a committed event, so a remote role assignment is forwarded as well.
		assignPrincipalPerformed(uniqueID, assignedPrincipalID, true);
	}

	public static void assignPrincipalPerformed(String uniqueID, String assignedPrincipalID, boolean physicalCommitDone) throws UMException {
		// After a physical commit, assignments to roles with the remote role prefix first go to
		// the remote producer. Its id is the data source part of the role id without
		// RemoteRolesDataSource.ID_PREFIX. An exception there propagates before any listener is
		// called.
		IRemoteProducerAccess pAccess = InternalUMFactory.getRemoteProducerAccess();
		if(pAccess != null) {
			if(physicalCommitDone) {
				if(uniqueID.startsWith(RemoteRolesDataSource.ROLE_ID_PREFIX)) {
					String[] idParts = DataSourceBaseImplementation.staticSplitPrincipalDatabagID(uniqueID);
					String producerID = idParts[1].substring(RemoteRolesDataSource.ID_PREFIX.length());
					pAccess.createRoleAssignment(producerID, uniqueID, assignedPrincipalID);
				}
			}
		}
		for(Iterator iter = mAssignPrincipalsListeners.iterator(); iter.hasNext(); ) {
			ListenerWrapper lw = (ListenerWrapper)iter.next();
			if(physicalCommitDone == lw.notifyAfterPhysicalCommit()) {
				PrincipalListener pl = (PrincipalListener)lw.getListener();
				
				/* if anything in a listener breaks ... catch it and proceed */
				try {
					long startTimeStamp = System.currentTimeMillis();
					pl.objectAssigned(uniqueID, assignedPrincipalID);
					long endTimeStamp = System.currentTimeMillis();
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("({0}ms) objectAssigned(String,String) called on PrincipalListener \"{1}\" for IPrincipalSet \"{2}\" with new member \"{3}\" (committed=\"{4}\").", new Object[] {new Long(endTimeStamp - startTimeStamp), pl, uniqueID, assignedPrincipalID, new Boolean(physicalCommitDone)});
					}
				} catch(Exception thr) {
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("Exception occurred while calling objectAssigned(String,String) on PrincipalListener \"{0}\" for IPrincipalSet \"{1}\" with new member \"{2}\" (committed=\"{3}\").", new Object[] {pl, uniqueID, assignedPrincipalID, new Boolean(physicalCommitDone)}, thr);
					}
					
					if(mTrace.beDebug()) {
						mTrace.debugT("assignPrincipalPerformed", thr);
					}
				}
			}
		}
	}
	
	public static void unassignPrincipalPerformed(String uniqueID, String unassignedPrincipalID) throws UMException {
		unassignPrincipalPerformed(uniqueID, unassignedPrincipalID, true);
	}

	public static void unassignPrincipalPerformed(String uniqueID, String unassignedPrincipalID, boolean physicalCommitDone) throws UMException {
		// Mirrors assignPrincipalPerformed: the remote producer removes the assignment before the
		// unassign listeners run.
		IRemoteProducerAccess pAccess = InternalUMFactory.getRemoteProducerAccess();
		if(pAccess != null) {
			if(physicalCommitDone) {
				if(uniqueID.startsWith(RemoteRolesDataSource.ROLE_ID_PREFIX)) {
					String[] idParts = DataSourceBaseImplementation.staticSplitPrincipalDatabagID(uniqueID);
					String producerID = idParts[1].substring(RemoteRolesDataSource.ID_PREFIX.length());
					pAccess.removeRoleAssignment(producerID, uniqueID, unassignedPrincipalID);
				}
			}
		}
		for(Iterator iter = mUnAssignPrincipalsListeners.iterator(); iter.hasNext(); ) {
			ListenerWrapper lw = (ListenerWrapper)iter.next();
			if(physicalCommitDone == lw.notifyAfterPhysicalCommit()) {
				PrincipalListener pl = (PrincipalListener)lw.getListener();
				/* if anything in a listener breaks ... catch it and proceed */
				try {
					long startTimeStamp = System.currentTimeMillis();
					pl.objectUnAssigned(uniqueID, unassignedPrincipalID);
					long endTimeStamp = System.currentTimeMillis();
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("({0}ms) objectUnAssigned(String,String) called on PrincipalListener \"{1}\" for IPrincipalSet \"{2}\" with former member \"{3}\" (committed=\"{4}\").", new Object[] {new Long(endTimeStamp - startTimeStamp), pl, uniqueID, unassignedPrincipalID, new Boolean(physicalCommitDone)});
					}
				} catch(Exception thr) {
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("Exception occurred while calling objectUnAssigned(String,String) on PrincipalListener \"{0}\" for IPrincipalSet \"{1}\" with new member \"{2}\" (committed=\"{3}\").", new Object[] {pl, uniqueID, unassignedPrincipalID, new Boolean(physicalCommitDone)}, thr);
					}
					
					if(mTrace.beDebug()) {
						mTrace.debugT("unassignPrincipalPerformed", thr);
					}
				}
			}
		}
	}

	public static void editPrincipalPerformed(String uniqueID) throws UMException {
		// Treated as a committed event.
		editPrincipalPerformed(uniqueID, true);
	}

	public static void editPrincipalPerformed(String uniqueID, boolean physicalCommitDone) throws UMException {
		// Dispatches to the edit listeners with the same flag matching and exception handling as
		// the other events.
		for(Iterator iter = mEditPrincipalsListeners.iterator(); iter.hasNext(); ) {
			ListenerWrapper lw = (ListenerWrapper)iter.next();
			if(physicalCommitDone == lw.notifyAfterPhysicalCommit()) {
				PrincipalListener pl = (PrincipalListener)lw.getListener();
				/* if anything in a listener breaks ... catch it and proceed */
				try {
					long startTimeStamp = System.currentTimeMillis();
					pl.objectEdited(uniqueID);
					long endTimeStamp = System.currentTimeMillis();
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("({0}ms) objectEdited(String) called on PrincipalListener \"{1}\" for IPrincipal \"{2}\" (committed=\"{3}\").", new Object[] {new Long(endTimeStamp - startTimeStamp), pl, uniqueID, new Boolean(physicalCommitDone)});
					}
				} catch(Exception thr) {
					if(mPerfTracer.isActive()) {
						mPerfTracer.log("Exception occurred while calling objectEdited(String) on PrincipalListener \"{0}\" for IPrincipal \"{1}\" (committed=\"{2}\").", new Object[] {pl, uniqueID, new Boolean(physicalCommitDone)}, thr);
					}
					
					if(mTrace.beDebug()) {
						mTrace.debugT("editPrincipalPerformed", thr);
					}
				}
			}
		}
	}	

	public void registerListener(PrincipalListener objectListener, int modifier) {
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
			// Registers for notification after the physical commit.
			registerListener(objectListener, modifier, true);
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}
	
	public void registerListener(PrincipalListener objectListener, int modifier, boolean notifyAfterPhysicalCommitCompleted) {
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
		
			// Modifier bits choose the lists: 1 add, 2 remove, 4 edit, 0x10 assign and 0x20
			// unassign for any listener; 0x100 value added, 0x200 value removed, 0x400 attribute
			// set and 0x800 attribute deleted only for a PrincipalAttributeListener. Example:
			// 0x103 on an attribute listener registers it for value added, add and remove. If no
			// bit applies, only a warning is traced.
			boolean registered = false;
			
			if(objectListener instanceof PrincipalAttributeListener) {
				if((modifier & 0x100) != 0) {
					mPrincipalAttributeValueAddedListeners.add(new ListenerWrapper(objectListener, notifyAfterPhysicalCommitCompleted));
					registered = true;
				}
				if((modifier & 0x200) != 0) {
					mPrincipalAttributeValueRemovedListeners.add(new ListenerWrapper(objectListener, notifyAfterPhysicalCommitCompleted));
					registered = true;
				}
				if((modifier & 0x400) != 0) {
					mPrincipalAttributeSetListeners.add(new ListenerWrapper(objectListener, notifyAfterPhysicalCommitCompleted));
					registered = true;
				}
				if((modifier & 0x800) != 0) {
					mPrincipalAttributeDeletedListeners.add(new ListenerWrapper(objectListener, notifyAfterPhysicalCommitCompleted));
					registered = true;
				}
			}
			if( (modifier & 1) != 0) {
				mAddPrincipalsListeners.add(new ListenerWrapper(objectListener, notifyAfterPhysicalCommitCompleted));
				registered = true;
			}
			if( (modifier & 2) != 0) {
				mRemovePrincipalsListeners.add(new ListenerWrapper(objectListener, notifyAfterPhysicalCommitCompleted));
				registered = true;
			}
			if( (modifier & 4) != 0) {
				mEditPrincipalsListeners.add(new ListenerWrapper(objectListener, notifyAfterPhysicalCommitCompleted));
				registered = true;
			}
			if( (modifier & 0x10) != 0) {
				mAssignPrincipalsListeners.add(new ListenerWrapper(objectListener, notifyAfterPhysicalCommitCompleted));
				registered = true;
			}
			if( (modifier & 0x20) != 0) {
				mUnAssignPrincipalsListeners.add(new ListenerWrapper(objectListener, notifyAfterPhysicalCommitCompleted));
				registered = true;
			}

			if(!registered) {
				mTrace.warningT("registerListener","PrincipalListener " + objectListener + " could not be registered!");
			}
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}

	}
	
	public void unregisterListener( PrincipalListener objectListener )
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
		
			// Removal is tried with both flag values on every list, so the listener is removed
			// whichever flag and event kinds it was registered with.
			ListenerWrapper listenWrapperBefore = new ListenerWrapper(objectListener, false);
			mAddPrincipalsListeners.remove(listenWrapperBefore);
			mRemovePrincipalsListeners.remove(listenWrapperBefore);
			mEditPrincipalsListeners.remove(listenWrapperBefore);
			mPrincipalAttributeValueAddedListeners.remove(listenWrapperBefore);
			mPrincipalAttributeValueRemovedListeners.remove(listenWrapperBefore);
			mPrincipalAttributeSetListeners.remove(listenWrapperBefore);
			mPrincipalAttributeDeletedListeners.remove(listenWrapperBefore);
			mAssignPrincipalsListeners.remove(listenWrapperBefore);
			mUnAssignPrincipalsListeners.remove(listenWrapperBefore);
			
			ListenerWrapper listenWrapperAfter = new ListenerWrapper(objectListener, true);
			mAddPrincipalsListeners.remove(listenWrapperAfter);
			mRemovePrincipalsListeners.remove(listenWrapperAfter);
			mEditPrincipalsListeners.remove(listenWrapperAfter);
			mPrincipalAttributeValueAddedListeners.remove(listenWrapperAfter);
			mPrincipalAttributeValueRemovedListeners.remove(listenWrapperAfter);
			mPrincipalAttributeSetListeners.remove(listenWrapperAfter);
			mPrincipalAttributeDeletedListeners.remove(listenWrapperAfter);
			mAssignPrincipalsListeners.remove(listenWrapperAfter);
			mUnAssignPrincipalsListeners.remove(listenWrapperAfter);
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}


	/**
	 * The properties are not used; configuration is read in the static initializer and by each
	 * search.
	 */
	public void initialize( Properties properties )
		throws UMException
	{
		// empty
	}
	
	public void setTxSupport( boolean txSupport )
	{
		// Turns on the hook bracketing done by the other methods of this instance.
		mTxSupport = txSupport;
	}
	
	// we keep the IPrincipalMetaData singleton as static member, so that we
	// create it only once to avoid creation costs:
	private static IPrincipalMetaData mRootMetaData;
	
	public void deregisterPrincipalMetaData( String principalTypeIdentifier )
			throws UMException
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);

				// Deletes every metadata principal with a matching technical type through
				// deletePrincipal, and so with its permission checks. It then resets both metadata
				// cache entries, rebuilds the set-type list and refreshes PrincipalMetaDataManager
				// so later lookups no longer see the type.
				SearchCriteria sc = new SearchCriteria("ROOT");
				sc.addEqualsElement("com.sap.security.core.usermanagement", "technical_type", principalTypeIdentifier, true);
				try {
					IPersistenceCollection result = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
					for(Iterator iter = result.iterator(); iter.hasNext(); ) {
						deletePrincipal((String) iter.next());
					}
					mMetaDataCache.invalidate(METADATA_CACHE_KEY);
					mMetaDataCache.invalidate(PRINCIPAL_SET_TYPES_KEY);
					// The set types are computed again at once, which reads the metadata ids again
					// and refills the id entry dropped just above.
					mMetaDataCache.put(PRINCIPAL_SET_TYPES_KEY, getKnownPrincipalSetTypesInternally());
					
					PrincipalMetaDataManager.getInstance().refresh();
					
				} catch(PersistenceException pex) {
					throw new UMException(pex);
				}
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	/**
	 * Holds only the entries under METADATA_CACHE_KEY and PRINCIPAL_SET_TYPES_KEY. It is created
	 * in the static initializer above, which this declaration does not undo because it has no
	 * initializer.
	 */
	private static ICache mMetaDataCache;
	
	private String[] getPrincipalMetaDataIds() throws UMException {
		// Metadata ids are the ROOT principals whose semantical_type is 0 or 1, found by two
		// equality searches. Each is checked and possibly repaired by checkPrincipalMetaData; ids
		// it rejects are dropped, and the rest stay cached until invalidated.
		String[] metaDataIds = (String[])mMetaDataCache.get(METADATA_CACHE_KEY);
		if(metaDataIds == null) {
			SearchCriteria sc = new SearchCriteria("ROOT");
			sc.addEqualsElement("com.sap.security.core.usermanagement", "semantical_type", "0", true);
			IPersistenceCollection result = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
			SearchCriteria sc2 = new SearchCriteria("ROOT");
			sc2.addEqualsElement("com.sap.security.core.usermanagement", "semantical_type", "1", true);
			IPersistenceCollection result2 = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc2);
			result.addAll(result2);
			String id = null;
			for(Iterator iter = result.iterator(); iter.hasNext(); ) {
				id = (String) iter.next();
				id = checkPrincipalMetaData(id);
				if(id == null) {
					iter.remove();
				}
			}
			metaDataIds = (String[]) result.toArray(new String[result.size()]);
			mMetaDataCache.put(METADATA_CACHE_KEY, metaDataIds);
			return(metaDataIds);
		} else {
			return(metaDataIds);
		}
	}
	
	private String checkPrincipalMetaData(final String uniqueID) {
		// When uniquename is missing but technical_type is set, the technical type values are
		// saved and committed as uniquename. If another metadata object already holds that
		// uniquename, this one is deleted and null is returned. Any other exception is traced at
		// debug level and the id is kept.
		try {
			IPrincipal metaDataObject = getPrincipal(uniqueID, PrincipalMetaData.PRINCIPAL_META_DATA_ATTRIBUTES);
			String[] uniquename = metaDataObject.getAttribute("com.sap.security.core.usermanagement", "uniquename");
			if(uniquename == null) {
				String[] technicalType = metaDataObject.getAttribute("com.sap.security.core.usermanagement", "technical_type");
				if(technicalType != null) {
					try {
						IPrincipalMaint pm = getMutablePrincipal(uniqueID);
						pm.setAttribute("com.sap.security.core.usermanagement", "uniquename", technicalType);
						pm.save();
						pm.commit();
						return (uniqueID);
					} catch (AttributeValueAlreadyExistsException avaexe) {
						// another meta data object already uses this technical type as uniquename,
						// so this meta data object is broken and gets deleted
						
						deletePrincipal(uniqueID);
						return(null);
					}
				}
			}
		} catch(Exception e) {
			if(mTrace.beDebug()) {
				mTrace.debugT("checkPrincipalMetaData", e);
			}
		}
		return(uniqueID);
	}
	
	public IPrincipalMetaData[] getAvailablePrincipalMetaData() throws UMException {
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);

				// The result has one slot more than the stored metadata, and the last always holds
				// the built-in root object. Each other entry wraps a mutable principal loaded with
				// the metadata attributes.
				String[] metaDataIds = getPrincipalMetaDataIds();
				
				int size = metaDataIds.length;
				IPrincipalMetaData[] pmdList = new IPrincipalMetaData[size + 1];
				for(int i = 0; i < size; i++) {
					pmdList[i] = new PrincipalMetaData(getMutablePrincipal(metaDataIds[i], PrincipalMetaData.PRINCIPAL_META_DATA_ATTRIBUTES));
				}
				pmdList[size] = mRootMetaData;
				return pmdList;
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	public String[] getKnownPrincipalSetTypes() throws UMException
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);

				// Served from mMetaDataCache once computed; invalidateMetaDataCache, registration
				// and deregistration reset it.
				String[] knownPrincipalSets = (String[]) mMetaDataCache.get(PRINCIPAL_SET_TYPES_KEY);
				if(knownPrincipalSets == null) {
					knownPrincipalSets = getKnownPrincipalSetTypesInternally();
					mMetaDataCache.put(PRINCIPAL_SET_TYPES_KEY, knownPrincipalSets);
				}
				return knownPrincipalSets;
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
		
	}

	private String[] getKnownPrincipalSetTypesInternally() throws UMException {
			// Set types are those whose metadata has principal type 1, with GRUP and ROLE always
			// added. The root metadata has type 0, so ROOT is never listed.
			IPrincipalMetaData[] pmd = getAvailablePrincipalMetaData();
			IPersistenceCollection principalSets = new PersistenceCollection();
			for(int i = 0; i < pmd.length; i++) {
				if(pmd[i].getPrincipalType() == 1)  {
					principalSets.add(pmd[i].getPrincipalTypeIdentifier());
				}
			}
			if(!principalSets.contains("GRUP")) {
				principalSets.add("GRUP");
			}
			if(!principalSets.contains("ROLE")) {
				principalSets.add("ROLE");
			}

			String[] setTypes = (String[]) principalSets.toArray(new String[principalSets.size()]);
			return setTypes;
	}


	public IPrincipalMetaData getPrincipalMetaData( String principalTypeIdentifier )
		throws NoSuchObjectException, UMException
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
				// ROOT returns the built-in object without any lookup. Other identifiers are
				// matched against each metadata principal, loading missing ones into the shared
				// principal cache; a metadata principal without technical type is skipped with a
				// warning, and no match throws NoSuchObjectException.
				if(PRINCIPAL_METADATA_TYPE.equals(principalTypeIdentifier)) {
					return(mRootMetaData);
				}
				
				String[] metaDataIds = getPrincipalMetaDataIds();

				int size = metaDataIds.length;
				for(int i = 0; i < size; i++) {
					IPrincipal p = (IPrincipal) mCache.get(metaDataIds[i]);
					if(p == null) {
						p = new Principal(metaDataIds[i], true, PrincipalMetaData.PRINCIPAL_META_DATA_ATTRIBUTES);
						mCache.put(metaDataIds[i], p);
					}
					// Only the first technical_type value is compared, case-sensitively.
					String[] principalType = p.getAttribute("com.sap.security.core.usermanagement", "technical_type");
					if((principalType != null) && (principalType.length > 0)) {
						String techType = principalType[0];
						if(techType.equals(principalTypeIdentifier)) {
							// A match returns a new PrincipalMetaData over a mutable principal, so
							// each call creates a new wrapper.
							return (new PrincipalMetaData(getMutablePrincipal(metaDataIds[i], PrincipalMetaData.PRINCIPAL_META_DATA_ATTRIBUTES)));
						}
					} else {
						if(mTrace.beWarning()) {
							mTrace.warningT("getPrincipalMetaData", "PrincipalMetaData object \"" + metaDataIds[i] + "\" has no technical type.");
						}
					}
				}

				String errorMessage = "IPrincipalMetaData object for principal type identifier " + "\"" + principalTypeIdentifier + "\"" + " doesn't exist!";
				if(mTrace.beInfo()) {
					mTrace.infoT("getPrincipalMetaData", errorMessage);
				}
				throw new NoSuchObjectException(errorMessage);
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}
	
	public IPrincipalMetaData newPrincipalMetaData( String principalTypeIdentifier, int principalType )
		throws UMException
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
				// Creates the metadata principal in memory only. semantical_type holds
				// principalType as a decimal string, so 1 becomes the string 1, and technical_type
				// and uniquename hold the identifier. It is stored only by
				// registerPrincipalMetaData. ROOT or an identifier already registered throws
				// ObjectAlreadyExistsException.
				if(PRINCIPAL_METADATA_TYPE.equals(principalTypeIdentifier)) {
					throw new ObjectAlreadyExistsException("MetaData object for \"" + principalTypeIdentifier + "\" already exists.");
				}

				SearchCriteria sc = new SearchCriteria(PRINCIPAL_METADATA_TYPE);
				sc.addEqualsElement("com.sap.security.core.usermanagement", "technical_type", principalTypeIdentifier, true);
				
				try {
					IPersistenceCollection result = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
					if(result.size() > 0) {
						throw new ObjectAlreadyExistsException("MetaData object for \"" + principalTypeIdentifier + "\" already exists.");
					}
				} catch(PersistenceException pex) {
					throw new UMException(pex);
				}
				IPrincipalMaint p = newPrincipal(PRINCIPAL_METADATA_TYPE);
				p.setAttribute("com.sap.security.core.usermanagement", "semantical_type", new String[]{"" + principalType});
				p.setAttribute("com.sap.security.core.usermanagement", "technical_type", new String[]{principalTypeIdentifier});
				p.setAttribute("com.sap.security.core.usermanagement", "uniquename", new String[]{principalTypeIdentifier});
				IPrincipalMetaData pmd = new PrincipalMetaData(p);
				return pmd;
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	public void registerPrincipalMetaData(IPrincipalMetaData metadata)
		throws UMException
	{
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
				// metadata must be a PrincipalMetaData, such as one from newPrincipalMetaData.
				// After the class attribute is set and the object is saved and committed, both
				// cache entries are reset and PrincipalMetaDataManager refreshed. A duplicate
				// becomes ObjectAlreadyExistsException.
				try {
					((PrincipalMetaData)metadata).setAttribute( 
						"com.sap.security.core.usermanagement", 
						"class", 
						new String[]{ IPrincipalMetaData.class.getName()}); 
				
					((PrincipalMetaData)metadata).save();
					((PrincipalMetaData)metadata).commit();
					mMetaDataCache.invalidate(METADATA_CACHE_KEY);
					mMetaDataCache.invalidate(PRINCIPAL_SET_TYPES_KEY);
					mMetaDataCache.put(PRINCIPAL_SET_TYPES_KEY, getKnownPrincipalSetTypesInternally());

					// update persistence map
					PrincipalMetaDataManager.getInstance().refresh();
				} catch(PrincipalAlreadyExistsException paeex) {
					throw new ObjectAlreadyExistsException(paeex);
				}
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	public void addDataSource(InputStream configuration) throws UMException {
		try
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(mTxSupport);
			
				// Passes the configuration stream unchanged to the databag factory.
				PrincipalDatabagFactory.getInstance().addDataSource(configuration);
		}
		finally
		{
			if (mTxSupport)
				// register de.hooks, if no local transactions supported
				InternalUMFactory.setHookInRunningTransaction(false);
		}
	}

	/**
	 * Fixed, read-only metadata for the ROOT type itself, shared through mRootMetaData. Its
	 * principal type is 0, so it never counts as a principal set, and no setter has any effect.
	 * Lookups return these arrays themselves, so a caller that changes an element changes it for
	 * every user.
	 */
	private static class RootMetaDataObject implements IPrincipalMetaData {

		private int mType = 0;
		private String mVendor = "sap.com";
		private String mVersion = "0";
		private String mTitle = "Metadata of Metadata";
		
		private String[] semTypeArray = {PRINCIPAL_METADATA_TYPE};
		/**
		 * Built from mType, so it holds 0 as a string.
		 */
		private String[] techTypeArray = {mType+""};
		private String[] titleArray = {mTitle};
		private String[] emptyArray = new String[]{};
		private String[] vendorArray = {mVendor};
		private String[] versionArray = {mVersion};
		private String[] namespaceArray = {"com.sap.security.core.usermanagement", "com.sap.caf.um.metadata"};
		private String[] defaultNamespaceAttributes = {"semantical_type", "technical_type", "title"};
		private String[] parentNamespaceAttributes = {"directparenttypes", "vendor", "version"};
		
		RootMetaDataObject() {
		}

		/**
		 * Unknown namespaces or attributes give the empty array rather than null.
		 */
		public String[] getAttribute(String namespace, String attribute) {
			if("com.sap.security.core.usermanagement".equals(namespace)) {
				if("semantical_type".equals(attribute)) {
					return semTypeArray;
				} else if ("technical_type".equals(attribute)) {
					return techTypeArray;
				} else if ("title".equals(attribute)) {
					return titleArray;
				}
			} else if ("com.sap.caf.um.metadata".equals(namespace)) {
				if("directparenttypes".equals(attribute)) {
					return emptyArray;
				} else if ("vendor".equals(attribute)) {
					return vendorArray;
				} else if ("version".equals(attribute)) {
					return versionArray;
				}
			}

			return emptyArray;
		}

		public String[] getAttributeNames(String namespace) {
			if("com.sap.security.core.usermanagement".equals(namespace)) {
				return defaultNamespaceAttributes;
			} else if ("com.sap.caf.um.metadata".equals(namespace)) {
				return parentNamespaceAttributes;
			}
			return emptyArray;
		}

		public String[] getAttributeNamespaces() {
			return namespaceArray;
		}

		public String getAttributeType(String namespace, String attribute) {
			// Every attribute reports the type String.
			return "String";
		}

		public byte[] getBinaryAttribute(String namespace, String attribute) {
			return null;
		}

		public String getDescription(Locale locale) {
			return null;
		}

		public int getPrincipalType() {
			return mType;
		}

		public String getPrincipalTypeIdentifier() {
			return PRINCIPAL_METADATA_TYPE;
		}

		public String getTitle(Locale locale) {
			return mTitle;
		}
		
		public boolean setAttribute(String namespace, String attribute, String[] values) {
			// Returns false and stores nothing, like the other setters.
			return false;
		}
		
		public boolean setBinaryAttribute(String namespace, String attribute, byte[] value) {
			return false;
		}

		public void setDescription(String description, Locale locale) {
			/* unsupported */
		}
		
		public void setTitle(String title, Locale locale) {
			/* unsupported */
		}
	}

	public static void invalidateMetaDataCache() {
		// Static counterpart of the resets done by registration and deregistration; both lists are
		// rebuilt on their next request.
		mMetaDataCache.invalidate(METADATA_CACHE_KEY);
		mMetaDataCache.invalidate(PRINCIPAL_SET_TYPES_KEY);
	}
	
}
