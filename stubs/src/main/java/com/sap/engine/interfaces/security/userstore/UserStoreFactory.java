// Stand-in for the application server engine's security service: the user stores.
package com.sap.engine.interfaces.security.userstore;

public interface UserStoreFactory {

  public UserStore getActiveUserStore();
}
