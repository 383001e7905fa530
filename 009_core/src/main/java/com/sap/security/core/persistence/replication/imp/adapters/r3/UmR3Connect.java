package com.sap.security.core.persistence.replication.imp.adapters.r3;

import com.sap.mw.jco.JCO;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.Properties;

/**
 * All the programs that need to connect R/3 should use this class to do connection.
 * one r3 system is identified by one name( really is the prefix for the connection alias
 * of jco clientpool), The r3 system identified by this name have only one connection pool.
 * one connection pool, their pool name is the concatenation of the r3 name and _aliasName.
 * each pool contains an array of connection, default is 10 conneciton in a pool.
 * Once your program needs a connection to a specific r3 system, call connectR3(r3name) 
 * to get a client connection from the pool.
 * When you finish your job that needs to communica with R3, you should call disconnectR3(..)
 * do return back the used client connection to the pool again.
 * please refer to JCO documents to find information on client connection pool.
 * @see com.sap.mw.jco.JCO.Client
 * @see com.sap.mw.jco.JCO.Pool
 * @see com.sap.mw.jco.JCO.PoolManager
 * @see com.sap.security.core.persistence.replication.imp.adapters.r3.UmR3Properties
 *
 */
public class UmR3Connect {
	public static final String VERSIONSTRING =
		"$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/replication/imp/adapters/r3/UmR3Connect.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";

	/**
	 * Stays null if the static initializer fails; getConnectionPool checks for this and refuses
	 * every connection with a UMException.
	 */
	private static JCO.PoolManager _poolMgr = null;
	/**
	 * Suffix appended to the r3 name to form the pool alias, e.g. "APO" becomes "APO_R3"; connect
	 * and disconnect must build the alias the same way.
	 */
	private static String _aliasName="_R3";
	private static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
	private static IUMParameters mysapprop;
	// Acquire the Pool Manager Instance
	static {
		try {
			_poolMgr = JCO.getClientPoolManager();
			mysapprop = UMFactory.getProperties();
		} catch (Throwable ex) {
			trace.errorT("UmR3Connect","Error connecting to R/3", ex);
		}
	}

	public static JCO.Client connectR3(String r3name) throws UMException {
		 String methodname = "connectR3";
		 trace.entering("connectR3");
		 JCO.Client client=null;
		 try {
			// Any exception from pool lookup or creation is wrapped, so callers only ever see
			// UMException.
			client=getConnectionPool(r3name);
		 } catch (Exception ex) {
			trace.errorT("connectR3","Error connecting to R/3");
			throw new UMException(ex);
		 }
		 trace.exiting("connectR3");
		 return client;
	}
	/**
	 * Returns the client to its pool; the r3name must be the one passed to connectR3 so the pool
	 * statistics are read from the right alias.
	 */
	public static void disconnectR3(String r3name, JCO.Client client) {
		String methodname = "disconnectR3";
		trace.entering(methodname, new Object[] {r3name, client});
		String poolAlias = r3name + _aliasName;
		JCO.Pool pool = _poolMgr.getPool(poolAlias);
		try{
			// Release failures are traced and swallowed, so this method never throws out of the
			// try block.
			JCO.releaseClient(client);
			trace.debugT(methodname,"Returned client to pool");
			trace.infoT(methodname,"Returned connection to pool: " + pool.getNumUsed()+"/" + pool.getMaxUsed()
				+ "/" + pool.getMaxPoolSize()
				+" connections in use");
		}catch(Exception ex) {
			trace.errorT(methodname,ex);
		}
		trace.exiting(methodname);
	}
	
	/**
	 * Synchronized so two threads asking for a new r3 name cannot both see no pool and both call
	 * addClientPool for the same alias.
	 */
	private static synchronized JCO.Client getConnectionPool(String r3name) throws UMException{
		String methodname = "getConnectionPool";
		trace.entering(methodname, new Object[] {r3name});
		if (_poolMgr == null) {
			trace.warningT(methodname, "Problem with R/3 connection - possible JCO library error");
			trace.exiting(methodname);
			throw new UMException("Problem with R/3 connection - possible JCO library error");
		}
		com.sap.mw.jco.JCO.Client client = null;
		UmR3Properties umProp = null;
		String poolAlias = r3name + _aliasName;
		try {
			client = JCO.getClient(poolAlias);
			// A null client means no pool exists yet for this alias; the pool is created from the
			// UME properties and the lookup retried once.
			if (client == null) {
				umProp = new UmR3Properties(r3name);
				Properties r3Properties = umProp.getR3Properties();
				// Pool size comes from ume.r3.connection.<name>.poolmaxsize, default "10"; a
				// non-numeric value throws here and lands in the catch below.
				Integer conn = new Integer(umProp.getPoolMaxSize());
				JCO.addClientPool(poolAlias, conn, r3Properties);
				trace.infoT(methodname, conn.toString() + " connections create on " + poolAlias);
				client = JCO.getClient(poolAlias);
			}else {
				trace.infoT(methodname, "Reusing R/3 connection pool(" + poolAlias + ")");
			}
		}catch (Exception ex) {
			// Properties are loaded only for the message when the failure came before they were
			// read, e.g. from the first getClient call.
			if (umProp == null)
				umProp = new UmR3Properties(r3name);
			// The password is always replaced by asterisks so it never reaches the trace or the
			// exception text.
			String errMsg = ex.getMessage() + "-" + umProp.getR3name() +
				" R/3 connection failed(" + poolAlias + "): " +
				umProp.getR3name() + "/" + umProp.getSysnr() + "/" +
				umProp.getClient() + "/" +
				umProp.getUser() + "/" +
				"********";
			trace.errorT(methodname,errMsg, ex);
			throw new UMException(errMsg);
		}
		// Pool statistics and debug flags are applied to every client handed out, both fresh and
		// reused.
		try{
			com.sap.mw.jco.JCO.Pool pool = _poolMgr.getPool(poolAlias);

			// SAP Trace
			if (mysapprop.getBoolean("SAP_TRACE", false))
				client.setTrace(true);

			// SAPGUI
			if (mysapprop.getBoolean("SAP_DEBUG", false)) {
				client.setAbapDebug(true);
				client.setSapGui(1);
			}

			trace.infoT(methodname, pool.getNumUsed()+"/" + pool.getMaxUsed() + "/"
				+ pool.getMaxPoolSize()
				+" connections in use on " + poolAlias);
		}catch(JCO.Exception ex) {
			
			// umProp is still null when the pool already existed, so it is loaded here just to
			// build the message.
			if (umProp == null)
				umProp = new UmR3Properties(r3name);
			String errMsg = ex.getMessage() + "-" + umProp.getR3name() +
				" R/3 connection pool failed(" + poolAlias + "): " +
				umProp.getR3name() + "/" + umProp.getSysnr() + "/" +
				umProp.getClient() + "/" +
				umProp.getUser() + "/" +
				"********";
				
			trace.errorT(methodname,errMsg, ex);
			throw new UMException(errMsg + "-" + ex.toString());
		}
		
		trace.debugT(methodname, "systemid=" + client.getSystemID() );

		trace.exiting(methodname);
		return client;
	}
	
}
