package com.sap.security.core.server.destinations.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sap.engine.core.configuration.bootstrap.ConfigurationManagerBootstrapImpl;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;

import java.io.File;
import java.util.Collections;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Destinations kept in the configuration manager: add, update (replacing all properties),
 * secure properties apart, list, remove.
 */
public class DestinationServiceConnectorTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void storeUpdateRemove() throws Exception {
    File settings = folder.newFile("bootstrap.properties");
    ConfigurationManagerBootstrapImpl cm = new ConfigurationManagerBootstrapImpl(settings.getPath());
    DestinationServiceConnector c =
        new DestinationServiceConnector(cm.getConfigurationHandler(), "HTTP", Collections.singleton("PASSWORD"));

    Properties p = new Properties();
    p.setProperty("URL", "http://localhost:1");
    p.setProperty("USERNAME", "u");
    p.setProperty("PASSWORD", "pw");
    c.add("D1", p);
    assertEquals(p, c.get("D1"));
    try {
      c.add("D1", p);
      fail("a destination of this name exists");
    } catch (ConfigurationException expected) {
      // expected
    }

    // the password is not among the plain entries
    ConfigurationHandler h = cm.getConfigurationHandler();
    Configuration plain = h.openConfiguration("destinations/HTTP/D1", Configuration.READ_ACCESS);
    assertFalse(plain.existsConfigEntry("PASSWORD"));
    h.closeAllConfigurations();

    Properties q = new Properties();
    q.setProperty("URL", "http://localhost:2");
    c.update("D1", q);
    assertEquals("update replaces all properties", q, c.get("D1"));

    assertArrayEquals(new String[] {"D1"}, c.list());
    c.remove("D1");
    assertNull(c.get("D1"));
    assertEquals(0, c.list().length);
  }
}
