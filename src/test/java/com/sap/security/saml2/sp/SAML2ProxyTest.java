package com.sap.security.saml2.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.Server;
import com.sap.security.core.UmeStartTest;
import com.sap.security.saml2.cfg.SAML2CfgSetterFactory;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2IdPSelectionMode;
import com.sap.security.saml2.cfg.enums.SAML2OperationalMode;
import com.sap.security.saml2.cfg.enums.SAML2Service;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2EndpointSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedSP;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J49/J50: IdP proxying and IdP-initiated logout through the server start. One server holds the
 * SP (/saml2/sp, the default configuration "prxsp" of the shipped stack SAML2), the IdP "prxidp"
 * and the proxying IdP "prxproxy" (IdP and SP in one configuration, proxying enforced, its default
 * trusted IdP "prxidp"). The browser reaches each under its own host name (the SP 127.0.0.1, the
 * IdP localhost, the proxy [::ffff:127.0.0.1]), so each has its own cookies, as with separate servers.
 */
public class SAML2ProxyTest {

  private static Server server;
  private static SAML2GlobalConfig global;
  private static String sp;
  private static String idp;
  private static String proxy;

  /**
   * JUnit makes a new instance for each test, so each test starts with its own browser and no
   * cookies.
   */
  private final SAML2Browser browser = new SAML2Browser();

  @BeforeClass
  public static void start() throws Exception {
    SAML2TestServer.globalDir();
    UmeStartTest.startShipped("ume.testum=true");
    SAML2TestServer.user("prxuser");

    KeyStore.PrivateKeyEntry key = SAML2TestServer.signingKey("CN=prx.sso", "prxsso");

    int port = SAML2TestServer.freePort();
    sp = "http://127.0.0.1:" + port;
    idp = "http://localhost:" + port;
    proxy = "http://[::ffff:127.0.0.1]:" + port;
    server = SAML2TestServer.start(Files.createTempDirectory("saml2-proxy").toFile(), port,
        SAML2TestServer.ssoSettings("idpprx") + "webapp./soap/saml2/sp=040_endpoints/src/main/soap\n");
    global = SAML2TestServer.global();

    SAML2Config idpConfig = global.createNewSAML2Configuration("prxidp");
    SAML2TestServer.local(idpConfig, "prxidp", "prxsso").writeProvider();
    localIdP(idpConfig, false);
    SAML2TestServer.enable(idpConfig, SAML2OperationalMode.IDENTITY_PROVIDER);

    // IdP and SP sides share one configuration. AUTOMATIC selection lets its SP side go on without
    // a selection page.
    SAML2Config proxyConfig = global.createNewSAML2Configuration("prxproxy");
    SAML2TestServer.local(proxyConfig, "prxproxy", "prxsso").writeProvider();
    localIdP(proxyConfig, true);
    localSP(proxyConfig, SAML2IdPSelectionMode.AUTOMATIC);
    SAML2TestServer.enable(proxyConfig, SAML2OperationalMode.IDENTITY_AND_SERVICE_PROVIDERS);

    SAML2Config spConfig = global.getDefaultSAML2Configuration();
    SAML2TestServer.local(spConfig, "prxsp", "prxsso").writeProvider();
    // MANUAL makes the SP show the logon application's selection page that pickIdP() answers.
    localSP(spConfig, SAML2IdPSelectionMode.MANUAL);
    SAML2TestServer.enable(spConfig, SAML2OperationalMode.SERVICE_PROVIDER);

    // trust from each side's metadata: SP - IdP, SP - proxy (as IdP), proxy (as SP) - IdP; the
    // default trusted IdP of the SP and of the proxy is the IdP
    SAML2TestServer.trustByLogonId(idpConfig, "prxidp", idp, spConfig, "prxsp", sp, key);
    // In each call the first three arguments are the IdP side and the next three the SP side. The
    // proxy is the IdP here and the SP on the next line.
    SAML2TestServer.trustByLogonId(proxyConfig, "prxproxy", proxy, spConfig, "prxsp", sp, key);
    SAML2TestServer.trustByLogonId(idpConfig, "prxidp", idp, proxyConfig, "prxproxy", proxy, key);
    spConfig.getTrustedIdPsConfiguration().setDefaultTrustedIdPName("prxidp");
  }

  @AfterClass
  public static void stop() throws Exception {
    // A failed start leaves server null and nothing to clean up. The default configuration "prxsp"
    // stays; only the two created ones are deleted.
    if (server != null) {
      server.stop();
      global.deleteSAML2Configuration("prxidp");
      global.deleteSAML2Configuration("prxproxy");
    }
  }

  @Test
  public void idpInitiatedLogoutEndsBothSessions() throws Exception {
    // front channel: the IdP posts its LogoutRequest through the browser to the SP's /saml2/sp/slo
    logon("prxidp", "/saml2/idp/sso/prxidp");
    // Cleared after the logon, so the checks below see only the logout's hops.
    browser.visited.clear();
    // RelayState is where the IdP sends the browser once logged out. The test only checks that
    // path.
    HttpResponse<String> page = browser.follow(browser.get(idp + "/saml2/idp/slo/prxidp?RelayState="
        + URLEncoder.encode(idp + "/saml2/idp/error", "UTF-8")));
    assertEquals(page.uri() + ": " + page.body(), "/saml2/idp/error", page.uri().getPath());
    assertTrue(browser.visited.toString(), browser.visited.contains(sp + "/saml2/sp/slo"));
    assertLoggedOff();

    // over SOAP: with the SP's SOAP endpoint /soap/saml2/sp/slo as its default logout endpoint, the IdP
    // sends its LogoutRequest there itself; the browser goes straight on to the RelayState
    defaultLogoutEndpoint(SAML2Binding.SOAP_BINDING);
    try {
      logon("prxidp", "/saml2/idp/sso/prxidp");
      browser.visited.clear();
      page = browser.follow(browser.get(idp + "/saml2/idp/slo/prxidp?RelayState=" + URLEncoder.encode(idp + "/saml2/idp/error", "UTF-8")));
      assertEquals(page.uri() + ": " + page.body(), "/saml2/idp/error", page.uri().getPath());
      assertTrue(browser.visited.toString(), !browser.visited.contains(sp + "/saml2/sp/slo"));
      assertLoggedOff();
    } finally {
      // Restored even on failure, so "prxidp" keeps the POST default for "prxsp" in the other
      // test.
      defaultLogoutEndpoint(SAML2Binding.HTTP_POST_BINDING);
    }
  }

  /** The IdP sends its logout requests to the SP's single logout endpoint of that binding. */
  private static void defaultLogoutEndpoint(SAML2Binding binding) throws Exception {
    SAML2TrustedSP trusted = global.getSAML2Configuration("prxidp").getTrustedSPsConfiguration().getTrustedSP("prxsp");
    Collection<SAML2EndpointSetter> endpoints = new ArrayList<>();
    boolean found = false;
    for (SAML2Endpoint endpoint : trusted.getAllEndpoints()) {
      SAML2EndpointSetter copy = SAML2CfgSetterFactory.getInstance().createSAML2Endpoint();
      copy.setService(endpoint.getService());
      copy.setBinding(endpoint.getBinding());
      // A negative index is written back as null, not as a number.
      copy.setIndex(endpoint.getIndex() < 0 ? null : Integer.valueOf(endpoint.getIndex()));
      copy.setLocation(endpoint.getLocation());
      copy.setResponseLocation(endpoint.getResponseLocation());
      copy.setDestinationName(endpoint.getDestinationName());
      boolean slo = endpoint.getService() == SAML2Service.SINGLE_LOGOUT_SERVICE;
      // Among SLO endpoints, only the first one of BINDING becomes the default; other services
      // keep their flag. For example, SLO POST and SLO SOAP with SOAP give false and true.
      copy.setDefault(Boolean.valueOf(slo ? !found && endpoint.getBinding() == binding : endpoint.isDefault()));
      // Set only after the copy's flag is decided, so a second endpoint of the same binding is not
      // made default too.
      found |= slo && endpoint.getBinding() == binding;
      endpoints.add(copy);
    }
    SAML2ModifiableTrustedSP modifiable = trusted.getModifiableTrustedSP();
    modifiable.setEndpoints(endpoints);
    modifiable.writeProvider();
    // Read again from the configuration to show the write took effect.
    assertEquals(binding, global.getSAML2Configuration("prxidp").getTrustedSPsConfiguration().getTrustedSP("prxsp")
        .getDefaultSingleLogoutEndpoint().getBinding());
  }

  @Test
  public void proxyingIdPForwardsToTheIdP() throws Exception {
    // SP -> proxy -> IdP (logon) -> proxy -> SP: the proxy's SP side (assertion consumer /saml2/sp/acs)
    // hands the IdP's response back to the proxy's SSO endpoint, which answers the SP's request
    browser.visited.clear();
    // The logon page is the IdP's; the proxy only passes the request on.
    logon("prxproxy", "/saml2/idp/sso/prxidp");
    // Visited twice: once with the SP's AuthnRequest, and once when the proxy's assertion consumer
    // hands the IdP's response back.
    assertEquals(browser.visited.toString(), 2, Collections.frequency(browser.visited, proxy + "/saml2/idp/sso/prxproxy"));
    assertTrue(browser.visited.toString(), browser.visited.stream().anyMatch(url -> url.startsWith(proxy + "/saml2/sp/acs")));
  }

  /** Logs on at the SP's page through the IdP the user picks; the logon happens at IDPPATH. */
  private void logon(String picked, String idpPath) throws Exception {
    HttpResponse<String> page = browser.pickIdP(browser.follow(browser.get(sp + "/saml2/sp/app")), picked);
    assertEquals(page.uri() + ": " + page.body(), idpPath, page.uri().getPath());
    // 401 means the IdP asks for credentials.
    assertEquals(401, page.statusCode());
    page = browser.follow(browser.logOn(page, "prxuser", "Secret12"));
    assertEquals(page.uri() + ": " + page.body(), 200, page.statusCode());
    // Only the path is compared; the message shows the full URI.
    assertEquals(page.uri().toString(), sp + "/saml2/sp/app", sp + page.uri().getPath());
    // The mixed tag case "<b>...</B>" is matched exactly as the page writes it.
    assertTrue(page.body(), page.body().contains("<b>Unique Name</B> prxuser<br>"));
  }

  /** Neither the SP's nor the IdP's session is left: the page asks for a new logon at the IdP. */
  private void assertLoggedOff() throws Exception {
    // Reaching the selection page shows the SP session is gone. The IdP's 401 shows its session is
    // gone too.
    HttpResponse<String> page = browser.pickIdP(browser.follow(browser.get(sp + "/saml2/sp/app")), "prxidp");
    assertEquals(page.uri() + ": " + page.body(), "/saml2/idp/sso/prxidp", page.uri().getPath());
    assertEquals(page.body(), 401, page.statusCode());
  }

  private static void localIdP(SAML2Config config, boolean proxying) throws Exception {
    SAML2ModifiableLocalIdP localIdP = config.getLocalProvidersConfiguration().getLocalIdP().getModifiableLocalIdP();
    localIdP.setProxyingEnforced(Boolean.valueOf(proxying));
    localIdP.setSingleSignOnSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    // Both SLO bindings are offered, so the test can switch the default logout endpoint between
    // POST and SOAP.
    localIdP.setSingleLogoutSupportedBindings(new HashSet<>(Arrays.asList(SAML2Binding.HTTP_POST_BINDING, SAML2Binding.SOAP_BINDING)));
    SAML2TestServer.passwordLogon(localIdP);
    localIdP.writeProvider();
  }

  private static void localSP(SAML2Config config, SAML2IdPSelectionMode selection) throws Exception {
    SAML2ModifiableLocalSP localSP = config.getLocalProvidersConfiguration().getLocalSP().getModifiableLocalSP();
    localSP.setAssertionConsumerSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    localSP.setSingleLogoutSupportedBindings(new HashSet<>(Arrays.asList(SAML2Binding.HTTP_POST_BINDING, SAML2Binding.SOAP_BINDING)));
    localSP.setIdPSelectionMode(selection);
    localSP.writeProvider();
  }
}
