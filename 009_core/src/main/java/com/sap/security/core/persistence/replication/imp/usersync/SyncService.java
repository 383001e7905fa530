package com.sap.security.core.persistence.replication.imp.usersync;

import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserSearchFilter;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.replication.ISecondaryStorage;
import com.sap.security.core.persistence.replication.PersistenceException;
import com.sap.security.core.persistence.replication.PersistenceResult;
import com.sap.security.core.role.IScopeDefinition;
import com.sap.security.core.role.IServiceRepository;
import com.sap.security.core.util.IUMTrace;
import com.ixnolor.tpd.TradingPartnerDirectoryCommon;
import com.ixnolor.tpd.master.PartnerID;
import com.ixnolor.tpd.master.TradingPartnerDirectoryInterface;
import com.ixnolor.tpd.master.TradingPartnerInterface;
import com.ixnolor.tpd.util.TpdException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents the API of the UM UserSync service. It is used to
 * re-sync users and to ignore sync errors.
 */

public class SyncService {

    /**
     * VERSIONSTRING
     */
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/replication/imp/usersync/SyncService.java#2 $ from $DateTime: 2004/03/26 16:25:58 $ ($Change: 15163 $)"; //$NON-NLS-1$
    
    /**
     * The name for the column DATE
     */    
    public static final String DATE = "date"; //$NON-NLS-1$

    /**
     * The name for the column DISPLAYNAME 
     */
    public static final String DISPLAYNAME = "displayname"; //$NON-NLS-1$
	
    /**
     * The name for the column ADAPTERID 
     */
    public static final String ADAPTERID= "adapterid"; //$NON-NLS-1$

    /**
     * Holds the "create" operation string.
     */	
    public static final String CREATE = "CREATE"; //$NON-NLS-1$
	
    /**
     * Holds the "update" operation string.
     */
    public static final String UPDATE = "UPDATE"; //$NON-NLS-1$
    
    /*
     * Holds the "delete" operation string.
     */
    public static final String DELETE = "DELETE"; //$NON-NLS-1$
	
    /**
     * Hold the int of the operation is succeeded. 
     */
    public static final int SYNC_SUCCESSFUL = 0;
    
    /**
     * Hold the int of the operation encounters error.
     */
    public static final int SYNC_FAILED = -1;
	    
    /**
     * Returned if no sync user is found for the given index.
     */
    public static final int USER_NOT_FOUND = 1;
    
    /**
     * Hold the int if classload failed.
     */
    public static final int CLASSLOAD_FAILED = 2;
    
    /**
     * Hold the int if user has no adapterid associated.
     */
    public static final int USER_HAS_NOADAPTERID_ASSOCIATED = 3;
    
    /**
     * Returns if user no longer exist.
     */
    public static final int USER_NOLONGER_EXIST_IN_UM = 11;
	
    /**
     * Returns if user account no longer exist in UM.
     */
    public static final int USERACCOUNT_NOLONGER_EXIST_IN_UM = 12;
    /**
     * Returns if sync resend failed on delete operation.
     */
    public static final int RESEND_ALTERNATE_ON_DELETE = 21;    
    
    /**
     * Returns if funciton not supported.
     */
    public static final int NOT_SUPPORTED_OPERATION = 31;    
    
    
    /**
     * The usual trace object.
     */
    private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);  
	
    /**
     * Holds the allowable operations.
     */	
    private static List _operations;
    
    /**
     * Holds the names of valid operations as an ArrayList. Use only for lookups, never for adding entries.
     */
    static {
        // The list never changes after this point; it is used only for membership checks on
        // operation names.
        ArrayList legalOpts = new ArrayList(3);
        legalOpts.add(CREATE);
        legalOpts.add(UPDATE);
        legalOpts.add(DELETE);
        _operations = legalOpts;
    }	

    /**
     * Holds the configured secondary storage adapters.
     */		
    private static ArrayList _alladapters = Utils.getSecondaryStorages();      


    /**
     * Return information on failed users in order to do re-sync and ignore-error.
     * @return SyncUser[]
     * @see com.sap.security.core.persistence.replication.imp.usersync.SyncUser
     */
    public static SyncUser[] getFailedUsers() {
        // A read failure returns null, not an empty array, so callers must handle null.
        try {
            return SyncUserDB.getFailedUsers();
        } catch (UMException ex) {
            return null;
        }		            
    }

    /**
     * Get a SyncUser object that related to this index
     * @param index
     * @return SyncUser
     * @see com.sap.security.core.persistence.replication.imp.usersync.SyncUser
     */
    public static SyncUser getSyncUser(String index) {
        try {
            return SyncUserDB.getSyncUser(index);
        } catch (UMException ex) {
            return null;
        }           
    }

    /**
     * Ignore errors of the re-sync of this user.
     * @param index
     * @return int
     */
    public static int igoreErrors(String index) {
        // Marks the record as successful, which drops it from the failed users without resending
        // anything.
        try {
            SyncUserDB.setSuccess(index);
            return SYNC_SUCCESSFUL;
        } catch (UMException ex) {
            trace.warningT("ignoreErrors", ex.getMessage(), ex); //$NON-NLS-1$
            return SYNC_FAILED;
        }    
    }


    /**
     * Resend the user synchronization. (Return a integer to indicate if the sync is succeeded.)
     *
     * @param  index	the synctable key  	 
     * @param  alternate	whether to resend the alternate operation
     * 
     * @see    SyncUser
     * @return int
     */
    public static int resend(String index, boolean alternate) {
        String methodName = "resendAlternate(String index)"; //$NON-NLS-1$
        SyncUser user = null;

        try {
             user = SyncUserDB.getSyncUser(index);
        } catch (UMException ex) {         
               trace.warningT("resend", "failed to read from synctable");  //$NON-NLS-1$ //$NON-NLS-2$
                return USER_NOT_FOUND;
        }
        if (user == null) {
            trace.warningT(methodName, "Invalid index, no failed user found for this index", new String[]{index}); //$NON-NLS-1$
            return USER_NOT_FOUND;
        }    
        // Resending the alternate operation swaps CREATE and UPDATE, because a failed create may
        // mean the user already exists, and a failed update may mean the user is missing. A DELETE
        // has no alternate.
        if (alternate) {  //resend the alternate operation
            String operation = user.getOperation();
            if (CREATE.equalsIgnoreCase(operation)) {
                user.setOperation(UPDATE);
            } else if (UPDATE.equalsIgnoreCase(operation)) {
                user.setOperation(CREATE);
            } else if (DELETE.equalsIgnoreCase(operation)) {
                trace.warningT(methodName, "resendAlternate() can not be called on failed delete operation"); //$NON-NLS-1$
                return RESEND_ALTERNATE_ON_DELETE;
            } else {
                return NOT_SUPPORTED_OPERATION;
            }
        }

            
        
        ISecondaryStorage up = null;
        String adapterClass;

        int size = _alladapters.size();

        // The stored adapter class name is trimmed and then compared without regard to case
        // against the class names of the configured adapter instances.
        adapterClass = user.getAdapterClass().trim();

        for (int i = 0; i < size; i++) {
            if (((ISecondaryStorage) (_alladapters.get(i))).getClass().getName().equalsIgnoreCase(adapterClass)) {
                up = (ISecondaryStorage)_alladapters.get(i);
                break;
            }
        } 
        if (null == up) {
            trace.errorT("resend", "resend failed, class can't be loaded"); //$NON-NLS-1$ //$NON-NLS-2$
            return CLASSLOAD_FAILED;
        }

        String adapterId =  user.getAdapterId();
        if (null == adapterId) {
            trace.errorT("resend", "resend failed, adapterid is not attached to the user"); //$NON-NLS-1$ //$NON-NLS-2$
            return USER_HAS_NOADAPTERID_ASSOCIATED;
        }

        IUser[] users = new IUser[1];

        IUserAccount ua = null;
        try {
            ua = UMFactory.getUserAccountFactory().getUserAccountByLogonId(user.getUid());
        } catch (UMException ex) {
            trace.errorT("resend", ex.getMessage(), ex); //$NON-NLS-1$
            return USERACCOUNT_NOLONGER_EXIST_IN_UM;
        }
        if (null == ua) {
            trace.errorT("resend", "resend failed, no user account found for this logon id"); //$NON-NLS-1$ //$NON-NLS-2$
            return USERACCOUNT_NOLONGER_EXIST_IN_UM;
        }
        try {
            // An account exists for the logon id at this point.
            users[0] = ua.getAssignedUser();
        } catch (UMException ex){
            trace.errorT("resend", ex.getMessage(), ex); //$NON-NLS-1$            
            return USER_NOLONGER_EXIST_IN_UM;
        }

        // This changes the id of the shared configured adapter instance itself, not of a copy.
        // The configured id is restored once this resend is finished.
        String configuredId = up.getId();
        up.setId(adapterId);

        ArrayList adapter = new ArrayList(1);
        adapter.add(up);

        try {
            sync(users, user.getOperation(), adapter);
        } catch(UMException ex) {
            trace.errorT("resend", ex.getMessage(), ex); //$NON-NLS-1$
            return SYNC_FAILED;
        } finally {
            up.setId(configuredId);
        }
        return SYNC_SUCCESSFUL;
    }


    /**
     * This method synchronizes all IUser from first argument using the 
     * given operation that takes place at the given adapters classes(class names in a list)
     * @param users
     * @param mode
     * @param adapters
     * @throws UMException
     * @see ISecondaryStorage
     */
    public static void syncUsers(IUser[] users, String mode, ArrayList adapters) throws UMException {
        if ( !(null != adapters && !adapters.isEmpty()) ) {
            trace.warningT("syncUsers", "no adapter defined, go back to caller"); //$NON-NLS-1$ //$NON-NLS-2$
            throw new UMException("UserSyncHandler, no snyc takes place, no adapter defined"); //$NON-NLS-1$
        }
                    
        if (null == users) {
            trace.warningT("syncUsers", "no sync takes place, user is null"); //$NON-NLS-1$ //$NON-NLS-2$
            throw new UMException("UserSyncHandler, no snyc takes place, no user past"); //$NON-NLS-1$
        }
                
        // Mode matching here is case sensitive against the three operation names, while sync
        // compares them ignoring case.
        if ( !(null != mode && _operations.contains(mode)) ) {
            trace.warningT("syncUsers", "no sync takes place, adapters is null"); //$NON-NLS-1$ //$NON-NLS-2$
            throw new UMException("UserSyncHandler, no snyc takes place, no mode specified"); //$NON-NLS-1$
        }        

 
        sync(users, mode, adapters);
    }
    
    /**
     * This method synchronizes all users of the given trading partner using the 
     * given operation that takes place at the given adapters classes(class names in a list)
     * @param tpid
     * @param mode
     * @param adapters
     * @throws UMException
     * @see ISecondaryStorage
     */ 
    public static void syncCompanyUsers(String tpid, String mode, ArrayList adapters) throws UMException{
        if (null == tpid) {
            trace.warningT("syncCompanyUsers", "no sync takes place, user is null"); //$NON-NLS-1$ //$NON-NLS-2$
            throw new UMException("UserSyncHandler, no snyc takes place, no trading partner specified"); //$NON-NLS-1$
        }
            
        if ( !(null != adapters && !adapters.isEmpty()) ) {
            trace.warningT("syncCompanyUsers", "no adapter defined, go back to caller"); //$NON-NLS-1$ //$NON-NLS-2$
            throw new UMException("UserSyncHandler, no snyc takes place, no adapter defined"); //$NON-NLS-1$
        }
            
        if ( !(null != mode && _operations.contains(mode)) ) {
            trace.warningT("syncCompanyUsers", "no sync takes place, adapters is null"); //$NON-NLS-1$ //$NON-NLS-2$
            throw new UMException("UserSyncHandler, no snyc takes place, no mode specified"); //$NON-NLS-1$
        }
             
          
        IUserFactory uf = UMFactory.getUserFactory();
        IUserSearchFilter filter = uf.getUserSearchFilter();
        filter.setCompany(tpid, 0, false);
            
        ISearchResult sres = uf.searchUsers(filter);
        int size = sres.size();
        if (size <= 0) {
            trace.warningT("SyncService", "no sync takes place, no user belong to the specified tp", new String[]{tpid}); //$NON-NLS-1$ //$NON-NLS-2$
            throw new UMException("UserSyncHandler, no snyc takes place, no user past"); //$NON-NLS-1$
        }
            
        IUser[] users = new IUser[size];
        // The array is sized from size(). If the iterator yields more ids than size() reported,
        // this overflows the array; if it yields fewer, trailing entries stay null.
        int i = 0;
        while (sres.hasNext()){
            users[i++] = uf.getUser((String)sres.next());
        } 
        sync(users, mode, adapters);
    }
     
    /**
     * This method synchronizes all users using the 
     * given operation that takes place at the given adapters classes(class names in a list)
     * @param mode
     * @param adapters
     * @throws UMException
     * @see ISecondaryStorage
     */
    public static void syncAllUsers(String mode, ArrayList adapters) throws UMException {
        if ( !(null != adapters && !adapters.isEmpty()) ) {
            trace.warningT("syncAllUsers", "no adapter defined, go back to caller"); //$NON-NLS-1$ //$NON-NLS-2$
            throw new UMException("UserSyncHandler, no snyc takes place, no adapter defined"); //$NON-NLS-1$
        }
           
           
           
        if ( !(null != mode && _operations.contains(mode)) ) {
            trace.warningT("syncAllUsers", "no sync takes place, adapters is null"); //$NON-NLS-1$ //$NON-NLS-2$
            throw new UMException("UserSyncHandler, no snyc takes place, no mode specified"); //$NON-NLS-1$
        }
             
        IUserFactory uf = UMFactory.getUserFactory();
        ISearchResult sr = uf.getUniqueIDs();
        int size = sr.size();
        IUser[] users = new IUser[size];
        int i = 0;
        while (sr.hasNext()){
            users[i++] = uf.getUser((String)sr.next());
        }       

        sync(users, mode, adapters);
    }

    /**
     * Returns if the User Sync service is enabled.
     * @return boolean
     */
    public static boolean isServiceEnabled() {
        if (null == _alladapters || _alladapters.isEmpty()) {
            trace.warningT("isServiceEnabled", "no adapters defined"); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        } else {
            trace.debugT("isServiceEnabled", "adapters defined"); //$NON-NLS-1$
            return true;
        }
    }


    /**
     * This method synchronizes all IUser from first argument using the 
     * given operation that takes place at all configured adapters
     * @param users
     * @param operation
     * @throws UMException
     * @see ISecondaryStorage
     */
    protected static void autoSyncUsers(IUser[] users, String operation) throws UMException {
        // Unlike the public sync methods, automatic sync returns quietly on bad input instead of
        // throwing.
        if (_alladapters.isEmpty()) {
            trace.infoT("static", "no adapter defined, go back to caller"); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
                
        if (null == users) {
            trace.warningT("SyncService", "no sync takes place, user is null"); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
            
        if ( !(null != operation && _operations.contains(operation)) ) {
            trace.warningT("UserSyncHanlder", "no sync takes place, adapters is null"); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
                    
        IUser user;
        ISecondaryStorage secondary;
        // One single-element array is reused for every user and adapter, so each adapter call and
        // each saved record covers exactly one user and a failure is recorded for that user alone.
        IUser[] tobeSyncedUsers = new IUser[1];
        String tobeSyncedOperation = null;
        
        Throwable th = null;
        PersistenceResult[] pr = null;

            
        int size = _alladapters.size();            
        for(int i=0; i<size; i++) {
            secondary = (ISecondaryStorage) (_alladapters.get(i));
            for(int j=0; j<users.length; j++) {
                pr = null;
                th = null;
                user = users[j];
                // The requested operation is only a hint. The real operation depends on the stored
                // status and the adapter's scope, so a CREATE request can turn into DELETE, and
                // null means this user is skipped for this adapter.
                tobeSyncedOperation = getToBeSyncedOperation(user, operation, secondary);
                if ( null != tobeSyncedOperation ) {
                    tobeSyncedUsers[0] = user;
                        
                    try {
                        if (UPDATE.equalsIgnoreCase(tobeSyncedOperation)) {
                            pr = secondary.updateUsers(tobeSyncedUsers);
                        } else if (CREATE.equalsIgnoreCase(tobeSyncedOperation)) {
                            pr = secondary.createUsers(tobeSyncedUsers);
                        } else {
                            IUserAccount[] ua = user.getUserAccounts();     
                            String logonid = user.getUniqueName(); 
                            if (ua.length > 0) {
                                logonid = ua[0].getLogonUid();    
                            }
                            // The delete call takes pairs of identifiers: the first account's
                            // logon id, or the unique name when the user has no account, followed
                            // by the R3 id.
                            pr = secondary.deleteUsers(new String[] {logonid, Utils.getR3ID(user)});
                        }
                    } catch (UMException ex) {
                        String msg = ex.getMessage()==null?"sync failed":ex.getMessage(); //$NON-NLS-1$
                        trace.errorT("autoSync", msg, ex); //$NON-NLS-1$
                        th = ex;
                    }                       
                    if (null != th) {
                        saveSyncUsers(tobeSyncedUsers, tobeSyncedOperation, secondary, th);
                    } else {
                        saveSyncUser(tobeSyncedUsers, pr, secondary, tobeSyncedOperation);
                    }
                }
            }
        }       
    }

    /**
     * Deletes the given users at every adapter they have been synced to and records the result.
     * @param uniqueNames
     */
    protected static void syncDeletedUsers(String[] uniqueNames) {
            
        if (null == uniqueNames) {
            trace.infoT("static", "no unqiueIds passed, go back to caller"); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
            
        ISecondaryStorage secondary = null;
        int size = uniqueNames.length;            
        PersistenceResult[] pr = null;
            
        String[] uniqueName = new String[2];
        String uName = null;
        String adapterid = null;
        String adapterclass = null;
        int status = SYNC_FAILED;
        SyncUser syncUser = null;
                
        for(int i=0; i<size; i++){
            uName = uniqueNames[i];
            uniqueName[0] = uName;
            Iterator ita = _alladapters.iterator();
            while(ita.hasNext()){
                secondary = (ISecondaryStorage) ita.next();
                    
                // A user with no sync record for this adapter was never sent there, so no delete
                // is issued.
                syncUser = SyncUserDB.getSyncUser(uName, secondary);
    
                adapterid = secondary.getId();
                adapterclass = secondary.getClass().getName();
                if (null == syncUser) {
                    trace.infoT("syncDeletedUsers", "not to delete user on that adapter since it has never been synced to that system", new String[]{uName, adapterclass, adapterid}); //$NON-NLS-1$

                    continue;
                }
                status = SyncUserDB.getSyncUserStatus(syncUser);
                // 2: the user has already been deleted from that adapter
                if (status == 2) {
                    trace.infoT("syncDeletedUsers", "not to delete user on that adapter since it has been deleted from that system", new String[]{uName, adapterclass, adapterid}); //$NON-NLS-1$
                    continue;
                }

                Throwable th = null;

                // The second entry of the delete pair is the sync table index of this user's
                // record, not an R3 id computed from the user.
                uniqueName[1] = syncUser.getIndex();
                try {
                    pr = secondary.deleteUsers(uniqueName);
                } catch (Throwable te) {
                    trace.warningT("start", "storing failed operations in failed user db", te); //$NON-NLS-1$ //$NON-NLS-2$
                    th = te;
                }
    
                // A delete that returns normally can still carry a per-user exception in its first
                // result. That exception is stored as the failure.
                if (null == th && null != pr && null != pr[0]) {
                    th = (pr[0]).getException();
                }
    
                try {
                    saveSyncUser(uniqueName[1], uName, DELETE, secondary, th);
                } catch (Throwable te) {
                    trace.warningT("saveSyncUser", "storing failed operations in failed user db", te); //$NON-NLS-1$ //$NON-NLS-2$            
                }
            }
        }
    }


    private static void sync(IUser[] users, String operation, ArrayList adapters) throws UMException {
        if (users == null)
            return;
        Iterator ita = adapters.iterator();
        // adapters given as class names are loaded first
        if(!(adapters.get(0) instanceof ISecondaryStorage))
            ita = Utils.loadPersistenceAdapters(adapters).iterator();

		
        ISecondaryStorage secondary;
        PersistenceResult[] pr;
        while (ita.hasNext()) {
            secondary = (ISecondaryStorage)(ita.next());            
            pr = null;
            boolean isSyncUserSaved = false;
			
            try {
                if (CREATE.equalsIgnoreCase(operation)) {
                    pr = secondary.createUsers(users);         
                } else if (UPDATE.equalsIgnoreCase(operation)) {
                    pr = secondary.updateUsers(users);
                } else if (DELETE.equalsIgnoreCase(operation)) {
                    int size = users.length;
                    // The delete argument holds two entries per user, giving logon id and R3 id
                    // pairs. For example, 3 users give an array of 6 entries.
                    String[] uniquenames = new String[size*2];
                    IUser user;
                    IUserAccount[] ua = new IUserAccount[1];
                    int i = 0;
                    int j = 0;
                    while (i<size ) {
                        user = users[i];
                        ua = user.getUserAccounts();
						
                        uniquenames[j] = user.getUniqueName();
                        // The logon id of the first account replaces the unique name. The unique
                        // name is kept only for users without any account.
                        if (ua.length > 0) {
                            uniquenames[j] = ua[0].getLogonUid();
                        }
                        j++;
                        uniquenames[j] = Utils.getR3ID(user);
                        i++;
                        j++;
                    }
                    pr = secondary.deleteUsers(uniquenames);
                }
            } catch (Throwable te) {
                trace.warningT("sync", "storing failed operations in failed user db", te); //$NON-NLS-1$ //$NON-NLS-2$
                saveSyncUsers(users, operation, secondary, te);
                isSyncUserSaved = true;
            }

            if (!isSyncUserSaved) {
                saveSyncUser(users, pr, secondary, operation);
            }
        }
    }
	

    private static void saveSyncUsers(IUser[] users, String mode, ISecondaryStorage observer, Throwable e) {
        
        IUser user = null;
        for(int i=0; i<users.length; i++){
            user = users[i];
            saveSyncUser(Utils.getR3ID(user), Utils.getLogonId(user), mode, observer, e);
        }
    }

    private static void saveSyncUser(IUser[] users, PersistenceResult[] pr, ISecondaryStorage observer, String mode) {
        
        Throwable th =null;
        IUser user = null;
        for(int j=0; j<users.length; j++){
            user = users[j];
            trace.debugT("saveSyncUser", user.getUniqueName() + " is being saved in SyncUser db"); //$NON-NLS-1$ //$NON-NLS-2$
            // A missing result array or a null entry for a user counts as success. The exception
            // of a user with an empty result is still inherited from the previous user in the
            // loop, because th is not reset.
            if(pr != null && pr[j] != null) {
                th = (pr[j]).getException();
            }
            saveSyncUser(Utils.getR3ID(user), Utils.getLogonId(user), mode, observer, th);
        }
    }

    private static void saveSyncUser(String r3id, String useruniquename, String operation, ISecondaryStorage observer, Throwable e) {
        
        String details = null;
        String message = null;
        if( e != null) {
            if( e instanceof PersistenceException ) {
                details =((PersistenceException) e).getDetails();
            }
            message = e.getMessage();
        }
        SyncUser syncuser = new SyncUser (r3id, useruniquename, 
                                          operation, 
                                          observer.getClass().getName(),
                                          observer.getId(), 
                                          message, 
                                          details);
        try {
            // operations other than create update the existing record
            if (!CREATE.equalsIgnoreCase(operation)) {
                SyncUserDB.updateSyncUser(syncuser);    
            } else {
                SyncUserDB.saveSyncUser(syncuser);
            }
        } catch (Exception ex) {
            trace.errorT("saveFailedUser", ex.getMessage(), ex); //$NON-NLS-1$
        }
    }


    private static String getToBeSyncedOperation(IUser user, String operation,  ISecondaryStorage adapter) {
        String toBeSyncedOperation = null;
        int status = SyncUserDB.getSyncUserStatus(user.getUniqueName(), adapter.getClass().getName(), adapter.getId());
        
        boolean withinScope = checkScope (user, adapter);
        
        // Status values as this switch uses them: -1 and 2 (never synced, or deleted from the
        // adapter) lead to CREATE when the user is in scope; 0 and 1 (present on the adapter) lead
        // to UPDATE only when the requested operation is UPDATE, or to DELETE when the user has
        // left the scope. Any other status skips the user.
        switch ( status ) {
            case -1:
            case 2:
                if (withinScope) {
                    toBeSyncedOperation = CREATE;
                }
                break;
            case 0:
            case 1:
                if (withinScope) {
                    if (UPDATE.equalsIgnoreCase(operation)) {
                        toBeSyncedOperation = UPDATE;
                    }
                } else {
                    toBeSyncedOperation = DELETE;
                }
                break;
            default:
                toBeSyncedOperation = null;
                break;
        }
        return toBeSyncedOperation;
    }
     
    private static boolean tpScope(TradingPartnerInterface company, String [] scope) {
        boolean retval = false;
        IServiceRepository _sp = InternalUMFactory.getServiceRepository();
        for (int i=0;i<scope.length;i++) {
            IScopeDefinition _isd = _sp.getScopeDefinitionByName(scope[i]);
            if (_isd!=null) { 
                // The user is in scope if the partner belongs to any of the named scopes. Scope
                // names with no definition are ignored.
                retval = retval || _sp.belongsToScope(company,_isd);
            }
        }
        return retval;
    }
     
     private static boolean checkScope(IUser user, ISecondaryStorage adapter) {
         
         //XXX:performance. Can this be cached ? Since we call getscope on the adapter for each user now

         String[] scope = adapter.getScope();
         String[] companies = adapter.getCompanies(); 
         Boolean retval1 = null;
         Boolean retval2 = null;
         String compid = user.getCompany();
         TradingPartnerInterface tp = null;
         
         
         if (scope == null) {
             if (companies == null) {
                 return true;
             }
             if (compid == null) {
                 retval2 = Boolean.FALSE;                 
             } else {
                 // tp is always null at this point, so the lookup always runs. If the company is
                 // not found, the user is treated as not matching any listed company.
                 if (tp == null) {
                     tp = getCompany(compid);
                     if (tp == null) {
                         trace.errorT("checkScope", "Could not retrieve TP object from TPD API. Company id=" + compid); //$NON-NLS-1$ //$NON-NLS-2$
                         return false;
                     }
                     boolean bVal = false;
                     for (int c=0;c<companies.length;c++) {
                         bVal = bVal || (tp.getDisplayName().equalsIgnoreCase(companies[c]));
                     }
                     retval2 = new Boolean(bVal);
                 }
             }  
         } else {
             if (compid==null) {
                 // A user without a company is still checked against the scopes, with a null
                 // partner.
                 retval1 = new Boolean(tpScope(null, scope));
             } else {
                 tp = getCompany(compid);
                 //No TP means no scope attached to it.
                 if (tp==null) {
                    trace.errorT("checkScope", "Could not retrieve TP object from TPD API. Company id=" + compid); //$NON-NLS-1$ //$NON-NLS-2$
                    return false;
                 }
                 retval1 = new Boolean(tpScope(tp,scope));
             }
 
         }
         // When only a company list applies, that check decides. When only scopes apply, the scope
         // check decides. Both are combined with AND when both were computed.
         if (retval1 == null) {
             if (retval2==null) {
                 return false;
             } else {
                return retval2.booleanValue();
             }
             
         } else {
             if (retval2==null) {
                return retval1.booleanValue();
             } else {
                return retval1.booleanValue() && retval2.booleanValue();
             }
             
         }
    }

    private static TradingPartnerInterface getCompany(String companyid) {
        TradingPartnerInterface retCompany = null;

        try {                    
            trace.debugT("getCompany", "Fetching company..." + companyid); //$NON-NLS-1$ //$NON-NLS-2$
            TradingPartnerDirectoryInterface tpd = TradingPartnerDirectoryCommon
                                                   .getTPD();
            PartnerID mpid = PartnerID.instantiatePartnerID(companyid);
 
            retCompany = tpd.getPartner(mpid);
        }//end try
        catch (TpdException exp) {
            trace.errorT("getCompany", exp); //$NON-NLS-1$
            // Every failure of the partner directory becomes an unchecked exception, so callers
            // such as autoSyncUsers do not catch it through UMException.
            throw new UMRuntimeException(exp);
        }
        catch (Throwable exp) {
            trace.errorT("getCompany", "Please check the connection to the TPD DB. Message:", exp); //$NON-NLS-1$ //$NON-NLS-2$
            throw new UMRuntimeException(exp);
        }
        return retCompany;
    }	
}
