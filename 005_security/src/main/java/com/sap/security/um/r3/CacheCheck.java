package com.sap.security.um.r3;

import com.sap.security.core.ticket.imp.SimpleTicket;
import com.sap.security.api.ticket.TicketException;
import com.sap.security.toolkit.ds.MostRecentlyUsedCache;
import com.sap.security.um.SSOUser;
import com.sap.security.usermanagement.IUser;
import com.sap.security.usermanagement.UMException;
import com.sap.security.usermanagement.UMNestedException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.util.Map;

/**
 * The Cache check class provides the cache check validations for individual requests.
 * 
 * 
 */
public class CacheCheck {
	private MostRecentlyUsedCache	m_cache;
	private String					m_cacheID;
	private	int						m_tolerance;
	
	private static final Location m_location = Location.getLocation(CacheCheck.ownClass == null ? (CacheCheck.ownClass = classForName("com.sap.security.um.r3.CacheCheck")) : CacheCheck.ownClass);

	private static final Category m_category = Category.getCategory("/Security/Authentication");

	static Class ownClass;
	
	/**
	 * Creates a new <code>CacheCheck</code> object.
	 *
	 * 
	 * @param    cache     a <code>MostRecentlyUsedCache</code> value
	 * @param    cacheID   a <code>String</code> value
	 * @param    tolerance an <code>int</code> value
	 */
	public CacheCheck(MostRecentlyUsedCache cache, String cacheID, int tolerance) {
		m_cacheID = cacheID;
		m_cache = cache;
		m_tolerance = tolerance;
	}

	/**
	 * Check if the specified certificate string is found in the cache and still valid.
	 *
	 * 
	 * @param    certString a <code>String</code> value
	 * @return   a <code>CacheCheckResult</code> value
	 * @exception UMException if an error occurs
	 */
	public CacheCheckResult checkCertKey(String certString) throws UMException {
        
		String method = "checkCertKey(java.lang.String)";
		m_location.entering(method);
        
		SimpleTicket ticket = null;
		String ticketString = null;
		// Key combines this cache's ID with the certificate string.
		String certKey = Util.getCacheKey(m_cacheID + certString);
		IUser user = (IUser)m_cache.get(certKey);

		CacheCheckResult result;
		// Only an SSOUser's credentials are read for a logon ticket. A cache miss, any other user
		// type or a missing ticket ends in the empty result below.
		if (user != null && user instanceof SSOUser) {
            Map credentials = ((SSOUser)user).getCredentials();
            ticketString = 
                    (String)credentials.get("com.sap.security.SAPLogonTicket");
			if(ticketString != null) {
				try {
					ticket = new SimpleTicket();
					ticket.setEnforceVerify(false);
					ticket.setTicket(ticketString);
				} catch (TicketException te) {
					throw new UMNestedException(te, "Cache check failed");
				}
				// An expired ticket is evicted, so the next call misses the cache. The caller gets
				// CacheCheckFailedException rather than an empty result.
				if (ticket.isValid(m_tolerance)) {
					// The ticket goes through replaceSpecialChar only on this path, not in
					// checkTicketKey.
					ticketString = Util.replaceSpecialChar(ticketString);
					result = new CacheCheckResult(user, ticketString);
					m_location.exiting(method);
					return result;
				} else {
					m_cache.invalidate(certKey);
					throw new CacheCheckFailedException("SAP Logon Ticket is expired");
				}
			}
		}
        
		// Nothing usable was cached, so the result has a null user and an empty ticket.
		result = new CacheCheckResult(null, "");
		m_location.exiting(method);
		return result;
	}


	/**
	 * Check if the specified ticket string is found in the cache and still valid.
	 *
	 * 
	 * @param    ticketString a <code>String</code> value
	 * @return   a <code>CacheCheckResult</code> value
	 * @exception UMException if an error occurs
	 */
	public CacheCheckResult checkTicketKey(String ticketString) throws UMException {
		String method = "checkTicketKey(java.lang.String)";
		m_location.entering(method);

		SimpleTicket ticket = null;
		// The ticket is parsed from the argument, not from the cache, so it is checked even on a
		// cache miss. The result may then carry a null user.
		String ticketKey = Util.getCacheKey(m_cacheID + ticketString);
        IUser user = (IUser)m_cache.get(ticketKey);
		try {
			ticket = new SimpleTicket();
			ticket.setEnforceVerify(false);
			ticket.setTicket(ticketString);
		} catch (TicketException te) {
			throw new UMNestedException(te, "Cache check failed.");
		}
		if (!ticket.isValid(m_tolerance)) {
			m_cache.invalidate(ticketKey);
			throw new CacheCheckFailedException("SAP Logon Ticket is expired.");
		}
        
		CacheCheckResult result = new CacheCheckResult(user, ticketString);
		m_location.exiting(method);
		return result;
	}
    
    static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
