// Stand-in for the application server engine: told of committed changes in the configuration
// manager below the path it was registered for.
package com.sap.engine.frame.core.configuration;

public interface ConfigurationChangedListener {

  public void configurationChanged(ChangeEvent event);
}
