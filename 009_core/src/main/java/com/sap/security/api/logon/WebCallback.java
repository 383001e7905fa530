package com.sap.security.api.logon;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Callback through which a login module gets the HTTP request and response and the user and
 * password sent with them.
 */
public class WebCallback implements Callback {

  private HttpServletRequest mRequest;
  private HttpServletResponse mResponse;
  private String mUser;
  private char[] mPassword;

  public HttpServletRequest getRequest() {
    return mRequest;
  }

  public void setRequest(HttpServletRequest request) {
    mRequest = request;
  }

  /**
   * The response can only be set here; unlike the request, it has no getter.
   */
  public void setResponse(HttpServletResponse response) {
    mResponse = response;
  }

  public String getUser() {
    return mUser;
  }

  public void setUser(String user) {
    mUser = user;
  }

  /**
   * Keeps the caller's array itself, not a copy, so clearing it afterwards also clears it here.
   */
  public void setPassword(char[] password) {
    mPassword = password;
  }
}
