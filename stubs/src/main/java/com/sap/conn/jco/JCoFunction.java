// Stand-in for the ABAP connector, version 3 API (com.sap.conn.jco): called members only, handing on to the com.sap.mw.jco stand-in.
package com.sap.conn.jco;

/** A call of a function module. */
public interface JCoFunction {

  public String getName();

  public JCoParameterList getImportParameterList();

  public JCoParameterList getExportParameterList();

  public JCoParameterList getTableParameterList();

  /** The function with its parameter values as XML. */
  public String toXML();

  /** Runs the function module in the system of the destination. */
  public void execute(JCoDestination destination) throws JCoException;
}
