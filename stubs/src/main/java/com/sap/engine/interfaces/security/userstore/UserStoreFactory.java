// Stand-in for the application server engine's security service: the user stores.
package com.sap.engine.interfaces.security.userstore;

import com.sap.engine.interfaces.security.userstore.config.UserStoreConfiguration;

public interface UserStoreFactory {

  public UserStore getActiveUserStore();

  /**
   * Replaces the configuration of the user store of that name (kept by the service); the class
   * loader loads its login modules.
   */
  public void updateUserStore(UserStoreConfiguration configuration, ClassLoader loader);
}
