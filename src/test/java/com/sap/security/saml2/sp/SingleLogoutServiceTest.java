/*
 * Builds two SAML 2 configurations in the shared storage: an IdP one, used only to produce signed
 * metadata, and an SP one that trusts it through that metadata. Both use the single key made at
 * the start, and only the SP web app is deployed. The test plays the IdP itself: it posts a signed
 * LogoutRequest as a form, then parses the SP's auto-post page to check the LogoutResponse's
 * target, relay state and contents. The finally block stops the server and deletes both
 * configurations.
 */
package com.sap.security.saml2.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.Server;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2MetadataMode;
import com.sap.security.saml2.cfg.enums.SAML2OperationalMode;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedIdP;
import com.sap.security.saml2.cfg.metadata.SAML2EndpointURL;
import com.sap.security.saml2.cfg.metadata.SAML2Metadata;
import com.sap.security.saml2.lib.common.SAML2Base64;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J50: the service provider's SLO endpoint (SingleLogoutService, web app /saml2/sp) answers a
 * signed LogoutRequest of its trusted identity provider, whose configuration came from the IdP's
 * metadata, with a LogoutResponse posted back to the IdP's SLO endpoint; with no login session of
 * that session index the SP reports that it could not log it out (status Responder).
 */
public class SingleLogoutServiceTest {

  /**
   * Holds the server.properties and configuration folder that SAML2TestServer.start writes; JUnit
   * deletes it after the test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void logoutRequestOfTrustedIdPIsAnsweredToItsSLOEndpoint() throws Exception {
    // Must come before any configuration access, since the storage folder is read once per JVM.
    SAML2TestServer.globalDir();
    // Both local providers name the alias j50, so the IdP and SP sign with the same key pair,
    // which also signs the metadata and the request below.
    KeyStore.PrivateKeyEntry key = SAML2TestServer.signingKey("CN=j50.test", "j50");
    PrivateKey signing = key.getPrivateKey();
    X509Certificate cert = (X509Certificate) key.getCertificate();

    // Chosen before the metadata is made, because the IdP's endpoint URLs in it are built from
    // this base, port included.
    int port = SAML2TestServer.freePort();
    String base = "http://127.0.0.1:" + port;
    SAML2GlobalConfig global = SAML2TestServer.global();

    SAML2Config idp = global.createNewSAML2Configuration("j50idp");
    SAML2TestServer.local(idp, "idp.j50", "j50").writeProvider();
    SAML2ModifiableLocalIdP localIdP = idp.getLocalProvidersConfiguration().getLocalIdP().getModifiableLocalIdP();
    localIdP.setSingleSignOnSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    localIdP.setSingleLogoutSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    localIdP.writeProvider();
    SAML2TestServer.enable(idp, SAML2OperationalMode.IDENTITY_PROVIDER);
    String metadata = idp.getLocalProvidersConfiguration().obtainMetadata(new SAML2EndpointURL(base),
        signing, cert, SAML2MetadataMode.ONLY_IDP_SSO_DESCRIPTOR);

    // The last segment of the SLO URL used below, /saml2/sp/slo/j50, matches this configuration's
    // name.
    SAML2Config sp = global.createNewSAML2Configuration("j50");
    SAML2TestServer.local(sp, "sp.j50", "j50").writeProvider();
    SAML2ModifiableLocalSP localSP = sp.getLocalProvidersConfiguration().getLocalSP().getModifiableLocalSP();
    localSP.setSingleLogoutSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    // The request below is started by the IdP, not answered to one the SP sent.
    localSP.setIdPInitiatedSLOEnabled(Boolean.TRUE);
    localSP.writeProvider();
    SAML2TestServer.enable(sp, SAML2OperationalMode.SERVICE_PROVIDER);
    sp.createTrustedProviders(new SAML2Metadata(metadata).getMetadataTrustedProviders());
    SAML2ModifiableTrustedIdP trusted = sp.getTrustedIdPsConfiguration().getTrustedIdP("idp.j50")
        .getModifiableTrustedIdP();
    trusted.setEnabled(true);
    trusted.writeProvider();

    // The IdP web app is not deployed; its SLO endpoint is only checked as the form's target,
    // never called.
    Server server = SAML2TestServer.start(folder.getRoot(), port, "webapp./saml2/sp=040_endpoints/src/main/webapp\n");
    try {
      SAML2LogoutRequest request = SAML2ProtocolFactory.getInstance().createLogoutRequest("LR-j50", new Date(),
          SAML2DataFactory.getInstance().createSAML2NameID("alice"));
      // Must equal the trusted IdP's name so the SP finds its configuration and certificate to
      // check the signature.
      request.setIssuer(SAML2DataFactory.getInstance().createSAML2NameID("idp.j50"));
      request.setDestination(base + "/saml2/sp/slo/j50");
      request.setSessionIndex(Arrays.asList("S-j50"));
      request.sign(signing);
      String form = "SAMLRequest=" + URLEncoder.encode(SAML2Base64.encode(request.generate().getBytes(
          StandardCharsets.UTF_8)), "UTF-8") + "&RelayState=rs-j50";
      HttpURLConnection connection = (HttpURLConnection) new URL(base + "/saml2/sp/slo/j50").openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
      assertEquals(200, connection.getResponseCode());
      String page;
      try (InputStream in = connection.getInputStream()) {
        page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      assertTrue(page, page.contains("action=\"" + base + "/saml2/idp/slo"));
      assertTrue(page, page.contains("name=\"RelayState\" value=\"rs-j50\""));
      // Base64 has no double quote, so the capture ends at the attribute's closing quote.
      Matcher value = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]*)\"").matcher(page);
      assertTrue(page, value.find());
      SAML2LogoutResponse response = SAML2ProtocolFactory.getInstance().createLogoutResponse(
          new String(SAML2Base64.decode(value.group(1)), StandardCharsets.UTF_8));
      // Fills the getters below from the decoded XML.
      response.parse();
      assertEquals("LR-j50", response.getInResponseTo());
      assertEquals("urn:oasis:names:tc:SAML:2.0:status:Responder", response.getTopLevelStatusCode());
      assertEquals("sp.j50", response.getIssuer().getName());
    } finally {
      // The storage folder outlives the test, so both configurations are removed even when an
      // assertion fails.
      server.stop();
      global.deleteSAML2Configuration("j50");
      global.deleteSAML2Configuration("j50idp");
    }
  }
}
