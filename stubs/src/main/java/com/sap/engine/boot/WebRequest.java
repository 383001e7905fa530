// Stand-in for the application server engine's web container: the request as applications get it
// (a SecurityRequest); session runtime data is kept in the HTTP session; parameters a login restored
// replace the request's own; an identity provider's proxied response handed back (saml2post=true) comes
// with the parameters the login kept of the request it answers; without a user of its own the request's
// user is that of the client's login session.
package com.sap.engine.boot;

import com.sap.engine.interfaces.security.auth.SecurityRequest;
import com.sap.engine.interfaces.security.auth.WebCallbackHandler;

import java.security.Principal;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

class WebRequest extends HttpServletRequestWrapper implements SecurityRequest {

  private static final String PREFIX = "com.sap.engine.session.runtime.";

  WebRequest(HttpServletRequest request) {
    super(request);
  }

  /**
   * The user the web app authenticated, else the user of the client's login session, else null.
   */
  public Principal getUserPrincipal() {
    return RequestSecurity.user((HttpServletRequest) getRequest());
  }

  public String getRemoteUser() {
    Principal user = getUserPrincipal();
    return user == null ? null : user.getName();
  }

  /**
   * The parameters a login restored (WebCallbackHandler), else the request's own (with those a login kept
   * when the request hands back a proxied SAML message to the request that login answers).
   */
  @SuppressWarnings("unchecked")
  private Map<String, String[]> restored() {
    Object restored = getAttribute(WebCallbackHandler.RESTORED_PARAMETERS);
    if (restored == null && "true".equals(super.getParameter("saml2post")) && super.getParameter("ProxyRelayState") != null
        && getSession(false) != null && getSession(false).getAttribute(WebCallbackHandler.SAVED_PARAMETERS) instanceof Map) {
      Map<String, String[]> kept = new HashMap<>((Map<String, String[]>) getSession(false).getAttribute(WebCallbackHandler.SAVED_PARAMETERS));
      kept.putAll(super.getParameterMap());
      setAttribute(WebCallbackHandler.RESTORED_PARAMETERS, kept);
      restored = kept;
    }
    return restored instanceof Map ? (Map<String, String[]>) restored : null;
  }

  public String getParameter(String name) {
    Map<String, String[]> restored = restored();
    if (restored == null) {
      return super.getParameter(name);
    }
    String[] values = restored.get(name);
    return values == null || values.length == 0 ? null : values[0];
  }

  public String[] getParameterValues(String name) {
    Map<String, String[]> restored = restored();
    return restored == null ? super.getParameterValues(name) : restored.get(name);
  }

  public Map<String, String[]> getParameterMap() {
    Map<String, String[]> restored = restored();
    return restored == null ? super.getParameterMap() : Collections.unmodifiableMap(restored);
  }

  public Enumeration<String> getParameterNames() {
    Map<String, String[]> restored = restored();
    return restored == null ? super.getParameterNames() : Collections.enumeration(restored.keySet());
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
