package com.sap.security.core.server.destinations.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.engine.boot.Server;
import com.sap.mw.jco.AbapSystem;
import com.sap.security.core.server.destinations.api.DestinationException;
import com.sap.security.core.server.destinations.api.RFCDestination;
import com.sap.security.core.server.destinations.io.StorageInterface;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J32: RFC destinations stored in the configuration, their connector (JCO) properties and the
 * ping against the stand-in ABAP system.
 */
public class RFCDestinationTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Server server;
  private AbapSystem abap;
  private RFCDestinationProviderFactory factory;

  @Before
  public void setUp() throws Exception {
    File settings = folder.newFile("server.properties");
    FileWriter out = new FileWriter(settings);
    String root = folder.getRoot().getPath().replace('\\', '/');
    out.write("configuration.folder=" + root + "/configuration\n"
        + "service.keystore=com.sap.engine.services.keystore.KeystoreServiceFrame\n"
        + "property.keystore/folder=" + root + "/keystore\n"
        + "service.tc~sec~securestorage~service=com.sap.security.core.server.securestorage.SecureStorageServiceFrame\n"
        + "service.dest-test=" + ContextFrame.class.getName() + "\n");
    out.close();
    server = new Server(settings);
    server.start();

    abap = new AbapSystem("QA1", "localhost");
    abap.register("localhost", "00");
    abap.addUser("001", "RFC_USER", "secret");

    factory = new RFCDestinationProviderFactory();
    factory.init(ContextFrame.context, null);
  }

  @After
  public void tearDown() {
    abap.unregister();
    server.stop();
  }

  private void store(String name, String authenticationMode, String password) throws Exception {
    RFCDestination dst = (RFCDestination) factory.createDestination();
    Properties jco = new Properties();
    jco.setProperty("jco.client.ashost", "localhost");
    jco.setProperty("jco.client.sysnr", "00");
    jco.setProperty("jco.client.client", "001");
    jco.setProperty("jco.client.user", "rfc_user");
    jco.setProperty("jco.client.passwd", password);
    ((RFCDestinationImpl) dst).setJcoProperties(authenticationMode, "DIRECT_CONNECTION", jco);
    dst.setName(name);
    factory.getDestinationStorage().add(name, dst.getDestinationProperties());
  }

  @Test
  public void pingStoredDestination() throws Exception {
    store("QA1_001", "CONFIGURED_USER", "secret");
    assertEquals("Successfully connected to system QA1 as user RFC_USER", factory.ping("QA1_001").toString());

    // stored in the configuration, the password apart from the plain settings
    StorageInterface storage = factory.getDestinationStorage();
    assertTrue(java.util.Arrays.asList(storage.list()).contains("QA1_001"));
    RFCDestination read = (RFCDestination) factory.createDestination(storage.get("QA1_001"));
    Properties jco = read.getJCoProperties();
    assertEquals("secret", jco.getProperty("jco.client.passwd"));
    assertEquals("localhost", jco.getProperty("jco.client.ashost"));
    assertFalse("empty values are dropped", jco.containsKey("jco.client.codepage"));
  }

  /** A wrong password, an unreachable system and the logon-ticket mode fail the ping. */
  @Test
  public void pingFailures() throws Exception {
    store("WRONG_PW", "CONFIGURED_USER", "wrong");
    expectPingFailure("WRONG_PW", "Name or password is incorrect");

    store("TICKET", "CURRENT_USER", "secret");
    expectPingFailure("TICKET", "logon tickets");

    abap.unregister();
    store("DOWN", "CONFIGURED_USER", "secret");
    expectPingFailure("DOWN", "not reached");
  }

  private void expectPingFailure(String name, String text) {
    try {
      factory.ping(name);
      fail("ping of " + name + " should fail");
    } catch (DestinationException e) {
      String all = e.getMessage() + " " + (e.getCause() == null ? "" : e.getCause().getMessage());
      assertTrue(all, all.contains(text));
    }
  }
}
