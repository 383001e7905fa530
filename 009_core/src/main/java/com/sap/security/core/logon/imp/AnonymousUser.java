/*
 * Tracks which configured logon IDs act as anonymous (guest) users and resolves them to user
 * objects, keeping one instance per client in a static map. getInstance creates the current
 * client's instance empty. Each public query calls initialize first, which does nothing until
 * enableGuestUserAccess has set the static flag, and after that loads the comma-separated guest
 * list once. The loaded sets of upper-cased logon IDs, user unique IDs and first-account unique
 * IDs back every lookup and the cache invalidation. Until access is enabled the sets stay null, so
 * lookups answer false, null or a new collection.
 */
package com.sap.security.core.logon.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.logon.IAnonymousUserFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.util.IUMTrace;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class AnonymousUser implements IAnonymousUserFactory {

	public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/logon/imp/AnonymousUser.java#2 $ from $DateTime: 2012/12/11 16:37:43 $ ($Change: 26919 $)";

	private static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

	public static final String ANONYMOUS_USER = "anonymous";

	public static final String GUEST_USER_UNIQUEIDS               = "ume.login.guest_user.uniqueids";
	public static final String GUEST_USER_UNIQUEID                = "ume.login.guest_user.uniqueid";
	public static final String GUEST_USER_DEFAULTID               = "ume.login.guest_user.defaultid";
	public static final String GUEST_USER_PARAMETER_NAME          = "ume.login.guest_user.parameter_name";
	public static final String DEFAULT_GUEST_USER_LOGON_ID        = "Guest";
	
	/**
	 * Static, so one call to enableGuestUserAccess opens initialization for the instances of all
	 * clients; nothing here sets it back to false.
	 */
	private static boolean m_guestUserAccessEnabled       = false;

    /**
     * Keyed by the client string from InternalUMFactory and created on the first getInstance call.
     */
    private static Map instances = null;

	private boolean m_bGuestUserEnabled = false;
    private IPersistenceCollection m_hsGuestUserLogonIds;
    private IPersistenceCollection m_hsGuestUserUniqueIds;
    private IPersistenceCollection m_hsGuestAccountUniqueIds;
    private String m_sGuestUserDefaultId;
	
	private boolean mIsInitialized       = false;

    private AnonymousUser () throws UMException {
    }
    
    /**
     * Call this method to enable anonymous (guest) user logon.
     */
    public static void enableGuestUserAccess() {
    	m_guestUserAccessEnabled = true;
    }

	private void initialize() throws UMException {
    	
    	// Returning here leaves mIsInitialized false, so a call made after enableGuestUserAccess
    	// still loads the list.
    	if (!m_guestUserAccessEnabled) {
    		return;
    	}
    	
        if ( ! mIsInitialized ) {
        	m_bGuestUserEnabled = true;
    
        	m_hsGuestUserLogonIds = new PersistenceCollection();
        	m_hsGuestUserUniqueIds = new PersistenceCollection();
        	m_hsGuestAccountUniqueIds = new PersistenceCollection();
    
            String guestuserids                 = UMFactory.getProperties().get(GUEST_USER_UNIQUEIDS);
    
            if(guestuserids != null) {
                boolean isFirst = true;

                // Tokens are trimmed, so a value of "Guest, Kiosk" yields the logon IDs "Guest"
                // and "Kiosk".
                StringTokenizer st = new StringTokenizer(guestuserids,",");
                while (st.hasMoreTokens()) {
                    String nextGU = st.nextToken().trim();
                    IUser nextGUser = null;
                    try {
                    	nextGUser = UMFactory.getUserFactory().getUserByLogonID(nextGU);
                    } catch (UMException umex) {
                        trace.fatalT("initialize", "Cannot find anonymous user: " + nextGU, umex);
                        // Only a failed lookup of the first token aborts loading. With
                        // "Guest,Missing" only Guest is loaded, while "Missing,Guest" throws.
                        // Because mIsInitialized then stays false, the next query retries the
                        // whole load.
                        if (isFirst) {
                          throw new UMException(umex, "Cannot find first configured anonymous user: " + nextGU);
                        }
                    }
                    if (nextGUser != null) {
                    	// Stored upper-cased because both membership checks upper-case their
                    	// argument, which makes logon ID matching case-insensitive.
                    	m_hsGuestUserLogonIds.add(nextGU.toUpperCase());
                        m_hsGuestUserUniqueIds.add(((IPrincipal) nextGUser).getUniqueID());
    		            IUserAccount[] uaccs = nextGUser.getUserAccounts();
                        if (uaccs != null && uaccs.length > 0) {
                            // Only the first account of each guest user is recorded, so
                            // isAnonymousUserAccountUniqueId knows no other accounts.
                            m_hsGuestAccountUniqueIds.add(((IPrincipal) uaccs[0]).getUniqueID());
                        }
                        // The first token that resolves to a user becomes the default, even when
                        // an earlier token returned no user.
                        if (m_sGuestUserDefaultId == null) {
                        	m_sGuestUserDefaultId = nextGU;
                        }
                    }
                    isFirst= false;
                }
            }
            // Also set when the property is absent, so a missing list leaves empty sets and a null
            // default for good instead of retrying.
            mIsInitialized = true;
        }
	}

    /**
     * Synchronized on the class so two threads cannot create two instances for one client. The
     * instance loads nothing until its first query.
     */
    public synchronized static AnonymousUser getInstance() throws UMException {

		if ( instances == null ) {
			instances = new PersistenceMap(InternalUMFactory.getClientNumber());
		}

        String client = InternalUMFactory.getClient();
		AnonymousUser instance = (AnonymousUser)instances.get( client );
		if (instance == null) {
			instance = new AnonymousUser();
			instances.put(client, instance);
		}

		return instance;
    }

    /**
     * Tells only whether getInstance has run for the current client, not whether the guest list
     * has been loaded.
     */
    public synchronized static boolean isInitialized() throws UMException {

        if ( instances != null ) {
            String client = InternalUMFactory.getClient();
    		AnonymousUser instance = (AnonymousUser)instances.get( client );
            return (instance != null);
        }

        return false;
    }

	public String getDefaultUserId() throws UMException {
		initialize();
		return m_sGuestUserDefaultId;
	}

	public java.util.Collection getGuestUserLogonIds() throws UMException {
		initialize();
    	if (m_hsGuestUserLogonIds != null) {
    		return (java.util.Collection)m_hsGuestUserLogonIds.clone();
    	} else {
    		// Reached when access was never enabled and the sets are still null.
    		return new PersistenceCollection();
    	}
	}

	public java.util.Collection getGuestUserUniqueIds() throws UMException {
		initialize();
    	if (m_hsGuestUserUniqueIds != null) {
    		return (java.util.Collection)m_hsGuestUserUniqueIds.clone();
    	} else {
    		return new PersistenceCollection();
    	}
	}


	/**
	 * Looks up the default guest again on each call and tags it with the anonymous auth scheme as
	 * a transient attribute. A failed lookup or a missing default is traced and gives null rather
	 * than an exception.
	 */
	public IUser getAnonymousUser() throws UMException {
		initialize();
    	if (m_bGuestUserEnabled == true) {
    		if (m_sGuestUserDefaultId != null) {
				try {
					IUser user = UMFactory.getUserFactory().getUserByLogonID(m_sGuestUserDefaultId);
					if (user != null) {
						user.setTransientAttribute("com.sap.security.core.usermanagement", "j_authscheme", ANONYMOUS_USER );
						return user;
					} else {
						trace.errorT("getAnonymousUser", "The default anonymous (guest) user with logon id \"" + m_sGuestUserDefaultId + "\" was not found!");
					}
				} catch (UMException umex) {
                	trace.errorT("getAnonymousUser", "The default anonymous (guest) user with logon id \"" + m_sGuestUserDefaultId + "\" was not found!", umex);
				}
    		} else {
    			trace.warningT("getAnonymousUser", "The logon id for default anonymous (guest) user is not set in properties.");
    		}
    		return null;
    	} else {
    		return null;
    	}
	}

	public IUser getAnonymousUser(String logonID) throws UMException {
		initialize();
		IUser anonymousUser = null;
		if (m_bGuestUserEnabled == true) {
			// With a null ID or an ID not on the list, such as "admin", the result is the default
			// guest, not null.
			if(logonID != null &&
	           m_hsGuestUserLogonIds != null && m_hsGuestUserLogonIds.contains(logonID.toUpperCase())) {
	           	// Unlike the no-argument variant, a failed lookup of a listed ID propagates and no
	           	// transient attribute is set.
	           	anonymousUser = UMFactory.getUserFactory().getUserByLogonID(logonID);
			} else {
			    trace.warningT("getAnonymousUser", "User " + logonID + " is not in guest user list!");
			    anonymousUser = getAnonymousUser();
			}
		}
		
		return anonymousUser;
	}

	public void invalidateAnonymousUsersInCache() throws UMException {
		initialize();
    	if(m_hsGuestUserUniqueIds != null){

    		Iterator iter = m_hsGuestUserUniqueIds.iterator();
    		while(iter.hasNext()){
    			try {
					// A failure for one ID is traced at info level and the loop goes on with the
					// remaining IDs.
					UMFactory.getUserFactory().invalidateCacheEntry((String)iter.next());
				} catch (UMException e) {
					if(trace.beInfo()){
						trace.infoT("invalidateAnonymousUsersInCache", e);
					}
				}
    		}
    	}
	}

	public boolean isAnonymousUser(String logonID) {
		
		try {
			// Initialization errors are swallowed, so the answer comes from whatever was loaded
			// before the failure.
			initialize();
		} catch (UMException umex) {
			if (trace.beInfo()) {
				trace.infoT("isAnonymousUser", umex);
			}
		}
		
		if (m_bGuestUserEnabled == false) {
			//unless guest user access has been enabled, guestuser check is false
			return false;
		}

        if ( logonID == null ) {
            return false;
        }
        
        // Accepts either a logon ID, compared case-insensitively, or a user unique ID, which must
        // match exactly.
        if(m_hsGuestUserLogonIds != null && m_hsGuestUserLogonIds.contains(logonID.toUpperCase())) {
           	return true;
		} else if(m_hsGuestUserUniqueIds != null && m_hsGuestUserUniqueIds.contains(logonID) ) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isAnonymousUserUniqueId(String uniqueId) throws UMException {
		initialize();
    	if (m_hsGuestUserUniqueIds != null) {
    	  return m_hsGuestUserUniqueIds.contains(uniqueId);
    	}
    	return false;
	}

	/**
	 * Matches only the first account of each guest user, as recorded during initialization.
	 */
	public boolean isAnonymousUserAccountUniqueId(String uniqueId) throws UMException {
		initialize();
    	if (m_hsGuestAccountUniqueIds != null) {
    	  return m_hsGuestAccountUniqueIds.contains(uniqueId);
    	}
    	return false;
	}
}
