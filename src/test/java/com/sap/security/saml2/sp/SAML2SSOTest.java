package com.sap.security.saml2.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.Server;
import com.sap.engine.services.security.login.SessionManager;
import com.sap.security.api.IUser;
import com.sap.security.api.UMFactory;
import com.sap.security.core.UmeStartTest;
import com.sap.security.saml2.cfg.SAML2CfgSetterFactory;
import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.NameIdFormatPersistentTrustedSPOption;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2FederationModeTrustedIdP;
import com.sap.security.saml2.cfg.enums.SAML2IdPSelectionMode;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SAML2OperationalMode;
import com.sap.security.saml2.cfg.enums.SAML2UserIDMappingMode;
import com.sap.security.saml2.cfg.enums.SAML2UserIDSource;
import com.sap.security.saml2.cfg.enums.SPProvidedIDTrustedIdPOption;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatPersistentTrustedSPSetter;

import java.lang.management.ManagementFactory;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J50: browser SSO between the local IdP (/saml2/idp, configuration "j50idp") and the local SP
 * (/saml2/sp, the default configuration named "j50sp", the shipped login stack SAML2 with the
 * SAML2LoginModule, the shipped authentication schemes for its logout), which trust
 * each other through their generated metadata. A browser-like client asks the SP's application
 * page, is sent to the IdP, logs on there with a UME user, is posted back to the SP's assertion
 * consumer and reaches the page. The logout ends the sessions at both sides; the IdP's errors (an
 * outdated SOAP LogoutRequest, an AuthnRequest of an unknown SP) name their cause. Then, with persistent
 * name IDs, a user unknown at the SP is created by federation once confirmed on the logon
 * application's page, and the IdP changes and ends that federation (ManageNameID) at the SP.
 */
public class SAML2SSOTest {

  /**
   * The server's files go to a folder that JUnit removes after the test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final SAML2Browser browser = new SAML2Browser();

  @Test
  public void ssoFromSPToIdPAndBack() throws Exception {
    SAML2TestServer.globalDir();
    UmeStartTest.startShipped("ume.testum=true");
    SAML2TestServer.user("j50user");

    KeyStore.PrivateKeyEntry key = SAML2TestServer.signingKey("CN=j50.sso", "j50sso");

    int port = SAML2TestServer.freePort();
    String base = "http://127.0.0.1:" + port;
    Server server = SAML2TestServer.start(folder.getRoot(), port, SAML2TestServer.ssoSettings("idpj50")
        + "webapp./soap/saml2/sp=040_endpoints/src/main/soap\n");
    // the SAML 2 configuration, first read in the server, registered its management MBean
    assertEquals(1, ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("*:name=saml2.cfg,*"), null).size());
    SAML2GlobalConfig global = SAML2TestServer.global();

    SAML2Config idp = global.createNewSAML2Configuration("j50idp");
    SAML2TestServer.local(idp, "j50idp", "j50sso").writeProvider();
    SAML2ModifiableLocalIdP localIdP = idp.getLocalProvidersConfiguration().getLocalIdP().getModifiableLocalIdP();
    localIdP.setSingleSignOnSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    localIdP.setSingleLogoutSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    SAML2TestServer.passwordLogon(localIdP);
    // a new IdP session introduces the IdP in the common domain cookie
    localIdP.setUseInternalIdPDiscoveryWriteService(Boolean.TRUE);
    localIdP.setCDCDomain("saml2.test");
    localIdP.setCDCMaxAge(3600);
    // the IdP changes and ends federations (ManageNameID) through the browser
    localIdP.setManageNameIDSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    localIdP.setIdPInitiatedMNIEnabled(Boolean.TRUE);
    localIdP.writeProvider();
    SAML2TestServer.enable(idp, SAML2OperationalMode.IDENTITY_PROVIDER);

    // the SP is the default configuration, the one of the shipped login stack SAML2
    SAML2Config sp = global.getDefaultSAML2Configuration();
    SAML2TestServer.local(sp, "j50sp", "j50sso").writeProvider();
    SAML2ModifiableLocalSP localSP = sp.getLocalProvidersConfiguration().getLocalSP().getModifiableLocalSP();
    localSP.setAssertionConsumerSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    localSP.setSingleLogoutSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    // the user picks the IdP on the logon application's page
    localSP.setIdPSelectionMode(SAML2IdPSelectionMode.MANUAL);
    localSP.setManageNameIDSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    localSP.setIdPInitiatedMNIEnabled(Boolean.TRUE);
    localSP.setSPInitiatedMNIEnabled(Boolean.TRUE);
    localSP.writeProvider();
    SAML2TestServer.enable(sp, SAML2OperationalMode.SERVICE_PROVIDER);

    // The server is stopped and the IdP configuration deleted even when an assertion fails.
    try {
      SAML2TestServer.trustByLogonId(idp, "j50idp", sp, "j50sp", port, key);

      // another trusted IdP whose description is the first one's name is offered as well; in the
      // default execution mode the SP asks for its configured name ID format, not the request's
      SAML2ModifiableTrustedIdP namesake = sp.getTrustedIdPsConfiguration().createTrustedIdP("j50bis");
      // Its description is the real IdP's name, yet the page must list it under its own name
      // "j50bis".
      namesake.setDescription("j50idp");
      namesake.setEnabled(true);
      namesake.writeProvider();
      HttpResponse<String> page = browser.follow(browser.get(base + "/saml2/sp/app?saml2nameidformat=Email"));
      assertTrue(page.body(), page.body().contains("name=\"j_saml2idp\" value=\"j50bis\""));
      // Removed before the answer, so only "j50idp" is trusted from here on.
      sp.getTrustedIdPsConfiguration().deleteTrustedIdP("j50bis");
      page = browser.pickIdP(page, "j50idp");
      // the SP posted its AuthnRequest to the IdP, which asks for the user's logon
      assertTrue(page.uri() + ": " + page.body(), page.uri().getPath().equals("/saml2/idp/sso/j50idp"));
      // lastForm is the form the SP's page posted to the IdP. Its SAMLRequest is decoded as plain
      // Base64.
      String authnRequest = new String(Base64.getDecoder().decode(browser.lastForm.get("SAMLRequest")), StandardCharsets.UTF_8);
      // The request's saml2nameidformat=Email was not taken over.
      assertTrue(authnRequest, !authnRequest.contains("emailAddress"));
      // the IdP's runtime login found no credentials: the browser is challenged for them
      assertEquals(401, page.statusCode());
      assertTrue(page.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic "));
      // the logon form posts the IdP's request again with the user's credentials; the IdP posts its
      // response to the SP's assertion consumer /saml2/sp/acs, which hands it on to the page
      page = browser.logOn(page, "j50user", "Secret12");
      // Read from this response before follow() moves on. When the cookie is missing, the status
      // and headers become the text the next check fails with.
      String cdc = page.headers().allValues("set-cookie").stream().filter(c -> c.startsWith("_saml_idp="))
          .findFirst().orElse(page.statusCode() + " " + page.headers().map());
      assertTrue(cdc, cdc.contains("HttpOnly") && cdc.contains("Domain=.saml2.test"));
      // The cookie's value, up to the first ';', holds no space.
      assertTrue(cdc, !cdc.substring(0, cdc.indexOf(';')).contains(" "));
      page = browser.follow(page);
      assertEquals(page.uri() + ": " + page.body(), 200, page.statusCode());
      assertEquals("/saml2/sp/app", page.uri().getPath());
      assertTrue(page.body(), page.body().contains("<b>Unique Name</B> j50user<br>"));

      // the application logs the user off (user management logout): the SP's login module sends a
      // LogoutRequest to the IdP, whose LogoutResponse comes back to the SP's SLO endpoint
      page = browser.follow(browser.get(base + "/saml2/sp/logoff?cmd=2"));
      assertEquals(page.uri() + ": " + page.body(), 200, page.statusCode());
      // Any SP page will do after the logout.
      assertTrue(page.uri() + ": " + page.body(), page.uri().getPath().startsWith("/saml2/sp/"));
      // both sessions are gone: the page needs a new logon at the IdP
      page = browser.pickIdP(browser.follow(browser.get(base + "/saml2/sp/app")), "j50idp");
      assertEquals(page.uri() + ": " + page.body(), "/saml2/idp/sso/j50idp", page.uri().getPath());
      assertTrue(page.body(), !page.body().contains("j50user"));

      // back-channel logout over SOAP reaches the SLO endpoints of the IdP and of the SP
      // (/soap/saml2/sp/slo), which answer with a SOAP message, not with a browser logon
      String logoutRequest = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
          + "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" "
          + "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_j50\" Version=\"2.0\" "
          + "IssueInstant=\"2026-01-01T00:00:00Z\"><saml:Issuer>%s</saml:Issuer><saml:NameID>j50user</saml:NameID>"
          + "</samlp:LogoutRequest></soap:Body></soap:Envelope>";
      // Each pair names an SLO endpoint and, as issuer, the provider on the other side.
      for (String[] slo : new String[][] {{"/saml2/idp/slo/j50idp", "j50sp"}, {"/soap/saml2/sp/slo", "j50idp"}}) {
        // Sent with the bare client, so nothing is followed or recorded in visited.
        HttpResponse<String> soap = browser.client.send(HttpRequest.newBuilder(URI.create(base + slo[0]))
            .header("Content-Type", "text/xml").header("SOAPAction", "\"\"")
            .POST(HttpRequest.BodyPublishers.ofString(String.format(logoutRequest, slo[1]))).build(),
            HttpResponse.BodyHandlers.ofString());
        assertTrue(slo[0] + ": " + soap.statusCode() + " " + soap.body(), soap.body().contains("Envelope"));
        // the IdP's LogoutResponse tells the SP why it refuses the old request
        assertTrue(soap.body(), slo[1].equals("j50idp") || soap.body().matches(
            "(?s).*StatusMessage>The issue instant [^<]* of the SAML 2 message is outside the allowed time\\.</.*"));
      }

      // an AuthnRequest of a service provider the IdP does not know gets the IdP's error page
      String ghost = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_ghost\" "
          + "Version=\"2.0\" IssueInstant=\"2026-01-01T00:00:00Z\"><saml:Issuer xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
          + "ghost-sp</saml:Issuer></samlp:AuthnRequest>";
      // Posted straight to the IdP and not followed, so the 500 is its own answer.
      page = browser.post("http://localhost:" + port + "/saml2/idp/sso/j50idp", Collections.singletonMap("SAMLRequest",
          Base64.getEncoder().encodeToString(ghost.getBytes(StandardCharsets.UTF_8))));
      assertEquals(page.body(), 500, page.statusCode());
      assertTrue(page.body(), page.body().contains(
          "<p>Service provider ghost-sp is not a trusted service provider of this identity provider.</p>"));

      // a trusted SP that requires encrypted assertions but has no certificate for it gets an error
      // response naming it, and its user is not logged on
      SAML2ModifiableTrustedSP encrypting = idp.getTrustedSPsConfiguration().getTrustedSP("j50sp").getModifiableTrustedSP();
      encrypting.setAuthnResponseElementsToEncrypt(EncryptionOption.WHOLE_ASSERTION);
      // With no encryption certificate for the SP, the IdP cannot encrypt the required assertion.
      encrypting.setEncryptionCertificateName(null);
      encrypting.writeProvider();
      page = browser.follow(browser.logOn(browser.pickIdP(browser.follow(browser.get(base + "/saml2/sp/app")), "j50idp"),
          "j50user", "Secret12"));
      assertTrue(page.body(), !page.body().contains("j50user"));
      // The error is read from lastForm, the IdP's response form the browser posted to the SP.
      String error = new String(Base64.getDecoder().decode(browser.lastForm.get("SAMLResponse")), StandardCharsets.UTF_8);
      assertTrue(error, error.matches("(?s).*StatusMessage>Service provider j50sp requires encryption, but no encryption key "
          + "or algorithm is configured for it\\.</.*"));
      ((CookieManager) browser.client.cookieHandler().get()).getCookieStore().removeAll();

      // federation by persistent name IDs: the IdP keeps the user's ID for the SP in a user
      // attribute, the SP looks its user up by another attribute, which no user has yet
      SAML2NameIdFormatPersistentTrustedSPSetter persistentAtIdP = SAML2CfgSetterFactory.getInstance()
          .createSAML2NameIdFormatPersistentTrustedSP();
      persistentAtIdP.setSupported(true);
      // The IdP keeps the persistent ID in attribute "j50sp" and the SP's own ID for it in
      // "j50sp.spid", both in namespace "j50.idp".
      persistentAtIdP.setType(NameIdFormatPersistentTrustedSPOption.USER_ATTRIBUTE);
      persistentAtIdP.setUMEAttributeNamespace("j50.idp");
      persistentAtIdP.setUMEAttributeName("j50sp");
      persistentAtIdP.setSPProvidedIdUMEAttributeNamespace("j50.idp");
      persistentAtIdP.setSPProvidedIdUMEAttributeName("j50sp.spid");
      SAML2ModifiableTrustedSP trustedSP = idp.getTrustedSPsConfiguration().getTrustedSP("j50sp").getModifiableTrustedSP();
      trustedSP.setNameIdFormatPersistent(persistentAtIdP);
      // Written together with the persistent setup, so the next logon's assertion no longer has to
      // be encrypted.
      trustedSP.setAuthnResponseElementsToEncrypt(EncryptionOption.NONE);
      trustedSP.writeProvider();
      SAML2IdentityFederationTrustedIdPSetter federation = SAML2CfgSetterFactory.getInstance()
          .createSAML2IdentityFederationTrustedIdP();
      federation.setSupported(Boolean.TRUE);
      federation.setNameIdFormat(SAML2NameIdFormat.PERSISTENT.getName());
      federation.setFederationMode(SAML2FederationModeTrustedIdP.PERSISTENT_USERS_ADVANCED);
      federation.setUserIDSource(SAML2UserIDSource.ASSERTION_SUBJECT_NAME_ID);
      federation.setUserIDMappingMode(SAML2UserIDMappingMode.USER_ATTRIBUTE);
      federation.setUMEAttributeNamespace("j50.sp");
      federation.setUMEAttributeName("j50idp");
      federation.setAllowCreate(Boolean.TRUE);
      // The SP's own ID for the federation is its user's logon ID, which the IdP later stores in
      // "j50sp.spid".
      federation.setSPProvidedIdSource(SPProvidedIDTrustedIdPOption.LOGON_ID);
      // Lets the SP create the unknown user once the page's question is confirmed.
      federation.setAutomaticAccountCreationAllowed(Boolean.TRUE);
      SAML2ModifiableTrustedIdP trustedIdP = sp.getTrustedIdPsConfiguration().getTrustedIdP("j50idp")
          .getModifiableTrustedIdP();
      trustedIdP.setDefaultNameIdFormat(SAML2NameIdFormat.PERSISTENT);
      trustedIdP.setIdentityFederation(federation);
      trustedIdP.writeProvider();

      // the user logs on at the IdP, the SP knows nobody with that name ID and asks on the logon
      // application's page whether to create a user: confirmed (with the page's salt), it does
      page = browser.pickIdP(browser.follow(browser.get(base + "/saml2/sp/app")), "j50idp");
      page = browser.follow(browser.logOn(page, "j50user", "Secret12"));
      assertTrue(page.statusCode() + " " + page.body(), page.body().contains("name=\"automaticAccountCreation\""));
      // the page posts the salt and the IdP's response again, with which the login resumes
      Map<String, String> create = new LinkedHashMap<>();
      // Only hidden inputs written in exactly this form are taken. "&amp;" is undone after
      // "&quot;", so "&amp;quot;" stays "&quot;".
      Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(page.body());
      while (hidden.find()) {
        create.put(hidden.group(1), hidden.group(2).replace("&quot;", "\"").replace("&amp;", "&"));
      }
      // The form carries the page's salt and the IdP's response, so the post can resume the login.
      assertEquals(create.keySet().toString(), SAML2Browser.salt(page), create.get("saml2_salt"));
      assertTrue(create.keySet().toString(), create.containsKey("SAMLResponse"));
      // The user's confirmation.
      create.put("automaticAccountCreation", "true");
      Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\">").matcher(page.body());
      assertTrue(page.body(), action.find());
      // The action may hold "&amp;"; it is resolved against this page's URI.
      page = browser.follow(browser.post(page.uri().resolve(action.group(1).replace("&amp;", "&")).toString(), create));
      assertEquals(page.uri() + ": " + page.body(), "/saml2/sp/app", page.uri().getPath());
      Matcher created = Pattern.compile("<b>Unique Name</B> ([^<]*)<br>").matcher(page.body());
      // A new SP user was created; the IdP's user "j50user" was not reused.
      assertTrue(page.body(), created.find() && !created.group(1).equals("j50user"));
      String persistentId = UMFactory.getUserFactory().getUserByLogonID("j50user").getAttribute("j50.idp", "j50sp")[0];
      IUser spUser = UMFactory.getUserFactory().getUserByLogonID(created.group(1));
      // The SP user holds the same persistent ID that the IdP keeps for "j50user".
      assertEquals(persistentId, spUser.getAttribute("j50.sp", "j50idp")[0]);

      // the user asks at the SP for a new name ID of the federation
      page = browser.follow(browser.get(base + "/saml2/sp/mni?action=change"));
      assertTrue(page.uri() + ": " + page.body(), page.body().contains("Change of the federation between j50sp and j50idp succeeded."));
      // After the SP-initiated change, the IdP holds the SP user's logon ID as the SP-provided ID.
      assertEquals(created.group(1), UMFactory.getUserFactory().getUserByLogonID("j50user").getAttribute("j50.idp", "j50sp.spid")[0]);
      // the IdP gives the federation a new name ID: the SP's user and login session follow it
      page = browser.follow(browser.get("http://localhost:" + port + "/saml2/idp/mni/j50idp?provider=j50sp&action=change"));
      assertTrue(page.uri() + ": " + page.body(), page.body().contains("Change of the federation between j50idp and j50sp succeeded."));
      String newId = UMFactory.getUserFactory().getUserByLogonID("j50user").getAttribute("j50.idp", "j50sp")[0];
      assertTrue(newId, !newId.equals(persistentId));
      spUser = UMFactory.getUserFactory().getUserByLogonID(created.group(1));
      assertEquals(newId, spUser.getAttribute("j50.sp", "j50idp")[0]);
      // Exactly one login session is found under the new name ID of this SP and IdP.
      assertEquals(1, SessionManager.getInstance().getClientContextsBySecurityAttribute(
          ServiceProviderUtil.composeClusterNameIdValue("j50sp", "j50idp", newId)).size());
      // not for an SP the user has no session with
      page = browser.follow(browser.get("http://localhost:" + port + "/saml2/idp/mni/j50idp?provider=ghost-sp&action=change"));
      assertTrue(page.statusCode() + " " + page.body(), page.body().contains("Unable to find session for Service Provider: ghost-sp"));
      // and ends it: the SP's user no longer holds the name ID, no login session is found by it
      page = browser.follow(browser.get("http://localhost:" + port + "/saml2/idp/mni/j50idp?provider=j50sp&action=terminate"));
      assertTrue(page.uri() + ": " + page.body(), page.body().contains("Termination of the federation between j50idp and j50sp succeeded."));
      spUser = UMFactory.getUserFactory().getUserByLogonID(created.group(1));
      // A null array shows the attribute is gone, not just emptied.
      assertEquals(null, spUser.getAttribute("j50.sp", "j50idp"));
      assertEquals(0, SessionManager.getInstance().getClientContextsBySecurityAttribute(
          ServiceProviderUtil.composeClusterNameIdValue("j50sp", "j50idp", newId)).size());
    } finally {
      // server and global are set before the try, so neither is null here.
      server.stop();
      global.deleteSAML2Configuration("j50idp");
    }
  }
}
