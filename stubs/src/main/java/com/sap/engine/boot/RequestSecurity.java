// Stand-in for the application server engine: the thread context object "security" of a thread
// serving an HTTP request; its session is the request's authenticated user, else the user of the
// client context's login session (anonymous without), with the principals and credentials of the
// login session.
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
  public CallbackHandler getCallbackHandler() {
    return new WebCallbackHandler(request, response);
  }

  public SecuritySession getSession() {
    return this;
  }

  /**
   * Read when asked: the web app authenticates the request after this object was attached.
   */
  public Principal getPrincipal() {
    return user(request);
  }

  /**
   * The user the web app authenticated, else the user of the client's login session, else null.
   */
  static Principal user(HttpServletRequest request) {
    Principal user = request.getUserPrincipal();
    if (user == null) {
      UserContext client = client(request);
      user = client == null ? null : client.getPrincipal();
    }
    return user;
  }

  public Subject getSubject() {
    Set<Principal> principals = new HashSet<>();
    Set<Object> publicCredentials = new HashSet<>();
    Set<Object> privateCredentials = new HashSet<>();
    Principal user = getPrincipal();
    if (user != null) {
      principals.add(user);
    }
    UserContext client = client();
    if (client != null) {
      synchronized (client.getSubject()) {
        principals.addAll(client.getSubject().getPrincipals());
        publicCredentials.addAll(client.getSubject().getPublicCredentials());
        privateCredentials.addAll(client.getSubject().getPrivateCredentials());
      }
    }
    return new Subject(false, principals, publicCredentials, privateCredentials);
  }

  /**
   * The client context of the request's HTTP session, null without one.
   */
  UserContext client() {
    return client(request);
  }

  /**
   * The client context of the request's HTTP session, or of the session id it came with (the
   * session of another web app of the client: all share the id), null without one.
   */
  static UserContext client(HttpServletRequest request) {
    if (request.getSession(false) != null) {
      return UserContext.find(request.getSession(false).getId());
    }
    String id = request.getRequestedSessionId();
    // the cookie's id ends with ".WORKER", the session's does not
    return id == null ? null : UserContext.find(id.lastIndexOf('.') > 0 ? id.substring(0, id.lastIndexOf('.')) : id);
  }

  public boolean isAnonymous() {
    return getPrincipal() == null;
  }
}
