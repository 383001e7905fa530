// Stand-in for the ABAP connector, version 3 API (com.sap.conn.jco): called members only, handing on to the com.sap.mw.jco stand-in.
package com.sap.conn.jco;

/** A named ABAP system with logon data. */
public interface JCoDestination {

  public String getDestinationName();

  public JCoRepository getRepository() throws JCoException;

  public JCoAttributes getAttributes() throws JCoException;
}
