package com.sap.security.saml2.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.Server;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.security.core.UmeStartTest;
import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.SAML2CfgSetterFactory;
import com.sap.security.saml2.cfg.enums.NameIdFormatUnspecifiedOption;
import com.sap.security.saml2.cfg.enums.SAML2AuthenticationContext;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2IdPSelectionMode;
import com.sap.security.saml2.cfg.enums.SAML2MetadataMode;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SAML2OperationalMode;
import com.sap.security.saml2.cfg.enums.SAML2Service;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2EndpointSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2IdPAuthenticationContextSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableGlobalSettings;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalProvider;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedTrustedSPSetter;
import com.sap.security.saml2.cfg.ljsadapters.SAML2CfgKeystoreServiceLJSAdapter;
import com.sap.security.saml2.cfg.metadata.SAML2EndpointURL;
import com.sap.security.saml2.cfg.metadata.SAML2Metadata;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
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

  private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
      .followRedirects(HttpClient.Redirect.NEVER).build();

  @BeforeClass
  public static void start() throws Exception {
    if (System.getProperty("sys.global.dir") == null) {
      System.setProperty("sys.global.dir", Files.createTempDirectory("saml2-cfg").toString());
    }
    UmeStartTest.startShipped("ume.testum=true");
    IUserMaint user = UMFactory.getUserFactory().newUser("prxuser");
    user.setLastName("prxuser");
    user.save();
    user.commit();
    IUserAccount account = UMFactory.getUserAccountFactory().newUserAccount("prxuser", user.getUniqueID());
    account.setPassword("Secret12");
    account.save();
    account.commit();

    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    X500Principal dn = new X500Principal("CN=prx.sso");
    long now = System.currentTimeMillis();
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn,
        BigInteger.ONE, new Date(now - 60000), new Date(now + 3600000), dn, keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
    keystore.load(null, null);
    keystore.setKeyEntry("prxsso", keys.getPrivate(), SAML2CfgKeystoreServiceLJSAdapter.DEFAULT_PASSWORD,
        new Certificate[] {cert});
    SAML2CfgServicesManager.getInstance().getCfgKeystoreServiceInstance().storeKeystore(keystore, "prxsso.jks");

    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    sp = "http://127.0.0.1:" + port;
    idp = "http://localhost:" + port;
    proxy = "http://[::ffff:127.0.0.1]:" + port;
    File folder = Files.createTempDirectory("saml2-proxy").toFile();
    File serverSettings = new File(folder, "server.properties");
    try (Writer out = new FileWriter(serverSettings)) {
      out.write("configuration.folder=" + new File(folder, "configuration").getPath() + "\n"
          + "http.host=127.0.0.1\nhttp.port=" + port + "\n"
          + "jaas.config=stubs/src/main/server/jaas.config\n"
          + "service.keystore=com.sap.engine.services.keystore.KeystoreServiceFrame\n"
          + "service.security=com.sap.engine.services.security.SecurityServerFrame\n"
          + "service.timeout=com.sap.engine.services.timeout.TimeoutServiceFrame\n"
          + "service.tc~sec~securestorage~service=com.sap.security.core.server.securestorage.SecureStorageServiceFrame\n"
          + "service.tc~sec~destinations~service=com.sap.security.core.server.destinations.service.DestinationServiceFrame\n"
          + "datasource.jdbc/SAML2_IDP_DS=jdbc:h2:mem:idpprx;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM "
          + "'classpath:com/sap/security/saml2/idp/core/persistence/saml2idp.sql'\n"
          + "webapp./logon=009_core/src/main/webapp\n"
          + "webapp./saml2/idp=036_idp/src/main/webapp\n"
          + "webapp./saml2/sp=040_endpoints/src/main/webapp\n"
          + "webapp./soap/saml2/sp=040_endpoints/src/main/soap\n");
    }
    server = new Server(serverSettings);
    server.start();
    global = SAML2CfgFactory.getSAML2GlobalConfig();
    SAML2ModifiableGlobalSettings settings = global.getGlobalSettings().getModifiableGlobalSettings();
    settings.setControlFlag(Integer.valueOf(1));
    settings.write();

    SAML2Config idpConfig = global.createNewSAML2Configuration("prxidp");
    local(idpConfig, "prxidp");
    localIdP(idpConfig, false);
    idpConfig.getLocalProvidersConfiguration().setSAML2FunctionalityEnabled(Boolean.TRUE);
    idpConfig.getLocalProvidersConfiguration().setOperationalMode(SAML2OperationalMode.IDENTITY_PROVIDER);

    SAML2Config proxyConfig = global.createNewSAML2Configuration("prxproxy");
    local(proxyConfig, "prxproxy");
    localIdP(proxyConfig, true);
    localSP(proxyConfig, SAML2IdPSelectionMode.AUTOMATIC);
    proxyConfig.getLocalProvidersConfiguration().setSAML2FunctionalityEnabled(Boolean.TRUE);
    proxyConfig.getLocalProvidersConfiguration().setOperationalMode(SAML2OperationalMode.IDENTITY_AND_SERVICE_PROVIDERS);

    SAML2Config spConfig = global.getDefaultSAML2Configuration();
    local(spConfig, "prxsp");
    localSP(spConfig, SAML2IdPSelectionMode.MANUAL);
    spConfig.getLocalProvidersConfiguration().setSAML2FunctionalityEnabled(Boolean.TRUE);
    spConfig.getLocalProvidersConfiguration().setOperationalMode(SAML2OperationalMode.SERVICE_PROVIDER);

    // trust from each side's metadata: SP - IdP, SP - proxy (as IdP), proxy (as SP) - IdP
    trust(spConfig, idpConfig, idp, keys, cert);
    trust(spConfig, proxyConfig, proxy, keys, cert);
    trust(proxyConfig, idpConfig, idp, keys, cert);
    proxyConfig.getTrustedIdPsConfiguration().setDefaultTrustedIdPName("prxidp");
    spConfig.getTrustedIdPsConfiguration().setDefaultTrustedIdPName("prxidp");
  }

  @AfterClass
  public static void stop() throws Exception {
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
    visited.clear();
    HttpResponse<String> page = follow(get(idp + "/saml2/idp/slo/prxidp?RelayState="
        + URLEncoder.encode(idp + "/saml2/idp/error", "UTF-8")));
    assertEquals(page.uri() + ": " + page.body(), "/saml2/idp/error", page.uri().getPath());
    assertTrue(visited.toString(), visited.contains(sp + "/saml2/sp/slo"));
    assertLoggedOff();

    // over SOAP: with the SP's SOAP endpoint /soap/saml2/sp/slo as its default logout endpoint, the IdP
    // sends its LogoutRequest there itself; the browser goes straight on to the RelayState
    defaultLogoutEndpoint(SAML2Binding.SOAP_BINDING);
    try {
      logon("prxidp", "/saml2/idp/sso/prxidp");
      visited.clear();
      page = follow(get(idp + "/saml2/idp/slo/prxidp?RelayState=" + URLEncoder.encode(idp + "/saml2/idp/error", "UTF-8")));
      assertEquals(page.uri() + ": " + page.body(), "/saml2/idp/error", page.uri().getPath());
      assertTrue(visited.toString(), !visited.contains(sp + "/saml2/sp/slo"));
      assertLoggedOff();
    } finally {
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
      copy.setIndex(endpoint.getIndex() < 0 ? null : Integer.valueOf(endpoint.getIndex()));
      copy.setLocation(endpoint.getLocation());
      copy.setResponseLocation(endpoint.getResponseLocation());
      copy.setDestinationName(endpoint.getDestinationName());
      boolean slo = endpoint.getService() == SAML2Service.SINGLE_LOGOUT_SERVICE;
      copy.setDefault(Boolean.valueOf(slo ? !found && endpoint.getBinding() == binding : endpoint.isDefault()));
      found |= slo && endpoint.getBinding() == binding;
      endpoints.add(copy);
    }
    SAML2ModifiableTrustedSP modifiable = trusted.getModifiableTrustedSP();
    modifiable.setEndpoints(endpoints);
    modifiable.writeProvider();
    assertEquals(binding, global.getSAML2Configuration("prxidp").getTrustedSPsConfiguration().getTrustedSP("prxsp")
        .getDefaultSingleLogoutEndpoint().getBinding());
  }

  @Test
  public void proxyingIdPForwardsToTheIdP() throws Exception {
    // SP -> proxy -> IdP (logon) -> proxy -> SP: the proxy's SP side (assertion consumer /saml2/sp/acs)
    // hands the IdP's response back to the proxy's SSO endpoint, which answers the SP's request
    visited.clear();
    logon("prxproxy", "/saml2/idp/sso/prxidp");
    assertEquals(visited.toString(), 2, Collections.frequency(visited, proxy + "/saml2/idp/sso/prxproxy"));
    assertTrue(visited.toString(), visited.stream().anyMatch(url -> url.startsWith(proxy + "/saml2/sp/acs")));
  }

  /** Logs on at the SP's page through the IdP the user picks; the logon happens at IDPPATH. */
  private void logon(String picked, String idpPath) throws Exception {
    HttpResponse<String> page = pickIdP(follow(get(sp + "/saml2/sp/app")), picked);
    assertEquals(page.uri() + ": " + page.body(), idpPath, page.uri().getPath());
    assertEquals(401, page.statusCode());
    Map<String, String> logon = new LinkedHashMap<>(lastForm);
    logon.put("j_username", "prxuser");
    logon.put("j_password", "Secret12");
    page = follow(post(page.uri().toString(), logon));
    assertEquals(page.uri() + ": " + page.body(), 200, page.statusCode());
    assertEquals(page.uri().toString(), sp + "/saml2/sp/app", sp + page.uri().getPath());
    assertTrue(page.body(), page.body().contains("<b>Unique Name</B> prxuser<br>"));
  }

  /** Neither the SP's nor the IdP's session is left: the page asks for a new logon at the IdP. */
  private void assertLoggedOff() throws Exception {
    HttpResponse<String> page = pickIdP(follow(get(sp + "/saml2/sp/app")), "prxidp");
    assertEquals(page.uri() + ": " + page.body(), "/saml2/idp/sso/prxidp", page.uri().getPath());
    assertEquals(page.body(), 401, page.statusCode());
  }

  /** The URLs the browser asked for (without query). */
  private final List<String> visited = new ArrayList<>();

  private HttpResponse<String> get(String url) throws Exception {
    visited.add(url.replaceFirst("\\?.*", ""));
    return browser.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString());
  }

  private HttpResponse<String> post(String url, Map<String, String> form) throws Exception {
    visited.add(url.replaceFirst("\\?.*", ""));
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, String> e : form.entrySet()) {
      body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
          .append(URLEncoder.encode(e.getValue(), "UTF-8"));
    }
    return browser.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type",
        "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  private Map<String, String> lastForm;

  /** Answers the logon application's IdP selection page (the salt it carries included). */
  private HttpResponse<String> pickIdP(HttpResponse<String> page, String idp) throws Exception {
    assertTrue(page.statusCode() + " " + page.body(), page.body().contains("name=\"j_saml2idp\" value=\"" + idp + "\""));
    Matcher salt = Pattern.compile("name=\"saml2_salt\" value=\"([^\"]*)\"").matcher(page.body());
    assertTrue(page.body(), salt.find());
    Map<String, String> answer = new LinkedHashMap<>();
    answer.put("saml2_salt", salt.group(1));
    answer.put("saml2idpselected", "logonapp");
    answer.put("j_saml2idp", idp);
    return follow(post(page.uri().toString(), answer));
  }

  /** Follows redirects and self-submitting forms (SAML POST binding) as a browser does. */
  private HttpResponse<String> follow(HttpResponse<String> page) throws Exception {
    for (int i = 0; i < 20; i++) {
      if (page.statusCode() == 307) {
        page = post(page.uri().resolve(page.headers().firstValue("Location").get()).toString(), lastForm);
        continue;
      }
      if (page.statusCode() / 100 == 3) {
        page = get(page.uri().resolve(page.headers().firstValue("Location").get()).toString());
        continue;
      }
      Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"[^>]*>(.*?)</form>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE)
          .matcher(page.body());
      if (!form.find() || !form.group(2).contains("SAML")) {
        return page;
      }
      Map<String, String> fields = new LinkedHashMap<>();
      Matcher input = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form.group(2));
      while (input.find()) {
        fields.put(input.group(1), input.group(2).replace("&#x2b;", "+").replace("&#x3d;", "=").replace("&amp;", "&"));
      }
      lastForm = fields;
      page = post(page.uri().resolve(form.group(1).replace("&amp;", "&")).toString(), fields);
    }
    return page;
  }

  private static void local(SAML2Config config, String name) throws Exception {
    SAML2ModifiableLocalProvider local = config.getLocalProvidersConfiguration().getLocalProvider()
        .getModifiableLocalProvider();
    local.setName(name);
    local.setKeyStoreViewName("prxsso.jks");
    local.setSigningKeyPairName("prxsso");
    local.setPlainHTTPConnectionsEnabled(Boolean.TRUE);
    local.writeProvider();
  }

  private static void localIdP(SAML2Config config, boolean proxying) throws Exception {
    SAML2ModifiableLocalIdP localIdP = config.getLocalProvidersConfiguration().getLocalIdP().getModifiableLocalIdP();
    localIdP.setProxyingEnforced(Boolean.valueOf(proxying));
    localIdP.setSingleSignOnSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    localIdP.setSingleLogoutSupportedBindings(new HashSet<>(Arrays.asList(SAML2Binding.HTTP_POST_BINDING, SAML2Binding.SOAP_BINDING)));
    SAML2IdPAuthenticationContextSetter password = SAML2CfgSetterFactory.getInstance()
        .createSAML2IdPAuthenticationContext();
    password.setSAML2AuthenticationContext(SAML2AuthenticationContext.PASSWORD.getName());
    password.setLoginModuleName("com.sap.engine.services.security.server.jaas.BasicPasswordLoginModule");
    localIdP.setIdPAuthnContexts(Collections.singleton(password));
    localIdP.setDefaultAuthnContextNamesHTTP(Collections.singletonList(SAML2AuthenticationContext.PASSWORD.getName()));
    localIdP.writeProvider();
  }

  private static void localSP(SAML2Config config, SAML2IdPSelectionMode selection) throws Exception {
    SAML2ModifiableLocalSP localSP = config.getLocalProvidersConfiguration().getLocalSP().getModifiableLocalSP();
    localSP.setAssertionConsumerSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    localSP.setSingleLogoutSupportedBindings(new HashSet<>(Arrays.asList(SAML2Binding.HTTP_POST_BINDING, SAML2Binding.SOAP_BINDING)));
    localSP.setIdPSelectionMode(selection);
    localSP.writeProvider();
  }

  /** SP trusts IDP (reached at IDPBASE) and the other way round; name IDs are logon IDs. */
  private static void trust(SAML2Config sp, SAML2Config idp, String idpBase, KeyPair keys, X509Certificate cert)
      throws Exception {
    String spBase = sp.isDefaultSAML2Config() ? SAML2ProxyTest.sp : proxy;
    sp.createTrustedProviders(new SAML2Metadata(idp.getLocalProvidersConfiguration().obtainMetadata(
        new SAML2EndpointURL(idpBase), keys.getPrivate(), cert, SAML2MetadataMode.ONLY_IDP_SSO_DESCRIPTOR))
        .getMetadataTrustedProviders());
    idp.createTrustedProviders(new SAML2Metadata(sp.getLocalProvidersConfiguration().obtainMetadata(
        new SAML2EndpointURL(spBase), keys.getPrivate(), cert, SAML2MetadataMode.ONLY_SP_SSO_DESCRIPTOR))
        .getMetadataTrustedProviders());
    String idpName = idp.getLocalProvidersConfiguration().getLocalProvider().getName();
    String spName = sp.getLocalProvidersConfiguration().getLocalProvider().getName();
    SAML2ModifiableTrustedIdP trustedIdP = sp.getTrustedIdPsConfiguration().getTrustedIdP(idpName)
        .getModifiableTrustedIdP();
    trustedIdP.setEnabled(true);
    trustedIdP.setDefaultNameIdFormat(SAML2NameIdFormat.UNSPECIFIED);
    SAML2NameIdFormatUnspecifiedSetter byLogonId = SAML2CfgSetterFactory.getInstance()
        .createSAML2NameIdFormatUnspecified();
    byLogonId.setSupported(true);
    byLogonId.setType(NameIdFormatUnspecifiedOption.LOGON_ID);
    trustedIdP.setNameIdFormatUnspecified(byLogonId);
    trustedIdP.writeProvider();
    SAML2ModifiableTrustedSP trustedSP = idp.getTrustedSPsConfiguration().getTrustedSP(spName)
        .getModifiableTrustedSP();
    trustedSP.setEnabled(true);
    SAML2NameIdFormatUnspecifiedTrustedSPSetter logonId = SAML2CfgSetterFactory.getInstance()
        .createSAML2NameIdFormatUnspecifiedTrustedSP();
    logonId.setSupported(true);
    logonId.setType(NameIdFormatUnspecifiedOption.LOGON_ID);
    trustedSP.setNameIdFormatUnspecified(logonId);
    trustedSP.writeProvider();
  }
}
