// Stand-in for the application server engine: opens the configuration manager outside the
// running server, for offline tools. The bootstrap properties file names the configuration
// folder as configuration.folder (relative to the file's own folder; default "configuration").
package com.sap.engine.core.configuration.bootstrap;

import com.sap.engine.core.configuration.impl.ConfigurationStore;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigurationManagerBootstrapImpl {

  private ConfigurationStore store;

  public ConfigurationManagerBootstrapImpl(String propertiesFile) throws IOException {
    File file = new File(propertiesFile);
    Properties properties = new Properties();
    InputStream in = new FileInputStream(file);
    try {
      properties.load(in);
    } finally {
      in.close();
    }
    File folder = new File(properties.getProperty("configuration.folder", "configuration"));
    if (!folder.isAbsolute()) {
      folder = new File(file.getAbsoluteFile().getParentFile(), folder.getPath());
    }
    store = new ConfigurationStore(folder);
  }

  public ConfigurationHandler getConfigurationHandler() throws ConfigurationException {
    if (store == null) {
      throw new ConfigurationException("configuration manager is shut down");
    }
    return store.getConfigurationHandler();
  }

  public void shutdown() {
    store = null;
  }
}
