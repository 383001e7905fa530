// Stand-in for the application server engine: the thread context object "security" of a thread
// serving an HTTP request; its session is the request's authenticated user (anonymous without),
// with the principals of the client context's login session.
package com.sap.engine.boot;

import com.sap.engine.interfaces.security.SecuritySession;
import com.sap.engine.interfaces.security.auth.WebCallbackHandler;
import com.sap.engine.services.security.login.SecurityContext;
import com.sap.engine.session.usr.UserContext;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class RequestSecurity implements SecurityContext, SecuritySession {

  private final HttpServletRequest request;

  private final HttpServletResponse response;

  RequestSecurity(HttpServletRequest request, HttpServletResponse response) {
    this.request = request;
    this.response = response;
  }

  /**
   * Answers login modules' callbacks (e.g. of a logout) with this request and its response.
   */
  CallbackHandler callbackHandler() {
    return new WebCallbackHandler(request, response);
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
    Set<Principal> principals = new HashSet<>();
    if (getPrincipal() != null) {
      principals.add(getPrincipal());
    }
    UserContext client = client();
    if (client != null) {
      principals.addAll(client.getSubject().getPrincipals());
    }
    return new Subject(false, principals, new HashSet<>(), new HashSet<>());
  }

  /**
   * The client context of the request's HTTP session, null without one.
   */
  UserContext client() {
    return request.getSession(false) == null ? null : UserContext.find(request.getSession(false).getId());
  }

  public boolean isAnonymous() {
    return getPrincipal() == null;
  }
}
