// Stand-in for the ABAP connector, version 3 API (com.sap.conn.jco): called members only, handing on to the com.sap.mw.jco stand-in.
package com.sap.conn.jco;

/**
 * Error of the connector or of the ABAP system; the group tells the kind.
 */
public class JCoException extends Exception {

  private static final long serialVersionUID = 1L;

  public static final int JCO_ERROR_COMMUNICATION = com.sap.mw.jco.JCO.Exception.JCO_ERROR_COMMUNICATION;
  public static final int JCO_ERROR_LOGON_FAILURE = com.sap.mw.jco.JCO.Exception.JCO_ERROR_LOGON_FAILURE;
  public static final int JCO_ERROR_SYSTEM_FAILURE = com.sap.mw.jco.JCO.Exception.JCO_ERROR_SYSTEM_FAILURE;
  public static final int JCO_ERROR_ABAP_EXCEPTION = com.sap.mw.jco.JCO.Exception.JCO_ERROR_ABAP_EXCEPTION;
  public static final int JCO_ERROR_RESOURCE = com.sap.mw.jco.JCO.Exception.JCO_ERROR_RESOURCE;

  private final int group;
  private final String key;

  public JCoException(int group, String key, String message) {
    super(message);
    this.group = group;
    this.key = key;
  }

  public int getGroup() {
    return group;
  }

  public String getKey() {
    return key;
  }

  public String toString() {
    return getClass().getName() + ": (" + group + ") " + key + ": " + getMessage();
  }

  static JCoException of(com.sap.mw.jco.JCO.Exception e) {
    if (e instanceof com.sap.mw.jco.JCO.AbapException) {
      return new AbapException(e.getKey(), e.getMessage());
    }
    return new JCoException(e.getGroup(), e.getKey(), e.getMessage());
  }
}
