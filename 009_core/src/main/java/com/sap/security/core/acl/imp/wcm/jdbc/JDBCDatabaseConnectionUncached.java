package com.sap.security.core.acl.imp.wcm.jdbc;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclLoadClassException;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.acl.imp.wcm.IAclEntryList;
import com.sap.security.core.acl.imp.wcm.IPrincipalList;
import com.sap.security.core.acl.imp.wcm.ObjectType;
import com.sap.security.core.persistence.datasource.IConnectionPool;
import com.sap.security.core.util.Escape;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
import com.sap.tc.logging.Location;
import com.sap.transaction.TransactionTicket;
import com.sap.transaction.TxManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

public final class JDBCDatabaseConnectionUncached {

    private static final String ACL_TABLE_NAME				= "UME_ACL_ACL";
    private static final String ACL_ENTRY_TABLE_NAME		= "UME_ACL_ACLENTRY";
    private static final String ACL_OWNER_TABLE_NAME		= "UME_ACL_OWNER";
    private static final String ACL_PERMISSION_TABLE_NAME	= "UME_ACL_PERM";
	private static final String ACL_SUPPORTED_PERMISSION_TABLE_NAME = "UME_ACL_SUP_PERM";
	private static final String ACL_PERMISSION_MEMBER_TABLE_NAME    = "UME_ACL_PERM_MEM";
    private static final String ACL_MANAGER_TABLE_NAME		= "UME_ACL_MANAGER";

    private static final String ACL_MANAGER_APP_COL    		= "APP";
    private static final String ACL_MANAGER_MANAGER_COL		= "MANAGER";
    private static final String ACL_MANAGER_ID_COL		    = "ID";

    private static final String ACL_RID_COL					= "RID";
    private static final String ACL_OWNERID_COL				= "OWNERID";
    private static final String ACL_RIDSTART_COL            = "RIDSTART";
    private static final String ACL_RIDSTART_HASH_COL       = "RIDSTARTH";
    private static final int RID_START_LENGTH = 255;
    private static final int RID_MAX_ESCAPED_LENGTH = 255;
    private static final String ACL_HASH_COL                = "HASH";
    private static final String ACL_CHANGE_LEVEL_COL		= "CHANGE_LEVEL";

    private static final String ACL_OBJECT_TYPE_COL		    = "OBJECT_TYPE";
    private static final String ACL_OBJECT_TYPE_HASH_COL    = "OBJECT_TYPEH";
    private static final int OBJECT_TYPE_LENGTH = 127;

    private static final String ACL_ENTRY_ID_COL			= "ID";
    private static final String ACL_PRINCIPAL_NAME_COL		= "PRINCIPAL_NAME";
    private static final int PRINCIPAL_NAME_LENGTH = 255;
    private static final String ACL_PRINCIPAL_TYPE_COL		= "PRINCIPAL_TYPE";
    private static final String ACL_LOCKING_USER_COL		= "LOCKING_USER";

    private static final String ACL_SORT_INDEX_COL			= "SORT_INDEX";
    private static final String ACL_IS_NEGATIVE_COL			= "IS_NEGATIVE";
    private static final String ACL_IS_PROPAGATED_COL		= "IS_PROPAGATED";

    private static final String ACL_PERMISSION_NAME_COL		= "PERMISSION_NAME";
    private static final String ACL_PERMISSION_NAME_HASH_COL= "PERMISSION_NAMEH";
    private static final int PERMISSION_NAME_LENGTH = 127;
    private static final String ACL_IS_PREDEFINED_COL		= "IS_PREDEFINED";

	private static final String ACL_PERMISSION_MEMBER_COL = "MEMBER_NAME";
    private static final int PERMISSION_MEMBER_LENGTH = 127;

    private static final String SEPARATOR								= "-";
    private static final String KEY_PERMISSION_PREFIX					= "p";
	private static final String KEY_SUPPORTED_PERMISSIONS_PREFIX 		= "s";

    private static final int PRINCIPAL_TYPE_TAG                         = -1;

    private static final String APP_AND_MANAGER_SEL_CONDITION			= "\"OWNERID\"=?";

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/acl/imp/wcm/jdbc/JDBCDatabaseConnectionUncached.java#5 $ from $DateTime: 2013/01/17 09:20:07 $ ($Change: 26971 $)";
	private static final IUMTrace trace   = InternalUMFactory.getTrace( VERSIONSTRING );
    private static Location mLocation;

    private String  m_applicationID    = null;
    private String  m_managerID        = null;
    private String  m_poolID           = null;
    private int    m_owner = 0;
	
    private ICache m_permissionCache   = null;

    private IConnectionPool conPool = null;

    // Row data of one ACL as read from the ACL table.
    class AclRec {
        private String m_externalAclID;
        private String m_objectTypeName;
        private long m_changeLevel;

        public AclRec(String externalAclID, String objectTypeName, long changeLevel) {
            final String mn = "Inner class: AclRec, Method: Constructor";
            if (trace.bePath()) {
                trace.entering(mn, new Object[] {externalAclID, objectTypeName, new Long(changeLevel)});
            }
            m_externalAclID = externalAclID;
            m_objectTypeName = objectTypeName;
            m_changeLevel = changeLevel;
            if (trace.bePath()) {
                trace.exiting(mn);
            }
        }

        public String getExternalAclID() {
            return m_externalAclID;
        }

        public String getObjectTypeName() {
            return m_objectTypeName;
        }

        public long getChangeLevel() {
            return m_changeLevel;
        }
    }

    // Get a connection from the pool; if the transaction manager is used, a transaction ticket is obtained as well.
    // The caller has to keep and pass the transaction ticket to releaseConnection.
    private Object[] getConnection( String description ) throws AclPersistenceException {
    	
    	final String methodName = "getConnection(String)";
    	final String ENTERING_THE_METHOD =  "Entering method ";
    	
    	TransactionTicket ticket = null; // stays null if the transaction manager is not used
    	Connection myCon = null;
    	
    	try {
	    	if (InternalUMFactory.useTxManager()) {
	            if (InternalUMFactory.getHookInRunningTransaction()) {
	                // use the open transaction
                    if (mLocation.beDebug()) {
                        mLocation.debugT(methodName, ENTERING_THE_METHOD + "TxManager.required(): an open transaction is joined.");
                    }
                    ticket = TxManager.required();
	            } else {
	            	//start a new transaction
	            	if (mLocation.beDebug()) {
	            		mLocation.debugT(methodName,  ENTERING_THE_METHOD + "TxManager.requiresNew(): a new transaction is started.");
	            	}
	            	ticket = TxManager.requiresNew();
	            }              
	       }

	       if (mLocation.beDebug()) {
	    	   mLocation.debugT(methodName, "mConnectionPool.getConnection(description): getting a connection from the pool.");
	       }
	       myCon = conPool.getConnection(description);
	       
	       return new Object[]{ myCon, ticket }; 
    		
        } catch ( final Exception e ) {
        	// A ticket means a transaction level was entered, so it must be left again even though
        	// no connection may have been obtained; myCon can be null here and releaseConnection
        	// skips it.
        	if (ticket != null) {
        		if (mLocation.beDebug()) {
            		mLocation.debugT(methodName, "Transaction ticket not null, connection will be released.");
            	}
        		releaseConnection(myCon, ticket);
        	}
        	
        	trace.errorT(methodName, "A problem occurred while getting new connection.", e );
    		throw new AclPersistenceException(e);
        }
    }
    
    // Returns the connection to the pool and, if a transaction ticket is given,
    // commits (unless marked for rollback) and leaves the transaction level.
    private void releaseConnection(final Connection connection, final TransactionTicket ticket) throws AclPersistenceException {
    	
    	final String methodName = "releaseConnection";
    	final String ENTERING_THE_METHOD =  "Entering method ";
    	
    	try {
	    	// The inner finally guarantees leaveLevel runs for every ticket, even when returning
	    	// the connection or committing throws.
	    	try {
	    		if (null != connection) {
	    			if (mLocation.beDebug()) {
		            	mLocation.debugT(methodName, ENTERING_THE_METHOD + "conPool.releaseConnection(connection): connection not null.");
		    	    }
	    			conPool.releaseConnection(connection);
	    		} 
	    		
			    if ( ticket != null ) {       
					// A transaction marked for rollback is not committed; leaving the level below
					// then lets the transaction manager roll it back.
					if ( !TxManager.isTxMarkedRollback() ) {
				    	 if (mLocation.beDebug()) {
					    	 mLocation.debugT(methodName, ENTERING_THE_METHOD + "TxManager.commitLevel(ticket): ticket != null && !TxManager.isTxMarkedRollback()");
					     }
					    TxManager.commitLevel( ticket );
					}
				}
			} finally {
				if( ticket != null ) {
					if (mLocation.beDebug()) {
						mLocation.debugT(methodName, ENTERING_THE_METHOD + "TxManager.leaveLevel(ticket): ticket is not null.");
					}
                    TxManager.leaveLevel( ticket );
                }
			}
    	} catch (Exception e) {
	        throw new AclPersistenceException(e);
        }
    }

	public JDBCDatabaseConnectionUncached(String applicationID, String managerID, String poolID, ICache permissionCache) 
	throws AclLoadClassException, AclPersistenceException {
        
        final String mn = "Constructor"; //method name, for logging
        // The location is static but set by every constructor call; getConnection and
        // releaseConnection rely on it being set before they run.
        mLocation = Location.getLocation( "com.sap.security.core.transactions" );
    	
    	// All three identifiers are required; a null one fails before any connection is taken.
    	if (applicationID == null || managerID == null || poolID == null) {
            IllegalArgumentException iae = new IllegalArgumentException();
            trace.errorT(mn, iae);
            throw iae;
        }
    		
    		if (trace.bePath()) {
            	trace.entering(mn, new Object[] {applicationID, managerID, poolID});
            }
    		
    		m_applicationID = applicationID;
    		m_managerID     = managerID;
    		m_poolID	    = poolID;
    		
    		if (trace.beDebug()) {
        		logDebug("JDBCDatabaseConnectionUncached",
        				"applicationID " + applicationID + ", managerID " + managerID + ", poolID " + poolID);
        	}
    		m_permissionCache = permissionCache;
    		conPool = InternalUMFactory.getJdbcConnectionPool();
    		
    	    //check success of the pool retrieval procedure
    		if (conPool == null) {
    			String errorMessage = "No JDBC connection pool found, which is needed for ACL's!";
                trace.errorT("JDBCDatabaseConnectionUncached(...)", errorMessage);
                
                throw new AclPersistenceException(
                		"InternalUMFactory.getJdbcConnectionPool() failed");
    		}
    		
    		//get the connection and the transaction ticket

    		PreparedStatement st            = null;
    		ResultSet         		rs        = null;
    		String            		query     = null;
    		 // The returned array always holds the connection at index 0 and the ticket (or null)
    		 // at index 1; both must reach releaseConnection in the finally block below, or the
    		 // pooled connection and any opened transaction level stay open.
    		 Object[] conticket = getConnection ("JDBCDatabaseConnectionUncached.constructor");
    		 Connection conn = (Connection)conticket[0];
    		 TransactionTicket ticket = (TransactionTicket)conticket[1];    		 
  
    		 try {
    		 try {        
    			
    			/**
    			 * Try to insert the manager into the acl_manager-table
    			 * or instead retrieve the id for the already existing manager
    			 * from the acl_manager-table
    			 */
    			query =
    				"SELECT \"" + ACL_MANAGER_ID_COL + 
    				"\" FROM \"" + ACL_MANAGER_TABLE_NAME + 
    				"\" WHERE \"" + ACL_MANAGER_APP_COL + "\"=? AND \"" + 
    					ACL_MANAGER_MANAGER_COL + "\"=?";
    			
    			if (trace.beInfo()) {
    				trace.infoT(mn, query);
    			}
    			st = conn.prepareStatement(query);
    			// Both values are escaped and cut to 127 characters before the lookup; the insert
    			// and the read-back use the same conversion, so all three statements match the
    			// same stored row.
    			st.setString(1, trim( Escape.escapeSqlString(m_applicationID, 127 ) ));
                st.setString(2, trim( Escape.escapeSqlString(m_managerID, 127 ) ));
                
                rs = st.executeQuery();
                if (rs.next()) {
                    // -> manager exists already, get the id ( = int in DB)
                 	m_owner = rs.getInt(1);    
                } else {
                    // -> manager does not exist yet,
                    //    -> select the maximum exiting id in acl_manager
                    //    -> use (max + 1) as id for this entry
                	
                    rs.close(); rs = null;
                    st.close(); st = null;
                    
                    query =
                    	"SELECT MAX( \"" + ACL_MANAGER_ID_COL + "\" ) FROM \"" + ACL_MANAGER_TABLE_NAME + "\"";
                    if (trace.beInfo()) {
                        trace.infoT(mn, query);
                    }
                    st = conn.prepareStatement(query);
                    rs = st.executeQuery();
                    if( rs.next() ) {
                        m_owner = rs.getInt(1);
                        // The new id is the current maximum plus one, e.g. existing ids 3 and 7
                        // give 8. On an empty table MAX returns SQL NULL, which getInt reads as 0,
                        // so the first manager gets id 1.
                        m_owner++;
                    }
                    st = null;
                    rs = null;
                    query = 
                    	"INSERT INTO \"" + ACL_MANAGER_TABLE_NAME + "\" ( " +
                    	"\"" + ACL_MANAGER_ID_COL + 
                    	"\" , \"" + ACL_MANAGER_APP_COL + "\" , \"" + ACL_MANAGER_MANAGER_COL + "\" )" +
                    	" VALUES (?,?,?)";
                    if(trace.beInfo()) {
                        trace.infoT(mn,query);
                    }
                    st = conn.prepareStatement(query);
                    st.setInt(1, m_owner);
                    st.setString(2, trim(Escape.escapeSqlString(m_applicationID, 127))); 
                    st.setString(3, trim(Escape.escapeSqlString(m_managerID, 127)));
                    st.executeUpdate();
                    st.close();
                    st = null;
                    // The id is read back by application and manager instead of trusting the
                    // computed value, so the row that is actually stored decides m_owner; if no
                    // row is found the constructor fails.
                    query =
                    	"SELECT \"" + ACL_MANAGER_ID_COL + "\" FROM \"" + 
                    	ACL_MANAGER_TABLE_NAME + "\" WHERE \"" + ACL_MANAGER_APP_COL + "\"=? AND \"" + 
                    	ACL_MANAGER_MANAGER_COL + "\"=?";
                    if (trace.beInfo()) {
                        trace.infoT(mn, query);
                    }
                    st = conn.prepareStatement(query);
                    st.setString(1, trim(Escape.escapeSqlString(m_applicationID, 127)));
                    st.setString(2, trim(Escape.escapeSqlString(m_managerID, 127)));
                    rs = st.executeQuery();
                    if ( rs.next() ) {
                        m_owner = rs.getInt(1);
                    } else{
                        AclPersistenceException ape =
                        	new AclPersistenceException("Can't insert entry for manager='" + 
                        		managerID + "' and application '" + applicationID + " mapped to '" + 
                        		trim(Escape.escapeSqlString(m_managerID, 127)) + "'/'" + 
                        		trim(Escape.escapeSqlString(m_applicationID, 127)) + 
                        		"' in poolID '" + poolID + "'");
                        trace.errorT(mn, ape );
                        throw ape;
                    }
                }
    			
                // Runs after the manager row exists and on the same connection and ticket, so hash
                // back-filling and permission setup commit or roll back together with the manager
                // insert.
                ensureHash(conn, ACL_TABLE_NAME);
                ensureHash(conn, ACL_ENTRY_TABLE_NAME);
                ensureHash(conn, ACL_OWNER_TABLE_NAME);
                
                // make sure the initial permissions are stored in the database
                checkInsertInitialPermissions(conn, ticket);
                
                if (trace.bePath()) {
            		trace.exiting(mn);
            	}
                
                return;
    		} catch (SQLException e) {
    	    	AclPersistenceException ace = new AclPersistenceException(e);
    	    	trace.infoT(mn, ace);
    	    	throw ace;
    	    } finally {
                if( rs != null ) {
                    try {
                        rs.close();
                    } catch (SQLException sqlex) {
                    	AclPersistenceException ace = new AclPersistenceException(sqlex);
                    	trace.infoT(mn, ace);
                    	throw ace;
                    }
                }
                if ( st != null ) {
                    try {
                        st.close();
                    } catch (SQLException sqlex) {
                    	AclPersistenceException ace = new AclPersistenceException(sqlex);
                    	trace.infoT(mn, ace);
                    	throw ace;
                    }
                }
            }
    		} catch (Exception e) {
    			AclPersistenceException ace = new AclPersistenceException(e);
    	    	trace.infoT(mn, ace);
    	    	throw ace;
    	    } finally {
				// return the connection to the pool
				releaseConnection(conn , ticket);
			}		
    }

	
	// Fills the missing hash values of the given table with the hash codes of the RIDs.
	private void ensureHash(final Connection con, final String table) throws SQLException {
	    final String mn = "ensureHash(Connection con, String table)"; //method name, for logging
	    PreparedStatement st = null;
	    ResultSet rs = null;
	    StringBuffer query = new StringBuffer(80);
	    try {
	    	query.append("SELECT \"");
	    	query.append(ACL_RID_COL);
	    	query.append("\" FROM \"");
	    	query.append(table);
	    	query.append("\" WHERE \"");
	    	query.append(ACL_HASH_COL);
	    	query.append("\" IS NULL");
	    	if (trace.beInfo()) {
	    		trace.infoT(mn, query.toString());
	    	}
	        st = con.prepareStatement(query.toString());
	        rs = st.executeQuery();
	        // Keys are the distinct RIDs that still lack a hash, mapped to String.hashCode();
	        // duplicate RIDs collapse into one map entry, which is enough because the update
	        // matches by RID and so sets every row with that RID.
	        HashMap l = new HashMap();
	        while (rs.next()) {
	        	String s = rs.getString(1);
	        	if (s != null) {
	        		int hash = s.hashCode();
	        		l.put(s, new Integer(hash));
	        	}
	        }
	        // The select statement is closed before the update statement is prepared, so the
	        // finally block only has to close whichever statement is still open.
	        st.close();
	        st = null;
	        // With no missing hashes no update statement is prepared at all.
	        if (!l.isEmpty()) {
		    	query = new StringBuffer(80);
		    	query.append("UPDATE \"");
		    	query.append(table);
		    	query.append("\" SET \"");
		    	query.append(ACL_HASH_COL);
		    	query.append("\"=? WHERE \"");
		    	query.append(ACL_RID_COL);
		    	query.append("\"=?");
		    	if (trace.beInfo()) {
		    		trace.infoT(mn, query.toString());
		    	}
		        st = con.prepareStatement(query.toString());
		        Iterator it = l.keySet().iterator();
		        while (it.hasNext()) {
		        	String s = (String) it.next();
		        	st.setInt(1, ((Integer) l.get(s)).intValue());
		        	st.setString(2, s);
		        	st.executeUpdate();
		        }
	        }
	    } finally {
	        if( rs != null ) {
	            try {
	                rs.close();
	            } catch( SQLException closeError ) {
	                throw closeError;
	            }
	        }
	        if( st != null ) {
	            try {
	                st.close();
	            } catch( SQLException closeError ) {
	                throw closeError;
	            }
	        }
	    }
	}

	/**
	 * 
	 * @return true if JTA is enabled in this system and a JTA transaction is currently running in this thread.
	 */
	private boolean runningInJTATransaction() {
	    if (conPool.isJTASupportEnabled()){
	        try{
				// Lookup errors are only traced at debug level and treated as no running JTA
				// transaction.
				InitialContext ctx = new InitialContext();
				UserTransaction userTransaction = (UserTransaction) ctx.lookup("java:comp/UserTransaction");
				//if status is not STATUS_NO_TRANSACTION is running in JTA-Transaction
				if (userTransaction != null && userTransaction.getStatus() != Status.STATUS_NO_TRANSACTION) {
					if (trace.beInfo()) {
						trace.infoT("runningInJTATransaction", "Open JTA transaction found.");
					}
					return true; //a valid open JTA transaction found
				}
			} catch (Exception ex) {
				if (trace.beDebug()) {
					trace.debugT("runningInJTATransaction", ex);
				}
			}	
			if (trace.beInfo()) {
	        	trace.infoT("runningInJTATransaction", "No JTA transaction found.");
	        }
		} else {
			if (trace.beInfo()) {
				trace.infoT("runningInJTATransaction", "JTA support not enabled.");
			}
		}
		//either no JTA or no open JTA transaction found
		return false; 
	}

	public JDBCAcl getAcl(String externalAclID)
	        throws AclPersistenceException {

		final String mn = "getAcl(String externalAclID)"; // method name
    	// A null id is rejected before a connection or transaction is opened.
    	if( externalAclID == null ) {
    		IllegalArgumentException iae = new IllegalArgumentException();
    		trace.infoT(mn, iae);
    		throw iae;
    	}

    	if (trace.beDebug()) {
    			logDebug("getAcl", "externalAclID " + externalAclID);
    	}

    	//check first if we are running in a JTA transaction
    	final boolean jtaUsed = runningInJTATransaction();
    	
        //get connection from pool, and a transaction ticket if the transaction manager is used
    	Object[] conticket = getConnection ("JDBCDatabaseConnectionUncached.constructor");
    
    	Connection conn = (Connection) conticket[0]; 
    	TransactionTicket ticket = (TransactionTicket)conticket[1];
        
        try {
        try {
        	// Stays null when no ACL row exists for the id; owners and entries are read only when
        	// it does.
        	JDBCAcl retAcl = null; //in case pers. level returns no acl
        	AclRec  aclobj = uncommittedGetAcl(conn, externalAclID);
    	    
        	if (aclobj != null) {
        		// retrieve owners and entries
        		IPrincipalList owners = uncommittedGetOwners(conn, externalAclID);
        		IAclEntryList entries = uncommittedGetAclEntries(conn, externalAclID);
    	    
        		// create acl 
        		retAcl = new JDBCAcl(this,
                             		 externalAclID,
                             		 new ObjectType(aclobj.getObjectTypeName()),
                             		 owners,
                             		 entries,
                             		 aclobj.getChangeLevel());
        	}
        	
            // commit connection level transaction (only in case JTA is not used)
            if (!(jtaUsed)) {
            	// Commits on the connection only when neither JTA nor the transaction manager
            	// controls the transaction; with a ticket the commit happens in releaseConnection.
            	if (ticket == null) { // no transaction ticket, commit on connection level
            		conn.commit();
            	}
            }
       
            return retAcl; //can be null if no ACL is found in the manager
   
        } catch (Exception e) {
        	
        	// Errors during rollback are only traced so the original exception is the one
        	// reported.
        	try {
	        	// rollback connection level transaction
	            if (!(jtaUsed)) { // JTA was not used
	            	// if tx ticket was not obtained successfully rollback on connection level
	            	if (ticket == null) { 
	            		conn.rollback();
	            	}
	            }
	            // With a ticket the rollback is left to the transaction manager: marking it here
	            // makes releaseConnection skip commitLevel.
	            if( ticket != null ) {
	            	TxManager.setRollbackOnly();
	            }
	        } catch (Exception sqlException) {
	        	trace.infoT(mn, sqlException);
	        }
	    	
	    	AclPersistenceException ape = new AclPersistenceException(e);
	    	trace.infoT(mn, e);
	    	throw ape;
	    	
        }
        } catch (Exception e) {
        	AclPersistenceException ape = new AclPersistenceException(e);
        	trace.infoT(mn, e);
        	throw ape;
        } finally {
			// return the connection to the pool
			releaseConnection(conn , ticket);
        }
    }
}
