// Stand-in for the application server engine's security service: the callback handler of a login
// made for an HTTP request. It answers the HTTP getter and setter callbacks from the request and
// response, and the name and password callbacks from the request's "Authorization: Basic" header
// or, without one, its parameters j_username and j_password; it redirects to the URL of a
// RestoreOriginalHTTPMethodCallback.
package com.sap.engine.interfaces.security.auth;

import com.sap.engine.lib.security.http.HttpCallback;
import com.sap.engine.lib.security.http.HttpGetterCallback;
import com.sap.engine.lib.security.http.HttpSetterCallback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebCallbackHandler implements CallbackHandler {

  private final HttpServletRequest request;

  private final HttpServletResponse response;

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
        String[] credentials = credentials();
        ((NameCallback) callback).setName(credentials == null ? null : credentials[0]);
      } else if (callback instanceof PasswordCallback) {
        String[] credentials = credentials();
        ((PasswordCallback) callback).setPassword(credentials == null || credentials[1] == null ? null : credentials[1].toCharArray());
      } else if (callback instanceof RestoreOriginalHTTPMethodCallback) {
        // a redirect repeats the request as GET; a POST cannot be restored by the boot's container
        response.sendRedirect(((RestoreOriginalHTTPMethodCallback) callback).getUrl());
      } else if (!(callback instanceof AuthStateCallback)) {
        throw new UnsupportedCallbackException(callback);
      }
    }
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
      default:
        throw new IllegalArgumentException("HttpGetterCallback type " + callback.getType() + " cannot be read");
    }
  }

  private void set(HttpSetterCallback callback) {
    String name = callback.getName();
    Object value = callback.getValue();
    switch (callback.getType()) {
      case HttpCallback.HEADER:
        response.addHeader(name, (String) value);
        break;
      case HttpCallback.COOKIE:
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
      case HttpCallback.LOGON_TICKET:
        Cookie ticket = new Cookie("MYSAPSSO2", (String) value);
        ticket.setPath("/");
        response.addCookie(ticket);
        break;
      default:
        throw new IllegalArgumentException("HttpSetterCallback type " + callback.getType() + " cannot be written");
    }
  }
}
