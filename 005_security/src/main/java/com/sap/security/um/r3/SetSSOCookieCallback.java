/*
 * Carries a cookie name and value through a JAAS callback; the fields start out null and can be
 * set, read and cleared to null separately.
 */
package com.sap.security.um.r3;

import javax.security.auth.callback.Callback;

//------------------------------------------------------------------------
/**
 * Callback used when SSO-Cookies are going to be set.
 */
public class SetSSOCookieCallback implements Callback {
  String m_CookieName;
  String m_CookieValue;

  public void setCookieName ( String value ) {
    m_CookieName = value;
  }
  public String getCookieName () {
    return m_CookieName;
  }
  public void setCookieValue ( String value ) {
    m_CookieValue = value;
  }
  public String getCookieValue () {
    return m_CookieValue;
  }
  public void clearCookieName () {
    m_CookieName = null;
  }
  public void clearCookieValue () {
    m_CookieValue = null;
  }
}
