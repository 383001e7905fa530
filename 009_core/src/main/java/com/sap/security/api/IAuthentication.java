/*
 * Declares logon, logout and lookup of the logged-in user, mostly against an HTTP request and
 * response pair.
 */
package com.sap.security.api;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Logs users on and off and tells the user logged on.
 */
public interface IAuthentication {

  public IUser getLoggedInUser(HttpServletRequest req, HttpServletResponse resp);

  /**
   * Returns a JAAS Subject for the named authentication scheme and reports failure through
   * LoginException.
   */
  public Subject logon(HttpServletRequest req, HttpServletResponse resp, String authscheme) throws LoginException;

  public void logout(HttpServletRequest req, HttpServletResponse resp);
  /**
   * Variant without request and response; the interface leaves to implementers where the user is
   * found.
   */
  public IUser getLoggedInUser();
  public IUser forceLoggedInUser(HttpServletRequest req, HttpServletResponse resp);
  /**
   * Unlike logout, this also takes a URL string.
   */
  public void forceLogoffUser(HttpServletRequest req, HttpServletResponse resp, String url);
}
