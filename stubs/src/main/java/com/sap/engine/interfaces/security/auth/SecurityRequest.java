// Stand-in for the application server engine's security service: the HTTP request as the web
// container hands it to applications (the boot wraps each request so).
package com.sap.engine.interfaces.security.auth;

public interface SecurityRequest {

  /**
   * URL of path (beginning with '/') on this server for the scheme ("http" or "https").
   */
  public String getURLForScheme(String scheme, String path);

  /**
   * Data of the caller's login session (kept with its HTTP session).
   */
  public Object getDataFromSessionRuntime(String name);

  public void storeDataInSessionRuntime(String name, Object value);

  public void removeDataFromSessionRuntime(String name);
}
