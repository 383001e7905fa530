/*
 * Keeps a database queue of user synchronization requests and a per-ID lock table, using
 * connections from the shared JDBC pool. addUsers queues a request, getUsersToBeSynced reads back
 * those queued with ISROLESET=1, lock(id) claims one, and unlock(id) removes both its queued rows
 * and its lock row. Each method borrows and releases its own connection.
 */
package com.sap.security.core.persistence.replication.imp.usersync;

import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.ConnectionTimeoutException;
import com.sap.security.core.persistence.datasource.IConnectionPool;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class SyncStore {

	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/"
			+ "_core/java/com/sap/security/core/persistence/replication/imp/usersync/SyncStore.java#2 $ "
			+ "from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

	/** Trace. */
	private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

	/**
	 * Taken once at class initialization and shared by every method.
	 */
	private static IConnectionPool _pool = InternalUMFactory.getJdbcConnectionPool();

	/**
	 * Stores the ID, user ID, operation, isroleset and a hash of each string; only rows with
	 * isroleset 1 come back from getUsersToBeSynced. An SQLException is traced and rethrown as
	 * UMRuntimeException.
	 */
	public static void addUsers(UserSyncStruct uss, int isroleset)
			throws ConnectionTimeoutException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = _pool.getConnection("addUsers");
			String sql = "INSERT INTO UME_USERSYNCTEMP (ID,USER_ID,OPERATION_NAME,ISROLESET,USER_IDH,OPERATION_NAMEH) VALUES(?,?,?,?,?,?)";

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, uss.getID());
			stmt.setString(2, uss.getUserID());
			stmt.setString(3, uss.getOperation());
			stmt.setInt(4, isroleset);
			stmt.setLong(5, Util.getHash(uss.getUserID()));
			stmt.setLong(6, Util.getHash(uss.getOperation()));

			stmt.executeUpdate();
			conn.commit();
		}
		catch (SQLException e) {
			trace.errorT("addUsers","sqlexception occurred",e);
			throw new UMRuntimeException(e);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqlex) {
					trace.debugT("addUsers",sqlex);
					throw new UMRuntimeException(sqlex.getMessage());
				}
			}
			_pool.releaseConnection(conn);
		}
	}

	/**
	 * Builds a UserSyncStruct per row from ID, user ID and operation; with no rows the enumeration
	 * is empty, but any exception yields null, so callers must check for null.
	 */
	public static Enumeration getUsersToBeSynced() {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Vector vSync = new Vector();
		try {
			conn = _pool.getConnection("getUsersToBeSynced");
			String sql = "SELECT ID,USER_ID,OPERATION_NAME,USER_IDH,OPERATION_NAMEH FROM UME_USERSYNCTEMP WHERE ISROLESET=1";
			stmt = conn.prepareStatement(sql);

			rs = stmt.executeQuery();
			while(rs.next())
			{
				UserSyncStruct uss = new UserSyncStruct(
						rs.getString(1),
						rs.getString(2),
						rs.getString(3));
				vSync.add(uss);
			}
			stmt.close();
		}
		catch (Exception e) {
			trace.errorT("run",e.getMessage(),e);
			return null;
		}
		finally {
			_pool.releaseConnection(conn);
		}	
		return vSync.elements();
	}

	/**
	 * Claims the ID by inserting a row stamped with the current time; any SQLException, such as a
	 * rejected insert, is traced and reported as false.
	 */
	public synchronized static boolean lock(String id) throws ConnectionTimeoutException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = _pool.getConnection("lock");
			String sql = "INSERT INTO UME_USERSYNCLOCK(ID,WHENLOCKED) VALUES(?,?)";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, id);
			stmt.setTimestamp(2, new Timestamp(new Date().getTime()));
			stmt.executeUpdate();
			stmt.close();
		}
		catch (SQLException e) {
			trace.errorT("lock",e.getMessage(),e);
			return false;
		}
		finally {
			_pool.releaseConnection(conn);
		}
		return true;
	}


	/**
	 * Deletes the queued rows before the lock row, so the lock outlasts its work; if either delete
	 * throws, false is returned. Returns true even when no rows matched.
	 */
	public synchronized static boolean unlock(String id) throws ConnectionTimeoutException {
		Connection conn = null;
		PreparedStatement stmtdel = null;

		try {
			conn = _pool.getConnection("unlock");
			String sql = "DELETE FROM UME_USERSYNCTEMP WHERE ID=?";
			stmtdel = conn.prepareStatement(sql);
			stmtdel.setString(1, id);
			stmtdel.executeUpdate();
			stmtdel.close();
			sql = "DELETE FROM UME_USERSYNCLOCK WHERE ID=?";
			stmtdel = conn.prepareStatement(sql);
			stmtdel.setString(1, id);
			stmtdel.executeUpdate();
			stmtdel.close();
		}
		catch (SQLException e) {
			trace.errorT("unlock",e.getMessage(),e);
			return false;
		}
		finally {
			_pool.releaseConnection(conn);
		}
		return true;
	}


}
