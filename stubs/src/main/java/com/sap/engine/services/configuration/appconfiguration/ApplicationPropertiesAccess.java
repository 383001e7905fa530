// Stand-in for the application server engine's configuration service: the properties of an
// application (bound in naming as "ApplicationConfiguration").
package com.sap.engine.services.configuration.appconfiguration;

import java.util.Properties;

public interface ApplicationPropertiesAccess {

  public Properties getApplicationProperties();

  /**
   * The listener is told when the properties change.
   */
  public void addApplicationPropertiesChangedListener(ApplicationPropertiesChangeListener listener);

  public void removeApplicationPropertiesChangedListener(ApplicationPropertiesChangeListener listener);
}
