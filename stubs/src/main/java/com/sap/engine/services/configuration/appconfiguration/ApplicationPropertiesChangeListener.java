// Stand-in for the application server engine's configuration service: told when the application
// properties changed.
package com.sap.engine.services.configuration.appconfiguration;

public interface ApplicationPropertiesChangeListener {

  public void propertiesChanged();
}
