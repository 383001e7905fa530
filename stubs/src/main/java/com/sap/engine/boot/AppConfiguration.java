// Stand-in for the application server engine's configuration service: the application properties,
// the property sheet "application/properties" of the configuration manager; the settings lines
// application.KEY=VALUE are their defaults.
package com.sap.engine.boot;

import com.sap.engine.core.configuration.impl.ConfigurationStore;
import com.sap.engine.frame.core.configuration.ChangeEvent;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationChangedListener;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.configuration.addons.PropertySheet;
import com.sap.engine.services.configuration.appconfiguration.ApplicationPropertiesAccess;
import com.sap.engine.services.configuration.appconfiguration.ApplicationPropertiesChangeListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class AppConfiguration implements ApplicationPropertiesAccess {

  static final String PATH = "application/properties";

  private final ConfigurationStore store;

  private final Map<ApplicationPropertiesChangeListener, ConfigurationChangedListener> listeners = new HashMap<>();

  /**
   * Writes the defaults that the property sheet does not have yet.
   */
  AppConfiguration(ConfigurationStore store, Properties defaults) throws ConfigurationException {
    this.store = store;
    if (defaults.isEmpty()) {
      return;
    }
    ConfigurationHandler handler = store.getConfigurationHandler();
    try {
      Configuration root;
      try {
        root = handler.openConfiguration("application", Configuration.WRITE_ACCESS);
      } catch (NameNotFoundException e) {
        root = handler.createRootConfiguration("application");
      }
      Configuration cfg = root.existsSubConfiguration("properties") ? root.getSubConfiguration("properties")
          : root.createSubConfiguration("properties", Configuration.CONFIG_TYPE_PROPERTYSHEET);
      PropertySheet sheet = cfg.getPropertySheetInterface();
      Properties present = sheet.getProperties();
      for (String key : defaults.stringPropertyNames()) {
        if (!present.containsKey(key)) {
          sheet.createPropertyEntry(key, defaults.getProperty(key), key);
        }
      }
      handler.commit();
    } finally {
      handler.closeAllConfigurations();
    }
  }

  public Properties getApplicationProperties() {
    try {
      ConfigurationHandler handler = store.getConfigurationHandler();
      try {
        return handler.openConfiguration(PATH, Configuration.READ_ACCESS).getPropertySheetInterface().getProperties();
      } finally {
        handler.closeAllConfigurations();
      }
    } catch (NameNotFoundException e) {
      return new Properties();
    } catch (ConfigurationException e) {
      throw new IllegalStateException("cannot read the application properties: " + e.getMessage(), e);
    }
  }

  public void addApplicationPropertiesChangedListener(final ApplicationPropertiesChangeListener listener) {
    ConfigurationChangedListener forward = new ConfigurationChangedListener() {
      public void configurationChanged(ChangeEvent event) {
        listener.propertiesChanged();
      }
    };
    synchronized (listeners) {
      listeners.put(listener, forward);
    }
    store.getConfigurationHandler().addConfigurationChangedListener(forward, PATH);
  }

  public void removeApplicationPropertiesChangedListener(ApplicationPropertiesChangeListener listener) {
    ConfigurationChangedListener forward;
    synchronized (listeners) {
      forward = listeners.remove(listener);
    }
    if (forward != null) {
      store.getConfigurationHandler().removeConfigurationChangedListener(forward, PATH);
    }
  }
}
