// Stand-in for the ABAP connector, version 3 API (com.sap.conn.jco): called members only, handing on to the com.sap.mw.jco stand-in.
package com.sap.conn.jco;

/** Rows of fields; the getters and setters work on the current row. */
public interface JCoTable extends JCoRecord {

  public void appendRow();

  public void deleteRow();

  public int getNumRows();

  public int getNumColumns();

  public boolean isEmpty();

  public void setRow(int index);
}
