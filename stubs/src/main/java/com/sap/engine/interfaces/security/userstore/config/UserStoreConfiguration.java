// Stand-in for the application server engine's security service: the configuration of a user
// store, with the login modules registered in it.
package com.sap.engine.interfaces.security.userstore.config;

import java.util.Properties;

public interface UserStoreConfiguration {

  public String getName();

  public String getDescription();

  public LoginModuleConfiguration[] getLoginModules();

  public String getUserSpiClassName();

  public String getGroupSpiClassName();

  public Properties getUserStoreProperties();

  public String getConfigurationEditorClassName();
}
