package com.sap.security.core.acl.imp.wcm.jdbc;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IRoleFactory;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclEntryList;
import com.sap.security.core.acl.imp.wcm.AclExistsException;
import com.sap.security.core.acl.imp.wcm.AclLoadClassException;
import com.sap.security.core.acl.imp.wcm.AclPermissionList;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.acl.imp.wcm.AlreadyAssignedToAclException;
import com.sap.security.core.acl.imp.wcm.IAclEntryList;
import com.sap.security.core.acl.imp.wcm.IAclPermission;
import com.sap.security.core.acl.imp.wcm.IAclPermissionList;
import com.sap.security.core.acl.imp.wcm.IAclPermissionListIterator;
import com.sap.security.core.acl.imp.wcm.IObjectType;
import com.sap.security.core.acl.imp.wcm.IObjectTypeList;
import com.sap.security.core.acl.imp.wcm.IPrincipalList;
import com.sap.security.core.acl.imp.wcm.InvalidClassException;
import com.sap.security.core.acl.imp.wcm.LastOwnerException;
import com.sap.security.core.acl.imp.wcm.ObjectType;
import com.sap.security.core.acl.imp.wcm.ObjectTypeList;
import com.sap.security.core.acl.imp.wcm.PermissionExistsException;
import com.sap.security.core.acl.imp.wcm.PermissionUsedException;
import com.sap.security.core.acl.imp.wcm.PredefinedPermissionException;
import com.sap.security.core.acl.imp.wcm.PrincipalList;
import com.sap.security.core.imp.RoleFactory;
import com.sap.security.core.persistence.datasource.IConnectionPool;
import com.sap.security.core.util.Escape;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
import com.sap.security.core.util.imp.Util;
import com.sap.tc.logging.Location;
import com.sap.transaction.TransactionTicket;
import com.sap.transaction.TxManager;
import java.rmi.dgc.VMID;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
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

    /**
     * Reads several ACLs in one transaction and returns one slot per requested ID, with null where
     * no ACL was found.
     */
    public JDBCAcl[] getAcls(String[] externalAclIDs) throws AclPersistenceException
    {
        try
        {
            String mn = "getAcls(String[] externalAclIDs)";
            // A null array is rejected with an IllegalArgumentException, which is traced before it
            // is thrown. An empty array is allowed.
            if (externalAclIDs == null)
            {
                IllegalArgumentException iae = new IllegalArgumentException();
                trace.infoT(mn, iae);
                throw iae;
            }
            if (trace.beDebug()) logDebug("getAcls", "externalAclIDs-length " + externalAclIDs.length);

            // An empty input returns an empty array without opening a connection or starting
            // database work.
            if (externalAclIDs.length == 0)
                return new JDBCAcl[0];

            // The JTA state is read before the connection is obtained. The same flag then decides
            // both the commit branch and the rollback branch, so the two cannot disagree.
            boolean jtaUsed = runningInJTATransaction();
            Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.getAcls(String[] externalAclIDs)");
            Connection conn = (Connection) conticket[0];
            TransactionTicket ticket = (TransactionTicket) conticket[1];

            JDBCAcl[] result;
            try
            {
                try
                {
                    result = new JDBCAcl[externalAclIDs.length];
                    // The steps run in dependency order. External IDs map to internal IDs, those
                    // select the ACL rows, and owners and entries are read for those rows. All
                    // four reads share one connection, so they see the same transaction.
                    String[] internalIDs = uncommittedGetInternalAclIDs(conn, externalAclIDs);
                    AclRec[] acls = uncommittedGetAcls(conn, internalIDs, externalAclIDs);
                    IPrincipalList[] owners = uncommittedGetOwners(conn, acls);
                    IAclEntryList[] entries = uncommittedGetAclEntries(conn, acls);

                    // The result is index-aligned with externalAclIDs. For example, for IDs
                    // {"a","b"} where only "b" exists, the result is {null, acl-for-b}. Callers
                    // must expect null elements.
                    for (int i = 0; i < externalAclIDs.length; i++)
                    {
                        // The arrays acls, owners and entries are read at the same index i, so
                        // each of them must have at least externalAclIDs.length slots.
                        if (acls[i] != null)
                            result[i] = new JDBCAcl(this
                                                    , externalAclIDs[i]
                                                    , new ObjectType(acls[i].getObjectTypeName())
                                                    , owners[i]
                                                    , entries[i]
                                                    , acls[i].getChangeLevel());
                        else
                            result[i] = null;
                    }

                    // commit locally only when no JTA or ticket transaction owns the connection
                    if (!jtaUsed && ticket == null)
                        conn.commit();
                }
                catch (Exception exception)
                {
                    // A failure during rollback or setRollbackOnly is only traced, so the
                    // exception reported to the caller is always the one that caused the failure.
                    try
                    {
                        // Commit or roll back locally only when neither a JTA transaction nor a
                        // transaction ticket owns the connection. With a ticket, the surrounding
                        // transaction is marked rollback-only, so the work is undone when that
                        // transaction ends. Under JTA without a ticket, this method neither
                        // commits nor rolls back.
                        if (!jtaUsed && ticket == null)
                            conn.rollback();
                        if (ticket != null)
                            TxManager.setRollbackOnly();
                    }
                    catch (Exception sqlException)
                    {
                        trace.infoT(mn, sqlException);
                    }
                    // Any failure inside the unit of work reaches the caller wrapped as an
                    // AclPersistenceException. The cause is traced before the exception is thrown.
                    AclPersistenceException ape = new AclPersistenceException(exception);
                    trace.infoT(mn, exception);
                    throw ape;
                }
            }
            catch (Exception exception)
            {
                AclPersistenceException ape = new AclPersistenceException(exception);
                trace.infoT(mn, exception);
                throw ape;
            }
            finally
            {
                // The connection and ticket are released in finally, on success and on failure, so
                // every getConnection call is paired with exactly one release.
                releaseConnection(conn, ticket);
            }

            return result;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * Reads the entry list of one ACL, identified by its external ID. A null ID is rejected.
     */
    public IAclEntryList getAclEntries(String externalAclID) throws AclPersistenceException
    {
        try
        {
            String mn = "getAclEntries(String externalAclID)";
            if (externalAclID == null)
            {
                IllegalArgumentException iae = new IllegalArgumentException();
                trace.infoT(mn, iae);
                throw iae;
            }
            if (trace.beDebug()) logDebug("getAclEntries", "externalAclID " + externalAclID);

            boolean jtaUsed = runningInJTATransaction();
            Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.getAclEntries(String externalAclID)");
            Connection conn = (Connection) conticket[0];
            TransactionTicket ticket = (TransactionTicket) conticket[1];

            IAclEntryList result;
            try
            {
                try
                {
                    // This is a single read, but it goes through the same commit and rollback
                    // handling as the writes, so a connection without JTA or a ticket still has
                    // its local transaction ended.
                    result = uncommittedGetAclEntries(conn, externalAclID);
                    if (!jtaUsed && ticket == null)
                        conn.commit();
                }
                catch (Exception exception)
                {
                    try
                    {
                        if (!jtaUsed && ticket == null)
                            conn.rollback();
                        if (ticket != null)
                            TxManager.setRollbackOnly();
                    }
                    catch (Exception sqlException)
                    {
                        trace.infoT(mn, sqlException);
                    }
                    AclPersistenceException ape = new AclPersistenceException(exception);
                    trace.infoT(mn, exception);
                    throw ape;
                }
            }
            catch (Exception exception)
            {
                AclPersistenceException ape = new AclPersistenceException(exception);
                trace.infoT(mn, exception);
                throw ape;
            }
            finally
            {
                releaseConnection(conn, ticket);
            }

            return result;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * Sets the sort index of one ACL entry. Returns whether the update took effect, and only then
     * raises the owning ACL's change level.
     */
    public boolean setAclEntrySortIndex(String aclEntryID, int sortIndex) throws AclPersistenceException
    {
        try
        {
            String mn = "setAclEntrySortIndex(String aclEntryID, int sortIndex)";
            if (aclEntryID == null)
            {
                IllegalArgumentException iae = new IllegalArgumentException();
                trace.infoT(mn, iae);
                throw iae;
            }
            if (trace.beDebug()) logDebug("setAclEntrySortIndex", "aclEntryID " + aclEntryID + ", sortIndex " + sortIndex);

            boolean jtaUsed = runningInJTATransaction();
            Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.setAclEntrySortIndex(String aclEntryID, int sortIndex)");
            Connection conn = (Connection) conticket[0];
            TransactionTicket ticket = (TransactionTicket) conticket[1];

            boolean result;
            try
            {
                try
                {
                    // The internal ACL ID is looked up from the entry ID after the update, on the
                    // same connection.
                    result = uncommittedSetAclEntrySortIndex(conn, aclEntryID, sortIndex);
                    // The change level is raised only when the update reported success. It uses
                    // the same connection, so the new sort index and the higher change level are
                    // committed or rolled back together.
                    if (result)
                        uncommittedIncreaseAclChangeLevel(conn, uncommittedGetInternalAclIDFromEntryID(conn, aclEntryID));
                    if (!jtaUsed && ticket == null)
                        conn.commit();
                }
                catch (Exception exception)
                {
                    try
                    {
                        if (!jtaUsed && ticket == null)
                            conn.rollback();
                        if (ticket != null)
                            TxManager.setRollbackOnly();
                    }
                    catch (Exception sqlException)
                    {
                        trace.infoT(mn, sqlException);
                    }
                    AclPersistenceException ape = new AclPersistenceException(exception);
                    trace.infoT(mn, exception);
                    throw ape;
                }
            }
            catch (Exception exception)
            {
                AclPersistenceException ape = new AclPersistenceException(exception);
                trace.infoT(mn, exception);
                throw ape;
            }
            finally
            {
                releaseConnection(conn, ticket);
            }

            return result;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * Sets whether one ACL entry propagates. Returns whether the update took effect, and only then
     * raises the owning ACL's change level.
     */
    public boolean setAclEntryPropagation(String aclEntryID, boolean propagate) throws AclPersistenceException
    {
        try
        {
            String mn = "setAclEntryPropagation(String aclEntryID, boolean propagate)";
            if (aclEntryID == null)
            {
                IllegalArgumentException iae = new IllegalArgumentException();
                trace.infoT(mn, iae);
                throw iae;
            }
            if (trace.beDebug()) logDebug("setAclEntryPropagation", "aclEntryID " + aclEntryID + ", propagate " + propagate);

            boolean jtaUsed = runningInJTATransaction();
            Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.setAclEntryPropagation(String aclEntryID, boolean propagate)");
            Connection conn = (Connection) conticket[0];
            TransactionTicket ticket = (TransactionTicket) conticket[1];

            boolean result;
            try
            {
                try
                {
                    result = uncommittedSetAclEntryPropagation(conn, aclEntryID, propagate);
                    // As with the sort index, the propagation flag and the change-level increase
                    // share one transaction and succeed or fail as a unit.
                    if (result)
                        uncommittedIncreaseAclChangeLevel(conn, uncommittedGetInternalAclIDFromEntryID(conn, aclEntryID));
                    if (!jtaUsed && ticket == null)
                        conn.commit();
                }
                catch (Exception exception)
                {
                    try
                    {
                        if (!jtaUsed && ticket == null)
                            conn.rollback();
                        if (ticket != null)
                            TxManager.setRollbackOnly();
                    }
                    catch (Exception sqlException)
                    {
                        trace.infoT(mn, sqlException);
                    }
                    AclPersistenceException ape = new AclPersistenceException(exception);
                    trace.infoT(mn, exception);
                    throw ape;
                }
            }
            catch (Exception exception)
            {
                AclPersistenceException ape = new AclPersistenceException(exception);
                trace.infoT(mn, exception);
                throw ape;
            }
            finally
            {
                releaseConnection(conn, ticket);
            }

            return result;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    public IObjectTypeList getSupportedObjectTypes()
    {
        String mn = "getSupportedObjectTypes";

        // Only the method entry is traced at debug level. This method declares no exception and
        // performs no I/O.
        if (trace.beDebug()) trace.debugT(mn, "");

        ObjectTypeList supportedObjectTypes = new ObjectTypeList();

        // The supported types are the fixed set "node" and "leaf". They are built fresh on each
        // call without database access, so changes a caller makes to the returned list do not
        // affect later calls.
        supportedObjectTypes.add(new ObjectType("node"));
        supportedObjectTypes.add(new ObjectType("leaf"));

        return supportedObjectTypes;
    }

    /**
     * Returns the permissions supported for an object type, from the cache when present and
     * otherwise from the database.
     */
    public IAclPermissionList getSupportedPermissions(IObjectType objectType) throws AclPersistenceException
    {
        try
        {
            String mn = "getSupportedPermissions(IObjectType objectType)";
            // A null object type is rejected before the cache is read, because its name is needed
            // as the key.
            if (objectType == null)
            {
                IllegalArgumentException iae = new IllegalArgumentException();
                trace.infoT(mn, iae);
                throw iae;
            }
            if (trace.beDebug()) logDebug("getSupportedPermissions", "objectType " + objectType.getName());

            // A cached permission list is returned at once, and no connection is taken or released
            // on that path.
            IAclPermissionList supportedPermissions = cacheGetSupportedPermissions(objectType.getName());
            if (supportedPermissions != null)
                return supportedPermissions;

            boolean jtaUsed = runningInJTATransaction();
            Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.getSupportedPermissions(IObjectType objectType)");
            Connection conn = (Connection) conticket[0];
            TransactionTicket ticket = (TransactionTicket) conticket[1];

            IAclPermissionList permissions;
            try
            {
                try
                {
                    // The lookup is keyed by the object type's name, the same key the cache lookup
                    // uses.
                    permissions = uncommittedGetSupportedPermissions(conn, objectType.getName());
                    if (!jtaUsed && ticket == null)
                        conn.commit();
                }
                catch (Exception exception)
                {
                    try
                    {
                        if (!jtaUsed && ticket == null)
                            conn.rollback();
                        if (ticket != null)
                            TxManager.setRollbackOnly();
                    }
                    catch (Exception sqlException)
                    {
                        trace.infoT(mn, sqlException);
                    }
                    AclPersistenceException ape = new AclPersistenceException(exception);
                    trace.infoT(mn, exception);
                    throw ape;
                }
            }
            catch (Exception exception)
            {
                AclPersistenceException ape = new AclPersistenceException(exception);
                trace.infoT(mn, exception);
                throw ape;
            }
            finally
            {
                releaseConnection(conn, ticket);
            }

            return permissions;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * Reads the owner principals of one ACL, identified by its external ID. A null ID is rejected.
     */
    public IPrincipalList getOwners(String externalAclID) throws AclPersistenceException
    {
        try
        {
            String mn = "getOwners(String externalAclID)";
            if (externalAclID == null)
            {
                IllegalArgumentException iae = new IllegalArgumentException();
                trace.infoT(mn, iae);
                throw iae;
            }
            if (trace.beDebug()) logDebug("getOwners", "externalAclID " + externalAclID);

            boolean jtaUsed = runningInJTATransaction();
            Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.getOwners(String externalAclID)");
            Connection conn = (Connection) conticket[0];
            TransactionTicket ticket = (TransactionTicket) conticket[1];

            IPrincipalList result;
            try
            {
                try
                {
                    result = uncommittedGetOwners(conn, externalAclID);
                    if (!jtaUsed && ticket == null)
                        conn.commit();
                }
                catch (Exception exception)
                {
                    try
                    {
                        if (!jtaUsed && ticket == null)
                            conn.rollback();
                        if (ticket != null)
                            TxManager.setRollbackOnly();
                    }
                    catch (Exception sqlException)
                    {
                        trace.infoT(mn, sqlException);
                    }
                    AclPersistenceException ape = new AclPersistenceException(exception);
                    trace.infoT(mn, exception);
                    throw ape;
                }
            }
            catch (Exception exception)
            {
                AclPersistenceException ape = new AclPersistenceException(exception);
                trace.infoT(mn, exception);
                throw ape;
            }
            finally
            {
                releaseConnection(conn, ticket);
            }

            return result;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }



    /**
     * Get members of an ACL permission.
     *
     * @param permissionName the permission, must not be <code>null</code>
     * @return the permission members.
     * @throws java.lang.IllegalArgumentException
     *             if one of the parameters is <code>null</code>.
     * @throws AclPersistenceException if a persistence error occurs.
     */
    public IAclPermissionList getPermissionMembers(String permissionName)
        throws AclPersistenceException {

        // The method name is used for the trace entries and, prefixed with the class name, as the
        // tag passed when taking a connection.
        final String mn = "getPermissionMembers(String permissionName)";

        // A null name is rejected before any connection is taken, so no release is needed on this
        // path.
        if ( permissionName == null ) {
            IllegalArgumentException ex = new IllegalArgumentException();
            trace.infoT( mn, ex );
            throw ex;
        }

        // The guard avoids building the message string when debug tracing is off.
        if ( trace.beDebug() ) {
            logDebug( "getPermissionMembers", "permissionName " + permissionName );
        }

        IAclPermissionList result;
        boolean runningInJTATransaction = runningInJTATransaction();
        Object[] aconObjs = getConnection(
            "JDBCDatabaseConnectionUncached." + mn
        );
        Connection con = (Connection)aconObjs[0];
        TransactionTicket tt = (TransactionTicket)aconObjs[1];
        // The connection and ticket are taken before the try so the finally always releases
        // exactly what was acquired; both may be null-checked only via tt, which selects the
        // transaction mode.
        try {
            try {

                result = uncommittedGetPermissionMembers( con, permissionName );

                // commit transaction
                if ( !runningInJTATransaction && tt == null ) {
                    con.commit();
                }

            } catch ( Exception ex ) {

                try {
                    // rollback transaction
                    if ( !runningInJTATransaction && tt == null ) {
                        con.rollback();
                    }
                    // mark transaction for rollback
                    if ( tt != null ) {
                        TxManager.setRollbackOnly();
                    }
                } catch ( Exception sqlEx ) {
                    // first error stays for the info trace
                    trace.infoT( mn, sqlEx );
                }

                // Every checked or unchecked failure from the query or the commit is wrapped, so
                // callers see only AclPersistenceException from this method besides the
                // null-argument check.
                AclPersistenceException aclEx = new AclPersistenceException( ex );
                trace.infoT( mn, ex );
                throw aclEx;

            }
        } finally {

            // Runs on success and on failure; the ticket is passed back so release matches how the
            // connection was obtained.
            releaseConnection( con, tt );

        }

        return result;
    }



    /**
     * Returns whether an ACL permission is used in at least one ACL.
     *
     * @param permission the permission, must not be <code>null</code>.
     * @return <code>true</code> if the permission is used, otherwise <code>false</code>.
     * @throws java.lang.IllegalArgumentException
     *             if one of the parameters is <code>null</code>.
     * @throws AclPersistenceException if a persistence error occurs.
     */
    public boolean isPermissionUsedInAcl(IAclPermission permission)
        throws AclPersistenceException {

        final String mn = "isPermissionUsedInAcl(IAclPermission permission)";

        if ( permission == null ) {
            IllegalArgumentException ex = new IllegalArgumentException();
            trace.infoT( mn, ex );
            throw ex;
        }

        if ( trace.beDebug() ) {
            logDebug( "isPermissionUsedInAcl", "permission " + permission.getName() );
        }

        boolean result;
        boolean runningInJTATransaction = runningInJTATransaction();
        Object[] aconObjs = getConnection(
            "JDBCDatabaseConnectionUncached." + mn
        );
        Connection con = (Connection)aconObjs[0];
        TransactionTicket tt = (TransactionTicket)aconObjs[1];
        try {
            try {

                // The query uses only the permission's name, so two permission objects with the
                // same name give the same answer.
                result = uncommittedIsUsedPermission( con, permission.getName() );

                // commit transaction
                if ( !runningInJTATransaction && tt == null ) {
                    con.commit();
                }

            } catch ( Exception ex ) {

                try {
                    // rollback transaction
                    if ( !runningInJTATransaction && tt == null ) {
                        con.rollback();
                    }
                    // mark transaction for rollback
                    if ( tt != null ) {
                        TxManager.setRollbackOnly();
                    }
                } catch ( Exception sqlEx ) {
                    // first error stays for the info trace
                    trace.infoT( mn, sqlEx );
                }

                AclPersistenceException aclEx = new AclPersistenceException( ex );
                trace.infoT( mn, ex );
                throw aclEx;

            }
        } finally {

            releaseConnection( con, tt );

        }

        return result;
    }



    /**
     * Returns a list of all affected external ACL IDs where an ACL permission is used.
     *
     * @param permission the permission, must not be <code>null</code>.
     * @return a list of affected external ACL IDs.
     * @throws java.lang.IllegalArgumentException
     *             if one of the parameters is <code>null</code>.
     * @throws AclPersistenceException if a persistence error occurs.
     */
    public List getAffectedAclIDs(IAclPermission permission) throws AclPersistenceException {

        final String mn = "getAffectedAclIDs(IAclPermission permission)";

        if ( permission == null ) {
            IllegalArgumentException ex = new IllegalArgumentException();
            trace.infoT( mn, ex );
            throw ex;
        }

        if ( trace.beDebug() ) {
            logDebug( "getAffectedAclIDs", "permission " + permission.getName() );
        }

        List result;
        boolean runningInJTATransaction = runningInJTATransaction();
        Object[] aconObjs = getConnection(
            "JDBCDatabaseConnectionUncached." + mn
        );
        Connection con = (Connection)aconObjs[0];
        TransactionTicket tt = (TransactionTicket)aconObjs[1];
        try {
            try {

                // The returned list comes straight from the query; it is only handed out after a
                // successful commit, or after the query when the caller owns the transaction.
                result = uncommittedGetAffectedAclIDs( con, permission.getName() );

                // commit transaction
                if ( !runningInJTATransaction && tt == null ) {
                    con.commit();
                }

            } catch ( Exception ex ) {

                try {
                    // rollback transaction
                    if ( !runningInJTATransaction && tt == null ) {
                        con.rollback();
                    }
                    // mark transaction for rollback
                    if ( tt != null ) {
                        TxManager.setRollbackOnly();
                    }
                } catch ( Exception sqlEx ) {
                    // first error stays for the info trace
                    trace.infoT( mn, sqlEx );
                }

                AclPersistenceException aclEx = new AclPersistenceException( ex );
                trace.infoT( mn, ex );
                throw aclEx;

            }
        } finally {

            releaseConnection( con, tt );

        }

        return result;
    }



    /**
     * Get an ACL permission.
     *
     * @param permissionName the permission
     * @return the permission.
     * @throws java.lang.IllegalArgumentException
     *             if one of the parameters is <code>null</code>.
     * @throws AclPersistenceException if a persistence error occurs.
     */
    public IAclPermission getPermission(String permissionName)
        throws AclPersistenceException {

        final String mn = "getPermission(String permissionName)";

        if ( permissionName == null ) {
            IllegalArgumentException ex = new IllegalArgumentException();
            trace.infoT( mn, ex );
            throw ex;
        }

        if ( trace.beDebug() ) {
            logDebug( "getPermission", "permissionName " + permissionName );
        }

        // try to load permission from cache
        IAclPermission result = cacheGetPermission( permissionName );
        if ( result != null ) {
            return result;
        }

        // permission not cached, load from database
        boolean runningInJTATransaction = runningInJTATransaction();
        Object[] aconObjs = getConnection(
            "JDBCDatabaseConnectionUncached." + mn
        );
        Connection con = (Connection)aconObjs[0];
        TransactionTicket tt = (TransactionTicket)aconObjs[1];
        try {
            try {

                // A null result from the database is returned as is; this method does not turn a
                // missing permission into an error.
                result = uncommittedGetPermission( con, permissionName );

                // commit transaction
                if ( !runningInJTATransaction && tt == null ) {
                    con.commit();
                }

            } catch ( Exception ex ) {

                try {
                    // rollback transaction
                    if ( !runningInJTATransaction && tt == null ) {
                        con.rollback();
                    }
                    // mark transaction for rollback
                    if ( tt != null ) {
                        TxManager.setRollbackOnly();
                    }
                } catch ( Exception sqlEx ) {
                    // first error stays for the info trace
                    trace.infoT( mn, sqlEx );
                }

                AclPersistenceException aclEx = new AclPersistenceException( ex );
                trace.infoT( mn, ex );
                throw aclEx;

            }
        } finally {

            releaseConnection( con, tt );

        }

        // A permission loaded from the database is returned without being put into the cache by
        // this method.
        return result;
    }



    /**
     * Get information whether the  ACL of the given externalAclID is locked.
     *
     * @param externalAclID the external ID of the ACL.
     * @return <code>true</code> if the ACL is locked,
     *         otherwise <code>false</code>.
     * @throws java.lang.IllegalArgumentException
     *             if one of the parameters is <code>null</code>.
     * @throws AclPersistenceException if a persistence error occurs.
     */
    public boolean isAclLocked(String externalAclID) throws AclPersistenceException {

        final String mn = "isAclLocked(String externalAclID)";

        if ( externalAclID == null ) {
            IllegalArgumentException ex = new IllegalArgumentException();
            trace.infoT( mn, ex );
            throw ex;
        }

        if ( trace.beDebug() ) {
            logDebug( "isAclLocked", "externalAclID " + externalAclID );
        }

        // Initialised to false, but every path that reaches the return has set it from the query,
        // since failures always throw.
        boolean result = false;
        boolean runningInJTATransaction = runningInJTATransaction();
        Object[] aconObjs = getConnection(
            "JDBCDatabaseConnectionUncached." + mn
        );
        Connection con = (Connection)aconObjs[0];
        TransactionTicket tt = (TransactionTicket)aconObjs[1];
        try {
            try {

                // The lock state is read inside the same transaction rules as the other queries,
                // so under JTA it reflects what the caller's transaction can see.
                result = uncommittedIsAclLocked( con, externalAclID );

                // commit transaction
                if ( !runningInJTATransaction && tt == null ) {
                    con.commit();
                }

            } catch ( Exception ex ) {

                try {
                    // rollback transaction
                    if ( !runningInJTATransaction && tt == null ) {
                        con.rollback();
                    }
                    // mark transaction for rollback
                    if ( tt != null ) {
                        TxManager.setRollbackOnly();
                    }
                } catch ( Exception sqlEx ) {
                    // first error stays for the info trace
                    trace.infoT( mn, sqlEx );
                }

                AclPersistenceException aclEx = new AclPersistenceException( ex );
                trace.infoT( mn, ex );
                throw aclEx;

            }
        } finally {

            releaseConnection( con, tt );

        }

        return result;
    }



    /**
     * Get the user who holds the lock on the ACL of the given externalAclID.
     *
     * @param externalAclID the external ACL ID, must not be <code>null</code>.
     * @return the locking user.
     * @throws java.lang.IllegalArgumentException
     *             if one of the parameters is <code>null</code>.
     * @throws AclPersistenceException if a persistence error occurs.
     */
    public IUser getAclLockingUser(String externalAclID)
        throws AclPersistenceException {

        final String mn = "getAclLockingUser(String externalAclID)";

        if ( externalAclID == null ) {
            IllegalArgumentException ex = new IllegalArgumentException();
            trace.infoT( mn, ex );
            throw ex;
        }

        if ( trace.beDebug() ) {
            logDebug( "getAclLockingUser", "externalAclID " + externalAclID );
        }

        IUser result;
        boolean runningInJTATransaction = runningInJTATransaction();
        Object[] aconObjs = getConnection(
            "JDBCDatabaseConnectionUncached." + mn
        );
        Connection con = (Connection)aconObjs[0];
        TransactionTicket tt = (TransactionTicket)aconObjs[1];
        try {
            try {

                // The locking user is returned as the query gives it; this method adds no check
                // for an unlocked ACL.
                result = uncommittedGetAclLockingUser( con, externalAclID );

                // commit transaction
                if ( !runningInJTATransaction && tt == null ) {
                    con.commit();
                }

            } catch ( Exception ex ) {

                try {
                    // rollback transaction
                    if ( !runningInJTATransaction && tt == null ) {
                        con.rollback();
                    }
                    // mark transaction for rollback
                    if ( tt != null ) {
                        TxManager.setRollbackOnly();
                    }
                } catch ( Exception sqlEx ) {
                    // first error stays for the info trace
                    trace.infoT( mn, sqlEx );
                }

                AclPersistenceException aclEx = new AclPersistenceException( ex );
                trace.infoT( mn, ex );
                throw aclEx;

            }
        } finally {

            releaseConnection( con, tt );

        }

        return result;
    }



    /**
     * Get a list of the external IDs of all ACL of descendant objects.
     *
     * @param externalAclIDRoot the external ID of the ACL forming the root of the search, must not be <code>null</code>.
     * @return a list of descandant external ACL IDs.
     * @throws java.lang.IllegalArgumentException
     *             if one of the parameters is <code>null</code>.
     * @throws AclPersistenceException if a persistence error occurs.
     */
    public List getDescendantsWithAcl(String externalAclIDRoot)
        throws AclPersistenceException {

        final String mn = "getDescendantsWithAcl(String externalAclIDRoot)";

        if ( externalAclIDRoot == null ) {
            IllegalArgumentException ex = new IllegalArgumentException();
            trace.infoT( mn, ex );
            throw ex;
        }

        if ( trace.beDebug() ) {
            logDebug(
                "getDescendantsWithAcl", "externalAclIDRoot " + externalAclIDRoot
            );
        }

        List result;
        boolean runningInJTATransaction = runningInJTATransaction();
        Object[] aconObjs = getConnection(
            "JDBCDatabaseConnectionUncached." + mn
        );
        Connection con = (Connection)aconObjs[0];
        TransactionTicket tt = (TransactionTicket)aconObjs[1];
        try {
            try {

                // Only the root's external ID is passed; the descendants are found by the query
                // itself, not by walking the tree here.
                result = uncommittedGetDescendantsWithAcl( con, externalAclIDRoot );

                // commit transaction
                if ( !runningInJTATransaction && tt == null ) {
                    con.commit();
                }

            } catch ( Exception ex ) {

                try {
                    // rollback transaction
                    if ( !runningInJTATransaction && tt == null ) {
                        con.rollback();
                    }
                    // mark transaction for rollback
                    if ( tt != null ) {
                        TxManager.setRollbackOnly();
                    }
                } catch ( Exception sqlEx ) {
                    // first error stays for the info trace
                    trace.infoT( mn, sqlEx );
                }

                AclPersistenceException aclEx = new AclPersistenceException( ex );
                trace.infoT( mn, ex );
                throw aclEx;

            }

        } finally {
            // Release sits in the finally so that a wrapped failure still returns the connection.
            releaseConnection( con, tt );
        }

        return result;
    }

  /* functions to modify the access control list */
  public JDBCAcl createAcl( IPrincipal owner, String externalAclID, IObjectType objectType ) throws AclPersistenceException, AclExistsException {

    final String methodName = "createAcl(IPrincipal owner, String externalAclID, IObjectType objectType)";

    // Null arguments are rejected before a connection is taken, so no connection needs releasing
    // on this path.
    if( owner == null || externalAclID == null || objectType == null ) {
      IllegalArgumentException ex = new IllegalArgumentException();
      trace.infoT( methodName, ex );
      throw ex;
    }

    if( trace.beDebug() ) {
      logDebug( "createAcl",
          "owner " + owner.getUniqueID() + ", externalAclID " + externalAclID +
          ", objectType " + objectType );
    }

    // The JTA state is read once before work starts. It then decides consistently, in both commit
    // and rollback, whether this method ends the transaction.
    final boolean jtaUsed = runningInJTATransaction();

    Object[] connectionAndTicket = getConnection( "JDBCDatabaseConnectionUncached." + methodName );
    final Connection connection = (Connection) connectionAndTicket[0];
    final TransactionTicket ticket = (TransactionTicket) connectionAndTicket[1];
    try {
      try {
        // The existence check runs on the same connection and in the same transaction as the
        // inserts below. This means the later writes see the same state as the check.
        if( uncommittedCheckAcl( connection, externalAclID ) ) {
          // ACL already exists
          throw new AclExistsException();
        }

        // Entry and owner rows left under this ID without an ACL row are cleared first. Otherwise
        // they would attach to the new ACL, which is returned with empty entries and a single
        // owner.
        uncommittedRemoveAclEntries( connection, externalAclID );
        uncommittedRemoveOwners( connection, externalAclID );

        // the escaped value is not used
        Escape.escapeSqlString( externalAclID, 255 );
        // The owner row is written before the ACL row. If either write reports false, everything
        // is rolled back, so no ACL exists without its owner.
        if( !uncommittedAddOwner( connection, externalAclID, owner ) ) {
          throw new Exception( "can't create owner" );
        }

        if( !uncommittedAddAcl( connection, externalAclID, objectType ) ) {
          throw new Exception( "can't create acl" );
        }

        // Commit only when this method owns the connection, with no JTA transaction and no ticket.
        // Otherwise the surrounding transaction decides when to commit, and committing here would
        // end that transaction's work early.
        if( !jtaUsed && ticket == null ) {
          connection.commit();
        }

      } catch( AclExistsException ex ) {
        try {
          if( !jtaUsed && ticket == null ) {
            connection.rollback();
          }
          // With a ticket, the enclosing transaction is marked rollback-only instead of rolled
          // back here, so its owner cannot commit the partial work.
          if( ticket != null ) {
            TxManager.setRollbackOnly();
          }
        } catch( Exception exc1 ) {  // rollback failed
          trace.infoT( methodName, exc1 );
        }
        trace.infoT( methodName, ex );
        throw ex;
      } catch( Exception ex ) {
        try {
          if( !jtaUsed && ticket == null ) {
            connection.rollback();
          }
          if( ticket != null ) {
            TxManager.setRollbackOnly();
          }
        } catch( Exception exc1 ) {  // rollback failed
          trace.infoT( methodName, exc1 );
        }
        AclPersistenceException ape = new AclPersistenceException(ex);
        trace.infoT( methodName, ex );
        throw ape;
      }

      // ACL successfully created
      PrincipalList lOwners = new PrincipalList();
      lOwners.add(owner);
      // A new ACL starts at change level 0, with only the given owner and no entries, matching the
      // rows just written.
      return( new JDBCAcl( this, externalAclID, objectType, lOwners, new AclEntryList(), 0L ) );

    } catch( AclExistsException ex ) {
      throw ex;
    } catch( Exception ex ) {
      AclPersistenceException ape = new AclPersistenceException(ex);
      trace.infoT( methodName, ex );
      throw ape;
    } finally {
      // The connection and ticket are released on every path, including after the return and after
      // exceptions.
      releaseConnection( connection, ticket );
    }
  }

  // add ACL entry
  public String addAclEntry( String externalAclID, JDBCAclEntry entry ) throws AclPersistenceException,
                                                                               AlreadyAssignedToAclException {

    final String methodName = "addAclEntry(String externalAclID, JDBCAclEntry entry)";

    if( externalAclID == null || entry == null ) {
      IllegalArgumentException ex = new IllegalArgumentException();
      trace.infoT( methodName, ex );
      throw ex;
    }

    if( trace.beDebug() ) {
      logDebug( "addAclEntry", "externalAclID " + externalAclID + ", entryID " + entry.getID() );
    }

    final boolean jtaUsed = runningInJTATransaction();

    Object[] connectionAndTicket = getConnection( "JDBCDatabaseConnectionUncached." + methodName );
    final Connection connection = (Connection) connectionAndTicket[0];
    final TransactionTicket ticket = (TransactionTicket) connectionAndTicket[1];
    try {
      String aclEntryID = null;
      try {
        // A null ID means no entry was added. In that case the change level stays unchanged, and
        // null is returned after the commit.
        aclEntryID = uncommittedAddAclEntry( connection, externalAclID, entry );
        if( aclEntryID != null ) {
          // The change level is raised in the same transaction as the insert, so the new entry and
          // the higher level are committed or rolled back together.
          uncommittedIncreaseAclChangeLevel( connection, externalAclID );
        }
        if( !jtaUsed && ticket == null ) {
          connection.commit();
        }
        return aclEntryID;
      } catch( Exception ex ) {
        try {
          if( !jtaUsed && ticket == null ) {
            connection.rollback();
          }
          if( ticket != null ) {
            TxManager.setRollbackOnly();
          }
        } catch( Exception exc1 ) {  // rollback failed
          trace.infoT( methodName, exc1 );
        }
        AclPersistenceException ape = new AclPersistenceException(ex);
        trace.infoT( methodName, ex );
        throw ape;
      }
    } catch( Exception ex ) {
      AclPersistenceException ape = new AclPersistenceException(ex);
      trace.infoT( methodName, ex );
      throw ape;
    } finally {
      releaseConnection( connection, ticket );
    }
  }

  // remove ACL
  public boolean removeAcl( String externalAclID ) throws AclPersistenceException {

    final String methodName = "removeAcl(String externalAclID)";

    if( externalAclID == null ) {
      IllegalArgumentException ex = new IllegalArgumentException();
      trace.infoT( methodName, ex );
      throw ex;
    }

    if( trace.beDebug() ) {
      logDebug( "removeAcl", "externalAclID " + externalAclID );
    }

    final boolean jtaUsed = runningInJTATransaction();

    Object[] connectionAndTicket = getConnection( "JDBCDatabaseConnectionUncached." + methodName );
    final Connection connection = (Connection) connectionAndTicket[0];
    final TransactionTicket ticket = (TransactionTicket) connectionAndTicket[1];
    try {
      boolean removed = false;
      try {
        // An unknown ID is not an error. Nothing is deleted, the empty transaction is still
        // committed, and false is returned.
        AclRec aclRec = uncommittedGetAcl( connection, externalAclID );
        if( aclRec != null ) {
          // Entries and owners are deleted before the ACL row, so no step leaves child rows
          // pointing at a removed ACL.
          uncommittedRemoveAclEntries( connection, externalAclID );
          uncommittedRemoveOwners( connection, externalAclID );
          uncommittedRemoveAcl( connection, externalAclID );
          removed = true;
        }
        if( !jtaUsed && ticket == null ) {
          connection.commit();
        }
        return removed;
      } catch( Exception ex ) {
        try {
          if( !jtaUsed && ticket == null ) {
            connection.rollback();
          }
          if( ticket != null ) {
            TxManager.setRollbackOnly();
          }
        } catch( Exception exc1 ) {  // rollback failed
          trace.infoT( methodName, exc1 );
        }
        AclPersistenceException ape = new AclPersistenceException(ex);
        trace.infoT( methodName, ex );
        throw ape;
      }
    } catch( Exception ex ) {
      AclPersistenceException ape = new AclPersistenceException(ex);
      trace.infoT( methodName, ex );
      throw ape;
    } finally {
      releaseConnection( connection, ticket );
    }
  }

  // remove ACL entry
  public boolean removeAclEntry( JDBCAclEntry entry ) throws AclPersistenceException {

    final String methodName = "removeAclEntry(JDBCAclEntry entry)";

    if( entry == null ) {
      IllegalArgumentException ex = new IllegalArgumentException();
      trace.infoT( methodName, ex );
      throw ex;
    }

    if( trace.beDebug() ) {
      logDebug( "removeAclEntry", "entryID " + entry.getID() );
    }

    final boolean jtaUsed = runningInJTATransaction();

    Object[] connectionAndTicket = getConnection( "JDBCDatabaseConnectionUncached." + methodName );
    final Connection connection = (Connection) connectionAndTicket[0];
    final TransactionTicket ticket = (TransactionTicket) connectionAndTicket[1];
    try {
      boolean removed = false;
      try {
        // The owning ACL's internal ID is looked up before deleting, because after the entry row
        // is gone it can no longer be found. The change level is raised by this internal ID, not
        // an external one.
        String internalAclID = uncommittedGetInternalAclIDFromEntryID( connection, entry.getID() );
        // If the entry has no ACL, nothing is deleted and false is returned.
        if( internalAclID != null ) {
          removed = uncommittedRemoveAclEntry( connection, entry.getID() );
          // The level is raised only when a row was actually deleted, so a repeated removal of the
          // same entry leaves the level alone.
          if( removed ) {
            uncommittedIncreaseAclChangeLevel( connection, internalAclID );
          }
        }
        if( !jtaUsed && ticket == null ) {
          connection.commit();
        }
        return removed;
      } catch( Exception ex ) {
        try {
          if( !jtaUsed && ticket == null ) {
            connection.rollback();
          }
          if( ticket != null ) {
            TxManager.setRollbackOnly();
          }
        } catch( Exception exc1 ) {  // rollback failed
          trace.infoT( methodName, exc1 );
        }
        AclPersistenceException ape = new AclPersistenceException(ex);
        trace.infoT( methodName, ex );
        throw ape;
      }
    } catch( Exception ex ) {
      AclPersistenceException ape = new AclPersistenceException(ex);
      trace.infoT( methodName, ex );
      throw ape;
    } finally {
      releaseConnection( connection, ticket );
    }
  }

  // add supported permission
  public boolean addSupportedPermission( IObjectType objectType, IAclPermission permission ) throws AclPersistenceException, PredefinedPermissionException {

    final String methodName = "addSupportedPermission(IObjectType objectType, IAclPermission permission)";

    if( objectType == null || permission == null ) {
      IllegalArgumentException ex = new IllegalArgumentException();
      trace.infoT( methodName, ex );
      throw ex;
    }

    if( trace.beDebug() ) {
      logDebug( "addSupportedPermission", "objectType " + objectType.getName() + ", permission " + permission.getName() );
    }

    final boolean jtaUsed = runningInJTATransaction();

    Object[] connectionAndTicket = getConnection( "JDBCDatabaseConnectionUncached." + methodName );
    final Connection connection = (Connection) connectionAndTicket[0];
    final TransactionTicket ticket = (TransactionTicket) connectionAndTicket[1];
    try {
      try {
        // Predefined permissions cannot be added as supported permissions. This check comes before
        // any write, so nothing needs undoing beyond the rollback below.
        if( uncommittedIsPredefinedPermission( connection, permission.getName() ) ) {
          throw new PredefinedPermissionException();
        }
        boolean added = false;
        // Adding a permission that is already supported for this type writes nothing and returns
        // false, so repeated calls are harmless.
        if( !uncommittedIsSupportedPermission( connection, permission.getName(), objectType.getName() ) ) {
          added = uncommittedAddSupportedPermission( connection, permission.getName(), objectType.getName() );
        }
        if( !jtaUsed && ticket == null ) {
          connection.commit();
        }
        return added;
      } catch( PredefinedPermissionException ex ) {
        try {
          if( !jtaUsed && ticket == null ) {
            connection.rollback();
          }
          if( ticket != null ) {
            TxManager.setRollbackOnly();
          }
        } catch( Exception exc1 ) {  // rollback failed
          trace.infoT( methodName, exc1 );
        }
        trace.infoT( methodName, ex );
        throw ex;
      } catch( Exception ex ) {
        try {
          if( !jtaUsed && ticket == null ) {
            connection.rollback();
          }
          if( ticket != null ) {
            TxManager.setRollbackOnly();
          }
        } catch( Exception exc1 ) {  // rollback failed
          trace.infoT( methodName, exc1 );
        }
        AclPersistenceException ape = new AclPersistenceException(ex);
        trace.infoT( methodName, ex );
        throw ape;
      }
    } catch( PredefinedPermissionException ex ) {
      throw ex;
    } catch( Exception ex ) {
      AclPersistenceException ape = new AclPersistenceException(ex);
      trace.infoT( methodName, ex );
      throw ape;
    } finally {
      releaseConnection( connection, ticket );
    }
  }

	/**
	 * Removes the permission as a supported permission for objects of type <objType> in the JDBC database.
	 */
	public boolean removeSupportedPermission(IObjectType objType, IAclPermission permission)
		throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException {
		String methodName = "removeSupportedPermission(IObjectType objectType, IAclPermission permission)";

		// A null argument is rejected before a connection is taken, so nothing needs to be
		// released on this path.
		if (objType == null || permission == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(methodName, iae);
			throw iae;
		}

		if (trace.beDebug()) {
			logDebug(
				"removeSupportedPermission",
				"objectType " + objType.getName() + ", permission " + permission.getName());
		}

		boolean isJTATransaction = runningInJTATransaction();

		Object[] connectionData = getConnection("JDBCDatabaseConnectionUncached.removeSupportedPermission(IObjectType objectType, IAclPermission permission)");

		Connection connection = (Connection) connectionData[0];
		TransactionTicket transactionTicket = (TransactionTicket) connectionData[1];

		// The predefined and in-use checks run before any delete, so a rejected request never
		// changes any rows.
		try {
			// Check whether this permission is predefined
			if (uncommittedIsPredefinedPermission(connection, permission.getName())) {
				throw new PredefinedPermissionException();
			}

			// Check whether the permission is a permission in use
			if (uncommittedIsUsedPermission(connection, permission.getName())) {
				throw new PermissionUsedException();
			}

			// check if object is already supported
			boolean result = false;

			// Deleting only when the pair is supported makes the result false for a permission
			// that was never supported for this type; the removal call still decides the returned
			// value.
			if (uncommittedIsSupportedPermission(connection, permission.getName(), objType.getName())) {
				result = uncommittedRemoveSupportedPermission(connection, permission.getName(), objType.getName());
			}

			// Commit only when this method owns the transaction: outside a JTA transaction and
			// without a ticket from getConnection. Otherwise the surrounding transaction decides
			// when the work becomes durable.
			if (!isJTATransaction && (transactionTicket == null)) {
				connection.commit();
			}

			return result;
		} catch (PredefinedPermissionException pe) {
			try {
				if (!isJTATransaction && (transactionTicket == null)) {
					connection.rollback();
				}
				// A ticket means the connection belongs to a transaction managed by TxManager, so
				// the whole transaction is marked for rollback instead of rolling back the
				// connection directly.
				if (transactionTicket != null) {
					TxManager.setRollbackOnly();
				}
			} catch (Exception e1) {
				// A failure while rolling back is only traced, so the exception that caused the
				// rollback is the one that reaches the caller.
				trace.infoT(methodName, e1);
			}
			trace.infoT(methodName, pe);
			throw pe;
		} catch (PermissionUsedException pe) {
			try {
				if (!isJTATransaction && (transactionTicket == null)) {
					connection.rollback();
				}
				if (transactionTicket != null) {
					TxManager.setRollbackOnly();
				}
			} catch (Exception e1) {
				trace.infoT(methodName, e1);
			}
			trace.infoT(methodName, pe);
			throw pe;
		} catch (Exception e) {
			// In case an SQL Exception occurred on the way, rollback transaction, but ignore any exception which
			// might be thrown in rollback because we have an exception to throw which hides this other exception.
			try {
				if (!isJTATransaction && (transactionTicket == null)) {
					connection.rollback();
				}
				if (transactionTicket != null) {
					TxManager.setRollbackOnly();
				}
			} catch (Exception e1) {
				trace.infoT(methodName, e1);
			}

			AclPersistenceException ape = new AclPersistenceException(e);
			trace.infoT(methodName, e);
			throw ape;
		} finally {
			// Runs on every path, commit or rollback, so the connection and ticket from
			// getConnection are always handed back.
			releaseConnection(connection, transactionTicket);
		}
	}


	/**
	 * Creates a new permission with name <name> in the JDBC database. Implements
	 * auto-rollback logic.
	 *
	 * @param name the name of the new permission
	 * @return the new permission object
	 * @exception PermissionExistsException if a <code>Permission</code> object with that <code>name</code> already
	 *   exists in the database.
	 */
	public IAclPermission createPermission(String name)
		throws AclPersistenceException, PermissionExistsException {
		String methodName = "createPermission(String name)";

		if (name == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(methodName, iae);
			throw iae;
		}

		if (trace.beDebug()) {
			logDebug("createPermission", "name " + name);
		}

		boolean isJTATransaction = runningInJTATransaction();

		Object[] connectionData = getConnection("JDBCDatabaseConnectionUncached.createPermission(String name)");

		Connection connection = (Connection) connectionData[0];
		TransactionTicket transactionTicket = (TransactionTicket) connectionData[1];

		try {
			// Check whether the permission to be created already exists, in this case throw
			// PermissionExistsException
			if (uncommittedCheckPermission(connection, name)) {
				throw new PermissionExistsException();
			}

			// Remove all permission group memberships targeting this permission
			uncommittedRemovePermissionMembers(connection, name);
			// Remove all supported permission relationships for this permission to make sure
			// that the supported permission relationship does not show up if it has been
			// defined before.
			uncommittedRemoveSupportedPermission(connection, name, "leaf");
			uncommittedRemoveSupportedPermission(connection, name, "node");

			// Store the permission in the database
			uncommittedAddPermission(connection, name, false);

			if (!isJTATransaction && (transactionTicket == null)) {
				connection.commit();
			}

			// Create the new permission object
			IAclPermission permission = new JDBCPermission(this, name, false, new AclPermissionList());

			return permission;
		} catch (PermissionExistsException pe) { // Rollback exception
			try {
				if (!isJTATransaction && (transactionTicket == null)) {
					connection.rollback();
				}
				if (transactionTicket != null) {
					TxManager.setRollbackOnly();
				}
			} catch (Exception e1) {
				trace.infoT(methodName, e1);
			}
			trace.infoT(methodName, pe);
			throw pe;
		} catch (Exception e) {
			// In case an SQL Exception occurred on the way, rollback transaction, but ignore any exception which
			// might be thrown in rollback because we have an exception to throw which hides this other exception.
			try {
				if (!isJTATransaction && (transactionTicket == null)) {
					connection.rollback();
				}
				if (transactionTicket != null) {
					TxManager.setRollbackOnly();
				}
			} catch (Exception e1) {
				trace.infoT(methodName, e1);
			}

			AclPersistenceException ape = new AclPersistenceException(e);
			trace.infoT(methodName, e);
			throw ape;
		} finally {
			releaseConnection(connection, transactionTicket);
		}
	}

	/**
	 * Creates a new permission with name <name> in the JDBC database. Implements
	 * auto-rollback logic. Additionally, this permission is stored as a supported
	 * permission for the object type "leaf".
	 *
	 * @param name the name of the new permission
	 * @return the new permission object
	 * @exception PermissionExistsException if a <code>Permission</code> object with that <code>name</code> already
	 *   exists in the database.
	 */
	public IAclPermission createPermissionAndAddSupportedPermission(String name)
		throws AclPersistenceException, PermissionExistsException {
		String methodName = "createPermissionAndAddSupportedPermission";

		if (name == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT("createPermissionAndAddSupportedPermission", iae);
			throw iae;
		}

		// Unlike the other methods, this debug call is not guarded by trace.beDebug(), so the
		// message string is built on every call.
		logDebug("createPermissionAndAddSupportedPermission", "name " + name);

		boolean isJTATransaction = runningInJTATransaction();

		// The label passed here is the same one createPermission uses.
		Object[] connectionData = getConnection("JDBCDatabaseConnectionUncached.createPermission(String name)");

		Connection connection = (Connection) connectionData[0];
		TransactionTicket transactionTicket = (TransactionTicket) connectionData[1];

		// Rollback is deferred to the finally block and triggered through this flag, so both catch
		// branches share a single rollback path that runs before the connection is released.
		boolean rollbackNeeded = false;

		try {
			// Check whether the permission to be created already exists, in this case throw
			// PermissionExistsException
			if (uncommittedCheckPermission(connection, name)) {
				throw new PermissionExistsException();
			}

			// Remove all permission group memberships targeting this permission
			uncommittedRemovePermissionMembers(connection, name);
			// Remove all supported permission relationships for this permission to make sure
			// that the supported permission relationship does not show up if it has been
			// defined before.
			uncommittedRemoveSupportedPermission(connection, name, "leaf");
			uncommittedRemoveSupportedPermission(connection, name, "node");

			// Store the permission in the database
			uncommittedAddPermission(connection, name, false);

			// The supported relation is added after the permission row and in the same
			// transaction, so a failure here also rolls back the new permission.
			uncommittedAddSupportedPermission(connection, name, "leaf");

			if (!isJTATransaction && (transactionTicket == null)) {
				connection.commit();
			}

			// Create the new permission object
			IAclPermission permission = new JDBCPermission(this, name, false, new AclPermissionList());

			return permission;
		} catch (PermissionExistsException pe) { // Rollback exception
			rollbackNeeded = true;
			trace.infoT("createPermissionAndAddSupportedPermission", pe);
			throw pe;
		} catch (Exception e) {
			// In case an SQL Exception occurred on the way, rollback transaction, but ignore any exception which
			// might be thrown in rollback because we have an exception to throw which hides this other exception.
			rollbackNeeded = true;

			AclPersistenceException ape = new AclPersistenceException(e);
			trace.infoT("createPermissionAndAddSupportedPermission", e);
			throw ape;
		} finally {
			// The flag is set only by the catch blocks. Exceptions not derived from Exception,
			// such as Errors, leave it false, so no rollback is attempted for them.
			if (rollbackNeeded) {
				try {
					if (!isJTATransaction && (transactionTicket == null)) {
						connection.rollback();
					}
					if (transactionTicket != null) {
						TxManager.setRollbackOnly();
					}
				} catch (Exception e1) {
					trace.infoT("createPermissionAndAddSupportedPermission", e1);
				}
			}
			releaseConnection(connection, transactionTicket);
		}
	}

	/**
	 * Removes the permission <permission> from the JDBC database.
	 *
	 * @return True if there was a relation which has been removed; False otherwise.
	 */
	public boolean removePermission(IAclPermission permission)
		throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException {
		String methodName = "removePermission(IAclPermission permission)";

		if (permission == null) {
			IllegalArgumentException iae = new IllegalArgumentException();
			trace.infoT(methodName, iae);
			throw iae;
		}

		if (trace.beDebug()) {
			logDebug("removePermission", "permission " + permission.getName());
		}

		boolean isJTATransaction = runningInJTATransaction();

		Object[] connectionData = getConnection("JDBCDatabaseConnectionUncached.removePermission(IAclPermission permission)");

		Connection connection = (Connection) connectionData[0];
		TransactionTicket transactionTicket = (TransactionTicket) connectionData[1];

		try {
			// Check whether this permission is predefined
			if (uncommittedIsPredefinedPermission(connection, permission.getName())) {
				throw new PredefinedPermissionException();
			}

			// Check whether the permission is a permission in use
			if (uncommittedIsUsedPermission(connection, permission.getName())) {
				throw new PermissionUsedException();
			}

			// Remove this permission if it is a group (delete all permission group memberships where permission is group)
			uncommittedRemovePermissionMembers(connection, permission.getName());

			// Remove all supported permission relationships for this permission
			uncommittedRemoveSupportedPermission(connection, permission.getName(), "leaf");
			uncommittedRemoveSupportedPermission(connection, permission.getName(), "node");

			// Remove the permission from the permission table
			boolean rtn = uncommittedRemovePermission(connection, permission.getName());

			if (!isJTATransaction && (transactionTicket == null)) {
				connection.commit();
			}

			return rtn;
		} catch (PredefinedPermissionException pe) {
			try {
				if (!isJTATransaction && (transactionTicket == null)) {
					connection.rollback();
				}
				if (transactionTicket != null) {
					TxManager.setRollbackOnly();
				}
			} catch (Exception e1) {
				trace.infoT(methodName, e1);
			}
			trace.infoT(methodName, pe);
			throw pe;
		} catch (PermissionUsedException pe) {
			try {
				if (!isJTATransaction && (transactionTicket == null)) {
					connection.rollback();
				}
				if (transactionTicket != null) {
					TxManager.setRollbackOnly();
				}
			} catch (Exception e1) {
				trace.infoT(methodName, e1);
			}
			trace.infoT(methodName, pe);
			throw pe;
		} catch (Exception e) {
			// In case an SQL Exception occurred on the way, rollback transaction, but ignore any
			// exception which might be thrown in rollback because we have an exception to throw
			// which hides this other exception.
			try {
				if (!isJTATransaction && (transactionTicket == null)) {
					connection.rollback();
				}
				if (transactionTicket != null) {
					TxManager.setRollbackOnly();
				}
			} catch (Exception e1) {
				trace.infoT(methodName, e1);
			}

			AclPersistenceException ape = new AclPersistenceException(e);
			trace.infoT(methodName, e);
			throw ape;
		} finally {
			releaseConnection(connection, transactionTicket);
		}
	}

    /**
     * Sets the specified permission as a member of the permission with the
     * specified permission name.
     * The specified permission is not set as permission member if it is already
     * a member of that permission, or if that permission is a member of it.
     * The permission to which the permission is added as a member must not be
     * a predefined permission.
     *
     * @param permissionName The name of the permission.
     * @param permission The permission set as the permission member.
     * @return TRUE if the permission has been added, FALSE otherwise.
     *
     * @throws AclPersistenceException The request failed and was not committed. A rejection
     *                (permission member exists, predefined or already used permission)
     *                is passed on as the cause of this exception.
     * @throws IllegalArgumentException permissionName or/and permission are null.
     */
    public boolean addPermissionMember(String permissionName, IAclPermission permission) throws AclPersistenceException, PermissionExistsException, PredefinedPermissionException, PermissionUsedException {
        // A null argument is rejected before a connection is taken, so this
        // IllegalArgumentException reaches the caller as is and is not wrapped in an
        // AclPersistenceException.
        final String mn = "addPermissionMember(String permissionName, IAclPermission permission)";
        if (permissionName == null || permission == null) {
            IllegalArgumentException iae = new IllegalArgumentException();
            trace.infoT(mn, iae);
            throw iae;
        }
        
        if (trace.beDebug())  logDebug("addPermissionMember", "permissionName " + permissionName + ", permission " + permission.getName());

        // Read before the connection is taken; together with the ticket it decides whether this
        // method commits and rolls back on its own or leaves that to the surrounding transaction.
        boolean jtaUsed = runningInJTATransaction();

        // The returned array holds the connection at index 0 and a TransactionTicket, possibly
        // null, at index 1.
        Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.addPermissionMember(String permissionName, IAclPermission permission)");
        Connection conn = (Connection)conticket[0];
        TransactionTicket ticket = (TransactionTicket)conticket[1];
        // Every exception thrown from the inner try, including the rejections rethrown there, is
        // caught again by the outer catch and wrapped in an AclPersistenceException, so callers
        // see a rejection only as its cause.
        try {
            try {
                // Membership is checked both ways, so a permission can never become a member of
                // one of its own members, and re-adding an existing member is rejected rather than
                // ignored.
                IAclPermission parent = uncommittedGetPermission(conn, permissionName);
                if (isPermissionMember(parent, permission))
                    throw new PermissionExistsException();
                if (isPermissionMember(permission, parent))
                    throw new PermissionExistsException();
                
                if (uncommittedIsPredefinedPermission(conn, permissionName))
                    throw new PredefinedPermissionException();
                
                // A permission that is already in use can no longer get new members, with one
                // exception: "owner" is still changed and only a warning is traced.
                if (uncommittedIsUsedPermission(conn, permissionName))
                    if ("owner".equals(permissionName))
                        trace.warningT(mn, "Modifying 'owner' permission although it is already used; adding permision member: " + permission.getName());
                    else
                        throw new PermissionUsedException();
                
                boolean changed = uncommittedAddPermissionMember(conn, permissionName, permission.getName());
                
                // The commit happens only when neither a JTA transaction nor a ticket is active;
                // otherwise the enclosing transaction decides, and the change stays uncommitted
                // here.
                if (!jtaUsed && ticket == null) conn.commit();
            
                return changed;
            } catch (PermissionExistsException e) {
                // Rollback follows the same rule as commit. With a ticket, the enclosing
                // transaction is only marked rollback-only. A failing rollback is traced and
                // swallowed so the original exception is the one that propagates.
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null) TxManager.setRollbackOnly();
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                trace.infoT(mn, e);
                throw e;
            } catch (PredefinedPermissionException e) {
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null)  TxManager.setRollbackOnly();
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                trace.infoT(mn, e);
                throw e;
            } catch (PermissionUsedException e) {
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null)  TxManager.setRollbackOnly();
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                throw e;
            } catch (Exception e) {
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null)  TxManager.setRollbackOnly();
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
            // Runs on every path, including rejections and wrapped failures, so the connection and
            // ticket are always handed back.
            releaseConnection(conn, ticket);
        }
    }

    /**
     * Removes the specified permission as permission member of the first specified permission.
     *
     * @param permissionName The name of the permission.
     * @param permission The permission that should be removed as permission member.
     * @return TRUE if the permission has been removed as permission member, FALSE otherwise.
     *
     * @throws AclPersistenceException The request failed and was not committed. A rejection
     *                (predefined or already used permission) is passed on as the cause
     *                of this exception.
     * @throws IllegalArgumentException permissionName or/and permission are null.
     */
    public boolean removePermissionMember(String permissionName, IAclPermission permission) throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException {
        final String mn = "removePermissionMember(String permissionName, IAclPermission permission)";
        // Checked before a connection is taken, so a null argument is never wrapped and nothing
        // needs releasing.
        if (permissionName == null || permission == null) {
            IllegalArgumentException iae = new IllegalArgumentException();
            trace.infoT(mn, iae);
            throw iae;
        }
        
        if (trace.beDebug())  logDebug("removePermissionMember", "permissionName " + permissionName + ", permission " + permission.getName());
        
        boolean jtaUsed = runningInJTATransaction();

        Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.removePermissionMember(String permissionName, IAclPermission permission)");
        Connection conn = (Connection)conticket[0];
        TransactionTicket ticket = (TransactionTicket)conticket[1];
        try {
            // The outer catch wraps the rethrown rejections, so callers see them only as the cause
            // of an AclPersistenceException.
            try {
                // Unlike addPermissionMember, there is no exemption for "owner" here: any used
                // permission rejects member removal.
                if (uncommittedIsPredefinedPermission(conn, permissionName))
                    throw new PredefinedPermissionException();
                
                if (uncommittedIsUsedPermission(conn, permissionName))
                    throw new PermissionUsedException();
                
                boolean changed = uncommittedRemovePermissionMember(conn, permissionName, permission.getName());
                
                // Committed here only outside JTA and without a ticket; otherwise the enclosing
                // transaction decides.
                if (!jtaUsed && ticket == null) conn.commit();
                
                return changed;
            } catch (PredefinedPermissionException e) {
                // A failing rollback is traced and swallowed so the rejection itself still
                // propagates.
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null) TxManager.setRollbackOnly();
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                trace.infoT(mn, e);
                throw e;
            } catch (PermissionUsedException e) {
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null) TxManager.setRollbackOnly();
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                throw e;
            } catch (Exception e) {
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null) TxManager.setRollbackOnly();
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
            // Always releases the connection and ticket, whatever the outcome.
            releaseConnection(conn, ticket);
        }
    }

    /**
     * Adds a given principal as owner of the ACL for the specified external ACL ID.
     *
     * @param externalAclID The external ID of the ACL.
     * @param owner The principal that should be set as owner.
     * @return TRUE if the principal has been set as owner of the ACL, FALSE otherwise.
     *
     * @throws AclPersistenceException An exception occurred and the SQL
     *          request was not committed.
     * @throws IllegalArgumentException If the <code>externalAclID</code> or/and <code>owner</code>
     *          are null.
     */
    public boolean addOwner(String externalAclID, IPrincipal owner) throws AclPersistenceException {
        final String mn = "addOwner(String externalAclID, IPrincipal owner)";
        // Validated before a connection is taken, so this exception is thrown directly and never
        // wrapped.
        if (externalAclID == null || owner == null) {
            IllegalArgumentException iae = new IllegalArgumentException();
            trace.infoT(mn, iae);
            throw iae;
        }
        
        if (trace.beDebug())  logDebug("addOwner", "externalAclID " + externalAclID + ", owner " + owner.getUniqueID());

        boolean jtaUsed = runningInJTATransaction();

        Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.addOwner(String externalAclID, IPrincipal owner)");
        Connection conn = (Connection)conticket[0];
        TransactionTicket ticket = (TransactionTicket)conticket[1];
        try {
            try {
                boolean changed = false;
                // Checking first makes adding an existing owner a no-op: it returns false, and the
                // ACL change level stays unchanged.
                if (!uncommittedIsOwner(conn, externalAclID, owner)) {
                    changed = uncommittedAddOwner(conn, externalAclID, owner);
                    // The change level is raised only when a row was actually added, and it runs
                    // on the same connection, so both changes commit or roll back together.
                    if (changed) {
                        uncommittedIncreaseAclChangeLevel(conn, externalAclID);
                    }
                }
            
                // Committed here only outside JTA and without a ticket; otherwise the enclosing
                // transaction decides.
                if (!jtaUsed && ticket == null) conn.commit();
                
                return changed;
            } catch (Exception e) {
                // A failing rollback is traced and swallowed so the original failure is the one
                // wrapped and rethrown.
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null) TxManager.setRollbackOnly();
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
            // Always releases the connection and ticket.
            releaseConnection(conn, ticket);
        }
    }

    /**
     * Removes a given principal as owner of the ACL for the specified external ACL ID.
     *
     * @param externalAclID The external ID of the ACL.
     * @param owner The principal that should be removed as owner.
     * @return TRUE if the specified principal has been removed as owner, FALSE otherwise.
     *
     * @throws AclPersistenceException An exception occurred and the SQL
     *          request was not committed. If <code>owner</code> is the last
     *          owner of the ACL, the cause is a LastOwnerException.
     * @throws IllegalArgumentException If the <code>externalAclID</code> or/and <code>owner</code>
     *          are null.
     */
    public boolean removeOwner(String externalAclID, IPrincipal owner) throws AclPersistenceException, LastOwnerException {
        final String mn = "removeOwner(String externalAclID, IPrincipal owner)";
        // Validated before a connection is taken, so this exception is thrown directly and never
        // wrapped.
        if (externalAclID == null || owner == null) {
            IllegalArgumentException iae = new IllegalArgumentException();
            trace.infoT(mn, iae);
            throw iae;
        }
        if (trace.beDebug())  logDebug("removeOwner", "externalAclID " + externalAclID + ", owner " + owner.getUniqueID());
        
        boolean jtaUsed = runningInJTATransaction();

        Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.removeOwner(String externalAclID, IPrincipal owner)");
        Connection conn = (Connection)conticket[0];
        TransactionTicket ticket = (TransactionTicket)conticket[1];
        try {
            try {
                boolean changed = false;
                // The last-owner check must come before the delete, so an ACL is never left
                // without an owner. The resulting LastOwnerException is wrapped by the outer catch
                // and reaches the caller as the cause of an AclPersistenceException.
                if (uncommittedIsLastOwner(conn, externalAclID, owner))
                    throw new LastOwnerException();
                changed = uncommittedRemoveOwner(conn, externalAclID, owner);
                // The change level is raised only when an owner row was actually removed. Removing
                // a principal that is not an owner returns false and leaves the level unchanged.
                if (changed) {
                    uncommittedIncreaseAclChangeLevel(conn, externalAclID);
                }
            
                // Committed here only outside JTA and without a ticket; otherwise the enclosing
                // transaction decides.
                if (!jtaUsed && ticket == null) conn.commit();
            
                return changed;
            } catch (LastOwnerException e) {
                // With a ticket, the enclosing transaction is marked rollback-only, so the removal
                // cannot be committed by the caller either.
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null) TxManager.setRollbackOnly();
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                trace.infoT(mn, e);
                throw e;
            } catch (Exception e) {
                try {
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null) TxManager.setRollbackOnly();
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
            // Always releases the connection and ticket.
            releaseConnection(conn, ticket);
        }
    }

    /**
     * Deletes all ACL entries bound to a principal with the given unique ID, and
     * the ownership of this principal as owner of ACLs.
     *
     * @param principalID The string identifying a principal.
     *
     * @throws AclPersistenceException An exception occurred while removing the ownership
     *          or the ACL entries, and the SQL request was not committed.
     * @throws IllegalArgumentException principalID is null.
     */
    public void deletePrincipal(String principalID) throws AclPersistenceException {
        final String mn = "deletePrincipal(String principalID)";
        // Validated before a connection is taken, so this exception is thrown directly and never
        // wrapped.
        if (principalID == null) {
            IllegalArgumentException iae = new IllegalArgumentException();
            trace.infoT(mn, iae);
            throw iae;
        }
        if (trace.beDebug())  logDebug("deletePrincipal", "principal " + principalID);
        
        boolean jtaUsed = runningInJTATransaction();

        Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.deletePrincipal(IPrincipal principal)");
        Connection conn = (Connection)conticket[0];
        TransactionTicket ticket = (TransactionTicket)conticket[1];
        try {
            try {
                // Ownerships and ACL entries are removed on one connection and committed once, so
                // a failure in either step rolls back both. No last-owner check is made here, and
                // no change level is raised.
                uncommittedRemoveOwnerGlobal(conn, principalID);
                uncommittedRemoveAclEntriesGlobal(conn, principalID);
            
                // Committed here only outside JTA and without a ticket; otherwise the enclosing
                // transaction decides.
                if (!jtaUsed && ticket == null) conn.commit();
            } catch (Exception e) {
                try {
                    // A failing rollback is traced and swallowed so the original failure is the
                    // one wrapped and rethrown.
                    if (!jtaUsed && ticket == null) conn.rollback();
                    if (ticket != null) TxManager.setRollbackOnly();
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
        }  finally {
            // Always releases the connection and ticket.
            releaseConnection(conn, ticket);
        }
    }
    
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
		boolean exact = srh.length() > 255;
		if(exact) {
			srh = srh.substring(0, 255);
			query.append("=? AND \"RIDSTARTH\"=?");
		} else
			query.append(" LIKE ?");

		if(trace.beInfo())
			trace.infoT(mn, query.toString());
		PreparedStatement st = connection.prepareStatement(query.toString());
		st.setString(2, srh);
		// For the exact comparison, the hash is taken from the same truncated string that is bound
		// to RIDSTART, so both conditions describe the same prefix.
		if(exact)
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

    private IPrincipal getPrincipal(String id) {
        try {
            // Ids that start with ROLE are resolved through the role factory, and all others
            // through the principal factory.
            if (!id.startsWith("ROLE")) {
                return UMFactory.getPrincipalFactory().getPrincipal(id);
            }
            IRoleFactory roleFactory = UMFactory.getRoleFactory();
            if (roleFactory != null) {
                // method does not exist in the interface; it fetches the role without checking
                // that it still exists
                return ((RoleFactory) roleFactory).getRoleWithoutExistenceCheck(id, Util.EMPTY_ATTRIBUTE_LIST);
            } else {
                // Without a role factory the id resolves to null, and the entry that uses it is
                // dropped by the caller.
                return null;
            }
        } catch (UMException e) {
            trace.infoT("getPrincipal(String)", "Can't get principal " + id, e);
            return null;
        }
    }

    private void checkInsertInitialPermissions(Connection conn, TransactionTicket ticketOfCreatedTransaction) throws AclPersistenceException {
        final String mn = "checkInsertInitialPermissions(Connection conn)";

        // The JTA state is read once, before any work, so the commit and rollback below use the
        // same decision.
        boolean jtaUsed = runningInJTATransaction();

        try {
            // Each set of initial data is inserted only when its check finds none, so running this
            // again does not duplicate rows.
            if (!uncommittedCheckInitialPermissions(conn)) {
                uncommittedInsertInitialPermissions(conn);
            }

            if (!uncommittedCheckInitialSupportedPermissions(conn)) {
                uncommittedInsertInitialSupportedPermissions(conn);
            }

            // A commit happens only when this method owns the transaction: no JTA transaction is
            // running and no ticket was handed in. Otherwise the caller's transaction decides.
            if (!jtaUsed && ticketOfCreatedTransaction == null) {
                conn.commit();
            }

        } catch (Exception e) {
            try {
                if (!jtaUsed && ticketOfCreatedTransaction == null) {
                    conn.rollback();
                }
                // Inside a transaction that was handed in, a failure only marks it rollback-only
                // and leaves the final outcome to its owner.
                if (ticketOfCreatedTransaction != null) {
                    TxManager.setRollbackOnly();
                }
            } catch (Exception sqlException) {
                trace.infoT(mn, sqlException);
            }
            AclPersistenceException ape = new AclPersistenceException(e);
            trace.infoT(mn, e);
            throw ape;
        }
    }

    private AclRec uncommittedGetAcl(Connection connection, String externalAclID) throws SQLException {
        String mn = "uncommittedGetAcl(Connection connection, String externalAclID)";
        AclRec result = null;

        String query = "SELECT * FROM \"UME_ACL_ACL\" "
                + "WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\"=?";

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }

        PreparedStatement st = connection.prepareStatement(query);

        SqlResult queryResult = query(
                connection,
                st,
                1,
                Escape.escapeSqlString(externalAclID, 0),
                2);

        if (queryResult != null) {
            try {
                // Only the first matching row is used; with no row the method returns null.
                if (queryResult.m_result.next()) {
                    String objectType = trim(Escape.unescapeSqlString(queryResult.m_result.getString("OBJECT_TYPE")));
                    long changeLevel = queryResult.m_result.getLong("CHANGE_LEVEL");
                    result = new AclRec(externalAclID, objectType, changeLevel);
                }
            } finally {
                queryResult.close();
            }
        }

        return result;
    }

    private String uncommittedGetInternalAclIDFromEntryID(Connection connection, String entryID) throws SQLException {
        String mn = "uncommittedGetInternalAclIDFromEntryID(Connection connection, String entryID)";
        String result = null;

        String query = "SELECT \"RID\" FROM \"UME_ACL_ACLENTRY\" "
                + "WHERE \"ID\"=?";

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }

        PreparedStatement st = connection.prepareStatement(query);
        st.setString(1, entryID);

        SqlResult queryResult = query(connection, st, 0, null, -1);

        if (queryResult != null) {
            try {
                // Only the first row is read; an unknown entry id gives null.
                if (queryResult.m_result.next()) {
                    result = trim(Escape.unescapeSqlString(queryResult.m_result.getString("RID")));
                }
            } finally {
                queryResult.close();
            }
        }

        return result;
    }

    private AclRec[] uncommittedGetAcls(Connection connection, String[] internalIDs, String[] externalIDs) throws SQLException {
        String mn = "uncommittedGetAcls(Connection connection, String[] internalIDs, String[] externalIDs)";

        // Lookups run in chunks of at most 100 ids so the OR-ed WHERE clause of one statement
        // stays bounded; 250 ids give chunks of 100, 100 and 50.
        final int MAX_ACLS_PER_QUERY = 100;
        if (internalIDs.length == 0) {
            return new AclRec[0];
        }
        AclRec[] result = new AclRec[internalIDs.length];

        for (int i = 0; i < internalIDs.length; i += MAX_ACLS_PER_QUERY) {
            // The last chunk takes whatever is left: with 250 ids and i at 200, takeCount is
            // min(50, 100), which is 50.
            int takeCount = min(internalIDs.length - i, MAX_ACLS_PER_QUERY);
            String[] internalTakeIDs = new String[takeCount];
            String[] externalTakeIDs = new String[takeCount];

            for (int k = 0; k < takeCount; ++k) {
                internalTakeIDs[k] = internalIDs[i + k];
                externalTakeIDs[k] = externalIDs[i + k];
            }

            AclRec[] acls = uncommittedGetAclsFromDB(connection, internalTakeIDs, externalTakeIDs);

            // The chunk's results are copied back at offset i, so result[j] always belongs to
            // internalIDs[j] and a later chunk never overwrites an earlier one.
            for (int k = 0; k < takeCount; ++k) {
                result[i + k] = acls[k];
            }
        }

        return result;
    }

    private AclRec[] uncommittedGetAclsFromDB(Connection connection, String[] internalAclIDs, String[] externalAclIDs) throws SQLException {
        String mn = "uncommittedGetAclsFromDB(Connection connection, String[] internalAclIDs, String[] externalAclIDs)";

        if (internalAclIDs.length == 0) {
            return new AclRec[0];
        }

        StringBuffer query = new StringBuffer(150);
        query.append("SELECT * FROM \"UME_ACL_ACL\" ");
        query.append("WHERE \"OWNERID\"=? AND (");

        // Rows are mapped back to their positions through this map, keyed by the external id. If
        // the same id appears twice, only its last position is filled and the earlier one stays
        // null.
        HashMap idIndices = new HashMap(internalAclIDs.length);

        // one OR-ed hash/RID condition per ACL
        for (int i = 0; i < internalAclIDs.length; ++i) {
            idIndices.put(externalAclIDs[i], new Integer(i));

            if (i > 0) {
                query.append(" OR ( ");
            }

            // The HASH value is the Java hashCode of the escaped id, not of the raw id. Any code
            // that writes or reads this column has to hash the same escaped form, or the row is
            // not found.
            String s = Escape.escapeSqlString(externalAclIDs[i], 0);

            query.append("\"HASH\"=");
            // The numeric HASH test comes before the RID string test on each OR branch, so the
            // database can narrow by the number first.
            query.append(s.hashCode());
            query.append(" AND \"RID\"='");
            query.append(s);
            query.append("'");

            // Every branch after the first is wrapped in its own parentheses. The first branch
            // relies on the opening parenthesis after OWNERID, and the final closing parenthesis
            // below ends that group.
            if (i > 0) {
                query.append(")");
            }
        }

        query.append(")");

        // Entries start as null so callers can tell an ACL that was not found from one that was.
        AclRec[] result = new AclRec[internalAclIDs.length];
        for (int i = 0; i < result.length; ++i) {
            result[i] = null;
        }

        if (trace.beInfo()) {
            trace.infoT(mn, query.toString());
        }

        SqlResult queryResult = query(connection, query.toString());

        if (queryResult != null) {
            try {
                while (queryResult.m_result.next()) {
                    // RID comes back escaped and possibly padded, so it is unescaped and trimmed
                    // before the map lookup. Otherwise it would not equal the id used as the key.
                    String aclID = trim(Escape.unescapeSqlString(queryResult.m_result.getString("RID")));
                    String objectType = trim(Escape.unescapeSqlString(queryResult.m_result.getString("OBJECT_TYPE")));
                    long changeLevel = queryResult.m_result.getLong("CHANGE_LEVEL");

                    Integer indexObj = (Integer) idIndices.get(aclID);
                    // A row that matches no requested id is skipped. A requested id with no row
                    // stays null in the result.
                    if (indexObj != null) {
                        int index = indexObj.intValue();
                        result[index] = new AclRec(externalAclIDs[index], objectType, changeLevel);
                    }
                }
            } finally {
                queryResult.close();
            }
        }

        return result;
    }

    private boolean uncommittedIsAclUpToDate(Connection connection, String internalAclID, long changeLevel) throws SQLException {
        String mn = "uncommittedIsAclUpToDate(Connection connection, String internalAclID, long changeLevel)";
        boolean result = false;

        String query = "SELECT \"CHANGE_LEVEL\" FROM \"UME_ACL_ACL\" "
                + "WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\"=?";

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }

        PreparedStatement st = connection.prepareStatement(query);

        SqlResult queryResult = query(
                connection,
                st,
                1,
                Escape.escapeSqlString(internalAclID, 0),
                2);

        if (queryResult != null) {
            try {
                if (queryResult.m_result.next()) {
                    long dbLevel = queryResult.m_result.getLong("CHANGE_LEVEL");
                    // With no matching row the result stays false, so a missing ACL also counts as
                    // not up to date.
                    result = (dbLevel == changeLevel);
                }
            } finally {
                queryResult.close();
            }
        }

        return result;
    }

    private boolean[] uncommittedAreAclsUpToDate(Connection connection, String[] internalIDs, long[] changeLevels) throws SQLException {
        String mn = "uncommittedAreAclsUpToDate(Connection connection, String[] internalIDs, long[] changeLevels)";

        final int MAX_ACLS_PER_QUERY = 100;
        if (internalIDs.length == 0) {
            return new boolean[0];
        }
        boolean[] result = new boolean[internalIDs.length];

        // Same chunking as for the ACL lookup: at most 100 ids per statement, and the results are
        // written back at offset i.
        for (int i = 0; i < internalIDs.length; i += MAX_ACLS_PER_QUERY) {
            int takeCount = min(internalIDs.length - i, MAX_ACLS_PER_QUERY);
            String[] internalTakeIDs = new String[takeCount];
            long[] changeTakeLevels = new long[takeCount];

            for (int k = 0; k < takeCount; ++k) {
                internalTakeIDs[k] = internalIDs[i + k];
                changeTakeLevels[k] = changeLevels[i + k];
            }

            boolean[] flags = uncommittedAreAclsUpToDateInDB(connection, internalTakeIDs, changeTakeLevels);

            for (int k = 0; k < takeCount; ++k) {
                result[i + k] = flags[k];
            }
        }

        return result;
    }

    private boolean[] uncommittedAreAclsUpToDateInDB(Connection connection, String[] internalAclIDs, long[] changeLevels) throws SQLException {
        String mn = "uncommittedAreAclsUpToDateInDB(Connection connection, String[] internalAclIDs, long[] changeLevels)";

        if (internalAclIDs.length == 0) {
            return new boolean[0];
        }

        StringBuffer query = new StringBuffer(150);
        query.append("SELECT * FROM \"UME_ACL_ACL\" ");
        query.append("WHERE \"OWNERID\"=? AND (");

        HashMap idIndices = new HashMap(internalAclIDs.length);

        for (int i = 0; i < internalAclIDs.length; ++i) {
            // Here the map is keyed by the internal id, and the id returned in RID is matched
            // against it.
            idIndices.put(internalAclIDs[i], new Integer(i));

            if (i > 0) {
                query.append(" OR (");
            }

            String s = Escape.escapeSqlString(internalAclIDs[i], 0);

            query.append("\"HASH\"=");
            query.append(s.hashCode());
            query.append(" AND \"RID\"='");
            query.append(s);
            query.append("'");

            if (i > 0) {
                query.append(")");
            }
        }

        query.append(")");

        // An ACL with no row in the table is reported as not up to date, the same as one whose
        // change level differs.
        boolean[] result = new boolean[internalAclIDs.length];
        for (int i = 0; i < result.length; ++i) {
            result[i] = false;
        }

        if (trace.beInfo()) {
            trace.infoT(mn, query.toString());
        }

        SqlResult queryResult = query(connection, query.toString());

        if (queryResult != null) {
            try {
                while (queryResult.m_result.next()) {
                    String aclID = trim(Escape.unescapeSqlString(queryResult.m_result.getString("RID")));
                    long dbLevel = queryResult.m_result.getLong("CHANGE_LEVEL");

                    Integer indexObj = (Integer) idIndices.get(aclID);
                    if (indexObj != null) {
                        int index = indexObj.intValue();
                        // The stored level must equal the caller's level exactly; a different
                        // value in either direction counts as stale.
                        result[index] = (dbLevel == changeLevels[index]);
                    }
                }
            } finally {
                queryResult.close();
            }
        }

        return result;
    }

    private void uncommittedIncreaseAclChangeLevel(Connection connection, String internalAclID) throws SQLException {
        String mn = "uncommittedIncreaseAclChangeLevel(Connection connection, String internalAclID)";

        // The level is increased inside the database, so no separate read of the old value is
        // needed first.
        String query = "UPDATE \"UME_ACL_ACL\" "
                + "SET \"CHANGE_LEVEL\"=\"CHANGE_LEVEL\"+1 "
                + "WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\"=?";

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }

        PreparedStatement st = connection.prepareStatement(query);

        // The hash is computed on the escaped id, as in the lookups, so this update reaches the
        // same row that those SELECTs find.
        String s = Escape.escapeSqlString(internalAclID, 0);

        st.setInt(2, s.hashCode());
        st.setString(3, s);

        update(connection, st);
    }

    private boolean uncommittedCheckAcl(Connection connection, String internalAclID) throws SQLException {
        String mn = "uncommittedCheckAcl(Connection connection, String internalAclID)";
        boolean result = false;

        String query = "SELECT * FROM \"UME_ACL_ACL\" "
                + "WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\"=?";

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }

        PreparedStatement st = connection.prepareStatement(query);

        SqlResult queryResult = query(
                connection,
                st,
                1,
                Escape.escapeSqlString(internalAclID, 0),
                2);

        if (queryResult != null) {
            try {
                if (queryResult.m_result.next()) {
                    result = true;
                }
            } finally {
                queryResult.close();
            }
        }

        return result;
    }

    private boolean uncommittedSetAclEntrySortIndex(Connection connection, String aclEntryID, int sortIndex) throws SQLException {
        String mn = "uncommittedSetAclEntrySortIndex(Connection connection, String aclEntryID, int sortIndex)";

        String query = "UPDATE \"UME_ACL_ACLENTRY\" "
                + "SET \"SORT_INDEX\" = ? "
                + "WHERE \"ID\" = ?";

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }

        PreparedStatement st = connection.prepareStatement(query);
        st.setInt(1, sortIndex);
        st.setString(2, aclEntryID);

        // True only when at least one entry row was changed, so an unknown entry id gives false.
        return update(connection, st, 0, null, -1) > 0;
    }

    private boolean uncommittedSetAclEntryPropagation(Connection connection, String aclEntryID, boolean propagate) throws SQLException {
        String mn = "uncommittedSetAclEntryPropagation(Connection connection, String aclEntryID, boolean propagate)";

        String query = "UPDATE \"UME_ACL_ACLENTRY\" "
                + "SET \"IS_PROPAGATED\" = ? "
                + "WHERE \"ID\" = ?";

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }

        PreparedStatement st = connection.prepareStatement(query);
        // The flag is written as 1 or 0, which matches how the entry reader decodes IS_PROPAGATED.
        st.setInt(1, (propagate ? 1 : 0));
        st.setString(2, aclEntryID);

        return update(connection, st, 0, null, -1) > 0;
    }

    private boolean uncommittedCheckAclEntries(Connection connection, String internalAclID) throws SQLException {
        String mn = "uncommittedCheckAclEntries(Connection connection, String internalAclID)";
        boolean result = false;

        String query = "SELECT * FROM \"UME_ACL_ACLENTRY\" "
                + "WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\"=?";

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }

        PreparedStatement st = connection.prepareStatement(query);

        SqlResult queryResult = query(
                connection,
                st,
                1,
                Escape.escapeSqlString(internalAclID, 0),
                2);

        if (queryResult != null) {
            try {
                if (queryResult.m_result.next()) {
                    result = true;
                }
            } finally {
                queryResult.close();
            }
        }

        return result;
    }

    private boolean uncommittedCheckPermission(Connection connection, String permissionName) throws SQLException {
        String mn = "uncommittedCheckPermission(Connection connection, String permissionName)";
        boolean result = false;

        String query = "SELECT * FROM \"UME_ACL_PERM\" "
                + "WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = ? AND \"PERMISSION_NAMEH\" = ?";

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }

        PreparedStatement st = connection.prepareStatement(query);

        st.setString(
                2,
                Escape.escapeSqlString(permissionName, 127));

        // The permission is matched on both the escaped name, cut to at most 127, and the hash of
        // the unescaped name. Rows must have been written the same way to be found.
        st.setLong(3, Util.getHash(permissionName));

        SqlResult queryResult = query(connection, st);

        if (queryResult != null) {
            try {
                if (queryResult.m_result.next()) {
                    result = true;
                }
            } finally {
                queryResult.close();
            }
        }

        return result;
    }

    /**
     * Gives the ACL's entries in the order the rows are read. It is empty, not null, when there
     * are no rows or none can be resolved.
     */
    private IAclEntryList uncommittedGetAclEntries(Connection connection, String internalAclID) throws ClassNotFoundException, IllegalAccessException, InstantiationException, SQLException {
        final String mn = "uncommittedGetAclEntries(Connection connection, String internalAclID)";

        AclEntryList result = new AclEntryList();

        SqlResult queryResult = uncommittedGetAclEntriesFromDB(connection, internalAclID);
        if (queryResult != null) {
            List entryDataList = new ArrayList(50);

            // Rows are first copied into plain holders and the result set is closed. Only after
            // that are principals and permissions resolved, which runs further queries on the same
            // connection.
            class EntryData {
                public String m_aclEntryID;
                public String m_internalAclID;
                public String m_principalName;
                public int m_principalType;
                public int m_sortIndex;
                public boolean m_negative;
                public boolean m_propagated;
                public String m_permissionName;
            }

            try {
                while (queryResult.m_result.next()) {
                    EntryData entryData = new EntryData();

                    entryData.m_aclEntryID = queryResult.m_result.getString("ID");
                    entryData.m_internalAclID = trim(Escape.unescapeSqlString(queryResult.m_result.getString("RID")));
                    entryData.m_principalName = trim(Escape.unescapeSqlString(queryResult.m_result.getString("PRINCIPAL_NAME")));
                    entryData.m_principalType = queryResult.m_result.getInt("PRINCIPAL_TYPE");
                    entryData.m_sortIndex = queryResult.m_result.getInt("SORT_INDEX");
                    // The flags are stored as integers, and any nonzero value counts as true.
                    entryData.m_negative = queryResult.m_result.getInt("IS_NEGATIVE") != 0;
                    entryData.m_propagated = queryResult.m_result.getInt("IS_PROPAGATED") != 0;
                    entryData.m_permissionName = trim(Escape.unescapeSqlString(queryResult.m_result.getString("PERMISSION_NAME")));

                    entryDataList.add(entryData);
                }
            } finally {
                queryResult.close();
            }

            for (Iterator i = entryDataList.iterator(); i.hasNext();) {
                EntryData entryData = (EntryData) i.next();

                try {
                    IPrincipal newPrincipal = getPrincipal(entryData.m_principalName);
                    // Entries whose principal cannot be resolved are left out of the returned list
                    // without any error.
                    if (newPrincipal != null) {
                        IAclPermission permission = uncommittedGetPermission(connection, entryData.m_permissionName);

                        JDBCAclEntry entry = new JDBCAclEntry(
                                this,
                                newPrincipal,
                                entryData.m_negative,
                                permission,
                                entryData.m_sortIndex,
                                entryData.m_propagated);

                        entry.setIDs(entryData.m_aclEntryID, entryData.m_internalAclID);

                        result.add(entry);
                    }
                } catch (InvalidClassException e) {
                    trace.infoT(mn, e);
                }
            }
        }

        return result;
    }

  /**
   * Reads the entries of the given ACLs, querying the database in batches of IDs.
   * 
   * @param connection The database connection
   * @param acls The ACL rows whose entries are read; null elements yield null results
   * @return aclEntries List of AclEntry elements (internal representation)
   **/
  private IAclEntryList[] uncommittedGetAclEntries(Connection connection, AclRec[] acls)
      throws SQLException {
    String mn = "uncommittedGetAclEntries(Connection connection, AclRec[] acls)";

    // maximum number of ACL IDs per query
    int MAX_IDS_PER_QUERY = 100;

    if (acls.length == 0) {
      return new IAclEntryList[0];
    }

    // Some ACLs may have the same IDs, consolidate them in a HashMap from internal ACL IDs to
    // AclEntries
    HashMap entriesTable = new HashMap(acls.length);

    for (int i = 0; i < acls.length; i++) {
      if (acls[i] != null) {
        entriesTable.put(acls[i].getExternalAclID(), new LinkedList());
      }
    }

    // Get the ACL IDs from the hash map
    String[] consolidatedIDs = new String[entriesTable.size()];

    Iterator entriesTableIterator = entriesTable.keySet().iterator();
    {
      int consolidatedIdx = 0;
      while (entriesTableIterator.hasNext()) {
        consolidatedIDs[consolidatedIdx++] = (String) entriesTableIterator.next();
      }
    }

    int i = 0;

    /*
     * Some auxiliary classes
     */
    class EntryData {
      public String m_aclEntryID;
      public String m_internalAclID;
      public String m_principalName;
      public int m_principalType;
      public int m_sortIndex;
      public boolean m_negative;
      public boolean m_propagated;
      public String m_permissionName;
    }

    while (i < consolidatedIDs.length) {
      // Create a temporary array containing internal IDs

      int takeCount = min(consolidatedIDs.length - i, MAX_IDS_PER_QUERY);

      String[] internalTakeIDs = new String[takeCount];

      {
        for (int k = 0; k < takeCount; k++) {
          internalTakeIDs[k] = consolidatedIDs[i + k];
        }
      }

      SqlResult queryResult = uncommittedGetAclEntriesFromDB(connection, internalTakeIDs);

      if (queryResult != null) {

        try {

          while (queryResult.m_result.next()) {
            EntryData entryData = new EntryData();

            entryData.m_aclEntryID = queryResult.m_result.getString("ID");
            entryData.m_internalAclID =
                trim(Escape.unescapeSqlString(queryResult.m_result.getString("RID")));
            entryData.m_principalName =
                trim(Escape.unescapeSqlString(queryResult.m_result
                    .getString("PRINCIPAL_NAME")));
            entryData.m_principalType = queryResult.m_result.getInt("PRINCIPAL_TYPE");
            entryData.m_sortIndex = queryResult.m_result.getInt("SORT_INDEX");
            entryData.m_negative = queryResult.m_result.getInt("IS_NEGATIVE") != 0;
            entryData.m_propagated = queryResult.m_result.getInt("IS_PROPAGATED") != 0;
            entryData.m_permissionName =
                trim(Escape.unescapeSqlString(queryResult.m_result.getString("PERMISSION_NAME")));

            // insert into entry list
            LinkedList entries = (LinkedList) entriesTable.get(entryData.m_internalAclID);
            if (entries != null) {
              entries.add(entryData);
            }
          }
        } finally {
          queryResult.close();
        }
      }

      i += MAX_IDS_PER_QUERY;
    }

    // Now, entriesTable maps internal ACL IDs to lists of EntryData structures containing the data
    // for ALL ACLs with that internal ACL ID. Hence we have to redistribute the result table.

    AclEntryList[] result = new AclEntryList[acls.length];

    for (int i1 = 0; i1 < acls.length; i1++) {
      if (acls[i1] != null) {
        result[i1] = new AclEntryList();

        LinkedList entries = (LinkedList) entriesTable.get(acls[i1].getExternalAclID());
        Iterator entriesIterator = entries.iterator();

        while (entriesIterator.hasNext()) {
          EntryData entryData = (EntryData) entriesIterator.next();

          try {
            IPrincipal principal = getPrincipal(entryData.m_principalName);
            if (principal != null) {
              IAclPermission permission =
                  uncommittedGetPermission(connection, entryData.m_permissionName);

              JDBCAclEntry aclEntry =
                  new JDBCAclEntry(this, principal, entryData.m_negative, permission,
                      entryData.m_sortIndex, entryData.m_propagated);

              aclEntry.setIDs(entryData.m_aclEntryID, entryData.m_internalAclID);

              result[i1].add(aclEntry);
            }
          } catch (InvalidClassException e) {
            // skip AclEntry, don't expose to application
            trace.infoT(mn, e);
          }
        }
      } else {
        result[i1] = null;
      }
    }

    return result;
  }

  /**
   * This method fetches the ACL entries from the given database.
   * 
   * @param connection The database connection
   * @param internalAclID The internal representation of the searched ACL ID
   * @return db_entries The list of database entries (raw data from the SQL statement without
   *         further processing.)
   **/
  private SqlResult uncommittedGetAclEntriesFromDB(Connection connection, String internalAclID)
      throws SQLException {
    String mn = "uncommittedGetAclEntriesFromDB(Connection connection, String internalAclID)";

    String query = "";
    query += "SELECT * FROM \"UME_ACL_ACLENTRY\" WHERE";
    query += " \"OWNERID\"=?";
    query += " AND \"HASH\"=?";
    query += " AND \"RID\"=?";
    query += " ORDER BY \"SORT_INDEX\"";

    if (trace.beInfo()) {
      trace.infoT(mn, query);
    }

    PreparedStatement st = connection.prepareStatement(query);

    return query(connection, st, 1, Escape.escapeSqlString(internalAclID, 0), 2);
  }

  private SqlResult uncommittedGetAclEntriesFromDB(Connection connection,
      String[] internalAclIDs) throws SQLException {
    String mn = "uncommittedGetAclEntriesFromDB(Connection connection, String[] internalAclIDs)";

    if (internalAclIDs.length == 0) {
      return null;
    }

    StringBuffer query = new StringBuffer(" ".length() * 180);

    query.append("SELECT * FROM ");
    query.append('\"');
    query.append("UME_ACL_ACLENTRY");
    query.append('\"');
    query.append(" WHERE ");
    query.append('\"');
    query.append("OWNERID");
    query.append('\"');
    query.append("=? AND (");

    for (int i = 0; i < internalAclIDs.length; i++) {
      if (i > 0) {
        query.append(" OR (");
      }

      String s = Escape.escapeSqlString(internalAclIDs[i], 0);

      // $JL-STR_CONCAT$
      query.append('\"').append("HASH").append('\"');
      query.append('=');
      query.append(s.hashCode());
      query.append(" AND ");
      query.append('\"');
      query.append("RID");
      query.append('\"');
      query.append(" = ");
      query.append('\'');
      query.append(s);
      query.append('\'');

      if (i > 0) {
        query.append(")");
      }
    }

    query.append(")  ORDER BY ");
    query.append('\"');
    query.append("SORT_INDEX");
    query.append('\"');


    if (trace.beInfo()) {
      trace.infoT(mn, query.toString());
    }

    return query(connection, query.toString());
  }

  /**
   * This method retrieves of ACL IDs which have on or more entries for a particular permission.
   * 
   * @param connection The database connection
   * @param permissionName The wanted permission name
   * @return aclIDs The revealed list of ACL IDs
   **/
  private List uncommittedGetAffectedAclIDs(Connection connection, String permissionName)
      throws SQLException {
    String mn = "uncommittedGetAffectedAclIDs(Connection connection, String permissionName)";

    LinkedList result = new LinkedList();

    StringBuffer query = new StringBuffer(" ".length() * 130);

    query.append("SELECT DISTINCT ");
    query.append('\"');
    query.append("RID");
    query.append('\"');
    query.append(" FROM ");
    query.append('\"');
    query.append("UME_ACL_ACLENTRY");
    query.append('\"');
    query.append(" WHERE ");
    query.append('\"');
    query.append("OWNERID");
    query.append('\"');
    query.append("=? AND ");
    query.append('\"');
    query.append("PERMISSION_NAME");
    query.append('\"');
    query.append(" = ");
    query.append('\'');
    query.append(Escape.escapeSqlString(permissionName, 127));
    query.append('\'');

    if (trace.beInfo()) {
      trace.infoT(mn, query.toString());
    }

    SqlResult queryResult = query(connection, query.toString());

    if (queryResult != null) {
      try {
        while (queryResult.m_result.next()) {
          result.add(trim(Escape.unescapeSqlString(queryResult.m_result.getString("RID"))));
        }
      } finally {
        queryResult.close();
      }
    }

    return result;
  }

  /**
   * This method inserts a new ACL in the database.
   * 
   * @param connection The database connection
   * @param internalAclID The internal representation of the desired external ACL ID
   * @param objectType The ACL's root object type. Null is not allowed here!
   * @return result true if a row was inserted
   **/
  private boolean uncommittedAddAcl(Connection connection, String internalAclID,
      IObjectType objectType) throws SQLException {
    String mn = "uncommittedAddAcl(Connection connection, String internalAclID, IObjectType objectType)";

    String s = Escape.escapeSqlString(internalAclID, 0);
    String t = s;
    if (t.length() > 255) {
      t = t.substring(0, 255);
    }

    StringBuffer query = new StringBuffer(" ".length() * 300);

    query.append("INSERT INTO ");
    query.append('\"');
    query.append("UME_ACL_ACL");
    query.append('\"');
    query.append(" ( ");
    query.append('\"');
    query.append("OWNERID");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("HASH");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("RID");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("RIDSTART");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("RIDSTARTH");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("OBJECT_TYPE");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("LOCKING_USER");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("CHANGE_LEVEL");
    query.append('\"');
    query.append(" ) VALUES (");
    query.append("?,");
    query.append(s.hashCode());
    query.append(",'");
    query.append(s);
    query.append("','");
    query.append(t);
    query.append("',");
    query.append(Util.getHash(t));
    query.append(",'");
    query.append(Escape.escapeSqlString(objectType.getName(), 127));
    query.append("','',0)");

    if (trace.beInfo()) {
      trace.infoT(mn, query.toString());
    }

    return update(connection, query.toString()) > 0;
  }

  /**
   * This method inserts a new entry in the database.
   * 
   * @param connection The database connection
   * @param internalAclID The internal representation of the specified external ACL ID
   * @param aclEntry The aclEntry to insert in the database
   * @return aclEntryID The internal representation of the specified external AclEntry ID
   **/
  private String uncommittedAddAclEntry(Connection connection, String internalAclID,
      JDBCAclEntry aclEntry) throws SQLException {
    String mn = "uncommittedAddAclEntry(Connection connection, String internalAclID, JDBCAclEntry aclEntry)";

    String ret = null;

    IPrincipal principal = aclEntry.getPrincipal();
    if (principal == null) {
      IllegalArgumentException iae = new IllegalArgumentException();
      trace.infoT(mn, iae);
      throw iae;
    }

    JDBCPermission permission = (JDBCPermission) aclEntry.getPermission();
    if (permission == null) {
      IllegalArgumentException iae = new IllegalArgumentException();
      trace.infoT(mn, iae);
      throw iae;
    }

    // The SQL statement
    String s = Escape.escapeSqlString(internalAclID, 0);
    String t = s;
    if (t.length() > 255) {
      t = t.substring(0, 255);
    }

    PreparedStatement st = null;

    try {
      String acePK = new VMID().toString();

      String query = "";

      query += "INSERT INTO \"UME_ACL_ACLENTRY\"";
      query += " (";
      query += " \"ID\",";
      query += " \"OWNERID\",";
      query += " \"HASH\",";
      query += " \"RID\",";
      query += " \"RIDSTART\",";
      query += " \"PRINCIPAL_NAME\",";
      query += " \"PRINCIPAL_TYPE\",";
      query += " \"SORT_INDEX\",";
      query += " \"IS_NEGATIVE\",";
      query += " \"IS_PROPAGATED\",";
      query += " \"PERMISSION_NAME\",";
      query += " \"RIDSTARTH\"";
      query += " )";
      query += " VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

      if (trace.beInfo()) {
        trace.infoT(mn, query);
      }

      st = connection.prepareStatement(query);

      st.setString(1, acePK);
      st.setInt(2, m_owner);
      st.setInt(3, s.hashCode());
      st.setString(4, s);
      st.setString(5, t);
      st.setString(6, Escape.escapeSqlString(principal.getUniqueID(), 255));
      st.setInt(7, -1);
      st.setInt(8, aclEntry.getSortIndex());
      if (aclEntry.isNegative()) {
        st.setInt(9, 1);
      } else {
        st.setInt(9, 0);
      }
      if (aclEntry.isPropagated()) {
        st.setInt(10, 1);
      } else {
        st.setInt(10, 0);
      }
      st.setString(11, Escape.escapeSqlString(permission.getName(), 127));
      st.setLong(12, Util.getHash(t));
      st.executeUpdate();
      ret = acePK;
      st.close();
      st = null;
    } catch (AclPersistenceException e) {
      trace.infoT(mn, e);
      return ret;
    } finally {
      if (st != null) {
        st.close();
      }
    }

    return ret;
  }

  /**
   * This method deletes an entry from the database.
   * 
   * @param connection The database connection
   * @param aclEntryID The internal representation of the AclEntry ID to remove.
   * @return result true if an entry was deleted
   **/
  private boolean uncommittedRemoveAclEntry(Connection connection, String aclEntryID)
      throws SQLException {
    String mn = "uncommittedRemoveAclEntry(Connection connection, String aclEntryID)";

    StringBuffer query = new StringBuffer(" ".length() * 100);

    query.append("DELETE FROM ");
    query.append('\"');
    query.append("UME_ACL_ACLENTRY");
    query.append('\"');
    query.append(" WHERE ");
    query.append('\"');
    query.append("ID");
    query.append('\"');
    query.append(" = ?");

    if (trace.beInfo()) {
      trace.infoT(mn, query.toString());
    }

    PreparedStatement st = connection.prepareStatement(query.toString());
    try {
      st.setString(1, aclEntryID);
      return st.executeUpdate() > 0;
    } finally {
      st.close();
    }
  }

  // ----- person-specific operations ------------------


  /**
   * Checks if the supplied Principal is entitled as Owner of the ACL which is specififed by the
   * internal ACL ID.
   * 
   * @param connection The database connection
   * @param internalAclID The internal representation of the owner's ACL ID
   * @param owner The person whose rights are checked
   * @return result The result
   **/
  private boolean uncommittedIsOwner(Connection connection, String internalAclID, IPrincipal owner)
      throws SQLException {
    String mn = "uncommittedIsOwner(Connection connection, String internalAclID, IPrincipal owner)";

    boolean result = false;

    String query = "";
    query = "SELECT * FROM \"UME_ACL_OWNER\" WHERE ";
    query += "\"OWNERID\"" + "=?";
    query += " AND \"HASH\"" + "=?";
    query += " AND \"RID\"" + "=?";
    query += " AND \"PRINCIPAL_NAME\"" + "=?";
    query += " AND \"PRINCIPAL_TYPE\"" + "=?";

    if (trace.beInfo()) {
      trace.infoT(mn, query);
    }

    PreparedStatement st = connection.prepareStatement(query);
    st.setString(4, Escape.escapeSqlString(owner.getUniqueID(), 255));
    st.setInt(5, -1);

    SqlResult queryResult = query(connection, st, 1, Escape.escapeSqlString(internalAclID, 0), 2);

    if (queryResult != null) {
      try {
        if (queryResult.m_result.next()) {
          result = true;
        }
      } finally {
        queryResult.close();
      }
    }

    return result;
  }

  // checks if the supplied Principal is entitled as last Owner of the ACL
  // which is specififed by the internal ACL ID
  // If the Principal is entitled not even as Owner the result will be false as well
  /**
   * Checks if the supplied Principal is entitled as last Owner of the ACL which is specififed by
   * the internal ACL ID. If the Principal is entitled not even as Owner the result will be false as
   * well
   * 
   * @param connection The database connection
   * @param internalAclID The internal representation of the owner's ACL ID
   * @param owner The person whose rights are checked
   * @return result The result
   **/
  private boolean uncommittedIsLastOwner(Connection connection, String internalAclID,
      IPrincipal owner) throws SQLException {
    return uncommittedIsLastOwner(connection, internalAclID, owner.getUniqueID());
  }

  private boolean uncommittedIsLastOwner(Connection connection, String internalAclID, String ownerID)
      throws SQLException {
    String mn = "uncommittedIsLastOwner(Connection connection, String internalAclID, String ownerID)";

    boolean result = false;

    String query = "";
    query = "SELECT * FROM \"UME_ACL_OWNER\" WHERE ";
    query += "\"OWNERID\"=?";
    query += " AND \"HASH\"" + "=?";
    query += " AND \"RID\"" + "=?";

    if (trace.beInfo()) {
      trace.infoT(mn, query);
    }

    PreparedStatement st = connection.prepareStatement(query);

    SqlResult queryResult = query(connection, st, 1, Escape.escapeSqlString(internalAclID, 0), 2);

    if (queryResult != null) {
      try {
        if (queryResult.m_result.next()) {
          String name =
              trim(Escape.unescapeSqlString(queryResult.m_result.getString("PRINCIPAL_NAME")));

          if (ownerID.equals(name) && !queryResult.m_result.next()) {
            result = true;
          }
        }
      } finally {
        queryResult.close();
      }
    }
    return result;
  }

  /**
   * Retrieves an owner list of an ACL specified by the internal ACL ID.
   * 
   * @param connection The database connection
   * @param internalAclID The internal representation of the aclID of which we are interested in the
   *        owner.
   * @return owners List of the owner persons whose rights are checked.
   **/
  private IPrincipalList uncommittedGetOwners(Connection connection, String internalAclID)
      throws SQLException {
    String mn = "uncommittedGetOwners(Connection connection, String internalAclID)";
    // Create an IPrincipalList instance
    PrincipalList result = new PrincipalList();

    SqlResult queryResult = uncommittedGetOwnersFromDB(connection, internalAclID);

    if (queryResult != null) {
      try {
        while (queryResult.m_result.next()) {
          String principalName =
              trim(Escape.unescapeSqlString(queryResult.m_result.getString("PRINCIPAL_NAME")));

          IPrincipal owner = getPrincipal(principalName);

          if (owner != null) {
            result.add(owner);
          }
        }
      } finally {
        queryResult.close();
      }
    }

    return result;
  }

  /**
   * Retrieves owner lists of the ACLs specified by the internal ACL IDs.
   * 
   * @param connection The database connection
   * @param acls The ACL rows whose owners are read; null elements yield null results
   * @return owners List of the owner persons whose rights are checked.
   **/
  private IPrincipalList[] uncommittedGetOwners(Connection connection, AclRec[] acls)
      throws SQLException {
    String mn = "uncommittedGetOwners(Connection connection, AclRec[] acls)";

    // maximum number of ACL IDs per query
    int MAX_IDS_PER_QUERY = 100;

    if (acls.length == 0) {
      return new IPrincipalList[0];
    }

    // Some ACLs may have the same IDs, consolidate them in a HashMap from internal ACL IDs to owner
    // lists
    HashMap ownerTable = new HashMap(acls.length);

    for (int i = 0; i < acls.length; i++) {
      if (acls[i] != null) {
        ownerTable.put(acls[i].getExternalAclID(), new PrincipalList());
      }
    }

    // Get the ACL IDs from the hash map
    String[] consolidatedIDs = new String[ownerTable.size()];

    Iterator ownerTableIterator = ownerTable.keySet().iterator();
    {
      int consolidatedIdx = 0;
      while (ownerTableIterator.hasNext()) {
        consolidatedIDs[consolidatedIdx++] = (String) ownerTableIterator.next();
      }
    }

    for (int i = 0; i < consolidatedIDs.length;) {
      // Create a temporary array containing internal IDs

      int takeCount = min(consolidatedIDs.length - i, MAX_IDS_PER_QUERY);

      String[] internalTakeIDs = new String[takeCount];

      {
        for (int k = 0; k < takeCount; k++) {
          internalTakeIDs[k] = consolidatedIDs[i + k];
        }
      }

      SqlResult queryResult = uncommittedGetOwnersFromDB(connection, internalTakeIDs);

      if (queryResult != null) {
        try {
          while (queryResult.m_result.next()) {
            String id = trim(Escape.unescapeSqlString(queryResult.m_result.getString("RID")));
            String principalName =
                trim(Escape.unescapeSqlString(queryResult.m_result.getString("PRINCIPAL_NAME")));

            IPrincipal owner = getPrincipal(principalName);

            if (owner != null) {
              PrincipalList owners = (PrincipalList) ownerTable.get(id);
              if (owners != null) {
                owners.add(owner);
              }
            }
          }
        } finally {
          queryResult.close();
        }
      }

      i += MAX_IDS_PER_QUERY;
    }

    // Now, ownerTable maps internal ACL IDs to lists of owners for *all* ACLs with that internal
    // ACL ID.
    // Hence we have to redistribute the result table.
    IPrincipalList[] result = new IPrincipalList[acls.length];

    for (int i = 0; i < acls.length; i++) {
      if (acls[i] != null) {
        result[i] = (IPrincipalList) ownerTable.get(acls[i].getExternalAclID());
      } else {
        result[i] = null;
      }
    }

    return result;
  }

  private boolean uncommittedCheckOwners(Connection connection, String internalAclID)
      throws SQLException {
    String mn = "uncommittedCheckOwners(Connection connection, String internalAclID)";

    boolean result = false;

    SqlResult queryResult = uncommittedGetOwnersFromDB(connection, internalAclID);

    if (queryResult != null) {
      try {
        if (queryResult.m_result.next()) {
          result = true;
        }
      } finally {
        queryResult.close();
      }
    }

    return result;
  }

  /**
   * This method fetches the owner entries from the given database.
   * 
   * @param connection The database connection
   * @param internalAclID The internal representation of the searched ACL ID
   * @return db_entries The list of database entries (raw data from the SQL statement without
   *         further processing.)
   **/
  private SqlResult uncommittedGetOwnersFromDB(Connection connection, String internalAclID)
      throws SQLException {
    String mn = "uncommittedGetOwnersFromDB(Connection connection, String internalAclID)";

    String query = "";

    query = "SELECT * FROM \"UME_ACL_OWNER\" WHERE ";
    query += "\"OWNERID\"" + "=?";
    query += " AND \"HASH\"" + "=?";
    query += " AND \"RID\"" + "=?";

    if (trace.beInfo()) {
      trace.infoT(mn, query);
    }

    PreparedStatement st = connection.prepareStatement(query);

    return query(connection, st, 1, Escape.escapeSqlString(internalAclID, 0), 2);
  }

  private SqlResult uncommittedGetOwnersFromDB(Connection connection, String[] internalAclIDs)
      throws SQLException {
    String mn = "uncommittedGetOwnersFromDB(Connection connection, String[] internalAclIDs)";

    if (internalAclIDs.length == 0) {
      return null;
    }

    StringBuffer query = new StringBuffer(" ".length() * 150);

    query.append("SELECT * FROM ");
    query.append('\"');
    query.append("UME_ACL_OWNER");
    query.append('\"');
    query.append(" WHERE ");
    query.append('\"');
    query.append("OWNERID");
    query.append('\"');
    query.append("=? AND (");

    for (int i = 0; i < internalAclIDs.length; i++) {
      if (i > 0) {
        query.append(" OR (");
      }

      String s = Escape.escapeSqlString(internalAclIDs[i], 0);

      // $JL-STR_CONCAT$
      query.append('\"').append("HASH").append('\"');
      query.append('=');
      query.append(s.hashCode());
      query.append(" AND ");
      query.append('\"');
      query.append("RID");
      query.append('\"');
      query.append(" = ");
      query.append('\'');
      query.append(s);
      query.append('\'');

      if (i > 0) {
        query.append(")");
      }
    }

    query.append(")");

    if (trace.beInfo()) {
      trace.infoT(mn, query.toString());
    }

    return query(connection, query.toString());
  }

  /**
   * Adds an owner for the ACL which is specified by the internal ACL ID.
   * 
   * @param connection The database connection
   * @param internalAclID The internal representation of the specified owner's external ACL ID
   * @param owner The owner to add for that ACL.
   * @return result The result return value
   **/
  private boolean uncommittedAddOwner(Connection connection, String internalAclID, IPrincipal owner)
      throws SQLException {
    String mn = "uncommittedAddOwner(Connection connection, String internalAclID, IPrincipal owner)";

    // The SQL statement
    String s = Escape.escapeSqlString(internalAclID, 0);
    String t = s;
    if (t.length() > 255) {
      t = t.substring(0, 255);
    }

    StringBuffer query = new StringBuffer(" ".length() * 280);

    query.append("INSERT INTO ");
    query.append('\"');
    query.append("UME_ACL_OWNER");
    query.append('\"');
    query.append(" ( ");
    query.append('\"');
    query.append("OWNERID");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("HASH");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("RID");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("RIDSTART");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("RIDSTARTH");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("PRINCIPAL_NAME");
    query.append('\"');
    query.append(", ");
    query.append('\"');
    query.append("PRINCIPAL_TYPE");
    query.append('\"');
    query.append(" ) VALUES (");
    query.append("?,");
    query.append(s.hashCode());
    query.append(",'");
    query.append(s);
    query.append("','");
    query.append(t);
    query.append("',");
    query.append(Util.getHash(t));
    query.append(",'");
    query.append(Escape.escapeSqlString(owner.getUniqueID(), 255));
    query.append("',");
    query.append(-1);
    query.append(")");

    if (trace.beInfo()) {
      trace.infoT(mn, query.toString());
    }

    return update(connection, query.toString()) > 0;
  }

  /**
   * Removes an owner for the ACL which is specified by the internal ACL ID.
   * 
   * @param connection The database connection
   * @param internalAclID The internal representation of the specified owner's external ACL ID
   * @param owner The owner to remove for that ACL.
   * @return result The result return value
   **/
  private boolean uncommittedRemoveOwner(Connection connection, String internalAclID,
      IPrincipal owner) throws SQLException {
    return uncommittedRemoveOwner(connection, internalAclID, owner.getUniqueID());
  }

    //
    // acl owners (uncached)
    //
    private boolean uncommittedRemoveOwner(Connection connection, String internalAclID, String ownerID) throws SQLException {
        String mn = "uncommittedRemoveOwner(Connection connection, String internalAclID, String ownerID)";

        String s = Escape.escapeSqlString(internalAclID, 0);
        StringBuffer query = new StringBuffer(150);
        query.append("DELETE FROM \"UME_ACL_OWNER\" WHERE \"OWNERID\"=? AND \"HASH\"=");
        // HASH is the Java String.hashCode of the escaped id, not of the raw id, and RID holds the
        // escaped id itself. Rows only match if they were written with the same escaping and hash,
        // e.g. with an escape limit of 0 in both places.
        query.append(s.hashCode());
        query.append(" AND \"RID\" = \'");
        query.append(s);
        query.append("\' AND \"PRINCIPAL_NAME\" = \'");
        query.append(Escape.escapeSqlString(ownerID, 255));
        query.append("\'");

        if (trace.beInfo())
            trace.infoT(mn, query.toString());

        // Returns true only if at least one row was deleted. An owner that was never stored gives
        // false, not an exception.
        return update(connection, query.toString()) > 0;
    }

    private boolean uncommittedRemoveOwnerGlobal(Connection connection, String ownerID) throws SQLException {
        String mn = "uncommittedRemoveOwnerGlobal(Connection connection, String ownerID)";

        // This deletes the owner from every ACL, so it is not limited to one RID.
        String query = "DELETE FROM \"UME_ACL_OWNER\" WHERE \"PRINCIPAL_NAME\" = ?";
        PreparedStatement st = connection.prepareStatement(query);
        // The bound value is the escaped name, so it matches the escaped form in PRINCIPAL_NAME
        // rather than the raw one.
        st.setString(1, Escape.escapeSqlString(ownerID, 255));

        if (trace.beDebug()) {
            trace.debugT(mn, new StringBuffer().append("Principal name: ").append(ownerID).toString());
        }
        return update(connection, st, 0, null, 0) > 0;
    }

    //
    // acl permissions (uncached)
    // Permissions can be nested: a permission has a list of member permissions.
    //
    private IAclPermissionList uncommittedGetPermissionMembers(Connection connection, String permissionName) throws SQLException {
        String mn = "uncommittedGetPermissionMembers(Connection connection, String permissionName)";

        // The name "fullcontrol" is never read from the member table; its members are every other
        // permission stored in the permission table.
        if (permissionName.equals("fullcontrol")) {
            return uncommittedGetAllPermissionsNotFullControl(connection);
        }

        AclPermissionList result = new AclPermissionList();

        String query = "SELECT * FROM \"UME_ACL_PERM_MEM\" WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = ?";
        if (trace.beInfo())
            trace.infoT(mn, query);
        PreparedStatement st = connection.prepareStatement(query);
        st.setString(2, Escape.escapeSqlString(permissionName, 127));

        SqlResult queryResult = query(connection, st);
        if (queryResult != null) {
            LinkedList members = new LinkedList();
            try {
                // All member names are read and the result set is closed before any member is
                // resolved, because resolving a member runs further queries on the same
                // connection.
                while (queryResult.m_result.next()) {
                    // Stored names are unescaped and trimmed, so the lookup below uses the plain
                    // name and not its stored form.
                    members.add(trim(Escape.unescapeSqlString(queryResult.m_result.getString("MEMBER_NAME"))));
                }
            } finally {
                queryResult.close();
            }

            for (Iterator iterator = members.iterator(); iterator.hasNext();) {
                String memberName = (String) iterator.next();
                IAclPermission permission = uncommittedGetPermission(connection, memberName);
                // A member name with no matching permission row is dropped without error, so the
                // list can be shorter than the number of member rows.
                if (permission != null)
                    result.add(permission);
            }

            return result;
        }

        return result;

    }

    /**
     * Builds every stored permission except "fullcontrol", each with its own members resolved.
     * Skipping "fullcontrol" here keeps it from listing itself as one of its own members.
     */
    private IAclPermissionList uncommittedGetAllPermissionsNotFullControl(Connection connection) throws SQLException {
        String mn = "uncommittedGetAllPermissionsNotFullControl(Connection connection)";

        AclPermissionList result = new AclPermissionList();

        String query = "SELECT * FROM \"UME_ACL_PERM\" WHERE \"OWNERID\"=?";
        if (trace.beInfo())
            trace.infoT(mn, query);
        PreparedStatement st = connection.prepareStatement(query);

        SqlResult queryResult = query(connection, st);
        if (queryResult != null) {
            LinkedList foundPermissions = new LinkedList();

            class PermissionRec {
                public String m_name;
                public boolean m_predefined;
            }

            try {
                while (queryResult.m_result.next()) {
                    String name = trim(Escape.unescapeSqlString(queryResult.m_result.getString("PERMISSION_NAME")));
                    // Any nonzero IS_PREDEFINED value counts as predefined, not just 1.
                    boolean predefined = (queryResult.m_result.getInt("IS_PREDEFINED") != 0);

                    if (("fullcontrol".equals(name)) == false) {
                        PermissionRec rec = new PermissionRec();
                        rec.m_name = name;
                        rec.m_predefined = predefined;

                        foundPermissions.add(rec);
                    }

                }

            } finally {
                queryResult.close();
            }

            // Rows are collected first and resolved only after the cursor is closed. Each
            // resolution calls uncommittedGetPermissionMembers, which can query again.
            for (Iterator iterator = foundPermissions.iterator(); iterator.hasNext();) {
                PermissionRec rec = (PermissionRec) iterator.next();

                IAclPermissionList members = uncommittedGetPermissionMembers(connection, rec.m_name);

                result.add(new JDBCPermission(this, rec.m_name, rec.m_predefined, members));
            }

            return result;
        }
        return result;
    }

    private void uncommittedRemoveOwners(Connection connection, String internalAclID) throws SQLException {
        String mn = "uncommittedRemoveOwners(Connection connection, String internalAclID)";

        String s = Escape.escapeSqlString(internalAclID, 0);
        StringBuffer query = new StringBuffer(140);
        query.append("DELETE FROM \"UME_ACL_OWNER\" WHERE \"OWNERID\"=? AND \"HASH\"=");
        // HASH and RID must be built from the same escaped string used when these owner rows were
        // written, or the delete matches nothing.
        query.append(s.hashCode());
        query.append(" AND \"RID\" = \'");
        query.append(s);
        query.append("\'");

        if (trace.beInfo())
            trace.infoT(mn, query.toString());

        update(connection, query.toString());
    }

    private void uncommittedRemoveAclEntries(Connection connection, String internalAclID) throws SQLException {
        String mn = "uncommittedRemoveAclEntries(Connection connection, String internalAclID)";

        String s = Escape.escapeSqlString(internalAclID, 0);
        StringBuffer query = new StringBuffer(140);
        query.append("DELETE FROM \"UME_ACL_ACLENTRY\" WHERE \"OWNERID\"=? AND \"HASH\"=");
        // HASH and RID must be built from the same escaped string used when these entry rows were
        // written, or the delete matches nothing.
        query.append(s.hashCode());
        query.append(" AND \"RID\" = \'");
        query.append(s);
        query.append("\'");

        if (trace.beInfo())
            trace.infoT(mn, query.toString());

        update(connection, query.toString());
    }

    private void uncommittedRemoveAclEntriesGlobal(Connection connection, String principalID) throws SQLException {
        String mn = "uncommittedRemoveAclEntriesGlobal(Connection connection, String principalID, int principalType)";

        String query = "DELETE FROM \"UME_ACL_ACLENTRY\" WHERE \"PRINCIPAL_NAME\" = ?";
        PreparedStatement st = connection.prepareStatement(query);
        // The bound value is the escaped name, so it matches entries whose PRINCIPAL_NAME was
        // stored escaped. This deletes the principal's entries across all ACLs.
        st.setString(1, Escape.escapeSqlString(principalID, 255));

        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }
        update(connection, st, 0, null, 0);
    }

    /**
     * Seeds only the predefined "fullcontrol" permission. The other permissions are given their
     * members by uncommittedGetAllPermissionsNotFullControl, not by member rows.
     */
    private void uncommittedInsertInitialPermissions(Connection connection) throws SQLException {
        String mn = "uncommittedInsertInitialPermissions(Connection connection)";
        uncommittedAddPermission(connection, "fullcontrol", true);
    }

    /**
     * "fullcontrol" is registered as supported for both the "leaf" and the "node" object types.
     */
    private void uncommittedInsertInitialSupportedPermissions(Connection connection) throws SQLException {
        String mn = "uncommittedInsertInitialSupportedPermissions(Connection connection)";
        uncommittedAddSupportedPermission(connection, "fullcontrol", "leaf");
        uncommittedAddSupportedPermission(connection, "fullcontrol", "node");
    }

    /**
     * Returns true as soon as any permission row exists, not only when "fullcontrol" exists.
     */
    private boolean uncommittedCheckInitialPermissions(Connection connection) throws SQLException {
        String mn = "uncommittedCheckInitialPermissions(Connection connection)";

        boolean result = false;
        String query = "SELECT * FROM \"UME_ACL_PERM\" WHERE \"OWNERID\"=?";
        if (trace.beInfo())
            trace.infoT(mn, query);

        SqlResult queryResult = query(connection, query);
        if (queryResult != null) {
            try {
                if (queryResult.m_result.next())
                    result = true;
            } finally {
                queryResult.close();
            }
        }
        return result;
    }

    /**
     * Returns true as soon as any supported-permission row exists, whatever its permission or
     * object type.
     */
    private boolean uncommittedCheckInitialSupportedPermissions(Connection connection) throws SQLException {
        String mn = "uncommittedCheckInitialSupportedPermissions(Connection connection)";

        boolean result = false;
        String query = "SELECT * FROM \"UME_ACL_SUP_PERM\" WHERE \"OWNERID\"=?";
        if (trace.beInfo())
            trace.infoT(mn, query);

        SqlResult queryResult = query(connection, query);
        if (queryResult != null) {
            try {
                if (queryResult.m_result.next())
                    result = true;
            } finally {
                queryResult.close();
            }
        }
        return result;
    }

    private boolean uncommittedIsSupportedPermission(Connection connection, String permissionName, String objectTypeName) throws SQLException {
        String mn = "uncommittedIsSupportedPermission(Connection connection, String permissionName, String objectTypeName)";

        boolean result = false;

        String query = "SELECT * FROM \"UME_ACL_SUP_PERM\" WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = ? AND \"OBJECT_TYPE\" = ? AND \"PERMISSION_NAMEH\" = ? AND \"OBJECT_TYPEH\" = ?";

        if (trace.beInfo())
            trace.infoT(mn, query);

        PreparedStatement st = connection.prepareStatement(query);
        st.setString(2, Escape.escapeSqlString(permissionName, 127));
        st.setString(3, Escape.escapeSqlString(objectTypeName, 127));
        // The *H columns hold Util.getHash of the raw names, while the name columns hold the
        // escaped names. Both must agree with what uncommittedAddSupportedPermission wrote.
        st.setLong(4, Util.getHash(permissionName));
        st.setLong(5, Util.getHash(objectTypeName));

        SqlResult queryResult = query(connection, st);
        if (queryResult != null) {
            try {
                if (queryResult.m_result.next())
                    result = true;

            } finally {
                queryResult.close();
            }
        }
        return result;

    }

    /**
     * Resolves each supported permission name through uncommittedGetPermission. Names with no
     * permission row are left out, and the result is cached under the object type even when it is
     * empty.
     */
    private IAclPermissionList uncommittedGetSupportedPermissions(Connection connection, String objectTypeName) throws SQLException {
        String mn = "uncommittedGetSupportedPermissions(Connection connection, String objectTypeName)";

        AclPermissionList result = new AclPermissionList();
        String query = "SELECT * FROM \"UME_ACL_SUP_PERM\" WHERE \"OWNERID\"=? AND \"OBJECT_TYPE\" = ? AND \"OBJECT_TYPEH\" = ?";
        if (trace.beInfo())
            trace.infoT(mn, query);
        PreparedStatement st = connection.prepareStatement(query);
        st.setString(2, Escape.escapeSqlString(objectTypeName, 127));
        st.setLong(3, Util.getHash(objectTypeName));

        SqlResult queryResult = query(connection, st);
        if (queryResult != null) {
            LinkedList permissionDataList = new LinkedList();

            class PermissionData {
                public String m_name;
            }

            try {
                while (queryResult.m_result.next()) {
                    String permissionName = trim(Escape.unescapeSqlString(queryResult.m_result.getString("PERMISSION_NAME")));

                    PermissionData permissionData = new PermissionData();
                    permissionData.m_name = permissionName;

                    permissionDataList.add(permissionData);
                }
            } finally {
                queryResult.close();
            }

            // Names are resolved only after the cursor is closed, since uncommittedGetPermission
            // may run its own queries.
            for (Iterator iterator = permissionDataList.iterator(); iterator.hasNext();) {
                PermissionData permissionData = (PermissionData) iterator.next();
                IAclPermission perm = uncommittedGetPermission(connection, permissionData.m_name);
                if (perm != null)
                    result.add(perm);
            }

        }

        // The result is never null here, so the cache is always updated, with an empty list when
        // nothing matched.
        if (result != null)
            cacheAddSupportedPermissions(objectTypeName, result);

        return result;

    }

    /**
     * A cache hit skips the database entirely. A miss returns null when no row exists, and
     * otherwise builds the permission with its members and caches it.
     */
    private IAclPermission uncommittedGetPermission(Connection connection, String permissionName) throws SQLException {
        String mn = "uncommittedGetPermission(Connection connection, String permissionName)";
        // check permission in the cache
        IAclPermission permission = cacheGetPermission(permissionName);
        if (permission != null)
            return permission;
        // not exist. then query from the database

        JDBCPermission result = null;
        String query = "SELECT * FROM \"UME_ACL_PERM\" WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = ? AND \"PERMISSION_NAMEH\" = ?";
        if (trace.beInfo())
            trace.infoT(mn, query);

        PreparedStatement st = connection.prepareStatement(query);
        st.setString(2, Escape.escapeSqlString(permissionName, 127));
        st.setLong(3, Util.getHash(permissionName));

        String name = null;
        boolean predefined = false;

        SqlResult queryResult = query(connection, st);
        if (queryResult != null) {
            try {
                // Only the first matching row is used. Duplicate names with the same hash are not
                // reported.
                if (queryResult.m_result.next()) {
                    // trim the name before creating a JDBCPermission
                    name = trim(Escape.unescapeSqlString(queryResult.m_result.getString("PERMISSION_NAME")));
                    predefined = queryResult.m_result.getInt("IS_PREDEFINED") != 0;
                }
            } finally {
                queryResult.close();
            }
        }

        if (name != null) {
            // This recursion ends because the members of "fullcontrol" come from
            // uncommittedGetAllPermissionsNotFullControl, which excludes "fullcontrol" itself. A
            // member cycle stored in the member table would not end.
            IAclPermissionList members = uncommittedGetPermissionMembers(connection, name);
            result = new JDBCPermission(this, name, predefined, members);

            // add the new permission to the cache.

            cacheAddPermission(result);

        }

        return result;
    }

    private boolean uncommittedIsUsedPermission(Connection connection, String permissionName) throws SQLException {
        String mn = "uncommittedIsUsedPermission(Connection connection, String permissionName)";
        boolean result = false;
        // Any ACL entry that names this permission makes it count as used, whichever ACL it
        // belongs to.
        String query = "SELECT * FROM \"UME_ACL_ACLENTRY\" WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = ?";
        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }
        PreparedStatement st = connection.prepareStatement(query);
        st.setString(2, Escape.escapeSqlString(permissionName, 127));
        SqlResult queryResult = query(connection, st);
        if (queryResult != null) {
            try {
                if (queryResult.m_result.next()) {
                    result = true;
                }
            } finally {
                queryResult.close();
            }
        }
        return result;
    }

    private boolean uncommittedAddPermission(Connection connection, String permissionName, boolean isPredefined) throws SQLException {
        String mn = "uncommittedAddPermission(Connection connection, String permissionName, boolean isPredefined)";
        StringBuffer query = new StringBuffer(170);
        query.append("INSERT INTO \"UME_ACL_PERM\" (\"OWNERID\", \"PERMISSION_NAME\", \"IS_PREDEFINED\", \"PERMISSION_NAMEH\" ) VALUES (?,\'");
        query.append(Escape.escapeSqlString(permissionName, 127));
        query.append("\',");
        // Predefined is stored as 1 or 0, matching the nonzero test used when rows are read back.
        query.append(isPredefined ? "1" : "0");
        query.append(",");
        // PERMISSION_NAMEH is the hash of the raw name, while PERMISSION_NAME holds the escaped
        // form limited by 127. Lookups must compute both the same way.
        query.append(Util.getHash(permissionName));
        query.append(")");
        if (trace.beInfo())
            trace.infoT(mn, query.toString());

        return update(connection, query.toString()) > 0;
    }

    private boolean uncommittedRemovePermission(Connection connection, String permissionName) throws SQLException {
        String mn = "uncommittedRemovePermission(Connection connection, String permissionName)";
        // remove the permission from the cache.
        cacheRemovePermission(permissionName);

        StringBuffer query = new StringBuffer(120);
        query.append("DELETE FROM \"UME_ACL_PERM\" WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = \'");
        query.append(Escape.escapeSqlString(permissionName, 127));
        query.append("\' AND \"PERMISSION_NAMEH\" = ");
        query.append(Util.getHash(permissionName));

        if (trace.beInfo()) {
            trace.infoT(mn, query.toString());
        }
        return update(connection, query.toString()) > 0;
    }

    private boolean uncommittedAddSupportedPermission(Connection connection, String permissionName, String objectTypeName) throws SQLException {
        String mn = "uncommittedAddSupportedPermission(Connection connection, String permissionName, String objectTypeName)";

        StringBuffer query = new StringBuffer(200);
        query.append("INSERT INTO \"UME_ACL_SUP_PERM\" (\"OWNERID\", \"PERMISSION_NAME\", \"OBJECT_TYPE\", \"PERMISSION_NAMEH\", \"OBJECT_TYPEH\" ) VALUES (?,\'");
        query.append(Escape.escapeSqlString(permissionName, 127));
        query.append("\',\'");
        query.append(Escape.escapeSqlString(objectTypeName, 127));
        query.append("\',");
        query.append(Util.getHash(permissionName));
        query.append(",");
        // Both hash columns are taken from the raw names, the same way
        // uncommittedIsSupportedPermission computes them.
        query.append(Util.getHash(objectTypeName));
        query.append(")");

        if (trace.beInfo())
            trace.infoT(mn, query.toString());

        return update(connection, query.toString()) > 0;
    }

    private boolean uncommittedRemoveSupportedPermission(Connection connection, String permissionName, String objectTypeName) throws SQLException {
        String mn = "uncommittedRemoveSupportedPermission(Connection connection, String permissionName, String objectTypeName)";

        StringBuffer query = new StringBuffer(220);
        query.append("DELETE FROM \"UME_ACL_SUP_PERM\" WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = \'");
        query.append(Escape.escapeSqlString(permissionName, 127));
        query.append("\' AND \"OBJECT_TYPE\" = \'");
        query.append(Escape.escapeSqlString(objectTypeName, 127));
        query.append("\' AND \"PERMISSION_NAMEH\" = ");
        query.append(Util.getHash(permissionName));
        query.append(" AND \"OBJECT_TYPEH\" = ");
        query.append(Util.getHash(objectTypeName));

        if (trace.beInfo())
            trace.infoT(mn, query.toString());

        return update(connection, query.toString()) > 0;
    }

    private boolean uncommittedAddPermissionMember(Connection connection, String permissionName, String memberName) throws SQLException {
        String mn = "uncommittedAddPermissionMember(Connection connection, String permissionName, String memberName)";
        StringBuffer query = new StringBuffer(140);
        // Member rows carry no hash column. They are matched only by their escaped names.
        query.append("INSERT INTO \"UME_ACL_PERM_MEM\" (\"OWNERID\", \"PERMISSION_NAME\", \"MEMBER_NAME\") VALUES (?,\'");
        query.append(Escape.escapeSqlString(permissionName, 127));
        query.append("\',\'");
        query.append(Escape.escapeSqlString(memberName, 127));
        query.append("\')");

        if (trace.beInfo())
            trace.infoT(mn, query.toString());

        return update(connection, query.toString()) > 0;
    }

    private boolean uncommittedRemovePermissionMember(Connection connection, String permissionName, String memberName) throws SQLException {
        String mn = "uncommittedRemovePermissionMember(Connection connection, String permissionName, String memberName)";

        StringBuffer query = new StringBuffer(150);
        query.append("DELETE FROM \"UME_ACL_PERM_MEM\" WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = \'");
        query.append(Escape.escapeSqlString(permissionName, 127));
        query.append("\' AND \"MEMBER_NAME\" = \'");
        query.append(Escape.escapeSqlString(memberName, 127));
        query.append("\'");
        if (trace.beInfo()) {
            trace.infoT(mn, query.toString());
        }

        return update(connection, query.toString()) > 0;
    }

    /**
     * Returns false when the permission had no members, which is not an error.
     */
    private boolean uncommittedRemovePermissionMembers(Connection connection, String permissionName) throws SQLException {
        String mn = "uncommittedRemovePermissionMembers(Connection connection, String permissionName)";

        StringBuffer query = new StringBuffer(100);
        query.append("DELETE FROM \"UME_ACL_PERM_MEM\" WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = \'");
        query.append(Escape.escapeSqlString(permissionName, 127));
        query.append("\'");

        if (trace.beInfo())
            trace.infoT(mn, query.toString());

        return update(connection, query.toString()) > 0;
    }

    private boolean uncommittedIsPredefinedPermission(Connection connection, String name) throws SQLException {
        String mn = "uncommittedIsPredefinedPermission(Connection connection, String name)";

        boolean result = false;
        String query = "SELECT * FROM \"UME_ACL_PERM\" WHERE \"OWNERID\"=? AND \"PERMISSION_NAME\" = ? AND \"PERMISSION_NAMEH\" = ?";

        if (trace.beInfo())
            trace.infoT(mn, query);

        PreparedStatement st = connection.prepareStatement(query);
        st.setString(2, Escape.escapeSqlString(name, 127));
        st.setLong(3, Util.getHash(name));

        SqlResult queryResult = query(connection, st);
        if (queryResult != null) {
            try {
                // A missing row and a row with IS_PREDEFINED equal to 0 both give false.
                if (queryResult.m_result.next() && queryResult.m_result.getInt("IS_PREDEFINED") != 0)
                    result = true;
            } finally {
                queryResult.close();
            }
        }
        return result;
    }

    //
    // access control lists (aclentries) (uncached)
    //
    private void uncommittedRemoveAcl(Connection connection, String internalAclID) throws SQLException {
        String mn = "uncommittedRemoveAcl(Connection connection, String internalAclID)";

        String s = Escape.escapeSqlString(internalAclID, 0);
        StringBuffer query = new StringBuffer(140);
        query.append("DELETE FROM \"UME_ACL_ACL\" WHERE \"OWNERID\"=? AND \"HASH\"=");
        // HASH and RID must be built from the same escaped string used when this ACL row was
        // written, or the delete matches nothing.
        query.append(s.hashCode());
        query.append(" AND \"RID\" = \'");
        query.append(s);
        query.append("\'");

        if (trace.beInfo())
            trace.infoT(mn, query.toString());

        update(connection, query.toString());
    }

    /**
     * Helper method to update the locking user in the ACL.
     *
     * @param connection   the database connection
     * @param internalAclID the ACL to be locked
     * @param lockingUser  the locking user principal
     *
     * @return True if lock successful, False otherwise
     */
    private boolean uncommittedLockAcl(Connection connection, String internalAclID, IPrincipal lockingUser) throws SQLException {
        String mn = "uncommittedLockAcl(Connection connection, String internalAclID, IPrincipal lockingUser)";
        String query = "UPDATE \"UME_ACL_ACL\" SET \"LOCKING_USER\" = ? WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\"=?";
        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }
        PreparedStatement st = connection.prepareStatement(query);
        // The locking user's unique id is escaped and capped at 255, the same limit used for
        // RIDSTART.
        st.setString(1, Escape.escapeSqlString(lockingUser.getUniqueID(), 255));
        // Owner at index 2, then HASH and RID at 3 and 4. Returns true only if a row of this owner
        // matched the id.
        return update(connection, st, 2, Escape.escapeSqlString(internalAclID, 0), 3) > 0;
    }

    /**
     * Helper method to set the locking user to "empty" value<br>
     * That means that the ACL is unlocked.
     *
     * @param connection   the database connection
     * @param internalAclID the ACL to be unlocked
     *
     * @return True if unlock successful, False otherwise
     */
    private boolean uncommittedUnlockAcl(Connection connection, String internalAclID) throws SQLException {
        String mn = "uncommittedUnlockAcl(Connection connection, String internalAclID)";
        String query = "UPDATE \"UME_ACL_ACL\" SET \"LOCKING_USER\" = ?  WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\"=?";
        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }
        PreparedStatement st = connection.prepareStatement(query);
        // An empty LOCKING_USER means unlocked. uncommittedIsAclLocked treats a blank or
        // whitespace-only value the same way.
        st.setString(1, "");
        return update(connection, st, 2, Escape.escapeSqlString(internalAclID, 0), 3) > 0;
    }

    /**
     * Check if the given ACL is locked.
     *
     * @param connection   the database connection
     * @param internalAclID the ACL to check
     *
     * @return True if the ACL is locked, False otherwise
     */
    private boolean uncommittedIsAclLocked(Connection connection, String internalAclID) throws SQLException {
        String mn = "uncommittedIsAclLocked(Connection connection, String internalAclID)";
        boolean result = false;
        String query = "SELECT * FROM \"UME_ACL_ACL\" WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\"=?";
        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }
        PreparedStatement st = connection.prepareStatement(query);
        JDBCDatabaseConnectionUncached.SqlResult queryResult = query(connection, st, 1, Escape.escapeSqlString(internalAclID, 0), 2);
        if (queryResult != null) {
            try {
                if (queryResult.m_result.next()) {
                    // trim() maps null to "", so a NULL column also counts as not locked.
                    String userID = trim(Escape.unescapeSqlString(queryResult.m_result.getString("LOCKING_USER")));
                    if (userID != null) {
                        result = userID.length() > 0;
                    }
                }
            } finally {
                queryResult.close();
            }
        }
        return result;
    }

    /**
     * Get the locking user for an ACL.
     *
     * @param connection   the database connection
     * @param internalAclID the locked ACL
     *
     * @return the locking user for this ACL
     */
    private IUser uncommittedGetAclLockingUser(Connection connection, String internalAclID) throws SQLException {
        String mn = "uncommittedGetAclLockingUser(Connection connection, String internalAclID)";
        IUser result = null;
        String query = "SELECT * FROM \"UME_ACL_ACL\" WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\" = ?";
        if (trace.beInfo()) {
            trace.infoT(mn, query);
        }
        PreparedStatement st = connection.prepareStatement(query);
        JDBCDatabaseConnectionUncached.SqlResult queryResult = query(connection, st, 1, Escape.escapeSqlString(internalAclID, 0), 2);
        if (queryResult != null) {
            try {
                if (queryResult.m_result.next()) {
                    // An empty or blank locking user yields null rather than a principal lookup.
                    String userID = trim(Escape.unescapeSqlString(queryResult.m_result.getString("LOCKING_USER")));
                    if (userID != null && userID.length() > 0) {
                        // The cast assumes the stored locking principal is a user, as written by
                        // uncommittedLockAcl.
                        result = (IUser)getPrincipal(userID);
                    }
                }
            } finally {
                queryResult.close();
            }
        }
        return result;
    }

    /**
     * Replace the given external ACL IDs by their corresponding internal ACL IDs.
     *
     * @param connection    the database connection
     * @param externalAclIDs the array of external ACL IDs
     *
     * @return Array of corresponding internal ACL IDs
     */
    private String[] uncommittedGetInternalAclIDs(Connection connection, String[] externalAclIDs) throws SQLException {
        String mn = "uncommittedGetInternalAclIDs(Connection connection, String[] externalAclIDs)";
        // A null array is rejected, and an empty array gives an empty result. Each id is only
        // escaped, so internal ids are the escaped external ids.
        if (externalAclIDs == null) {
            throw new IllegalArgumentException();
        }
        if (externalAclIDs.length == 0) {
            return new String[0];
        }
        String[] result = new String[externalAclIDs.length];
        for (int i = 0; i < externalAclIDs.length; i++) {
            result[i] = Escape.escapeSqlString(externalAclIDs[i], 0);
        }
        return result;
    }

    /**
     * Update the ACL ID in the ACL table.
     *
     * @param connection the database connection
     * @param oldID     the old ACL ID
     * @param newID     the new ACL ID
     *
     * @return True if ID change successful, False otherwise
     */
    private boolean uncommittedChangeAclID_in_AclTable(Connection connection, String oldID, String newID) throws SQLException {
        String mn = "uncommittedChangeAclID_in_AclTable(Connection connection, String oldID, String newID)";
        String o = Escape.escapeSqlString(oldID, 0);
        String n = Escape.escapeSqlString(newID, 0);
        // RIDSTART keeps at most the first 255 characters of the escaped new id. For example, an
        // id of 300 characters stores characters 0 to 254, and RIDSTARTH is the hash of that
        // prefix.
        String t = n;
        if (t.length() > 255) {
            t = t.substring(0, 255);
        }
        StringBuffer query = new StringBuffer(320);
        // The new HASH is written into the SQL text as String.hashCode() of the escaped new id. It
        // must match what update() binds later for lookups, or the row cannot be found again.
        query.append("UPDATE \"UME_ACL_ACL\" SET \"HASH\"=").append(n.hashCode());
        query.append(", \"RID\" = ?");
        query.append(", \"RIDSTART\"=?");
        query.append(", \"RIDSTARTH\"=").append(Util.getHash(t));
        query.append(" WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\" = ?");
        if (trace.beInfo()) {
            trace.infoT(mn, query.toString());
        }
        PreparedStatement st = connection.prepareStatement(query.toString());
        st.setString(1, n);
        st.setString(2, t);
        // The WHERE clause matches the old id: the owner is bound at index 3, the old hash at 4
        // and the old RID at 5. Returns false when no row had the old id.
        return update(connection, st, 3, o, 4) > 0;
    }

    /**
     * Update the ACL ID in ACL entry table.
     *
     * @param connection the database connection
     * @param oldID     the old ACL ID
     * @param newID     the new ACL ID
     *
     * @return True if ID change successful, False otherwise
     */
    private boolean uncommittedChangeAclID_in_AclEntryTable(Connection connection, String oldID, String newID) throws SQLException {
        String mn = "uncommittedChangeAclID_in_AclEntryTable(Connection connection, String oldID, String newID)";
        String o = Escape.escapeSqlString(oldID, 0);
        String n = Escape.escapeSqlString(newID, 0);
        String t = n;
        if (t.length() > 255) {
            t = t.substring(0, 255);
        }
        StringBuffer query = new StringBuffer(320);
        // Same HASH/RID/RIDSTART rewrite as the ACL table. The tables must be changed together so
        // that entries still point to their ACL.
        query.append("UPDATE \"UME_ACL_ACLENTRY\" SET \"HASH\"=").append(n.hashCode());
        query.append(", \"RID\" = ?");
        query.append(", \"RIDSTART\"=?");
        query.append(", \"RIDSTARTH\"=").append(Util.getHash(t));
        query.append(" WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\" = ?");
        if (trace.beInfo()) {
            trace.infoT(mn, query.toString());
        }
        PreparedStatement st = connection.prepareStatement(query.toString());
        st.setString(1, n);
        st.setString(2, t);
        return update(connection, st, 3, o, 4) > 0;
    }

    /**
     * Update the ACL ID in owner table.
     *
     * @param connection the database connection
     * @param oldID     the old ACL ID
     * @param newID     the new ACL ID
     *
     * @return True if ID change successful, False otherwise
     */
    private boolean uncommittedChangeAclID_in_OwnerTable(Connection connection, String oldID, String newID) throws SQLException {
        String mn = "uncommittedChangeAclID_in_OwnerTable(Connection connection, String oldID, String newID)";
        String o = Escape.escapeSqlString(oldID, 0);
        String n = Escape.escapeSqlString(newID, 0);
        String t = n;
        if (t.length() > 255) {
            t = t.substring(0, 255);
        }
        StringBuffer query = new StringBuffer(320);
        // Same HASH/RID/RIDSTART rewrite as the ACL and entry tables, applied to the owner rows of
        // this ACL.
        query.append("UPDATE \"UME_ACL_OWNER\" SET \"HASH\"=").append(n.hashCode());
        query.append(", \"RID\" = ?");
        query.append(", \"RIDSTART\"=?");
        query.append(", \"RIDSTARTH\"=").append(Util.getHash(t));
        query.append(" WHERE \"OWNERID\"=? AND \"HASH\"=? AND \"RID\" = ?");
        if (trace.beInfo()) {
            trace.infoT(mn, query.toString());
        }
        PreparedStatement st = connection.prepareStatement(query.toString());
        st.setString(1, n);
        st.setString(2, t);
        return update(connection, st, 3, o, 4) > 0;
    }

    /**
     * Execute a SQL update (with owner).
     *
     * @param connection    the database connection
     * @param sql           the SQL string
     * @param owner         the index of the owner param
     *
     * @return the number of updated rows
     */
    private int update(Connection connection, String sql, int owner) throws SQLException {
        String mn = "update(Connection connection, String sql, int owner)";
        int result = 0;
        PreparedStatement statement = connection.prepareStatement(sql);
        if (statement != null) {
            try {
                if (owner > 0) {
                    statement.setInt(owner, m_owner);
                }
                result = statement.executeUpdate();
            } finally {
                statement.close();
            }
        }
        return result;
    }
    /**
     * Execute a SQL update (with owner).
     *
     * @param connection    the database connection
     * @param sql           the SQL string
     *
     * @return the number of updated rows
     */
    private int update(Connection connection, String sql) throws SQLException {
        return update(connection, sql, 1);
    }

    /**
     * Execute a SQL update (with owner and RID).
     *
     * @param connection    the database connection
     * @param st            the ready to go statement
     * @param owner         the index of the owner param
     * @param rid           the RID/HASH values
     * @param ridIndex      the index of the RID param
     *
     * @return the number of updated rows
     */
    private int update(Connection connection, PreparedStatement st, int owner, String rid, int ridIndex) throws SQLException {
        String mn = "update(Connection connection, PreparedStatement st, int owner, String rid, int ridIndex)";
        int result = 0;
        if (st != null) {
            try {
                if (owner > 0) {
                    // A non-positive index skips binding the owner, for statements whose owner
                    // column is already bound or absent.
                    st.setInt(owner, m_owner);
                }
                if (rid != null) {
                    // The HASH column is matched by String.hashCode() of the escaped id, and RID
                    // is matched as well, because different ids can share a hash. The HASH
                    // placeholder must come directly before the RID placeholder.
                    st.setInt(ridIndex, rid.hashCode());
                    st.setString(ridIndex + 1, rid);
                }
                result = st.executeUpdate();
            } finally {
                st.close();
            }
        }
        return result;
    }
    /**
     * Execute a SQL update (with owner).
     *
     * @param connection    the database connection
     * @param st            the ready to go statement
     *
     * @return the number of updated rows
     */
    private int update(Connection connection, PreparedStatement st) throws SQLException {
        return update(connection, st, 1, null, -1);
    }
    /**
     * Execute a query (with owner).
     *
     * @param connection    the database connection
     * @param sql           the SQL string
     *
     * @return a closable result set
     */
    /**
     * Throws the given throwable as it is (also a checked one the method does not declare), so the
     * caller's "throw rethrow$(t)" passes the original exception on unchanged.
     */
    private static RuntimeException rethrow$(Throwable thrown) {
        JDBCDatabaseConnectionUncached.<RuntimeException>throwAsUnchecked(thrown);
        return null;
    }

    private static <T extends Throwable> void throwAsUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private JDBCDatabaseConnectionUncached.SqlResult query(Connection connection, String sql) throws SQLException {
        return query(connection, sql, 1);
    }
    /**
     * Execute a prepared query whose first parameter is the owner.
     *
     * @param connection    the database connection
     * @param st            the ready to go statement
     *
     * @return a closable result set
     */
    private JDBCDatabaseConnectionUncached.SqlResult query(Connection connection, PreparedStatement st) throws SQLException {
        return query(connection, st, 1, null, 0);
    }
    /**
     * Execute a query (with owner).
     *
     * @param connection    the database connection
     * @param sql           the SQL string
     * @param owner         the index of the owner param
     *
     * @return a closable result set
     */
    private JDBCDatabaseConnectionUncached.SqlResult query(Connection connection, String sql, int owner) throws SQLException {
        String mn = "query(Connection connection, String sql, int owner)";
        JDBCDatabaseConnectionUncached.SqlResult result = new JDBCDatabaseConnectionUncached.SqlResult();
        PreparedStatement st = null;
        try {
            st = connection.prepareStatement(sql);
            if (owner > 0) {
                st.setInt(owner, m_owner);
            }
            result.m_statement = st;
            result.m_result = st.executeQuery();
        } catch (SQLException e) {
            try {
                if (result.m_result != null) {
                    result.m_result.close();
                }
            } catch (SQLException sqlex) {
                trace.infoT(mn, sqlex);
            }
            try {
                if (result.m_statement != null) {
                    result.m_statement.close();
                }
            } catch (SQLException sqlex) {
                trace.infoT(mn, sqlex);
            }
            throw e;
        }
        // If either the statement or the result set is missing, both are closed and null is
        // returned. Callers check for null before reading m_result.
        if (result.m_statement == null || result.m_result == null) {
            if (result.m_result != null) {
                result.m_result.close();
            }
            if (result.m_statement != null) {
                result.m_statement.close();
            }
            result = null;
        }
        return result;
    }
    /**
     * Execute a query (with owner and RID).
     *
     * @param connection    the database connection
     * @param st            the ready to go statement
     * @param owner         the index of the owner param
     * @param rid           the RID/HASH values
     * @param ridIndex      the index of the RID param
     *
     * @return a closable result set
     */
    private JDBCDatabaseConnectionUncached.SqlResult query(Connection connection, PreparedStatement st, int owner, String rid, int ridIndex) throws SQLException {
        String mn = "query(Connection connection, PreparedStatement st, int owner, String rid, int ridIndex)";
        // The caller's statement becomes owned by the SqlResult and is closed by SqlResult.close()
        // or when the query fails.
        JDBCDatabaseConnectionUncached.SqlResult result = new JDBCDatabaseConnectionUncached.SqlResult();
        try {
            if (owner > 0) {
                st.setInt(owner, m_owner);
            }
            if (rid != null) {
                st.setInt(ridIndex, rid.hashCode());
                st.setString(ridIndex + 1, rid);
            }
            result.m_statement = st;
            result.m_result = st.executeQuery();
        } catch (SQLException e) {
            try {
                if (result.m_result != null) {
                    result.m_result.close();
                }
            } catch (SQLException sqlex) {
                trace.infoT(mn, sqlex);
            }
            try {
                if (result.m_statement != null) {
                    result.m_statement.close();
                }
            } catch (SQLException sqlex) {
                trace.infoT(mn, sqlex);
            }
            throw e;
        }
        if (result.m_statement == null || result.m_result == null) {
            if (result.m_result != null) {
                result.m_result.close();
            }
            if (result.m_statement != null) {
                result.m_statement.close();
            }
            result = null;
        }
        return result;
    }
    /**
     * Get an ID for permissions in the cache.
     *
     * @param  name the permission name
     *
     * @return the cache entry ID
     */
    private String cacheGetPermissionKey(String name) {
        // The key has the form applicationID-managerID-p-name. The "-p-" and "-s-" markers keep
        // permission keys and supported-permission keys apart in the shared cache.
        StringBuffer result = new StringBuffer(m_applicationID);
        result.append("-");
        result.append(m_managerID);
        result.append("-p-");
        result.append(name);
        return result.toString();
    }
    /**
     * Get permission from the cache.
     *
     * @param  name the permission name
     *
     * @return the cached permission
     */
    private IAclPermission cacheGetPermission(String name) {
        // With no cache configured, every lookup misses and adds become no-ops.
        if (m_permissionCache == null) {
            return null;
        }
        return (IAclPermission) m_permissionCache.get(cacheGetPermissionKey(name));
    }
    /**
     * Add a permission to the cache.
     *
     * @param  permission the permission
     *
     * @return the permission
     */
    private IAclPermission cacheAddPermission(IAclPermission permission) {
        if (m_permissionCache == null) {
            return permission;
        }
        // A failure while caching is only traced. The permission is still returned, so the caller
        // proceeds uncached.
        try {
            m_permissionCache.put(cacheGetPermissionKey(permission.getName()), permission);
        } catch (Exception e) {
            trace.infoT("cacheAddPermission", "permission cache error", e);
        }
        return permission;
    }
    /**
     * Remove permission from cache.
     *
     * @param  permissionName the permission name
     */
    private void cacheRemovePermission(String permissionName) {
        if (m_permissionCache == null) {
            return;
        }
        m_permissionCache.invalidate(cacheGetPermissionKey(permissionName));
    }
    /**
     * Get an ID for supported permissions in the cache.
     *
     * @param  objectTypeName the object type
     *
     * @return the cache entry ID
     */
    private String cacheGetSupportedPermissionsKey(String objectTypeName) {
        StringBuffer result = new StringBuffer(m_applicationID);
        result.append("-");
        result.append(m_managerID);
        result.append("-s-");
        result.append(objectTypeName);
        return result.toString();
    }
    /**
     * Add supported permissions to the cache.
     *
     * @param  objectTypeName the object type
     * @param  permissions the supported permissions
     *
     * @return the supported permissions
     */
    private IAclPermissionList cacheAddSupportedPermissions(String objectTypeName, IAclPermissionList permissions) {
        if (m_permissionCache == null) {
            return permissions;
        }
        // Unlike cacheAddPermission, exceptions from put are not caught here.
        m_permissionCache.put(cacheGetSupportedPermissionsKey(objectTypeName), permissions);
        return permissions;
    }
    /**
     * Get supported permissions from the cache.
     *
     * @param  objectTypeName the object type
     *
     * @return the cached supported permissions
     */
    private IAclPermissionList cacheGetSupportedPermissions(String objectTypeName) {
        if (m_permissionCache == null) {
            return null;
        }
        return (IAclPermissionList) m_permissionCache.get(cacheGetSupportedPermissionsKey(objectTypeName));
    }
    /**
     * Recursively searches the members of the parent, depth-first. A cycle among the members would
     * recurse without end.
     */
    private boolean isPermissionMember(IAclPermission parent, IAclPermission child) throws AclPersistenceException {
        IAclPermissionList children = parent.getMembers();
        IAclPermissionListIterator iterator = children.iterator();
        while (iterator.hasNext()) {
            IAclPermission listChild = iterator.next();
            if (listChild.equals(child)) {
                return true;
            } else {
                if (isPermissionMember(listChild, child)) {
                    return true;
                }
            }
        }
        return false;
    }
    private int min(int i, int k) {
        return i < k ? i : k;
    }
    private String trim(String s) {
        // Null is mapped to "", so callers never see null from column reads.
        if (s == null) {
            return "";
        }
        return s.trim();
    }
    private void logDebug(String method, String logText) {
        trace.debugT(method, getLogText(logText));
    }
    private String getLogText(String logText) {
        StringBuffer s = new StringBuffer();
        s.append('[');
        s.append(m_applicationID);
        s.append(',');
        s.append(m_managerID);
        // The owner is printed in parentheses after the manager id, for example [app,mgr(3),pool].
        s.append(new StringBuffer().append("(").append(m_owner).append(")").toString());
        s.append(',');
        s.append(m_poolID);
        s.append("] ");
        s.append(logText);
        return s.toString();
    }

    /**
     * Get the IDs of all ACLs of this owner.
     *
     * @return List of all ACLs
     */
    public List getAllAcls() throws AclPersistenceException {
        String mn = "getAllAcls()";
        if (trace.beDebug()) {
            logDebug("getAllAcls()", "entering");
        }
        // Commit or rollback happens here only when there is neither a JTA transaction nor a
        // ticket. Otherwise the surrounding transaction decides, and only the rollback-only flag
        // is set.
        boolean jtaUsed = runningInJTATransaction();
        Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.getAllAcls()");
        Connection conn = (Connection)conticket[0];
        TransactionTicket ticket = (TransactionTicket)conticket[1];
        try {
            try {
                List result = uncommittedGetAllAcls(conn);
                if (!jtaUsed && ticket == null) {
                    conn.commit();
                }
                return result;
            } catch (Exception ex) {
                try {
                    if (!jtaUsed && ticket == null) {
                        conn.rollback();
                    }
                    if (ticket != null) {
                        TxManager.setRollbackOnly();
                    }
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                AclPersistenceException ape = new AclPersistenceException(ex);
                trace.infoT(mn, ex);
                throw ape;
            }
        } catch (Exception ex) {
            AclPersistenceException ape = new AclPersistenceException(ex);
            trace.infoT(mn, ex);
            throw ape;
        } finally {
            releaseConnection(conn, ticket);
        }
    }

    /**
     * The uncommitted version of {@link #getAllAcls()}
     *
     * @param  conn the database connection
     *
     * @return List of all ACLs
     */
    private List uncommittedGetAllAcls(Connection conn) throws SQLException {
        String mn = "uncommittedGetAllAcls(Connection conn)";
        String query = "SELECT \"RID\" FROM \"UME_ACL_ACL\" WHERE \"OWNERID\"=?";
        // The one-argument query binds only the owner at index 1.
        JDBCDatabaseConnectionUncached.SqlResult queryResult = query(conn, query);
        List result = new ArrayList();
        String aclId = null;
        if (queryResult != null) {
            try {
                while (queryResult.m_result.next()) {
                    aclId = trim(Escape.unescapeSqlString(queryResult.m_result.getString("RID")));
                    result.add(aclId);
                }
            } finally {
                queryResult.close();
            }
        }
        return result;
    }

    /**
     * The uncommitted version of {@link #searchAcls(String)}
     *
     * @param  conn the database connection
     * @param  internalId the internal ID for the ACL
     *
     * @return List of the matching ACLs
     */
    private List uncommittedSearchAcls(Connection conn, String internalId) throws SQLException {
        String mn = "uncommittedSearchAcls(Connection conn, String internalId)";
        String condition;
        // A leading or trailing '*' switches to LIKE, and an empty id matches everything. For
        // example, "a*" becomes LIKE 'a%', while "a*b" uses = with the literal "a%b".
        if (internalId.startsWith("*") || internalId.endsWith("*")) {
            condition = " LIKE ";
        } else {
            if (internalId.equals("")) {
                internalId = "*";
                condition = " LIKE ";
            } else {
                condition = " = ";
            }
        }
        internalId = internalId.replace('*', '%');
        StringBuffer query = new StringBuffer(120);
        query.append("SELECT \"RID\" FROM \"UME_ACL_ACL\" WHERE \"OWNERID\"=? AND \"RID\"").append(condition);
        query.append("?");
        PreparedStatement st = conn.prepareStatement(query.toString());
        // The pattern goes at index 2, and the owner at index 1 is bound by query().
        st.setString(2, internalId);
        JDBCDatabaseConnectionUncached.SqlResult queryResult = query(conn, st, 1, null, -1);
        List result = new ArrayList();
        String aclId = null;
        if (queryResult != null) {
            try {
                while (queryResult.m_result.next()) {
                    aclId = trim(Escape.unescapeSqlString(queryResult.m_result.getString("RID")));
                    result.add(aclId);
                }
            } finally {
                queryResult.close();
            }
        }
        return result;
    }

    /**
     * Search the ACLs of this owner by ID; '*' works as a wildcard.
     *
     * @param  id the ACL ID pattern
     *
     * @return List of the matching ACLs
     */
    public List searchAcls(String id) throws AclPersistenceException {
        String mn = "searchAcls(String id)";
        if (trace.beDebug()) {
            logDebug("searchAcls(String id)", "entering");
        }
        boolean jtaUsed = runningInJTATransaction();
        // The connection is requested with the getAllAcls label, which only identifies the caller.
        Object[] conticket = getConnection("JDBCDatabaseConnectionUncached.getAllAcls()");
        Connection conn = (Connection)conticket[0];
        TransactionTicket ticket = (TransactionTicket)conticket[1];
        try {
            try {
                // The id is escaped before the '*' is rewritten, so the escaping must leave '*'
                // intact.
                String internalId = Escape.escapeSqlString(id, 0);
                List result = uncommittedSearchAcls(conn, internalId);
                if (!jtaUsed && ticket == null) {
                    conn.commit();
                }
                return result;
            } catch (Exception ex) {
                try {
                    if (!jtaUsed && ticket == null) {
                        conn.rollback();
                    }
                    if (ticket != null) {
                        TxManager.setRollbackOnly();
                    }
                } catch (Exception sqlException) {
                    trace.infoT(mn, sqlException);
                }
                AclPersistenceException ape = new AclPersistenceException(ex);
                trace.infoT(mn, ex);
                throw ape;
            }
        } catch (Exception ex) {
            AclPersistenceException ape = new AclPersistenceException(ex);
            trace.infoT(mn, ex);
            throw ape;
        } finally {
            releaseConnection(conn, ticket);
        }
    }
}
