package com.sap.security.core.acl.imp.wcm.jdbc;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclLoadClassException;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;

import java.util.HashMap;

/**
 *	Manages <CODE>JDBCDatabaseConnectionUncached</CODE> instances.
 */
public final class JDBCDatabaseConnectionManager {
	/**
	 *	Version string.
	 */
	public static final String VERSIONSTRING =
		"$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/acl/imp/wcm/jdbc/JDBCDatabaseConnectionManager.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";
	/**
	 *	Trace.
	 */
	private static final IUMTrace trace =
		InternalUMFactory.getTrace(VERSIONSTRING);
	
	/**
	 *	Connections.
	 */
	private static HashMap m_connections = new HashMap();

	/**
	 * 	Reads out a <CODE>JDBCDatabaseConnectionUncached</CODE> instance for
	 *	the specific db connection configuration. If the
	 * 	requested one already exists, it is returned, otherwise
	 * 	a new one is instantiated and returned.
	 *
	 *	@param	applicationID		Application id.
	 *	@param	managerID			Database-Manager-ID.
	 *	@param	poolID				Pool-ID.
	 * 	@param	permissionCache		Cache for permissions.
	 * 	@return	The requested connection.
	 * 	@exception AclLoadClassException
	 *		If the connection can't be created.
	 * 	@exception AclPersistenceException
	 *		If an unexpected exception occurs.
	 */
	public static synchronized JDBCDatabaseConnectionUncached getDatabaseConnection(
		String applicationID,
		String managerID,
		String poolID,
		ICache permissionCache)
			throws AclLoadClassException, AclPersistenceException {
		final String mn = "constructor";
		
		// Null parts are rejected before the key is built. Otherwise StringBuffer would append the
		// text "null" and different inputs could share a key.
		if(	(applicationID == null) ||
			(managerID == null) ||
			(poolID == null)) {
			IllegalArgumentException iae =
				new IllegalArgumentException();
			trace.infoT(mn, iae);
			
			throw iae;
		}
		
		if (trace.bePath()) {
			trace.entering(
				mn,
				new Object[]{
					applicationID, managerID, poolID, permissionCache});
		}
		
		// The method is synchronized, so the lookup and put below are atomic and only one
		// connection per key is ever created. The permission cache is not part of the key, so a
		// later call with another cache receives the connection built with the first one.
		JDBCDatabaseConnectionUncached connection =
			null;
		
		String key = getConnectionKey(
			applicationID,
			managerID,
			poolID);
		
		connection = (JDBCDatabaseConnectionUncached) m_connections.get(key);
		if(connection != null) {
			if(trace.beDebug()) {
				trace.debugT(mn, "Returning already created connection");
			}
			
			return connection;
		}
		
		connection = new JDBCDatabaseConnectionUncached(
			applicationID,
			managerID,
			poolID,
			permissionCache);
		
		m_connections.put(key, connection);
		
		if(trace.beDebug()) {
			trace.debugT(mn, "Returning created connection");
		}
		
		if (trace.bePath()) {
			trace.exiting(mn);
		}

		return connection;
	}

	private static String getConnectionKey(String applicationID,
                                           String managerID,
                                           String poolID) {
		final String mn =
			"getConnectionKey(String applicationID, String managerID, String poolID)";
		// The key is built as applicationID~managerID~poolID; for example "app", "mgr", "pool"
		// give "app~mgr~pool". IDs that contain "~" can produce the same key from different
		// inputs.
		final String SEPARATOR = "~";
		StringBuffer key = new StringBuffer();
		key.append(applicationID);
		key.append(SEPARATOR);
		key.append(managerID);
		key.append(SEPARATOR);
		key.append(poolID);
		
		if(trace.beDebug()) {
			trace.debugT(mn, "Returning connection key");
		}

		return key.toString();
	}
}
