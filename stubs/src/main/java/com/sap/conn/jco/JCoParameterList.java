// Stand-in for the ABAP connector, version 3 API (com.sap.conn.jco): called members only, handing on to the com.sap.mw.jco stand-in.
package com.sap.conn.jco;

public interface JCoParameterList extends JCoRecord {

  /** An inactive parameter is not sent. */
  public void setActive(int index, boolean active);

  public void setActive(String field, boolean active);
}
