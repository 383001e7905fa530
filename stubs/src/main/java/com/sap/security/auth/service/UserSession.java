/*
 * Stand-in for the user session accessor of the cloud platform's authentication service: the
 * user authenticated in the current request. The host binds it to the thread serving the
 * request (login) and unbinds it afterwards (logout).
 */
package com.sap.security.auth.service;

import com.sap.security.um.user.User;

public final class UserSession {

  private static final UserSession INSTANCE = new UserSession();

  private final ThreadLocal<User> currentUser = new ThreadLocal<User>();

  private UserSession() {
  }

  /**
   * @return the accessor of the user session.
   */
  public static UserSession getInstance() {
    return INSTANCE;
  }

  /**
   * @return the user authenticated in the current thread, or null.
   */
  public User getCurrentUser() {
    return currentUser.get();
  }

  /**
   * Binds the authenticated user to the current thread (done by the host).
   */
  public void login(User user) {
    currentUser.set(user);
  }

  /**
   * Unbinds the user from the current thread (done by the host).
   */
  public void logout() {
    currentUser.remove();
  }
}
