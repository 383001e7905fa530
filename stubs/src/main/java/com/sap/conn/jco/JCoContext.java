// Stand-in for the ABAP connector, version 3 API (com.sap.conn.jco): called members only, handing on to the com.sap.mw.jco stand-in.
package com.sap.conn.jco;

/**
 * Stateful calls: between begin and end, the calls of this thread over the destination use the
 * same connection.
 */
public class JCoContext {

  private JCoContext() {
  }

  public static void begin(JCoDestination destination) {
    ((Destination) destination).begin();
  }

  public static void end(JCoDestination destination) throws JCoException {
    ((Destination) destination).end();
  }
}
