// Stand-in for the ABAP connector, version 3 API (com.sap.conn.jco): called members only, handing on to the com.sap.mw.jco stand-in.
package com.sap.conn.jco;

public interface JCoStructure extends JCoRecord {
}
