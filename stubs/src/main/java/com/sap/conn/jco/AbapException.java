// Stand-in for the ABAP connector, version 3 API (com.sap.conn.jco): called members only, handing on to the com.sap.mw.jco stand-in.
package com.sap.conn.jco;

/** An exception raised by the function module; the key is its name. */
public class AbapException extends JCoException {

  private static final long serialVersionUID = 1L;

  public AbapException(String key, String message) {
    super(JCO_ERROR_ABAP_EXCEPTION, key, message);
  }
}
