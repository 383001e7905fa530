package com.sap.security.saml2.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.Server;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.security.core.UmeStartTest;
import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.SAML2CfgSetterFactory;
import com.sap.security.saml2.cfg.enums.NameIdFormatUnspecifiedOption;
import com.sap.security.saml2.cfg.enums.SAML2AuthenticationContext;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2IdPSelectionMode;
import com.sap.security.saml2.cfg.enums.SAML2MetadataMode;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SAML2OperationalMode;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.write.SAML2BackChannelSecurityPolicySetter;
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
import com.sap.security.saml2.cfg.util.DestinationUtil;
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
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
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

  private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
      .followRedirects(HttpClient.Redirect.NEVER).build();

  @Test
  public void artifactResolvedOverSoapByTheTrustedPartnerOnly() throws Exception {
    if (System.getProperty("sys.global.dir") == null) {
      System.setProperty("sys.global.dir", Files.createTempDirectory("saml2-cfg").toString());
    }
    UmeStartTest.startShipped("ume.testum=true");
    user("j50user");
    // the SP's user at the IdP's back channel
    user("j50artsp");

    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    X500Principal dn = new X500Principal("CN=j50.art");
    long now = System.currentTimeMillis();
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn,
        BigInteger.ONE, new Date(now - 60000), new Date(now + 3600000), dn, keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
    keystore.load(null, null);
    keystore.setKeyEntry("j50art", keys.getPrivate(), SAML2CfgKeystoreServiceLJSAdapter.DEFAULT_PASSWORD,
        new Certificate[] {cert});
    SAML2CfgServicesManager.getInstance().getCfgKeystoreServiceInstance().storeKeystore(keystore, "j50art.jks");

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
          + "datasource.jdbc/SAML2_IDP_DS=jdbc:h2:mem:idpart;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM "
          + "'classpath:com/sap/security/saml2/idp/core/persistence/saml2idp.sql'\n"
          + "webapp./logon=009_core/src/main/webapp\n"
          + "webapp./saml2/idp=036_idp/src/main/webapp\n"
          + "webapp./saml2/sp=040_endpoints/src/main/webapp\n"
          + "webapp./saml2/ars=038_lib/src/main/webapp\n");
    }
    Server server = new Server(serverSettings);
    server.start();
    SAML2GlobalConfig global = SAML2CfgFactory.getSAML2GlobalConfig();
    SAML2ModifiableGlobalSettings settings = global.getGlobalSettings().getModifiableGlobalSettings();
    settings.setControlFlag(Integer.valueOf(1));
    settings.write();

    SAML2Config idp = global.createNewSAML2Configuration("j50art");
    local(idp, "j50art");
    SAML2ModifiableLocalIdP localIdP = idp.getLocalProvidersConfiguration().getLocalIdP().getModifiableLocalIdP();
    localIdP.setSingleSignOnSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    SAML2IdPAuthenticationContextSetter password = SAML2CfgSetterFactory.getInstance()
        .createSAML2IdPAuthenticationContext();
    password.setSAML2AuthenticationContext(SAML2AuthenticationContext.PASSWORD.getName());
    password.setLoginModuleName("com.sap.engine.services.security.server.jaas.BasicPasswordLoginModule");
    localIdP.setIdPAuthnContexts(Collections.singleton(password));
    localIdP.setDefaultAuthnContextNamesHTTP(Collections.singletonList(SAML2AuthenticationContext.PASSWORD.getName()));
    // the IdP's back channel takes its trusted partners with HTTP basic authentication
    SAML2BackChannelSecurityPolicySetter backChannel = SAML2CfgSetterFactory.getInstance()
        .createSAML2BackChannelSecurityPolicy();
    backChannel.setAuthenticationEnabled(true);
    backChannel.setHTTPBasicAuthenticationAccepted(true);
    localIdP.writeProvider();
    SAML2ModifiableLocalProvider idpProvider = idp.getLocalProvidersConfiguration().getLocalProvider()
        .getModifiableLocalProvider();
    idpProvider.setBackChannelSecurityPolicy(backChannel);
    idpProvider.writeProvider();
    idp.getLocalProvidersConfiguration().setSAML2FunctionalityEnabled(Boolean.TRUE);
    idp.getLocalProvidersConfiguration().setOperationalMode(SAML2OperationalMode.IDENTITY_PROVIDER);

    SAML2Config sp = global.getDefaultSAML2Configuration();
    local(sp, "j50artsp");
    SAML2ModifiableLocalSP localSP = sp.getLocalProvidersConfiguration().getLocalSP().getModifiableLocalSP();
    // the IdP answers with an artifact
    localSP.setAssertionConsumerSupportedBindings(Collections.singleton(SAML2Binding.HTTP_ARTIFACT_BINDING));
    localSP.setIdPSelectionMode(SAML2IdPSelectionMode.MANUAL);
    localSP.writeProvider();
    sp.getLocalProvidersConfiguration().setSAML2FunctionalityEnabled(Boolean.TRUE);
    sp.getLocalProvidersConfiguration().setOperationalMode(SAML2OperationalMode.SERVICE_PROVIDER);

    try {
      sp.createTrustedProviders(new SAML2Metadata(idp.getLocalProvidersConfiguration().obtainMetadata(
          new SAML2EndpointURL("http://localhost:" + port), keys.getPrivate(), cert,
          SAML2MetadataMode.ONLY_IDP_SSO_DESCRIPTOR)).getMetadataTrustedProviders());
      idp.createTrustedProviders(new SAML2Metadata(sp.getLocalProvidersConfiguration().obtainMetadata(
          new SAML2EndpointURL(base), keys.getPrivate(), cert, SAML2MetadataMode.ONLY_SP_SSO_DESCRIPTOR))
          .getMetadataTrustedProviders());
      SAML2ModifiableTrustedIdP trustedIdP = sp.getTrustedIdPsConfiguration().getTrustedIdP("j50art")
          .getModifiableTrustedIdP();
      trustedIdP.setEnabled(true);
      trustedIdP.setDefaultNameIdFormat(SAML2NameIdFormat.UNSPECIFIED);
      SAML2NameIdFormatUnspecifiedSetter byLogonId = SAML2CfgSetterFactory.getInstance()
          .createSAML2NameIdFormatUnspecified();
      byLogonId.setSupported(true);
      byLogonId.setType(NameIdFormatUnspecifiedOption.LOGON_ID);
      trustedIdP.setNameIdFormatUnspecified(byLogonId);
      trustedIdP.writeProvider();
      sp.getTrustedIdPsConfiguration().setDefaultTrustedIdPName("j50art");
      SAML2ModifiableTrustedSP trustedSP = idp.getTrustedSPsConfiguration().getTrustedSP("j50artsp")
          .getModifiableTrustedSP();
      trustedSP.setEnabled(true);
      SAML2NameIdFormatUnspecifiedTrustedSPSetter logonId = SAML2CfgSetterFactory.getInstance()
          .createSAML2NameIdFormatUnspecifiedTrustedSP();
      logonId.setSupported(true);
      logonId.setType(NameIdFormatUnspecifiedOption.LOGON_ID);
      trustedSP.setNameIdFormatUnspecified(logonId);
      trustedSP.writeProvider();
      // the IdP's artifact resolution endpoint from its metadata, with the SP's user at it
      String ars = sp.getTrustedIdPsConfiguration().getTrustedIdP("j50art").getArtifactResolutionEndpoint(0)
          .getDestinationName();
      HTTPDestination destination = DestinationUtil.getDestination(ars);
      assertEquals("http://localhost:" + port + "/saml2/ars/j50art", destination.getUrl());
      destination.setUsernamePassword("j50artsp", "Secret12");
      DestinationUtil.updateDestination(destination);

      HttpResponse<String> page = pickIdP(follow(get(base + "/saml2/sp/app")), "j50art");
      assertEquals(page.uri() + ": " + page.body(), 401, page.statusCode());
      Map<String, String> logon = new LinkedHashMap<>(lastForm);
      logon.put("j_username", "j50user");
      logon.put("j_password", "Secret12");
      page = post(page.uri().toString(), logon);
      // the IdP sends the browser to the SP with an artifact only
      String artifact = artifactIn(page);
      page = follow(page);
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
      assertEquals(401, soap(base + "/saml2/ars/j50art", resolve, "j50user").statusCode());
      assertEquals(401, soap(base + "/saml2/ars/j50art", resolve, null).statusCode());
      // unsigned, while the SP's artifact resolution messages are to be signed
      HttpResponse<String> unsigned = soap(base + "/saml2/ars/j50art", resolve, "j50artsp");
      assertTrue(unsigned.body(), unsigned.body().contains("Fault") && unsigned.body().contains("not signed"));

      // another trusted SP of the IdP passes its back channel, but not with a message of j50artsp
      user("j50other");
      SAML2ModifiableTrustedSP other = idp.getTrustedSPsConfiguration().createTrustedSP("j50other");
      other.setEnabled(true);
      other.writeProvider();
      String logout = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
          + "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" "
          + "xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_j50artslo\" Version=\"2.0\" "
          + "IssueInstant=\"2026-01-01T00:00:00Z\"><saml:Issuer>j50artsp</saml:Issuer><saml:NameID>j50user</saml:NameID>"
          + "</samlp:LogoutRequest></soap:Body></soap:Envelope>";
      HttpResponse<String> byOther = soap(base + "/saml2/idp/slo/j50art", logout, "j50other");
      assertTrue(byOther.body(), byOther.body().contains("Fault") && !byOther.body().contains("LogoutResponse"));
      HttpResponse<String> byPartner = soap(base + "/saml2/idp/slo/j50art", logout, "j50artsp");
      assertTrue(byPartner.body(), byPartner.body().contains("LogoutResponse"));
    } finally {
      server.stop();
      global.deleteSAML2Configuration("j50art");
    }
  }

  private HttpResponse<String> soap(String url, String envelope, String user) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "text/xml")
        .header("SOAPAction", "\"\"").POST(HttpRequest.BodyPublishers.ofString(envelope));
    if (user != null) {
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":Secret12").getBytes("UTF-8")));
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /** The artifact the IdP's answer carries, in a redirect or a form. */
  private static String artifactIn(HttpResponse<String> page) throws Exception {
    String where = page.headers().firstValue("Location").orElse(page.body());
    assertTrue(where, !where.contains("SAMLResponse"));
    Matcher artifact = Pattern.compile("SAMLart(?:=|\" value=\")([^&\"]*)").matcher(where);
    assertTrue(where, artifact.find());
    return java.net.URLDecoder.decode(artifact.group(1).replace("&#x2b;", "+").replace("&#x3d;", "="), "UTF-8");
  }

  private static void user(String id) throws Exception {
    IUserMaint user = UMFactory.getUserFactory().newUser(id);
    user.setLastName(id);
    user.save();
    user.commit();
    IUserAccount account = UMFactory.getUserAccountFactory().newUserAccount(id, user.getUniqueID());
    account.setPassword("Secret12");
    account.save();
    account.commit();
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
    local.setKeyStoreViewName("j50art.jks");
    local.setSigningKeyPairName("j50art");
    local.setPlainHTTPConnectionsEnabled(Boolean.TRUE);
    // its artifact resolution endpoint /saml2/ars (SOAP) goes into its metadata
    local.setArtifactResolutionSupportedBindings(Collections.singleton(SAML2Binding.SOAP_BINDING));
    local.writeProvider();
  }
}
