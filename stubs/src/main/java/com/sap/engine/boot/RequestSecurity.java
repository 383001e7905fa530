// Stand-in for the application server engine: the thread context object "security" of a thread
// serving an HTTP request; its session is the request's authenticated user (anonymous without).
package com.sap.engine.boot;

import com.sap.engine.interfaces.security.SecurityContextObject;
import com.sap.engine.interfaces.security.SecuritySession;

import java.security.Principal;
import java.util.Collections;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

class RequestSecurity implements SecurityContextObject, SecuritySession {

  private final HttpServletRequest request;

  RequestSecurity(HttpServletRequest request) {
    this.request = request;
  }

  public SecuritySession getSession() {
    return this;
  }

  /**
   * Read when asked: the web app authenticates the request after this object was attached.
   */
  public Principal getPrincipal() {
    return request.getUserPrincipal();
  }

  public Subject getSubject() {
    Principal principal = getPrincipal();
    return new Subject(false, principal == null ? Collections.<Principal>emptySet() : Collections.singleton(principal),
        Collections.emptySet(), Collections.emptySet());
  }

  public boolean isAnonymous() {
    return getPrincipal() == null;
  }
}
