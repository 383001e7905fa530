/*
 * Exercises destinations end to end against local servers. One test uses the JDK HTTP server to
 * echo what an HTTP destination sends: no authentication, Basic authentication, and a client
 * certificate over TLS taken from keystore views. The other tests start the server with the web
 * app /j31, whose CallServlet reads a named destination inside a request authenticated by Basic
 * logon. The destination then acts for the logged-on user, through a logon ticket cookie,
 * user-mapped RFC credentials, or a logon or assertion ticket for RFC. Helpers start that server,
 * pick a free port, build the HTTPS server and read a 200 response body.
 */
package com.sap.security.core.server.destinations.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.Server;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.destinations.api.DestinationServiceLocator;
import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.core.server.destinations.api.RFCDestination;
import com.sap.mw.jco.JCO;
import com.sap.security.api.IUser;
import com.sap.engine.interfaces.keystore.KeystoreManager;
import com.sap.security.api.UMFactory;
import com.sap.security.core.logon.LogonTest;
import com.sap.security.core.ticket.imp.Ticket;
import com.sap.security.core.server.https.SecureConnectionFactoryTest;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J31: an HTTP destination connects to a local HTTP server without authentication and with
 * basic authentication (the server answers with the Authorization header it got), and to a local
 * HTTPS server with a client certificate from a keystore view (the server answers with its subject);
 * a logon ticket destination sends the logged-on user's ticket; an RFC destination with user
 * mapping logs on with the logged-on user's mapped credentials, one in mode CURRENT_USER or
 * ASSERTION_TICKET with his logon or assertion ticket.
 */
public class HTTPDestinationTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void noneBasicAndClientCertificate() throws Exception {
    // Port 0 lets the system pick a free port; the destination URL reads it back from getAddress.
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", exchange -> {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      // String.valueOf turns a missing header into the text null, which the first assertion relies
      // on.
      byte[] body = String.valueOf(auth).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    http.start();
    // No settings beyond the shared services.
    Server server = DestinationTestServer.start(folder.getRoot(), "");
    try {
      DestinationService service = DestinationServiceLocator.getPrivilegedInstance();
      HTTPDestination d = (HTTPDestination) service.createDestination("HTTP");
      d.setUrl("http://localhost:" + http.getAddress().getPort() + "/x");
      // No credentials are set, so no Authorization header arrives and the echo is null.
      assertEquals("null", read(d.getURLConnection()));
      d.setUsernamePassword("u", "pw");
      // The echo is the Basic scheme with the encoded credentials u and pw set just above.
      assertEquals("Basic dTpwdw==", read(d.getURLConnection()));

      // client certificate over HTTPS: keys and trusted server certificate in keystore views
      KeyPair serverPair = SecureConnectionFactoryTest.newKeyPair();
      // The server certificate is issued for localhost, the host in the HTTPS URL below; the
      // client certificate gets null in that place.
      X509Certificate serverCert = SecureConnectionFactoryTest.selfSigned("CN=localhost", serverPair, "localhost");
      KeyPair clientPair = SecureConnectionFactoryTest.newKeyPair();
      X509Certificate clientCert = SecureConnectionFactoryTest.selfSigned("CN=dest-client", clientPair, null);
      // The keystore service is looked up by JNDI; the destination refers to the two views created
      // here by name.
      KeystoreManager keystores = (KeystoreManager) new InitialContext().lookup("keystore");
      keystores.createKeystoreView("DEST_CLIENT", new Properties());
      // The client's private key and certificate go under alias client in DEST_CLIENT, the alias
      // later passed to setClientCertificateAuthentication.
      keystores.getKeystore("DEST_CLIENT").setKeyEntry("client", clientPair.getPrivate(), null, new Certificate[] {clientCert});
      keystores.createKeystoreView("DEST_TRUST", new Properties());
      keystores.getKeystore("DEST_TRUST").setCertificateEntry("server", serverCert);
      // Kept in the field https so the finally block can stop it; it stays null if setup fails
      // earlier.
      https = httpsServer(serverPair, serverCert, clientCert);
      HTTPDestination x = (HTTPDestination) service.createDestination("HTTP");
      x.setUrl("https://localhost:" + https.getAddress().getPort() + "/x");
      x.setClientCertificateAuthentication("DEST_CLIENT", "client");
      x.setAcceptedServerCertificates("DEST_TRUST");
      // The HTTPS server answers with the subject of the certificate the client presented, which
      // shows the destination used the key from DEST_CLIENT and accepted the server through
      // DEST_TRUST.
      assertEquals("CN=dest-client", read(x.getURLConnection()));
    } finally {
      server.stop();
      http.stop(0);
      // Guards the case where the HTTPS server was never created.
      if (https != null) {
        https.stop(0);
      }
    }
  }

  /**
   * The application of j31/: answers with what the destination's server answered; for an RFC
   * destination (parameter type=RFC) with the user the ABAP system logged it on as.
   */
  public static class CallServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Reads the destination within the logged-on user's request, so modes tied to that user see
     * his logon.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      try {
        // type=RFC selects an RFC destination; any other value, or none, reads an HTTP
        // destination.
        if ("RFC".equals(request.getParameter("type"))) {
          RFCDestination d = (RFCDestination) DestinationServiceLocator.getPrivilegedInstance()
              .getDestination("RFC", request.getParameter("destination"));
          JCO.Client client = JCO.createClient(d.getJCoProperties());
          client.connect();
          // The user the ABAP system reports for the connection becomes the response body.
          response.getWriter().write(client.getAttributes().getUser());
          client.disconnect();
          return;
        }
        HTTPDestination d = (HTTPDestination) DestinationServiceLocator.getPrivilegedInstance()
            .getDestination("HTTP", request.getParameter("destination"));
        response.getWriter().write(read(d.getURLConnection()));
      } catch (Exception e) {
        // Any failure becomes an IOException; the user-mapping test expects status 500 for such a
        // call.
        throw new IOException(e);
      }
    }
  }

  /**
   * A "Logon Ticket" destination read in a request of a user logged on through the stack "ticket"
   * sends the user's logon ticket as cookie MYSAPSSO2 to its server.
   */
  @Test
  public void logonTicketOfTheLoggedOnUser() throws Exception {
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", exchange -> {
      // This server echoes the Cookie header instead of Authorization.
      byte[] body = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    http.start();
    // The /j31 web app needs a known port for the URLs below, so one is picked before the server
    // starts.
    int port = freePort();
    Server server = startJ31(port, "");
    try {
      // the application's role "user" is everyone's
      ((com.sap.engine.interfaces.security.SecurityContext) new javax.naming.InitialContext().lookup("security")).getPolicyConfigurationContext("j31*j31")
        .getAuthorizationContext().getSecurityRoleContext().getSecurityRole("user").addGroup("Everyone");
      // The ticket will be issued for this user when he logs on with Basic credentials through
      // /j31.
      LogonTest.createUser("dest1", "Secret12");
      DestinationService service = DestinationServiceLocator.getPrivilegedInstance();
      HTTPDestination d = (HTTPDestination) service.createDestination("HTTP");
      d.setName("TICKET_DEST");
      d.setUrl("http://localhost:" + http.getAddress().getPort() + "/x");
      // SSO2 authentication makes the destination send the ticket of the user in whose request it
      // is read.
      d.setSSO2Authentication();
      service.storeDestination("HTTP", d);
      // The stored destination is read by name inside an authenticated request, which gives it a
      // user whose ticket to send.
      HttpURLConnection call = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/j31/call?destination=TICKET_DEST").openConnection();
      call.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("dest1:Secret12".getBytes(StandardCharsets.UTF_8)));
      String cookie = read(call);
      assertTrue(cookie, cookie.startsWith("MYSAPSSO2="));
      Ticket ticket = (Ticket) UMFactory.getInstance().getTicketVerifier();
      ticket.setMode(Ticket.MODE_VERIFY);
      // The cookie value is URL-decoded as ISO-8859-1 before the verifier in MODE_VERIFY checks
      // it.
      ticket.setTicket(URLDecoder.decode(cookie.substring("MYSAPSSO2=".length()), "ISO-8859-1"));
      ticket.verify();
      // The verified ticket names dest1, so it was issued for the logged-on user.
      assertEquals("dest1", ticket.getUser());
    } finally {
      server.stop();
      http.stop(0);
    }
  }

  /**
   * A user maps his user and password for the system of an RFC destination in mode USER_MAPPING
   * (alias TYPE/NAME of the destination's target system in the landscape DestinationService);
   * the destination called in his request logs on to the ABAP system with them. Without mapped
   * credentials the call fails.
   */
  @Test
  public void userMappingOfTheLoggedOnUser() throws Exception {
    int port = freePort();
    Server server = startJ31(port, "service.abap=standin.abap.AbapSystemFrame\nproperty.abap/system.QA3=localhost:03\n"
        + "property.abap/user.QA3.001.MAPPED_USER=Mapped12\n");
    try {
      ((com.sap.engine.interfaces.security.SecurityContext) new javax.naming.InitialContext().lookup("security")).getPolicyConfigurationContext("j31*j31")
        .getAuthorizationContext().getSecurityRoleContext().getSecurityRole("user").addGroup("Everyone");
      IUser user = LogonTest.createUser("mapper1", "Secret12");
      LogonTest.createUser("unmapped1", "Secret12");
      Map<String, String> logonData = new HashMap<String, String>();
      logonData.put("user", "mapped_user");
      logonData.put("mappedpassword", "Mapped12");
      // The mapping is saved for the system with alias SAP_R3/QA3 in landscape DestinationService;
      // the destination's targetsystemcreationclassname and targetsystemname below form that
      // alias.
      UMFactory.getUserMapping().getUserMappingData(UMFactory.getSystemLandscapeFactory().getLandscape("DestinationService")
          .getSystemByAlias("SAP_R3/QA3"), user).saveLogonData(logonData);

      DestinationService service = DestinationServiceLocator.getPrivilegedInstance();
      RFCDestinationImpl d = (RFCDestinationImpl) service.createDestination("RFC");
      d.setName("MAPPED_RFC");
      Properties jco = new Properties();
      jco.setProperty("jco.client.ashost", "localhost");
      jco.setProperty("jco.client.sysnr", "03");
      jco.setProperty("jco.client.client", "001");
      jco.setProperty("targetsystemcreationclassname", "SAP_R3");
      jco.setProperty("targetsystemname", "QA3");
      // USER_MAPPING with no user or password in the settings, so the credentials can only come
      // from the calling user's mapping.
      d.setJcoProperties(RFCDestinationImpl.RFCDestinationCore_AUTHENTICATION_MODE_USER_MAPPING, RFCDestination.CONNECTION_MODE_DIRECT_CONNBECTION, jco);
      service.storeDestination("RFC", d);

      String url = "http://127.0.0.1:" + port + "/j31/call?type=RFC&destination=MAPPED_RFC";
      HttpURLConnection call = (HttpURLConnection) new URL(url).openConnection();
      call.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("mapper1:Secret12".getBytes(StandardCharsets.UTF_8)));
      // mapper1 logs on to QA3 as the mapped user.
      assertEquals("MAPPED_USER", read(call));
      HttpURLConnection unmapped = (HttpURLConnection) new URL(url).openConnection();
      unmapped.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("unmapped1:Secret12".getBytes(StandardCharsets.UTF_8)));
      // unmapped1 has no mapping, so the servlet's connection fails and the call answers 500; read
      // is not used because it asserts 200.
      assertEquals(500, unmapped.getResponseCode());
    } finally {
      server.stop();
    }
  }

  /**
   * A user logged on through the stack "ticket" calls RFC destinations in modes CURRENT_USER (his
   * logon ticket) and ASSERTION_TICKET (an assertion ticket for the destination's system and
   * client) of an ABAP system that trusts the server's ticket keystore: both log on as him.
   */
  @Test
  public void ticketsOfTheLoggedOnUser() throws Exception {
    int port = freePort();
    String root = folder.getRoot().getPath().replace('\\', '/');
    // The trust file is the ticket keystore in the ume folder that startJ31 sets, so QA4 trusts
    // this server's tickets; TICKET1 exists in client 001.
    Server server = startJ31(port, "service.abap=standin.abap.AbapSystemFrame\nproperty.abap/system.QA4=localhost:04\n"
        + "property.abap/user.QA4.001.TICKET1=Unused12\nproperty.abap/trust.QA4=" + root + "/ume/ticketKeystore.jks\n");
    try {
      ((com.sap.engine.interfaces.security.SecurityContext) new javax.naming.InitialContext().lookup("security")).getPolicyConfigurationContext("j31*j31")
        .getAuthorizationContext().getSecurityRoleContext().getSecurityRole("user").addGroup("Everyone");
      LogonTest.createUser("ticket1", "Secret12");
      DestinationService service = DestinationServiceLocator.getPrivilegedInstance();
      // Each row is name, authentication mode and system; both destinations point to the same QA4
      // client.
      for (String[] dst : new String[][] {{"CURRENT_RFC", "CURRENT_USER", "QA4"}, {"ASSERTION_RFC", "ASSERTION_TICKET", "QA4"}}) {
        RFCDestinationImpl d = (RFCDestinationImpl) service.createDestination("RFC");
        d.setName(dst[0]);
        Properties jco = new Properties();
        jco.setProperty("jco.client.ashost", "localhost");
        jco.setProperty("jco.client.sysnr", "04");
        jco.setProperty("jco.client.r3name", dst[2]);
        jco.setProperty("jco.client.client", "001");
        // No user or password is set, so the logon must come from the calling user's ticket.
        d.setJcoProperties(dst[1], RFCDestination.CONNECTION_MODE_DIRECT_CONNBECTION, jco);
        service.storeDestination("RFC", d);
      }
      String basic = "Basic " + Base64.getEncoder().encodeToString("ticket1:Secret12".getBytes(StandardCharsets.UTF_8));
      for (String name : new String[] {"CURRENT_RFC", "ASSERTION_RFC"}) {
        HttpURLConnection call = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/j31/call?type=RFC&destination=" + name).openConnection();
        call.setRequestProperty("Authorization", basic);
        // Both modes must log on as TICKET1; the destination name in the message shows which one
        // failed.
        assertEquals(name, "TICKET1", read(call));
      }
    } finally {
      server.stop();
    }
  }

  /**
   * Starts the server of the destination service with the user management, the login stacks and the
   * web app /j31 on PORT, and the further settings MORE.
   */
  private Server startJ31(int port, String more) throws Exception {
    // Forward slashes, as in the other settings files, keep backslash escapes out of the
    // properties.
    String root = folder.getRoot().getPath().replace('\\', '/');
    // MORE is placed after the port and before the web app line.
    return DestinationTestServer.start(folder.getRoot(), "ume.folder=" + root + "/ume\n"
        + "jaas.config=stubs/src/main/server/jaas.config\nhttp.port=" + port + "\n" + more
        + "webapp./j31=src/test/resources/j31\n");
  }

  private static int freePort() throws Exception {
    // Binding port 0 and closing the socket again yields a port that was free at that moment.
    try (ServerSocket free = new ServerSocket(0)) {
      return free.getLocalPort();
    }
  }

  private HttpsServer https;

  /** A TLS server that asks for a client certificate and answers with the client's subject. */
  private static HttpsServer httpsServer(KeyPair serverPair, X509Certificate serverCert, X509Certificate clientCert) throws Exception {
    // Empty in-memory stores: load(null, null) initialises them with no entries.
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(null, null);
    keys.setKeyEntry("server", serverPair.getPrivate(), new char[0], new Certificate[] {serverCert});
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    // The factory gets the same empty password the key entry was stored with.
    kmf.init(keys, new char[0]);
    KeyStore trust = KeyStore.getInstance("PKCS12");
    trust.load(null, null);
    trust.setCertificateEntry("client", clientCert);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    // The trust store holds only the client certificate, so it is the only peer certificate these
    // trust managers accept.
    tmf.init(trust);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
      public void configure(HttpsParameters params) {
        // Asks for a client certificate during the handshake rather than demanding one.
        params.setWantClientAuth(true);
      }
    });
    server.createContext("/", exchange -> {
      // Element 0 of the peer chain is the client's own certificate; its subject name becomes the
      // body.
      byte[] body = ((X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0])
          .getSubjectX500Principal().getName().getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }

  private static String read(HttpURLConnection con) throws Exception {
    // Checking the status first turns an error response into a clear assertion failure instead of
    // an exception from getInputStream.
    assertEquals(200, con.getResponseCode());
    return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }
}
