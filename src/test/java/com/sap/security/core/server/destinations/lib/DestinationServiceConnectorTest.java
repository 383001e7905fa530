/*
 * Tests that a destination connector stores destinations of one type in the configuration manager
 * of a running server, keeping the properties named as secure out of the plain entries. The public
 * test writes a settings file with a configuration folder, the keystore service and the secure
 * storage service, starts the server, and hands it to the private method. That method adds, reads,
 * rejects a duplicate, updates, lists and removes one destination. The server must stay running
 * throughout, since the secure properties are encrypted through its secure storage service.
 */
package com.sap.security.core.server.destinations.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.engine.boot.Server;
import com.sap.engine.core.configuration.bootstrap.ConfigurationManagerBootstrapImpl;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.stream.Stream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Destinations kept in the configuration manager: add, update (replacing all properties),
 * secure properties apart and encrypted by the secure storage service of the server, list, remove.
 */
public class DestinationServiceConnectorTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void storeUpdateRemove() throws Exception {
    File serverSettings = folder.newFile("server.properties");
    FileWriter out = new FileWriter(serverSettings);
    // Backslashes become forward slashes, so a Windows path carries no characters that a
    // properties-format file would read as escapes.
    String root = folder.getRoot().getPath().replace('\\', '/');
    out.write("configuration.folder=" + root + "/server-configuration\n"
        + "service.keystore=com.sap.engine.services.keystore.KeystoreServiceFrame\n"
        + "property.keystore/folder=" + root + "/keystore\n"
        + "service.tc~sec~securestorage~service=com.sap.security.core.server.securestorage.SecureStorageServiceFrame\n");
    // The file is closed, and so flushed, before the server reads it.
    out.close();
    Server server = new Server(serverSettings);
    server.start();
    try {
      storeUpdateRemove(server);
    } finally {
      // Stopping in finally keeps a failed assertion from leaving the server running for later
      // tests.
      server.stop();
    }
  }

  private void storeUpdateRemove(Server server) throws Exception {
    File settings = folder.newFile("bootstrap.properties");
    ConfigurationManagerBootstrapImpl cm = new ConfigurationManagerBootstrapImpl(settings.getPath());
    // The third argument names the properties kept apart as secure; here only PASSWORD.
    DestinationServiceConnector c =
        new DestinationServiceConnector(cm.getConfigurationHandler(), "HTTP", Collections.singleton("PASSWORD"));

    Properties p = new Properties();
    p.setProperty("URL", "http://localhost:1");
    p.setProperty("USERNAME", "u");
    p.setProperty("PASSWORD", "Destination-Secret-4711");
    c.add("D1", p);
    assertEquals(p, c.get("D1"));
    // no file of the configuration holds the password in clear
    try (Stream<Path> files = Files.walk(folder.getRoot().toPath())) {
      // Each regular file under the test folder is read as ISO-8859-1, which maps every byte to
      // one character, so the ASCII secret is found byte for byte whatever the file's encoding.
      files.filter(Files::isRegularFile).forEach(f -> {
        try {
          String content = new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1);
          assertTrue(f.toString(), content.indexOf("Destination-Secret-4711") < 0);
        } catch (java.io.IOException e) {
          throw new IllegalStateException(e);
        }
      });
    }
    try {
      // Adding an existing name must throw ConfigurationException rather than overwrite.
      c.add("D1", p);
      fail("a destination of this name exists");
    } catch (ConfigurationException expected) {
      // expected
    }

    // the password is not among the plain entries
    ConfigurationHandler h = cm.getConfigurationHandler();
    Configuration plain = h.openConfiguration("destinations/HTTP/D1", Configuration.READ_ACCESS);
    assertFalse(plain.existsConfigEntry("PASSWORD"));
    // Closes the read opened above before the connector changes the destination.
    h.closeAllConfigurations();

    Properties q = new Properties();
    q.setProperty("URL", "http://localhost:2");
    // q holds only URL, so equality with q proves USERNAME and the secure PASSWORD were removed,
    // not merged.
    c.update("D1", q);
    assertEquals("update replaces all properties", q, c.get("D1"));

    assertArrayEquals(new String[] {"D1"}, c.list());
    c.remove("D1");
    // After removal get answers null rather than throwing.
    assertNull(c.get("D1"));
    assertEquals(0, c.list().length);
  }
}
