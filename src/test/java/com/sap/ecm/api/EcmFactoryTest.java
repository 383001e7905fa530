/*
 * Runs one document service for the class and publishes its AtomPub URL in the ecm.server.url
 * system property for the factory calls. The tests cover the repository life cycle, the refusals,
 * and the proxy servlet both in a bare Jetty server and in the full server with BASIC logon. The
 * service is shared, so every test deletes the repositories it created; the refusal test expects a
 * third repository to be refused while its own two exist.
 */
package com.sap.ecm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sap.security.core.logon.LogonTest;

import standin.documentservice.DocumentService;

/**
 * J6: repositories created, used over CMIS and deleted at the document service stand-in; an
 * application's proxy servlet forwards to its repository, after a logon when it requires one.
 */
public class EcmFactoryTest {

  private static DocumentService service;

  @BeforeClass
  public static void start() throws Exception {
    service = new DocumentService(0, 2);
    service.start();
    System.setProperty("ecm.server.url", service.getAtomUrl());
  }

  @AfterClass
  public static void stop() throws Exception {
    service.stop();
    // Cleared so later test classes in the same JVM do not reach the stopped service.
    System.clearProperty("ecm.server.url");
  }

  private static RepositoryOptions options(String name, String key) {
    RepositoryOptions options = new RepositoryOptions();
    options.setUniqueName(name);
    options.setRepositoryKey(key);
    return options;
  }

  @Test
  public void createsConnectsAndDeletesRepository() throws Exception {
    // The plus, percent, space and non-ASCII letter all change under URL encoding; sent raw, for
    // example, a+b would decode as a b and the key would not match.
    String key = "Gr\u00fcn a+b 50%off"; // sent encoded by every call
    String id = EcmFactory.createRepository(options("team-room", key));
    Session session = EcmFactory.connect("team-room", key);
    assertEquals(id, session.getRepositoryInfo().getId());
    Map<String, Object> props = new HashMap<String, Object>();
    props.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
    props.put(PropertyIds.NAME, "minutes");
    // This folder makes the repository non-empty, which is why deleteRepository fails below and
    // forceDeleteRepository is needed.
    session.getRootFolder().createFolder(props);

    try {
      // A second repository with the same name is refused even with another key.
      EcmFactory.createRepository(options("team-room", "other"));
      fail();
    } catch (RepositoryAlreadyExistsException expected) {
    }
    try {
      EcmFactory.deleteRepository("team-room", key);
      fail();
    } catch (RepositoryNotEmptyException expected) {
    }
    EcmFactory.forceDeleteRepository("team-room", key);
    try {
      EcmFactory.connect("team-room", key);
      fail();
    } catch (CmisObjectNotFoundException expected) {
    }
  }

  @Test
  public void refusesWrongKeyQuotaAndPrivateRepositories() throws Exception {
    EcmFactory.createRepository(options("a", "key-a"));
    EcmFactory.createRepository(options("b", "key-b"));
    try {
      // The right name with the other repository's key is refused with permission denied, not with
      // not-found.
      EcmFactory.connect("a", "key-b");
      fail();
    } catch (CmisPermissionDeniedException expected) {
    }
    try {
      // A third repository while a and b exist exceeds the quota.
      EcmFactory.createRepository(options("c", "key-c"));
      fail();
    } catch (RepositoryQuotaExceededException expected) {
    }
    RepositoryOptions priv = options("d", "key-d");
    // Private visibility is refused with a ServiceException, so no repository d is left behind.
    priv.setVisibility(RepositoryOptions.Visibility.PRIVATE);
    try {
      EcmFactory.createRepository(priv);
      fail();
    } catch (ServiceException expected) {
    }
    // Deleting both frees the quota for the proxy tests.
    EcmFactory.deleteRepository("a", "key-a");
    EcmFactory.deleteRepository("b", "key-b");
  }

  /** The README's example subclass. */
  public static class MyCmisProxy extends AbstractCmisProxyServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected String getRepositoryUniqueName() {
      return "proxied";
    }

    @Override
    protected String getRepositoryKey() {
      return "proxy-key";
    }

    /**
     * With false the proxy forwards anonymous requests, as the next test expects.
     */
    @Override
    protected boolean requireAuthentication() {
      return false;
    }
  }

  @Test
  public void proxyServletForwardsToRepository() throws Exception {
    String id = EcmFactory.createRepository(options("proxied", "proxy-key"));
    // Port 0 on the loopback address lets the system pick a free port, which is read back from the
    // connector below.
    Server app = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
    ctx.setContextPath("/app");
    ctx.addServlet(MyCmisProxy.class, "/cmis/*");
    app.setHandler(ctx);
    app.start();
    try {
      int port = ((org.eclipse.jetty.server.ServerConnector) app.getConnectors()[0]).getLocalPort();
      HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/app/cmis/json").openConnection();
      assertEquals(200, conn.getResponseCode());
      // The JSON writer may escape slashes as \/; undoing that lets the plain URL substrings
      // match.
      String body = read(conn.getInputStream()).replace("\\/", "/");
      assertTrue(body, body.contains("\"repositoryId\":\"" + id + "\""));
      // links in the answer point back at the proxy
      assertTrue(body, body.contains("http://127.0.0.1:" + port + "/app/cmis/json/" + id));
    } finally {
      app.stop();
      // Runs in finally, so the repository is deleted even when an assertion fails, keeping the
      // quota free.
      EcmFactory.deleteRepository("proxied", "proxy-key");
    }
  }

  /** The README's example subclass with authentication (JAAS stack "BASIC"). */
  public static class SecuredCmisProxy extends MyCmisProxy {
    private static final long serialVersionUID = 1L;

    @Override
    protected boolean requireAuthentication() {
      // Only this flag differs from MyCmisProxy, so both proxy tests use the same repository name
      // and key.
      return true;
    }
  }

  /**
   * In the server start an anonymous request to a proxy that requires authentication is
   * challenged (BASIC 401); the user's good BASIC logon passes to the repository.
   */
  @Test
  public void proxyServletRequiresLogon() throws Exception {
    String id = EcmFactory.createRepository(options("proxied", "proxy-key"));
    // A temporary folder holds the server's configuration and user store, keeping them out of the
    // project.
    File folder = Files.createTempDirectory("ecmproxy").toFile();
    int port;
    // Opening and closing a socket on port 0 finds a free port, which then goes into the settings
    // for the server to bind.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    File settings = new File(folder, "server.properties");
    // Written as ISO-8859-1, the encoding java.util.Properties assumes for byte streams;
    // webapp./app serves the test web application under /app.
    Files.write(settings.toPath(), ("configuration.folder=" + new File(folder, "configuration") + "\n"
        + "ume.folder=" + new File(folder, "ume") + "\njaas.config=stubs/src/main/server/jaas.config\n"
        + "http.port=" + port + "\nservice.security=com.sap.engine.services.security.SecurityServerFrame\n"
        + "webapp./app=src/test/resources/ecm\n").getBytes(StandardCharsets.ISO_8859_1));
    com.sap.engine.boot.Server server = new com.sap.engine.boot.Server(settings);
    server.start();
    try {
      LogonTest.createUser("cmis1", "Secret12");
      URL url = new URL("http://127.0.0.1:" + port + "/app/cmis/json");
      HttpURLConnection anonymous = (HttpURLConnection) url.openConnection();
      // Without credentials the answer is 401 with a BASIC challenge.
      assertEquals(401, anonymous.getResponseCode());
      assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic "));
      HttpURLConnection wrong = (HttpURLConnection) url.openConnection();
      wrong.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("cmis1:Wrong123".getBytes(StandardCharsets.UTF_8)));
      // A wrong password is refused the same way, so the 200 below comes from the logon rather
      // than from the header alone.
      assertEquals(401, wrong.getResponseCode());
      HttpURLConnection good = (HttpURLConnection) url.openConnection();
      good.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("cmis1:Secret12".getBytes(StandardCharsets.UTF_8)));
      assertEquals(200, good.getResponseCode());
      assertTrue(read(good.getInputStream()).contains("\"repositoryId\":\"" + id + "\""));
    } finally {
      server.stop();
      EcmFactory.deleteRepository("proxied", "proxy-key");
    }
  }

  /**
   * Reads the stream to its end in 4 KB chunks and decodes the bytes as UTF-8.
   */
  private static String read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
