package com.sap.security.core.server.saml.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.Server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J39/J40: the SAML SSO demo as the server start ships it. The shell command SAML_SSO_DEMO
 * (SAMLServiceImpl.createSAMLSSOConfiguration) makes the demo users, both partners, the responder
 * destination, the destination site's login modules and the roles of the web apps' policy
 * configurations. The source site user asks SourceSiteServlet for the destination site; it
 * redirects to ArtifactReceiverServlet, which redirects to DestinationSiteServlet with the
 * artifact; the destination's login stack resolves the artifact through ResponderServlet over
 * SOAP as the partner's responder user (SAMLLoginModule) and maps SAML_DEST to DESTUSER
 * (SAMLMappingModule). Each site shows its page only to users with its role.
 */
public class SAMLBrowserSSOTest {

  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  private static Server server;

  private static String root;

  private static String setup;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 yields a free port; the socket is closed before the server binds it.
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    root = "http://127.0.0.1:" + port;

    // the shipped settings with this test's port and folders
    Map<String, String> own = new HashMap<String, String>();
    own.put("configuration.folder", tmp.newFolder("configuration").getPath());
    own.put("ume.folder", new File(tmp.getRoot(), "ume").getPath());
    own.put("global.dir", tmp.newFolder("global").getPath());
    own.put("http.port", String.valueOf(port));
    own.put("property.keystore/folder", tmp.newFolder("keystore").getPath());
    StringBuilder settings = new StringBuilder();
    for (String line : Files.readAllLines(new File(Server.DEFAULT_SETTINGS).toPath(), StandardCharsets.ISO_8859_1)) {
      // Lines without '=' (comments, blank lines) match no key below and are copied unchanged.
      String key = line.indexOf('=') < 0 ? "" : line.substring(0, line.indexOf('='));
      if (key.startsWith("datasource.")) {
        // Data source files are moved from ./target/server/ into this test's folder, so runs do
        // not share database files.
        line = line.replace("./target/server/", tmp.getRoot().getPath() + "/");
      }
      // Only keys already present in the shipped settings are replaced. A key of own missing from
      // that file is not added.
      settings.append(own.containsKey(key) ? key + "=" + own.get(key) : line).append('\n');
    }
    File file = tmp.newFile("server.properties");
    // Written in ISO-8859-1, the charset it was read in, so every byte comes back unchanged.
    Files.write(file.toPath(), settings.toString().getBytes(StandardCharsets.ISO_8859_1));
    server = new Server(file);
    server.start();

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The command output is kept and checked in sourceSiteUserReachesDestinationSiteByArtifact, so
    // a failed setup shows its text in that test's message.
    server.execute("SAML_SSO_DEMO sourceSitePassword=Source12 sourceResponderPassword=Respond12 destSitePassword=Dest1234", out);
    setup = out.toString("UTF-8");
  }

  @AfterClass
  public static void stopServer() {
    if (server != null) {
      server.stop();
    }
  }

  private static HttpURLConnection get(String url, String basic) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so each hop's status and Location header can be checked.
    connection.setInstanceFollowRedirects(false);
    if (basic != null) {
      connection.setRequestProperty("Authorization",
          "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)));
    }
    return connection;
  }

  private static String body(HttpURLConnection connection) throws Exception {
    // Responses of 400 and above have their body on the error stream. A missing stream reads as an
    // empty body.
    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
    return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
  }

  private static String artifactUrl(String nameIdentifier) throws Exception {
    String source = root + "/samlssodemo_source/source?go=1&NameIdentifier=" + nameIdentifier
        + "&AuthenticationMethod=Password&DestinationURL=" + URLEncoder.encode(root + "/samlssodemo_dest/destination", "UTF-8");
    // Two hops: the source site redirects to the receiver, and the receiver to the destination URL
    // with SAMLart. The final URL is returned without being requested.
    return get(get(source, "SOURCEUSER:Source12").getHeaderField("Location"), null).getHeaderField("Location");
  }

  /** A new artifact in the session of a failed one logs on with the new artifact's name. */
  @Test
  public void newArtifactInSameSession() throws Exception {
    // NOBODY is refused with 401, but the response still sets a session cookie.
    HttpURLConnection refused = get(artifactUrl("NOBODY"), null);
    assertEquals(401, refused.getResponseCode());
    String cookie = refused.getHeaderField("Set-Cookie");
    HttpURLConnection site = get(artifactUrl("SAML_DEST"), null);
    // Only the "name=value" part before the first ';' is sent, since Path and other attributes are
    // not request syntax. The header must be set before body() sends the request.
    site.setRequestProperty("Cookie", cookie.substring(0, cookie.indexOf(';')));
    assertTrue(cookie, body(site).contains("<b>User name:</b> DESTUSER"));
  }

  @Test
  public void sourceSiteUserReachesDestinationSiteByArtifact() throws Exception {
    assertTrue(setup, setup.contains("SAML SSO demo configured.") && !setup.contains("ERROR"));
    String destinationSite = root + "/samlssodemo_dest/destination";
    HttpURLConnection source = get(root + "/samlssodemo_source/source?go=1&NameIdentifier=SAML_DEST"
        + "&AuthenticationMethod=Password&DestinationURL=" + URLEncoder.encode(destinationSite, "UTF-8"),
        "SOURCEUSER:Source12");
    assertEquals(body(source), 302, source.getResponseCode());
    String receiver = source.getHeaderField("Location");
    assertTrue(receiver, receiver.startsWith(root + "/saml/receiver") && receiver.contains("?TARGET="));

    HttpURLConnection received = get(receiver, null);
    assertEquals(body(received), 302, received.getResponseCode());
    String destination = received.getHeaderField("Location");
    assertTrue(destination, destination.startsWith(destinationSite + "?") && destination.contains("SAMLart="));

    HttpURLConnection site = get(destination, null);
    String page = body(site);
    assertEquals(page, 200, site.getResponseCode());
    assertTrue(page, page.contains("<b>User name:</b> DESTUSER"));
    assertTrue(page, page.contains("<tr><td>User name from external system</td><td>SAML_DEST</td></tr>"));
    assertTrue(page, page.contains("<tr><td>Partner Key</td><td>SOURCE</td></tr>"));
    assertTrue(page, page.contains("<tr><td>Assertion issuer</td><td>127.0.0.1</td></tr>"));

    // without an artifact the destination site asks for a password
    assertEquals(401, get(destinationSite, null).getResponseCode());
  }

  /** A logged-on user without the web app's role gets 403, one with it the page. */
  @Test
  public void sitesAreForTheirRolesOnly() throws Exception {
    String source = root + "/samlssodemo_source/source";
    String destination = root + "/samlssodemo_dest/destination";
    assertEquals(200, get(source, "SOURCEUSER:Source12").getResponseCode());
    // Logged on but lacking the web app's role gives 403, not 401.
    assertEquals(403, get(source, "DESTUSER:Dest1234").getResponseCode());
    assertEquals(403, get(source, "RESPONDER:Respond12").getResponseCode());
    assertEquals(200, get(destination, "DESTUSER:Dest1234").getResponseCode());
    assertEquals(403, get(destination, "SOURCEUSER:Source12").getResponseCode());
  }
}
