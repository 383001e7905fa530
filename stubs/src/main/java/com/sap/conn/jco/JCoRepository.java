// Stand-in for the ABAP connector, version 3 API (com.sap.conn.jco): called members only, handing on to the com.sap.mw.jco stand-in.
package com.sap.conn.jco;

public interface JCoRepository {

  /** The template of the function module, or null if the system has none of this name. */
  public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException;
}
