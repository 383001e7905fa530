package com.sap.security.core.server.saml.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.Server;
import com.sap.engine.core.configuration.impl.ConfigurationStore;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.UmeStartTest;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.core.server.saml.service.SAMLServiceFrame;
import com.sap.security.core.server.saml.service.configuration.SAMLConfiguration;
import com.sap.security.core.server.saml.service.configuration.SAMLPartnerInbound;
import com.sap.security.core.server.saml.service.configuration.SAMLPartnerOutbound;
import com.sap.security.core.server.saml.service.configuration.SAMLPartnerURL;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J40: browser/artifact SSO across the demo servlets in the server start. The source site user
 * asks SourceSiteServlet for the destination site; it redirects to ArtifactReceiverServlet, which
 * redirects to DestinationSiteServlet with the artifact; the destination's login stack
 * (samlssodemo_dest in the shipped jaas.config) resolves the artifact through ResponderServlet over
 * SOAP as the partner's responder user (SAMLLoginModule) and maps SAML_DEST to DESTUSER
 * (SAMLMappingModule).
 */
public class SAMLBrowserSSOTest {

  private static final String SOURCE_ID = "Hex:0102030405060708090a0b0c0d0e0f1011121314";

  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  private static Server server;

  private static String root;

  @BeforeClass
  public static void startServer() throws Exception {
    UmeStartTest.startShipped();
    user("SOURCEUSER", "Source12");
    user("RESPONDER", "Respond12");

    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    root = "http://127.0.0.1:" + port;
    File configuration = tmp.newFolder("configuration");

    SAMLConfiguration config = new SAMLConfiguration();
    config.getSettings().setPermitInsecureConnections(true);
    SAMLPartnerURL url = new SAMLPartnerURL();
    url.setKey("1");
    url.setURL(root + "/samlssodemo_dest/*");
    SAMLPartnerOutbound dest = new SAMLPartnerOutbound();
    dest.setKey("DEST");
    dest.setURLs(new SAMLPartnerURL[] {url});
    dest.setSourceID(SOURCE_ID);
    dest.setIssuerName("source.example.com");
    dest.setArtifactReceiverURL(root + "/saml/receiver");
    dest.setResponderUser("RESPONDER");
    config.setPartnersOutbound(new SAMLPartnerOutbound[] {dest});
    SAMLPartnerInbound source = new SAMLPartnerInbound();
    source.setKey("SOURCE");
    source.setSourceID(SOURCE_ID);
    source.setDestinationName("SOURCE_RESPONDER");
    config.setPartnersInbound(new SAMLPartnerInbound[] {source});
    config.bind(new ConfigurationStore(configuration).getConfigurationHandler(), "saml/Configuration", false);

    File settings = tmp.newFile("server.properties");
    Writer w = new FileWriter(settings);
    w.write("configuration.folder=" + configuration.getPath() + "\n"
        + "jaas.config=" + new File("stubs/src/main/server/jaas.config").getAbsolutePath() + "\n"
        + "http.host=127.0.0.1\nhttp.port=" + port + "\n"
        + "service.keystore=com.sap.engine.services.keystore.KeystoreServiceFrame\n"
        + "property.keystore/folder=" + tmp.newFolder("keystore").getPath() + "\n"
        + "service.security=com.sap.engine.services.security.SecurityServerFrame\n"
        + "service.tc~sec~securestorage~service=com.sap.security.core.server.securestorage.SecureStorageServiceFrame\n"
        + "service.tc~sec~destinations~service=com.sap.security.core.server.destinations.service.DestinationServiceFrame\n"
        + "service.tc~sec~saml~service=" + SAMLServiceFrame.class.getName() + "\n"
        + "webapp./saml=" + new File("024_sso/src/main/webapp").getAbsolutePath() + "\n"
        + "webapp./samlssodemo_source=" + new File("026_source/src/main/webapp").getAbsolutePath() + "\n"
        + "webapp./samlssodemo_dest=" + new File("025_dest/src/main/webapp").getAbsolutePath() + "\n");
    w.close();
    server = new Server(settings);
    server.start();

    DestinationService destinations = (DestinationService) new InitialContext().lookup(DestinationService.JNDI_KEY);
    HTTPDestination responder = (HTTPDestination) destinations.createDestination("HTTP");
    responder.setName("SOURCE_RESPONDER");
    responder.setUrl(root + "/samlssodemo_source/responder");
    responder.setUsernamePassword("RESPONDER", "Respond12");
    destinations.storeDestination("HTTP", responder);
  }

  private static void user(String name, String password) throws Exception {
    try {
      UMFactory.getUserAccountFactory().getUserAccountByLogonId(name);
      return;
    } catch (UMException unknown) {
    }
    IUserMaint user = UMFactory.getUserFactory().newUser(name);
    user.save();
    user.commit();
    IUserAccount account = UMFactory.getUserAccountFactory().newUserAccount(name, user.getUniqueID());
    account.setPassword(password);
    account.setPasswordChangeRequired(false);
    account.save();
    account.commit();
  }

  @AfterClass
  public static void stopServer() {
    if (server != null) {
      server.stop();
    }
  }

  private static HttpURLConnection get(String url, String basic) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setInstanceFollowRedirects(false);
    if (basic != null) {
      connection.setRequestProperty("Authorization",
          "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)));
    }
    return connection;
  }

  private static String body(HttpURLConnection connection) throws Exception {
    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
    return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
  }

  @Test
  public void sourceSiteUserReachesDestinationSiteByArtifact() throws Exception {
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
    assertTrue(page, page.contains("<tr><td>Assertion issuer</td><td>source.example.com</td></tr>"));

    // without an artifact the destination site asks for a password
    assertEquals(401, get(destinationSite, null).getResponseCode());
  }
}
