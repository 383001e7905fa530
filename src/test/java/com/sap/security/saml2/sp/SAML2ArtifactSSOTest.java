package com.sap.security.saml2.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.Server;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMFactory;
import com.sap.security.core.UmeStartTest;
import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.saml2.cfg.SAML2CfgSetterFactory;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2IdPSelectionMode;
import com.sap.security.saml2.cfg.enums.SAML2OperationalMode;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.write.SAML2BackChannelSecurityPolicySetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalProvider;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedSP;
import com.sap.security.saml2.cfg.util.DestinationUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J50 with the HTTP-Artifact binding: the IdP (/saml2/idp, configuration "j50art") answers the SP
 * (default configuration "j50artsp") with an artifact, which the SP's login module resolves with an
 * ArtifactResolve over SOAP to the IdP's artifact resolution endpoint /saml2/ars/j50art (the
 * destination made from the IdP's metadata), as its trusted partner: the IdP's back channel takes
 * HTTP basic authentication of the user named like the SP.
 */
public class SAML2ArtifactSSOTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final SAML2Browser browser = new SAML2Browser();

  @Test
  public void artifactResolvedOverSoapByTheTrustedPartnerOnly() throws Exception {
    SAML2TestServer.globalDir();
    UmeStartTest.startShipped("ume.testum=true");
    SAML2TestServer.user("j50user");
    // the SP's user at the IdP's back channel
    SAML2TestServer.user("j50artsp");

    // The key must exist before the server starts, because trustByLogonId below uses it.
    KeyStore.PrivateKeyEntry key = SAML2TestServer.signingKey("CN=j50.art", "j50art");

    int port = SAML2TestServer.freePort();
    String base = "http://127.0.0.1:" + port;
    Server server = SAML2TestServer.start(folder.getRoot(), port, SAML2TestServer.ssoSettings("idpart")
        + "webapp./saml2/ars=038_lib/src/main/webapp\n");
    SAML2GlobalConfig global = SAML2TestServer.global();

    SAML2Config idp = global.createNewSAML2Configuration("j50art");
    local(idp, "j50art");
    SAML2ModifiableLocalIdP localIdP = idp.getLocalProvidersConfiguration().getLocalIdP().getModifiableLocalIdP();
    // The IdP offers single sign-on over HTTP-POST only.
    localIdP.setSingleSignOnSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    SAML2TestServer.passwordLogon(localIdP);
    // the IdP's back channel takes its trusted partners with HTTP basic authentication
    SAML2BackChannelSecurityPolicySetter backChannel = SAML2CfgSetterFactory.getInstance()
        .createSAML2BackChannelSecurityPolicy();
    // Both flags are set before the policy is stored in the provider further down. Without
    // authentication the 401 checks below would not hold.
    backChannel.setAuthenticationEnabled(true);
    backChannel.setHTTPBasicAuthenticationAccepted(true);
    localIdP.writeProvider();
    SAML2ModifiableLocalProvider idpProvider = idp.getLocalProvidersConfiguration().getLocalProvider()
        .getModifiableLocalProvider();
    idpProvider.setBackChannelSecurityPolicy(backChannel);
    idpProvider.writeProvider();
    SAML2TestServer.enable(idp, SAML2OperationalMode.IDENTITY_PROVIDER);

    SAML2Config sp = global.getDefaultSAML2Configuration();
    local(sp, "j50artsp");
    SAML2ModifiableLocalSP localSP = sp.getLocalProvidersConfiguration().getLocalSP().getModifiableLocalSP();
    // the IdP answers with an artifact
    localSP.setAssertionConsumerSupportedBindings(Collections.singleton(SAML2Binding.HTTP_ARTIFACT_BINDING));
    localSP.setIdPSelectionMode(SAML2IdPSelectionMode.MANUAL);
    localSP.writeProvider();
    SAML2TestServer.enable(sp, SAML2OperationalMode.SERVICE_PROVIDER);

    try {
      SAML2TestServer.trustByLogonId(idp, "j50art", sp, "j50artsp", port, key);
      // the IdP's artifact resolution endpoint from its metadata, with the SP's user at it
      String ars = sp.getTrustedIdPsConfiguration().getTrustedIdP("j50art").getArtifactResolutionEndpoint(0)
          .getDestinationName();
      HTTPDestination destination = DestinationUtil.getDestination(ars);
      // The destination taken from the metadata uses localhost, while the browser calls 127.0.0.1.
      assertEquals("http://localhost:" + port + "/saml2/ars/j50art", destination.getUrl());
      // This password is the one the soap helper sends for every user.
      destination.setUsernamePassword("j50artsp", "Secret12");
      DestinationUtil.updateDestination(destination);

      HttpResponse<String> page = browser.pickIdP(browser.follow(browser.get(base + "/saml2/sp/app")), "j50art");
      // The first answer is a 401, because the IdP asks the user for a password logon.
      assertEquals(page.uri() + ": " + page.body(), 401, page.statusCode());
      page = browser.logOn(page, "j50user", "Secret12");
      // the IdP sends the browser to the SP with an artifact only
      String artifact = artifactIn(page);
      page = browser.follow(page);
      assertEquals(page.uri() + ": " + page.body(), 200, page.statusCode());
      assertEquals("/saml2/sp/app", page.uri().getPath());
      assertTrue(page.body(), page.body().contains("<b>Unique Name</B> j50user<br>"));

      // the IdP hands out a message once, and only to its trusted partner: an ArtifactResolve of the
      // SP with another user's (valid) credentials is refused, the partner's own gets no message twice
      String resolve = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
          + "<samlp:ArtifactResolve xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" "
          + "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_j50art\" Version=\"2.0\" "
          + "IssueInstant=\"2026-01-01T00:00:00Z\"><saml:Issuer>j50artsp</saml:Issuer><samlp:Artifact>" + artifact
          + "</samlp:Artifact></samlp:ArtifactResolve></soap:Body></soap:Envelope>";
      // j50user has valid credentials but is not the partner, and no credentials at all also get
      // 401.
      assertEquals(401, soap(base + "/saml2/ars/j50art", resolve, "j50user").statusCode());
      assertEquals(401, soap(base + "/saml2/ars/j50art", resolve, null).statusCode());
      // unsigned, while the SP's artifact resolution messages are to be signed
      HttpResponse<String> unsigned = soap(base + "/saml2/ars/j50art", resolve, "j50artsp");
      // With the partner's credentials the request gets past the back channel, so the fault comes
      // from the message check instead of a 401.
      assertTrue(unsigned.body(), unsigned.body().contains("Fault") && unsigned.body().contains("not signed"));

      // another trusted SP of the IdP passes its back channel, but not with a message of j50artsp
      SAML2TestServer.user("j50other");
      SAML2ModifiableTrustedSP other = idp.getTrustedSPsConfiguration().createTrustedSP("j50other");
      other.setEnabled(true);
      other.writeProvider();
      String logout = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
          + "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" "
          + "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_j50artslo\" Version=\"2.0\" "
          + "IssueInstant=\"2026-01-01T00:00:00Z\"><saml:Issuer>j50artsp</saml:Issuer><saml:NameID>j50user</saml:NameID>"
          + "</samlp:LogoutRequest></soap:Body></soap:Envelope>";
      HttpResponse<String> byOther = soap(base + "/saml2/idp/slo/j50art", logout, "j50other");
      // The other SP passes authentication, but a message issued as j50artsp gets a fault and no
      // LogoutResponse.
      assertTrue(byOther.body(), byOther.body().contains("Fault") && !byOther.body().contains("LogoutResponse"));
      HttpResponse<String> byPartner = soap(base + "/saml2/idp/slo/j50art", logout, "j50artsp");
      assertTrue(byPartner.body(), byPartner.body().contains("LogoutResponse"));
      // the partner's user is logged on as other BASIC callers are: locked, it does not pass
      IUserAccount partner = UMFactory.getUserAccountFactory().getMutableUserAccount(
          UMFactory.getUserAccountFactory().getUserAccountByLogonId("j50artsp").getUniqueID());
      // The lock is saved and then committed, so the server sees it on the next BASIC logon.
      partner.setLocked(true, 2);
      partner.save();
      partner.commit();
      assertEquals(401, soap(base + "/saml2/idp/slo/j50art", logout, "j50artsp").statusCode());
    } finally {
      server.stop();
      // Only the IdP configuration is deleted, after the server has stopped; the default SP
      // configuration stays.
      global.deleteSAML2Configuration("j50art");
    }
  }

  private HttpResponse<String> soap(String url, String envelope, String user) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "text/xml")
        .header("SOAPAction", "\"\"").POST(HttpRequest.BodyPublishers.ofString(envelope));
    // With a null user no Authorization header is sent, so the call is anonymous.
    if (user != null) {
      // BASIC credentials are the Base64 of "user:Secret12" in UTF-8.
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":Secret12").getBytes("UTF-8")));
    }
    // Each call uses a new client with no cookie handler, so no session from the browser goes
    // along with the request.
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /** The artifact the IdP's answer carries, in a redirect or a form. */
  private static String artifactIn(HttpResponse<String> page) throws Exception {
    // A redirect carries the artifact in its Location header, and a form carries it in the body.
    String where = page.headers().firstValue("Location").orElse(page.body());
    // With the artifact binding the response itself must never reach the browser.
    assertTrue(where, !where.contains("SAMLResponse"));
    // The pattern matches both the query parameter and the form field, and the value ends at the
    // next & or quote.
    Matcher artifact = Pattern.compile("SAMLart(?:=|\" value=\")([^&\"]*)").matcher(where);
    assertTrue(where, artifact.find());
    // The form writes + and = as hex character references, which are turned back before the value
    // is URL-decoded.
    return java.net.URLDecoder.decode(artifact.group(1).replace("&#x2b;", "+").replace("&#x3d;", "="), "UTF-8");
  }

  private static void local(SAML2Config config, String name) throws Exception {
    SAML2ModifiableLocalProvider local = SAML2TestServer.local(config, name, "j50art");
    // its artifact resolution endpoint /saml2/ars (SOAP) goes into its metadata
    local.setArtifactResolutionSupportedBindings(Collections.singleton(SAML2Binding.SOAP_BINDING));
    local.writeProvider();
  }
}
