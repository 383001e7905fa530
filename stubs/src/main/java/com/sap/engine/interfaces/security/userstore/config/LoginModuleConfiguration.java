// Stand-in for the application server engine's security service: a login module registered in a
// user store (policy configurations' stacks use the registered ones).
package com.sap.engine.interfaces.security.userstore.config;

import java.util.Map;

public interface LoginModuleConfiguration {

  public String getName();

  public String getDescription();

  public String getLoginModuleClassName();

  public Map getOptions();
}
