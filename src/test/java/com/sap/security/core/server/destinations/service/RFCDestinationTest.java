package com.sap.security.core.server.destinations.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.engine.boot.Server;
import com.sap.mw.jco.AbapSystem;
import com.sap.mw.jco.JCO;
import com.sap.security.core.server.destinations.api.DestinationException;
import com.sap.security.core.server.destinations.api.RFCDestination;
import com.sap.security.core.server.destinations.io.StorageInterface;
import com.sap.security.core.ticket.imp.Ticket;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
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

  /**
   * Classpath resource holding the key pair that signs tickets; QA2 is configured to trust it.
   */
  private static final String TICKET_KEYSTORE = "/com/sap/security/core/ticketKeystore.jks";

  private Server server;
  private AbapSystem abap;
  private RFCDestinationProviderFactory factory;

  @Before
  public void setUp() throws Exception {
    // QA2 is reached through message server host abaphost2, instance 01, has TICKET_USER in client
    // 002, and trusts the keystore above, whose resource URL becomes a file path with forward
    // slashes.
    File settings = DestinationTestServer.settings(folder.getRoot(),
        "service.tc~sec~securestorage~service=com.sap.security.core.server.securestorage.SecureStorageServiceFrame\n"
        + "service.dest-test=" + ContextFrame.class.getName() + "\n"
        // a stand-in system reached over its message server, trusting the tickets of the user management's key
        + "service.abap=standin.abap.AbapSystemFrame\n"
        + "property.abap/system.QA2=abaphost2:01\n"
        + "property.abap/user.QA2.002.TICKET_USER=secret2\n"
        + "property.abap/trust.QA2=" + new File(getClass().getResource(TICKET_KEYSTORE).toURI()).getPath().replace('\\', '/') + "\n");
    server = new Server(settings);
    server.start();

    abap = new AbapSystem("QA1", "localhost");
    abap.register("localhost", "00");
    abap.addUser("001", "RFC_USER", "secret");

    factory = new RFCDestinationProviderFactory();
    // ContextFrame.context is set when the server starts its services, so init receives the live
    // context.
    factory.init(ContextFrame.context, null);
  }

  @After
  public void tearDown() {
    // Unregisters before stopping, the reverse order of setUp.
    abap.unregister();
    server.stop();
  }

  /**
   * A new destination balances load over the message server (its default mode); in mode
   * CURRENT_USER it logs on with the user's logon ticket when the system trusts the ticket's
   * issuer, and not with a ticket another system issued.
   */
  @Test
  public void loadBalancingAndLogonTicket() throws Exception {
    RFCDestination dst = (RFCDestination) factory.createDestination();
    // Only message-server settings are given, since the new destination's default connection mode
    // is load balancing.
    dst.getDestinationProperties().setProperty("jco.client.mshost", "abaphost2");
    dst.getDestinationProperties().setProperty("jco.client.r3name", "QA2");
    dst.getDestinationProperties().setProperty("jco.client.client", "002");
    dst.getDestinationProperties().setProperty("jco.client.user", "ticket_user");
    dst.getDestinationProperties().setProperty("jco.client.passwd", "secret2");
    dst.setName("QA2_LB");
    // Stored directly through the factory's storage, from which ping then reads it by name.
    factory.getDestinationStorage().add("QA2_LB", dst.getDestinationProperties());
    assertEquals("Successfully connected to system QA2 as user TICKET_USER", factory.ping("QA2_LB").toString());

    // Rebuilt from the stored properties, so the ticket mode is tested on what storage returned.
    RFCDestinationImpl current = (RFCDestinationImpl) factory.createDestination(factory.getDestinationStorage().get("QA2_LB"));
    current.getDestinationProperties().setProperty("AUTHENTICATION_MODE", "CURRENT_USER");
    // The ticket is signed with the key QA2 trusts, so QA2 accepts it.
    current.setLoginTicket(ticket("ticket_user"));
    JCO.Client client = JCO.createClient(current.getJCoProperties());
    client.connect();
    assertEquals("TICKET_USER", client.getAttributes().getUser());
    client.disconnect();

    Properties qa1 = new Properties();
    qa1.setProperty("jco.client.ashost", "localhost");
    qa1.setProperty("jco.client.sysnr", "00");
    qa1.setProperty("jco.client.client", "001");
    qa1.setProperty("jco.client.user", "RFC_USER");
    qa1.setProperty("jco.client.passwd", "secret");
    // getsso2=1 asks QA1 to issue a logon ticket for RFC_USER on connect.
    qa1.setProperty("jco.client.getsso2", "1");
    // Replaces the trusted ticket with one QA1 issued, whose issuer QA2 does not trust.
    current.setLoginTicket(JCO.createClient(qa1).getAttributes().getSSOTicket());
    try {
      JCO.createClient(current.getJCoProperties()).connect();
      fail("ticket of an issuer QA2 does not trust accepted");
    } catch (JCO.Exception e) {
      // The failure must be a logon failure, not a connection error.
      assertEquals(JCO.Exception.JCO_ERROR_LOGON_FAILURE, e.getGroup());
    }
  }

  /** A logon ticket of the user, signed with the key of the keystore QA2 trusts. */
  private String ticket(String user) throws Exception {
    KeyStore store = KeyStore.getInstance("JKS");
    try (InputStream in = getClass().getResourceAsStream(TICKET_KEYSTORE)) {
      store.load(in, "changeit".toCharArray());
    }
    Ticket ticket = new Ticket();
    ticket.setMode(Ticket.MODE_CREATE);
    ticket.setUser(user);
    // System ID and client identify the issuer written into the ticket.
    ticket.setSystemID("J2E");
    ticket.setSystemClient("000");
    ticket.setValidTime(1);
    // Key and certificate come from the same alias; the certificate is re-encoded into the
    // certificate type setPrivateKeyPair takes.
    ticket.setPrivateKeyPair((PrivateKey) store.getKey("SAPLogonTicketKeypair", "changeit".toCharArray()),
        new iaik.x509.X509Certificate(store.getCertificate("SAPLogonTicketKeypair").getEncoded()));
    ticket.create();
    return ticket.getTicket();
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
    // The password comes back from storage although it is kept apart from the plain settings.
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
    // A ping has no logon ticket for CURRENT_USER, so it fails with a message about logon tickets.
    expectPingFailure("TICKET", "logon tickets");

    // Unregistering QA1 makes the next destination unreachable; it has to follow the
    // wrong-password check, which needs QA1 reachable.
    abap.unregister();
    store("DOWN", "CONFIGURED_USER", "secret");
    expectPingFailure("DOWN", "not reached");
  }

  private void expectPingFailure(String name, String text) {
    try {
      factory.ping(name);
      fail("ping of " + name + " should fail");
    } catch (DestinationException e) {
      // The expected text may be in the exception or in its cause, so both messages are searched.
      String all = e.getMessage() + " " + (e.getCause() == null ? "" : e.getCause().getMessage());
      assertTrue(all, all.contains(text));
    }
  }
}
