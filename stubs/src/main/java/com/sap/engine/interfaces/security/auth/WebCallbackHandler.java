// Stand-in for the application server engine's security service: the callback handler of a login
// made for an HTTP request. It answers the HTTP getter and setter callbacks from the request and
// response, and the name and password callbacks from the request's "Authorization: Basic" header
// or, without one, its parameters j_username and j_password, the language callback from the
// request's locale; the URL of a RestoreOriginalHTTPMethodCallback is kept in the request
// (RESTORE_URL), where the boot redirects to it once the login has succeeded. Besides the types of HttpCallback it serves those of the SAML 2
// callbacks: 17 request URL, 18 keep / restore the request parameters, 19 redirect, 20 and 21
// login session attributes, setter 9 the response body. After a failed login that asked it for
// the user name or password, challenge asks the browser for them (BASIC 401).
package com.sap.engine.interfaces.security.auth;

import com.sap.engine.lib.security.http.HttpCallback;
import com.sap.engine.lib.security.http.HttpGetterCallback;
import com.sap.engine.lib.security.http.HttpSetterCallback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.LanguageCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebCallbackHandler implements CallbackHandler {

  /** getter: the request URL with its query */
  private static final byte REQUEST_URL = 17;

  /** getter: keep the request's parameters for a later request; setter: give them to this one */
  private static final byte POST_PARAMETERS = 18;

  /** setter: redirect to the URL in the value */
  private static final byte REDIRECT = 19;

  /** getter and setter: an attribute of the login session (kept in the HTTP session) */
  private static final byte RUNTIME_ATTRIBUTE = 20;

  /** setter: removes a login session attribute; the callback's value becomes its old value */
  private static final byte REMOVE_RUNTIME_ATTRIBUTE = 21;

  /** session attribute of the kept parameters */
  public static final String SAVED_PARAMETERS = "com.sap.engine.saved.parameters";

  /** request attribute whose parameter map the boot's request wrapper answers parameters from */
  public static final String RESTORED_PARAMETERS = "com.sap.engine.restored.parameters";

  /** request attribute: the URL to send the client to once the login has succeeded */
  public static final String RESTORE_URL = "com.sap.engine.restore.url";

  private final HttpServletRequest request;

  private final HttpServletResponse response;

  /** whether a login module asked for the user name or password */
  private boolean credentialsAsked;

  public WebCallbackHandler(HttpServletRequest request, HttpServletResponse response) {
    this.request = request;
    this.response = response;
  }

  public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
    for (int i = 0; i < callbacks.length; i++) {
      Callback callback = callbacks[i];
      if (callback instanceof HttpSetterCallback) {
        set((HttpSetterCallback) callback);
      } else if (callback instanceof HttpGetterCallback) {
        get((HttpGetterCallback) callback);
      } else if (callback instanceof NameCallback) {
        credentialsAsked = true;
        String[] credentials = credentials();
        ((NameCallback) callback).setName(credentials == null ? null : credentials[0]);
      } else if (callback instanceof PasswordCallback) {
        credentialsAsked = true;
        String[] credentials = credentials();
        ((PasswordCallback) callback).setPassword(credentials == null || credentials[1] == null ? null : credentials[1].toCharArray());
      } else if (callback instanceof LanguageCallback) {
        ((LanguageCallback) callback).setLocale(request.getLocale());
      } else if (callback instanceof RestoreOriginalHTTPMethodCallback) {
        // a redirect after the login repeats the request as GET; a POST cannot be restored by the
        // boot's container
        request.setAttribute(RESTORE_URL, ((RestoreOriginalHTTPMethodCallback) callback).getUrl());
      } else if (!(callback instanceof AuthStateCallback)) {
        throw new UnsupportedCallbackException(callback);
      }
    }
  }

  /**
   * Answers a failed login that asked for the user name or password (they were missing or wrong)
   * with a challenge for them: 401 with "WWW-Authenticate: Basic realm=REALM" (unless a login
   * module set its own WWW-Authenticate). False when the login did not ask for them or the
   * response is committed (a login module answered the request itself).
   */
  public boolean challenge(String realm) throws IOException {
    if (!credentialsAsked || response.isCommitted()) {
      return false;
    }
    if (!response.containsHeader("WWW-Authenticate")) {
      response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
    }
    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    return true;
  }

  /**
   * {user, password} of the request, or null.
   */
  private String[] credentials() {
    String authorization = request.getHeader("Authorization");
    if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
      String userPassword = new String(Base64.getMimeDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
      int colon = userPassword.indexOf(':');
      return colon < 0 ? new String[] {userPassword, null} : new String[] {userPassword.substring(0, colon), userPassword.substring(colon + 1)};
    }
    String user = request.getParameter("j_username");
    return user == null ? null : new String[] {user, request.getParameter("j_password")};
  }

  private void get(HttpGetterCallback callback) throws IOException {
    String name = callback.getName();
    switch (callback.getType()) {
      case HttpCallback.HEADER:
        callback.setValue("host".equalsIgnoreCase(name) ? request.getServerName() : request.getHeader(name));
        break;
      case HttpCallback.COOKIE:
        String value = null;
        Cookie[] cookies = request.getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++) {
          if (cookies[i].getName().equals(name)) {
            value = cookies[i].getValue();
          }
        }
        callback.setValue(value);
        break;
      case HttpCallback.REQUEST_PARAMETER:
        callback.setValue(request.getParameterValues(name));
        break;
      case HttpCallback.CERTIFICATE:
        callback.setValue(request.getAttribute("javax.servlet.request.X509Certificate"));
        break;
      case HttpCallback.CLIENT_IP:
        callback.setValue(request.getRemoteAddr());
        break;
      case HttpCallback.METHOD_TYPE:
        callback.setValue(request.getMethod());
        break;
      case HttpCallback.IS_SECURE:
        callback.setValue(Boolean.valueOf(request.isSecure()));
        break;
      case HttpCallback.BODY:
        callback.setValue(request.getInputStream());
        break;
      case HttpCallback.SESSION_ATTRIBUTE:
        callback.setValue(name == null ? null : request.getSession(true).getAttribute(name));
        break;
      case HttpCallback.SESSION_ATTRIBUTE_NAMES:
        List<String> names = new ArrayList<>();
        names.addAll(Collections.list(request.getSession(true).getAttributeNames()));
        callback.setValue(names.toArray(new String[0]));
        break;
      case HttpCallback.REQUEST_ATTRIBUTE:
        callback.setValue(name == null ? null : request.getAttribute(name));
        break;
      case HttpCallback.BODY_READER:
        callback.setValue(request.getReader());
        break;
      case REQUEST_URL:
        callback.setValue(request.getRequestURL() + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
        break;
      case POST_PARAMETERS:
        // kept for a later request of the session (restored by the setter of this type)
        HashMap<String, String[]> parameters = new HashMap<>(request.getParameterMap());
        request.getSession(true).setAttribute(SAVED_PARAMETERS, parameters);
        callback.setValue(parameters);
        break;
      case RUNTIME_ATTRIBUTE:
        callback.setValue(name == null ? null : request.getSession(true).getAttribute(name));
        break;
      default:
        throw new IllegalArgumentException("HttpGetterCallback type " + callback.getType() + " cannot be read");
    }
  }

  private void set(HttpSetterCallback callback) throws IOException {
    String name = callback.getName();
    Object value = callback.getValue();
    switch (callback.getType()) {
      case HttpCallback.BODY:
        response.getWriter().write(String.valueOf(value));
        response.flushBuffer();
        break;
      case POST_PARAMETERS:
        Object saved = request.getSession(true).getAttribute(SAVED_PARAMETERS);
        if (saved != null) {
          request.setAttribute(RESTORED_PARAMETERS, saved);
          request.getSession(true).removeAttribute(SAVED_PARAMETERS);
        }
        break;
      case REDIRECT:
        response.sendRedirect(String.valueOf(value));
        break;
      case RUNTIME_ATTRIBUTE:
        request.getSession(true).setAttribute(name, value);
        break;
      case REMOVE_RUNTIME_ATTRIBUTE:
        callback.setValue(request.getSession(true).getAttribute(name));
        request.getSession(true).removeAttribute(name);
        break;
      case HttpCallback.HEADER:
        response.addHeader(name, (String) value);
        break;
      case HttpCallback.LOGON_TICKET:
        name = "MYSAPSSO2";
        // fall through: the ticket's cookie
      case HttpCallback.COOKIE:
        // a value with attributes ("VALUE; path=/; secure", ...) is a whole Set-Cookie value
        if (((String) value).indexOf(';') >= 0) {
          response.addHeader("Set-Cookie", name + "=" + value);
          break;
        }
        Cookie cookie = new Cookie(name, (String) value);
        cookie.setPath("/");
        response.addCookie(cookie);
        break;
      case HttpCallback.RESPONSE_CODE:
        response.setStatus(Integer.parseInt(String.valueOf(value)));
        break;
      case HttpCallback.SESSION_ATTRIBUTE:
        request.getSession(true).setAttribute(name, value);
        break;
      case HttpCallback.REMOVE_SESSION_ATTRIBUTE:
        request.getSession(true).removeAttribute(name);
        break;
      case HttpCallback.REQUEST_ATTRIBUTE:
        request.setAttribute(name, value);
        break;
      case HttpCallback.SET_HEADER:
        response.setHeader(name, (String) value);
        break;
      default:
        throw new IllegalArgumentException("HttpSetterCallback type " + callback.getType() + " cannot be written");
    }
  }
}
