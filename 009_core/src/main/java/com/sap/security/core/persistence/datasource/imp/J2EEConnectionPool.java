package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.UMException;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.ConnectionTimeoutException;
import com.sap.security.core.persistence.datasource.IConnectionPool;
import com.sap.security.core.persistence.datasource.InitializationException;
import com.sap.security.core.util.IUMTrace;
import com.sap.transaction.TxManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.DataSource;

// $Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/J2EEConnectionPool.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ $Change: 23063 $  
public class J2EEConnectionPool implements IConnectionPool {
  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/J2EEConnectionPool.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
  /** DB Pool is setup for XA Transactions */
  public static final String XA_TRANSACTIONS_USED = "ume.db.connection_pool.j2ee.xatransactions_used";
  /** DB Pool is Unicode enabled */
  public static final String IS_UNICODE = "ume.db.connection_pool.j2ee.is_unicode";
  /** Native driver is used */
  public static final String IS_ORACLE_NATIVE_DRIVER_USED = "ume.db.connection_pool.j2ee.oracle_native_driver_used";
  /** JTA support is enabled */
  public static final String JTA_SUPPORT_ENABLED = "ume.db.connection_pool.j2ee.jta_transaction_support_enabled";
  /** trace item */
  private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
  /** DB Pool is setup for XA Transactions */
  private boolean mXATransactionsUsed;
  /** DB Pool is Unicode enabled */
  private boolean mUnicode;
  private boolean mMerantChecked;
  private boolean mIsMerantDriver;
  /** cached DB Vendor Name to prevent several DB connections */
  private String mDatabaseVendor;
  private boolean mOracleNativeDriverUsed;
  /** Is JTA Transaction is supported */
  private boolean mJTATransactionsSupported;
  /**
   * Saves the TransactionIsolation a connection had before it was changed in
   * getConnection(String, int).
   */
  private int mOriginalTransactionIsolation;
  /** Isolation level each changed connection had before, restored in releaseConnection */
  private Hashtable mOriginalIsolations = new Hashtable();
  private static Hashtable mDBDatasources = new Hashtable();
  private String mDatasourceName;

  public J2EEConnectionPool(String datasource, boolean XATransactionsUsed,
      boolean JTATransactionsSupported, boolean isUnicode,
      boolean isOracleNativeDriverUsed) throws InitializationException {
    if (mTrace.bePath()) {
      mTrace.entering("constructor", new Object[] { datasource,
          new Boolean(XATransactionsUsed) });
    }

    mMerantChecked = false;
    mIsMerantDriver = false;
    mXATransactionsUsed = XATransactionsUsed;
    mJTATransactionsSupported = JTATransactionsSupported;
    mOracleNativeDriverUsed = isOracleNativeDriverUsed;
    mUnicode = isUnicode;

    // The null check comes after the flags are set but before the lookup, so no pool is created or
    // stored for a null name.
    if (datasource == null) {
      throw new InitializationException(
          "Creation of J2EEConnectionPool failed... no datasource given!");
    }
    mDatasourceName = datasource;
    lookupDBPool(datasource);
    mOriginalTransactionIsolation = -1;
  }

  private void lookupDBPool(String datasource) throws InitializationException {
    // Serializes lookups across all instances by locking on this class object, created lazily on
    // first use, so two threads cannot both look up and store the same datasource name at once.
    synchronized (sJ2EEConnectionPoolClass == null ? (sJ2EEConnectionPoolClass = loadClass("com.sap.security.core.persistence.datasource.imp.J2EEConnectionPool"))
        : sJ2EEConnectionPoolClass) {

      // The map is static and keyed by datasource name, so pools created with the same name share
      // one lookup; the second constructor finds the entry and skips the platform call.
      if (mDBDatasources.get(datasource) == null) {
        DataSource dbDatasource = null;
        try {
          dbDatasource = InternalUMFactory.getPlatformTools().getDBConnectionPool(
          datasource, mJTATransactionsSupported);
          if (dbDatasource == null) {
            String errorMessage = new StringBuffer().append("Cannot get dbpool \"").append(
                datasource).append("\"").toString();
            if (mTrace.beWarning()) {
              mTrace.warningT("constructor", errorMessage);
            }
            throw new InitializationException(errorMessage);
          }

          // Stores under mDatasourceName, which the constructor sets just before calling this
          // method, so the key matches the looked-up name.
          mDBDatasources.put(mDatasourceName, dbDatasource);
          if (mTrace.beInfo()) {
            mTrace.infoT("constructor",
                new StringBuffer().append("Datasource : ").append(datasource).append(
                    " found").toString());
          }
        }
        catch (UMException e) {
          throw new InitializationException(e, e.getMessage());
        }
      }
    }
  }

  /**
   * Returns the Vendor which is providing the database for this ConnectionPool
   */
  public String getDatabaseVendor() {
    // The vendor is cached after the first call, including the "Not accessible" and "Not
    // available" fallbacks, so a failed first probe is never retried.
    if (mDatabaseVendor == null) {
      // make a connection to get the dababase's vendor name
      Connection dbCon = null;
      try {
        dbCon = getConnection("getDatabaseVendor");
        try {
          DatabaseMetaData dbMetaData = dbCon.getMetaData();
          String dbVendor = dbMetaData.getDatabaseProductName();
          if (dbVendor == null) {
            mDatabaseVendor = "Not available";
          }
          else {
            mDatabaseVendor = dbVendor;
          }
        }
        catch (SQLException sqlex) {
          if (mTrace.beError()) {
            String errorMessage = new StringBuffer().append("SQLException: ").append(
                sqlex.getMessage()).toString();
            mTrace.errorT("getDatabaseVendor", errorMessage, sqlex);
          }
          mDatabaseVendor = "Not accessible";
        }
        finally {
          releaseConnection(dbCon);
        }
      }
      catch (ConnectionTimeoutException ctoutex) {
        if (mTrace.beError()) {
          String errorMessage = new StringBuffer().append("ConnectionTimeoutException: ").append(
              ctoutex.getMessage()).toString();
          mTrace.errorT("getDatabaseVendor", errorMessage, ctoutex);
        }
        mDatabaseVendor = "Not accessible";
      }
      catch (UMRuntimeException umrex) {
        if (mTrace.beError()) {
          mTrace.errorT("getDatabaseVendor", "UMRuntimeException: " + umrex.getMessage(), umrex);
        }
        mDatabaseVendor = "Not accessible";
      }
    }
    return mDatabaseVendor;
  }

  /**
   * Returns true if the underlying Database is setup for Unicode and false
   * otherwise.
   */
  public boolean isUnicode() {
    return mUnicode;
  }

  /**
   * Returns true if the underlying Database is being used with the Oracle native
   * JCBC Driver
   */
  public boolean isOracleNativeDriverUsed() {
    return mOracleNativeDriverUsed;
  }

  /**
   * Returns true if XA Transactions are used within the underlying Database and
   * false otherwise.
   */
  public boolean isXATransactionsUsed() {
    return mXATransactionsUsed;
  }

  /**
   * Returns true if JTA Transactions are used within the underlying Database and
   * false otherwise.
   */
  public boolean isJTASupportEnabled() {
    return mJTATransactionsSupported;
  }

  /**
   * To get a Connection - specialized version. In case this pool is used direct
   * (without a transaction), the transaction isolation level of the database
   * connection could be set loosely without locks (i.e. uncommit read) to read
   * ums tables. In case the pool is used to get a database connection within a
   * transaction, the regular getConnection(String description) method should be
   * used.
   * 
   * @param description
   *          ID of the calling method. This info may be used for debugging. may
   *          not be null
   * @param transactionIsolation
   *          a value for transaction isolation to set, e.g.
   *          Connection.TRANSACTION_READ_UNCOMMITTED to read SAP MAIN API
   *          tables without locking
   */
  public Connection getConnection(String description, int transactionIsolation)
      throws ConnectionTimeoutException {
    Connection con = getConnection(description);

    // The value -1 means leave the isolation level unchanged, the same marker the constructor uses
    // for mOriginalTransactionIsolation.
    if (transactionIsolation == DEFAULT_TRANSACTION_ISOLATION) {
      return con;
    }
    // set transaction level
    try {
      int transIsolation = con.getTransactionIsolation();
      if (transactionIsolation != transIsolation) {
        // The previous level is remembered per connection and restored in releaseConnection.
        mOriginalTransactionIsolation = transIsolation;
        con.setTransactionIsolation(transactionIsolation);
        mOriginalIsolations.put(con, new Integer(transIsolation));
      }
    }
    catch (SQLException sqlex) {
      // Failing to change the level is only traced; the connection is still returned with its
      // previous level.
      if (mTrace.beInfo()) {
        mTrace.infoT("getConnection", "Cannot change transaction isolation level.",
            sqlex);
      }
    }
    return con;
  }

  /**
   * To get a Connection.
   * 
   * @param description
   *          ID of the calling method. This info may be used for debugging. may
   *          not be null
   */
  public Connection getConnection(String description)
      throws ConnectionTimeoutException {
    Connection con = null;
    try {
       // If the shared map has no entry for this name, the pool is looked up again here instead of
       // failing straight away.
       DataSource ds = (DataSource) mDBDatasources.get(mDatasourceName);
      if (ds == null) {
        try {
          lookupDBPool(mDatasourceName);
          ds = (DataSource) mDBDatasources.get(mDatasourceName);
          if (ds == null) {
            throw new UMRuntimeException("Tried to lookup db pool \""+mDatasourceName+"\" but still got null.");
          }
        }
        catch (InitializationException e) {
          throw new UMRuntimeException(e);
        }
      }

      // Any failure from this point, including the lookup errors thrown above, reaches the caller
      // as an unchecked UMRuntimeException; ConnectionTimeoutException is never thrown by this
      // method.
      con = ds.getConnection();
      // Every handed-out connection has auto-commit off, so work is committed only in
      // releaseConnection or by the surrounding transaction.
      if (con.getAutoCommit() == true) {
        con.setAutoCommit(false);
      }
      return con;
    }
    catch (Exception e) {
      throw new UMRuntimeException(e);
    }
  }

  /**
   * Releases the connection to the pool
   * 
   * @param context
   *          the connection that will be released
   * @param destroy
   *          destroy the connection
   */
  public void releaseConnection(Connection context, boolean destroy) {
    // The destroy flag is ignored; the connection is always committed and closed the normal way.
    releaseConnection(context);
  }

  /**
   * Releases the connection to the pool
   * 
   * @param context
   *          the connection that will be released
   */
  public void releaseConnection(Connection context) {
    SQLException failure = null;
    if (context == null) {
      return;
    }
    Integer originalIsolation = (Integer) mOriginalIsolations.remove(context);
    try {
      /*
       * only do commit when not enlisted in a JTA transaction and only do
       * commit when there is no active tx outside
       */
      boolean jcbcConnectionMeanwhileEnlistedInJTATransaction = false;
      // If the transaction state cannot be read, the flag stays false and the commit below may
      // still run.
      try {
        jcbcConnectionMeanwhileEnlistedInJTATransaction = 
            TxManager.isTxActive() || TxManager.isTxMarkedRollback();
      }
      catch (Exception e) {
        if (mTrace.beDebug()) {
          mTrace.debugT("releaseConnection(Connection)", e);
        }
      }

      // Commits only when no JTA transaction is active or marked for rollback, the factory is not
      // using the transaction manager, and auto-commit is off; otherwise the work is left to the
      // outer transaction.
      if (!jcbcConnectionMeanwhileEnlistedInJTATransaction
          && !InternalUMFactory.useTxManager() && context.getAutoCommit() == false) {
        try {
          context.commit();
        }
        catch (SQLException sqlex) {
          failure = sqlex;
        }
      }
      if (originalIsolation != null) {
        context.setTransactionIsolation(originalIsolation.intValue());
      }
    }
    catch (Exception sqlex) {
      if (mTrace.beInfo()) {
        mTrace.infoT("releaseConnection", sqlex);
      }
    }
    finally {
      // Close runs even when the commit fails, so the connection always goes back to the pool;
      // a failed commit is thrown after it, other errors are only traced.
      try {
        context.close();
      }
      catch (Exception e) {
        if (mTrace.beInfo()) {
          mTrace.infoT("releaseConnection", e);
        }
      }
    }
    if (failure != null) {
      throw new UMRuntimeException(failure);
    }
  }

  /** class object used as lock when looking up the db pool */
  static Class sJ2EEConnectionPoolClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // A missing class becomes an Error, not a checked exception, because the caller is the lock
      // expression in lookupDBPool.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
