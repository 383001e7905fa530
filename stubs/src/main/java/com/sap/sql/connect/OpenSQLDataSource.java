// Stand-in for the application server engine's Open SQL data source (com.sap.sql.connect), as 005's
// UMConfigModel calls it: a connection to the system database named by the bootstrap property
// rdbms.connection, a JDBC URL (e.g. H2) or the name of a data source bound in naming.
package com.sap.sql.connect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class OpenSQLDataSource {

  public static final int CONN_TYPE_OPEN_SQL = 1;

  /**
   * Ignored in this stub, unlike the engine's class, which picks Open SQL or native SQL by it.
   */
  private int connectionType = CONN_TYPE_OPEN_SQL;
  private String dataSourceName;

  public static OpenSQLDataSource newInstance() {
    return new OpenSQLDataSource();
  }

  public void setConnectionType(int connectionType) {
    this.connectionType = connectionType;
  }

  public void setDataSourceName(String dataSourceName) {
    this.dataSourceName = dataSourceName;
  }

  public Connection getConnection() throws SQLException {
    if (dataSourceName == null || dataSourceName.length() == 0) {
      throw new SQLException("no data source name (bootstrap property rdbms.connection)");
    }
    if (dataSourceName.startsWith("jdbc:")) {
      return DriverManager.getConnection(dataSourceName);
    }
    try {
      return ((DataSource) new InitialContext().lookup(dataSourceName)).getConnection();
    } catch (NamingException e) {
      throw new SQLException("data source " + dataSourceName + " not found: " + e, e);
    }
  }
}
