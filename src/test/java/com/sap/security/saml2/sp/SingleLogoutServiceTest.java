package com.sap.security.saml2.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.Server;
import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2MetadataMode;
import com.sap.security.saml2.cfg.enums.SAML2OperationalMode;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableGlobalSettings;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalProvider;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedIdP;
import com.sap.security.saml2.cfg.ljsadapters.SAML2CfgKeystoreServiceLJSAdapter;
import com.sap.security.saml2.cfg.metadata.SAML2EndpointURL;
import com.sap.security.saml2.cfg.metadata.SAML2Metadata;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;
import com.sap.security.saml2.lib.common.SAML2Base64;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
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
 * J50: the service provider's SLO endpoint (SingleLogoutService, web app /saml2/sp) answers a
 * signed LogoutRequest of its trusted identity provider, whose configuration came from the IdP's
 * metadata, with a LogoutResponse posted back to the IdP's SLO endpoint; with no login session of
 * that session index the SP reports that it could not log it out (status Responder).
 */
public class SingleLogoutServiceTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void logoutRequestOfTrustedIdPIsAnsweredToItsSLOEndpoint() throws Exception {
    if (System.getProperty("sys.global.dir") == null) {
      // read once per JVM by the configuration storage: a folder that outlives this test
      System.setProperty("sys.global.dir", Files.createTempDirectory("saml2-cfg").toString());
    }
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    X500Principal dn = new X500Principal("CN=j50.test");
    long now = System.currentTimeMillis();
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn,
        BigInteger.ONE, new Date(now - 60000), new Date(now + 3600000), dn, keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
    keystore.load(null, null);
    keystore.setKeyEntry("j50", keys.getPrivate(), SAML2CfgKeystoreServiceLJSAdapter.DEFAULT_PASSWORD,
        new Certificate[] {cert});
    SAML2CfgServicesManager.getInstance().getCfgKeystoreServiceInstance().storeKeystore(keystore, "j50.jks");

    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    String base = "http://127.0.0.1:" + port;
    SAML2GlobalConfig global = SAML2CfgFactory.getSAML2GlobalConfig();
    SAML2ModifiableGlobalSettings settings = global.getGlobalSettings().getModifiableGlobalSettings();
    settings.setControlFlag(Integer.valueOf(1));
    settings.write();

    SAML2Config idp = global.createNewSAML2Configuration("j50idp");
    local(idp, "idp.j50");
    SAML2ModifiableLocalIdP localIdP = idp.getLocalProvidersConfiguration().getLocalIdP().getModifiableLocalIdP();
    localIdP.setSingleSignOnSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    localIdP.setSingleLogoutSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    localIdP.writeProvider();
    idp.getLocalProvidersConfiguration().setSAML2FunctionalityEnabled(Boolean.TRUE);
    idp.getLocalProvidersConfiguration().setOperationalMode(SAML2OperationalMode.IDENTITY_PROVIDER);
    String metadata = idp.getLocalProvidersConfiguration().obtainMetadata(new SAML2EndpointURL(base),
        keys.getPrivate(), cert, SAML2MetadataMode.ONLY_IDP_SSO_DESCRIPTOR);

    SAML2Config sp = global.createNewSAML2Configuration("j50");
    local(sp, "sp.j50");
    SAML2ModifiableLocalSP localSP = sp.getLocalProvidersConfiguration().getLocalSP().getModifiableLocalSP();
    localSP.setSingleLogoutSupportedBindings(Collections.singleton(SAML2Binding.HTTP_POST_BINDING));
    localSP.setIdPInitiatedSLOEnabled(Boolean.TRUE);
    localSP.writeProvider();
    sp.getLocalProvidersConfiguration().setSAML2FunctionalityEnabled(Boolean.TRUE);
    sp.getLocalProvidersConfiguration().setOperationalMode(SAML2OperationalMode.SERVICE_PROVIDER);
    sp.createTrustedProviders(new SAML2Metadata(metadata).getMetadataTrustedProviders());
    SAML2ModifiableTrustedIdP trusted = sp.getTrustedIdPsConfiguration().getTrustedIdP("idp.j50")
        .getModifiableTrustedIdP();
    trusted.setEnabled(true);
    trusted.writeProvider();

    File serverSettings = new File(folder.getRoot(), "server.properties");
    try (Writer out = new FileWriter(serverSettings)) {
      out.write("configuration.folder=" + new File(folder.getRoot(), "configuration").getPath() + "\n"
          + "http.host=127.0.0.1\nhttp.port=" + port + "\n"
          + "webapp./saml2/sp=040_endpoints/src/main/webapp\n");
    }
    Server server = new Server(serverSettings);
    server.start();
    try {
      SAML2LogoutRequest request = SAML2ProtocolFactory.getInstance().createLogoutRequest("LR-j50", new Date(),
          SAML2DataFactory.getInstance().createSAML2NameID("alice"));
      request.setIssuer(SAML2DataFactory.getInstance().createSAML2NameID("idp.j50"));
      request.setDestination(base + "/saml2/sp/slo/j50");
      request.setSessionIndex(Arrays.asList("S-j50"));
      request.sign(keys.getPrivate());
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
      Matcher value = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]*)\"").matcher(page);
      assertTrue(page, value.find());
      SAML2LogoutResponse response = SAML2ProtocolFactory.getInstance().createLogoutResponse(
          new String(SAML2Base64.decode(value.group(1)), StandardCharsets.UTF_8));
      response.parse();
      assertEquals("LR-j50", response.getInResponseTo());
      assertEquals("urn:oasis:names:tc:SAML:2.0:status:Responder", response.getTopLevelStatusCode());
      assertEquals("sp.j50", response.getIssuer().getName());
    } finally {
      server.stop();
      global.deleteSAML2Configuration("j50");
      global.deleteSAML2Configuration("j50idp");
    }
  }

  private static void local(SAML2Config config, String name) throws Exception {
    SAML2ModifiableLocalProvider local = config.getLocalProvidersConfiguration().getLocalProvider()
        .getModifiableLocalProvider();
    local.setName(name);
    local.setKeyStoreViewName("j50.jks");
    local.setSigningKeyPairName("j50");
    local.setPlainHTTPConnectionsEnabled(Boolean.TRUE);
    local.writeProvider();
  }
}
