// Stand-in for the application server engine's security service: settings of the web login.
package com.sap.engine.interfaces.security.auth;

public abstract class AbstractWebCallbackHandler {

  /**
   * Context path of the logon application (its error and logon pages): the system property
   * com.sap.engine.logon.alias, which the boot sets from its setting logon.alias (default
   * "/logon").
   */
  public static String getLogonApplicationAlias() {
    return System.getProperty("com.sap.engine.logon.alias", "/logon");
  }
}
