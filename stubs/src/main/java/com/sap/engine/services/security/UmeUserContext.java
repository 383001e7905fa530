// Stand-in for the application server engine's security service: the users of the user store,
// which are the user management's users (logon name = the account's logon id and the user's
// unique name).
package com.sap.engine.services.security;

import com.sap.engine.interfaces.security.userstore.context.UserContext;
import com.sap.engine.interfaces.security.userstore.context.UserInfo;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;

class UmeUserContext implements UserContext {

  public UserInfo getUserInfo(String userName) throws Exception {
    UMFactory.getUserFactory().getUserByLogonID(userName);
    return new UmeUserInfo(userName);
  }

  /**
   * Creates the user, then its account (without a password yet).
   */
  public UserInfo createUser(String userName) throws Exception {
    IUserMaint user = UMFactory.getUserFactory().newUser(userName);
    user.save();
    user.commit();
    IUserAccount account = UMFactory.getUserAccountFactory().newUserAccount(userName, user.getUniqueID());
    account.save();
    account.commit();
    return new UmeUserInfo(userName);
  }

  public void deleteUser(String userName) throws Exception {
    UMFactory.getUserFactory().deleteUser(UMFactory.getUserFactory().getUserByLogonID(userName).getUniqueID());
  }

  private static class UmeUserInfo implements UserInfo {

    /** property id: the date (Long, ms) until which the password is valid */
    private static final int PROPERTY_PASSWORD_VALID_UNTIL = 11;

    private final String name;

    UmeUserInfo(String name) {
      this.name = name;
    }

    private IUserAccount mutableAccount() throws Exception {
      return UMFactory.getUserAccountFactory().getMutableUserAccount(
          UMFactory.getUserAccountFactory().getUserAccountByLogonId(name).getUniqueID());
    }

    public void setPassword(char[] password) throws Exception {
      IUserAccount account = mutableAccount();
      account.setPassword(new String(password));
      account.save();
      account.commit();
    }

    /**
     * PROPERTY_PASSWORD_VALID_UNTIL: a date still to come means the password need not be changed.
     */
    public void writeUserProperty(int property, Object value) throws Exception {
      if (property != PROPERTY_PASSWORD_VALID_UNTIL) {
        throw new IllegalArgumentException("user property " + property + " is not supported");
      }
      IUserAccount account = mutableAccount();
      account.setPasswordChangeRequired(((Number) value).longValue() <= System.currentTimeMillis());
      account.save();
      account.commit();
    }
  }
}
