// Stand-in for the application server engine's web container: the request as applications get it
// (a SecurityRequest); session runtime data is kept in the HTTP session.
package com.sap.engine.boot;

import com.sap.engine.interfaces.security.auth.SecurityRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

class WebRequest extends HttpServletRequestWrapper implements SecurityRequest {

  private static final String PREFIX = "com.sap.engine.session.runtime.";

  WebRequest(HttpServletRequest request) {
    super(request);
  }

  /**
   * This server's URL for the scheme: the request's own host and port when it came by that scheme,
   * else null (the boot serves one scheme, plain HTTP).
   */
  public String getURLForScheme(String scheme, String path) {
    if (!scheme.equalsIgnoreCase(getScheme())) {
      return null;
    }
    return scheme + "://" + getServerName() + ":" + getServerPort() + (path.startsWith("/") ? path : "/" + path);
  }

  public Object getDataFromSessionRuntime(String name) {
    return getSession(true).getAttribute(PREFIX + name);
  }

  public void storeDataInSessionRuntime(String name, Object value) {
    getSession(true).setAttribute(PREFIX + name, value);
  }

  public void removeDataFromSessionRuntime(String name) {
    getSession(true).removeAttribute(PREFIX + name);
  }
}
