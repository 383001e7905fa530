package com.sap.security.saml2.sp;

import com.sap.engine.boot.Server;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.SAML2CfgSetterFactory;
import com.sap.security.saml2.cfg.enums.NameIdFormatUnspecifiedOption;
import com.sap.security.saml2.cfg.enums.SAML2AuthenticationContext;
import com.sap.security.saml2.cfg.enums.SAML2MetadataMode;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SAML2OperationalMode;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.write.SAML2IdPAuthenticationContextSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableGlobalSettings;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableLocalProvider;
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
import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The setup the SAML 2 tests share: the configuration storage's folder, UME users, a signing key in
 * a keystore view, the server start (com.sap.engine.boot.Server) with its settings, the local
 * providers, and the trust between a local IdP and SP from their metadata. No tests of its own.
 */
public class SAML2TestServer {

  /**
   * The server settings of browser SSO between the IdP (/saml2/idp, its database DB) and the SP
   * (/saml2/sp, the logon application /logon): the shipped login stacks and the services they use.
   */
  public static String ssoSettings(String db) {
    // The IdP's database is an in-memory H2 database named DB, so each caller's name keeps its
    // data apart. DB_CLOSE_DELAY=-1 keeps it alive after its last connection closes, until the JVM
    // ends. The webapp paths are relative, so the server has to be started from the project
    // folder.
    return "jaas.config=stubs/src/main/server/jaas.config\n"
        + "service.keystore=com.sap.engine.services.keystore.KeystoreServiceFrame\n"
        + "service.security=com.sap.engine.services.security.SecurityServerFrame\n"
        + "service.timeout=com.sap.engine.services.timeout.TimeoutServiceFrame\n"
        + "service.tc~sec~securestorage~service=com.sap.security.core.server.securestorage.SecureStorageServiceFrame\n"
        + "service.tc~sec~destinations~service=com.sap.security.core.server.destinations.service.DestinationServiceFrame\n"
        + "datasource.jdbc/SAML2_IDP_DS=jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM "
        + "'classpath:com/sap/security/saml2/idp/core/persistence/saml2idp.sql'\n"
        + "webapp./logon=009_core/src/main/webapp\n"
        + "webapp./saml2/idp=036_idp/src/main/webapp\n"
        + "webapp./saml2/sp=040_endpoints/src/main/webapp\n";
  }

  /** The folder of the configuration storage, read once per JVM: one that outlives the test. */
  public static void globalDir() throws IOException {
    // A folder set earlier in the JVM is kept, because the storage has already been read from it.
    // A second call must not point it somewhere else. The temp folder is not removed, so
    // configurations written there stay until the tests delete them.
    if (System.getProperty("sys.global.dir") == null) {
      System.setProperty("sys.global.dir", Files.createTempDirectory("saml2-cfg").toString());
    }
  }

  /** A UME user ID with a logon account of the same ID and the password Secret12. */
  public static void user(String id) throws Exception {
    // The user is saved and committed first, because the account is bound to the user's unique ID.
    IUserMaint user = UMFactory.getUserFactory().newUser(id);
    user.setLastName(id);
    user.save();
    user.commit();
    IUserAccount account = UMFactory.getUserAccountFactory().newUserAccount(id, user.getUniqueID());
    account.setPassword("Secret12");
    account.save();
    account.commit();
  }

  /** A new RSA key pair ALIAS with a certificate for DN, stored in the keystore view ALIAS.jks. */
  public static KeyStore.PrivateKeyEntry signingKey(String dn, String alias) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    // The certificate is self-signed (issuer and subject are both DN) with serial 1. It is valid
    // from one minute ago (now - 60000 ms) until one hour ahead (now + 3600000 ms), so a slightly
    // earlier clock on the checking side does not reject it.
    X500Principal name = new X500Principal(dn);
    long now = System.currentTimeMillis();
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
        BigInteger.ONE, new Date(now - 60000), new Date(now + 3600000), name, keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
    // Loading with null creates an empty keystore; KeyStore refuses setKeyEntry before any load.
    keystore.load(null, null);
    // The entry is protected with the adapter's default password so the keystore service can read
    // the key back.
    keystore.setKeyEntry(alias, keys.getPrivate(), SAML2CfgKeystoreServiceLJSAdapter.DEFAULT_PASSWORD,
        new Certificate[] {cert});
    // The view name ALIAS.jks and the entry name ALIAS must match what local() sets, or the
    // provider finds no signing key.
    SAML2CfgServicesManager.getInstance().getCfgKeystoreServiceInstance().storeKeystore(keystore, alias + ".jks");
    return new KeyStore.PrivateKeyEntry(keys.getPrivate(), new Certificate[] {cert});
  }

  /**
   * Port 0 lets the OS pick a free port. The socket is closed on return so the server can bind the
   * same port.
   */
  public static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Starts the server on 127.0.0.1:PORT with its configuration in FOLDER and the further SETTINGS
   * (lines of server.properties).
   */
  public static Server start(File folder, int port, String settings) throws Exception {
    // The base settings come first; SETTINGS is appended, so it must end each of its lines with a
    // newline.
    File serverSettings = new File(folder, "server.properties");
    try (Writer out = new FileWriter(serverSettings)) {
      out.write("configuration.folder=" + new File(folder, "configuration").getPath() + "\n"
          + "http.host=127.0.0.1\nhttp.port=" + port + "\n"
          + settings);
    }
    Server server = new Server(serverSettings);
    server.start();
    return server;
  }

  /** The SAML 2 configuration, with the global control flag 1. */
  public static SAML2GlobalConfig global() throws Exception {
    // The flag is written here, before any configuration is created from the returned object.
    SAML2GlobalConfig global = SAML2CfgFactory.getSAML2GlobalConfig();
    SAML2ModifiableGlobalSettings settings = global.getGlobalSettings().getModifiableGlobalSettings();
    settings.setControlFlag(Integer.valueOf(1));
    settings.write();
    return global;
  }

  /**
   * The local provider NAME of CONFIG, signing with the key pair ALIAS of the view ALIAS.jks, over
   * plain HTTP too; the caller writes it.
   */
  public static SAML2ModifiableLocalProvider local(SAML2Config config, String name, String alias) throws Exception {
    // The provider is not written here, so the caller can add settings and write them together.
    SAML2ModifiableLocalProvider local = config.getLocalProvidersConfiguration().getLocalProvider()
        .getModifiableLocalProvider();
    local.setName(name);
    local.setKeyStoreViewName(alias + ".jks");
    local.setSigningKeyPairName(alias);
    local.setPlainHTTPConnectionsEnabled(Boolean.TRUE);
    return local;
  }

  /** Turns SAML 2 on for CONFIG in the operational MODE. */
  public static void enable(SAML2Config config, SAML2OperationalMode mode) throws Exception {
    config.getLocalProvidersConfiguration().setSAML2FunctionalityEnabled(Boolean.TRUE);
    config.getLocalProvidersConfiguration().setOperationalMode(mode);
  }

  /** The IdP's logon: user name and password through the engine's login module. */
  public static void passwordLogon(SAML2ModifiableLocalIdP localIdP) throws Exception {
    SAML2IdPAuthenticationContextSetter password = SAML2CfgSetterFactory.getInstance()
        .createSAML2IdPAuthenticationContext();
    password.setSAML2AuthenticationContext(SAML2AuthenticationContext.PASSWORD.getName());
    password.setLoginModuleName("com.sap.engine.services.security.server.jaas.BasicPasswordLoginModule");
    localIdP.setIdPAuthnContexts(Collections.singleton(password));
    localIdP.setDefaultAuthnContextNamesHTTP(Collections.singletonList(SAML2AuthenticationContext.PASSWORD.getName()));
  }

  /**
   * The IdP (provider IDPNAME of IDP) and the SP (provider SPNAME of SP) trust each other through
   * their metadata, signed with KEY, and name users by their logon IDs; the IdP is the SP's default.
   * The browser reaches the IdP under another host name (localhost:PORT) than the SP
   * (127.0.0.1:PORT): its cookies, and so its client context (one per client across the web apps of
   * a server), are the IdP's own, as with two servers.
   */
  public static void trustByLogonId(SAML2Config idp, String idpName, SAML2Config sp, String spName, int port,
      KeyStore.PrivateKeyEntry key) throws Exception {
    // Both providers are served by the same server on the same PORT; only the host names differ.
    trustByLogonId(idp, idpName, "http://localhost:" + port, sp, spName, "http://127.0.0.1:" + port, key);
  }

  /** The same with the IdP reached at IDPBASE and the SP at SPBASE. */
  public static void trustByLogonId(SAML2Config idp, String idpName, String idpBase, SAML2Config sp, String spName,
      String spBase, KeyStore.PrivateKeyEntry key) throws Exception {
    // Each side imports the other's metadata as trusted providers. This must happen before
    // getTrustedIdP and getTrustedSP below look them up by IDPNAME and SPNAME, which must be the
    // local provider names in that metadata. The same KEY signs both sets of metadata.
    X509Certificate cert = (X509Certificate) key.getCertificate();
    sp.createTrustedProviders(new SAML2Metadata(idp.getLocalProvidersConfiguration().obtainMetadata(
        new SAML2EndpointURL(idpBase), key.getPrivateKey(), cert,
        SAML2MetadataMode.ONLY_IDP_SSO_DESCRIPTOR)).getMetadataTrustedProviders());
    idp.createTrustedProviders(new SAML2Metadata(sp.getLocalProvidersConfiguration().obtainMetadata(
        new SAML2EndpointURL(spBase), key.getPrivateKey(), cert,
        SAML2MetadataMode.ONLY_SP_SSO_DESCRIPTOR)).getMetadataTrustedProviders());
    // The SP resolves an unspecified NameID as a logon ID. The IdP's trusted SP below gets the
    // same option, so the name the IdP sends is the name the SP looks up.
    SAML2ModifiableTrustedIdP trustedIdP = sp.getTrustedIdPsConfiguration().getTrustedIdP(idpName)
        .getModifiableTrustedIdP();
    trustedIdP.setEnabled(true);
    trustedIdP.setDefaultNameIdFormat(SAML2NameIdFormat.UNSPECIFIED);
    SAML2NameIdFormatUnspecifiedSetter byLogonId = SAML2CfgSetterFactory.getInstance()
        .createSAML2NameIdFormatUnspecified();
    byLogonId.setSupported(true);
    byLogonId.setType(NameIdFormatUnspecifiedOption.LOGON_ID);
    trustedIdP.setNameIdFormatUnspecified(byLogonId);
    // The trusted IdP is written before it is named the SP's default.
    trustedIdP.writeProvider();
    sp.getTrustedIdPsConfiguration().setDefaultTrustedIdPName(idpName);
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
