// Stand-in for the ABAP connector, version 3 API (com.sap.conn.jco): called members only, handing on to the com.sap.mw.jco stand-in.
package com.sap.conn.jco;

import com.sap.mw.jco.JCO;

import java.util.Date;

/**
 * Parameter list, structure or table over a com.sap.mw.jco record.
 */
class Record implements JCoParameterList, JCoStructure, JCoTable, JCoMetaData {

  private final JCO.Record record;

  Record(JCO.Record record) {
    this.record = record;
  }

  static Record list(JCO.ParameterList list) {
    return list == null ? null : new Record(list);
  }

  /**
   * Each wrapper answers as its own metadata here, so getMetaData hands back this same object and
   * covers only the field names and count, unlike JCo 3, where the metadata is a separate object
   * that describes the fields.
   */
  public JCoMetaData getMetaData() {
    return this;
  }

  public boolean hasField(String name) {
    return record.hasField(name);
  }

  public String getName(int index) {
    return record.getName(index);
  }

  public int getFieldCount() {
    return record.getFieldCount();
  }

  public Object getValue(int index) {
    return record.getValue(index);
  }

  public Object getValue(String field) {
    return record.getValue(field);
  }

  public String getString(String field) {
    return record.getString(field);
  }

  public int getInt(String field) {
    return record.getInt(field);
  }

  public char getChar(String field) {
    return record.getChar(field);
  }

  public Date getDate(String field) {
    return record.getDate(field);
  }

  public byte[] getByteArray(String field) {
    return record.getByteArray(field);
  }

  public JCoStructure getStructure(String field) {
    return new Record(record.getStructure(field));
  }

  public JCoTable getTable(String field) {
    return new Record(record.getTable(field));
  }

  public void setValue(String field, Object value) {
    record.setValue(value, field);
  }

  public void setValue(String field, String value) {
    record.setValue(value, field);
  }

  public void setValue(String field, int value) {
    record.setValue(value, field);
  }

  public void setValue(int index, Object value) {
    record.setValue(value, index);
  }

  public void setActive(int index, boolean active) {
    ((JCO.ParameterList) record).setActive(active, index);
  }

  public void setActive(String field, boolean active) {
    ((JCO.ParameterList) record).setActive(active, field);
  }

  public void appendRow() {
    ((JCO.Table) record).appendRow();
  }

  public void deleteRow() {
    ((JCO.Table) record).deleteRow();
  }

  public int getNumRows() {
    return ((JCO.Table) record).getNumRows();
  }

  public int getNumColumns() {
    return record.getFieldCount();
  }

  public boolean isEmpty() {
    return ((JCO.Table) record).isEmpty();
  }

  public void setRow(int index) {
    ((JCO.Table) record).setRow(index);
  }

  public String toString() {
    return record.toString();
  }
}
