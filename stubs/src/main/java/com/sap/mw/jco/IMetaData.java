// Stand-in for the ABAP connector (com.sap.mw.jco): called members only; function modules run in an in-process stand-in ABAP system (AbapSystem).
package com.sap.mw.jco;

/**
 * Description of the fields of a structure, table or parameter list.
 */
public interface IMetaData {

  public String getName();

  public int getFieldCount();

  public String getName(int index);

  public int indexOf(String name);

  public boolean hasField(String name);

  public int getType(int index);

  public int getLength(int index);

  public IMetaData getMetaData(int index);
}
