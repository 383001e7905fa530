package com.sap.ecm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

import standin.documentservice.DocumentService;

/** J6: repositories created, used over CMIS and deleted at the document service stand-in. */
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
    String key = "Gr\u00fcn a+b 50%off"; // sent encoded by every call
    String id = EcmFactory.createRepository(options("team-room", key));
    Session session = EcmFactory.connect("team-room", key);
    assertEquals(id, session.getRepositoryInfo().getId());
    Map<String, Object> props = new HashMap<String, Object>();
    props.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
    props.put(PropertyIds.NAME, "minutes");
    session.getRootFolder().createFolder(props);

    try {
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
      EcmFactory.connect("a", "key-b");
      fail();
    } catch (CmisPermissionDeniedException expected) {
    }
    try {
      EcmFactory.createRepository(options("c", "key-c"));
      fail();
    } catch (RepositoryQuotaExceededException expected) {
    }
    RepositoryOptions priv = options("d", "key-d");
    priv.setVisibility(RepositoryOptions.Visibility.PRIVATE);
    try {
      EcmFactory.createRepository(priv);
      fail();
    } catch (ServiceException expected) {
    }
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

    @Override
    protected boolean requireAuthentication() {
      return false;
    }
  }

  @Test
  public void proxyServletForwardsToRepository() throws Exception {
    String id = EcmFactory.createRepository(options("proxied", "proxy-key"));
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
      String body = read(conn.getInputStream()).replace("\\/", "/");
      assertTrue(body, body.contains("\"repositoryId\":\"" + id + "\""));
      // links in the answer point back at the proxy
      assertTrue(body, body.contains("http://127.0.0.1:" + port + "/app/cmis/json/" + id));
    } finally {
      app.stop();
      EcmFactory.deleteRepository("proxied", "proxy-key");
    }
  }

  private static String read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
