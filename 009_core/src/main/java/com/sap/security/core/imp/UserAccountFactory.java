package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.AuthenticationFailedException;
import com.sap.security.api.DuplicateKeyException;
import com.sap.security.api.IConfigurable;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalSearchFilter;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserAccountFactory;
import com.sap.security.api.IUserAccountSearchFilter;
import com.sap.security.api.NoSuchUserAccountException;
import com.sap.security.api.NoSuchUserException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UserAccountAlreadyExistsException;
import com.sap.security.api.UserAccountListener;
import com.sap.security.api.UserLockedException;
import com.sap.security.api.ticket.TicketException;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IClientDependentPersistenceCollection;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabagFactory;
import com.sap.security.core.persistence.datasource.CrossTenantAccessDeniedException;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.ClientDependentPersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.persistence.imp.PrincipalDatabag;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.tools.PerformanceTracer;
import com.sap.security.core.util.Base64;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.UMEPermission;
import com.sap.security.core.util.cache.ICache;
import com.sap.security.core.util.imp.Util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 *  The class UserAccountFactory implements the interface IUserAccountFactory.
 *  It provides the main functionality that is necessary to manage users in 
 *	the UME.
 *
 * @see IUserAccountFactory
 */
public class UserAccountFactory extends PrincipalFactory implements IUserAccountFactory, IConfigurable
{

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/UserAccountFactory.java#8 $ from $DateTime: 2014/01/20 10:32:13 $ ($Change: 27446 $)";
    public static final IUMTrace mTrace = InternalUMFactory.getTrace ( VERSIONSTRING );

    // Performance-Tracer
    private static PerformanceTracer mPerfTracer = PerformanceTracer.getInstance();

    // Property keys for the user account caches
    public static final String DEFAULT_USERACCOUNT_CACHING_TIME = "ume.cache.user_account.default_caching_time";
    public static final String INITIAL_USERACCOUNT_CACHE_SIZE   = "ume.cache.user_account.initial_cache_size";

    /**
     * When set, each public call sets the transaction hook on entry and clears it in its finally
     * block.
     */
    private boolean mTxSupport = false;

    /**
    * The cache to store user accounts
    */
    private static ICache mCache;

    /**
    * The list of UserAccountListener to call when a UserAccount has been added permanently.
    */
    private static IClientDependentPersistenceCollection mAddUserAccountListeners;

    /**
    * The list of UserAccountListener to call when a UserAccount has been removed permanently.
    */
    private static IClientDependentPersistenceCollection mDeleteUserAccountListeners;

    /**
    * The list of UserAccountListener to call when a UserAccount has been logged out once.
    */
    private static IClientDependentPersistenceCollection mUserAccountLoggedOutListeners;

    /**
     * Caches to resolve logon ids to unique ids
     */
    private static IPersistenceMap mMappingCaches;    

    // Load properties and create caches
    static 
    {
      	IUMParameters props = UMFactory.getProperties();
    	int maxLifeTime = props.getNumber ( DEFAULT_USERACCOUNT_CACHING_TIME, 60*60*8 );
    	int initialSize = props.getNumber ( INITIAL_USERACCOUNT_CACHE_SIZE, 500 );

        // One account cache is shared by all factory instances. Its size and lifetime come from
        // the two properties, with defaults of 500 entries and 60*60*8 = 28800.
        mCache = InternalUMFactory.getCache ( 4, initialSize , maxLifeTime, UserAccountFactory.class.getName ( ) + "_mCache" );

        mAddUserAccountListeners = new ClientDependentPersistenceCollection ( );
        mDeleteUserAccountListeners = new ClientDependentPersistenceCollection ( );
        mUserAccountLoggedOutListeners = new ClientDependentPersistenceCollection( );
                
        // Mapping caches are created lazily per datasource set in addLogonIDMapping.
        mMappingCaches = new PersistenceMap();
    }

    /**
     * Constructor of UserAccountFactory
     */
    public UserAccountFactory ( ) throws UMException { ; }

    /**
     * Initalize UserAccountFactory with Properties
     */
    public synchronized void initialize ( Properties properties ) throws UMException
    {
    }

    //
    // Implementation of interface IUserAccountFactory
    //

	/**
	 * This method provides access to the cache that is used for the user accounts.
	 * 
	 * @return The cache containing all user accounts requested yet.
	 * 
	 * @see ICache
	 */
	public static ICache getCache ( )
	{
		return mCache;
	}

    /**
     * Checks the cache for the unique ID of the user that matchs the given logon uid of the user.
     *
 	 * @param userAccountId   String logon uid to map
	 * @param datasources     repositories to search
	 * @return	  	          String unique ID of the user, null of no mapping was found
	 */
	 private static String getLogonIDMapping( String userAccountId, String[] datasources )
	 {
	 	// Mapping caches are kept per datasource set, keyed by calculateCacheKey. A set that was
	 	// never used has no cache and yields null.
	 	ICache mappingCache = (ICache)mMappingCaches.get( calculateCacheKey( datasources ));

		// Logon ids are looked up upper-cased to match how addLogonIDMapping stores them, so the
		// mapping ignores case.
		if (mappingCache != null)
	 		return (String)mappingCache.get(userAccountId.toUpperCase());
		else
		 	return null;
	 }

	 /**
	  * Calculates the key of the cache, depending on the datasourceIds given
	  *
	  * @param datasources  array of Strings of datasource uids, can be null
	  * @return String	    key to be used in a IPersistenceMap.get()
	  */
	 private static String calculateCacheKey( String[] datasources )
	 {
	 	// The key joins the ids with a trailing "_". For example, {"A","B"} gives "A_B_". A null
	 	// array gives "ALL_DATASOURCES_", and an empty array gives "", which is a key of its own.
	 	// The order of the datasources changes the key.
	 	if (datasources != null)
		{
			StringBuffer cacheKey = new StringBuffer();
			int size = datasources.length;
			
			for (int i = 0; i < size; i++)
			{
				cacheKey.append( datasources[i] );
				cacheKey.append( "_");
			}
			return cacheKey.toString();
		}
		else
			return "ALL_DATASOURCES_"; 	
	 }

     /**
     * Adds the userAccountId to the mapping-cache.
     *
 	 * @param userAccountId   String logon uid to map
 	 * @param uniqueID        String of the unique ID of the user account
	 * @param datasources     repositories to search
     */
	 private static void addLogonIDMapping( String userAccountId, String uniqueID, String[] datasources )
	 {
	 	String cacheKey = calculateCacheKey( datasources );
		ICache mappingCache = (ICache)mMappingCaches.get( cacheKey );		
		// The mapping cache for a datasource set is created on first use, with the same size and
		// lifetime properties as the account cache.
		if (mappingCache == null)
		{
			IUMParameters props = UMFactory.getProperties();
			int maxLifeTime = props.getNumber ( DEFAULT_USERACCOUNT_CACHING_TIME, 60*60*8 );
			int initialSize = props.getNumber ( INITIAL_USERACCOUNT_CACHE_SIZE, 500 );
	
			mappingCache = InternalUMFactory.getCache ( 4, initialSize , maxLifeTime, UserAccountFactory.class.getName ( ) + "_mMappingCaches(" + cacheKey + ")" );

			mMappingCaches.put( cacheKey, mappingCache );
		}

		// The key is stored upper-cased, so later lookups with any case find it.
		mappingCache.put( userAccountId.toUpperCase(), uniqueID );
	}

	/**
	 * This method invalidates the complete cache. Future access to objects will lead to new persistence manager calls.
	 * 
	 * @return None
	 * 
	 * @see #invalidateUserAccountInCache(String)
	 */
	public synchronized static void invalidateCache ( )
	{
        mCache.invalidate ( );

        // invalidate the mappings from logonid to uniqueid
        if( mMappingCaches != null )
        {
			// The loop repeats until a pass over all mapping caches completes without an
			// exception. A cache that is added or fails during the pass causes a full retry.
			boolean error = true;
			while( error )
			{
				try
				{
			        Iterator iter = mMappingCaches.values().iterator( );
        			while( iter.hasNext( ) )
					{
						ICache c = (ICache) iter.next( );
						c.invalidate();
					}
					
					error = false;
				}
				catch( Exception e )
				{
					if( mTrace.beInfo( ) )
						mTrace.infoT( "invalidateCache", e );
					error = true;
				}
			}
        }
	}

	/**
	 * This method invalidates the mappings from the given logon id to the unique id
	 * 
 	 * @param logonID, String representing the login id of the user whose mappings should be invalidated.
	 * @return None
	 * 
	 * @see #invalidateUserAccountInCache(String)
	 */
	public static synchronized void invalidateLogonIDMapping( String logonID )
	{
		// The pass over the mapping caches is restarted whenever the key set changes under the
		// iterator. It ends only after a complete pass.
		boolean allDone = false;
		while( !allDone )
		{
			try
			{
				Iterator en = mMappingCaches.keySet().iterator();
				while ( en.hasNext() )
				{
					String cacheKey = (String)en.next();
					
					ICache dummy = (ICache)mMappingCaches.get( cacheKey );
					// The logon id is removed only on this node, in every datasource-set cache,
					// upper-cased as it was stored.
					dummy.invalidateLocally( logonID.toUpperCase() );		
				}
				allDone = true;
			}
			catch (ConcurrentModificationException cmex)
			{
				//This can happen when two different threads try to create an id mapping in parallel
				allDone = false;
				if (mTrace.beDebug())
	            	mTrace.debugT("invalidateLogonIDMapping", cmex);
			}
		}
	}

	/**
	 * This method creates the mapping from the given logon id to the unique id in cache
	 * 
 	 * @param logonID String the login id to use in the mapping
	 * @param uniqueID String the Unique id to use in the mapping
	 * @return None
	 */
	public static synchronized void createLogonIDMapping( String logonID, String uniqueID )
	{
		// A null datasource set places this mapping in the "ALL_DATASOURCES_" cache.
		addLogonIDMapping( logonID, uniqueID, null );	
	}


	/**
	 * This method invalidates the cache entry for the given unique identifier of a 
	 * user account. 
	 * 
 	 * @param uniqueID, String representing the identifier of the user account whose entry in the cache should be invalidated.
	 * @return None
	 * 
	 * @see #invalidateUserAccountInCacheLocally(String)
	 */
	public static synchronized void invalidateUserAccountInCache ( String uniqueID )
	{
		// invalidate entry in UMCache
		mCache.invalidate ( uniqueID );
	}

	/**
	 * This local method invalidates the cache entry for the given unique identifier of a 
	 * user account. 
	 * 
 	 * @param uniqueID, String representing the identifier of the user account whose entry in the cache should be invalidated.
	 * @return None
	 * 
	 * @see #invalidateUserAccountInCache(String)
	 */
	public static synchronized void invalidateUserAccountInCacheLocally ( String uniqueID )
	{
		// invalidate entry in UMCache
		mCache.invalidateLocally ( uniqueID );
	}

	public static synchronized void invalidateUserAccountsInCache( java.util.Set uniqueIDs )
	{
		// invalidate entry in UMCache
		mCache.invalidateSet( uniqueIDs );
	}

	public static synchronized void invalidateUserAccountsInCacheLocally( java.util.Set uniqueIDs )
	{
		// invalidate entry in UMCache
		mCache.invalidateLocallySet( uniqueIDs );
	}

	/**
	 * This method replaces a user account stored in the cache.
	 * 
 	 * @param userAccount, IUserAccount representing the user account to be stored in the cache.
	 * @return None
	 * 
	 * @see #replaceUserAccountInCacheLocally(IUserAccount)
	 */
	public void replaceUserAccountInCache ( IUserAccount userAccount )
	{
        try
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

			//replace IUserAccount in cache
			String id = ((IPrincipal)userAccount).getUniqueID ( );
			// This removal goes through the cache's invalidate rather than invalidateLocally, so
			// the old entry is removed before the new object is stored.
			invalidateUserAccountInCache(id);
			mCache.put(id, userAccount);
		}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
	}

	/**
	 * This local method replaces a user account stored in the cache.
	 * 
 	 * @param userAccount, IUserAccount representing the user account to be stored in the cache.
	 * @return None
	 * 
	 * @see #replaceUserAccountInCache(IUserAccount)
	 */
	public void replaceUserAccountInCacheLocally ( IUserAccount userAccount )
	{
        try
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

			//replace IUserAccount in cache
			String id = ((IPrincipal)userAccount).getUniqueID ( );
			// Only the local entry is dropped before the new object is put in.
			mCache.invalidateLocally ( id );
			mCache.put ( id, userAccount );
		}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
	}

    /**
     * This method informs all Listeners that an UserAccount has been added permanently.
     * This method should called only from within UserAccount
     *
     */
    public static void addUserAccountPerformed ( String strUniqueID ) throws UMException {
        addUserAccountPerformed ( strUniqueID, true );
    }

    /**
     * This method informs all Listeners that an UserAccount has been added permanently.
     * This method should called only from within UserAccount
     *
     */
    public static void addUserAccountPerformed ( String strUniqueID, boolean physicalCommitDone ) throws UMException {
        Iterator iter = mAddUserAccountListeners.iterator ( );
        while ( iter.hasNext ( ) ) {
            ListenerWrapper lw = (ListenerWrapper) iter.next ( );
            // Each listener registered with a given after-commit flag is notified only in the
            // phase whose physicalCommitDone matches that flag. One listener registered once
            // therefore hears about an add once, either before or after the physical commit.
            if ( physicalCommitDone == lw.notifyAfterPhysicalCommit ( ) ) {
                UserAccountListener uacc = (UserAccountListener) lw.getListener ( );
                try {
                    long startTimeStamp = System.currentTimeMillis ( );
                    uacc.userAccountAdded ( strUniqueID );
                    long endTimeStamp = System.currentTimeMillis ( );

                    if ( UserAccountFactory.mPerfTracer.isActive ( ) ) {
                        UserAccountFactory.mPerfTracer.log ( "({0}ms) userAccountAdded(String) called on UserAccountListener \"{1}\" for IUserAccount \"{2}\" (committed=\"{3}\").", new Object [] {
                                new Long ( endTimeStamp - startTimeStamp ), uacc, strUniqueID, new Boolean ( physicalCommitDone )
                        } );
                    }
                }
                catch ( Exception thr ) {
                    if ( UserAccountFactory.mPerfTracer.isActive ( ) ) {
                        UserAccountFactory.mPerfTracer.log ( "Exception occurred while calling userAccountAdded(String) on UserAccountListener \"{0}\" for IUserAccount \"{1}\" (committed=\"{2}\").", new Object [] {
                                uacc, strUniqueID, new Boolean ( physicalCommitDone )
                        }, thr );
                    }

                    if ( mTrace.beDebug ( ) )
                        mTrace.debugT ( "addUserAccountPerformed", thr );
                }
            }
        }

        // The generic principal notification always follows the account-specific listeners, in the
        // same commit phase.
        PrincipalFactory.addPrincipalPerformed ( strUniqueID, physicalCommitDone );
    }

    /**
     * This method informs all Listeners that an UserAccount has been removed permanently.
     * This method should called only from within UserAccount
     *
     */
    public static void removeUserAccountPerformed ( String strUniqueID ) throws UMException {
        removeUserAccountPerformed ( strUniqueID, true );
    }

    /**
     * This method informs all Listeners that an UserAccount has been removed permanently.
     * This method should called only from within UserAccount
     *
     */
    public static void removeUserAccountPerformed ( String strUniqueID, boolean physicalCommitDone ) throws UMException {
        Iterator iter = mDeleteUserAccountListeners.iterator ( );
        while ( iter.hasNext ( ) ) {
            ListenerWrapper lw = (ListenerWrapper) iter.next ( );
            // This uses the same phase matching as for additions: a listener is called only when
            // its after-commit flag equals physicalCommitDone.
            if ( physicalCommitDone == lw.notifyAfterPhysicalCommit ( ) ) {
                UserAccountListener uacc = (UserAccountListener) lw.getListener ( );
                try {
                    long startTimeStamp = System.currentTimeMillis ( );
                    uacc.userAccountRemoved ( strUniqueID );
                    long endTimeStamp = System.currentTimeMillis ( );

                    if ( UserAccountFactory.mPerfTracer.isActive ( ) ) {
                        UserAccountFactory.mPerfTracer.log ( "({0}ms) userAccountRemoved(String) called on UserAccountListener \"{1}\" for IUserAccount \"{2}\" (committed=\"{3}\").", new Object [] {
                                new Long ( endTimeStamp - startTimeStamp ), uacc, strUniqueID, new Boolean ( physicalCommitDone )
                        } );
                    }
                }
                catch ( Exception thr ) {
                    if ( UserAccountFactory.mPerfTracer.isActive ( ) ) {
                        UserAccountFactory.mPerfTracer.log ( "Exception occurred while calling userAccountRemoved(String) on UserAccountListener \"{0}\" for IUserAccount \"{1}\" (committed=\"{2}\").", new Object [] {
                                uacc, strUniqueID, new Boolean ( physicalCommitDone )
                        }, thr );
                    }

                    if ( mTrace.beDebug ( ) )
                        mTrace.debugT ( "removeUserAccountPerformed", thr );
                }
            }
        }
        PrincipalFactory.removePrincipalPerformed ( strUniqueID, physicalCommitDone );
    }

    /**
     * This method informs all Listeners that a user account has been logged out.
     * This method should called only from within AbstractUserAccount
     */

    public static void userAccountLogOutPerformed ( String strUniqueID ) throws UMException {
        // Logout listeners are called regardless of their after-commit flag. This method has no
        // commit phase.
        Iterator iter = mUserAccountLoggedOutListeners.iterator ( );
        while ( iter.hasNext ( ) ) {
            ListenerWrapper lw = (ListenerWrapper) iter.next ( );
            UserAccountListener uacc = (UserAccountListener) lw.getListener ( );
            try {
                long startTimeStamp = System.currentTimeMillis ( );
                uacc.userAccountLogOut ( strUniqueID );
                long endTimeStamp = System.currentTimeMillis ( );

                if ( UserAccountFactory.mPerfTracer.isActive ( ) ) {
                    UserAccountFactory.mPerfTracer.log ( "({0}ms) userAccountLogOut(String) called on UserAccountListener \"{1}\" for IUserAccount \"{2}\".", new Object [] {
                            new Long ( endTimeStamp - startTimeStamp ), uacc, strUniqueID
                    } );
                }
            }
            catch ( Exception thr ) {
                if ( UserAccountFactory.mPerfTracer.isActive ( ) ) {
                    UserAccountFactory.mPerfTracer.log ( "Exception occurred while calling userAccountLogOut(String) on UserAccountListener \"{0}\" for IUserAccount \"{1}\".", new Object [] {
                            uacc, strUniqueID
                    }, thr );
                }

                if ( mTrace.beDebug ( ) )
                    mTrace.debugT ( "userAccountLogOutPerformed", thr );
            }
        }
    }

    /**
     * Creates a new Useraccount.  It does not know about known attributes of a Useroccount
     * in UME. All operations on an account have to be performed by method assignUser().
     *
 	 * @param   userAccountId   String the logon uid of the Account
 	 * @param   userUniqueID    String the unique id of the user which should associated to the user account
	 * @return  newUserAccount  IUserAccount new UserAccount
	 *
	 * @throws  UMException
	 * @throws  UserAccountAlreadyExistsException
	 * @throws  PersistenceException
	 */
    public IUserAccount newUserAccount ( String userAccountId, String userUniqueID ) throws UserAccountAlreadyExistsException, PersistenceException, UMException
    {

		try
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

	        IUserAccount newUserAccount = new DBTextFileUserAccount ( );
	        ( (AbstractUserAccount) newUserAccount ).setLogonUid ( userAccountId );

	        // Without a user to assign, the new account cannot be committed until a user is
	        // assigned.
	        if ( userUniqueID != null ) {
	            ( (AbstractUserAccount) newUserAccount ).assignUser ( userUniqueID );
	        } else {
	            ( (AbstractUserAccount) newUserAccount ).setCommitAllowed ( false );
	        }
    	    return newUserAccount;
		}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}

    } //newUserAccount

    /**
     * Creates a new Useraccount.  It does not know about known attributes of a Useroccount
     * in UME. All operations on an account have to be performed by method assignUser().
     *
 	 * @param   userAccountId   String the logon uid of the Account
	 * @return  newUserAccount  IUserAccount new UserAccount
	 *
	 * @throws  UMException
	 */
    public IUserAccount newUserAccount ( String userAccountId ) throws UMException
    {

		try
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

	        IUserAccount newUserAccount = new DBTextFileUserAccount ( );
	        ( (AbstractUserAccount) newUserAccount ).setLogonUid ( userAccountId );
	        ( (AbstractUserAccount) newUserAccount ).setCommitAllowed ( false );
	        return newUserAccount;
		}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
    } //newUserAccount

    /**
     * Returns the UserAccount of that user account with the corresponding logon uid
     * Please note, that this method is NOT for authentication.
     * For authentication use getAuthenticatedUserAccount().
     *
 	 * @param   userAccountId String the logon uid of the Account
 	 * @param   datasources   array of String datasource uids
 	 * @param   userAccountAttributeList AttributeList gives the field or attribute names which should be read
	 * @return  userAccount IUserAccount representing the user account with name <userAccountId>
	 *
	 * @throws  UMException
	 */
    public IUserAccount getUserAccountByLogonId ( String userAccountId, String[] datasources, AttributeList userAccountAttributeList ) throws UMException
    {
		try
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

			return getUserAccountByLogonId ( userAccountId, datasources, false, userAccountAttributeList);

		}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
    } //getUserAccountByLogonId

    /**
     * Returns the UserAccount of that user account with the corresponding logon uid
     * Please note, that this method is NOT for authentication.
     * For authentication use getAuthenticatedUserAccount().
     *
 	 * @param   userAccountId String the logon uid of the Account
 	 * @param   datasources   array of String datasource uids
 	 * @param   userAccountAttributeList AttributeList gives the field or attribute names which should be read
	 * @return  userAccount IUserAccount representing the user account with name <userAccountId>
	 *
	 * @throws  UMException
	 */
    public IUserAccount getUserAccountByLogonId( String userAccountId, 
    											 String[] datasources, 
    											 boolean readFromPersistence,    											  
    											 AttributeList userAccountAttributeList ) 
			throws UMException {
		try {
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

    		return new UserAccountWrapper  
    					(  	getReadonlyUserAccountByLogonId 
    							(userAccountId, 
    							 datasources, 
    							 readFromPersistence,    							  
    							 userAccountAttributeList), 
						userAccountAttributeList );
    	} finally {

	        if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
        }
    }

	/**
     * Returns the UserAccount of that user account with a corresponding logon alias
     * Please note, that this method is NOT for authentication.
     * For authentication use getAuthenticatedUserAccount().
     *
 	 * @param   logonAlias     String the logon uid of the Account
 	 * @param   datasources   Array of String datasource uids
 	 * @param   userAccountAttributeList AttributeList gives the field or attribute names which should be read
	 * @return  userAccount IUserAccount representing the user account with name <userAccountId>
	 *
	 * @throws  UMException
	 */
    public IUserAccount getReadonlyUserAccountByLogonAlias( String logonAlias,
                                                            String[] datasources,
                                                            boolean readFromPersistence,
                                                            AttributeList userAccountAttributeList ) throws UMException
    {
		try
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

	        // *** Start Instrumentation ***
			String methodName = "getReadonlyUserAccountByLogonAlias";
			if (mTrace.beDebug())
			{
				mTrace.entering(methodName);
			}
	        // *** End Instrumentation ***

			if (logonAlias == null)
				throw new NoSuchUserAccountException("Cannot find user when logon alias is null!");

			IUserAccount userAccount = null;
			String uniqueID = null;

			// The superuser is resolved by name without a search, in any case of "SAP*".
			if (PrincipalDatabagFactory.getInstance().isSuperUserActive() &&
				"SAP*".equalsIgnoreCase(logonAlias))
			{
				uniqueID = "UACC.SUPERUSER_DATASOURCE.SAPASTERISK";
			}
			else
			{
				// Search for the ID
				SearchCriteria sc = new SearchCriteria(false, "UACC");
		        sc.addEqualsElement( "com.sap.security.core.usermanagement", "logonalias", logonAlias, false );

				IPersistenceCollection result =PrincipalDatabagFactory.getInstance()
						 .searchPrincipalDatabags(sc);

				// A null search result is reported with the "USER_AUTH_FAILED" key, while no hit
				// gets a plain not-found message. A logon alias that matches more than one account
				// is an error, not a choice.
				if (result == null)
		        {
		        	String errorMessage = "User account for logon alias \"" + logonAlias + "\" not found!";
		            throw new NoSuchUserAccountException( new PersistenceException(errorMessage), "USER_AUTH_FAILED");
		        }

		        int size = result.size();
				if (size == 0)
					throw new NoSuchUserAccountException("User account for logon alias \"" + logonAlias + "\" not found!");
				else if ( size> 1)
					throw new DuplicateKeyException("Logon alias \"" + logonAlias + "\" is not unique!" );

	            uniqueID = (String)result.getOnlyElement();

		        if (uniqueID == null)
		        	throw new NoSuchUserAccountException("User account for logon alias \"" + logonAlias + "\" found, but unique id is null!");
			}

	   		if( mTrace.beDebug() )
	   			mTrace.debugT( "getReadonlyUserAccountByLogonAlias","Found uniqueID for logon alias \"" + logonAlias +"\": \"" + uniqueID +"\"" );

			try
			{
				// Access is checked by tenant before the cached or newly read account is returned.
				PrincipalDatabagFactory.getInstance().checkAccessByTenant(uniqueID, null);
			}
			catch(CrossTenantAccessDeniedException ctadeex)
			{
				throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(ctadeex);
			}

			if ( !readFromPersistence ) {
	 			userAccount = (IUserAccount)mCache.get ( uniqueID );
	   		}
    	    if( userAccount != null )
        	{
		        // *** Start Instrumentation ***
				if (mTrace.beDebug())
				{
					mTrace.exiting(methodName, "userAccount from cache");
				}
		        // *** End Instrumentation ***

				return userAccount;
			}

			// The account is read by unique id and cached, but no logon-id mapping is stored for
			// the alias.
			userAccount = new DBTextFileUserAccount(uniqueID,userAccountAttributeList,false);

			// Store the user in the cache
			mCache.put ( uniqueID, userAccount );

       		 //*** Start Instrumentation ***
			if (mTrace.beDebug())
			{
				mTrace.exiting(methodName);
			}
       		// *** End Instrumentation ***

	        return userAccount;
    	}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
	}


    public IUserAccount getReadonlyUserAccountByLogonId(String userAccountId,
                                                        String[] datasources,
                                                        boolean readFromPersistence,
                                                        AttributeList userAccountAttributeList) throws UMException {
		try {
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

	        // *** Start Instrumentation ***
			String methodName = "getUserAccountByLogonId";
			if (mTrace.beDebug())
			{
				mTrace.entering(methodName);
			}
	        // *** End Instrumentation ***

			if (userAccountId == null)
				throw new NoSuchUserAccountException("Cannot find user when logonid is null!");

			IUserAccount userAccount = null;

            // Without a global repository, a logon id may carry a client prefix. The prefix
            // selects the datasource only when the caller passed none, and the remaining part
            // becomes the id that is looked up and mapped.
            if (PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable())
            {
                // a logon id may carry a client prefix that selects the datasource
                String[] splitResult = TenantFactory.splitClientId(userAccountId);

                if ((datasources == null) && (splitResult[0] != null))
                {
                    datasources = new String[1];
                    datasources[0] = splitResult[0];
                    userAccountId = splitResult[1];
                }
            }

			String uniqueID = null;

            // When the superuser is active, "SAP*" in any case maps straight to the fixed
            // superuser id and skips the mapping cache.
            if (PrincipalDatabagFactory.getInstance().isSuperUserActive() && "SAP*".equalsIgnoreCase(userAccountId))
			{
				uniqueID = "UACC.SUPERUSER_DATASOURCE.SAPASTERISK";
			}
			else
			{
				// try to get uid from mapping cache
				uniqueID = getLogonIDMapping(userAccountId, datasources);
			}

			if (uniqueID != null)
			{
        		if( mTrace.beDebug() )
               		mTrace.debugT( "getUserAccountByLogonId","Found uniqueID for logonId " + userAccountId );

				// The tenant check runs before the cache is consulted, so a cached account is
				// never handed across tenants.
				try {
					PrincipalDatabagFactory.getInstance().checkAccessByTenant(uniqueID, null);
				} catch(CrossTenantAccessDeniedException ctadeex) {
					throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(ctadeex);
				}

				// With readFromPersistence set, the cache is bypassed even when a mapping exists,
				// and the account is read again below.
				if ( !readFromPersistence ) {
					userAccount = (IUserAccount)mCache.get(uniqueID);
				}
				if( userAccount != null )
				{

			        // *** Start Instrumentation ***
					if (mTrace.beDebug())
					{
						mTrace.exiting(methodName, "userAccount from cache");
					}
			        // *** End Instrumentation ***

	       			return userAccount;
				}
        	}

			try
			{
				// we may already have uid, but not as objects
				if (uniqueID != null)
				{
					userAccount = new DBTextFileUserAccount(uniqueID, userAccountAttributeList, false);
				}
				else if (PrincipalDatabagFactory.getInstance().isSuperUserActive())
				{
					if ( userAccountId.equalsIgnoreCase( "SAP*" ) )
                        userAccount = new DBTextFileUserAccount( "UACC.SUPERUSER_DATASOURCE.SAPASTERISK", userAccountAttributeList, false );
					else 
				   		userAccount = new DBTextFileUserAccount( userAccountId, userAccountAttributeList, true, datasources ); // read from all datasources, name is not necessarily unique
                
				}
				else
				   userAccount = new DBTextFileUserAccount( userAccountId, userAccountAttributeList, true, datasources ); // name is not necessarily unique
			}
			catch ( UMException umrex )
			{
                // A failed read drops any mapping for this logon id, so a stale logon-to-unique-id
                // entry is not used again.
                invalidateLogonIDMapping ( userAccountId );
				throw umrex;
			}

			// After a forced re-read, the old entry is removed locally before the new object is
			// stored.
			if ( readFromPersistence ) {
				invalidateUserAccountInCacheLocally( ((IPrincipal)userAccount).getUniqueID() );
			}
			mCache.put(((IPrincipal)userAccount).getUniqueID(), userAccount);

			// The mapping is stored under the key of the datasource set used for this lookup. The
			// same logon id looked up with other datasources uses a separate mapping cache.
			addLogonIDMapping(userAccountId, ((IPrincipal)userAccount).getUniqueID(), datasources);

			// *** Start Instrumentation ***
			if (mTrace.beDebug())
			{
				mTrace.exiting(methodName);
			}
			// *** End Instrumentation ***

			return userAccount;

		}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
	}

	/**
     * Returns the UserAccount with the corresponding logon uid.
     * This Method does not read the user account attributes in advanced.
     * It should only be used for setting passwords or to check a password.
     *
     * Please note, that this method is NOT for authentication.
     * For authentication use getAuthenticatedUserAccount().
     *
 	 * @param   userAccountId String the logon uid of the Account
	 * @return  userAccount IUserAccount representing the user account with name <userAccountId>
	 * @throws  UMException
	 */
    public IUserAccount getUserAccountByLogonId ( String userAccountId ) throws UMException
    {
		try
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );
	        return getUserAccountByLogonId ( userAccountId, null );

    	}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
    } //getUserAccountByLogonId

    /**
     * Returns the UserAccount with the corresponding logon uid.
     * PLease use method getAuthenticatedUserAccount for authentication.
     * @param   userAccountId String the logon uid of the Account
 	 * @param userAccountAttributeList AttributeList, specifies, what kind of attributes should be loaded
	 * @return  userAccount IUserAccount representing the user account with name <userAccountId>
	 * @throws  UMException
	 */
    public IUserAccount getUserAccountByLogonId(String userAccountId, AttributeList userAccountAttributeList) throws UMException
    {
		try
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

            return getUserAccountByLogonId(userAccountId, null, userAccountAttributeList);
	    }
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
    } //getUserAccountByLogonId


    /**
     * Returns the UserAccount with the given unique id.
     * This UserAccount does not read the user account attributes in advanced.
     * It should only be used for setting passwords or to check a password.
     *
     * Please note, that this method is NOT for authentication.
     * For authentication use getAuthenticatedUserAccount().
     *
 	 * @param   userAccountId String the unique id of the Account
	 * @return  userAccount IUserAccount representing the user account with name <userAccountId>
	 * @throws  UMException
	 */
    public IUserAccount getUserAccount ( String userAccountId ) throws UMException
    {
		try
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );
	        return getUserAccount ( userAccountId, AbstractUserAccount.ABSTRACT_USER_ACCOUNT_DEFAULT_ATTRIBUTES);
    	}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
    } //getUserAccount

    /**
     * Returns the UserAccount with the given unique id
     * plese do not use this method for authentication.
     * For authentication use method getAuthenticatedUserAccount.
     * @param   userAccountId String the unique id of the requested UserAccount
 	 * @param userAccountAttributeList AttributeList, specifies, what kind of attributes should be loaded
	 * @return  userAccount IUserAccount representing the user account with name <userAccountId>
	 * @throws  UMException
	 */
    public IUserAccount getUserAccount ( String userAccountId, AttributeList userAccountAttributeList ) throws UMException
    {
		try
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );
    		return new UserAccountWrapper ( getReadonlyUserAccount ( userAccountId, userAccountAttributeList ), userAccountAttributeList );
    	}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
    } //getUserAccount

    /**
     * Returns the UserAccount with the given unique id.
     * This Method does not read the user account attributes in advanced.
     * It should only be used for setting passwords or to check a password.
     *
     * Please note, that this method is NOT for authentication.
     * For authentication use getAuthenticatedUserAccount().
     *
 	 * @param   userAccountId String the unique id of the Account
	 * @return  userAccount IUserAccount representing the user account with name <userAccountId>
	 * @throws  UMException
	 */
    public IUserAccount getReadonlyUserAccount ( String userAccountId ) throws UMException
    {
		try
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );
	        return getReadonlyUserAccount ( userAccountId, AbstractUserAccount.ABSTRACT_USER_ACCOUNT_DEFAULT_ATTRIBUTES);
    	}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
    } //getUserAccount

    /**
     * Returns an IUserAccount with the given unique id.
     * For this IUserAccount, only those attributes are filled,
     * which are specified in the given AttributeList.
     *
     * Please note, that this method is NOT for authentication.
     * For authentication use getAuthenticatedUserAccount().
     *
     * @param   uniqueID String the user account unique id
     * @param   attributeList AttributeList containing the attributes which should be in the user account
     * @return  IUserAccount representing the requested user account
     */
    public IUserAccount getReadonlyUserAccount ( String uniqueID, AttributeList attributeList ) throws UMException
    {
		try
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

    		if ( uniqueID == null ) {
            	throw new NoSuchUserAccountException ( "Cannot find user when uniqueID is null!" );
            }
			if ( attributeList == null ) {
		        // A null list falls back to the one-argument overload, which passes the default
		        // attribute constant back into this method.
		        return getReadonlyUserAccount ( uniqueID );
	        }

			try
			{
		    	PrincipalDatabagFactory.getInstance().checkAccessByTenant(uniqueID, null);
			}
			catch(CrossTenantAccessDeniedException ctadeex)
			{
				throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(ctadeex);
			}

            IUserAccount userAccount = (IUserAccount) mCache.get ( uniqueID );

            // This is an identity test against the shared default-attribute constant, not a
            // content comparison. Only callers passing that exact instance get the cached object
            // without a check of its populated attributes.
            if ( userAccount != null && attributeList == AbstractUserAccount.ABSTRACT_USER_ACCOUNT_DEFAULT_ATTRIBUTES )
                return userAccount;

            // Probably we might have loaded only a part of the user account.
            // We have to find out which one and load missing attributes.
            AttributeList attributeToPopulate = attributeList;

            // A cached account that lacks some of the requested attributes is extended rather than
            // read again in full.
            if ( userAccount == null || ((AbstractPrincipal) userAccount).allAttributesPopulated ( attributeList ) == false ) {

                // On a cache miss, or when the defaults were requested, the account is read
                // freshly with the requested attributes and cached.
                if ( userAccount == null || attributeList == AbstractUserAccount.ABSTRACT_USER_ACCOUNT_DEFAULT_ATTRIBUTES ) {

    	          // Unique ids of user accounts carry the "UACC" prefix. Any other id is rejected
    	          // before a persistence read is attempted.
    	          if ( uniqueID.startsWith("UACC") == false )
                     throw new NoSuchUserAccountException("The given id \"" + uniqueID + "\"is not a unique id of a user account!");

                  userAccount = new DBTextFileUserAccount ( uniqueID, attributeToPopulate, false );

                  mCache.put ( uniqueID, userAccount );
                  return userAccount;
                }

                // Compare needed attributes and retrieved attributes to get a) new attributes and b) ready attributes
				attributeToPopulate = ((AbstractPrincipal)userAccount).getPopulatedAttributes().getNotContainedAttributes( attributeList );

				if ( attributeToPopulate.getSize() == 0 )
                {
                    return userAccount;
                }

                IPrincipalDatabag pdb = PrincipalDatabagFactory.getInstance()
                    .getPrincipalDatabag( ((IPrincipal)userAccount).getUniqueID(), attributeToPopulate,false);

                if ( pdb == null )
                	throw new NoSuchUserAccountException ( "User account \"" + ((IPrincipal)userAccount).getUniqueID() + "\" doesn't exist." );

                // The existing databag is copied into a new one, and the freshly read attributes
                // are merged in. The cached account keeps its data until the new account replaces
                // it in the cache.
                IPrincipalDatabag pd = ((AbstractPrincipal)userAccount).getPrincipalDatabag();
                IInternalPrincipalDatabag npd = (IInternalPrincipalDatabag)new PrincipalDatabag ( ((IPrincipal)userAccount).getUniqueID() );
                npd.assimilatePrincipalDatabag( (IInternalPrincipalDatabag)pd );
                npd.mergePrincipalDatabag ( (IInternalPrincipalDatabag)pdb );

                // Build new user account which contains also the attribute from old user account
                IUserAccount uacc = new DBTextFileUserAccount ( npd );

                // This replacement is local only. Other nodes are not told to drop their entries,
                // because the stored data did not change, only how much of it is loaded.
                replaceUserAccountInCacheLocally( uacc );

                return uacc;
            }

        	return userAccount;
		}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
    } //getUserAccount

	/** 
	 * This method provides access to the principals that have been read form persistence earlier and are currently stored in the cache.
	 * 
	 * @param	uniqueID, String representing the identifier of the user account, cache manager is looking for.
	 * 
	 * @return	userAccount, IUserAccount that is already available from cache
	 * 
	 * @see #getReadonlyUserAccount(String, AttributeList)
	 * 
	 */
	public IUserAccount getReadonlyUserAccountFromCache ( String uniqueID )
	{
		// null handling
		if ( uniqueID == null )
			return null;

		// The cache is read without a tenant check and without loading anything from persistence.
		// A miss returns null.
		IUserAccount userAccount = (IUserAccount) mCache.get ( uniqueID );
		return userAccount;

	}


    /**
     * Creates IUserAccount object for all user accounts assigned to a certain user.
     *
 	 * @param   uniqueIDOfUser  String representing the identifier of the user
	 * @return  userAccounts IUserAccount[] array of UserAccounts to the corresponding uniqueid
	 * @throws UMException
	 */
    public IUserAccount[] getUserAccounts ( String uniqueIDOfUser ) throws UMException
    {
		try
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

        	return getUserAccounts ( uniqueIDOfUser, null );
    	}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
    } //getUserAccounts

    /**
     *  Creates IUserAccount objects for each account of the user
     *  (including logon data and other additional parameters such as
     *  user address and personal details).
     *
     * @param   uniqueIDOfUser  String representing the identifier of the user
     * @param   userAccountAttributeList AttributeList the requested attributes for the uaccount
     * @return  userAccounts IUserAccount[] array of UserAccounts of the user indicate by the String userId
	 * @throws  UMException
     */
     public IUserAccount[] getUserAccounts ( String uniqueIDOfUser, AttributeList userAccountAttributeList ) throws UMException
    {
		try
		{
			String methodName = "getUserAccounts(String, AttributeList)";

			IUserAccount[] result;
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

			if ( mTrace.bePath ( ) )
				mTrace.entering ( methodName, new Object [] { uniqueIDOfUser, userAccountAttributeList } );

			// A user id is required, because the datasource to search is derived from it.
			if ( uniqueIDOfUser == null )
				throw new UMException ( "No user given!" );

			IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();

			// Search for all UserAccounts with this user id
			SearchCriteria sc = new SearchCriteria ( "UACC" );
			sc.addEqualsElement("com.sap.security.core.usermanagement", "userid", uniqueIDOfUser, true);
			// Postion the search at the database associated with the name of the assigned user.
			int secondIndexofSeparator = uniqueIDOfUser.indexOf( ".", 5);
			// The datasource is taken from the user's unique id, between index 5 and the next dot
			// at or after index 5. For example, "USER.PRIVATE_DATASOURCE.un:abc" gives
			// "PRIVATE_DATASOURCE". The id must contain such a dot, or indexOf returns -1 and
			// substring throws.
			sc.setDataSourcesToSearch( new String[]{ uniqueIDOfUser.substring( 5, secondIndexofSeparator ) });

			IPersistenceCollection searchResult = mFactory.searchPrincipalDatabags( sc );

			int size = searchResult.size();
			result = new IUserAccount[ size ];
			Vector accountsToPopulate = null;
			String accountToPopulate = null;
			IUserAccount uacc = null;

			int j = 0;
			Iterator iter = searchResult.iterator();
			while( iter.hasNext() )
			{
				String uniqueid = (String)iter.next();

				try
				{
                    PrincipalDatabagFactory.getInstance().checkAccessByTenant(uniqueid, null);
				}
				catch(CrossTenantAccessDeniedException ctadeex)
				{
					throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(ctadeex);
				}

				// A cached account is wrapped at once. Each missing id is only remembered here, so
				// that all of them can be loaded together after the loop.
				uacc = (IUserAccount)mCache.get(uniqueid);
				if (uacc != null)
                	result[j] = new UserAccountWrapper(uacc, userAccountAttributeList);
				else if (accountToPopulate == null) {
					// don't create the vector unless we really have more than one
					accountToPopulate = uniqueid;
				} else {

					if (accountsToPopulate == null) {
						accountsToPopulate = new Vector();
						accountsToPopulate.add(accountToPopulate);
					}

					accountsToPopulate.add(uniqueid);
				}

				j++;
			}

			// Several misses use the bulk read. When userAccountAttributeList is null, the default
			// attribute set is requested instead.
			if (accountsToPopulate != null) {
				IPrincipalDatabag[] accounts = null;
				if ( userAccountAttributeList == null ){
					accounts = mFactory.getPrincipalDatabags( (String[])accountsToPopulate.toArray(new String[accountsToPopulate.size()]), AbstractUserAccount.ABSTRACT_USER_ACCOUNT_DEFAULT_ATTRIBUTES,true);
				} else {
					accounts = mFactory.getPrincipalDatabags( (String[])accountsToPopulate.toArray(new String[accountsToPopulate.size()]), userAccountAttributeList,true);
				}

				int dataBagCounter = 0;
				// The databag array lines up with the null slots in result, in order.
				// accountsToPopulate was filled in iteration order, and the same loop left
				// result[j] null only for those ids. So dataBagCounter advances once per null
				// slot, even when the databag for that slot is null. If accounts were ever
				// returned in a different order or length than accountsToPopulate, accounts would
				// be paired with the wrong slot.
				for(int i = 0; i < size; i++) {

					if (result[i] == null) {
						if (accounts[dataBagCounter] != null) {
							uacc = new DBTextFileUserAccount(accounts[dataBagCounter]);
							result[i] = new UserAccountWrapper(uacc, userAccountAttributeList);
							mCache.put(((IPrincipal)uacc).getUniqueID(), uacc);
						}

						dataBagCounter++;
					}
				}

			} else if (accountToPopulate != null) {

				IPrincipalDatabag uaccdb = mFactory.getPrincipalDatabag( accountToPopulate, userAccountAttributeList!=null?userAccountAttributeList:AbstractUserAccount.ABSTRACT_USER_ACCOUNT_DEFAULT_ATTRIBUTES,true );

				// If the databag could not be read, the slot stays null and is dropped by the
				// compaction below.
				if ( uaccdb != null ) {
					for(int i = 0; i < size; i++) {
						if (result[i] == null) {
							uacc = new DBTextFileUserAccount(uaccdb);
							result[i] = new UserAccountWrapper(uacc, userAccountAttributeList);
							mCache.put(((IPrincipal)uacc).getUniqueID(), uacc);

							break;
						}
					}
				}
			}

			// There may be spare slots in the result array, that were left empty.
			// If so, we should drop them.
			if (size == 1){
				if (result[0] == null ){
					result = new IUserAccount[0];
				}
			} else if (size >1){
				java.util.ArrayList cleanResult = new java.util.ArrayList();
				for (int i = 0; i< size; i++){
					if (result[i]!=null){
						cleanResult.add(result[i]);
					}
				}
				result = (IUserAccount[])cleanResult.toArray(new IUserAccount[cleanResult.size()]);
			}

			if ( mTrace.bePath ( ) )
				mTrace.exiting ( methodName, Arrays.asList ( result ) );

			return result;
		}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
    } //getUserAccounts

    /**
     *  Creates IUserAccount object from a specific X.509 certificate.
     *  The user account object contains information from the user's certificate.
     *
     * @param   cert    X509Certificate the client certificate of the user
     * @return  userAccount IUserAccount
	 * @throws  UMException
     */
    private IUserAccount getUserAccount ( X509Certificate cert, String[] datasources ) throws CertificateException, UMException, TicketException
    {
    	return getUserAccount ( cert, AbstractUserAccount.ABSTRACT_USER_ACCOUNT_DEFAULT_ATTRIBUTES, datasources, false );
    } //getUserAccount

    private IUserAccount getUserAccount ( X509Certificate cert, AttributeList userAccountAttributeList, String[] datasources, boolean readFromPersistence ) throws CertificateException, UMException, TicketException
    {
        if ( cert == null ) {
            throw new NoSuchUserAccountException ( "NO_CERTIFICATE" );
        }

        IPersistenceCollection sr = null;
        byte [] certEncoded = null;
        try {
            certEncoded = cert.getEncoded ( );
        }
        catch ( CertificateException cex ) {
            mTrace.errorT ( "getUserAccount", cex );
            mTrace.errorT ( "getUserAccount", "Error while accessing certificate: " + cex.getMessage ( ) );
            throw new NoSuchUserAccountException ( "CERT_GET_ERROR" );
        }

        SearchCriteria sc = new SearchCriteria(true, "UACC", datasources);

        // The search matches both an MD5 hash of the encoded certificate, Base64-encoded, and the
        // certificate itself. Both conditions use the true flag passed with each element.
        sc.addEqualsElement( "com.sap.security.core.usermanagement", "certificatehash", Base64.encode ( Util.createMD5HashValue ( certEncoded ) ), true );
        sc.addEqualsElement( "com.sap.security.core.usermanagement", "javax.servlet.request.X509Certificate", cert, true);

		try {
	        sr =  PrincipalDatabagFactory.getInstance()
				.searchPrincipalDatabags(sc);
	    }  catch ( PersistenceException ex )           { throw new UMException(ex);
        }

        // A null result, no hit and an empty id all end in "NO_USER_CERTIFICATE". More than one
        // hit ends in "CERT_NOT_UNIQUE".
        if (sr != null)
        {
            int size = sr.size();
            if (size == 0)
            {
            	String errorMessage = "User account for certificate " + cert.toString() + " not found!";
                if (mTrace.beInfo())
                    mTrace.infoT("getUserAccount", errorMessage);

                throw new NoSuchUserAccountException("NO_USER_CERTIFICATE");
           	}
            else if (size > 1)
            {
                throw new DuplicateKeyException("CERT_NOT_UNIQUE");
           	}
            else
            {
                String internalID = (String)sr.iterator().next();
                if (internalID == null)
                {
                    throw new NoSuchUserAccountException("NO_USER_CERTIFICATE");
                }
				// Without a forced re-read, the lookup goes through the cached unique-id path.
				if ( !readFromPersistence ) {
					return getUserAccount(internalID, userAccountAttributeList);
				}
                // With a forced re-read, the account is read from the given datasources and
                // overwrites the cache entry.
                IUserAccount uacc = new DBTextFileUserAccount(internalID, userAccountAttributeList, false, datasources);
				mCache.put(internalID, uacc);
				return new UserAccountWrapper(uacc, userAccountAttributeList);
            }
        }
        else
        {
        	String errorMessage = "User account for certificate " + cert.toString() + " not found!";
            if (mTrace.beInfo())
                mTrace.infoT("getUserAccount", errorMessage);

            throw new NoSuchUserAccountException("NO_USER_CERTIFICATE");
        }
    } //getUserAccount

    /**
     *  Creates IUserAccount object from a specific X.509 certificate.
     *  The user account object contains information from the user's certificate.
     *
     * @param   cert    X509Certificate the client certificate of the user
     * @return  userAccount IUserAccount
	 * @throws  UMException
     */
    public IUserAccount getUserAccount ( X509Certificate cert ) throws CertificateException, UMException, TicketException
    {
		try
		{
			if( mTxSupport )
			InternalUMFactory.setHookInRunningTransaction( mTxSupport );

    		// The certificate lookup uses default attributes and no datasource restriction.
    		return getUserAccount ( cert, null );
		}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
    } //getUserAccount

    /**
     * Returns an IUserAccount Object for a successfully authenticated user.
     * This method is the preferred way to retrieve a user account for authentication.
     *
     * The method takes a Map of credentials as an argument. This Map contains either an X509 certificate
     * or a User ID mapped to the key j_user and the password mapped to j_password (to be compatible with logon modules).
     *
 	 * @param   authenticationData Map containing the login data of the user who wants to login
     * @return  userAccount IUserAccount representing the authenticated user
	 * @throws  UMException
	 * @throws  UserLockedException
	 * @throws  AuthenticationFailedException
	 * @throws  CertificateException
	 * @throws  TicketException
     */
    public IUserAccount getAuthenticatedUserAccount ( Map authenticationData ) throws UMException, AuthenticationFailedException, UserLockedException, CertificateException, TicketException {
		try {
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

    		IUserAccount account = null;

            // A certificate takes precedence when the map also holds "j_user".
            if ( authenticationData.containsKey( "javax.servlet.request.X509Certificate" ) ){
                X509Certificate cert =
                    (X509Certificate)authenticationData.get( "javax.servlet.request.X509Certificate" );
                String[] datasources = (String[])authenticationData.get( "dataSourceIDs" );
                try {
                    // Authentication reads from persistence, bypassing the cache, and treats an
                    // unknown certificate as a failed authentication.
                    account = getUserAccount( cert, AbstractUserAccount.ABSTRACT_USER_ACCOUNT_DEFAULT_ATTRIBUTES, datasources, true );
                }
                catch( NoSuchUserAccountException nsuaex ) {
                    throw new AuthenticationFailedException( "USER_AUTH_FAILED" );
                }
            }
            else if ( authenticationData.containsKey( "j_user" ) ){
        	    String login    = (String)authenticationData.get( "j_user" );
        	    String[] datasources = (String[])authenticationData.get( "dataSourceIDs" );
			    // The account is always re-read from persistence for authentication, with all
			    // datasources or those given in "dataSourceIDs".
			    account = getUserAccountByLogonId ( login, datasources, true, null );

                String password = (String)authenticationData.get( "j_password" );
                String testmode = (String)authenticationData.get ( "ume.testmode" );

                // While the superuser is active and no "ume.testmode" value is present, only
                // "SAP*" may log on. Every other logon id fails with "SAPSTAR_ACTIVATED" before
                // its password is checked.
                if ( PrincipalDatabagFactory.getInstance().isSuperUserActive () && testmode == null ) {
                    // SAP* is active on this system

                    if ( login.equalsIgnoreCase( "SAP*" ) ){
                        // check only password
                        account = getUserAccount( "UACC.SUPERUSER_DATASOURCE.SAPASTERISK" );
                        if ( account != null ){
                       		if ( account.checkPassword ( password ) ) {
                            	// password is ok
                            	return account;
                            } else {
                            	throw new AuthenticationFailedException( new PersistenceException( "Given password for account SAP* is wrong." ), "USER_AUTH_FAILED" );
                        	}
                    	} else {
                        	String errorMessage = "Cannot create UserAccount object for SAP*";
                        	throw new AuthenticationFailedException( new PersistenceException(errorMessage), "USER_AUTH_FAILED");
                       	}
                    } else{
                        String errorMessage = "SAP* is active on this system. No other other user can login unless SAP* is disabled!";
                        if ( mTrace.beWarning ( ) )
                            mTrace.warningT ( "getAuthenticatedUserAccount", errorMessage );
                        throw new AuthenticationFailedException( new PersistenceException(errorMessage), "SAPSTAR_ACTIVATED" );
                    }
                }

                // As the comment below states, a result of 0 means the password is correct. Any
                // other value clears the account and leads to "USER_AUTH_FAILED".
                int passwordCheckResult = account.checkPasswordExtended( password );
          	    if ( passwordCheckResult != 0 ) {
                    // When password is correct the account does stay as it is.
                    // If the password is not correct, account is null and so, an AuthenticationFailedException will be thrown in the next step.
                    account = null;
                }
            }

        	// Check if the account exists at all
        	if ( account == null ) {
           		throw new AuthenticationFailedException( "USER_AUTH_FAILED" );
        	}

        	// Check if the account is valid
        	Date validFromDate = account.getValidFromDate();
        	Date validToDate = account.getValidToDate();
        	Date current = new Date();

        	// The account is usable only between its validity dates. A null date leaves that side
        	// unbounded.
        	if ( validFromDate != null && current.compareTo ( validFromDate ) < 0 ){
            	throw new AuthenticationFailedException( new UMException("Useraccount \"" + ((IPrincipal)account).getUniqueID() + "\" is not valid." ), "USER_AUTH_FAILED" );
        	}

        	if ( validToDate != null && current.compareTo ( validToDate ) > 0){
           		throw new AuthenticationFailedException( new UMException("Useraccount \"" + ((IPrincipal)account).getUniqueID() + "\" is not valid." ), "USER_AUTH_FAILED" );
        	}

       		// Check whether the account is locked by administrator
           	if( account.isLocked() && account.getLockReason() == 2 ){
               	throw new UserLockedException( "ACCOUNT_LOCKED_ADMIN" );
			}

           	// Check whether the password has expired
           	if( account.isPasswordChangeRequired() ) {
               	throw new AuthenticationFailedException( new PersistenceException("Password of account \"" + ((IPrincipal)account).getUniqueID() + "\" has to be changed." ),"PASSWORD_EXPIRED");
           	}

		    return account;
		}
		finally {
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
    }

    public IUserAccount getUserAccount ( Map authenticationData ) throws UMException, CertificateException {
		try {
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

	        String login    = (String)authenticationData.get( "j_user" );
			return getUserAccountByLogonId ( login, (String[])authenticationData.get( "dataSourceIDs" ), null );
		}
		finally {
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
    }

    /**
     * Deletes the persistent UserAccount.
     *
 	 * @param   uniqueID String representing the uniqueid of the user account
	 * @return  None
	 * @throws  UMException
	 */
    public void deleteUserAccount(String uniqueID) throws UMException
    {
		try {
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

			if ( uniqueID == null )
				throw new UMException ( "No user account given!" );

			if( AbstractPrincipal.mPermissionCheckEnabledWrite  )
			{
				// The first four characters of the unique id name the principal type for the
				// permission, for example "UACC". The id must therefore have at least four
				// characters.
				UMEPermission p = new UMEPermission( uniqueID.substring(0,4), "DELETE",
					"com.sap.security.core.usermanagement.uniqueid", uniqueID , null);

				InternalUMFactory.checkPermissionOfLoggedInUser( p );
			}

			// The account is fetched through the public getter, which returns a
			// UserAccountWrapper. The cast below relies on that, and the logon mapping is dropped
			// before the delete.
			IUserAccount account = getUserAccount ( uniqueID );
			invalidateLogonIDMapping( account.getLogonUid() );
			((AbstractUserAccount)((UserAccountWrapper)account).getWrappedPrincipal()).delete();
			account = null;
		}
		finally {
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
    }

    /**
     * Creates a search object capable of finding user with specified AccountId.
     *
     * @param   searchFilter IUserAccountSearchFilter a filter describing the search for users
     * @return  IUserAccountIterator iterator for iterating over all result objects
	 * @throws  UMException
     */
    public ISearchResult search ( IUserAccountSearchFilter searchFilter ) throws UMException
    {
		try {
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

			if((( AbstractPrincipalSearchFilter )searchFilter).containsIllegalData() )
			  throw new UMException( "Namespaces, attributes and values must not contain leading or trailing spaces.");

			SearchCriteria sc = null;

			if( !(( PrincipalSearchFilter )searchFilter).isDisplayNameSet() ){

			    if (( ((IPrincipalSearchFilter)searchFilter).getSearchMethod() == 0))
			    	sc = new SearchCriteria(false, "UACC");
			    else
			    	sc = new SearchCriteria(true, "UACC");

                boolean notGlobalRepositoryAvailable = PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable();

			    for( int i=0; i< ((IPrincipalSearchFilter )searchFilter).getElementSize() ; i++ ){

			       ISearchAttribute sElement =
			           ((IPrincipalSearchFilter )searchFilter).getSearchElementAt ( i );

                   String _nameSpace = sElement.getAttributeNameSpace();
                   String _attributeName = sElement.getAttributeName();
                   Object _attributeValue = sElement.getAttributeValue();

                   // A service-provider admin may search by a client-prefixed logon id. The prefix
                   // then restricts the search to that datasource, and the bare id is what is
                   // matched.
                   if (notGlobalRepositoryAvailable && TenantFactory.isLoggedInUserServiceProviderAdmin() &&
                       "j_user".equals(_attributeName) && "com.sap.security.core.usermanagement".equals(_nameSpace))
                   {
                       String[] splitValue = TenantFactory.splitClientId((String)_attributeValue);

                       if (splitValue[0] != null)
                       {
                            sc.setDataSourcesToSearch(new String[]{splitValue[0]});
                            _attributeValue = splitValue[1];
                       }
                   }

			       // operators: 0 equals, 1 like, 2 greater than, 3 less than
			       switch( sElement.getOperator() ){

					case ISearchAttribute.EQUALS_OPERATOR :  sc.addEqualsElement( _nameSpace,_attributeName, _attributeValue, sElement.isCaseSensitive());
					          break;

					case ISearchAttribute.LIKE_OPERATOR :  sc.addLikeElement( _nameSpace,_attributeName, _attributeValue, sElement.isCaseSensitive());
							  break;

					case ISearchAttribute.GREATER_THAN_OPERATOR :  sc.addGreaterThanElement( _nameSpace,_attributeName, _attributeValue, sElement.isCaseSensitive() );
					          break;

					case ISearchAttribute.LESS_THAN_OPERATOR :  sc.addLessThanElement( _nameSpace, _attributeName, _attributeValue, sElement.isCaseSensitive() );
			  		          break;
			    }
			}
		    }else{
				sc = ((PrincipalSearchFilter)searchFilter).getSearchCriteriaForDisplayName( );
		    }

		    sc.setSearchSizeLimit( ((IPrincipalSearchFilter )searchFilter).getMaxSearchResultSize() );

   		    if(( (AbstractPrincipalSearchFilter)searchFilter ).getTransientSearchFlags() != null )
			  sc.setTransientSearchFlags( (( AbstractPrincipalSearchFilter )searchFilter).getTransientSearchFlags() );

            // Without a global repository, the datasource of the logged-in user overrides
            // everything else. Only when there is no such datasource does the filter choose
            // between global repositories, explicitly set adapters, or all repositories for a
            // cross search.
            if (PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable())
            {
                String adapterIdOfLoggedInUser = TenantFactory.getAdapterIdOfLoggedInUser();

                if (adapterIdOfLoggedInUser != null)
                    sc.setDataSourcesToSearch(new String[] { adapterIdOfLoggedInUser });

                if (sc.getDataSourcesToSearch() == null)
                {
                    if(! (( AbstractPrincipalSearchFilter )searchFilter).crossSearch() )
                    {
                        String[] adaptersSet = ((AbstractPrincipalSearchFilter )searchFilter).getAdaptersToSearch();
                        if (adaptersSet == null)
                        {
                            String[] repositories = PrincipalDatabagFactory.getInstance().getGlobalRepositoryIds();
                            sc.setDataSourcesToSearch(repositories);
                        }
                        else
                            sc.setDataSourcesToSearch( adaptersSet);
                    }
                    else
                    {
                        String[] repositories = PrincipalDatabagFactory.getInstance().getAllRepositoryIds();
                        sc.setDataSourcesToSearch(repositories);
                    }
                }
            }
            else
            {
                // Use the datasources specified in the search filter
                sc.setDataSourcesToSearch( ((AbstractPrincipalSearchFilter )searchFilter).getAdaptersToSearch() );
            }

		    IPersistenceCollection results = 
				PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);

		    if (((AbstractPrincipalSearchFilter)searchFilter).isSearchForAccountLocked()) {

		        // The search iterates over a clone, so entries can be removed from results without
		        // disturbing the iteration. Only accounts that are actually locked remain.
		        PrincipalIteratorImpl pi = new PrincipalIteratorImpl((IPersistenceCollection)results.clone(), 2);
	    	    while (pi.hasNext()) {
    	    	    Object p = pi.next();
        		    if (p instanceof IUserAccount && !((IUserAccount)p).isUserAccountLocked()) {
						results.remove( ((IUserAccount)p).getUniqueID());
                    }
	    	    }
		    }

			// This applies the same clone-and-remove filter for password locks. When both flags
			// are set, only accounts locked in both ways remain.
			if (((AbstractPrincipalSearchFilter)searchFilter).isSearchForPasswordLocked()) {

		        PrincipalIteratorImpl pi = new PrincipalIteratorImpl((IPersistenceCollection)results.clone(), 2);
	    	    while (pi.hasNext()) {
    	    	    Object p = pi.next();
        		    if (p instanceof IUserAccount && !((IUserAccount)p).isPasswordLocked()) {
						results.remove( ((IUserAccount)p).getUniqueID());
                    }
	    	    }
		    }

		    PrincipalIteratorImpl principalIterator = new PrincipalIteratorImpl(results,
            1);
	    	principalIterator.setState( sc.getSearchStatus() );

			return principalIterator;
		}
        finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
    } //search


    /**
     * This method is used to get an mutable instance of a user account
     *
     * @param   uniqueID  String containing the id of the user account to get
     * @return  userAccount  IUserAccount
	 *
     * @throws  UMException
     */
    public IUserAccount getMutableUserAccount ( String uniqueID ) throws UMException {

		try {
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

			if ( uniqueID == null ) {
				throw new NoSuchUserException ( "Cannot find user when uniqueID is null!" );
			}

		    IPrincipalDatabag p = null;
            // Check if user account exists
		    IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();
		    IUserAccount u = getReadonlyUserAccount ( uniqueID );

		    if ( u != null ){
                p = ((AbstractPrincipal)u).getPrincipalDatabag ( );
 		    }else {
                p = new PrincipalDatabag ( uniqueID );
		        // When no readonly account is available, existence is checked directly in
		        // persistence before a mutable account is built.
		        if ( !mFactory.principalDatabagExists ( p ) )
   			      throw new NoSuchUserAccountException ( "user account " + uniqueID + " does not exist");
		    }

		    DBTextFileUserAccount result = new DBTextFileUserAccount ( p );
		    // The returned account is a new object, not the cached one, so changes to it do not
		    // touch the cache until it is committed elsewhere.
		    result.prepare ( );

		    return result;
        }finally {
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
        }
    }

    /**
     * Creates an IUserAccountSearchFilter object that is used to search for users.
     *
     * @param None
     * @return  IUserAccountSearchFilter searchFilter a filter used to search for user accounts
	 * @throws  UMException
     */
    public IUserAccountSearchFilter getUserAccountSearchFilter() throws UMException
    {
		try
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );
    		return new UserAccountSearchFilter ( );
		}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
    } //getUserAccountSearchFilter

    /**
     * This method is used to register a listener for UserAccount changes for all datasources
     * For enumeration values use constants in com.sap.security.api.UMFactory.EVENTTYPE_<method>
     *
     * @param   userAccountListener UserAccountListener the listener to register
     * @param   type     int type of events to listen for
	 * @return  None
     */
    public void registerListener ( UserAccountListener userAccountListener, int type )
    {
		try
        {
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

            registerListener ( userAccountListener, type, true );
   		}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
    
	} //registerListener

    /**
     * This method is used to register a listener for UserAccount changes.
     * For enumeration values use constants in com.sap.security.api.UMFactory.EVENTTYPE_<method>
     *
     * @param   userAccountListener UserAccountListener the listener to register
     * @param   type     int type of events to listen for (bit 1 add, bit 2 delete, bit 4 logged out)
     * @param   notifyAfterPhysicalCommitCompleted  boolean if true, notification on UserAccountListener
     *          will be called after physical commit on database has been completed, otherwise not.
	 * @return  None
     */
    public void registerListener ( UserAccountListener userAccountListener, int type, boolean notifyAfterPhysicalCommitCompleted )
    {
		try
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

			boolean registered = false;

            // type is a bit mask: 1 add, 2 delete, 4 logged out. For example, type 3 registers one
            // listener for both add and delete, and type 0 or 8 registers nothing and only logs a
            // warning.
            if ( ( type & 1 ) == 1 ) {
                UserAccountFactory.mAddUserAccountListeners.add ( new ListenerWrapper(userAccountListener, notifyAfterPhysicalCommitCompleted) );
                registered = true;
            }

            if ( ( type & 2 ) == 2 ) {
                UserAccountFactory.mDeleteUserAccountListeners.add ( new ListenerWrapper(userAccountListener, notifyAfterPhysicalCommitCompleted) );
                registered = true;
            }

            if ( ( type & 4 ) == 4 ) {
                UserAccountFactory.mUserAccountLoggedOutListeners.add ( new ListenerWrapper(userAccountListener, notifyAfterPhysicalCommitCompleted) );
                registered = true;
            }

            // Did we register the listener?
            if ( !registered ) {
				mTrace.warningT ( "registerListener", "UserAccountListener " + userAccountListener + " could not be registered!" );
            }
		}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
    } //registerListener

    /**
     * This method unregisters a UserAccountListener.
     *
     * @param   userAccountListener UserAccountListener the listener to unregister
	 * @return  None
     */
    public void unregisterListener ( UserAccountListener userAccountListener )
    {
		try
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

            // The listener may have been registered with either after-commit flag, so wrappers for
            // both values are removed from all three lists. Removing a listener that was never
            // registered has no effect on the lists.
            ListenerWrapper listenWrapperBefore = new ListenerWrapper(userAccountListener, false);

            mAddUserAccountListeners.remove ( listenWrapperBefore );
            mDeleteUserAccountListeners.remove ( listenWrapperBefore );
            mUserAccountLoggedOutListeners.remove ( listenWrapperBefore );

            ListenerWrapper listenWrapperAfter = new ListenerWrapper(userAccountListener, true);

            mAddUserAccountListeners.remove ( listenWrapperAfter );
            mDeleteUserAccountListeners.remove ( listenWrapperAfter );
            mUserAccountLoggedOutListeners.remove ( listenWrapperAfter );
        }
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}

    } //unregisterListener

	 /**
     * This method is to obtain the unique id of the user associated to a user account
     *
     * @param	logonid	String the logon uid of the user account
     * @return  String the unique id of the associated user, null if none was found
	 * @throws  UMException
     */
    public String getUserUniqueID( String logonid ) throws UMException
	{
        // Try cache first

        String uniqueID = getLogonIDMapping( logonid, null );

        if( uniqueID == null )
        {
            // Load uid from persistence

        	SearchCriteria sc = new SearchCriteria(false, "UACC");
        	sc.addEqualsElement( "com.sap.security.core.usermanagement", "j_user", logonid, false );

        	IPersistenceCollection sr = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);

        	// A mapping is stored only for exactly one hit. Zero or several hits remove any
        	// existing mapping, so an ambiguous logon id is never mapped.
        	if(sr.size() == 1)
            {
                uniqueID = (String)sr.iterator().next();
                // The account entry is dropped locally, so the next read reflects the account
                // found by this search.
                mCache.invalidateLocally(uniqueID);
                addLogonIDMapping(logonid, uniqueID, null);
            }
            else
               invalidateLogonIDMapping ( logonid );
        }

        if (uniqueID != null)
        {
            // Look in user cache for assigned user

            IUserAccount uacc = (IUserAccount)mCache.get( uniqueID );
            if( uacc != null )
			{
             	return(uacc.getAssignedUserID());
			}

            // Try to get user assigned from prinicpalDatabag

            PrincipalDatabag pdb = new PrincipalDatabag( uniqueID );
            // The databag is marked as existing and given its logon id, so that
            // populatePrincipalDatabagAttribute can load only the "userid" attribute.
            pdb.addAttributeValue("com.sap.security.core.usermanagement", "j_user", logonid);
		    pdb.setExists ( true );
	        PrincipalDatabagFactory.getInstance().populatePrincipalDatabagAttribute (
                pdb, "com.sap.security.core.usermanagement", "userid" );
		    IPersistenceCollection c = pdb.getValues( "com.sap.security.core.usermanagement", "userid" );

            if ( c != null && ! c.isEmpty() ) {
                return (String) c.iterator().next();
            }
        }

        return null;

    }

	/**
	 * This method invalidates the cache entry for the given logon id of a user account.
	 *
	 * @param	logonid, String representing the login id of the user to invalidate the cache entry for.
	 *
	 * @exception	UMException if the cache entry could not be invalidated
	 *
	 * @see #invalidateCacheEntry(String)
	 */
	public void invalidateCacheEntryByLogonId(java.lang.String logonid) throws UMException
	{
		try
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction(	mTxSupport );

			String uniqueID = getLogonIDMapping ( logonid, null );

			if( uniqueID == null )
			{
				SearchCriteria sc = new SearchCriteria( false, "UACC" );
				sc.addEqualsElement("com.sap.security.core.usermanagement", "j_user", logonid, false );

				IPersistenceCollection sr = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags( sc );
        	    // When the logon id is not unique or unknown, its mapping is removed and every
        	    // matching account is invalidated locally.
        	    if( sr.size() != 1 ) {
            		invalidateLogonIDMapping ( logonid );
					for ( Iterator it = sr.iterator(); it.hasNext(); ) {
						uniqueID = (String)it.next();
						mCache.invalidateLocally( uniqueID );
					}
        	    	return;
				} else {

				uniqueID = (String)sr.iterator().next();
				mCache.invalidateLocally( uniqueID );
                // For a unique hit, the mapping is refreshed at the same time as the account entry
                // is invalidated.
                addLogonIDMapping( logonid, uniqueID, null );
				}
			}
			else
				mCache.invalidateLocally( uniqueID );
		}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction(	false );
		}
	}

	/**
	 * This method invalidates the cache entry for the given unique identifier of a user account.
	 *
	 * @param	uniqueID, String representing the identifier of the user account to invalidate the cache entry for.
	 *
	 * @exception	UMException if the cache entry could not be invalidated.
	 *
	 * @see #invalidateCacheEntryByLogonId(String)
	 */
	public void invalidateCacheEntry(java.lang.String uniqueID) throws UMException
	{
        try
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( mTxSupport );

			// Only the local entry is removed. The logon-id mapping stays in place.
			mCache.invalidateLocally ( uniqueID );
		}
		finally
		{
			if( mTxSupport )
				InternalUMFactory.setHookInRunningTransaction( false );
		}
	}

	/**
	 * This switches transaction-hook handling for all later calls on this instance.
	 */
	public void setTxSupport(boolean txSupport) {
		mTxSupport = txSupport;
	}

}
