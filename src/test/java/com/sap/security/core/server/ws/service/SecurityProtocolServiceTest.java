package com.sap.security.core.server.ws.service;

import static org.junit.Assert.assertTrue;

import com.sap.engine.boot.Server;
import com.sap.engine.frame.state.ManagementInterface;
import com.sap.engine.interfaces.webservices.runtime.Feature;
import com.sap.engine.interfaces.webservices.runtime.OperationDefinition;
import com.sap.engine.services.webservices.WebServicesRuntime;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.AbstractProtocol;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.BaseGeneratedStub;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.RuntimeInformation;
import com.sap.security.core.policy.PolicyInfoManagerInterface;
import com.sap.security.core.server.ws.gui.WSSecurityConfigurationPanel;
import com.sap.security.core.policy.WSPolicy;
import com.sap.security.core.policy.WSPolicyConfigurationElement;
import com.sap.security.core.policy.WSPolicyProfileConfigurationData;
import com.sap.security.core.ws.wss.WSSecurity;
import com.sap.security.core.ws.mapping.WSMappingUtil;
import com.sap.security.core.ws.wss.PolicyEngineTest;
import com.sap.security.core.ws.wss.WSSecurityContext;
import com.sap.security.core.ws.wss.WSSecurityImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.text.MessageFormat;

import javax.naming.InitialContext;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * J43 (J44, J45 below): the WS security service starts in the server, stores its policy templates and default
 * profiles in the configuration, and its ServerSecurityProtocol guards a web service deployed in
 * the web-services runtime stand-in: a request policy "UsernameToken" lets a request with user
 * name token and timestamp through and answers one without them with a wsse fault.
 */
public class SecurityProtocolServiceTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  static final String SOAP = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
      + "<m:ping xmlns:m=\"urn:test\">hello</m:ping></soap:Body></soap:Envelope>";

  Server server;
  Configuration previous;
  WebServicesRuntime runtime;

  /** Starts the server with the WS security service and deploys app/Echo whose operation ping has request policy UsernameToken. */
  void start() throws Exception {
    File settings = new File(folder.getRoot(), "server.properties");
    Writer out = new FileWriter(settings);
    out.write("configuration.folder=" + new File(folder.getRoot(), "configuration").getPath() + "\n"
        + "service.keystore=com.sap.engine.services.keystore.KeystoreServiceFrame\n"
        + "property.keystore/folder=" + new File(folder.getRoot(), "keystore").getPath() + "\n"
        + "service.security=com.sap.engine.services.security.SecurityServerFrame\n"
        + "service.tc~sec~securestorage~service=com.sap.security.core.server.securestorage.SecureStorageServiceFrame\n"
        + "service.tc~sec~destinations~service=com.sap.security.core.server.destinations.service.DestinationServiceFrame\n"
        + "service.webservices=com.sap.engine.services.webservices.WebServicesFrame\n"
        + "service.tc~sec~wssec~service=" + SecurityProtocolFrame.class.getName() + "\n");
    out.close();
    previous = Configuration.getConfiguration();
    Configuration.setConfiguration(new Configuration() {
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return new AppConfigurationEntry[] {new AppConfigurationEntry(PolicyEngineTest.PasswordModule.class.getName(),
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new java.util.HashMap<String, Object>())};
      }
    });
    server = new Server(settings);
    server.start();
    runtime = (WebServicesRuntime) new InitialContext().lookup("webservices");
      Feature wss = new WebServicesRuntime.FeatureImpl("http://www.sap.com/webas/630/soap/features/wss",
          new String[][] {{"RequestPolicy", "UsernameToken"}, {"ResponsePolicy", "None"}});
      WebServicesRuntime.Endpoint echo = new WebServicesRuntime.Endpoint() {
        public Element invoke(OperationDefinition operation, Element request, Document response) {
          Element answer = response.createElementNS("urn:test", "m:pingResponse");
          answer.appendChild(response.createTextNode(request.getTextContent()));
          return answer;
        }
      };
      runtime.deploy(new WebServicesRuntime.WebService("app", "Echo", "cfg", null, new String[] {"SecurityProtocol"},
          new OperationDefinition[] {new WebServicesRuntime.Operation("ping", new Feature[] {wss})}, new Feature[0], echo));
  }

  void stop() {
    server.stop();
    Configuration.setConfiguration(previous);
  }

  @Test
  public void requestPolicyOfADeployedServiceIsEnforced() throws Exception {
    start();
    try {
      // the sender applies the outbound template "UsernameToken" with its user and password
      InputStream template = getClass().getResourceAsStream("/policies/outbound/UsernameToken.xml");
      String policyXml = MessageFormat.format(new String(template.readAllBytes(), "UTF-8"), "alice", "secret");
      WSPolicy policy = (WSPolicy) WSMappingUtil.get(WSMappingUtil.POLICY_MAPPING).unmarshall(new ByteArrayInputStream(policyXml.getBytes("UTF-8")));
      Document request = parse(SOAP);
      new WSSecurityImpl().applyPolicy(request, policy, new WSSecurityContext());

      String response = serialize(runtime.invoke("app", "Echo", request, null));
      assertTrue(response, response.contains("pingResponse") && response.contains(">hello<"));

      String fault = serialize(runtime.invoke("app", "Echo", parse(SOAP), null));
      assertTrue(fault, fault.contains("Fault") && fault.contains(":InvalidSecurity"));
    } finally {
      stop();
    }
  }

  /**
   * J44: a deployed proxy gets the client protocol the service registered; the outbound profile
   * configured for the proxy (template UsernameToken with its user and password) is applied to
   * its requests, which the service then accepts.
   */
  @Test
  public void deployedProxyAppliesItsOutboundProfile() throws Exception {
    start();
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/Echo", exchange -> {
      try {
        Document response = runtime.invoke("app", "Echo", parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")), null);
        byte[] body = serialize(response).getBytes("UTF-8");
        exchange.sendResponseHeaders(response.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Fault").getLength() > 0 ? 500 : 200, body.length);
        exchange.getResponseBody().write(body);
      } catch (Exception e) {
        exchange.sendResponseHeaders(500, -1);
      }
      exchange.close();
    });
    http.start();
    try {
      PolicyInfoManagerInterface policies = ((WSSecurity) new InitialContext().lookup("tc~sec~wssec~service")).getPolicyInfoManager();
      WSPolicyProfileConfigurationData profile =
          policies.createPolicyProfileConfiguration("webservices/security/wss/policy-templates/outbound", "UsernameToken");
      ((WSPolicyConfigurationElement) profile.getPolicyConfigurationList().get(0)).setValue("alice");
      ((WSPolicyConfigurationElement) profile.getPolicyConfigurationList().get(1)).setValue("secret");
      policies.updatePolicyProfile("webservices/security/wss/policy-profiles/outbound", "alice", profile);
      policies.updateProxyConfiguration(policies.createPolicyConfiguration("None", "alice"), "proxyApp/EchoPort");
      policies.closeAllConfigurations();

      BaseGeneratedStub proxy = new BaseGeneratedStub("http://127.0.0.1:" + http.getAddress().getPort() + "/Echo",
          new RuntimeInformation("proxyApp", "EchoPort"));
      proxy._getGlobalProtocols().add((AbstractProtocol) runtime.getClientProtocolFactory("SecurityProtocol").newInstance());
      String response = serialize(proxy._invoke(parse(SOAP)));
      assertTrue(response, response.contains("pingResponse") && response.contains(">hello<"));
    } finally {
      http.stop(0);
      stop();
    }
  }

  /**
   * J45: the runtime control of the administration tool, given the service's management
   * interface, shows the configuration panel with the deployed operation in its tree.
   */
  @Test
  public void adminPanelListsTheDeployedOperation() throws Exception {
    System.setProperty("java.awt.headless", "true");
    start();
    try {
      WSSecurityRuntimeControl control = new WSSecurityRuntimeControl();
      control.show((ManagementInterface) server.getManagementInterface("tc~sec~wssec~service"));
      JComponent panel = control.getRuntimeControlComponent();
      assertTrue(panel.getClass().getName(), panel instanceof WSSecurityConfigurationPanel);
      JTree tree = find(panel, JTree.class);
      Object node = tree.getModel().getRoot();
      for (String name : new String[] {"Web Services", "app", "Echo*cfg", "ping"}) {
        Object found = null;
        for (int i = 0; i < tree.getModel().getChildCount(node); i++) {
          if (name.equals(tree.getModel().getChild(node, i).toString())) {
            found = tree.getModel().getChild(node, i);
          }
        }
        assertTrue(name + " below " + node, found != null);
        node = found;
      }
    } finally {
      stop();
    }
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
