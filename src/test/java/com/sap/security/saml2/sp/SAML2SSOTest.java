package com.sap.security.saml2.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.Server;
import com.sap.engine.services.security.login.SessionManager;
import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.security.core.UmeStartTest;
import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.SAML2CfgSetterFactory;
import com.sap.security.saml2.cfg.enums.NameIdFormatPersistentTrustedSPOption;
import com.sap.security.saml2.cfg.enums.NameIdFormatUnspecifiedOption;
import com.sap.security.saml2.cfg.enums.SAML2AuthenticationContext;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2FederationModeTrustedIdP;
import com.sap.security.saml2.cfg.enums.SAML2IdPSelectionMode;
import com.sap.security.saml2.cfg.enums.SAML2MetadataMode;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SAML2OperationalMode;
import com.sap.security.saml2.cfg.enums.SAML2UserIDMappingMode;
import com.sap.security.saml2.cfg.enums.SAML2UserIDSource;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableGlobalSettings;
import com.sap.security.saml2.cfg.interfaces.write.SAML2IdPAuthenticationContextSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalProvider;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatPersistentTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedTrustedSPSetter;
import com.sap.security.saml2.cfg.ljsadapters.SAML2CfgKeystoreServiceLJSAdapter;
import com.sap.security.saml2.cfg.metadata.SAML2EndpointURL;
import com.sap.security.saml2.cfg.metadata.SAML2Metadata;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;

import java.io.File;
import java.lang.management.ManagementFactory;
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
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;
import javax.security.auth.x500.X500Principal;

import javax.naming.InitialContext;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J50: browser SSO between the local IdP (/saml2/idp, configuration "j50idp") and the local SP
 * (/saml2/sp, the default configuration named "j50sp", the shipped login stack SAML2 with the
 * SAML2LoginModule, the shipped authentication schemes for its logout), which trust
 * each other through their generated metadata. A browser-like client asks the SP's application
 * page, is sent to the IdP, logs on there with a UME user, is posted back to the SP's assertion
 * consumer and reaches the page. The logout ends the sessions at both sides. Then, with persistent
 * name IDs, a user unknown at the SP is created by federation once confirmed on the logon
 * application's page, and the IdP changes and ends that federation (ManageNameID) at the SP.
 */
public class SAML2SSOTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
      .followRedirects(HttpClient.Redirect.NEVER).build();

  @Test
  public void ssoFromSPToIdPAndBack() throws Exception {
    if (System.getProperty("sys.global.dir") == null) {
      System.setProperty("sys.global.dir", Files.createTempDirectory("saml2-cfg").toString());
    }
    UmeStartTest.startShipped("ume.testum=true");
    IUserMaint user = UMFactory.getUserFactory().newUser("j50user");
    user.setLastName("j50user");
    user.save();
    user.commit();
    IUserAccount account = UMFactory.getUserAccountFactory().newUserAccount("j50user", user.getUniqueID());
    account.setPassword("Secret12");
    account.save();
    account.commit();

    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    X500Principal dn = new X500Principal("CN=j50.sso");
    long now = System.currentTimeMillis();
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn,
        BigInteger.ONE, new Date(now - 60000), new Date(now + 3600000), dn, keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
    keystore.load(null, null);
    keystore.setKeyEntry("j50sso", keys.getPrivate(), SAML2CfgKeystoreServiceLJSAdapter.DEFAULT_PASSWORD,
        new Certificate[] {cert});
    SAML2CfgServicesManager.getInstance().getCfgKeystoreServiceInstance().storeKeystore(keystore, "j50sso.jks");

    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    String base = "http://127.0.0.1:" + port;
    File serverSettings = new File(folder.getRoot(), "server.properties");
    try (Writer out = new FileWriter(serverSettings)) {
      out.write("configuration.folder=" + new File(folder.getRoot(), "configuration").getPath() + "\n"
          + "http.host=127.0.0.1\nhttp.port=" + port + "\n"
          + "jaas.config=stubs/src/main/server/jaas.config\n"
          + "service.keystore=com.sap.engine.services.keystore.KeystoreServiceFrame\n"
          + "service.security=com.sap.engine.services.security.SecurityServerFrame\n"
          + "service.timeout=com.sap.engine.services.timeout.TimeoutServiceFrame\n"
          + "service.tc~sec~securestorage~service=com.sap.security.core.server.securestorage.SecureStorageServiceFrame\n"
          + "service.tc~sec~destinations~service=com.sap.security.core.server.destinations.service.DestinationServiceFrame\n"
          + "datasource.jdbc/SAML2_IDP_DS=jdbc:h2:mem:idpj50;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM "
          + "'classpath:com/sap/security/saml2/idp/core/persistence/saml2idp.sql'\n"
          + "webapp./logon=009_core/src/main/webapp\n"
          + "webapp./saml2/idp=036_idp/src/main/webapp\n"
          + "webapp./saml2/sp=040_endpoints/src/main/webapp\n"
          + "webapp./soap/saml2/sp=040_endpoints/src/main/soap\n");
    }
    Server server = new Server(serverSettings);
    server.start();
    // the SAML 2 configuration, first read in the server, registered its management MBean
    assertEquals(1, ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("*:name=saml2.cfg,*"), null).size());
    SAML2GlobalConfig global = SAML2CfgFactory.getSAML2GlobalConfig();
    SAML2ModifiableGlobalSettings settings = global.getGlobalSettings().getModifiableGlobalSettings();
    settings.setControlFlag(Integer.valueOf(1));
    settings.write();

    SAML2Config idp = global.createNewSAML2Configuration("j50idp");
    local(idp, "j50idp");
    SAML2ModifiableLocalIdP localIdP = idp.getLocalProvidersConfiguration().getLocalIdP().getModifiableLocalIdP();
    localIdP.setSingleSignOnSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    localIdP.setSingleLogoutSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    // the IdP's logon: user name and password through the engine's login module
    SAML2IdPAuthenticationContextSetter password = SAML2CfgSetterFactory.getInstance()
        .createSAML2IdPAuthenticationContext();
    password.setSAML2AuthenticationContext(SAML2AuthenticationContext.PASSWORD.getName());
    password.setLoginModuleName("com.sap.engine.services.security.server.jaas.BasicPasswordLoginModule");
    // a new IdP session introduces the IdP in the common domain cookie
    localIdP.setUseInternalIdPDiscoveryWriteService(Boolean.TRUE);
    localIdP.setCDCDomain("saml2.test");
    localIdP.setCDCMaxAge(3600);
    localIdP.setIdPAuthnContexts(Collections.singleton(password));
    localIdP.setDefaultAuthnContextNamesHTTP(Collections.singletonList(SAML2AuthenticationContext.PASSWORD.getName()));
    // the IdP changes and ends federations (ManageNameID) through the browser
    localIdP.setManageNameIDSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    localIdP.setIdPInitiatedMNIEnabled(Boolean.TRUE);
    localIdP.writeProvider();
    idp.getLocalProvidersConfiguration().setSAML2FunctionalityEnabled(Boolean.TRUE);
    idp.getLocalProvidersConfiguration().setOperationalMode(SAML2OperationalMode.IDENTITY_PROVIDER);

    // the SP is the default configuration, the one of the shipped login stack SAML2
    SAML2Config sp = global.getDefaultSAML2Configuration();
    local(sp, "j50sp");
    SAML2ModifiableLocalSP localSP = sp.getLocalProvidersConfiguration().getLocalSP().getModifiableLocalSP();
    localSP.setAssertionConsumerSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    localSP.setSingleLogoutSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    // the user picks the IdP on the logon application's page
    localSP.setIdPSelectionMode(SAML2IdPSelectionMode.MANUAL);
    localSP.setManageNameIDSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    localSP.setIdPInitiatedMNIEnabled(Boolean.TRUE);
    localSP.writeProvider();
    sp.getLocalProvidersConfiguration().setSAML2FunctionalityEnabled(Boolean.TRUE);
    sp.getLocalProvidersConfiguration().setOperationalMode(SAML2OperationalMode.SERVICE_PROVIDER);

    try {
      SAML2EndpointURL endpoints = new SAML2EndpointURL(base);
      // the browser reaches the IdP under another host name: its cookies, and so its client
      // context (one per client across the web apps of a server), are the IdP's own, as with two servers
      sp.createTrustedProviders(new SAML2Metadata(idp.getLocalProvidersConfiguration().obtainMetadata(
          new SAML2EndpointURL("http://localhost:" + port),
          keys.getPrivate(), cert, SAML2MetadataMode.ONLY_IDP_SSO_DESCRIPTOR)).getMetadataTrustedProviders());
      idp.createTrustedProviders(new SAML2Metadata(sp.getLocalProvidersConfiguration().obtainMetadata(endpoints,
          keys.getPrivate(), cert, SAML2MetadataMode.ONLY_SP_SSO_DESCRIPTOR)).getMetadataTrustedProviders());
      SAML2ModifiableTrustedIdP trustedIdP = sp.getTrustedIdPsConfiguration().getTrustedIdP("j50idp")
          .getModifiableTrustedIdP();
      trustedIdP.setEnabled(true);
      trustedIdP.setDefaultNameIdFormat(SAML2NameIdFormat.UNSPECIFIED);
      SAML2NameIdFormatUnspecifiedSetter byLogonId = SAML2CfgSetterFactory.getInstance()
          .createSAML2NameIdFormatUnspecified();
      byLogonId.setSupported(true);
      byLogonId.setType(NameIdFormatUnspecifiedOption.LOGON_ID);
      trustedIdP.setNameIdFormatUnspecified(byLogonId);
      trustedIdP.writeProvider();
      sp.getTrustedIdPsConfiguration().setDefaultTrustedIdPName("j50idp");
      SAML2ModifiableTrustedSP trustedSP = idp.getTrustedSPsConfiguration().getTrustedSP("j50sp")
          .getModifiableTrustedSP();
      trustedSP.setEnabled(true);
      SAML2NameIdFormatUnspecifiedTrustedSPSetter logonId = SAML2CfgSetterFactory.getInstance()
          .createSAML2NameIdFormatUnspecifiedTrustedSP();
      logonId.setSupported(true);
      logonId.setType(NameIdFormatUnspecifiedOption.LOGON_ID);
      trustedSP.setNameIdFormatUnspecified(logonId);
      trustedSP.writeProvider();

      HttpResponse<String> page = get(base + "/saml2/sp/app");
      page = pickIdP(follow(page), "j50idp");
      // the SP posted its AuthnRequest to the IdP, which asks for the user's logon
      assertTrue(page.uri() + ": " + page.body(), page.uri().getPath().equals("/saml2/idp/sso/j50idp"));
      // the IdP's runtime login found no credentials: the browser is challenged for them
      assertEquals(401, page.statusCode());
      assertTrue(page.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic "));
      // the logon form posts the IdP's request again with the user's credentials; the IdP posts its
      // response to the SP's assertion consumer /saml2/sp/acs, which hands it on to the page
      Map<String, String> logon = new LinkedHashMap<>(lastForm);
      logon.put("j_username", "j50user");
      logon.put("j_password", "Secret12");
      page = post(page.uri().toString(), logon);
      String cdc = page.headers().allValues("set-cookie").stream().filter(c -> c.startsWith("_saml_idp="))
          .findFirst().orElse(page.statusCode() + " " + page.headers().map());
      assertTrue(cdc, cdc.contains("HttpOnly") && cdc.contains("Domain=.saml2.test"));
      assertTrue(cdc, !cdc.substring(0, cdc.indexOf(';')).contains(" "));
      page = follow(page);
      assertEquals(page.uri() + ": " + page.body(), 200, page.statusCode());
      assertEquals("/saml2/sp/app", page.uri().getPath());
      assertTrue(page.body(), page.body().contains("<b>Unique Name</B> j50user<br>"));

      // the application logs the user off (user management logout): the SP's login module sends a
      // LogoutRequest to the IdP, whose LogoutResponse comes back to the SP's SLO endpoint
      page = follow(get(base + "/saml2/sp/logoff?cmd=2"));
      assertEquals(page.uri() + ": " + page.body(), 200, page.statusCode());
      assertTrue(page.uri() + ": " + page.body(), page.uri().getPath().startsWith("/saml2/sp/"));
      // both sessions are gone: the page needs a new logon at the IdP
      page = pickIdP(follow(get(base + "/saml2/sp/app")), "j50idp");
      assertEquals(page.uri() + ": " + page.body(), "/saml2/idp/sso/j50idp", page.uri().getPath());
      assertTrue(page.body(), !page.body().contains("j50user"));

      // back-channel logout over SOAP reaches the SLO endpoints of the IdP and of the SP
      // (/soap/saml2/sp/slo), which answer with a SOAP message, not with a browser logon
      String logoutRequest = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
          + "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" "
          + "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_j50\" Version=\"2.0\" "
          + "IssueInstant=\"2026-01-01T00:00:00Z\"><saml:Issuer>%s</saml:Issuer><saml:NameID>j50user</saml:NameID>"
          + "</samlp:LogoutRequest></soap:Body></soap:Envelope>";
      for (String[] slo : new String[][] {{"/saml2/idp/slo/j50idp", "j50sp"}, {"/soap/saml2/sp/slo", "j50idp"}}) {
        HttpResponse<String> soap = browser.send(HttpRequest.newBuilder(URI.create(base + slo[0]))
            .header("Content-Type", "text/xml").header("SOAPAction", "\"\"")
            .POST(HttpRequest.BodyPublishers.ofString(String.format(logoutRequest, slo[1]))).build(),
            HttpResponse.BodyHandlers.ofString());
        assertTrue(slo[0] + ": " + soap.statusCode() + " " + soap.body(), soap.body().contains("Envelope"));
      }

      // federation by persistent name IDs: the IdP keeps the user's ID for the SP in a user
      // attribute, the SP looks its user up by another attribute, which no user has yet
      SAML2NameIdFormatPersistentTrustedSPSetter persistentAtIdP = SAML2CfgSetterFactory.getInstance()
          .createSAML2NameIdFormatPersistentTrustedSP();
      persistentAtIdP.setSupported(true);
      persistentAtIdP.setType(NameIdFormatPersistentTrustedSPOption.USER_ATTRIBUTE);
      persistentAtIdP.setUMEAttributeNamespace("j50.idp");
      persistentAtIdP.setUMEAttributeName("j50sp");
      persistentAtIdP.setSPProvidedIdUMEAttributeNamespace("j50.idp");
      persistentAtIdP.setSPProvidedIdUMEAttributeName("j50sp.spid");
      trustedSP = idp.getTrustedSPsConfiguration().getTrustedSP("j50sp").getModifiableTrustedSP();
      trustedSP.setNameIdFormatPersistent(persistentAtIdP);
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
      federation.setAutomaticAccountCreationAllowed(Boolean.TRUE);
      trustedIdP = sp.getTrustedIdPsConfiguration().getTrustedIdP("j50idp").getModifiableTrustedIdP();
      trustedIdP.setDefaultNameIdFormat(SAML2NameIdFormat.PERSISTENT);
      trustedIdP.setIdentityFederation(federation);
      trustedIdP.writeProvider();

      // the user logs on at the IdP, the SP knows nobody with that name ID and asks on the logon
      // application's page whether to create a user: confirmed (with the page's salt), it does
      page = pickIdP(follow(get(base + "/saml2/sp/app")), "j50idp");
      logon = new LinkedHashMap<>(lastForm);
      logon.put("j_username", "j50user");
      logon.put("j_password", "Secret12");
      page = follow(post(page.uri().toString(), logon));
      assertTrue(page.statusCode() + " " + page.body(), page.body().contains("name=\"automaticAccountCreation\""));
      // the page posts the salt and the IdP's response again, with which the login resumes
      Map<String, String> create = new LinkedHashMap<>();
      Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(page.body());
      while (hidden.find()) {
        create.put(hidden.group(1), hidden.group(2).replace("&quot;", "\"").replace("&amp;", "&"));
      }
      assertEquals(create.keySet().toString(), salt(page), create.get("saml2_salt"));
      assertTrue(create.keySet().toString(), create.containsKey("SAMLResponse"));
      create.put("automaticAccountCreation", "true");
      Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\">").matcher(page.body());
      assertTrue(page.body(), action.find());
      page = follow(post(page.uri().resolve(action.group(1).replace("&amp;", "&")).toString(), create));
      assertEquals(page.uri() + ": " + page.body(), "/saml2/sp/app", page.uri().getPath());
      Matcher created = Pattern.compile("<b>Unique Name</B> ([^<]*)<br>").matcher(page.body());
      assertTrue(page.body(), created.find() && !created.group(1).equals("j50user"));
      String persistentId = UMFactory.getUserFactory().getUserByLogonID("j50user").getAttribute("j50.idp", "j50sp")[0];
      IUser spUser = UMFactory.getUserFactory().getUserByLogonID(created.group(1));
      assertEquals(persistentId, spUser.getAttribute("j50.sp", "j50idp")[0]);

      // the IdP gives the federation a new name ID: the SP's user and login session follow it
      page = follow(get("http://localhost:" + port + "/saml2/idp/mni/j50idp?provider=j50sp&action=change"));
      assertTrue(page.uri() + ": " + page.body(), page.body().contains("Change of the federation between j50idp and j50sp succeeded."));
      String newId = UMFactory.getUserFactory().getUserByLogonID("j50user").getAttribute("j50.idp", "j50sp")[0];
      assertTrue(newId, !newId.equals(persistentId));
      spUser = UMFactory.getUserFactory().getUserByLogonID(created.group(1));
      assertEquals(newId, spUser.getAttribute("j50.sp", "j50idp")[0]);
      assertEquals(1, SessionManager.getInstance().getClientContextsBySecurityAttribute(
          ServiceProviderUtil.composeClusterNameIdValue("j50sp", "j50idp", newId)).size());
      // and ends it: the SP's user no longer holds the name ID, no login session is found by it
      page = follow(get("http://localhost:" + port + "/saml2/idp/mni/j50idp?provider=j50sp&action=terminate"));
      assertTrue(page.uri() + ": " + page.body(), page.body().contains("of the federation between j50idp and j50sp succeeded."));
      spUser = UMFactory.getUserFactory().getUserByLogonID(created.group(1));
      assertEquals(null, spUser.getAttribute("j50.sp", "j50idp"));
      assertEquals(0, SessionManager.getInstance().getClientContextsBySecurityAttribute(
          ServiceProviderUtil.composeClusterNameIdValue("j50sp", "j50idp", newId)).size());
    } finally {
      server.stop();
      global.deleteSAML2Configuration("j50idp");
    }
  }

  private HttpResponse<String> get(String url) throws Exception {
    return browser.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString());
  }

  private HttpResponse<String> post(String url, Map<String, String> form) throws Exception {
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
    Map<String, String> answer = new LinkedHashMap<>();
    answer.put("saml2_salt", salt(page));
    answer.put("saml2idpselected", "logonapp");
    answer.put("j_saml2idp", idp);
    return follow(post(page.uri().toString(), answer));
  }

  /** The salt of the session that the logon application's page carries. */
  private static String salt(HttpResponse<String> page) {
    Matcher salt = Pattern.compile("name=\"saml2_salt\" value=\"([^\"]*)\"").matcher(page.body());
    assertTrue(page.body(), salt.find());
    return salt.group(1);
  }

  /** Follows redirects and self-submitting forms (SAML POST binding) as a browser does. */
  private HttpResponse<String> follow(HttpResponse<String> page) throws Exception {
    for (int i = 0; i < 10; i++) {
      if (page.statusCode() == 307) {
        // the method and the form go on (the assertion consumer hands the response to the page)
        page = post(page.uri().resolve(page.headers().firstValue("Location").get()).toString(), lastForm);
        continue;
      }
      if (page.statusCode() / 100 == 3) {
        page = get(page.uri().resolve(page.headers().firstValue("Location").get()).toString());
        continue;
      }
      Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"[^>]*>(.*?)</form>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE)
          .matcher(page.body());
      // the logon application's page (it carries the salt) waits for the user
      if (!form.find() || !form.group(2).contains("SAML") || form.group(2).contains("saml2_salt")) {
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
    local.setKeyStoreViewName("j50sso.jks");
    local.setSigningKeyPairName("j50sso");
    local.setPlainHTTPConnectionsEnabled(Boolean.TRUE);
    local.writeProvider();
  }
}
