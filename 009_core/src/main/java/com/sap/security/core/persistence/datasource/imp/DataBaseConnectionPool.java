/*
 * Pools JDBC connections as an idle list and a map of handed-out connections, both guarded by the
 * pool's monitor. getConnection reuses the oldest idle connection that has not expired. Failing
 * that, it opens a new one while fewer than the maximum are handed out, or reclaims overdue ones
 * and waits. releaseConnection commits when no transaction handles the connection and restores any
 * isolation level the two-argument getConnection changed. It then keeps or closes the connection
 * and wakes waiting callers, so each getConnection needs exactly one matching releaseConnection.
 */
package com.sap.security.core.persistence.datasource.imp;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.ConnectionTimeoutException;
import com.sap.security.core.persistence.datasource.IConnectionPool;
import com.sap.security.core.util.IUMTrace;
import com.sap.transaction.TxManager;

/**
 * The internal JDBC connection pool (ume.db.connection_pool_type=internal), created by
 * {@link InternalUMFactory#getJdbcConnectionPool()} by reflection. Connections are opened with
 * the driver, URL, user and password of the connection parameters (ume.db.jdbc_*). At most
 * maxSize connections are open at a time; a caller waits up to maxWaitTime milliseconds for a
 * free one, checking every releaseCheckInterval milliseconds whether a connection has been held
 * longer than releaseInterval (then it is taken back). Released connections are committed (as in
 * {@link J2EEConnectionPool}) and kept for reuse, at most maxIdleConnections of them and none
 * longer than maxIdleTime milliseconds.
 */
public class DataBaseConnectionPool implements IConnectionPool {

  private static IUMTrace mTrace = InternalUMFactory.getTrace(DataBaseConnectionPool.class.getName());

  private final String mName;
  private final int mMinSize;
  private final int mMaxSize;
  private final int mMaxIdleConnections;
  private final int mMaxIdleTime;
  private final int mMaxWaitTime;
  private final int mConnectRetrials;
  private final int mReleaseInterval;
  private final int mReleaseCheckInterval;
  private final boolean mXATransactionsUsed;
  private final boolean mUnicode;
  private final boolean mOracleNativeDriverUsed;
  private final String mUrl;
  private final String mUser;
  private final String mPassword;
  private String mDatabaseVendor;

  /** idle connections: Object[] {Connection, Long time of release} */
  private final LinkedList mIdle = new LinkedList();
  /** connections handed out -> Long time of hand-out */
  private final Map mInUse = new HashMap();
  /** isolation level each changed connection had before, restored in releaseConnection */
  private final Map mOriginalIsolations = new Hashtable();

  public DataBaseConnectionPool(String name, int minSize, int maxSize, int maxIdleConnections,
      int maxIdleTime, int maxWaitTime, Hashtable connectionParameters, int connectRetrials,
      int releaseInterval, int releaseCheckInterval, boolean xaTransactionsUsed,
      boolean isUnicode, boolean isOracleNativeDriverUsed) throws SQLException, ClassNotFoundException {
    mName = name;
    mMinSize = minSize;
    // With a maxSize of 0 or less, one connection may still be handed out, so callers are not left
    // waiting for a slot that never comes.
    mMaxSize = maxSize < 1 ? 1 : maxSize;
    mMaxIdleConnections = maxIdleConnections;
    mMaxIdleTime = maxIdleTime;
    mMaxWaitTime = maxWaitTime;
    mConnectRetrials = connectRetrials;
    mReleaseInterval = releaseInterval;
    // With 0 or less, the wait computed in getConnection would be at most 0, and every caller that
    // has to wait would time out at once.
    mReleaseCheckInterval = releaseCheckInterval > 0 ? releaseCheckInterval : 1000;
    mXATransactionsUsed = xaTransactionsUsed;
    mUnicode = isUnicode;
    mOracleNativeDriverUsed = isOracleNativeDriverUsed;
    String driver = (String) connectionParameters.get("ume.db.jdbc_driver");
    mUrl = (String) connectionParameters.get("ume.db.jdbc_url");
    mUser = (String) connectionParameters.get("ume.db.jdbc_user");
    mPassword = (String) connectionParameters.get("ume.db.jdbc_password");
    // The URL is the only required parameter, so construction fails early with a message naming
    // the pool.
    if (mUrl == null) {
      throw new SQLException("Connection pool " + name + ": ume.db.jdbc_url is not set");
    }
    // Loading the driver class lets it register with DriverManager; with no driver name,
    // connecting relies on drivers that are already registered.
    if (driver != null && driver.length() > 0) {
      Class.forName(driver);
    }
    // Pre-opens min(minSize, maxSize) idle connections, e.g. 3 for minSize 5 and maxSize 3,
    // stamped with the current time so maxIdleTime counts from creation; a failing open aborts
    // construction.
    synchronized (this) {
      for (int i = 0; i < mMinSize && i < mMaxSize; i++) {
        mIdle.addLast(new Object[] { open(), new Long(System.currentTimeMillis()) });
      }
    }
    if (mTrace.beInfo()) {
      mTrace.infoT("DataBaseConnectionPool", "Connection pool " + name + " created for " + mUrl);
    }
  }

  private Connection open() throws SQLException {
    SQLException last = null;
    // Makes mConnectRetrials + 1 attempts in all, e.g. 3 for 2 retrials, and rethrows the last
    // failure.
    for (int i = 0; i <= mConnectRetrials; i++) {
      try {
        return DriverManager.getConnection(mUrl, mUser, mPassword);
      } catch (SQLException e) {
        last = e;
      }
    }
    throw last;
  }

  public Connection getConnection(String description) throws ConnectionTimeoutException {
    // The deadline is fixed once, so all wake-ups share the single maxWaitTime budget.
    long deadline = System.currentTimeMillis() + mMaxWaitTime;
    Connection con = null;
    synchronized (this) {
      while (con == null) {
        long now = System.currentTimeMillis();
        // Expired or closed idle connections are closed and dropped; with maxIdleTime 60000, one
        // released 70 s ago is discarded and the next is tried.
        while (con == null && !mIdle.isEmpty()) {
          Object[] idle = (Object[]) mIdle.removeFirst();
          Connection c = (Connection) idle[0];
          if (now - ((Long) idle[1]).longValue() > mMaxIdleTime || isClosed(c)) {
            close(c);
          } else {
            con = c;
          }
        }
        // Only handed-out connections count toward the limit.
        if (con == null && mInUse.size() < mMaxSize) {
          try {
            con = open();
          } catch (SQLException e) {
            throw new UMRuntimeException(e, "Connection pool " + mName + ": cannot connect to " + mUrl);
          }
        }
        if (con == null) {
          // Overdue connections leave mInUse, so a slot may be free and the loop retries at once
          // without waiting.
          reclaimOverdue(now);
          if (mInUse.size() < mMaxSize) continue;
          // Waits at most one check interval, so overdue connections are checked again after
          // waking, but never past the deadline; with 2500 ms left and a 1000 ms interval it waits
          // 1000 ms.
          long wait = Math.min(deadline - now, mReleaseCheckInterval);
          if (wait <= 0) {
            throw new ConnectionTimeoutException("Connection pool " + mName + ": no connection free after "
                + mMaxWaitTime + " ms (" + description + ")");
          }
          try {
            wait(wait);
          } catch (InterruptedException e) {
            // Sets the interrupt flag again so callers still see the interrupt.
            Thread.currentThread().interrupt();
            throw new ConnectionTimeoutException("Connection pool " + mName + ": interrupted (" + description + ")");
          }
        }
      }
      // The hand-out time is what reclaimOverdue compares against releaseInterval.
      mInUse.put(con, new Long(System.currentTimeMillis()));
    }
    try {
      // Pooled work runs with autocommit off and is committed in releaseConnection; if switching
      // fails, the connection is released with force and thus closed.
      if (con.getAutoCommit()) {
        con.setAutoCommit(false);
      }
    } catch (SQLException e) {
      releaseConnection(con, true);
      throw new UMRuntimeException(e);
    }
    return con;
  }

  /** Takes back connections held longer than the maximal usage time. */
  private void reclaimOverdue(long now) {
    for (Iterator it = mInUse.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      // A connection handed out longer than releaseInterval is closed; its holder's later
      // releaseConnection then misses it in mInUse and only closes it again.
      if (now - ((Long) e.getValue()).longValue() > mReleaseInterval) {
        if (mTrace.beWarning()) {
          mTrace.warningT("getConnection", "Connection pool " + mName + ": connection held longer than "
              + mReleaseInterval + " ms is taken back");
        }
        it.remove();
        close((Connection) e.getKey());
      }
    }
  }

  public Connection getConnection(String description, int transactionIsolation)
      throws ConnectionTimeoutException {
    Connection con = getConnection(description);
    // Only a changed level is recorded, so releaseConnection restores just those connections; a
    // failed change is traced and the connection keeps its current level.
    if (transactionIsolation != DEFAULT_TRANSACTION_ISOLATION) {
      try {
        int original = con.getTransactionIsolation();
        if (original != transactionIsolation) {
          con.setTransactionIsolation(transactionIsolation);
          mOriginalIsolations.put(con, new Integer(original));
        }
      } catch (SQLException sqlex) {
        if (mTrace.beInfo()) {
          mTrace.infoT("getConnection", "Cannot change transaction isolation level.", sqlex);
        }
      }
    }
    return con;
  }

  public void releaseConnection(Connection conn) {
    releaseConnection(conn, false);
  }

  public void releaseConnection(Connection conn, boolean force) {
    if (conn == null) {
      return;
    }
    // A forced release always closes; otherwise a failed commit or isolation restore also leads to
    // closing.
    boolean keep = !force;
    Exception failure = null;
    try {
      boolean enlisted = false;
      try {
        // Connections in an active or rollback-marked transaction are left for that transaction to
        // end; if the state cannot be read, the connection counts as not enlisted.
        enlisted = TxManager.isTxActive() || TxManager.isTxMarkedRollback();
      } catch (Exception e) {
        if (mTrace.beDebug()) {
          mTrace.debugT("releaseConnection(Connection)", e);
        }
      }
      // Pending work is committed before the connection is reused or closed, unless a transaction
      // or the transaction manager owns it.
      if (!enlisted && !InternalUMFactory.useTxManager() && !conn.getAutoCommit()) {
        conn.commit();
      }
    } catch (Exception sqlex) {
      keep = false;
      failure = sqlex;
      if (mTrace.beInfo()) {
        mTrace.infoT("releaseConnection", sqlex);
      }
    }
    // Restores the level noted by getConnection so the next borrower gets it unchanged; if that
    // fails, the connection is closed.
    Integer original = (Integer) mOriginalIsolations.remove(conn);
    if (original != null) {
      try {
        conn.setTransactionIsolation(original.intValue());
      } catch (SQLException sqlex) {
        keep = false;
      }
    }
    synchronized (this) {
      if (mInUse.remove(conn) == null) {
        // taken back meanwhile (overdue) or not from this pool
        keep = false;
      }
      // Kept only while fewer than maxIdleConnections are idle: with a maximum of 5, it is kept
      // when 4 are idle and closed when 5 are.
      if (keep && mIdle.size() < mMaxIdleConnections && !isClosed(conn)) {
        mIdle.addLast(new Object[] { conn, new Long(System.currentTimeMillis()) });
      } else {
        close(conn);
      }
      // Wakes callers waiting in getConnection, since an idle connection or an in-use slot may now
      // be free.
      notifyAll();
    }
    // The commit failure reaches the caller only after the connection has left the pool.
    if (failure != null) {
      throw new UMRuntimeException(failure);
    }
  }

  private static boolean isClosed(Connection c) {
    try {
      // An error reading the state counts as closed, so the connection is dropped rather than
      // reused.
      return c.isClosed();
    } catch (SQLException e) {
      return true;
    }
  }

  private static void close(Connection c) {
    try {
      c.close();
    } catch (SQLException e) {
      if (mTrace.beInfo()) {
        mTrace.infoT("close", e);
      }
    }
  }

  public String getDatabaseVendor() {
    // The vendor is read once with a borrowed connection and then cached; the placeholder texts
    // are cached as well, so later calls borrow no connection.
    if (mDatabaseVendor == null) {
      try {
        Connection dbCon = getConnection("getDatabaseVendor");
        try {
          DatabaseMetaData dbMetaData = dbCon.getMetaData();
          String dbVendor = dbMetaData.getDatabaseProductName();
          mDatabaseVendor = dbVendor == null ? "Not available" : dbVendor;
        } catch (SQLException sqlex) {
          if (mTrace.beError()) {
            mTrace.errorT("getDatabaseVendor", "SQLException: " + sqlex.getMessage(), sqlex);
          }
          mDatabaseVendor = "Not accessible";
        } finally {
          releaseConnection(dbCon);
        }
      } catch (ConnectionTimeoutException ctoutex) {
        if (mTrace.beError()) {
          mTrace.errorT("getDatabaseVendor", "ConnectionTimeoutException: " + ctoutex.getMessage(), ctoutex);
        }
        mDatabaseVendor = "Not accessible";
      } catch (UMRuntimeException umrex) {
        if (mTrace.beError()) {
          mTrace.errorT("getDatabaseVendor", "UMRuntimeException: " + umrex.getMessage(), umrex);
        }
        mDatabaseVendor = "Not accessible";
      }
    }
    return mDatabaseVendor;
  }

  public boolean isXATransactionsUsed() {
    return mXATransactionsUsed;
  }

  /** The internal pool takes part in no JTA transaction. */
  public boolean isJTASupportEnabled() {
    return false;
  }

  public boolean isUnicode() {
    return mUnicode;
  }

  public boolean isOracleNativeDriverUsed() {
    return mOracleNativeDriverUsed;
  }
}
