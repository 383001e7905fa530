// Stand-in for the ABAP connector, version 3 API (com.sap.conn.jco): called members only, handing on to the com.sap.mw.jco stand-in.
package com.sap.conn.jco;

import java.util.Date;

/** Values of fields (of the current row of a table). */
public interface JCoRecord {

  public JCoMetaData getMetaData();

  public int getFieldCount();

  public Object getValue(int index);

  public Object getValue(String field);

  public String getString(String field);

  public int getInt(String field);

  public char getChar(String field);

  public Date getDate(String field);

  public byte[] getByteArray(String field);

  public JCoStructure getStructure(String field);

  public JCoTable getTable(String field);

  public void setValue(String field, Object value);

  public void setValue(String field, String value);

  public void setValue(String field, int value);

  public void setValue(int index, Object value);
}
