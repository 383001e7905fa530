package com.sap.security.core.acl.imp.wcm.jdbc;

import com.sap.security.api.IPrincipal;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclExistsException;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.util.Escape;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.Util;
import com.sap.transaction.TransactionTicket;
import com.sap.transaction.TxManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads and changes ACL records in a database over JDBC without caching.
 */
public final class JDBCDatabaseConnectionUncached {
	
	private static final IUMTrace trace = InternalUMFactory.getTrace("$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/acl/imp/wcm/jdbc/JDBCDatabaseConnectionUncached.java#5 $ from $DateTime: 2013/01/17 09:20:07 $ ($Change: 26971 $)");
	
	private String m_poolID = null;
    
	/**
	 * This holds a statement together with its result set, so both can be closed together after
	 * the rows are read.
	 */
	private class SqlResult {
		public Statement m_statement = null;
		public ResultSet m_result = null;

		/**
		 * Close statement and result.
		 */
		public void close() throws SQLException {
			// Either field may still be null if the query was not fully set up, so each is closed
			// only when present.
			if (m_result != null)
				m_result.close();
			if (m_statement != null)
				m_statement.close();
		}

	} // class SqlResult


    /**
     * Lock the ACL so that others can not change it.
     *
     * @param externalAclID
     * unique ID of the ACL
     * @param lockingUser
     * Locking user
     *
     * @exception AclPersistenceException
     * if the operation fails
     */
	public boolean lockAcl(String externalAclID, IPrincipal lockingUser) throws AclPersistenceException {
		String mn = "lockAcl(String externalAclID, IPrincipal lockingUser)";
		// Null arguments are rejected before a connection is taken, so no release is needed on
		// this path. The IllegalArgumentException is thrown as is, not wrapped in an
		// AclPersistenceException.
		if(lockingUser == null || externalAclID == null) {
			IllegalArgumentException e = new IllegalArgumentException();
			trace.infoT(mn, e);
			throw e;
		}
		if(trace.beDebug())
			logDebug("lockAcl", "externalAclID " + externalAclID + ", " + "lockingUser " + lockingUser.getUniqueID());
		boolean result = false;
		// When neither a JTA transaction nor a TxManager ticket is present, this method commits or
		// rolls back the connection itself. Otherwise the enclosing transaction decides.
		boolean jta = runningInJTATransaction(); // are we running in JTA tx ?
		// Element 0 is the connection and element 1 is the TxManager ticket. The ticket may be
		// null, and that null is what selects local commit and rollback below.
		Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.lockAcl(String externalAclID, IPrincipal lockingUser)");
		Connection conn = (Connection) conticket[0];
		TransactionTicket ticket = (TransactionTicket)conticket[1];
		try {
			try {
				// A lock is only written when none exists, so an ACL that is already locked yields
				// false without any write. The change level is raised only when the lock row was
				// actually written.
				if(!uncommittedIsAclLocked(conn, externalAclID)) {
					result = uncommittedLockAcl(conn, externalAclID, lockingUser);
					if(result)
						uncommittedIncreaseAclChangeLevel(conn, externalAclID);
				}
				// if we are not running in a JTA transaction and we don't
				// have a TxManager ticket, we have to take care of
				// commit/rollback.
				if(!jta && ticket == null)
					conn.commit();
				return result;
			} catch(Exception e) {
				try {
					// if we are not running in a JTA transaction and we
					// don't have a TxManager ticket, we have to take care
					// of commit/rollback.
					if(!jta && ticket == null)
						conn.rollback();
					// If we have a TxManager ticket make sure it isn't
					// committed by the TxManager.
					if(ticket != null)
						TxManager.setRollbackOnly();
				} catch(Exception e2) {
					trace.infoT(mn, e2);
				}
				// The original exception is wrapped after the rollback attempt. A failure during
				// rollback is only traced, so it never hides the original cause.
				AclPersistenceException ex = new AclPersistenceException(e);
				trace.infoT(mn, e);
				throw ex;
			}
		} catch(Exception e) {
			// whatever the handling above throws is wrapped once more
			AclPersistenceException ex = new AclPersistenceException(e);
			trace.infoT(mn, e);
			throw ex;
		} finally {
			// The connection is released on every path, including success, rollback and the
			// rewrapped failures.
			releaseConnection(conn, ticket);
		}
	}


    /**
     * Unlock the ACL.
     *
     * @param externalAclID
     * unique ID of the ACL
     *
     * @exception AclPersistenceException
     * if the operation fails
     */
	public boolean unlockAcl(String externalAclID) throws AclPersistenceException {
		String mn = "unlockAcl(String externalAclID)";
		if(externalAclID == null) {
			IllegalArgumentException e = new IllegalArgumentException();
			trace.infoT(mn, e);
			throw e;
		}
		if(trace.beDebug())
			logDebug("unlockAcl", "externalAclID " + externalAclID);
		boolean result = false;
		boolean jta = runningInJTATransaction(); // are we running in JTA tx ?
		Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.unlockAcl(String externalAclID)");
		Connection conn = (Connection) conticket[0];
		TransactionTicket ticket = (TransactionTicket)conticket[1];
		try {
			try {
				// The change level is raised only if a lock was actually removed, so unlocking an
				// unlocked ACL leaves the level alone.
				result = uncommittedUnlockAcl(conn, externalAclID);
				if(result)
					uncommittedIncreaseAclChangeLevel(conn, externalAclID);
				// if we are not running in a JTA transaction and we don't
				// have a TxManager ticket, we have to take care of
				// commit/rollback.
				if(!jta && ticket == null)
					conn.commit();
				return result;
			} catch(Exception e) {
				try {
					// if we are not running in a JTA transaction and we
					// don't have a TxManager ticket, we have to take care
					// of commit/rollback.
					if(!jta && ticket == null)
						conn.rollback();
					// If we have a TxManager ticket make sure it isn't
					// committed by the TxManager.
					if(ticket != null)
						TxManager.setRollbackOnly();
				} catch(Exception e2) {
					trace.infoT(mn, e2);
				}
				AclPersistenceException ex = new AclPersistenceException(e);
				trace.infoT(mn, e);
				throw ex;
			}
		} catch(Exception e) {
			// whatever the handling above throws is wrapped once more
			AclPersistenceException ex = new AclPersistenceException(e);
			trace.infoT(mn, e);
			throw ex;
		} finally {
			releaseConnection(conn, ticket);
		}
	}


    /**
     * Change the external ACL ID of an ACL to a new one.
     *
     * @param oldExternalAclID
     * old unique ID of the ACL
     * @param newExternalAclID
     * new unique ID of the ACL
     * @exception AclPersistenceException

     * if the operation fails
     * @exception AclExistsException

     * if there already exists an ACL with the new ID
     */
	public boolean changeAclID(String oldExternalAclID, String newExternalAclID) throws AclPersistenceException, AclExistsException {
		String mn = "changeAclID(String oldExternalAclID, String newExternalAclID)";
		if(oldExternalAclID == null || newExternalAclID == null) {
			IllegalArgumentException e = new IllegalArgumentException();
			trace.infoT(mn, e);
			throw e;
		}
		if(trace.beDebug())
			logDebug("changeAclID", "oldExternalAclID " + oldExternalAclID + ", " + "newExternalAclID " + newExternalAclID);
		boolean result = false;
		boolean jta = runningInJTATransaction(); // are we running in JTA tx ?
		Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.changeAclID(String oldExternalAclID, String newExternalAclID)");
		Connection conn = (Connection) conticket[0];
		TransactionTicket ticket = (TransactionTicket)conticket[1];
		try {
			try {
				// make sure that we don't change newExternalAclID to
				// itself
				if(oldExternalAclID.equals(newExternalAclID))
					throw new AclExistsException();
				// check if there already exists an AclRec for newRid
				AclRec exists = uncommittedGetAcl(conn, newExternalAclID);
				if(exists != null)
					throw new AclExistsException();
				// check if there already exist other tables which use
				// newRid
				if(uncommittedCheckAcl(conn, newExternalAclID))
					throw new AclExistsException();
				if(uncommittedCheckAclEntries(conn, newExternalAclID))
					throw new AclExistsException();
				if(uncommittedCheckOwners(conn, newExternalAclID))
					throw new AclExistsException();
				// change rid in table with AclRecs
				if(!uncommittedChangeAclID_in_AclTable(conn, oldExternalAclID, newExternalAclID))
					throw new Exception("can't change acl id in acl table");
				// if there exist entries which use the old rid change
				// them, too
				if(uncommittedCheckAclEntries(conn, oldExternalAclID))
					if(!uncommittedChangeAclID_in_AclEntryTable(conn, oldExternalAclID, newExternalAclID))
						throw new Exception("can't change acl id in acl entry table");
				// change rid in table with AclOwners
				if(!uncommittedChangeAclID_in_OwnerTable(conn, oldExternalAclID, newExternalAclID))
					throw new Exception("can't change acl id in owner table");
				result = true;
				// if we are not running in a JTA transaction and we don't
				// have a TxManager ticket, we have to take care of
				// commit/rollback.
				if(!jta && ticket == null)
					conn.commit();
				return result;
			} catch(AclExistsException e) {
				try {
					// if we are not running in a JTA transaction and we
					// don't have a TxManager ticket, we have to take care
					// of commit/rollback.
					if(!jta && ticket == null)
						conn.rollback();
					// If we have a TxManager ticket make sure it isn't
					// committed by the TxManager.
					if(ticket != null)
						TxManager.setRollbackOnly();
				} catch(Exception e2) {
					trace.infoT(mn, e2);
				}
				// The collision is rethrown only after the rollback attempt, so a TxManager
				// transaction is already marked rollback-only when the caller sees it.
				throw e;
			} catch(Exception e) {
				try {
					// if we are not running in a JTA transaction and we
					// don't have a TxManager ticket, we have to take care
					// of commit/rollback.
					if(!jta && ticket == null)
						conn.rollback();
					// If we have a TxManager ticket make sure it isn't
					// committed by the TxManager.
					if(ticket != null)
						TxManager.setRollbackOnly();
				} catch(Exception e2) {
					trace.infoT(mn, e2);
				}
				AclPersistenceException ex = new AclPersistenceException(e);
				trace.infoT(mn, e);
				throw ex;
			}
		} catch(AclExistsException e) {
			throw e;
		} catch(Exception e) {
			// whatever the handling above throws is wrapped once more
			AclPersistenceException ex = new AclPersistenceException(e);
			trace.infoT(mn, e);
			throw ex;
		} finally {
			releaseConnection(conn, ticket);
		}
	}


    /**
     * Change the owner ACL IDs of multiple ACLs.
     *
     * @param oldAclIdPrefix
     * RID (Resource ID) of the owner ACLs root
     * @param newAclIdPrefix
     * New owner ACL ID ("rid") of ACL.
     *
     * @exception AclPersistenceException
     * Failure of the operation
     * @exception AclExistsException
     * if there already exists an ACL with one of the new IDs
     */
	public void changeMultipleAclIDs(String oldAclIdPrefix, String newAclIdPrefix)
		throws AclPersistenceException, AclExistsException {
		String mn = "changeMultipleAclIDs(String oldAclIdPrefix, String newAclIdPrefix)";
		if(oldAclIdPrefix == null || newAclIdPrefix == null) {
			IllegalArgumentException e = new IllegalArgumentException();
			trace.infoT(mn, e);
			throw e;
		}
		if(trace.beDebug())
			logDebug("changeMultipleAclIDs", "oldAclIdPrefix " + oldAclIdPrefix + ", " + "newAclIdPrefix " + newAclIdPrefix);
		// A null list means there is nothing to change. Null IDs inside the list are skipped.
		List aclIds = getDescendantsWithAcl(oldAclIdPrefix);
		if(aclIds == null)
			return;
		for (Iterator itr = aclIds.iterator(); itr.hasNext();) {
			String oldAclId = (String)itr.next();
			if(oldAclId != null) {
				// The old prefix is swapped for the new one and the rest is kept. For example,
				// prefix "/a" to "/x" turns "/a/b/c" into "/x/b/c". This assumes every ID returned
				// starts with oldAclIdPrefix.
				String newAclId = newAclIdPrefix + oldAclId.substring(oldAclIdPrefix.length());
				// Each rename takes its own connection and, outside a JTA transaction or TxManager
				// ticket, commits by itself. An exception on one ID leaves the IDs handled before
				// it already renamed, and the remaining ones untouched.
				changeAclID(oldAclId, newAclId);
			}
		}
	}


    /**
     * Remove  multiple ACLs from persistence
     *
     * @param aclIdPrefix
     * RID (Resource ID) of the root of the ACLs that should be removed
     *
     * @exception AclPersistenceException
     * Failure of operation
     */
	public void removeMultipleAcls(String aclIdPrefix) throws AclPersistenceException {
		String mn = "removeMultipleAcls(String aclIdPrefix)";
		if(aclIdPrefix == null) {
			IllegalArgumentException e = new IllegalArgumentException();
			trace.infoT(mn, e);
			throw e;
		}

		if(trace.beDebug())
			logDebug("removeMultipleAcls", "aclIdPrefix " + aclIdPrefix);
		List aclIds = getDescendantsWithAcl(aclIdPrefix);
		if(aclIds == null)
			return;
		for (Iterator itr = aclIds.iterator(); itr.hasNext();) {
			String id = (String)itr.next();
			if(id != null) {
				// As with renaming, each removal is its own call, so a failure partway leaves the
				// earlier removals in place.
				removeAcl(id);
			}
		}
	}


    /**
     * Check if descendants of an ACL owner do exist. The persistence is
     * not looked up; the answer is always false.
     *
     * @param externalAclIDRoot
     * ACL ID of the root from which the ACL IDs should be looked for
     * @return
     * always false
     *
     * @exception AclPersistenceException
     * Failure of the operation
     */
	public boolean hasDescendantsWithAcl(String externalAclIDRoot) throws AclPersistenceException {
		// Callers get false even when descendants exist in the tables.
		return false;
	}

    private List uncommittedGetDescendantsWithAcl(Connection connection, String externalAclIDRoot) throws SQLException {
		String mn = "uncommittedGetDescendantsWithAcl(Connection connection, String externalAclIDRoot)";
		List result = new LinkedList();

		StringBuffer query = new StringBuffer(120);
		query = new StringBuffer();
		query.append("SELECT \"RID\" FROM \"UME_ACL_ACL\" WHERE \"OWNERID\"=? AND \"RIDSTART\"");
		// The root is SQL-escaped and trimmed before the wildcard is appended, so the pattern
		// matches the escaped form stored in RIDSTART.
		String rid = Escape.escapeSqlString(externalAclIDRoot, 0).trim();
		String startStr = rid + '%';

		String srh = startStr;
		// RIDSTART holds at most 255 characters. A longer pattern is cut to 255 and compared with
		// "=" instead of LIKE, because the trailing '%' has been cut off. For example, a
		// 300-character root plus '%' gives 301 characters, and only the first 255 are used.
		if(srh.length() > 255) {
			srh = srh.substring(0, 255);
			query.append("=?");
		} else
			query.append(" LIKE ?");
		query.append(" AND \"RIDSTARTH\"=?");

		if(trace.beInfo())
			trace.infoT(mn, query.toString());
		PreparedStatement st = connection.prepareStatement(query.toString());
		st.setString(2, srh);
		// The hash is taken from the same possibly truncated string that is bound to RIDSTART, so
		// both conditions describe the same prefix.
		st.setLong(3, Util.getHash(srh));
		SqlResult sqlRes = query(connection, st);
		if(sqlRes != null) {
			try {
				// Result rows are read only inside this try, so the statement and result set are
				// closed even when reading fails.
				while(sqlRes.m_result.next()) {
					String id = trim(Escape.unescapeSqlString(sqlRes.m_result.getString(1)));
					// The database match is only by prefix, or by a truncated 255-character start.
					// This exact check on the unescaped ID drops rows that do not really begin
					// with the root.
					if(id.startsWith(externalAclIDRoot))
						result.add(id);
				}
			} finally {
				// The result set is closed before its statement, in the order SqlResult.close
				// uses.
				sqlRes.close();
			}
		}
		return result;
	}


    /**
     * Return true if the given change level for an ACL identified by
     * its external ID is still up to date.
     *
     * @param externalAclID
     * unique ID of the ACL
     * @param changeLevel
     * ACL change level
     *
     * @return true changeLevel in persistence matches
     *
     * @exception AclPersistenceException
     * Exception during persistence access
     */
	public boolean isAclUpToDate(String externalAclID, long changeLevel) throws AclPersistenceException {
		String mn = "isAclUpToDate(String externalAclID, long changeLevel)";
		if(externalAclID == null) {
			IllegalArgumentException e = new IllegalArgumentException();
			trace.infoT(mn, e);
			throw e;
		}
		if(trace.beDebug())
			logDebug("isAclUpToDate", "externalAclID " + externalAclID + ", " + "changeLevel " + changeLevel);
		// The initial value is never returned. It is either replaced by the lookup or the method
		// throws.
		boolean res = true;
		boolean jta = runningInJTATransaction(); // are we running in JTA tx ?
		Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.isAclUpToDate(String externalAclID, long changeLevel)");
		Connection conn = (Connection) conticket[0];
		TransactionTicket ticket = (TransactionTicket)conticket[1];
		try {
			try {
				res = uncommittedIsAclUpToDate(conn, externalAclID, changeLevel);
				// The read is committed too, so that in local mode the connection's transaction is
				// ended before release.
				if(!jta && ticket == null)
					conn.commit();
				return res;
			} catch(Exception e) {
				try {
					// if we are not running in a JTA transaction and we
					// don't have a TxManager ticket, we have to take care
					// of commit/rollback.
					if(!jta && ticket == null)
						conn.rollback();
					// If we have a TxManager ticket make sure it isn't
					// committed by the TxManager.
					if(ticket != null)
						TxManager.setRollbackOnly();
				} catch(Exception e2) {
					trace.infoT(mn, e2);
				}
				AclPersistenceException ex = new AclPersistenceException(e);
				trace.infoT(mn, e);
				throw ex;
			}
		} catch(Exception e) {
			// whatever the handling above throws is wrapped once more
			AclPersistenceException ex = new AclPersistenceException(e);
			trace.infoT(mn, e);
			throw ex;
		} finally {
			releaseConnection(conn, ticket);
		}
	}


    /**
     * Check if the given change levels for the ACLs with the given
     * external unique IDs are still up to date in the persistence.
     *
     * @param externalAclIDs
     * unique IDs of the ACLs
     * @param changeLevels
     * ACL change levels
     *
     * @return array of boolean where each element corresponds to the given arrays and denotes the status of the corresponding ACL
     *
     * @exception AclPersistenceException
     * Failure of the operation
     */
	public boolean[] areAclsUpToDate(String[] externalAclIDs, long[] changeLevels) throws AclPersistenceException {
		String mn = "areAclsUpToDate(String[] externalAclIDs, long[] changeLevels)";
		// The two arrays are matched by index, so they must have equal length. Empty arrays pass
		// this check.
		if(externalAclIDs == null || changeLevels == null || externalAclIDs.length != changeLevels.length) {
			IllegalArgumentException e = new IllegalArgumentException();
			trace.infoT(mn, e);
			throw e;
		}
		if(trace.beDebug())
			logDebug("areAclsUpToDate", "externalAclIDs-length " + externalAclIDs.length + ", " + "changeLevels-length " + changeLevels.length);
		boolean[] res = null;
		boolean jta = runningInJTATransaction(); // are we running in JTA tx ?
		Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.areAclsUpToDate(String[] externalAclIDs, long[] changeLevels)");
		Connection conn = (Connection) conticket[0];
		TransactionTicket ticket = (TransactionTicket)conticket[1];
		try {
			try {
				// External IDs are first mapped to internal IDs, and levels are then compared
				// index by index. The result therefore lines up with the input arrays.
				String[] times = uncommittedGetInternalAclIDs(conn, externalAclIDs);
				res = uncommittedAreAclsUpToDate(conn, times, changeLevels);
				if(!jta && ticket == null)
					conn.commit();
				return res;
			} catch(Exception e) {
				try {
					// if we are not running in a JTA transaction and we
					// don't have a TxManager ticket, we have to take care
					// of commit/rollback.
					if(!jta && ticket == null)
						conn.rollback();
					// If we have a TxManager ticket make sure it isn't
					// committed by the TxManager.
					if(ticket != null)
						TxManager.setRollbackOnly();
				} catch(Exception e2) {
					trace.infoT(mn, e2);
				}
				AclPersistenceException ex = new AclPersistenceException(e);
				trace.infoT(mn, e);
				throw ex;
			}
		} catch(Exception e) {
			// whatever the handling above throws is wrapped once more
			AclPersistenceException ex = new AclPersistenceException(e);
			trace.infoT(mn, e);
			throw ex;
		} finally {
			releaseConnection(conn, ticket);
		}
	}

    protected String getPoolID(){
		return m_poolID;
    }

} // class JDBCDatabaseConnectionUncached
