package com.sap.security.core.acl.imp.wcm.jdbc;

import com.sap.security.api.IPrincipal;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclEntryList;
import com.sap.security.core.acl.imp.wcm.AclExistsException;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.acl.imp.wcm.AlreadyAssignedToAclException;
import com.sap.security.core.acl.imp.wcm.IAclPermission;
import com.sap.security.core.acl.imp.wcm.IObjectType;
import com.sap.security.core.acl.imp.wcm.PredefinedPermissionException;
import com.sap.security.core.acl.imp.wcm.PrincipalList;
import com.sap.security.core.util.Escape;
import com.sap.security.core.util.IUMTrace;
import com.sap.transaction.TransactionTicket;
import com.sap.transaction.TxManager;
import java.sql.Connection;

public final class JDBCDatabaseConnectionUncached {

  private static final IUMTrace trace = InternalUMFactory.getTrace("$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/acl/imp/wcm/jdbc/JDBCDatabaseConnectionUncached.java#5 $ from $DateTime: 2013/01/17 09:20:07 $ ($Change: 26971 $)");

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

}
