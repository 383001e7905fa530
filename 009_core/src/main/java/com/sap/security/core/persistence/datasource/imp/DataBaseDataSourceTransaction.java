package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IConnectionPool;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import com.sap.transaction.TransactionTicket;
import com.sap.transaction.TxManager;

import java.sql.Connection;

import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * Describes a transaction for the database datasource.
 *
 * @see IDataSourceTransaction
 *
 */
public class DataBaseDataSourceTransaction implements IDataSourceTransaction
{
  /**
   * Version identifier
   */
  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/DataBaseDataSourceTransaction.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

  private DataBasePersistence mDataBasePersistence;
  private UserTransaction     mUserTransaction;
  private boolean             mUserTransactionUsed;
  private TransactionTicket   mTransactionTicket;
  private boolean             mIsOwnTicket;
  private static IUMTrace     mTrace                   = InternalUMFactory.getTrace(VERSIONSTRING);
  private String          	  mPoolName;
  private IDistributedTransaction       mDTrans;

  /**
   * Creates an instance that enables the user management server to use database
   * transactions or local transactions.
   *
   * @param pool  Connection pool the connection is taken from
   */
  public DataBaseDataSourceTransaction(DataBasePersistence dataBasePersistence, IDistributedTransaction dTrans, String poolname, IConnectionPool pool)
     throws PersistenceException
  {
    // If dTrans is null the constructor fails at the getResource call below, and that
    // NullPointerException is wrapped into a PersistenceException.
    mDTrans = dTrans;
    mPoolName = poolname;

    try
    {
      mDataBasePersistence = dataBasePersistence;
      // Pass the transaction ID of the persistence layer
      if(dTrans != null)
      {
        // A ticket taken from the distributed transaction is not owned here, so commit and
        // rollback never end its level.
        mTransactionTicket = dTrans.getTransactionTicket();
        mIsOwnTicket=false;
      }
      else if(InternalUMFactory.useTxManager())
      {
        // Joins a running TxManager transaction when hooking in is configured, otherwise always
        // opens a new level; either way this instance owns the ticket.
        if(InternalUMFactory.getHookInRunningTransaction())
          mTransactionTicket = TxManager.required();
        else
          mTransactionTicket = TxManager.requiresNew();
        mIsOwnTicket=true;
      }
      // Only one connection per pool name is registered with the distributed transaction, so
      // several transactions on the same pool share it.
      Object con = mDTrans.getResource(mPoolName);
      if(con==null)
      {
        mDTrans.registerResource(mPoolName, pool, pool.getConnection(mPoolName));
      }
      mUserTransactionUsed = false;
      if(mDataBasePersistence.isJTASupportEnabled())
      {
        try
        {
          InitialContext icontext = new InitialContext();
          mUserTransaction = (UserTransaction)icontext.lookup("java:comp/UserTransaction");
          // A UserTransaction that exists but has no active transaction counts as unused.
          if(mUserTransaction!= null && mUserTransaction.getStatus() != Status.STATUS_NO_TRANSACTION)
          {
            if(mTrace.beInfo())
              mTrace.infoT("DataBaseDataSourceTransaction", "Open JTA transaction found.");
            mUserTransactionUsed = true;
          }
        }
        catch(Exception ex)
        {
          // A failed JNDI lookup or status query is only traced; the database work then runs
          // without JTA.
          if(mTrace.beInfo())
          mTrace.infoT("DataBaseDataSourceTransaction", ex);
          mUserTransactionUsed = false;
        }
        // This message is also traced when a JTA transaction was found, because it follows the try
        // block without a condition.
        if(mTrace.beInfo())
          mTrace.infoT("DataBaseDataSourceTransaction", "No JTA transaction found.");
      }
      else
        if(mTrace.beInfo())
          mTrace.infoT("DataBaseDataSourceTransaction", "JTA support not enabled.");
    }
    catch(Exception ex)
    {
      // Any failure, including a missing connection or ticket, reaches the caller as
      // PersistenceException.
      leaveOwnLevel("DataBaseDataSourceTransaction");
      throw new PersistenceException(ex);
    }
  }

  /**
   * Creates the passed IInternalPrincipalDatabag
   *
   * @param principal  IInternalPrincipalDatabag which should be persisted
   * @throws PersistenceException
   */
  public void createPrincipalDatabag(IInternalPrincipalDatabag principal)
     throws PersistenceException
  {
    mDataBasePersistence.createPrincipalDatabag(principal, this);
  }

  /**
   * Deletes the passed IPrincipalDatabag
   *
   * @param principal  IPrincipalDatabag which should be deleted
   * @throws PersistenceException
   */
  public void deletePrincipalDatabag(IPrincipalDatabag principal)
   throws PersistenceException
  {
    mDataBasePersistence.deletePrincipalDatabag(principal, this);
  }

  /**
   * Updates the passed IInternalPrincipalDatabag
   *
   * @param principalMaint  IInternalPrincipalDatabag which should be persisted
   * @throws PersistenceException
   */
  public void updatePrincipalDatabag(IInternalPrincipalDatabagMaint principalMaint)
   throws PersistenceException
  {
    mDataBasePersistence.updatePrincipalDatabag(principalMaint, this);
  }

  public Connection getDBConnection()
   throws PersistenceException
  {
    try
    {
      Connection con = (Connection)mDTrans.getResource(mPoolName);
      // Auto-commit is switched off so the statements stay inside the transaction until
      // commitLevel or rollback.
      if(con.getAutoCommit())
        con.setAutoCommit(false);
      return con;
    }
    catch(Exception ex)
    {
      throw new PersistenceException(ex);
    }
  }

  /**
   * Persists the new state of the databags to the datasource
   *
   * @throws PersistenceException
   */
  public void commit()
   throws PersistenceException
  {
    try
    {
      // With a borrowed ticket, commit does nothing here; the distributed transaction decides the
      // outcome.
      if(mIsOwnTicket)
      {
        TxManager.commitLevel(mTransactionTicket);
      }
    }
    catch(Exception ex)
    {
      throw new PersistenceException(ex);
    }
    finally
    {
      // The level is left even when commitLevel throws, so a failed commit does not keep the
      // level open.
      leaveOwnLevel("commit");
    }
  }

  /**
   * Rollback of the transaction
   *
   * @throws PersistenceException
   */
  public void rollback()
   throws PersistenceException
  {
    try
    {
      if(mIsOwnTicket)
      {
        // Only marks the transaction; the actual rollback happens when the level is left below.
        TxManager.setRollbackOnly();
      }
    }
    catch(Exception ex)
    {
      throw new PersistenceException(ex);
    }
    finally
    {
      leaveOwnLevel("commit");
    }
  }

  /**
   * Leaves the transaction level of an own ticket; a failure to leave is only traced.
   */
  private void leaveOwnLevel(String method)
  {
    if(mTransactionTicket!=null && mIsOwnTicket)
    {
      try
      {
        TxManager.leaveLevel(mTransactionTicket);
        mTransactionTicket = null;
      }
      catch(Exception ex)
      {
        if(mTrace.beInfo())
          mTrace.infoT(method,ex);
      }
    }
  }

  public boolean bindNewPrincipalDatabag(IInternalPrincipalDatabag principal)
   throws PersistenceException
  {
    // Binding is delegated to the persistence without this transaction, so it does not take part
    // in it.
    boolean returnValue =  mDataBasePersistence.bindNewPrincipalDatabag(principal);
    return returnValue;
  }
}
