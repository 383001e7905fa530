package com.sap.security.core.server.destinations.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.engine.boot.Server;
import com.sap.mw.jco.AbapSystem;
import com.sap.security.core.server.destinations.api.DestinationException;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.destinations.api.DestinationServiceLocator;
import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.core.server.destinations.api.RFCDestination;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J30: the destination service started by the server start; HTTP, WebService and RFC destinations
 * created, listed, read, updated, removed and pinged, kept in the configuration across a restart.
 */
public class DestinationServiceFrameTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Writes the settings only when absent, so a second start reuses the same configuration folder;
   * that is what lets stored destinations be read after the restart.
   */
  private Server start() throws Exception {
    File settings = new File(folder.getRoot(), "server.properties");
    if (!settings.exists()) {
      DestinationTestServer.settings(folder.getRoot(), DestinationTestServer.SERVICES);
    }
    Server server = new Server(settings);
    server.start();
    return server;
  }

  @Test
  public void lifecycleOfDestinations() throws Exception {
    AbapSystem abap = new AbapSystem("QA1", "localhost");
    abap.addUser("001", "RFC_USER", "secret");
    abap.register("localhost", "00");
    Server server = start();
    try {
      DestinationService service = DestinationServiceLocator.getPrivilegedInstance();
      assertTrue(service.getDestinationTypes().containsAll(Arrays.asList("HTTP", "WebService", "RFC")));

      HTTPDestination http = (HTTPDestination) service.createDestination("HTTP");
      http.setName("H1");
      http.setUrl("http://localhost:1/a");
      http.setUsernamePassword("u", "pw");
      service.storeDestination("HTTP", http);
      assertTrue(service.existsDestination("HTTP", "H1"));

      HTTPDestination read = (HTTPDestination) service.getDestination("HTTP", "H1");
      assertEquals("http://localhost:1/a", read.getUrl());
      // Setting a user name and password gives the authentication type BASIC.
      assertEquals("BASIC", read.getAuthenticationType());
      read.setUrl("http://localhost:2/b");
      service.updateDestination("HTTP", read);

      RFCDestination rfc = (RFCDestination) service.createDestination("RFC");
      Properties jco = new Properties();
      jco.setProperty("jco.client.ashost", "localhost");
      jco.setProperty("jco.client.sysnr", "00");
      jco.setProperty("jco.client.client", "001");
      jco.setProperty("jco.client.user", "RFC_USER");
      jco.setProperty("jco.client.passwd", "secret");
      ((RFCDestinationImpl) rfc).setJcoProperties("CONFIGURED_USER", "DIRECT_CONNECTION", jco);
      // The cast just above gives access to setJcoProperties, setting configured-user logon over a
      // direct connection.
      rfc.setName("R1");
      service.storeDestination("RFC", rfc);
      assertEquals("Successfully connected to system QA1 as user RFC_USER", service.ping("RFC", "R1").toString());
    } finally {
      server.stop();
    }

    server = start();
    try {
      DestinationService service = DestinationServiceLocator.getPrivilegedInstance();
      // Names are listed per type, so the RFC destination R1 is not among the HTTP names.
      assertEquals(Arrays.asList("H1"), service.getDestinationNames("HTTP"));
      assertEquals("http://localhost:2/b", ((HTTPDestination) service.getDestination("HTTP", "H1")).getUrl());
      service.removeDestination("HTTP", "H1");
      assertFalse(service.existsDestination("HTTP", "H1"));
      try {
        service.getDestination("HTTP", "H1");
        // After removal getDestination throws DestinationException, while existsDestination just
        // answers false.
        fail("removed destination still readable");
      } catch (DestinationException expected) {
        // expected
      }
    } finally {
      server.stop();
      abap.unregister();
    }
  }
}
