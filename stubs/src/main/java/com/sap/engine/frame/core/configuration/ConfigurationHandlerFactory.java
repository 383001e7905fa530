// Stand-in for the application server engine: hands out configuration handlers of the
// configuration manager (kept in a folder on disk, see com.sap.engine.core.configuration.impl).
package com.sap.engine.frame.core.configuration;

public interface ConfigurationHandlerFactory {

  /**
   * A new handler: its own open configurations, write locks and pending changes.
   */
  public ConfigurationHandler getConfigurationHandler() throws ConfigurationException;
}
