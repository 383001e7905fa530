/*
 * Sets up self-signed certificates for a localhost server and a client, then runs a JDK HTTPS
 * server on a free loopback port that asks for a client certificate. The server answers every
 * request with that certificate's subject name, or "anonymous" if none was sent. Each test builds
 * a SecureConnectionFactory from key stores and reads that answer. The stores are either held in
 * memory or taken from the views of an engine started in a temporary folder, and the reply shows
 * both that the handshake passed and which client key was sent. startServer fills the static
 * fields before any test runs, and stopServer ends the server after the last one.
 */
package com.sap.security.core.server.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.engine.boot.Server;
import com.sap.engine.interfaces.keystore.KeystoreManager;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.naming.InitialContext;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J33: HTTPS connections and SSL sockets of SecureConnectionFactory, with key stores, against a
 * local TLS server that asks for (but does not require) a client certificate.
 */
public class SecureConnectionFactoryTest {

  /**
   * Class rule, so each startEngine call gets a new folder under one root that is removed after
   * the class.
   */
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Started once in startServer and stopped in stopServer; the tests share it.
   */
  private static HttpsServer server;
  /**
   * Picked by the system, because the server binds to port 0; the test URLs are built from it.
   */
  private static int port;
  private static KeyStore trustServer;   // the server's certificate, trusted
  private static KeyStore clientKeys;    // a client key and certificate
  /**
   * Reused as a key entry in an engine view, as the only entry of a store that does not trust the
   * server, and in the PKCS#7 list.
   */
  private static X509Certificate clientCert;
  /**
   * Also put into the engine view TrustedCAs and encoded for the certificate-file test.
   */
  private static X509Certificate serverCert;
  private static PrivateKey clientKey;

  @BeforeClass
  public static void startServer() throws Exception {
    KeyPair serverPair = newKeyPair();
    // The DNS alternative name localhost makes host checks pass for localhost and fail for
    // 127.0.0.1.
    serverCert = selfSigned("CN=localhost", serverPair, "localhost");
    KeyPair clientPair = newKeyPair();
    // No alternative name, since this certificate is only checked for trust, never for a host.
    clientCert = selfSigned("CN=dest-client", clientPair, null);
    clientKey = clientPair.getPrivate();

    // Stored with an empty password, the same new char[0] that kmf.init uses to recover the key.
    KeyStore serverKeys = keyStore("server", serverPair.getPrivate(), serverCert);
    trustServer = KeyStore.getInstance("PKCS12");
    // load(null, null) initialises an empty store; entries cannot be set on a store that was never
    // loaded.
    trustServer.load(null, null);
    trustServer.setCertificateEntry("server", serverCert);
    clientKeys = keyStore("client", clientPair.getPrivate(), clientCert);

    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(serverKeys, new char[0]);
    KeyStore serverTrust = KeyStore.getInstance("PKCS12");
    serverTrust.load(null, null);
    // The server trusts only the client certificate.
    serverTrust.setCertificateEntry("client", clientCert);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    tmf.init(serverTrust);
    final SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

    // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
      public void configure(HttpsParameters params) {
        // Want rather than need, so a client without a certificate still completes the handshake,
        // as the anonymous cases require.
        params.setWantClientAuth(true);
      }
    });
    // Answers every path with the subject name of the first peer certificate, for example
    // CN=dest-client, so tests can see which key the client sent.
    server.createContext("/", exchange -> {
      String who = "anonymous";
      try {
        // getPeerCertificates throws SSLPeerUnverifiedException when no client certificate came,
        // and who then stays "anonymous".
        who = ((X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0])
            .getSubjectX500Principal().getName();
      } catch (SSLPeerUnverifiedException e) {
        // no client certificate
      }
      byte[] body = who.getBytes(StandardCharsets.UTF_8);
      // The fixed length is the byte count, so the client reads exactly the name.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    // Read after start from the bound address, because port 0 was requested.
    port = server.getAddress().getPort();
  }

  @AfterClass
  public static void stopServer() {
    // A delay of 0 stops the server at once.
    server.stop(0);
  }

  @Test
  public void httpsWithTrustedServerAndClientCertificate() throws Exception {
    SecureConnectionFactory anonymous = new SecureConnectionFactory(trustServer);
    // Only a trust store is given, so no client key is offered and the server reports anonymous.
    assertEquals("anonymous", read(anonymous.createURLConnection("https://localhost:" + port + "/x")));

    SecureConnectionFactory withClientCert = new SecureConnectionFactory(trustServer, clientKeys);
    // The second argument is the alias of the client key to send, and the server echoes that
    // certificate's subject.
    assertEquals("CN=dest-client", read(withClientCert.createURLConnection("https://localhost:" + port + "/x", "client")));
  }

  @Test
  public void sslSocketToTrustedServer() throws Exception {
    // A raw socket, so the test writes the request itself and checks only the status line.
    Socket s = new SecureConnectionFactory(trustServer).createSocket("localhost", port);
    try {
      s.getOutputStream().write("GET / HTTP/1.0\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      s.getOutputStream().flush();
      String status = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
      // The status line doubles as the failure message.
      assertTrue(status, status.startsWith("HTTP/1.1 200"));
    } finally {
      s.close();
    }
  }

  /**
   * The views of the server's keystore service by name: getDefault() trusts the CAs of the view
   * TrustedCAs, a factory of two view names also takes its client keys from the second.
   */
  @Test
  public void keystoreViewsOfTheServer() throws Exception {
    // The engine provides the JNDI name keystore that is looked up below.
    Server engine = startEngine();
    try {
      KeystoreManager keystore = (KeystoreManager) new InitialContext().lookup("keystore");
      keystore.createKeystoreView("TrustedCAs", new Properties());
      keystore.getKeystore("TrustedCAs").setCertificateEntry("server", serverCert);
      keystore.createKeystoreView("LIB_CLIENT", new Properties());
      // Key entry under alias client with an empty password; the same alias is passed to
      // createURLConnection below.
      keystore.getKeystore("LIB_CLIENT").setKeyEntry("client", clientKey, new char[0], new Certificate[] {clientCert});

      assertEquals("anonymous", read(SecureConnectionFactory.getDefault().createURLConnection("https://localhost:" + port + "/")));
      assertEquals("CN=dest-client", read(new SecureConnectionFactory("TrustedCAs", "LIB_CLIENT")
          .createURLConnection("https://localhost:" + port + "/", "client")));
    } finally {
      // Stopped in finally, so a failed assertion does not leave the engine running for later
      // tests.
      engine.stop();
    }
  }

  /**
   * In the server, a certificate file or a PKCS#7 certificate list becomes a key store (of the IAIK
   * provider's type "KeyStore", which the server start installs) that trusts it.
   */
  @Test
  public void certificateFileAsTrustStore() throws Exception {
    Server engine = startEngine();
    try {
      // getEncoded gives the DER bytes that a certificate file holds.
      KeyStore trust = Utils.convertCertificateToKeyStore(new ByteArrayInputStream(serverCert.getEncoded()), null);
      assertEquals("anonymous", read(new SecureConnectionFactory(trust).createURLConnection("https://localhost:" + port + "/")));
      byte[] pkcs7 = java.security.cert.CertificateFactory.getInstance("X.509")
          .generateCertPath(java.util.Arrays.asList(clientCert, serverCert)).getEncoded("PKCS7");
      trust = Utils.convertPKCS7ToKeyStore(new ByteArrayInputStream(pkcs7), null);
      assertEquals(2, trust.size());
      // Trusting the server certificate among others is enough for the handshake.
      assertEquals("anonymous", read(new SecureConnectionFactory(trust).createURLConnection("https://localhost:" + port + "/")));
    } finally {
      engine.stop();
    }
  }

  /** Untrusted server certificates and a host name the certificate is not for are refused, unless ignored. */
  @Test
  public void serverCertificateChecks() throws Exception {
    KeyStore otherTrust = KeyStore.getInstance("PKCS12");
    otherTrust.load(null, null);
    // Trusts only the client certificate, which did not sign the server's, so the handshake is
    // refused.
    otherTrust.setCertificateEntry("other", clientCert);
    expectFailure(new SecureConnectionFactory(otherTrust), "https://localhost:" + port + "/");
    // the certificate names localhost only
    expectFailure(new SecureConnectionFactory(trustServer), "https://127.0.0.1:" + port + "/");

    SecureConnectionFactory ignoring = new SecureConnectionFactory((KeyStore) null);
    ignoring.setIgnoreServerCertificate(true);
    assertEquals("anonymous", read(ignoring.createURLConnection("https://127.0.0.1:" + port + "/")));
  }

  /** Wildcards stand for one label only; the common name counts only without DNS alternative names. */
  @Test
  public void hostnameRules() throws Exception {
    // One key pair serves every certificate here, since only the names matter for host checks.
    KeyPair pair = newKeyPair();
    HostnameVerifier strict = DefaultHostnameVerifier.getStrictInstance();
    X509Certificate wildcard = selfSigned("CN=cn.test", pair, "*.example.org");
    assertTrue(strict.verify("a.example.org", wildcard));
    // Two labels stand where the wildcard is, so the name fails.
    assertFalse(strict.verify("a.b.example.org", wildcard));
    // No label stands for the wildcard at all.
    assertFalse(strict.verify("example.org", wildcard));
    assertFalse("CN ignored when alternative names exist", strict.verify("cn.test", wildcard));
    // Without alternative names the common name is used, and it matches regardless of case.
    assertTrue(strict.verify("CN.Test", selfSigned("CN=cn.test", pair, null)));
  }

  /** Starts the server with the keystore service, in new folders. */
  private static Server startEngine() throws Exception {
    // A new folder per call, so two engines started in one run never share configuration or key
    // stores.
    File folder = tmp.newFolder();
    File settings = new File(folder, "server.properties");
    try (Writer w = new FileWriter(settings)) {
      // Three settings: a configuration folder, the keystore service class and that service's
      // folder, all under the new folder.
      w.write("configuration.folder=" + new File(folder, "configuration").getPath() + "\n"
          + "service.keystore=com.sap.engine.services.keystore.KeystoreServiceFrame\n"
          + "property.keystore/folder=" + new File(folder, "keystore").getPath() + "\n");
    }
    Server engine = new Server(settings);
    // Started before returning, because callers look up services through JNDI right away.
    engine.start();
    return engine;
  }

  /** A proxy that refuses the CONNECT sees its connection closed. */
  @Test
  public void refusedProxyConnectionIsClosed() throws Exception {
    // A port-0 server socket plays the proxy; the CONNECT target localhost:443 is never reached.
    try (ServerSocket proxy = new ServerSocket(0)) {
      // Runs on its own thread, because getProxySocket blocks until the proxy answers and the
      // proxy side runs in this thread.
      FutureTask<Socket> connect = new FutureTask<Socket>(() -> Utils.getProxySocket("localhost", 443, null, "localhost", proxy.getLocalPort(), null, null));
      new Thread(connect).start();
      try (Socket s = proxy.accept()) {
        // 5000 ms, so a connection that is never closed fails with an exception instead of
        // hanging.
        s.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
        // Reads the CONNECT request up to the blank line that ends its headers.
        while (!in.readLine().isEmpty()) {
        }
        s.getOutputStream().write("HTTP/1.0 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        // -1 shows that the client closed its side after the 502.
        assertEquals(-1, in.read());
      }
      try {
        // get rethrows the failure of getProxySocket wrapped in an ExecutionException.
        connect.get();
        fail("refused CONNECT");
      } catch (ExecutionException expected) {
      }
    }
  }

  /**
   * Any IOException counts as a refusal, whether it comes from the handshake or from the host
   * check.
   */
  private static void expectFailure(SecureConnectionFactory f, String url) throws Exception {
    try {
      read(f.createURLConnection(url));
      fail("connection to " + url + " should have been refused");
    } catch (IOException expected) {
      // handshake refused
    }
  }

  private static String read(HttpURLConnection con) throws IOException {
    // Checked first, so an error response fails on its status code before the body is read.
    assertEquals(200, con.getResponseCode());
    return new String(Utils.loadAsBytes(con), StandardCharsets.UTF_8);
  }

  public static KeyPair newKeyPair() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(2048);
    return g.generateKeyPair();
  }

  public static X509Certificate selfSigned(String dn, KeyPair pair, String dnsName) throws Exception {
    long now = System.currentTimeMillis();
    // The serial number is the current time in ms, and the certificate is valid from 60000 ms ago
    // to 3600000 ms ahead, so it is valid as soon as it is made.
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(dn), BigInteger.valueOf(now),
        new Date(now - 60000), new Date(now + 3600000), new X500Name(dn), pair.getPublic());
    // A null dnsName leaves out the alternative name, so host checks fall back to the common name.
    if (dnsName != null) {
      b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, dnsName)));
    }
    // Issuer equals subject and the certificate is signed with its own key, which makes it
    // self-signed.
    return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
  }

  private static KeyStore keyStore(String alias, PrivateKey key, X509Certificate cert) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    // Empty key password, matching the one used by kmf.init in startServer.
    ks.setKeyEntry(alias, key, new char[0], new Certificate[] {cert});
    return ks;
  }
}
