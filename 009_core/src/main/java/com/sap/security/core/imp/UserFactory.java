/*
 * Serves user objects to callers. It loads them through the principal databag factory and keeps
 * them in two static caches shared by all instances: one maps unique ID to user, the other maps
 * upper-cased unique name to unique ID. Lookups by unique name, logon ID or alias end in
 * getReadonlyUser, which checks tenant access, reuses a cached user that already holds the
 * requested attributes and otherwise loads and merges the missing ones; getReadonlyUsers does the
 * same for many IDs with one batch load. Searches turn filters into SearchCriteria and pick data
 * sources from the repository mode and the logged-in user's tenant. Deletion and combined
 * user/account commits run in distributed transactions, and the static add/remove methods pass
 * events on to registered listeners and built-in group memberships.
 */
package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.AttributeValueAlreadyExistsException;
import com.sap.security.api.DuplicateKeyException;
import com.sap.security.api.FeatureNotAvailableException;
import com.sap.security.api.IGroup;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IPrincipalSearchFilter;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.ISecurityPolicy;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserAccountFactory;
import com.sap.security.api.IUserAccountSearchFilter;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.IUserSearchFilter;
import com.sap.security.api.InvalidLogonIdException;
import com.sap.security.api.NoSuchUserAccountException;
import com.sap.security.api.NoSuchUserException;
import com.sap.security.api.PrincipalIterator;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.api.UserAlreadyExistsException;
import com.sap.security.api.UserListener;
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
import com.sap.security.core.persistence.datasource.IDataSourceMetaData;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.CompanyGroups;
import com.sap.security.core.persistence.datasource.imp.DataSourceBaseImplementation;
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
import com.sap.security.core.srvUser.imp.ServiceUserFactory;
import com.sap.security.core.tools.PerformanceTracer;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.UMEPermission;
import com.sap.security.core.util.cache.ICache;
import com.sap.util.monitor.jarm.IMonitor;
import com.sap.util.monitor.jarm.TaskMonitor;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 *
 * Factory which creates IUser objects and provides search and management methods for user objects.
 *
 */

public class UserFactory
  implements IUserFactory
{
   static final public String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/UserFactory.java#6 $ from $DateTime: 2010/12/13 13:51:15 $ ($Change: 25703 $)";

   /**
    * Trace for the whole class, obtained from InternalUMFactory with the version string as its
    * argument. Most calls check the trace level first, such as beDebug or beInfo, so that message
    * text and exception logging are skipped when that level is off.
    */
   final static public IUMTrace mTrace        = InternalUMFactory.getTrace(VERSIONSTRING);

   /**
    * Only written to while isActive() returns true. The listener notification methods use it to
    * log how long each listener call took, or the exception that call threw.
    */
   private static PerformanceTracer mPerfTracer = PerformanceTracer.getInstance();

   /**
    * Property keys read once in the static block below. The defaults used there are 28800 for the
    * lifetime and 500 for the initial size. Changing these properties after the class has loaded
    * does not affect caches that already exist.
    */
   public static final String DEFAULT_USER_CACHING_TIME = "ume.cache.user.default_caching_time";
   public static final String INITIAL_USER_CACHE_SIZE   = "ume.cache.user.initial_cache_size";

   /**
    * Keyed by unique ID and holding the user objects built in this class. Code elsewhere in this
    * class casts the values to AbstractPrincipal, so anything put here must be such an object. It
    * is static and shared by all factory instances.
    */
   static private ICache mCache;
   /**
    * Maps the upper-cased unique name to the unique ID string. Because the key is upper-cased,
    * lookups that differ only in letter case hit the same entry. getUserByUniqueName and
    * invalidateCacheEntryByUniqueName write to it.
    */
   static private ICache mUNCache;

   static
   {
      // Runs once when the class loads, so both caches and both listener collections exist before
      // any static helper or instance method can use them.
      IUMParameters props             = UMFactory.getProperties();
      int           maxLifeTime = props.getNumber(DEFAULT_USER_CACHING_TIME, 28800);
      int           initialSize = props.getNumber(INITIAL_USER_CACHE_SIZE, 500);
      // Both caches get the same initial size and lifetime. Their names are distinct, built from
      // the class name plus a suffix, so the two can be told apart wherever cache names are used.
      mCache                          = InternalUMFactory.getCache(4, initialSize, maxLifeTime,
            UserFactory.class.getName() + '_' + "mCache");
      mUNCache                        = InternalUMFactory.getCache(4, initialSize, maxLifeTime,
            UserFactory.class.getName() + '_' + "mUNCache");

      // Java allows this assignment before the field declarations below because those declarations
      // have no initializer. Adding "= null" or any other initializer there would run after this
      // block and overwrite these collections.
      mAddUserListeners               = new ClientDependentPersistenceCollection();
      mDeleteUserListeners            = new ClientDependentPersistenceCollection();
   }//static

   /**
    * Holds ListenerWrapper entries registered with bit 0x0001, walked by addUserPerformed. The
    * collection below holds the entries for bit 0x0002 and is walked by removeUserPerformed.
    */
   private static IClientDependentPersistenceCollection mAddUserListeners;
   private static IClientDependentPersistenceCollection mDeleteUserListeners;

   /**
    * initialization method inherited from interface IUserFactory
    */
   public synchronized void initialize (Properties properties)
     throws UMException
   { }

   /**
    * Set per instance through setTxSupport. When true, most public methods call
    * setHookInRunningTransaction(true) on entry and reset it to false in a finally block, so the
    * flag is false again on return even when the method throws.
    */
   private boolean mTxSupport = false;                   // hook in running transaction before call of method and release afterwards?

   public void setTxSupport(boolean txSupport)
   {
      mTxSupport = txSupport;
   }//setTxSupport


   /**
    * public constructor
    * @throws PersistenceException
    */
   public UserFactory ()
     throws PersistenceException
   { }

   /**
    * Invalidates cached users that changes to the given principal IDs may affect. Any metadata ID,
    * meaning one starting with "ROOT", or any change to the everyone group or one of its parents
    * clears the whole local user cache. Otherwise only cached users whose resolved parents include
    * one of the changed IDs are dropped. A null collection does nothing.
    */
   public static void invalidateUsersAffectedByModifications(IPersistenceCollection c){
      if(c!=null){
         boolean containsMetaData=false;
         Iterator iter = c.iterator();
         // The scan stops at the first ID that starts with "ROOT"; a null ID is skipped.
         while(iter.hasNext() && !containsMetaData){
            String id = (String)iter.next();
            if(id!=null && id.startsWith("ROOT")){
               containsMetaData=true;
            }
         }
         if(containsMetaData){
            mCache.invalidateLocally();
         }
         else{
            // Every user is a member of the everyone group, so changing that group can affect
            // every cached user.
            if(c.contains("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE")){
               mCache.invalidateLocally();
               return;
            }
            else{
               // Any group that is a parent of the everyone group, found recursively, also reaches
               // every user, so a change to any of them clears the cache too. If this lookup
               // fails, the exception is only traced and the code falls through to the per-user
               // check below.
               try{
                  IGroup everyone = UMFactory.getGroupFactory().getGroup("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE");
                  IPersistenceCollection types = PrincipalMetaDataManager.getInstance().getAllPossibleParentTypes("GRUP");
                  Iterator i = ((IPrincipal)everyone).getParents((String[])types.toArray(new String[types.size()]),true);
                  PrincipalIterator pit = new PrincipalIterator(i,1);
                  while(pit.hasNext()){
                     Object ip = pit.next();
                     if(c.contains(ip)){
                        mCache.invalidateLocally();
                        return;
                     }
                  }
               }
               catch(Exception e){
                  if(mTrace.beDebug()){
                     mTrace.debugT("invalidateUsersAffectedByModifications(IPersistenceCollection)",e);
                  }
               }
            }

            // Only changed IDs whose first four characters name a type that can be a parent of a
            // user are kept. For example, "GRUP.X.Y" is kept only if "GRUP" is among the possible
            // parent types of "USER". If no types are returned, nothing is kept and no user is
            // invalidated.
            IPersistenceCollection possibleParents = PrincipalMetaDataManager.getInstance().getAllPossibleParentTypes("USER");
            IPersistenceCollection parentsToCheck = new PersistenceCollection(c.size());
            if(possibleParents!=null){
               iter = c.iterator();
               while(iter.hasNext()){
                  String id = (String)iter.next();
                  if(id!=null){
                     if(possibleParents.contains(id.substring(0,4))){
                        parentsToCheck.add(id);
                     }
                  }
               }

            }


            // Every cached user is checked against the kept IDs. Matching IDs are collected into a
            // set first and removed in one call after the enumeration ends. A key whose entry has
            // already gone returns null from get and is skipped.
            if(!parentsToCheck.isEmpty()){

               Enumeration en = mCache.getKeys();

               Set usersToInvalidate = new HashSet();


               while(en.hasMoreElements()){
                  AbstractPrincipal u = (AbstractPrincipal)mCache.get(en.nextElement());
                  if(u !=null){
                     if(u.isResolvedParent(parentsToCheck)){
                        usersToInvalidate.add(u.getUniqueID());
                     }
                  }

               }
               if(!usersToInvalidate.isEmpty()){
                  mCache.invalidateLocallySet(usersToInvalidate);
               }
            }
         }
      }
   }

   /**
    * Returns the shared cache itself, so callers act on the same entries this class uses.
    */
   public static ICache getCache(){
      return mCache;
   }

   /**
    * Clears both caches and the service user cache. It is synchronized on the class, as are the
    * static single and set invalidation helpers below.
    */
   public static synchronized void invalidateCache(){
     mCache.invalidate();
     mUNCache.invalidate();
     ServiceUserFactory.invalidateCache();
   }

   /**
    * These helpers use ICache.invalidate and invalidateSet. The Locally variants below call
    * invalidateLocally and invalidateLocallySet instead; all of them act only on the user cache,
    * not on the unique-name cache.
    */
   public static synchronized void invalidateUserInCache(String uniqueID){
      mCache.invalidate(uniqueID);
   }
   public static synchronized void invalidateUserInCacheLocally(String uniqueID){
      mCache.invalidateLocally(uniqueID);
   }
   public static synchronized void invalidateUsersInCache(Set uniqueIDs){
      mCache.invalidateSet(uniqueIDs);
   }
   public static synchronized void invalidateUsersInCacheLocally(Set uniqueIDs){
      mCache.invalidateLocallySet(uniqueIDs);
   }




   /**
    * inherited from interface IUserFactory
    */
   public IUser getUser (String uniqueID)
     throws UMException
   {
     try
     {
       // Sets the transaction hook only when transaction support is on. The matching finally block
       // clears it again. Other methods of this class that are called in between also clear it in
       // their own finally blocks.
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // Passes the default attribute list to getUser, so the result is a UserWrapper around a
       // read-only user.
       IUser u = getUser(uniqueID, User.USER_DEFAULT_ATTRIBUTES);
       return u;
     }
     finally
     {
        if(mTxSupport){
           InternalUMFactory.setHookInRunningTransaction(false);
        }
     }
   }//getUser


   public void replaceUserInCache( IUser user){
     try
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       String id = user.getUniqueID();
       // The old entry is dropped through the same invalidate call the static helper uses, and
       // then the given object is stored under its unique ID.
       invalidateUserInCache(id);
       mCache.put(id,user);
     }
     finally
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
     }
   }

   public void replaceUserInCacheLocally( IUser user){
     try
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       String id = user.getUniqueID();
       // Same as replaceUserInCache, but the old entry is removed with invalidateLocally only.
       mCache.invalidateLocally(id);
       mCache.put(id,user);
     }
     finally
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
     }
   }


   /**
    * inherited from interface IUserFactory
    */
   public IUser getReadonlyUser (String uniqueID)
     throws UMException
   {
      try
      {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // Uses the default attribute list instance. getReadonlyUser then returns a cached user at
       // once, because that list is compared by reference.
       IUser u = getReadonlyUser(uniqueID, User.USER_DEFAULT_ATTRIBUTES);
       return u;
      }
      finally
      {
         if(mTxSupport){
            InternalUMFactory.setHookInRunningTransaction(false);
         }
      }
   }//getReadonlyUser



   /**
    * Reads the cache only: there is no loading, tenant check or ID prefix check. It returns null
    * for a null ID or when the user is not cached.
    */
   public IUser getReadonlyUserFromCache(String uniqueID){
      if(uniqueID==null){
         return null;
      }
      return (IUser)mCache.get(uniqueID);

   }

   /**
    * inherited from interface IUserFactory
    */
   public IUser getReadonlyUser (String uniqueID, AttributeList attrlist)
     throws UMException
   {
      // Returns a read-only user that holds at least the requested attributes. A cached user is
      // reused if it is complete. An uncached user is loaded fully and cached. A cached user that
      // lacks attributes has only the missing ones loaded, merged with the cached data and cached
      // again locally as a new object.
      try
      {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       IUser user = null;

       // Checked before the cache is read or the prefix is tested, so a null ID always ends in
       // NoSuchUserException.
       if (uniqueID == null)
         throw new NoSuchUserException("Cannot find user when uniqueID is null!");

       // A null list falls back to the single-argument overload, which passes
       // User.USER_DEFAULT_ATTRIBUTES.
       if(attrlist==null){
         return getReadonlyUser(uniqueID);
       }

       try {
            // The tenant check runs before the cache is read, so a user cached for another tenant
            // is not returned. The persistence-layer exception is converted to the API exception
            // type.
            PrincipalDatabagFactory.getInstance().checkAccessByTenant(uniqueID, null);
       } catch (CrossTenantAccessDeniedException ctadeex) {
            throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(ctadeex);
       }

       // Try to find the user in the cache
       user = (IUser)mCache.get(uniqueID);

       // if (user not in cache || predefined attributes are not the same as in the cached user)
       if ((user == null) || (attrlist != User.USER_DEFAULT_ATTRIBUTES))  {
           // The condition above compares attrlist by reference. A cached user asked for with the
           // default list instance is returned at once. Any other list instance, even one with
           // equal entries, must pass allAttributesPopulated before the cached user is reused.
           AttributeList attributeToPopulate = attrlist;
           if (user != null && ((AbstractPrincipal)user).allAttributesPopulated(attrlist)) {
               return user;
           }
         try{
         // Only IDs with the user prefix are loaded; for example "GRUP.X.Y" ends in
         // NoSuchUserException. A cached user returned above skips this check.
         if (!(uniqueID.startsWith("USER"))) {
             throw new NoSuchUserException("The given id \""+uniqueID+"\"is not a unique id of a user!");
          }
         } catch(UMException umex){
           throw new NoSuchUserException(umex);
         }

         // Inside this block attrlist can only be the default instance if nothing was cached, so
         // this branch covers every uncached case. The user is loaded with the requested
         // attributes, a failure to build it becomes NoSuchUserException, and the result is
         // cached.
         if(user==null || attrlist==User.USER_DEFAULT_ATTRIBUTES){
            // Read the principalDatabag object from the DB
            try{
               user = new User(uniqueID,attributeToPopulate);
            } catch(UMRuntimeException umrex){
               throw new NoSuchUserException(umrex);
            }
            mCache.put(uniqueID,user);
            return user;
         }
         // The list of attributes the cached user already holds is compared with attrlist, and the
         // resulting list is what gets loaded. If that list is empty, the cached user is returned
         // unchanged.
         attributeToPopulate = (((AbstractPrincipal)user).getPopulatedAttributes()).getNotContainedAttributes(attrlist);
         if(attributeToPopulate.getSize()!=0){
            // A null databag means the user no longer exists in persistence, even though it is
            // still cached.
            IPrincipalDatabag pdb = PrincipalDatabagFactory.getInstance().getPrincipalDatabag(user.getUniqueID(),attributeToPopulate,false);
            if (pdb == null)
               throw new NoSuchUserException("User \""+user.getUniqueID()+"\" doesn't exist.");
            IPrincipalDatabag pd = ((AbstractPrincipal)user).getPrincipalDatabag();
            IInternalPrincipalDatabag npd = new PrincipalDatabag(user.getUniqueID());

            // merge the existing attributes of the stored principal databag and the new loaded one
            npd.assimilatePrincipalDatabag((IInternalPrincipalDatabag)pd);
            // The new databag first takes in the cached data and then merges the freshly loaded
            // attributes. The merged user replaces the cached one only through a local
            // invalidation.
            npd.mergePrincipalDatabag((IInternalPrincipalDatabag)pdb);
            IUser usr =  new User(npd);
            replaceUserInCacheLocally(usr);
            user=usr;
         }
       }

       return user;
      }
      finally
      {
         if(mTxSupport){
            InternalUMFactory.setHookInRunningTransaction(false);
         }
      }

   }//getReadonlyUser


   /**
    * inherited from interface IUserFactory
    */
   public IUser getUser (String uniqueID, AttributeList attributeList)
     throws UMException
   {
     try
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // The wrapper is created with the requested attribute list. Each call returns a new
       // wrapper, while the read-only user inside it may be the shared cached instance.
       IUser user = getReadonlyUser(uniqueID, attributeList);
       return new UserWrapper(user, attributeList);
     }
     finally
     {
        if(mTxSupport){
           InternalUMFactory.setHookInRunningTransaction(false);
        }
     }
   }//getUser


   /**
    * inherited from interface IUserFactory
    * Do not try UME internal validation
    */
   public IUser getTrustedUser (String uniqueID)
     throws PersistenceException
   {
     try
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // Builds the user directly. It skips the cache, the tenant check and the ID prefix check,
       // and does not cache the result.
       return new UserWrapper(new User(uniqueID, false), User.USER_DEFAULT_ATTRIBUTES);
     }
     finally
     {
        if(mTxSupport){
           InternalUMFactory.setHookInRunningTransaction(false);
        }
     }
   }//getTrustedUser


   /**
    * inherited from interface IUserFactory
    */
   public IUser[] getUsers (String[] uniqueIDs)
     throws UMException
   {
     try
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // Passes the default attribute list to the two-argument getUsers, which wraps each user.
       IUser[] u =  getUsers(uniqueIDs, User.USER_DEFAULT_ATTRIBUTES);
       return u;
     }
     finally
     {
        if(mTxSupport){
           InternalUMFactory.setHookInRunningTransaction(false);
        }
     }
   }//getUsers


   /**
    * inherited from interface IUserFactory
    */
   public IUser[] getReadonlyUsers (String[] uniqueIDs)
     throws UMException
   {
      try
      {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // Uses the default attribute list instance; unlike the single-user method, the batch method
       // checks every cached entry with allAttributesPopulated.
       IUser [] u =  getReadonlyUsers(uniqueIDs, User.USER_DEFAULT_ATTRIBUTES);
       return u;
      }
      finally
      {
         if(mTxSupport){
            InternalUMFactory.setHookInRunningTransaction(false);
         }
      }
   }//getReadonlyUsers



   /**
    * inherited from interface IUserFactory
    */
   public IUser[] getReadonlyUsers (String[] uniqueIDs, AttributeList attributeList)
     throws UMException
   {
      try
      {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // Result and merge arrays have the same positions as the input IDs. A null ID array causes
       // a NullPointerException here.
       IUser[] result = new IUser[uniqueIDs.length];
       IUser[] usersToMerge = new IUser[uniqueIDs.length];

       // read objects from cache
       // and collect the ids of the users to load
       Vector usersToPopulate = null;
       IUser user = null;
       for (int i = 0; i < uniqueIDs.length; i++)
       {

          try {
               // Every ID is checked before anything is loaded. A single denied ID aborts the
               // whole call, and no user of the batch is returned.
               PrincipalDatabagFactory.getInstance().checkAccessByTenant(uniqueIDs[i], null);
          } catch (CrossTenantAccessDeniedException ctadeex) {
               throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(ctadeex);
          }

          // Try to find the user in the cache
          user = (IUser)mCache.get(uniqueIDs[i]);
          // Only uncached IDs are checked for the user prefix; a bad one aborts the whole call.
          if(user==null){
             try{
             if (!(uniqueIDs[i].startsWith("USER"))) {
                 throw new NoSuchUserException("The given id \""+uniqueIDs[i]+"\"is not a unique id of a user!");
             }
             } catch(UMException umex){
               throw new NoSuchUserException(umex);
             }
        }//if(user==null)

          // if (users not in cache or predefined attributes are not the same as those in the cache)
          if (user != null && ((AbstractPrincipal)user).allAttributesPopulated(attributeList)) {
              result[i]=user;
          } else {
              if ((user!=null)) {
                  usersToMerge[i]=user;
              }
              if (usersToPopulate == null) {
                  usersToPopulate = new Vector();
              }
              usersToPopulate.add(uniqueIDs[i]);
          }

       }//for ...

       if (usersToPopulate != null) {
           // One batch load for all IDs in the load list. The counter below takes the returned
           // databags in order, so their order must match the order of the load list.
           IPrincipalDatabag[] users = PrincipalDatabagFactory.getInstance().getPrincipalDatabags((String[])usersToPopulate.toArray(new String[usersToPopulate.size()]), attributeList, true);
           // Example: for the IDs [A, B, C], where A is cached and complete, B is cached but
           // partial and C is not cached, the load list is [B, C]. Position 1 then takes databag 0
           // and position 2 takes databag 1, while position 0 is skipped.
           int dataBagCounter = 0;
           for (int i = 0; i < uniqueIDs.length; i++) {
               if (result[i] == null) {
                   // A missing databag aborts the call. Users built earlier in this loop stay in
                   // the cache.
                   if (users[dataBagCounter] == null) {
                       throw new NoSuchUserException ("User with id " + uniqueIDs[i] + " not found!");
                   } else {
                       IUser nu;
                       // Cached data is merged first and the loaded attributes second, and the
                       // merged user replaces the cached entry.
                       if (usersToMerge[i] != null) {
                           // merge the cached user with the newly loaded data
                           IInternalPrincipalDatabag pdb = new PrincipalDatabag(usersToMerge[i].getUniqueID());
                           pdb.mergePrincipalDatabag((IInternalPrincipalDatabag)((AbstractPrincipal)usersToMerge[i]).getPrincipalDatabag());
                           pdb.mergePrincipalDatabag((IInternalPrincipalDatabag)users[dataBagCounter]);
                           nu =  new User(pdb);
                       } else {
                           nu =  new User(users[dataBagCounter]);
                       }
                       result[i] = nu;
                       // cache new object
                       mCache.put(nu.getUniqueID(), nu);
                       dataBagCounter++;
                   }

               }
           }
       }
       return result;
      }
      finally
      {
         if(mTxSupport){
            InternalUMFactory.setHookInRunningTransaction(false);
         }
      }
   }


   /**
    * inherited from interface IUserFactory
    */
   public IUser[] getUsers (String[] uniqueIDs, AttributeList attributeList)
     throws UMException
   {
        try
        {
        if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
        }

        // Each read-only user is replaced in place by a wrapper with the same attribute list.
        IUser[] result = getReadonlyUsers(uniqueIDs, attributeList);
        int size = result.length;
        for (int i = 0; i < size; i++)
          result[i] = new UserWrapper(result[i], attributeList);

        return result;
      }
      finally
      {
         if(mTxSupport){
            InternalUMFactory.setHookInRunningTransaction(false);
         }
      }
   }//getUsers


   /**
    * inherited from interface IUserFactory
    */
   public void deleteUser (String uniqueID)
     throws UMException
   {
      try
      {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // A null ID is rejected before the permission check, because that check takes the first
       // four characters of the ID as the principal type.
       if (uniqueID == null) {
         throw new UMException("Given unique ID is null!");
       }

       IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();

       String uname = null;
       // The logged-in user needs DELETE permission on this unique ID, but only when write
       // permission checks are enabled.
       if (AbstractPrincipal.mPermissionCheckEnabledWrite) {
         UMEPermission p = new UMEPermission(
               uniqueID.substring(0,4),
               "DELETE",
               "com.sap.security.core.usermanagement.uniqueid",
               uniqueID,
               null
           );
           InternalUMFactory.checkPermissionOfLoggedInUser(p);
       }

       try
       {
          // The unique name is read only so its cache mapping can be cleared later. If the read
          // fails, the failure is only traced, uname stays null, and the whole unique-name cache
          // is cleared instead.
          IUser user = getReadonlyUser(uniqueID);
          uname = user.getUniqueName();
       }
       catch (UMException umex) {
         if(mTrace.beInfo()){
            mTrace.infoT("deleteUser", umex);
         }
       }
       catch (UMRuntimeException umrex)
       {
          if(mTrace.beInfo()){
             mTrace.infoT("deleteUser", umrex);
          }
       }

       IDistributedTransaction dTrans = null;
       try {
         // Finds every account whose userid attribute is this user's ID. When the ID can be split,
         // the search is limited to the data source that the split returns in its second part.
         SearchCriteria sc = new SearchCriteria("UACC");
         sc.addEqualsElement("com.sap.security.core.usermanagement","userid",uniqueID,true);
         String[] idparts = DataSourceBaseImplementation.staticSplitPrincipalDatabagID(uniqueID);
         if(idparts!=null){
            sc.setDataSourcesToSearch(new String[]{idparts[1]});
         }

         IPersistenceCollection accounts = mFactory.searchPrincipalDatabags(sc);


         IPersistenceCollection logonIDs = new PersistenceCollection();

         // step 1: load principal sets the user directly belongs to
         IPersistenceCollection principalSets = null;

         // The direct parents are read before the transaction starts, so the membership cleanup
         // below uses the state as it was before deletion.
         IPersistenceCollection c = PrincipalMetaDataManager.getInstance().getDirectParentTypes("USER");
         principalSets = mFactory.getDirectParents(uniqueID, (String[])c.toArray(new String[c.size()]));

         //------------------------------------------
         // modification of user data inside this transaction
         //------------------------------------------
         if(mTxSupport){
            // The earlier getReadonlyUser call cleared the hook flag in its own finally block, so
            // it is set again here before the transaction is created.
            InternalUMFactory.setHookInRunningTransaction(mTxSupport );
         }
         dTrans = mFactory.createDistributedTransaction();


         IInternalPrincipalDatabag pdb = null;
         pdb = new PrincipalDatabag(uniqueID);
         // The unique name is stored on the databag that will be deleted, so it is part of the
         // delete request for the user record.
         if(uname!=null){
            pdb.addAttributeValue("com.sap.security.core.usermanagement",
                                  "uniquename",
                                  uname);
         }
         // delete user's account in database
         IPrincipalDatabagMaint pdbMaint = null;
         Iterator iter = accounts.iterator();
         while(iter.hasNext())
         {
            String uniqueid = (String)iter.next();
            // Each account's logon ID is read before its record is deleted. It is kept for the
            // logon ID mapping cleanup after commit and is attached as the j_user value for
            // replication.
            String _logonid = UMFactory.getUserAccountFactory().getUserAccount(uniqueid).getLogonUid();
            logonIDs.add(_logonid);
            pdbMaint = new PrincipalDatabagMaint(uniqueid);
            mFactory.deletePrincipalDatabag(pdbMaint, dTrans);

            //------------------------------------------
            // creation of transaction info for replication mechanism
            // j_user*<actually deleted user>
            //------------------------------------------
            if(_logonid != null){
              // The j_user value goes on the maint object that was just passed to
              // deletePrincipalDatabag. Without a logon ID, only an info trace is written.
              IPersistenceCollection values = new PersistenceCollection();
              values.add(_logonid);
              ((IInternalPrincipalDatabag)pdbMaint).setAttributeValues("com.sap.security.core.usermanagement",
                                                                     "j_user",
                                                                     values);
            }
            else{
               if( mTrace.beInfo() ){
                  mTrace.infoT("deleteUser", "No notification sent to replication because logonid of account \""+uniqueid+"\" couldn't be determined during deletion of user \""+uniqueID+"\"");
               }
            }
            //------------------------------------------
         }

         // now step 2: remove member and principalset-relation attributes
         if(principalSets != null)
         {
            Iterator it = principalSets.iterator();
            while(it.hasNext())
            {
               String pId = (String)it.next();
                // check if principal is modifiable and not virtual

                if(   !pId.startsWith(SuperGroups.IDPREFIX)
                   && !pId.startsWith(CompanyGroups.IDPREFIX)
                   && !pId.startsWith(VirtualGroups.IDPREFIX)
                   && !pId.startsWith(TenantGroups.IDPREFIX)
                   && UMFactory.getPrincipalFactory().isPrincipalAttributeModifiable(pId,
                                        "com.sap.security.core.usermanagement.relation",
                                        "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")){

                  // Membership is removed only from parents that are not super, company, virtual
                  // or tenant groups and whose member attribute can be modified; other parents are
                  // left unchanged.
                  pdbMaint = new PrincipalDatabagMaint(pId);
                  pdbMaint.removeAttributeMaintValue("com.sap.security.core.usermanagement.relation",
                                                     "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
                                                     uniqueID);
                  mFactory.updatePrincipalDatabag(pdbMaint,dTrans);
               }
            }
         }  // if(principalSets != null)

         // The user record is deleted last and then all changes are committed together. Any
         // exception before commit leaves the account deletions and membership updates
         // uncommitted.
         mFactory.deletePrincipalDatabag(pdb,dTrans);
         dTrans.commit();
         // Remove user from access control lists

         String[] aclManagers = UMFactory.getAllAclManagers();
         // Only the first registered ACL manager is asked to drop the principal, after the commit
         // has succeeded.
         if(aclManagers.length>0){
            if ( mTrace.beInfo() ) {
               mTrace.infoT("deleteUser(String)", "Deleting user from ACL's: " + uniqueID);
            }
            UMFactory.getAclManager(aclManagers[0]).deletePrincipal(uniqueID);
         }



         // invalidate cached unique name mappings
         if (uname != null) {
            // The unique-name cache key is the upper-cased name, matching how getUserByUniqueName
            // stores it. Without a name, both unique-name caches are cleared completely.
            mUNCache.invalidate(uname.toUpperCase());
            ServiceUserFactory.invalidateUniqueNameMapping(uname);
         }
         else
         {
            mUNCache.invalidate();
            ServiceUserFactory.invalidateCache();
         }

         // Logon ID mappings of all deleted accounts are cleared only after a successful commit.
         iter = logonIDs.iterator();
         while(iter.hasNext()){
            UserAccountFactory.invalidateLogonIDMapping((String)iter.next());
         }

      }
      catch (CrossTenantAccessDeniedException ctadeex) {
         throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(ctadeex);
      }
      catch (UMRuntimeException umrex)
      {
        throw new UMException(umrex);
      }
      finally
      {
        // Rollback runs whenever a transaction was created, also after commit. On any exception
        // thrown before commit it discards the collected changes.
        if (dTrans != null) {
             dTrans.rollback();
        }
      }
    }
    finally
    {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
    }
   }


   /**
    * inherited from interface IUserFactory
    */
   public void commitUsers (IUserMaint[] users)
     throws UMException
   {
      try
      {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // Commits each user in turn with no shared transaction. If one fails, the earlier ones stay
       // committed and the runtime exception is rethrown as UMException.
       int size = users.length;
       try {
         for (int i = 0; i < size; i++)
           ((IPrincipalMaint)users[i]).commit();
       } catch (UMRuntimeException umrex) {
         throw new UMException(umrex);
       }
      }
      finally
      {
         if(mTxSupport){
            InternalUMFactory.setHookInRunningTransaction(false);
         }
      }
   }//commitUsers


   /**
    * inherited from interface IUserFactory
    */
   public void rollbackUsers (IUserMaint[] users)
   {
      try
      {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // Rolls back each user in array order; an exception from one stops the loop.
       int size = users.length;
       for (int i = 0; i < size; i++)
         ((IPrincipalMaint)users[i]).rollback();
      }
      finally
      {
         if(mTxSupport){
            InternalUMFactory.setHookInRunningTransaction(false);
         }
      }
   }//rollbackUsers


   /**
    * parses the display name template from the UME properties
    * and collects the attribute names it contains.
    * All placeholders of form "{<attribute name>}" are detected
    * from the string.
    *
    *
    * @return the vector of attributes that are contained within the template
    *         string.
    */
   private Vector getDisplayNameTemplateAttributes()
   {

      Vector result = new Vector();
      // Collects the names between braces in the display name template, in order. Braces that do
      // not close after an opening brace end the scan.
      String displayNameTemplate = UMFactory.getProperties().get("ume.users.displayname_template", "{lastname}, {firstname}");
      String currentToken = null;
      int index = 0;
      // Example with the default template "{lastname}, {firstname}": the first pair is found at 0
      // and 9, giving "lastname"; the search then resumes at 10 and finds 12 and 22, giving
      // "firstname". Next no opening brace is found and the loop stops.
      int start_index = displayNameTemplate.indexOf('{');
      int end_index = displayNameTemplate.indexOf('}',start_index);
      boolean hasMoreTokens = end_index > start_index ? true : false;

      while(hasMoreTokens)
      {
         currentToken = displayNameTemplate.substring(start_index+1,end_index);
         result.add(currentToken);
         index = end_index+1;
         start_index = displayNameTemplate.indexOf('{', index);
         end_index = displayNameTemplate.indexOf('}', start_index);
         // The loop stops once no opening brace follows the previous token or the next closing
         // brace does not come after it.
         hasMoreTokens = (end_index > start_index && start_index != -1) ? true : false;
      }//while
      return result;
   }//getDisplayNameTemplateAttributes



   /**
    * inherited from interface IUserFactory
    */
   public ISearchResult searchUsers (IUserSearchFilter filter)
     throws UMException
   {
    try
    {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // Filters with leading or trailing spaces in namespaces, attributes or values are rejected
       // before any search.
       if(((AbstractPrincipalSearchFilter)filter).containsIllegalData()){
           throw new UMException("Namespaces, attributes and values must not contain leading or trailing spaces.");
       }
       final String monitorString = "UME:searchUsers";
       IMonitor monitor = null;
       try
       {
        // The monitor component is opened here and always closed in the finally block below, also
        // when the search throws.
        monitor = TaskMonitor.getRequestMonitor(null, monitorString);
        monitor.startComponent(monitorString);

        SearchCriteria sc = null;
        IUserAccountSearchFilter uaccFilter = null;
        // Without a display name, each filter element becomes one criteria element. With a display
        // name, a single value is spread over several user attributes and the account logon ID.
        if(!((PrincipalSearchFilter)filter).isDisplayNameSet()){
           // Search method 0 maps to false in the SearchCriteria constructor and any other method
           // maps to true.
           if (((IPrincipalSearchFilter)filter).getSearchMethod() == 0) {
              sc = new SearchCriteria(false, "USER");
           } else {
              sc = new SearchCriteria(true, "USER");
           }
           if (((AbstractPrincipalSearchFilter)filter).getTransientSearchFlags() != null) {
              sc.setTransientSearchFlags(((AbstractPrincipalSearchFilter)filter).getTransientSearchFlags());
           }
           boolean notGlobalRepositoryAvailable = PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable();
           for (int i = 0; i < ((IPrincipalSearchFilter)filter).getElementSize(); i++)
           {
              ISearchAttribute sElement = ((IPrincipalSearchFilter)filter).getSearchElementAt(i);
              String _namespace = sElement.getAttributeNameSpace();
              String _name = sElement.getAttributeName();
              Object _value = sElement.getAttributeValue();
              // In non-global repository mode, a service provider admin may pass a unique name
              // that includes a client part. When splitting yields a data source, the search is
              // limited to it and only the name part is compared.
              if (notGlobalRepositoryAvailable) {
                 if (TenantFactory.isLoggedInUserServiceProviderAdmin()) {
                    if ("uniquename".equals(_name) && "com.sap.security.core.usermanagement".equals(_namespace)) {
                       String[] splitValue = TenantFactory.splitClientId((String)_value);
                       if (splitValue[0] != null) {
                          sc.setDataSourcesToSearch(new String[]{splitValue[0]});
                          _value = splitValue[1];
                       }
                    }
                 }
              }
              // Each filter operator maps to the matching criteria element; any unknown operator
              // is treated as equals.
              switch (sElement.getOperator()){
                  case ISearchAttribute.EQUALS_OPERATOR: sc.addEqualsElement(_namespace,_name,_value,sElement.isCaseSensitive());
                                                              break;
                  case ISearchAttribute.LIKE_OPERATOR:  sc.addLikeElement(_namespace,_name,_value,sElement.isCaseSensitive());
                                                              break;
                  case ISearchAttribute.GREATER_THAN_OPERATOR: sc.addGreaterThanElement(_namespace,_name,_value,sElement.isCaseSensitive());
                                                              break;
                  case ISearchAttribute.LESS_THAN_OPERATOR:  sc.addLessThanElement(_namespace,_name,_value, sElement.isCaseSensitive());
                                                              break;
                  default: sc.addEqualsElement(_namespace,_name,_value, sElement.isCaseSensitive());
              }
           }
        } else {
           // Only the first displayname element of the filter is used; other elements are ignored
           // in this mode.
           sc = new SearchCriteria(true, "USER");
           if (((AbstractPrincipalSearchFilter)filter).getTransientSearchFlags() != null) {
              sc.setTransientSearchFlags(((AbstractPrincipalSearchFilter)filter).getTransientSearchFlags());
           }
           int operatore = -1;
           Object value = null;
           boolean caseSensitive = true;
           boolean found = false;
           for (int i = 0; i < ((IPrincipalSearchFilter)filter).getElementSize() && !found; i++) {
              ISearchAttribute sElement = ((IPrincipalSearchFilter)filter).getSearchElementAt(i);
              if (sElement.getAttributeName().equals("displayname") && sElement.getAttributeNameSpace().equals("com.sap.security.core.usermanagement")) {
                 found = true;
                 operatore = sElement.getOperator();
                 value = sElement.getAttributeValue();
                 caseSensitive = sElement.isCaseSensitive();
              }
           }

           // A filter that reports a display name but holds no displayname element in this
           // namespace is rejected.
           if (!found) {
              throw new UMException("Displayname attribute in searchfilter not found!");
           }
           uaccFilter = UMFactory.getUserAccountFactory().getUserAccountSearchFilter();
           // Example with the default template and LIKE "Smi*": like elements are added for
           // uniquename, lastname, firstname and displayname, and the account filter gets logon ID
           // like "Smi*". An operator outside the four cases adds nothing to either filter.
           Vector templateAttributes = getDisplayNameTemplateAttributes();
           int size = templateAttributes.size();
           switch (operatore) {
              case ISearchAttribute.EQUALS_OPERATOR:  sc.addEqualsElement("com.sap.security.core.usermanagement", "uniquename", value, caseSensitive);
                                                         for (int i = 0; i < size; i++) {
                                                            sc.addEqualsElement("com.sap.security.core.usermanagement", (String)templateAttributes.elementAt(i), value, caseSensitive);
                                                         }
                                                         sc.addEqualsElement("com.sap.security.core.usermanagement", "displayname", value, caseSensitive);
                                                         uaccFilter.setLogonUid((String)value, ISearchAttribute.EQUALS_OPERATOR, caseSensitive);
                                                         break;
              case ISearchAttribute.LIKE_OPERATOR:  sc.addLikeElement("com.sap.security.core.usermanagement", "uniquename", value, caseSensitive);
                                                         for (int i = 0; i < size; i++) {
                                                            sc.addLikeElement("com.sap.security.core.usermanagement", (String)templateAttributes.elementAt(i), value, caseSensitive);
                                                         }
                                                         sc.addLikeElement("com.sap.security.core.usermanagement", "displayname", value, caseSensitive);
                                                         uaccFilter.setLogonUid((String)value, ISearchAttribute.LIKE_OPERATOR, caseSensitive);
                                                         break;
              case ISearchAttribute.GREATER_THAN_OPERATOR:  sc.addGreaterThanElement("com.sap.security.core.usermanagement", "uniquename", value, caseSensitive);
                                                                for (int i = 0; i < size; i++) {
                                                                  sc.addGreaterThanElement("com.sap.security.core.usermanagement", (String)templateAttributes.elementAt(i), value, caseSensitive);
                                                                }
                                                                sc.addGreaterThanElement("com.sap.security.core.usermanagement", "displayname", value, caseSensitive);
                                                                uaccFilter.setLogonUid((String)value, ISearchAttribute.GREATER_THAN_OPERATOR, caseSensitive);
                                                                break;
              case ISearchAttribute.LESS_THAN_OPERATOR: sc.addLessThanElement("com.sap.security.core.usermanagement", "uniquename", value, caseSensitive);
                                                            for (int i = 0; i < size; i++) {
                                                               sc.addLessThanElement("com.sap.security.core.usermanagement", (String)templateAttributes.elementAt(i), value, caseSensitive);
                                                            }
                                                            sc.addLessThanElement("com.sap.security.core.usermanagement", "displayname", value, caseSensitive);
                                                            uaccFilter.setLogonUid((String)value, ISearchAttribute.LESS_THAN_OPERATOR, caseSensitive);
                                                            break;

           }
        }

        // The filter's maximum result size becomes the criteria's size limit.
        sc.setSearchSizeLimit(((IPrincipalSearchFilter)filter).getMaxSearchResultSize());
        // In non-global mode, a logged-in user bound to a tenant searches only that tenant's
        // adapter. Without one, crossSearch selects all repositories, otherwise the filter's
        // adapters or, if it has none, the global repositories. In global mode the filter's
        // adapters are passed on as they are.
        if (PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable()) {
          // not in global repository mode
          // check tenant assignment of logged in user
          // if logged in user is assigned to tenant, we have to search in the
          // datasource where logged in user is assigned to.
          // 
          // in case we have not assigned logged in user object to a data source,
          // we check whether it is possible to get access to all data sources (super admin)
          // Else: restrict search to only one data source associated to a tenant
          String adapterOfLoggedInUser = TenantFactory.getAdapterIdOfLoggedInUser();
          if (adapterOfLoggedInUser != null) {
            sc.setDataSourcesToSearch(new String[]{adapterOfLoggedInUser});
          }
          // This is also true when the uniquename split above has already chosen a data source, in
          // which case that choice is kept.
          if (sc.getDataSourcesToSearch() == null) {
            // the logged in user is not assigned to the tenant
            // we check whether we have to search across all tenants
            boolean crossSearch = false; // default restricts to one tenant
            crossSearch = ((AbstractPrincipalSearchFilter)filter).crossSearch();
            if (!crossSearch) {
              String[] adaptersSet = ((AbstractPrincipalSearchFilter)filter).getAdaptersToSearch();
              // allows search per active repository
              if (adaptersSet == null) {
                // search in the global repositories
                String[] repositories = PrincipalDatabagFactory.getInstance().getGlobalRepositoryIds();
                sc.setDataSourcesToSearch(repositories);
              } else {
                // set search data sources to outside selection
                sc.setDataSourcesToSearch(adaptersSet);
              }
            } else {
              // search will be done on all data sources
              // not recommended for performance reasons!
              String[] repositories = PrincipalDatabagFactory.getInstance().getAllRepositoryIds();
              sc.setDataSourcesToSearch(repositories);
            }
          }
        } else {
          // in global repository mode we may set the adapters to search
          sc.setDataSourcesToSearch(((AbstractPrincipalSearchFilter)filter).getAdaptersToSearch());
        }
        // The search runs with the data sources chosen above; its status becomes the state of the
        // returned iterator.
        IPersistenceCollection results = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);

        // Adds users whose account logon ID matches the display name value and that are not
        // already in the results. The two-filter search is called with an empty user filter, so
        // when the account filter is not empty it returns the users of the matching accounts
        // directly.
        if(((PrincipalSearchFilter)filter).isDisplayNameSet() && uaccFilter != null){
           // add the users whose logon id matches the display name value
           ISearchResult sr = searchUsers(getUserSearchFilter(), uaccFilter);
           while (sr.hasNext()) {
              Object id = sr.next();
              if (!results.contains(id)) {
                 results.add(id);
              }
           }
        }

        // Only the status of the user search sets the iterator state; the status of the account
        // search merged above does not.
        PrincipalIteratorImpl principalIterator = new PrincipalIteratorImpl(results, 1);
        principalIterator.setState(sc.getSearchStatus());
        return principalIterator;
       }
       finally
       {
          if ( monitor != null)
          {
             monitor.endComponent(monitorString);
             monitor.endRequest(monitorString);
          }
       }
    }
    finally
    {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
    }
   }//searchUsers

   /**
    * Enables a preflight check whether the creation of users is possible in the current system configuration.
    * In particular, the method checks whether the persistence configuration allows the creation of new users.
    * Only one dummy user object is created in memory.
    *
    * @return true user creation with configuration can be done.
    */
   public boolean isUserCreationPossible() throws UMException
   {
    try{
       // Any exception while building the dummy user, including a unique name conflict found by
       // newUser, gives false. Nothing is saved, because the dummy is never committed.
       createDummyUserMaint();
       return true;
    }
    catch(Exception e){
       if(mTrace.beInfo()){
          mTrace.infoT("isUserCreationPossible",e);
       }
       return false;
    } 
} // isUserCreationPossible

 /**
  * Builds an in-memory user whose mandatory attributes and LDAP bind logon ID all equal a
  * generated logon ID. It returns the user if some data source chosen for creating it can be
  * written to, and throws PersistenceException otherwise.
  */
 public IUserMaint createDummyUserMaint() throws UMException
   {
    String mn = "createDummyUserMaint()";

    IDataSourceMetaData[] dsmd = null;
    ISecurityPolicy secPol = UMFactory.getSecurityPolicy();
    String logonId = secPol.generateLogonId();
    // The logon ID is cut to twelve characters only when the policy allows twelve: the minimum
    // length and the sum of required lower-case, digit and special characters must each be at most
    // twelve. For example, a generated ID of 20 characters becomes its first 12.
    if ((secPol.getLogonIdMinLength() <= 12) &&
        (((secPol.getLogonIdLowerCaseRequired() + secPol.getLogonIdNumericDigitsRequired()) + secPol.getLogonIdSpecialCharRequired()) <= 12) &&
        (logonId.length() > 12)) {
      boolean valid = false;
      // A shortened ID that fails validation is replaced by a newly generated one, which is
      // shortened and checked again on the next pass.
      while (!valid) {
        logonId = logonId.substring(0, 12);;
        try {
          valid = secPol.isLogonIdValid(logonId);
        } catch (InvalidLogonIdException ilid) {
            mTrace.debugT(mn, "Invalid logon ID generated. Generating a new one.");
        }
        if (!valid) {
          logonId = secPol.generateLogonId();
        }
      }
    }

    // fill all mandatory attributes with the generated logon id
    AttributeList mandatoryAttributes = PrincipalDatabagFactory.getInstance().getMandatoryAttributes("USER", null);

    // The logon ID also becomes the unique name, so in global repository mode newUser checks that
    // it is unique.
    IUserMaint um = newUser(logonId);

    // Every mandatory user attribute gets the logon ID as its only value, so the data source
    // selection below sees a complete user.
    for (int i = 0; i < mandatoryAttributes.getSize(); i++) {
        um.setAttribute(
              mandatoryAttributes.getNameSpaceOfAttributeAt(i),
              mandatoryAttributes.getAttributeNameOfAttributeAt(i),
              new String[] {logonId});
    }
    // logon id used for the LDAP bind
    um.setAttribute(
            "com.sap.security.core.usermanagement.INTERNAL",
            "LOGON_ID_FOR_LDAP_BIND",
            new String[] {logonId});
    // The first data source that is not read-only is enough to return the user.
    dsmd = PrincipalDatabagFactory.getInstance().getDataSourcesForPrincipalCreation(((AbstractPrincipal)um).getPrincipalDatabag());
    
    if(dsmd.length>0){
       for (int i = 0;i<dsmd.length;i++){
          if(!dsmd[i].isReadonly()){
             //at least one dsmd which is writeable. 
             return um;
          }
       }
    }
    {
       // Reached when no data source is returned or all of them are read-only.
       String infoText = "No active writeable datasource found for user creation, check your Persistence Configuration.";
       if( mTrace.beInfo() ) {
          mTrace.infoT(mn, "No active writeable datasource found for user creation, check your Persistence Configuration.");
       }
       throw new PersistenceException( "No active writeable datasource found for user creation, check your Persistence Configuration." );
    }
  } // createDummyUserMaint

   /**
    * inherited from interface IUserFactory
    */
   public ISearchResult searchUsers (IUserSearchFilter ufilter, IUserAccountSearchFilter uafilter)
     throws UMException
   {
    try
    {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // Both filters are checked for leading and trailing spaces before either search runs.
       if(((AbstractPrincipalSearchFilter)ufilter).containsIllegalData() || ((AbstractPrincipalSearchFilter)uafilter).containsIllegalData()){
           throw new UMException("Namespaces, attributes and values must not contain leading or trailing spaces.");
       }
       final String monitorString = "UME:searchUsers:accountFilter";
       IMonitor monitor = null;
       try
       {
	      monitor = TaskMonitor.getRequestMonitor(null, monitorString);
          monitor.startComponent(monitorString);
            IPersistenceCollection usersIDsOfAccounts = null;
            ISearchResult accounts = null;
            // When the account filter is not empty, every matching account is read and its
            // assigned user's ID is collected. Accounts without an assigned user are skipped.
            if (!((PrincipalSearchFilter)uafilter).isEmpty()) {
              usersIDsOfAccounts = new PersistenceCollection();
              accounts = UMFactory.getUserAccountFactory().search(uafilter);
              IUserAccount dummy = null;
              IUser dummy2 = null;
              while(accounts.hasNext()) {
                 dummy = UMFactory.getUserAccountFactory().getUserAccount((String)accounts.next());
                 dummy2 = dummy.getAssignedUser();
                 if(dummy2 != null){
                   usersIDsOfAccounts.add(((IPrincipal)dummy2).getUniqueID());
                 }
              }

              // With an empty user filter, the users of the matching accounts are the result, and
              // the state comes from the account search.
              if (((PrincipalSearchFilter)ufilter).isEmpty()) {
                 PrincipalIteratorImpl principalIterator = new PrincipalIteratorImpl(usersIDsOfAccounts, 1);
                 principalIterator.setState(accounts.getState());
                 return principalIterator;
              }
          }

           // Keeps only users found by both searches. For example, if the user search returns [U1,
           // U2, U3] and the accounts belong to [U2, U4], the result is [U2].
           ISearchResult srUser = searchUsers(ufilter);
           if (usersIDsOfAccounts != null) {
              // use set intersection
              IPersistenceCollection userIDs = new PersistenceCollection();
              while (srUser.hasNext()) {
                 String userID = (String)srUser.next();
                 if (usersIDsOfAccounts.contains(userID)) userIDs.add(userID);
              }
              PrincipalIteratorImpl principalIterator = new PrincipalIteratorImpl(userIDs, 1);
              // The state combines both search statuses with a bitwise OR, so a flag set by either
              // search is kept.
              principalIterator.setState(srUser.getState() | accounts.getState());
              return principalIterator;
           } else
              return srUser;
       }
       finally
       {
          if ( monitor != null)
          {
             monitor.endComponent(monitorString);
             monitor.endRequest(monitorString);
          }
       }
    }
    finally
    {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
    }
   }//searchUsers


   /**
    * inherited from interface IUserFactory
    */
   public void saveUsers (IUserMaint[] users)
     throws UMException
   {
     try
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // Saves each user in turn; if one fails, the earlier saves remain and the runtime exception
       // is rethrown as UMException.
       int size = users.length;
       try
       {
         for (int i = 0; i < size; i++)
           ((IPrincipalMaint)users[i]).save();
       }
       catch (UMRuntimeException umrex)
       {
         throw new UMException(umrex);
       }
     }
     finally
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
     }
   }//saveUsers


   /**
    * inherited from interface IUserFactory
    */
   public IUser getUserByLogonAlias (String logonalias, AttributeList attrlist)
     throws UMException
   {
     try
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       String uniqueIDOfUser = null;

       IUserAccountFactory uacf = UMFactory.getUserAccountFactory();
       // Without an account factory the method returns null instead of throwing.
       if (uacf == null)
         return null;

       IUserAccount ua = ((UserAccountFactory)uacf).getReadonlyUserAccountByLogonAlias(logonalias,null,true,AbstractUserAccount.ABSTRACT_USER_ACCOUNT_DEFAULT_ATTRIBUTES);

       if (ua == null)
         throw new NoSuchUserException("User account " + logonalias + " does not exist.");

       uniqueIDOfUser = ua.getAssignedUserID();

       if (uniqueIDOfUser == null)
         throw new NoSuchUserException("User account " + logonalias + " exists, but no assigned user object found.");

       // The cached user is dropped locally first, so getUser loads this user fresh.
       invalidateCacheEntry(uniqueIDOfUser);

       // The result is a UserWrapper built by getUser with the given attribute list.
       return getUser(ua.getAssignedUserID(),attrlist);
     }
     finally
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
     }
   }//getUserByLogonAlias



   /**
    * inherited from interface IUserFactory
    * @param logonid
    * @param attrlist
    * @param dataSources the ids of the data sources to search the account in
    * @return the user assigned to the account with the given logon id
    * @throws UMException if a persistence error occured or something else, that could not be handled
    */

   public IUser getUserByLogonID (String logonid, AttributeList attrlist, String[] dataSources)
   throws UMException
   {
     try
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }

       IUserAccountFactory uacf = UMFactory.getUserAccountFactory();
       if (uacf == null)
         return null;

       try
       {
          // The account is looked up in the given data sources; a null array is passed on as it
          // is.
          IUserAccount ua = ((UserAccountFactory)uacf).getReadonlyUserAccountByLogonId(logonid, dataSources, false,AbstractUserAccount.ABSTRACT_USER_ACCOUNT_DEFAULT_ATTRIBUTES);

          if (ua == null)
            throw new NoSuchUserException("User account " + logonid + " does not exist.");

          String uniqueIDOfUser = ua.getAssignedUserID();

          if (uniqueIDOfUser == null)
            throw new NoSuchUserException("User account " + logonid + " exists, but no assigned user object found.");

          return getUser(ua.getAssignedUserID(), attrlist);
       }
       catch (NoSuchUserAccountException nsuaex)
       {
          // A missing account is reported as a missing user.
          throw new NoSuchUserException(nsuaex);
       }
     }
     finally
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
     }
   }//getUserByLogonID

   /**
    * inherited from interface IUserFactory
    */
   public IUser getUserByLogonID (String logonid, AttributeList attrList)
   throws UMException
   {
     try
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       return getUserByLogonID(logonid,attrList,null);
     }
     finally
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
     }
   }//getUserByLogonID

   /**
    * inherited from interface IUserFactory
    */
   public IUser getUserByLogonID (String logonid)
   throws UMException
   {
     try
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // The chain is: this method, then the two-argument overload, then the three-argument one
       // with null data sources, then getUser with a null list. That list finally falls back to
       // the default attributes in getReadonlyUser.
       return getUserByLogonID(logonid,(AttributeList)null);
     }
     finally
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
     }
   }//getUserByLogonID


   /**
    * inherited from interface IUserFactory
    */
   public IUserMaint getMutableUser (String uniqueID)
     throws UMException
   {
     try
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
        IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();

        // A null result falls back to checking whether a bare databag for the ID exists before a
        // modifiable copy is made.
        IUser u = getReadonlyUser(uniqueID);
        IPrincipalDatabag p = null;
        if (u != null) {
            p = ((AbstractPrincipal)u).getPrincipalDatabag();
        } else {
            p = new PrincipalDatabag(uniqueID);
            if (! mFactory.principalDatabagExists(p)) {
                   throw new NoSuchUserException("user " + uniqueID + " does not exist");
            }
        }


        // The maint user is built on a modifiable databag obtained from the current one, not on
        // the cached read-only user itself.
        IPrincipalDatabagMaint dp = mFactory.getModifyPrincipalDatabag(p);
        UserMaint u1 = new UserMaint(dp);
        return u1;
     }
     finally
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
     }
   }//getMutableUser


   /**
    * inherited from interface IUserFactory.
    * @param modifier 0x0001 create, 0x0002 delete
    */
   public void registerListener (UserListener userListener, int modifier)
   {
     try
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // Defaults to notification after the physical commit.
       registerListener(userListener,modifier,true);
     }
     finally
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
     }
   }//registerListener

   /**
    * inherited from interface IUserFactory.
    * @param modifier 0x0001 create, 0x0002 delete
    */
   public void registerListener (UserListener userListener, int modifier, boolean notifyAfterPhysicalCommitCompleted)
   {
     try
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       boolean _bRegistered = false;

       // The modifier is a bit mask. For example, 0x0003 registers the listener for both add and
       // delete in two separate wrappers, while 0 or 0x0004 registers nothing and only writes a
       // warning.
       if((modifier & 0x0001) ==  0x0001){
         mAddUserListeners.add(new ListenerWrapper(userListener,notifyAfterPhysicalCommitCompleted));
         _bRegistered = true;
       }
       if((modifier & 0x0002) ==  0x0002){
         mDeleteUserListeners.add(new ListenerWrapper(userListener,notifyAfterPhysicalCommitCompleted));
         _bRegistered = true;
       }
       if(_bRegistered==false){
          mTrace.warningT("registerListener","userListener "+userListener+" could not be registered!");
       }
     }
     finally
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
     }
   }//registerListener



   /**
    * inherited from interface IUserFactory.
    */
   public void unregisterListener (UserListener userListener)
   {
     try
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // Wrappers are built for both flag values because a registration may have used either one.
       // Each wrapper is removed from both collections.
       ListenerWrapper listenWrapperBefore = new ListenerWrapper(userListener,false);
       mAddUserListeners.remove(listenWrapperBefore);
       mDeleteUserListeners.remove(listenWrapperBefore);
       ListenerWrapper listenWrapperAfter = new ListenerWrapper(userListener,true);
       mAddUserListeners.remove(listenWrapperAfter);
       mDeleteUserListeners.remove(listenWrapperAfter);
     }
     finally
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
     }
   }//unregisterListener


   /**
    * inherited from interface IUserFactory
    */
   public IUser getUserByUniqueName (String uniqueName)
     throws UMException
   {
     try
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // Passes the default attribute list and no data sources down the overload chain.
       IUser user = getUserByUniqueName(uniqueName, User.USER_DEFAULT_ATTRIBUTES);
       return user;
     }
     finally
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
     }
   }//getUserByUniqueName


   /**
    * inherited from interface IUserFactory
    */
   public IUser getUserByUniqueName (String uniqueName, AttributeList attrList)
     throws UMException
   {
     try
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       IUser user = getUserByUniqueName(uniqueName,attrList,null);
       return user;
     }
     finally
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
     }
   }//getUserByUniqueName

   public IUser getUserByUniqueName (String uniqueName,
        AttributeList attrList, String[] datasources)
    throws UMException
   {
    try
    {
       if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(mTxSupport);
         }
      String uniqueID = null;
      // A null name is rejected before the superuser comparison and the cache lookup.
      if (uniqueName == null) {
         throw new NoSuchUserException("Cannot find user by unique name, given unique name is null!");
      }
          // superuser always as unique name SAP* when superuser flag is active
          if (PrincipalDatabagFactory.getInstance().isSuperUserActive() && "SAP*".equalsIgnoreCase(uniqueName)) {
            // While the superuser is active, its name, compared without regard to case, maps
            // straight to the fixed superuser ID and never uses the cache.
            uniqueID = "USER.SUPERUSER_DATASOURCE.SAPASTERISK";
          } else {
            // try to find the uniqueID, which is cached

            uniqueID = (String)mUNCache.get(uniqueName.toUpperCase());
          }

          // On a cache miss the name is searched case-insensitively. In non-global mode a name
          // that carries a client part is searched only in that client's data source, unless the
          // caller passed data sources itself.
          if (uniqueID == null) {

              // we have not found an uniqueID in the cache
              String searchName = uniqueName;
              SearchCriteria sc = new SearchCriteria("USER");
              if (PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable()) {
                 // try to split the uniquename into the namespace object parts
                 String[] parts = TenantFactory.splitClientId(uniqueName);
                 if (datasources == null && parts[0] != null) {
                     // data source and name parts available
                     datasources = new String[] {parts[0]};
                     searchName = parts[1];
                 }
              }
              sc.addEqualsElement("com.sap.security.core.usermanagement", "uniquename", searchName, false);
              sc.setDataSourcesToSearch(datasources);
              IPersistenceCollection results = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
              // No match ends in NoSuchUserException. More than one match ends in
              // DuplicateKeyException, and nothing is cached for that name.
              if ((results == null) || (results.size() == 0)) {
                  throw new NoSuchUserException("User \"" + uniqueName + "\" does not exist.");
              }
              if (results.size() > 1) {
                  throw new DuplicateKeyException("User found, but unique name \"" + uniqueName + "\" is not unique!");
              }
              // The mapping is cached under the full upper-cased name the caller gave, not under
              // the name part used in the search.
              uniqueID = (String)results.iterator().next();
              // insert in cache
              mUNCache.put(uniqueName.toUpperCase(), uniqueID);
          }
          return getUser(uniqueID, attrList);
     }
     finally {
      if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(false);
       }
     }
   }

   /**
    * inherited from interface IUserFactory
    */
   public ISearchResult getUniqueIDs ()
    throws PersistenceException
   {
    try
    {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
        SearchCriteria sc = new SearchCriteria("USER");
        // A case-insensitive like search on uniquename with "*" lists the IDs of all users the
        // search can reach.
        sc.addLikeElement("com.sap.security.core.usermanagement","uniquename","*",false);
        IPersistenceCollection result = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);

        PrincipalIteratorImpl principalIterator = new PrincipalIteratorImpl(result, 1);
        principalIterator.setState(sc.getSearchStatus());
        return principalIterator;
    }
    finally{
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
    }
   }//getUniqueIDs


   /**
    * inherited from interface IUserFactory
    */

   public IUserMaint newUser (String uniqueName)
     throws UMException
   {
    try
    {
       if (mTxSupport) {
          InternalUMFactory.setHookInRunningTransaction(mTxSupport);
         }
        // Uniqueness is checked only in global repository mode, against users already stored; a
        // null or empty name becomes the empty string without any check.
        if (uniqueName != null && ! (uniqueName.equals(""))) {
            // the unique name is only checked for uniqueness in global repository mode
            if(!PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable()){
              SearchCriteria sc = new SearchCriteria("USER");
              sc.addEqualsElement("com.sap.security.core.usermanagement","uniquename",uniqueName,false);
              IPersistenceCollection results = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
              if ((results != null) && (results.size() != 0))
                throw new UserAlreadyExistsException("User with unique name \"" + uniqueName + "\" already exists: " + results.toString());
            }
        }
        else {
            uniqueName = "";
        }

        // The maint user exists only in memory until it is saved or committed.
        UserMaint newUser = new UserMaint();
        newUser.setUniqueName(uniqueName);
        return (IUserMaint)newUser;
    }
    finally
    {
      if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
    }
   }//newUser

   public static void addUserPerformed(String uniqueID) throws UMException {
      // Assumes the physical commit has already happened.
      addUserPerformed(uniqueID,true);
   }

   public static void addUserPerformed(String uniqueID, boolean physicalCommitDone) throws UMException
   {
       // Notifies only the listeners whose notify-after-commit flag equals physicalCommitDone.
       // After that, the everyone and authenticated-users groups and the principal factory are
       // told about the new user.
       Iterator iter = mAddUserListeners.iterator();
       while(iter.hasNext()){
         ListenerWrapper lw = (ListenerWrapper)iter.next();
         if(physicalCommitDone==lw.notifyAfterPhysicalCommit()){
            UserListener ul = (UserListener)lw.getListener();
            // A failing listener is only logged and traced, so the remaining listeners and the
            // group updates still run.
            try{
               long startTimeStamp = System.currentTimeMillis();
               ul.userAdded(uniqueID);
               long endTimeStamp = System.currentTimeMillis();

               if (mPerfTracer.isActive()) {
                  mPerfTracer.log("({0}ms) userAdded(String) called on UserListener \"{1}\" for IUser \"{2}\" (committed=\"{3}\")."
                              , new Object[] { new Long(endTimeStamp - startTimeStamp), ul, uniqueID, new Boolean(physicalCommitDone)});
               }

            }
            catch(Exception thr){

               if (mPerfTracer.isActive()) {
                  mPerfTracer.log("Exception occurred while calling userAdded(String) on UserListener \"{0}\" for IUser \"{1}\" (committed=\"{2}\")."
                                , new Object[] {ul, uniqueID, new Boolean(physicalCommitDone)}, thr);
               }

               if(mTrace.beDebug()){
                  mTrace.debugT("addUserPerformed",thr);
               }
            }
         }
       }//while(iter.hasNext()) //notify for listeners
       //for assignments to homogenious groups
       GroupFactory.assignUserPerformed(uniqueID,"GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE",physicalCommitDone);
       GroupFactory.assignUserPerformed(uniqueID,"GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS",physicalCommitDone);

       //for assignments to membership collection of non-virtual principal objects (relations)
       PrincipalFactory.addPrincipalPerformed(uniqueID,physicalCommitDone);
   }//addUserPerformed


   public static void removeUserPerformed(String uniqueID) throws UMException
   {
     removeUserPerformed(uniqueID,true);
   }


   public static void removeUserPerformed(String uniqueID, boolean physicalCommitDone) throws UMException
   {
     // Mirrors addUserPerformed for deletions. It calls userRemoved on the matching listeners,
     // then unassigns the user from the two built-in groups and passes the removal to the
     // principal factory.
     Iterator iter = mDeleteUserListeners.iterator();
       while(iter.hasNext()){
         ListenerWrapper lw = (ListenerWrapper)iter.next();
         if(physicalCommitDone==lw.notifyAfterPhysicalCommit()){
            UserListener ul = (UserListener)lw.getListener();
            try{
               long startTimeStamp = System.currentTimeMillis();
               ul.userRemoved(uniqueID);
               long endTimeStamp = System.currentTimeMillis();

               if (mPerfTracer.isActive()) {
                  mPerfTracer.log("({0}ms) userRemoved(String) called on UserListener \"{1}\" for IUser \"{2}\" (committed=\"{3}\")."
                              , new Object[] { new Long(endTimeStamp - startTimeStamp), ul, uniqueID, new Boolean(physicalCommitDone)});
               }


            }
            catch(Exception thr){
               if (mPerfTracer.isActive()) {
                  mPerfTracer.log("Exception occurred while calling userRemoved(String) on UserListener \"{0}\" for IUser \"{1}\" (committed=\"{2}\")."
                                , new Object[] {ul, uniqueID, new Boolean(physicalCommitDone)}, thr);
               }

               if(mTrace.beDebug()){
                  mTrace.debugT("removeUserPerformed",thr);
               }
            }
         }
       }//while(iter.hasNext())//notify for listeners
       //for unassignments to auto group collection objects
       GroupFactory.unassignUserPerformed(uniqueID,"GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE",physicalCommitDone);
       GroupFactory.unassignUserPerformed(uniqueID,"GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS",physicalCommitDone);

       //for unassignments to membership collection of non-virtual principal objects (relations)
       PrincipalFactory.removePrincipalPerformed(uniqueID,physicalCommitDone);
   }//removeUserPerformed

   /**
    * inherited from interface IUserFactory
    */
   public IUserMaint newUser (String uniqueName, IUser copyFrom)
     throws UMException
   {
    try
    {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
        // Same uniqueness rule as the single-argument newUser; the new user copies from the given
        // user before its unique name is set.
        if (uniqueName != null && ! (uniqueName.equals(""))) {
            // the unique name is only checked for uniqueness in global repository mode
            if(!PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable()){
              SearchCriteria sc = new SearchCriteria("USER");
              sc.addEqualsElement("com.sap.security.core.usermanagement","uniquename",uniqueName,false);
              IPersistenceCollection results = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
              if ((results != null) && (results.size() != 0))
                throw new UserAlreadyExistsException("User with unique name \"" + uniqueName + "\" already exists: " + results.toString());
            }
        }
        else {
            uniqueName = "";
        }

        UserMaint newUser = new UserMaint(copyFrom);
        newUser.setUniqueName(uniqueName);
        return (IUserMaint)newUser;
    }
    finally
    {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
    }
   }//newUser


   /**
    * inherited from interface IUserFactory
    */
   public IUser getUserByNumber (long unumber)
     throws UMException, FeatureNotAvailableException {
      // User numbers are not supported: this method and findUsersByNumbers always throw.
      throw new FeatureNotAvailableException();
  }//getUserByNumber

  public IUser[] findUsersByNumbers(long[] unumbers)
    throws UMException, FeatureNotAvailableException {
    throw new FeatureNotAvailableException();
  } // findUsersByNumbers

   /**
    * inherited from interface IUserFactory
    */
   public IUserMaint[] newUsers (String[] uniqueNames)
     throws UMException
   {
     try
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       IUserMaint[] users;

       // Each name goes through newUser, so duplicates within the array are not detected against
       // each other. The first failure aborts the call and returns nothing.
       if (uniqueNames == null)
         throw new UMException("Cannot create new users without unique names!");

       users = new IUserMaint[uniqueNames.length];
       for (int i = 0; i < uniqueNames.length; i++)
         users[i] = newUser(uniqueNames[i]);

       return users;
     }
     finally
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
     }
   }//newUsers


  /**
   * Returns a user filter to use for searching users.
   * @return an empty filter
   */
   public IUserSearchFilter getUserSearchFilter ()
    throws UMException
   {
    try
    {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // Returns a new, empty filter on each call.
       return new UserSearchFilter();
    }
    finally
    {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
    }
   }//getUserSearchFilter

   public void invalidateCacheEntryByLogonId (String logonid)
   throws UMException
   {
     try
     {
        if(mTxSupport){
           InternalUMFactory.setHookInRunningTransaction(mTxSupport );
        }
       // first invalidate the cached account
       UMFactory.getUserAccountFactory().invalidateCacheEntryByLogonId(logonid);

       // then invalidate the user assigned to the account
       IUserAccount ua = ((UserAccountFactory)UMFactory.getUserAccountFactory()).getReadonlyUserAccountByLogonId(logonid, null, false, AbstractUserAccount.ABSTRACT_USER_ACCOUNT_DEFAULT_ATTRIBUTES);
       if (ua != null)
       {
         String uniqueIDofUser = ua.getAssignedUserID();
         if (uniqueIDofUser != null)
           mCache.invalidateLocally(uniqueIDofUser);
       }
     }
     finally
     {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
       }
     }
   }//invalidateCacheEntryByLogonId

   public void commitUser(IUserMaint user, IUserAccount account)throws UMException
   {
      try
      {
          if(mTxSupport){
              InternalUMFactory.setHookInRunningTransaction(mTxSupport );
           }

           // A new user must come with a new account and an existing user with an existing
           // account. A mix is rejected before any data source is set.
           if(user.getUniqueID() == null)
           {
              if(account.getUniqueID() != null)
                 throw new UMException("IUserFactory.commitUser(IUserMaint, IUserAccount) can only be used if both objects are new, or both objects already exist.");
           }
           else
           {
              if(account.getUniqueID() == null)
                 throw new UMException("IUserFactory.commitUser(IUserMaint, IUserAccount) can only be used if both objects are new, or both objects already exist.");
           }

           UserMaint u = (UserMaint)user;
           AbstractUserAccount a = (AbstractUserAccount) account;


           // In non-global mode, new records go to the logged-in user's adapter. Without one, a
           // service provider admin may choose a tenant through the transient TENANT attribute,
           // and any other user writes to the global repositories.
           if (PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable()) {
            String adapterIdOfLoggedInUser = TenantFactory.getAdapterIdOfLoggedInUser();
            // not in global repository mode
            if (adapterIdOfLoggedInUser == null) {
              // logged in user is not assigned to a specific tenant
              if (TenantFactory.isLoggedInUserServiceProviderAdmin()) {
                  // check for transient attribute tenant information
                  Object o = user.getTransientAttribute("com.sap.security.core.usermanagement", "TENANT");
                  // When the attribute is not a string or maps to no adapter, no data sources are
                  // set here.
                  if (o instanceof String) {
                    String dsId = (DataSourceFactory.getInstance()).getAdapterIdForTenant((String)o);
                    if (dsId != null) {
                      ((IInternalPrincipalDatabag)((AbstractPrincipal)u).getPrincipalDatabag()).setDataSourcesToCreate(new String[]{dsId});
                      ((IInternalPrincipalDatabag)((AbstractPrincipal)a).getPrincipalDatabag()).setDataSourcesToCreate(new String[]{dsId});                       
                    }
                  }
              } else {
                  ((IInternalPrincipalDatabag)((AbstractPrincipal)u).getPrincipalDatabag()).setDataSourcesToCreate(PrincipalDatabagFactory.getInstance().getGlobalRepositoryIds());
                  ((IInternalPrincipalDatabag)((AbstractPrincipal)a).getPrincipalDatabag()).setDataSourcesToCreate(PrincipalDatabagFactory.getInstance().getGlobalRepositoryIds());
               }
           } else {
               ((IInternalPrincipalDatabag)((AbstractPrincipal)u).getPrincipalDatabag()).setDataSourcesToCreate(new String[] {adapterIdOfLoggedInUser});
               ((IInternalPrincipalDatabag)((AbstractPrincipal)a).getPrincipalDatabag()).setDataSourcesToCreate(new String[] {adapterIdOfLoggedInUser});
              }
           }

           boolean isNewUser = ((AbstractPrincipal)u).getUniqueID() == null;
           boolean isNewAccount = ((AbstractPrincipal)a).getUniqueID() == null;

           if(isNewUser != isNewAccount)
              throw new UMException("Creation and update of user and account cannot be done in one transaction.");

        IPrincipalDatabagFactory mFactory = PrincipalDatabagFactory.getInstance();
         IDistributedTransaction dTrans = null;

         try
         {
           // Order matters: beforeCommit for both objects, then both commits into one transaction,
           // then the physical commit, and only after that the afterCommit steps.
           dTrans = mFactory.createDistributedTransaction();

           u.beforeCommit();
           a.beforeCommit();



           u.commit(mFactory,dTrans, isNewUser);
           a.commit(mFactory,dTrans, isNewAccount);

             dTrans.commit();

             u.afterCommit(isNewUser);
             a.afterCommit(isNewAccount);

         }
         catch (com.sap.security.core.persistence.datasource.DuplicateKeyException dkex)
         {
             // A duplicate key becomes UserAlreadyExistsException for a new user and
             // AttributeValueAlreadyExistsException for an update.
             if(isNewUser)
               throw new UserAlreadyExistsException(dkex, "User with unique name \"" +user.getUniqueName()+"\" already exists.");
             else
               throw new AttributeValueAlreadyExistsException(dkex);
         }
         catch (CrossTenantAccessDeniedException ctadeex) {
            throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(ctadeex);
         }
         finally {
           // Rollback runs whenever the transaction was created, also after a successful commit,
           // so a failure in any step before commit leaves nothing written.
           if (dTrans != null) {
              dTrans.rollback();
           }
         }
      }
      finally
      {
         if(mTxSupport){
            InternalUMFactory.setHookInRunningTransaction(false);
         }
      }

   }//commitUser




   /**
    * inherited from interface IUserFactory
    */
   public void invalidateCacheEntryByUniqueName (String uniqueName)
     throws UMException
   {
     try{
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // A null name causes a NullPointerException here; a cached mapping lets the user be dropped
       // without a search.
       String uniqueID = (String)mUNCache.get(uniqueName.toUpperCase());
       if(uniqueID==null){
            SearchCriteria sc = new SearchCriteria(false, "USER");
            sc.addEqualsElement("com.sap.security.core.usermanagement","uniquename",uniqueName,false);
         IPersistenceCollection sr = null;
         try{
            sr = PrincipalDatabagFactory.getInstance().searchPrincipalDatabags(sc);
         }
         catch(PersistenceException ex){
            throw new UMException(ex);
         }
            if(sr!=null){
               int size = sr.size();
               // With zero or several matches the name mapping is dropped and every matching user
               // is removed from the cache.
               if(size!=1){
                  mUNCache.invalidateLocally(uniqueName.toUpperCase());
                  //invalidate all uniquids of the set out of the cache
                  Iterator iter = sr.iterator();
                  while(iter.hasNext()){
                     uniqueID = (String)iter.next();
                     mCache.invalidateLocally(uniqueID);
                  }
                  return;
               }
               else{
                  // With exactly one match the user is dropped from the cache and the name mapping
                  // is stored again.
                  uniqueID = (String)sr.iterator().next();
                  mCache.invalidateLocally(uniqueID);
                  mUNCache.put(uniqueName.toUpperCase(), uniqueID);
               }
            }
       }
       else{
         mCache.invalidateLocally(uniqueID);
       }
     }
     finally{
        if(mTxSupport){
           InternalUMFactory.setHookInRunningTransaction(false);
        }
        }
   }//invalidateCacheEntryByUniqueName

   /**
    * inherited from interface IUserFactory
    */
   public void invalidateCacheEntry (String uniqueid)
     throws UMException
   {
      try
      {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(mTxSupport );
       }
       // Only the local cache entry is removed, unlike the static invalidateUserInCache, which
       // calls ICache.invalidate.
       mCache.invalidateLocally(uniqueid);
      }
      finally
      {
       if(mTxSupport){
          InternalUMFactory.setHookInRunningTransaction(false);
         }
      }
   }//invalidateCacheEntry


}//class UserFactory
