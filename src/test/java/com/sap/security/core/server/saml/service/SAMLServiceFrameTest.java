/*
 * Starts one server for all tests in which this server is both the outbound source site and the
 * inbound partner of its own artifacts, then drives the SAML service through it. Setup creates the
 * responder user and writes a partner configuration into a temporary configuration folder before
 * the start. After the start it grants the responder role and stores the HTTP destination that the
 * inbound partner names. The artifact tests create an artifact, pass it through the receiver and
 * resolve it via that destination, while the remaining tests use the service's user-value store or
 * SAMLConfiguration objects bound to their own stores.
 */
package com.sap.security.core.server.saml.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.engine.boot.Server;
import com.sap.engine.core.configuration.impl.ConfigurationStore;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.saml.service.AssertionStoreData;
import com.sap.security.api.saml.service.SAMLService;
import com.sap.security.api.saml.service.exception.SAMLServiceCallerException;
import com.sap.security.api.saml.service.exception.SAMLServiceException;
import com.sap.security.api.saml.toolkit.assertion.Assertion;
import com.sap.security.api.saml.toolkit.assertion.AuthenticationStatement;
import com.sap.security.core.UmeStartTest;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.core.server.saml.service.configuration.SAMLConfiguration;
import com.sap.security.core.server.saml.service.configuration.SAMLPartnerInbound;
import com.sap.security.core.server.saml.service.configuration.SAMLPartnerOutbound;
import com.sap.security.core.server.saml.service.configuration.SAMLPartnerURL;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J39: the server start runs SAMLServiceFrame (tc~sec~saml~service) with a partner configuration
 * in which this server is both source and destination site. An artifact assertion is created for
 * a destination URL, received, and resolved over SOAP through the source site's ResponderServlet
 * (HTTP destination of the inbound partner, logged on as the partner's responder user); user
 * values are kept in the configuration.
 */
public class SAMLServiceFrameTest {

  /**
   * Shared by both outbound partners and the inbound partner, so artifacts the server issues carry
   * a source ID its own inbound side recognizes.
   */
  private static final String SOURCE_ID = "Hex:0102030405060708090a0b0c0d0e0f1011121314";

  /**
   * A class rule, so the configuration, keystore and settings folders exist until the class
   * finishes, after stopServer has run.
   */
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  private static Server server;

  private static SAMLService saml;

  private static String destinationSite;

  @BeforeClass
  public static void startServer() throws Exception {
    // the responder servlet is called by the partner's responder user (basic authentication)
    UmeStartTest.startShipped();
    // The lookup throws UMException when no RESPONDER account exists; only then are the user and
    // account created, so a store that already has them is left as it is.
    try {
      UMFactory.getUserAccountFactory().getUserAccountByLogonId("RESPONDER");
    } catch (UMException unknown) {
      IUserMaint user = UMFactory.getUserFactory().newUser("RESPONDER");
      // Saved and committed before the account is created, because the account refers to the
      // user's unique ID.
      user.save();
      user.commit();
      IUserAccount account = UMFactory.getUserAccountFactory().newUserAccount("RESPONDER", user.getUniqueID());
      // Must match the credentials stored in the SOURCE_RESPONDER destination below, or the SOAP
      // call to the responder servlet fails authentication.
      account.setPassword("Respond12");
      account.save();
      account.commit();
    }
    // Binding port 0 lets the system pick a free port; the socket is closed so the server can bind
    // that port as http.port.
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    String root = "http://127.0.0.1:" + port;
    destinationSite = root + "/samlssodemo_dest/destination";
    File configuration = tmp.newFolder("configuration");

    // the partner configuration, written through the service's own configuration proxies
    SAMLConfiguration config = new SAMLConfiguration();
    // Needed because every partner URL here uses plain http on the loopback address.
    config.getSettings().setPermitInsecureConnections(true);
    SAMLPartnerOutbound demo = outbound("DEST", root + "/samlssodemo_dest/*", "RESPONDER");
    // The first test expects createArtifactAssertion to redirect to this receiver URL with TARGET
    // set to the destination.
    demo.setArtifactReceiverURL(root + "/saml/receiver");
    // Has no artifact receiver URL; the second test uses it only through artifactQuery.
    SAMLPartnerOutbound restricted = outbound("RESTRICTED", root + "/restricted/*", "RESPONDER");
    config.setPartnersOutbound(new SAMLPartnerOutbound[] {demo, restricted});
    SAMLPartnerInbound source = new SAMLPartnerInbound();
    source.setKey("SOURCE");
    source.setActive(true);
    source.setSourceID(SOURCE_ID);
    // Names the HTTP destination created after the start; artifacts from partner SOURCE are
    // resolved through it.
    source.setDestinationName("SOURCE_RESPONDER");
    config.setPartnersInbound(new SAMLPartnerInbound[] {source});
    // Written before server.start so the service finds this configuration under
    // configuration.folder when it starts.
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
        + "webapp./samlssodemo_source=" + new File("026_source/src/main/webapp").getAbsolutePath() + "\n");
    w.close();
    // Only the services listed in the settings are started; webapp./samlssodemo_source deploys the
    // source application whose responder path the destination points to.
    server = new Server(settings);
    server.start();
    // the responder is for the role SAMLSSODEMO_RESPONDER of the source site's policy configuration
    ((SecurityContext) new InitialContext().lookup("security")).getPolicyConfigurationContext("026_source*samlssodemo_source")
        .getAuthorizationContext().getSecurityRoleContext().getSecurityRole("SAMLSSODEMO_RESPONDER").addUser("RESPONDER");

    // Stored through the destination service so the SAML service can reach the responder of
    // partner SOURCE by destination name.
    DestinationService destinations = (DestinationService) new InitialContext().lookup(DestinationService.JNDI_KEY);
    HTTPDestination responder = (HTTPDestination) destinations.createDestination("HTTP");
    responder.setName("SOURCE_RESPONDER");
    responder.setUrl(root + "/samlssodemo_source/responder");
    responder.setUsernamePassword("RESPONDER", "Respond12");
    destinations.storeDestination("HTTP", responder);

    // Same name as the service.tc~sec~saml~service key in the settings.
    saml = (SAMLService) new InitialContext().lookup("tc~sec~saml~service");
  }

  /**
   * Builds a partner with a single URL pattern under key 1; the issuer name is what the first test
   * finds in the resolved assertion, and responderUser is the caller artifactQuery accepts for
   * that partner.
   */
  private static SAMLPartnerOutbound outbound(String key, String pattern, String responderUser) {
    SAMLPartnerURL url = new SAMLPartnerURL();
    url.setKey("1");
    url.setURL(pattern);
    SAMLPartnerOutbound partner = new SAMLPartnerOutbound();
    partner.setKey(key);
    partner.setURLs(new SAMLPartnerURL[] {url});
    partner.setSourceID(SOURCE_ID);
    partner.setIssuerName("source.example.com");
    partner.setResponderUser(responderUser);
    return partner;
  }

  @AfterClass
  public static void stopServer() {
    if (server != null) {
      server.stop();
    }
  }

  /**
   * The name identifier and authentication method are what the tests read back from the resolved
   * statement; the instant is the current time.
   */
  private static AssertionStoreData ssoData(String user) {
    AssertionStoreData data = new AssertionStoreData();
    data.setNameIdentifier(user);
    data.setAuthenticationInstant(new Date());
    data.setAuthenticationMethod("urn:oasis:names:tc:SAML:1.0:am:password");
    return data;
  }

  private static String artifactOf(String url) throws Exception {
    // Takes everything after the first SAMLart= to the end of the URL, so it expects the artifact
    // as the last parameter, and URL-decodes it because Base64 characters such as + and / arrive
    // escaped.
    return URLDecoder.decode(url.substring(url.indexOf("SAMLart=") + "SAMLart=".length()), "UTF-8");
  }

  @Test
  public void artifactAssertionIsCreatedAndResolvedOnceOverSoap() throws Exception {
    String url = saml.createArtifactAssertion(destinationSite, ssoData("SAML_DEST"));
    assertTrue(url, url.startsWith(destinationSite.substring(0, destinationSite.indexOf("/samlssodemo_dest")) + "/saml/receiver?TARGET="));
    String artifact = artifactOf(url);

    // Mimics a servlet request parameter map, one array of values per name.
    Map<String, String[]> parameters = new HashMap<String, String[]>();
    parameters.put("TARGET", new String[] {destinationSite});
    parameters.put("SAMLart", new String[] {artifact});
    // The receiver hands back the TARGET URL with the artifact appended as SAMLart, the redirect a
    // browser would follow to the destination.
    String target = saml.artifactReceiver(parameters, false);
    assertTrue(target, target.startsWith(destinationSite + "?") && target.contains("SAMLart="));

    // Goes over SOAP through the SOURCE_RESPONDER destination as user RESPONDER; partnerKey names
    // the inbound partner whose source ID the artifact matched.
    SAMLService.ResolveArtifactsReturn resolved = saml.resolveArtifacts(new String[] {artifact}, false);
    assertEquals("SOURCE", resolved.partnerKey);
    assertEquals(1, resolved.assertions.length);
    Assertion assertion = resolved.assertions[0];
    assertEquals("source.example.com", assertion.getIssuer());
    AuthenticationStatement statement = (AuthenticationStatement) assertion.getAuthenticationStatementIterator().next();
    assertEquals("SAML_DEST", statement.getSubject().getNameIdentifier().getValue());
    assertEquals("urn:oasis:names:tc:SAML:1.0:am:password", statement.getAuthenticationMethod().toString());

    // The first resolution consumed the artifact, so resolving it again must throw.
    try {
      saml.resolveArtifacts(new String[] {artifact}, false);
      fail("an artifact is resolved once only");
    } catch (SAMLServiceException expected) {
    }
  }

  @Test
  public void artifactIsGivenToItsResponderUserOnlyAndUnknownUrlsStayUnchanged() throws Exception {
    String other = "http://elsewhere.example.com/app";
    // A URL that no outbound partner pattern matches comes back unchanged, with no artifact.
    assertEquals(other, saml.createArtifactAssertion(other, ssoData("SAML_DEST")));

    String restricted = destinationSite.replace("/samlssodemo_dest/destination", "/restricted/page");
    try {
      // The third argument is the caller; RESTRICTED was configured with RESPONDER as its
      // responder user.
      saml.artifactQuery(artifactOf(saml.createArtifactAssertion(restricted, ssoData("SAML_DEST"))), false, "INTRUDER");
      fail("a caller other than the partner's responder user must not get the assertion");
    } catch (SAMLServiceCallerException expected) {
    }
    // A fresh artifact, so the check does not depend on whether the refused query consumed the
    // first one.
    Assertion assertion = saml.artifactQuery(artifactOf(saml.createArtifactAssertion(restricted, ssoData("SAML_DEST"))), false, "RESPONDER");
    assertEquals("SAML_DEST", ((AuthenticationStatement) assertion.getAuthenticationStatementIterator().next())
        .getSubject().getNameIdentifier().getValue());
  }

  @Test
  public void userValuesAreKeptPerUser() {
    saml.storeUserValue("Form", "alice", "DestinationURL", "http://a");
    saml.storeUserValue("Form", null, "DestinationURL", "http://anonymous");
    saml.storeUserValue("Form", "alice", "DestinationURL", "http://b");
    assertEquals("http://b", saml.readUserValue("Form", "alice", "DestinationURL"));
    // A null user when storing and an empty user when reading reach the same value.
    assertEquals("http://anonymous", saml.readUserValue("Form", "", "DestinationURL"));
    // A user with nothing stored gets null, not another user's value.
    assertNull(saml.readUserValue("Form", "bob", "DestinationURL"));
  }

  @Test
  public void partnerAddedToStoredConfigurationIsStored() throws Exception {
    // A separate store in a new folder, so the running server's configuration is not touched.
    ConfigurationHandler handler = new ConfigurationStore(tmp.newFolder()).getConfigurationHandler();
    SAMLConfiguration config = new SAMLConfiguration();
    config.setPartnersOutbound(new SAMLPartnerOutbound[] {outbound("A", "http://a.example.com/*", "RESPONDER")});
    config.bind(handler, "saml/Configuration", false);
    // A new object holding A and B, bound to the same path, must write B into the store that
    // already holds A.
    config = new SAMLConfiguration();
    config.setPartnersOutbound(new SAMLPartnerOutbound[] {outbound("A", "http://a.example.com/*", "RESPONDER"),
        outbound("B", "http://b.example.com/*", "RESPONDER")});
    config.bind(handler, "saml/Configuration", false);
    // Reading through a fresh object shows what the store holds: both partners.
    SAMLConfiguration read = new SAMLConfiguration();
    read.bind(handler, "saml/Configuration", false);
    assertEquals(2, read.getPartnersOutbound().length);
  }

  @Test
  public void checkAcceptsInboundPartnerWithoutDestinationNameAndReportsMissingSourceID() {
    SAMLConfiguration config = new SAMLConfiguration();
    SAMLPartnerInbound partner = new SAMLPartnerInbound();
    partner.setKey("NODEST");
    partner.setSourceID(SOURCE_ID);
    config.setPartnersInbound(new SAMLPartnerInbound[] {partner});
    // A missing destination name yields no check messages at all.
    assertTrue(config.check().isEmpty());
    // The partner is changed after being set, and check sees the change, so the configuration
    // keeps the partner object itself.
    partner.setSourceID(null);
    assertTrue(config.check().hasError());
  }

  @Test
  public void lookupsSeePartnersSetAfterACachedMiss() throws Exception {
    SAMLConfiguration config = new SAMLConfiguration();
    // This miss happens before any partners are set; the later lookup must not return a remembered
    // miss.
    assertNull(config.findPartnerForKey("DEST"));
    SAMLPartnerOutbound dest = outbound("DEST", "http://dest.example.com/*", "RESPONDER");
    config.setPartnersOutbound(new SAMLPartnerOutbound[] {dest});
    // The lookup returns the very object that was set, not a copy.
    assertSame(dest, config.findPartnerForKey("DEST"));
  }
}
