package com.sap.security.core.server.ws.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.engine.boot.Server;
import com.sap.engine.core.configuration.impl.ConfigurationStore;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.state.ManagementInterface;
import com.sap.engine.interfaces.keystore.KeystoreManager;
import com.sap.engine.interfaces.webservices.runtime.Feature;
import com.sap.engine.interfaces.webservices.runtime.OperationDefinition;
import com.sap.engine.services.webservices.WebServicesRuntime;
import com.sap.engine.session.usr.UserContext;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.UmeStartTest;
import com.sap.security.core.policy.PolicyInfoManagerInterface;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.core.server.ws.gui.WSSecurityConfigurationPanel;
import com.sap.security.core.server.ws.gui.WSSecurityOperationConfigurationPanel;
import com.sap.security.core.policy.WSPolicy;
import com.sap.security.core.policy.WSPolicyConfigurationData;
import com.sap.security.core.policy.WSPolicyConfigurationElement;
import com.sap.security.core.policy.WSPolicyProfileConfigurationData;
import com.sap.security.core.policy.exceptions.VerifyException;
import com.sap.security.core.ws.wss.WSSecurity;
import com.sap.security.core.ws.mapping.WSMappingUtil;
import com.sap.security.core.ws.wss.WSSecurityContext;
import com.sap.security.core.ws.wss.WSSecurityImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.naming.InitialContext;
import javax.security.auth.login.Configuration;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * J43 (J44, J45 below): the WS security service starts in the server, stores its policy templates and default
 * profiles in the configuration, and its ServerSecurityProtocol guards the web service the shipped
 * settings deploy in the web-services runtime stand-in, served over HTTP in the server's Jetty
 * (/soap): its operation echo asks for a UsernameToken, which logs on through the shipped "basic"
 * stack; a request without one or with a wrong password gets a wsse fault.
 */
public class SecurityProtocolServiceTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  static final String SOAP = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
      + "<m:echo xmlns:m=\"urn:test\">hello</m:echo></soap:Body></soap:Envelope>";

  static final String ECHO = "/soap/sap.com/wsdemo/Echo";

  static final String SIGNED = "/soap/sap.com/wsdemo/SignedEcho";

  Server server;
  Configuration previous;
  WebServicesRuntime runtime;
  File settings;
  String root;

  /**
   * Starts the server with the WS security service and the web service and proxy of the shipped
   * settings (their port changed to this server's), the shipped login configuration and a user.
   */
  void start() throws Exception {
    UmeStartTest.startShipped();
    user("WSUSER", "Secret12");
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    root = "http://127.0.0.1:" + port;
    StringBuilder shipped = new StringBuilder();
    for (String line : Files.readAllLines(new File(Server.DEFAULT_SETTINGS).toPath())) {
      if (line.startsWith("property.webservices/")) {
        shipped.append(line.replace(":50000/", ":" + port + "/")).append("\n");
      }
    }
    settings = new File(folder.getRoot(), "server.properties");
    Writer out = new FileWriter(settings);
    out.write("configuration.folder=" + new File(folder.getRoot(), "configuration").getPath() + "\n"
        + "jaas.config=" + new File("stubs/src/main/server/jaas.config").getAbsolutePath() + "\n"
        + "http.host=127.0.0.1\nhttp.port=" + port + "\n"
        + "service.keystore=com.sap.engine.services.keystore.KeystoreServiceFrame\n"
        + "property.keystore/folder=" + new File(folder.getRoot(), "keystore").getPath() + "\n"
        + "service.security=com.sap.engine.services.security.SecurityServerFrame\n"
        + "service.tc~sec~securestorage~service=com.sap.security.core.server.securestorage.SecureStorageServiceFrame\n"
        + "service.tc~sec~destinations~service=com.sap.security.core.server.destinations.service.DestinationServiceFrame\n"
        + "service.webservices=com.sap.engine.services.webservices.WebServicesFrame\n"
        + "service.tc~sec~wssec~service=" + SecurityProtocolFrame.class.getName() + "\n"
        + shipped
        + "webapp./soap=" + new File("stubs/src/main/webservices").getAbsolutePath() + "\n");
    out.close();
    previous = Configuration.getConfiguration();
    restart();
  }

  void restart() throws Exception {
    server = new Server(settings);
    server.start();
    runtime = (WebServicesRuntime) new InitialContext().lookup("webservices");
  }

  void stop() {
    server.stop();
    Configuration.setConfiguration(previous);
  }

  static void user(String name, String password) throws Exception {
    try {
      UMFactory.getUserAccountFactory().getUserAccountByLogonId(name);
      return;
    } catch (UMException unknown) {
    }
    IUserMaint user = UMFactory.getUserFactory().newUser(name);
    user.save();
    user.commit();
    IUserAccount account = UMFactory.getUserAccountFactory().newUserAccount(name, user.getUniqueID());
    account.setPassword(password);
    account.setPasswordChangeRequired(false);
    account.save();
    account.commit();
  }

  @Test
  public void requestPolicyOfADeployedServiceIsEnforced() throws Exception {
    start();
    try {
      String response = post(ECHO, withToken(SOAP, "WSUSER", "Secret12"));
      assertTrue(response, response.startsWith("200 ") && response.contains("echoResponse") && response.contains(">hello<"));

      String wrong = post(ECHO, withToken(SOAP, "WSUSER", "Wrong123"));
      assertTrue(wrong, wrong.startsWith("500 ") && wrong.contains(":InvalidSecurity") && wrong.contains("Authentication for user WSUSER failed"));

      String none = post(ECHO, SOAP);
      assertTrue(none, none.startsWith("500 ") && none.contains(":InvalidSecurity"));

      // a body that names no operation passes the generic decryption policy first, then fails on the operation
      String unknown = post(ECHO, withToken(SOAP.replace("m:echo", "m:other"), "WSUSER", "Secret12"));
      assertTrue(unknown, unknown.contains(":InvalidSecurity") && unknown.contains("Operation not found"));
    } finally {
      stop();
    }
  }

  /**
   * J44, J45: the proxy of the shipped settings got the configuration of its operation when it
   * was deployed (request policy UsernameToken, outbound profile None), so its call is refused.
   * In the runtime control of the administration tool the Web Service Clients port shows the
   * operation; an outbound profile with user and password chosen there and saved goes out with the
   * proxy's next call, which the service accepts, also after a restart (redeployment); the port's
   * destination gives the call its URL and transport user. The Web
   * Services side shows the service's operation with its default inbound profile, and that of an
   * application deployed without a vendor under the default vendor.
   */
  @Test
  public void adminPanelConfiguresTheDeployedProxyAndService() throws Exception {
    System.setProperty("java.awt.headless", "true");
    start();
    try {
      String refused = serialize(runtime.getProxy("sap.com/wsdemo", "EchoProxy", "EchoPort")._invoke(parse(SOAP)));
      assertTrue(refused, refused.contains(":InvalidSecurity"));

      PolicyInfoManagerInterface policies = ((WSSecurity) new InitialContext().lookup("tc~sec~wssec~service")).getPolicyInfoManager();
      WSPolicyProfileConfigurationData profile =
          policies.createPolicyProfileConfiguration("webservices/security/wss/policy-templates/outbound", "UsernameToken");
      ((WSPolicyConfigurationElement) profile.getPolicyConfigurationList().get(0)).setValue("WSUSER");
      ((WSPolicyConfigurationElement) profile.getPolicyConfigurationList().get(1)).setValue("Secret12");
      policies.updatePolicyProfile("webservices/security/wss/policy-profiles/outbound", "wsuser", profile);
      policies.closeAllConfigurations();

      // an application deployed without a vendor part is the default vendor's
      runtime.deploy(new WebServicesRuntime.WebService("demo", "Echo", "cfg", null, new String[] {"SecurityProtocol"},
          new OperationDefinition[] {new WebServicesRuntime.Operation("ping", new Feature[0])}, new Feature[0], null));

      WSSecurityRuntimeControl control = new WSSecurityRuntimeControl();
      control.show((ManagementInterface) server.getManagementInterface("tc~sec~wssec~service"));
      JComponent panel = control.getRuntimeControlComponent();
      assertTrue(panel.getClass().getName(), panel instanceof WSSecurityConfigurationPanel);
      JTree tree = find(panel, JTree.class);
      select(tree, "Web Service Clients", "sap.com", "wsdemo", "EchoProxy*EchoPort");
      List<WSSecurityOperationConfigurationPanel> operations = findAll(panel, WSSecurityOperationConfigurationPanel.class);
      assertEquals(1, operations.size());
      assertEquals("echo Operation", find(operations.get(0), JLabel.class).getText());
      // the first combo box is the outbound profile's: it offers the profiles of template UsernameToken
      findAll(operations.get(0), JComboBox.class).get(0).setSelectedItem("wsuser");
      for (JButton button : findAll(panel, JButton.class)) {
        if ("Save".equals(button.getText())) {
          button.doClick();
        }
      }
      String accepted = serialize(runtime.getProxy("sap.com/wsdemo", "EchoProxy", "EchoPort")._invoke(parse(SOAP)));
      assertTrue(accepted, accepted.contains("echoResponse") && accepted.contains(">hello<"));

      select(tree, "Web Services", "sap.com", "wsdemo", "Echo*EchoConfig");
      operations = findAll(panel, WSSecurityOperationConfigurationPanel.class);
      assertEquals(2, operations.size());
      assertEquals("default_UsernameToken", findAll(operations.get(1), JComboBox.class).get(1).getSelectedItem());
      select(tree, "Web Services", "sap.com", "demo", "Echo*cfg");
      operations = findAll(panel, WSSecurityOperationConfigurationPanel.class);
      assertEquals("ping Operation", find(operations.get(1), JLabel.class).getText());

      server.stop();
      restart();
      accepted = serialize(runtime.getProxy("sap.com/wsdemo", "EchoProxy", "EchoPort")._invoke(parse(SOAP)));
      assertTrue(accepted, accepted.contains("echoResponse"));

      // the WebService destination of the port (made by the panel) gives the call its URL and user
      final String[] received = new String[2];
      HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      http.createContext("/other", exchange -> {
        received[0] = exchange.getRequestHeaders().getFirst("Authorization");
        received[1] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        byte[] body = SOAP.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      });
      http.start();
      try {
        DestinationService destinations = (DestinationService) new InitialContext().lookup(DestinationService.JNDI_KEY);
        HTTPDestination destination = (HTTPDestination) destinations.getDestination("WebService", "sap.com/wsdemo/EchoProxy/EchoPort");
        destination.setUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/other");
        destination.setUsernamePassword("WSUSER", "Secret12");
        destinations.updateDestination("WebService", destination);
        runtime.getProxy("sap.com/wsdemo", "EchoProxy", "EchoPort")._invoke(parse(SOAP));
        assertEquals("Basic V1NVU0VSOlNlY3JldDEy", received[0]);
        assertTrue(received[1], received[1].contains("UsernameToken"));
      } finally {
        http.stop(0);
      }
    } finally {
      stop();
    }
  }

  /**
   * J45: when the destination of a newly shown proxy cannot be stored (another handler holds the
   * destinations for write), the panel goes on with the destination it still shows; the new
   * proxy's destination is made once the proxy is shown again.
   */
  @Test
  public void adminPanelKeepsItsDestinationWhenTheNextCannotBeStored() throws Exception {
    System.setProperty("java.awt.headless", "true");
    start();
    try {
      runtime.deployProxy(new WebServicesRuntime.Proxy("sap.com/wsdemo", "OtherProxy", "OtherPort", root + ECHO,
          new String[] {"SecurityProtocol"}, new OperationDefinition[] {new WebServicesRuntime.Operation("echo", new Feature[0])}));
      WSSecurityRuntimeControl control = new WSSecurityRuntimeControl();
      control.show((ManagementInterface) server.getManagementInterface("tc~sec~wssec~service"));
      JTree tree = find(control.getRuntimeControlComponent(), JTree.class);
      select(tree, "Web Service Clients", "sap.com", "wsdemo", "EchoProxy*EchoPort");

      Field kernel = Server.class.getDeclaredField("kernel");
      kernel.setAccessible(true);
      Field store = kernel.getType().getDeclaredField("configuration");
      store.setAccessible(true);
      ConfigurationHandler other = ((ConfigurationStore) store.get(kernel.get(server))).getConfigurationHandler();
      com.sap.engine.frame.core.configuration.Configuration held =
          other.openConfiguration("destinations", com.sap.engine.frame.core.configuration.Configuration.WRITE_ACCESS);
      select(tree, "Web Service Clients", "sap.com", "wsdemo", "OtherProxy*OtherPort");
      other.closeConfiguration(held);

      select(tree, "Web Service Clients", "sap.com", "wsdemo", "EchoProxy*EchoPort");
      select(tree, "Web Service Clients", "sap.com", "wsdemo", "OtherProxy*OtherPort");
      DestinationService destinations = (DestinationService) new InitialContext().lookup(DestinationService.JNDI_KEY);
      assertTrue(destinations.getDestinationNames("WebService").toString(),
          destinations.getDestinationNames("WebService").contains("sap.com/wsdemo/OtherProxy/OtherPort"));
    } finally {
      stop();
    }
  }

  /**
   * The policy configuration of an operation is kept under its SOAP name (the first body element
   * of its calls), also when its Java name differs: the service checks the request against its
   * UsernameToken policy, the proxy's call goes out with its outbound profile (None) and gets the
   * service's fault for the missing token.
   */
  @Test
  public void operationWhoseJavaNameDiffersKeepsItsPolicyConfiguration() throws Exception {
    start();
    try {
      Feature wss = new WebServicesRuntime.FeatureImpl("http://www.sap.com/webas/630/soap/features/wss", new String[][] {{"RequestPolicy", "UsernameToken"}});
      OperationDefinition echo = new WebServicesRuntime.Operation("echo", new Feature[] {wss}) {
        public String getJavaOperationName() {
          return "Echo";
        }
      };
      runtime.deploy(new WebServicesRuntime.WebService("sap.com/wsdemo", "JavaEcho", "cfg", null, new String[] {"SecurityProtocol"},
          new OperationDefinition[] {echo}, new Feature[0], (operation, entry, out) -> (Element) out.importNode(entry, true)));
      String response = post("/soap/sap.com/wsdemo/JavaEcho", withToken(SOAP, "WSUSER", "Secret12"));
      assertTrue(response, response.startsWith("200 ") && response.contains(">hello<"));

      runtime.deployProxy(new WebServicesRuntime.Proxy("sap.com/wsdemo", "JavaProxy", "JavaPort", root + "/soap/sap.com/wsdemo/JavaEcho",
          new String[] {"SecurityProtocol"}, new OperationDefinition[] {echo}));
      String refused = serialize(runtime.getProxy("sap.com/wsdemo", "JavaProxy", "JavaPort")._invoke(parse(SOAP)));
      assertTrue(refused, refused.contains(":InvalidSecurity"));
    } finally {
      stop();
    }
  }

  /**
   * J43, J42: the shipped web service SignedEcho asks for a signed request (AuthenticationMechanism
   * Document): the signer's certificate, trusted in the keystore view WebServiceSecurity, logs on
   * the user whose account holds it through the shipped client_cert stack; a signer without a user
   * or a changed body is refused with a wsse fault. With an outbound Signature profile of a key of
   * that view chosen for the operation's response, the response is signed and verifies at the client,
   * also after a restart (redeployment, with the shipped proxy of the same application).
   */
  @Test
  public void signedRequestLogsOnTheSignerAndTheResponseIsSigned() throws Exception {
    start();
    try {
      KeystoreManager keystores = (KeystoreManager) new InitialContext().lookup("keystore");
      KeyStore view = keystores.getKeystore("WebServiceSecurity");
      KeyPair serverKeys = keyPair();
      X509Certificate serverCertificate = certificate("CN=server", serverKeys);
      view.setKeyEntry("server", serverKeys.getPrivate(), new char[0], new Certificate[] {serverCertificate});
      KeyPair clientKeys = keyPair();
      X509Certificate clientCertificate = certificate("CN=WSUSER", clientKeys);
      view.setCertificateEntry("wsuser", clientCertificate);
      KeyPair otherKeys = keyPair();
      X509Certificate other = certificate("CN=nobody", otherKeys);
      view.setCertificateEntry("nobody", other);
      IUserAccount account = UMFactory.getUserAccountFactory().getMutableUserAccount(
          UMFactory.getUserAccountFactory().getUserAccountByLogonId("WSUSER").getUniqueID());
      account.setCertificates(new X509Certificate[] {clientCertificate});
      account.save();
      account.commit();

      PolicyInfoManagerInterface policies = ((WSSecurity) new InitialContext().lookup("tc~sec~wssec~service")).getPolicyInfoManager();
      WSPolicyProfileConfigurationData profile =
          policies.createPolicyProfileConfiguration("webservices/security/wss/policy-templates/outbound", "Signature");
      ((WSPolicyConfigurationElement) profile.getPolicyConfigurationList().get(1)).setValue("server");
      policies.updatePolicyProfile("webservices/security/wss/policy-profiles/outbound", "serverkey", profile);
      WSPolicyConfigurationData operation = policies.getServiceConfiguration("sap.com/wsdemo/SignedEcho*SignedConfig/echo");
      operation.setOutboundPolicyProfile("serverkey");
      policies.updateServiceConfiguration(operation, "sap.com/wsdemo/SignedEcho*SignedConfig/echo");
      policies.closeAllConfigurations();
      server.stop();
      restart();

      File p12 = folder.newFile("client.p12");
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(null, null);
      store.setKeyEntry("client", clientKeys.getPrivate(), "pw".toCharArray(), new Certificate[] {clientCertificate});
      try (FileOutputStream out = new FileOutputStream(p12)) {
        store.store(out, "pw".toCharArray());
      }
      String request = signed(SOAP, p12);
      HttpURLConnection connection = connect(SIGNED, request);
      String response = read(connection);
      assertTrue(response, response.startsWith("200 ") && response.contains("echoResponse") && response.contains(">hello<"));
      // the login session of the request's client (HTTP session id: the cookie's up to the node suffix)
      String session = connection.getHeaderField("Set-Cookie").split("[;.]")[0].substring("JSESSIONID=".length());
      assertEquals("WSUSER", UserContext.find(session).getPrincipal().getName());
      File cer = folder.newFile("server.cer");
      Files.write(cer.toPath(), serverCertificate.getEncoded());
      String signedResponse = response.substring(4);
      verifySigned(signedResponse, cer);
      try {
        verifySigned(signedResponse.replace(">hello<", ">tampered<"), cer);
        fail("changed response accepted");
      } catch (VerifyException expected) {
        // the digest of the body no longer matches
      }

      String tampered = post(SIGNED, request.replace(">hello<", ">tampered<"));
      assertTrue(tampered, tampered.startsWith("500 ") && tampered.contains(":InvalidSecurity"));

      // a trusted signer whose certificate no user holds is not logged on
      store.setKeyEntry("client", otherKeys.getPrivate(), "pw".toCharArray(), new Certificate[] {other});
      try (FileOutputStream out = new FileOutputStream(p12)) {
        store.store(out, "pw".toCharArray());
      }
      String unknown = post(SIGNED, signed(SOAP, p12));
      assertTrue(unknown, unknown.startsWith("500 ") && unknown.contains(":InvalidSecurity") && unknown.contains("CN=nobody"));
    } finally {
      stop();
    }
  }

  // selects the node of the path below the tree's root
  static void select(JTree tree, String... names) {
    Object node = tree.getModel().getRoot();
    TreePath path = new TreePath(node);
    for (String name : names) {
      Object found = null;
      for (int i = 0; i < tree.getModel().getChildCount(node); i++) {
        if (name.equals(tree.getModel().getChild(node, i).toString())) {
          found = tree.getModel().getChild(node, i);
        }
      }
      assertTrue(name + " below " + node, found != null);
      node = found;
      path = path.pathByAddingChild(node);
    }
    tree.setSelectionPath(path);
  }

  // the UsernameToken and timestamp of the outbound template "UsernameToken" applied to the message
  static String withToken(String soap, String user, String password) throws Exception {
    InputStream template = SecurityProtocolServiceTest.class.getResourceAsStream("/policies/outbound/UsernameToken.xml");
    String policyXml = MessageFormat.format(new String(template.readAllBytes(), "UTF-8"), user, password);
    WSPolicy policy = (WSPolicy) WSMappingUtil.get(WSMappingUtil.POLICY_MAPPING).unmarshall(new ByteArrayInputStream(policyXml.getBytes("UTF-8")));
    Document request = parse(soap);
    new WSSecurityImpl().applyPolicy(request, policy, new WSSecurityContext());
    return serialize(request);
  }

  // "STATUS BODY" of a SOAP POST to the server
  String post(String path, String soap) throws Exception {
    return read(connect(path, soap));
  }

  HttpURLConnection connect(String path, String soap) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(root + path).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
    connection.getOutputStream().write(soap.getBytes("UTF-8"));
    return connection;
  }

  static String read(HttpURLConnection connection) throws Exception {
    int status = connection.getResponseCode();
    InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    return status + " " + new String(in.readAllBytes(), "UTF-8");
  }

  static KeyPair keyPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  static X509Certificate certificate(String dn, KeyPair keys) throws Exception {
    X500Name name = new X500Name(dn);
    return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
        new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name, keys.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
  }

  static WSPolicy policy(String xml) throws Exception {
    return (WSPolicy) WSMappingUtil.get(WSMappingUtil.POLICY_MAPPING).unmarshall(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  // the body signed (with a timestamp) with the key of the PKCS12 file, as the outbound template Signature does with a view's key
  static String signed(String soap, File p12) throws Exception {
    String template = new String(SecurityProtocolServiceTest.class.getResourceAsStream("/policies/outbound/Signature.xml").readAllBytes(), "UTF-8");
    template = template.replaceAll("<sapsp:KeystoreKey [^>]*>", "<sapsp:P12Key File=\"" + p12.getAbsolutePath() + "\" Password=\"pw\"/>");
    Document request = parse(soap);
    Element body = (Element) request.getDocumentElement().getFirstChild();
    body.setAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "wsu:Id", "body");
    new WSSecurityImpl().applyPolicy(request, policy(template), new WSSecurityContext());
    return serialize(request);
  }

  // verifies the signed body and timestamp of the message with the inbound template Signature, trusting the certificate file
  static void verifySigned(String message, File certificate) throws Exception {
    String template = new String(SecurityProtocolServiceTest.class.getResourceAsStream("/policies/inbound/Signature.xml").readAllBytes(), "UTF-8");
    template = template.replaceAll("<sapsp:KeystoreCertificate [^>]*>", "<sapsp:Base64Certificate File=\"" + certificate.getAbsolutePath() + "\"/>");
    new WSSecurityImpl().verifyPolicy(parse(message), policy(template), new WSSecurityContext());
  }

  static <T> List<T> findAll(java.awt.Container container, Class<T> type) {
    List<T> all = new ArrayList<T>();
    for (java.awt.Component c : container.getComponents()) {
      if (type.isInstance(c)) {
        all.add(type.cast(c));
      }
      if (c instanceof java.awt.Container) {
        all.addAll(findAll((java.awt.Container) c, type));
      }
    }
    return all;
  }

  static <T> T find(java.awt.Container container, Class<T> type) {
    for (java.awt.Component c : container.getComponents()) {
      if (type.isInstance(c)) {
        return type.cast(c);
      }
      if (c instanceof java.awt.Container) {
        T found = find((java.awt.Container) c, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  static String serialize(Document doc) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WSMappingUtil.write(doc, out);
    return out.toString("UTF-8");
  }
}
