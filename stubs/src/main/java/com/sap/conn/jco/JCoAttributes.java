// Stand-in for the ABAP connector, version 3 API (com.sap.conn.jco): called members only, handing on to the com.sap.mw.jco stand-in.
package com.sap.conn.jco;

/** Facts about the connection and the system. */
public interface JCoAttributes {

  public String getClient();

  public String getSystemID();

  public String getUser();

  public String getPartnerHost();

  public String getPartnerRelease();
}
