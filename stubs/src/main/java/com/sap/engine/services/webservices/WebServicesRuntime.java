/*
 * Stand-in for the web-services runtime of the application server engine (the "webservices"
 * interface): protocols register their factories by name; deployed web services name the
 * protocols of their chain. A SOAP 1.1 call runs through handleRequest of each protocol, the
 * endpoint, and handleResponse in reverse order; a ProtocolException becomes a SOAP fault (code,
 * namespace and string from ISoapFaultException when it is one) after handleFault. Deployed
 * proxies name the client protocols of their chain; getProxy gives a stub that calls through them.
 * Application names are "vendor/name" as in the engine; a name without a vendor gets "sap.com".
 */
package com.sap.engine.services.webservices;

import com.sap.engine.interfaces.webservices.runtime.Config;
import com.sap.engine.interfaces.webservices.runtime.Feature;
import com.sap.engine.interfaces.webservices.runtime.OperationDefinition;
import com.sap.engine.interfaces.webservices.runtime.PropertyDescriptor;
import com.sap.engine.interfaces.webservices.runtime.Protocol;
import com.sap.engine.interfaces.webservices.runtime.ProtocolContext;
import com.sap.engine.interfaces.webservices.runtime.ProtocolException;
import com.sap.engine.interfaces.webservices.runtime.RuntimeContext;
import com.sap.engine.interfaces.webservices.runtime.TransportBinding;
import com.sap.engine.interfaces.webservices.runtime.component.ClientProtocolFactory;
import com.sap.engine.interfaces.webservices.runtime.component.ProtocolFactory;
import com.sap.engine.interfaces.webservices.runtime.soaphttp.HTTPTransport;
import com.sap.engine.interfaces.webservices.runtime.soaphttp.ISoapFaultException;
import com.sap.engine.interfaces.webservices.server.WebServiceInterface;
import com.sap.engine.interfaces.webservices.server.deploy.ws.SEIContext;
import com.sap.engine.interfaces.webservices.server.deploy.ws.WSContext;
import com.sap.engine.interfaces.webservices.server.deploy.ws.WSDeploymentInterface;
import com.sap.engine.services.webservices.additions.soaphttp.InternalSOAPMessage;
import com.sap.engine.services.webservices.additions.soaphttp.SOAPHTTPTransportBinding;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.AbstractProtocol;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.BaseGeneratedStub;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.RuntimeInformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebServicesRuntime implements WebServiceInterface {

  public static final String SOAP_ENV_NS = InternalSOAPMessage.SOAP_ENV_NS;

  /** The implementation of a web service: answers the body entry of a request. */
  public interface Endpoint {
    /**
     * @param operation the operation the request was dispatched to
     * @param requestEntry the (first) element of the request body
     * @param responseDocument document to create the response entry in
     * @return the element for the response body
     */
    Element invoke(OperationDefinition operation, Element requestEntry, Document responseDocument) throws Exception;
  }

  private final Map protocolFactories = new Hashtable();
  private final Map clientProtocolFactories = new Hashtable();
  private final Map services = new Hashtable();
  private final Map proxies = new Hashtable();
  /** "PROTOCOL_CLASS APPLICATION" of each protocol that got an application's first deployment. */
  private final Set deployedApplications = new HashSet();

  public void registerProtocolFactory(String protocolName, ProtocolFactory factory) {
    protocolFactories.put(protocolName, factory);
  }

  public void unregisterProtocolFactory(String protocolName) {
    protocolFactories.remove(protocolName);
  }

  public void registerClientProtocolFactory(String protocolName, ClientProtocolFactory factory) {
    clientProtocolFactories.put(protocolName, factory);
  }

  public void unregisterClientProtocolFactory(String protocolName) {
    clientProtocolFactories.remove(protocolName);
  }

  /** The factory of the client protocol of this name (for deployed proxies), or null. */
  public ClientProtocolFactory getClientProtocolFactory(String protocolName) {
    return (ClientProtocolFactory) clientProtocolFactories.get(protocolName);
  }

  /**
   * Deploys the web service: every protocol of its chain that has deployment hooks gets onDeploy,
   * onPostDeploy and onCommitDeploy. The first deployment of an application in this runtime is a
   * redeployment (the stand-in deploys again at each start): each protocol of the application's web
   * services and each client protocol of its proxies gets onRemove first.
   */
  public void deploy(WebService service) throws Exception {
    for (int i = 0; i < service.protocolNames.length; i++) {
      callHooks(newProtocol(service.protocolNames[i]), service.applicationName, service.name, service);
    }
    services.put(service.applicationName + "/" + service.name, service);
  }

  /**
   * Deploys the proxy: every client protocol of its chain that has deployment hooks gets them as
   * for a web service, with the proxy's name and its logical port as the configuration.
   */
  public void deployProxy(Proxy proxy) throws Exception {
    for (int i = 0; i < proxy.protocolNames.length; i++) {
      callHooks(newClientProtocol(proxy.protocolNames[i]), proxy.applicationName, proxy.name, proxy);
    }
    proxies.put(proxy.applicationName + "/" + proxy.name + "*" + proxy.logicalPort, proxy);
  }

  private void callHooks(Object protocol, String applicationName, String name, WSContext context) throws Exception {
    if (protocol instanceof WSDeploymentInterface) {
      WSDeploymentInterface hooks = (WSDeploymentInterface) protocol;
      if (deployedApplications.add(protocol.getClass().getName() + " " + applicationName)) {
        hooks.onRemove(applicationName);
      }
      hooks.onDeploy(applicationName, name, context, null, null);
      hooks.onPostDeploy(applicationName, name, context, null, null);
      hooks.onCommitDeploy(applicationName, name);
    }
  }

  /**
   * A stub of the deployed proxy: it sends to the proxy's URL through the proxy's client
   * protocols, with the proxy's names as its runtime information.
   */
  public BaseGeneratedStub getProxy(String applicationName, String proxyName, String logicalPort) {
    Proxy proxy = (Proxy) proxies.get(vendorName(applicationName) + "/" + proxyName + "*" + logicalPort);
    if (proxy == null) {
      throw new IllegalArgumentException("No proxy " + applicationName + "/" + proxyName + "*" + logicalPort);
    }
    BaseGeneratedStub stub = new BaseGeneratedStub(proxy.url, new RuntimeInformation(proxy.applicationName, proxy.logicalPort, proxy.name));
    for (int i = 0; i < proxy.protocolNames.length; i++) {
      stub._getGlobalProtocols().add((AbstractProtocol) newClientProtocol(proxy.protocolNames[i]));
    }
    return stub;
  }

  /** The deployed proxies: "application/proxy*port". */
  public List getProxyNames() {
    return new ArrayList(proxies.keySet());
  }

  private Object newClientProtocol(String name) {
    ClientProtocolFactory factory = (ClientProtocolFactory) clientProtocolFactories.get(name);
    if (factory == null) {
      throw new IllegalStateException("No client protocol registered under " + name);
    }
    return factory.newInstance();
  }

  /** The engine's form of an application name, "vendor/name"; "sap.com" when it has no vendor. */
  static String vendorName(String applicationName) {
    return applicationName.indexOf('/') < 0 ? "sap.com/" + applicationName : applicationName;
  }

  /** Removes the web services of the application; the protocols' onRemove is called. */
  public void remove(String applicationName) throws Exception {
    applicationName = vendorName(applicationName);
    List protocolNames = new ArrayList();
    for (Iterator it = new ArrayList(services.values()).iterator(); it.hasNext();) {
      WebService service = (WebService) it.next();
      if (service.applicationName.equals(applicationName)) {
        services.remove(service.applicationName + "/" + service.name);
        for (int i = 0; i < service.protocolNames.length; i++) {
          if (!protocolNames.contains(service.protocolNames[i])) {
            protocolNames.add(service.protocolNames[i]);
          }
        }
      }
    }
    for (Iterator it = protocolNames.iterator(); it.hasNext();) {
      Protocol protocol = newProtocol((String) it.next());
      if (protocol instanceof WSDeploymentInterface) {
        ((WSDeploymentInterface) protocol).onRemove(applicationName);
      }
    }
  }

  private Protocol newProtocol(String name) {
    ProtocolFactory factory = (ProtocolFactory) protocolFactories.get(name);
    if (factory == null) {
      throw new IllegalStateException("No protocol registered under " + name);
    }
    Protocol protocol = factory.newInstance();
    protocol.init();
    return protocol;
  }

  /**
   * Runs one call of a deployed web service.
   *
   * @param applicationName application of the web service
   * @param webServiceName the web service
   * @param request the SOAP request envelope
   * @param servletRequest the HTTP request it came with (javax.servlet.ServletRequest), or null
   * @return the SOAP response envelope, a SOAP fault when a protocol or the endpoint failed
   */
  public Document invoke(String applicationName, String webServiceName, Document request, Object servletRequest) throws ParserConfigurationException {
    WebService service = (WebService) services.get(vendorName(applicationName) + "/" + webServiceName);
    if (service == null) {
      return fault(SOAP_ENV_NS, "Client", "No web service " + applicationName + "/" + webServiceName);
    }
    HTTPTransport transport = new HTTPTransportImpl(servletRequest);
    InternalSOAPMessage requestMessage = new InternalSOAPMessage(request.getDocumentElement());
    Call call = new Call(service, new SOAPHTTPTransportBinding(requestMessage, transport));
    List protocols = new ArrayList();
    try {
      for (int i = 0; i < service.protocolNames.length; i++) {
        Protocol protocol = newProtocol(service.protocolNames[i]);
        protocols.add(protocol);
        protocol.handleRequest(call);
      }
      OperationDefinition operation = call.getOperation();
      if (operation == null) {
        throw new ProtocolException("Operation not found");
      }
      Document responseDocument = newDocument();
      Element body = newEnvelope(responseDocument);
      Element entry = service.endpoint.invoke(operation, firstElement(requestMessage.getSoapBody()), responseDocument);
      if (entry != null) {
        body.appendChild(entry);
      }
      InternalSOAPMessage responseMessage = new InternalSOAPMessage(responseDocument.getDocumentElement());
      call.binding = new SOAPHTTPTransportBinding(responseMessage, transport);
      call.dispatched = operation;
      for (int i = protocols.size() - 1; i >= 0; i--) {
        ((Protocol) protocols.get(i)).handleResponse(call);
      }
      return compose(responseMessage);
    } catch (ProtocolException e) {
      for (int i = protocols.size() - 1; i >= 0; i--) {
        try {
          ((Protocol) protocols.get(i)).handleFault(call);
        } catch (ProtocolException ignored) {
          // the fault of the first failure is sent
        }
      }
      if (e instanceof ISoapFaultException) {
        ISoapFaultException soapFault = (ISoapFaultException) e;
        return fault(soapFault._getFaultCodeNS(), soapFault._getFaultCode(), soapFault._getFaultString());
      }
      return fault(SOAP_ENV_NS, "Server", e.getMessage());
    } catch (Exception e) {
      return fault(SOAP_ENV_NS, "Server", e.toString());
    }
  }

  // the envelope to send: the message's header entries and body
  private static Document compose(InternalSOAPMessage message) throws ParserConfigurationException {
    Document out = newDocument();
    Element envelope = out.createElementNS(SOAP_ENV_NS, "SOAP-ENV:Envelope");
    out.appendChild(envelope);
    if (!message.getHeaders().isEmpty()) {
      Element header = out.createElementNS(SOAP_ENV_NS, "SOAP-ENV:Header");
      envelope.appendChild(header);
      for (Iterator it = message.getHeaders().iterator(); it.hasNext();) {
        header.appendChild(out.importNode((Node) it.next(), true));
      }
    }
    envelope.appendChild(out.importNode(message.getSoapBody(), true));
    return out;
  }

  /** A SOAP 1.1 fault; a code "prefix:name" keeps its prefix, bound to codeNamespace. */
  static Document fault(String codeNamespace, String code, String text) throws ParserConfigurationException {
    Document out = newDocument();
    Element body = newEnvelope(out);
    Element fault = out.createElementNS(SOAP_ENV_NS, "SOAP-ENV:Fault");
    body.appendChild(fault);
    String prefix = code.indexOf(':') > 0 ? code.substring(0, code.indexOf(':')) : "SOAP-ENV";
    String localCode = code.substring(code.indexOf(':') + 1);
    Element faultcode = out.createElement("faultcode");
    if (!"SOAP-ENV".equals(prefix)) {
      faultcode.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, codeNamespace);
    }
    faultcode.appendChild(out.createTextNode(prefix + ":" + localCode));
    fault.appendChild(faultcode);
    Element faultstring = out.createElement("faultstring");
    faultstring.appendChild(out.createTextNode(text == null ? "" : text));
    fault.appendChild(faultstring);
    return out;
  }

  /** Makes an envelope with an empty body the root of the document; returns the body. */
  static Element newEnvelope(Document doc) {
    Element envelope = doc.createElementNS(SOAP_ENV_NS, "SOAP-ENV:Envelope");
    doc.appendChild(envelope);
    Element body = doc.createElementNS(SOAP_ENV_NS, "SOAP-ENV:Body");
    envelope.appendChild(body);
    return body;
  }

  static Document newDocument() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().newDocument();
  }

  static Element firstElement(Element parent) {
    if (parent == null) {
      return null;
    }
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        return (Element) n;
      }
    }
    return null;
  }

  /** The context of one call, as the protocols see it. */
  private static class Call implements ProtocolContext, RuntimeContext {
    final WebService service;
    SOAPHTTPTransportBinding binding;
    OperationDefinition dispatched;

    Call(WebService service, SOAPHTTPTransportBinding binding) {
      this.service = service;
      this.binding = binding;
    }

    public RuntimeContext getRuntimeContext() {
      return this;
    }

    public Feature getGlobalFeature(String featureName) {
      return find(service.globalFeatures, featureName);
    }

    /**
     * While the request is handled: the operation named by the first element of the request body
     * (null when it is encrypted or unknown). While the response is handled: the operation the
     * request was dispatched to.
     */
    public OperationDefinition getOperation() {
      if (dispatched != null) {
        return dispatched;
      }
      Element entry = firstElement(((InternalSOAPMessage) binding.getRawMessage()).getSoapBody());
      if (entry == null) {
        return null;
      }
      for (int i = 0; i < service.operations.length; i++) {
        if (service.operations[i].getOperationName().equals(entry.getLocalName())) {
          return service.operations[i];
        }
      }
      return null;
    }

    public String getTargetApplicationName() {
      return service.applicationName;
    }

    public String getWebServiceName() {
      return service.name;
    }

    public String getConfigurationName() {
      return service.configurationName;
    }

    public String getSecurityPolicy() {
      return service.securityPolicy;
    }

    public TransportBinding getRuntimeTransportBinding() {
      return binding;
    }
  }

  static Feature find(Feature[] features, String name) {
    for (int i = 0; features != null && i < features.length; i++) {
      if (name.equals(features[i].getFeatureName())) {
        return features[i];
      }
    }
    return null;
  }

  private static class HTTPTransportImpl implements HTTPTransport {
    private final Object request;

    HTTPTransportImpl(Object request) {
      this.request = request;
    }

    public Object getRequest() {
      return request;
    }
  }

  /**
   * A deployed web service: application, name, configuration, security policy (policy
   * configuration of its roles), the protocols of its chain, its operations, its global features
   * and its endpoint.
   */
  public static class WebService implements WSContext, SEIContext {
    final String applicationName;
    final String name;
    final String configurationName;
    final String securityPolicy;
    final String[] protocolNames;
    final OperationDefinition[] operations;
    final Feature[] globalFeatures;
    final Endpoint endpoint;

    public WebService(String applicationName, String name, String configurationName, String securityPolicy, String[] protocolNames,
                      OperationDefinition[] operations, Feature[] globalFeatures, Endpoint endpoint) {
      this.applicationName = vendorName(applicationName);
      this.name = name;
      this.configurationName = configurationName;
      this.securityPolicy = securityPolicy;
      this.protocolNames = protocolNames;
      this.operations = operations;
      this.globalFeatures = globalFeatures;
      this.endpoint = endpoint;
    }

    public SEIContext[] getSEIContexts() {
      return new SEIContext[] {this};
    }

    public String getConfigurationName() {
      return configurationName;
    }

    public OperationDefinition[] getOperations() {
      return operations;
    }
  }

  /**
   * A deployed proxy: application, proxy name, logical port (the configuration of its one port),
   * the URL it calls, the client protocols of its chain and its operations with their features.
   */
  public static class Proxy implements WSContext, SEIContext {
    final String applicationName;
    final String name;
    final String logicalPort;
    final String url;
    final String[] protocolNames;
    final OperationDefinition[] operations;

    public Proxy(String applicationName, String name, String logicalPort, String url, String[] protocolNames, OperationDefinition[] operations) {
      this.applicationName = vendorName(applicationName);
      this.name = name;
      this.logicalPort = logicalPort;
      this.url = url;
      this.protocolNames = protocolNames;
      this.operations = operations;
    }

    public SEIContext[] getSEIContexts() {
      return new SEIContext[] {this};
    }

    public String getConfigurationName() {
      return logicalPort;
    }

    public OperationDefinition[] getOperations() {
      return operations;
    }

    /** The URL of the proxy's endpoint. */
    public String getUrl() {
      return url;
    }
  }

  /** An operation (its name is also its Java name) with its features. */
  public static class Operation implements OperationDefinition {
    private final String name;
    private final Feature[] features;

    public Operation(String name, Feature[] features) {
      this.name = name;
      this.features = features;
    }

    public String getOperationName() {
      return name;
    }

    public String getJavaOperationName() {
      return name;
    }

    public Feature[] getFeatures() {
      return features;
    }

    public Feature getFeature(String featureName) {
      return find(features, featureName);
    }
  }

  /** A feature with its properties: name -> value. */
  public static class FeatureImpl implements Feature, Config {
    private final String name;
    private final Hashtable properties = new Hashtable();

    public FeatureImpl(String name, String[][] properties) {
      this.name = name;
      for (int i = 0; i < properties.length; i++) {
        this.properties.put(properties[i][0], new Property(properties[i][1], null));
      }
    }

    public String getFeatureName() {
      return name;
    }

    public Config getConfiguration() {
      return this;
    }

    public PropertyDescriptor getProperty(String propertyName) {
      return (PropertyDescriptor) properties.get(propertyName);
    }
  }

  /** A property value, with nested properties. */
  public static class Property implements PropertyDescriptor {
    private final String value;
    private final Hashtable internal;

    public Property(String value, Hashtable internal) {
      this.value = value;
      this.internal = internal;
    }

    public String getValue() {
      return value;
    }

    public Hashtable getInternalDescriptors() {
      return internal;
    }
  }
}
