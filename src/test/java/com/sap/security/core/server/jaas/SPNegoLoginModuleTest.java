/*
 * Runs a full Kerberos exchange inside the test: a local Kerby KDC issues the tickets, the client
 * gets its token through JAAS and JGSS, and an embedded Jetty server logs each request on through
 * the JAAS stack SPNEGO. negotiateLogon needs user management running (startUserManagement skips
 * an earlier start) and the realm configured with the service key before the first request; the
 * web server and KDC are stopped in finally. revocationFailureIsNotTakenAsDone binds an H2 data
 * source in JNDI and drops its table midway. The helpers make the client token, a one-entry JAAS
 * configuration, requests and a free port.
 */
package com.sap.security.core.server.jaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.engine.interfaces.security.auth.WebCallbackHandler;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.UmeStartTest;
import com.sap.security.core.server.jaas.spnego.SPNEGOToken;
import com.sap.security.core.server.jaas.spnego.SpnegoServer;
import com.sap.security.core.server.jaas.spnego.asn1.AsnInputStream;
import com.sap.security.core.server.jaas.spnego.cfg.SPNEGOConfiguration;
import com.sap.security.core.server.jaas.spnego.cfg.SPNEGOKey;
import com.sap.security.core.server.jaas.spnego.cfg.SPNEGORealm;
import com.sap.security.core.server.jaas.spnego.cfg.SPNEGOUserMapping;
import com.sap.security.core.server.jaas.spnego.krb5.KrbApReq;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.eclipse.jetty.server.Request;
import org.h2.jdbcx.JdbcDataSource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.Test;

/**
 * J36: Kerberos logon over SPNEGO. A local KDC issues the service ticket, the client makes its
 * token with JGSS (SPNEGO mechanism), and the SPNEGO login module, run through JAAS with the
 * engine's web callback handler for each HTTP request (the shipped stack SPNEGO of the server
 * start's login configuration), decrypts it with the realm key from the
 * service's keytab and maps the principal to the user with that logon ID.
 */
public class SPNegoLoginModuleTest {

  /**
   * Used for the KDC, the client's krb5.conf and the SPNEGO realm; all three must agree.
   */
  private static final String REALM = "SPNEGO.TEST";
  /**
   * The client asks for a ticket to SERVICE@REALM, and this principal's keytab key is the one the
   * realm decrypts with.
   */
  private static final String SERVICE = "HTTP/localhost";

  @Test
  public void negotiateLogon() throws Exception {
    // One folder holds the KDC work files, both keytabs, krb5.conf and, if started here, the user
    // management configuration.
    File dir = Files.createTempDirectory("spnego-kdc").toFile();
    startUserManagement(dir);
    IUserMaint user = UMFactory.getUserFactory().newUser("alice");
    user.save();
    user.commit();
    // The logon ID must equal the Kerberos name alice, since the realm's mapping finds the user by
    // logon ID.
    IUserAccount account = UMFactory.getUserAccountFactory().newUserAccount("alice", user.getUniqueID());
    account.save();
    account.commit();

    // freePort closes its socket before the KDC binds, so the port is only likely to still be
    // free.
    int kdcPort = freePort();
    SimpleKdcServer kdc = new SimpleKdcServer();
    kdc.setWorkDir(dir);
    kdc.setKdcHost("localhost");
    kdc.setKdcRealm(REALM);
    // UDP is off and only TCP is served; udp_preference_limit = 1 in the client configuration
    // makes the client use TCP.
    kdc.setAllowUdp(false);
    kdc.setKdcTcpPort(kdcPort);
    kdc.init();
    kdc.start();
    Server web = null;
    try {
      File krb5 = new File(dir, "client-krb5.conf");
      // Only this encryption type is allowed for tickets and session keys, so the service ticket
      // uses the key type the realm is given below.
      String etype = "aes128-cts-hmac-sha1-96";
      Files.write(krb5.toPath(), ("[libdefaults]\n default_realm = " + REALM + "\n udp_preference_limit = 1\n"
          + " default_tkt_enctypes = " + etype + "\n default_tgs_enctypes = " + etype + "\n permitted_enctypes = " + etype + "\n"
          + "[realms]\n " + REALM + " = {\n  kdc = localhost:" + kdcPort + "\n }\n").getBytes(StandardCharsets.US_ASCII));
      // A JVM-wide setting; refreshKrb5Config in clientToken makes the Kerberos login module
      // reread it.
      System.setProperty("java.security.krb5.conf", krb5.getPath());
      File serviceKeytab = new File(dir, "service.keytab");
      File clientKeytab = new File(dir, "alice.keytab");
      // Kerby derives each principal's keys from these passwords; the exported keytabs carry them
      // to the client and the realm setup.
      kdc.createPrincipal(SERVICE, "service-secret");
      kdc.createPrincipal("alice", "alice-secret");
      kdc.exportPrincipal(SERVICE, serviceKeytab);
      kdc.exportPrincipal("alice", clientKeytab);

      // the realm's key: the AES128 key of the service principal from its keytab
      String key = null;
      // Type 17 is the one registered below as AES128-CTS-HMAC-SHA1-96; if the keytab has no such
      // key, key stays null.
      for (KerberosKey k : KeyTab.getInstance(serviceKeytab).getKeys(new KerberosPrincipal(SERVICE + "@" + REALM))) {
        if (k.getKeyType() == 17) {
          // BigInteger(1, ...) reads the 16 bytes as positive, and %032x pads to 32 hex digits so
          // a key starting with a zero byte keeps its leading zeros.
          key = String.format("%032x", new BigInteger(1, k.getEncoded()));
        }
      }
      // Started before the realm is set up; its port serves the protected page requested below.
      SpnegoServer.start();
      SPNEGOConfiguration cfg = new SPNEGOConfiguration();
      // Added only when missing, so a second run in the same JVM finds the realm already there.
      if (!cfg.existsRealm(REALM)) {
        cfg.addRealm(REALM, "KDC of the test");
      }
      SPNEGORealm realm = cfg.getRealm(REALM);
      realm.setUserMapping(new SPNEGOUserMapping("[logonid],_"));
      realm.addKey(new SPNEGOKey(17, "AES128-CTS-HMAC-SHA1-96", key));
      // The realm is saved with its mapping and key before it is enabled.
      cfg.saveRealm(realm);
      cfg.enableRealm(REALM, true);

      web = startWeb();
      // Port 0 was asked for, so the bound port is read from the started connector.
      String url = "http://localhost:" + ((ServerConnector) web.getConnectors()[0]).getLocalPort() + "/";

      // no token: the module asks for one
      HttpURLConnection challenge = get(url, null);
      assertEquals(401, challenge.getResponseCode());
      // A bare Negotiate with no data is the SPNEGO challenge asking the client for a token.
      assertEquals("Negotiate", challenge.getHeaderField("WWW-Authenticate"));

      // A new token per request, each a fresh request with its own authenticator.
      byte[] token = clientToken(clientKeytab);
      HttpURLConnection ok = get(url, "Negotiate " + Base64.getEncoder().encodeToString(token));
      assertEquals(200, ok.getResponseCode());
      String principals = read(ok.getInputStream());
      // The handler prints each principal in brackets; one carries the mapped logon ID and one the
      // Kerberos name with realm.
      assertTrue(principals, principals.contains("[alice]"));
      assertTrue(principals, principals.contains("[alice@" + REALM + "]"));

      // a token whose authenticator was altered is refused
      byte[] bad = clientToken(clientKeytab);
      // Flips the lowest bit of the last byte; the login then fails and the handler turns the
      // still-200 status into 403.
      bad[bad.length - 1] ^= 1;
      assertEquals(403, get(url, "Negotiate " + Base64.getEncoder().encodeToString(bad)).getResponseCode());

      // a page of the server start protected by the stack "SPNEGO": the module's challenge stays
      // the browser's only one, and its token logs on
      String page = "http://localhost:" + SpnegoServer.port() + "/spnego/app/index.html";
      HttpURLConnection asked = get(page, null);
      assertEquals(401, asked.getResponseCode());
      // getHeaderFields lists every WWW-Authenticate header, so exactly one Negotiate means no
      // second challenge was added.
      assertEquals(Collections.singletonList("Negotiate"), asked.getHeaderFields().get("WWW-Authenticate"));
      HttpURLConnection shown = get(page, "Negotiate " + Base64.getEncoder().encodeToString(clientToken(clientKeytab)));
      assertEquals(200, shown.getResponseCode());
      assertTrue(read(shown.getInputStream()).contains("spnego page"));

      // the trace of a decrypted token shows neither the service's key nor the session key
      SPNEGOToken parsed = new SPNEGOToken(new AsnInputStream(clientToken(clientKeytab)));
      KrbApReq request = parsed.getMechToken().getKrbApReq();
      // Decrypts with the realm's stored key bytes for type 17, after which the parsed token holds
      // key material.
      request.decrypt(realm.getKeyBytes(17));
      String trace = parsed.toString();
      // Keys are compared as lower-case hex without leading zeros, the form
      // BigInteger.toString(16) gives.
      assertFalse(trace, trace.contains(new BigInteger(key, 16).toString(16)));
      assertFalse(trace, trace.contains(new BigInteger(1, request.getTicket().getTicketEncryptedData().getKey().getKeyValue()).toString(16)));
    } finally {
      // web is null when startWeb was never reached; the KDC is stopped in every case.
      if (web != null) {
        web.stop();
      }
      kdc.stop();
    }
  }

  /**
   * Logon ticket revocation (table SEC_LOGON_TICKET of the data source jdbc/logonTicketRevocation):
   * when the table cannot be written or read, revoking and checking a ticket fail instead of
   * answering as if it had worked.
   */
  @Test
  public void revocationFailureIsNotTakenAsDone() throws Exception {
    // JNDI in this JVM then uses the engine's in-process naming, where the data source is bound
    // next.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sap.engine.services.jndi.InitialContextFactoryImpl");
    JdbcDataSource ds = new JdbcDataSource();
    // DB_CLOSE_DELAY=-1 keeps the in-memory table between the separate connections opened here.
    ds.setURL("jdbc:h2:mem:revocation;DB_CLOSE_DELAY=-1");
    new InitialContext().createSubcontext("jdbc").bind("logonTicketRevocation", ds);
    try (Connection c = ds.getConnection()) {
      // TICKET_VALUE is the primary key of at most 40 characters; VALIDITY takes an end time such
      // as currentTimeMillis() + 3600000, one hour ahead, as passed below.
      c.createStatement().execute("CREATE TABLE SEC_LOGON_TICKET (TICKET_VALUE VARCHAR(40) PRIMARY KEY, VALIDITY BIGINT)");
    }
    LogonTicketRevocationUtils revocation = new LogonTicketRevocationUtils();
    // Tickets are stored and looked up by their calculateHash value, so the same text gives the
    // same key for the check.
    String ticket = revocation.calculateHash("ticket of alice");
    revocation.revokeLogonTicket(ticket, System.currentTimeMillis() + 3600000);
    assertTrue(revocation.isLogonTicketRevoked(ticket));
    // A hash never revoked must be reported as not revoked.
    assertFalse(revocation.isLogonTicketRevoked(revocation.calculateHash("ticket of bob")));

    try (Connection c = ds.getConnection()) {
      // Without the table every later statement fails at the database.
      c.createStatement().execute("DROP TABLE SEC_LOGON_TICKET");
    }
    try {
      // Any exception passes; a normal return would mean the failure was treated as done.
      revocation.revokeLogonTicket(revocation.calculateHash("ticket of bob"), System.currentTimeMillis() + 3600000);
      fail("revocation without its table");
    } catch (Exception expected) {
    }
    try {
      revocation.isLogonTicketRevoked(ticket);
      fail("revocation check without its table");
    } catch (Exception expected) {
    }
  }

  /** The client's SPNEGO token for the service, made with JGSS as alice (from her keytab). */
  private static byte[] clientToken(File keytab) throws Exception {
    final Map<String, String> options = new HashMap<>();
    // useKeyTab with doNotPrompt lets Krb5LoginModule log alice on from the keytab without a
    // callback, which is why the handler passed below is null.
    options.put("useKeyTab", "true");
    options.put("keyTab", keytab.getPath());
    options.put("principal", "alice@" + REALM);
    options.put("doNotPrompt", "true");
    options.put("refreshKrb5Config", "true");
    // The configuration is passed directly, so the name client only labels this login.
    LoginContext client = new LoginContext("client", new Subject(), null, configuration(
        "com.sun.security.auth.module.Krb5LoginModule", options));
    client.login();
    // JGSS takes alice's Kerberos credentials from the Subject passed to doAs.
    return Subject.doAs(client.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
      GSSManager manager = GSSManager.getInstance();
      GSSName service = manager.createName(SERVICE + "@" + REALM, GSSName.NT_USER_NAME);
      // 1.3.6.1.5.5.2 is the SPNEGO mechanism OID, so the token is SPNEGO-wrapped Kerberos.
      GSSContext context = manager.createContext(service, new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
      // The first initSecContext call on empty input gives the initial token; no reply is
      // processed, so the context is disposed right away.
      byte[] token = context.initSecContext(new byte[0], 0, 0);
      context.dispose();
      return token;
    });
  }

  /** HTTP front: each request logs on through the shipped login stack SPNEGO with the web callback handler. */
  private static Server startWeb() throws Exception {
    Server web = new Server();
    ServerConnector connector = new ServerConnector(web);
    connector.setHost("localhost");
    connector.setPort(0);
    web.addConnector(connector);
    web.setHandler(new AbstractHandler() {
      public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Marked handled first so Jetty sends this response even when the login fails.
        base.setHandled(true);
        try {
          // SPNEGO names the login stack in the JAAS configuration active in this JVM; the web
          // callback handler gives the module the request headers and the response for its
          // challenge.
          LoginContext login = new LoginContext("SPNEGO", new Subject(), new WebCallbackHandler(request, response));
          login.login();
          for (java.security.Principal principal : login.getSubject().getPrincipals()) {
            response.getWriter().print("[" + principal.getName() + "]");
          }
        } catch (LoginException e) {
          // A status the module already set, such as 401 with its challenge, is kept; only a
          // failure that left 200 becomes 403.
          if (response.getStatus() == 200) {
            response.setStatus(403);
          }
        }
      }
    });
    web.start();
    return web;
  }

  private static Configuration configuration(final String module, final Map<String, ?> options) {
    return new Configuration() {
      // Returns the one REQUIRED entry for any name asked, so the login succeeds only if that
      // module does.
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return new AppConfigurationEntry[] {
            new AppConfigurationEntry(module, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
      }
    };
  }

  private static HttpURLConnection get(String url, String authorization) throws IOException {
    // openConnection does not connect yet; the request goes out when the caller first reads the
    // response code or stream.
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    if (authorization != null) {
      connection.setRequestProperty("Authorization", authorization);
    }
    return connection;
  }

  private static String read(InputStream in) throws IOException {
    try {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } finally {
      in.close();
    }
  }

  /**
   * The port is released on return, so another process may bind it before the caller does.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** User management on text files (as UmeStartTest), unless it already runs. */
  private static void startUserManagement(File dir) throws Exception {
    // User management starts once per JVM, so an earlier start is reused with its own data source.
    if (UMFactory.isInitialized()) {
      return;
    }
    File config = new File(dir, "ume");
    // The text file data source keeps its files in store, whose absolute path goes into the
    // private section.
    new File(config, "store").mkdirs();
    String dataSources = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dataSources>\n"
        + "  <dataSource id=\"PRIVATE_DATASOURCE\" className=\"com.sap.security.core.persistence.datasource.imp.TextFilePersistence\""
        + " isReadonly=\"false\" isPrimary=\"true\">\n"
        + "    <homeFor><principals><principal type=\"*\"/></principals></homeFor>\n"
        + "    <responsibleFor><principals><principal type=\"*\"/></principals></responsibleFor>\n"
        + "    <privateSection><ume.textfile.root_path>" + new File(config, "store").getAbsolutePath() + "</ume.textfile.root_path></privateSection>\n"
        + "  </dataSource>\n</dataSources>\n";
    Files.write(new File(config, "ds.xml").toPath(), dataSources.getBytes(StandardCharsets.UTF_8));
    try (InputStream in = UmeStartTest.class.getResourceAsStream("ticketKeystore.jks")) {
      Files.copy(in, new File(config, "ticket.jks").toPath());
    }
    String properties = "ume.persistence.data_source_configuration=ds.xml\n"
        + "ume.logonAuthenticationFactory=" + UmeStartTest.NoWebLogon.class.getName() + "\n"
        + "login.ticket_keystore=ticket.jks\nlogin.ticket_keystore_pw=changeit\nlogin.ticket_issuer=TST\n";
    Files.write(new File(config, "sapum.properties").toPath(), properties.getBytes(StandardCharsets.ISO_8859_1));
    InternalUMFactory.initializeUME(config.getAbsolutePath());
  }
}
