// Stand-in for the application server engine's security service: texts about users for the
// authentication log.
package com.sap.engine.services.security.login;

import com.sap.security.api.IUser;

public class AuthenticationLogUtil {

  /**
   * "User NAME (display name DISPLAY, unique id ID)".
   */
  public static String generateUserInfoMessage(IUser user) {
    if (user == null) {
      return "User unknown";
    }
    return "User " + user.getUniqueName() + " (display name " + user.getDisplayName() + ", unique id " + user.getUniqueID() + ")";
  }
}
