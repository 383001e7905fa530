/*
 * Contract for a JDBC connection pool: callers borrow a java.sql.Connection with getConnection,
 * optionally naming an isolation level, return it with releaseConnection, and can query properties
 * of the database behind it.
 */
package com.sap.security.core.persistence.datasource;

import java.sql.Connection;

public interface IConnectionPool {
  public static final String VERSIONSTRING =
      "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/" +
      "IConnectionPool.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

  /**
   * -1 is none of the java.sql.Connection TRANSACTION_* levels, so it cannot be mistaken for a
   * real isolation level.
   */
  public static final int DEFAULT_TRANSACTION_ISOLATION  = -1;
  
  
  public Connection getConnection(String jdbcDriver)
    throws ConnectionTimeoutException;

    public Connection getConnection(String jdbcDriver, int isolationLevel)
    throws ConnectionTimeoutException;
  
  public void releaseConnection(Connection conn, boolean force);
  
  
  public void releaseConnection(Connection conn);
  
  
  public String getDatabaseVendor();
  
  
  public boolean isXATransactionsUsed();
  
  
  public boolean isJTASupportEnabled();

  public boolean isUnicode();

  public boolean isOracleNativeDriverUsed();
}
