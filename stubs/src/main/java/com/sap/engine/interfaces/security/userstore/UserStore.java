// Stand-in for the application server engine's security service: a user store.
package com.sap.engine.interfaces.security.userstore;

import com.sap.engine.interfaces.security.userstore.config.UserStoreConfiguration;
import com.sap.engine.interfaces.security.userstore.context.GroupContext;
import com.sap.engine.interfaces.security.userstore.context.UserContext;

public interface UserStore {

  public GroupContext getGroupContext();

  public UserStoreConfiguration getConfiguration();

  public UserContext getUserContext();
}
