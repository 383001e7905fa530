package com.sap.security.api.logon;

/**
 * Tells the anonymous (guest) users apart.
 */
public interface IAnonymousUserFactory {

  /** Property holding the anonymous user mode; 0 switches anonymous logon off. */
  public static final String ANONYMOUS_USER_MODE = "ume.login.anonymous_user_mode";

  /**
   * Decides from the logon ID alone; no user object is passed.
   */
  public boolean isAnonymousUser(String logonID);
}
