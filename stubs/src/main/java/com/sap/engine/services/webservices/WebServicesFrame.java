/*
 * Stand-in for the web services service of the application server engine: starts the
 * web-services runtime stand-in and publishes it as the "webservices" interface. Its deployment
 * data lives in the configuration under webservices/deploy/services and webservices/deploy/proxies,
 * which it creates at the first start. Once all services have started it deploys the web services
 * and proxies its service properties name (SOAPServlet serves the web services over HTTP):
 *
 *   service.VENDOR/APPLICATION/NAME=CONFIGURATION PROTOCOL[,..] OPERATION[:REQUEST_POLICY[:RESPONSE_POLICY]][,..] [AUTHENTICATION_MECHANISM]
 *   proxy.VENDOR/APPLICATION/PROXY=LOGICAL_PORT URL PROTOCOL[,..] OPERATION[:REQUEST_POLICY[:RESPONSE_POLICY]][,..]
 *
 * The policies are the operation's wss feature (policy templates), the authentication mechanism
 * (e.g. Document) the service's authentication feature. A web service answers an operation with
 * OPERATIONResponse holding the text of the request's body entry. The shell command CALL_PROXY
 * calls a deployed proxy.
 */
package com.sap.engine.services.webservices;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.frame.container.event.ContainerEventListener;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.interfaces.shell.Command;
import com.sap.engine.interfaces.shell.ShellInterface;
import com.sap.engine.interfaces.webservices.runtime.Feature;
import com.sap.engine.interfaces.webservices.runtime.OperationDefinition;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * start builds the runtime and only then registers for container events, so containerStarted,
 * which deploys into it, and CALL_PROXY, which reads proxies from it, find it already made; the
 * shell and the id of the registered command are kept so that stop can unregister the command.
 */
public class WebServicesFrame implements ApplicationServiceFrame, ContainerEventListener {

  static final String WSS_FEATURE = "http://www.sap.com/webas/630/soap/features/wss";
  static final String AUTHENTICATION_FEATURE = "http://www.sap.com/webas/630/soap/features/authentication";

  private ApplicationServiceContext serviceContext;
  private WebServicesRuntime runtime;
  private ShellInterface shell;
  private int commandsId;

  public void start(ApplicationServiceContext serviceContext) throws ServiceException {
    this.serviceContext = serviceContext;
    try {
      createDeployConfiguration();
    } catch (Exception e) {
      throw new ServiceException(e);
    }
    runtime = new WebServicesRuntime();
    ServiceContainerContext container = (ServiceContainerContext) serviceContext.getContainerContext();
    container.getObjectRegistry().registerInterface(runtime);
    container.getObjectRegistry().registerInterfaceProvider("webservices", runtime);
    ((ServiceContext) serviceContext).getServiceState().registerContainerEventListener(this);
  }

  private void createDeployConfiguration() throws Exception {
    ConfigurationHandler handler = ((ServiceContext) serviceContext).getCoreContext().getConfigurationHandlerFactory().getConfigurationHandler();
    try {
      Configuration root;
      try {
        root = handler.openConfiguration("webservices", 1);
      } catch (com.sap.engine.frame.core.configuration.NameNotFoundException e) {
        root = handler.createRootConfiguration("webservices");
      }
      Configuration deploy = root.existsSubConfiguration("deploy") ? root.getSubConfiguration("deploy") : root.createSubConfiguration("deploy");
      if (!deploy.existsSubConfiguration("services")) {
        deploy.createSubConfiguration("services");
      }
      if (!deploy.existsSubConfiguration("proxies")) {
        deploy.createSubConfiguration("proxies");
      }
      handler.commit();
    } finally {
      handler.closeAllConfigurations();
    }
  }

  public void stop() {
    ((ServiceContext) serviceContext).getServiceState().unregisterContainerEventListener();
    if (shell != null) {
      shell.unregisterCommands(commandsId);
    }
    ServiceContainerContext container = (ServiceContainerContext) serviceContext.getContainerContext();
    container.getObjectRegistry().unregisterInterfaceProvider("webservices");
    container.getObjectRegistry().unregisterInterface();
  }

  /** All services have started (the protocols are registered): deploys what the properties name. */
  public void containerStarted() {
    Properties properties = ((ServiceContext) serviceContext).getServiceState().getProperties();
    for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      boolean service = key.startsWith("service.");
      if (!service && !key.startsWith("proxy.")) {
        continue;
      }
      // Key service.v/app/Echo gives application v/app and name Echo; a name without a slash, or
      // too few words, throws and is printed as NOT deployed.
      String name = key.substring(key.indexOf('.') + 1);
      String[] words = properties.getProperty(key).trim().split("\\s+");
      try {
        String application = name.substring(0, name.lastIndexOf('/'));
        name = name.substring(name.lastIndexOf('/') + 1);
        if (service) {
          Feature[] global = words.length > 3 ? new Feature[] {new WebServicesRuntime.FeatureImpl(AUTHENTICATION_FEATURE,
              new String[][] {{"AuthenticationMechanism", words[3]}})} : new Feature[0];
          runtime.deploy(new WebServicesRuntime.WebService(application, name, words[0], null, words[1].split(","), operations(words[2]), global, ECHO));
        } else {
          runtime.deployProxy(new WebServicesRuntime.Proxy(application, name, words[0], words[1], words[2].split(","), operations(words[3])));
        }
        System.out.println("  " + (service ? "web service" : "proxy") + " deployed: " + application + "/" + name);
      } catch (Exception ex) {
        System.out.println("  " + (service ? "web service" : "proxy") + " NOT deployed: " + key + ": " + ex);
      }
    }
  }

  // OPERATION[:REQUEST_POLICY[:RESPONSE_POLICY]],...
  private static OperationDefinition[] operations(String list) {
    String[] items = list.split(",");
    OperationDefinition[] operations = new OperationDefinition[items.length];
    for (int i = 0; i < items.length; i++) {
      // Echo:Sign gives RequestPolicy Sign and ResponsePolicy None; a bare Echo gives None for
      // both.
      String[] parts = items[i].split(":");
      Feature wss = new WebServicesRuntime.FeatureImpl(WSS_FEATURE, new String[][] {{"RequestPolicy", parts.length > 1 ? parts[1] : "None"},
          {"ResponsePolicy", parts.length > 2 ? parts[2] : "None"}});
      operations[i] = new WebServicesRuntime.Operation(parts[0], new Feature[] {wss});
    }
    return operations;
  }

  /** The implementation of the deployed web services: OPERATIONResponse with the request's text. */
  static final WebServicesRuntime.Endpoint ECHO = new WebServicesRuntime.Endpoint() {
    public Element invoke(OperationDefinition operation, Element request, Document response) {
      Element answer = response.createElementNS(request.getNamespaceURI(), operation.getOperationName() + "Response");
      answer.appendChild(response.createTextNode(request.getTextContent()));
      return answer;
    }
  };

  public void interfaceAvailable(String interfaceName, Object interfaceImpl) {
    if ("shell".equals(interfaceName)) {
      shell = (ShellInterface) interfaceImpl;
      commandsId = shell.registerCommands(new Command[] {new CallProxy()});
    }
  }

  /** CALL_PROXY APPLICATION PROXY LOGICAL_PORT OPERATION [NAMESPACE] TEXT: prints the response. */
  class CallProxy implements Command {
    public String getName() {
      return "CALL_PROXY";
    }

    public String getGroup() {
      return "webservices";
    }

    public String getHelpMessage() {
      return "Calls an operation of a deployed proxy with a text and prints the SOAP response.\n"
          + "Usage: CALL_PROXY APPLICATION PROXY LOGICAL_PORT OPERATION [NAMESPACE] TEXT\n"
          + "Deployed proxies: " + runtime.getProxyNames();
    }

    public void exec(InputStream input, OutputStream output, String[] params) {
      PrintStream out = new PrintStream(output, true);
      if (params.length < 5) {
        out.println(getHelpMessage());
        return;
      }
      try {
        Document request = WebServicesRuntime.newDocument();
        Element body = WebServicesRuntime.newEnvelope(request);
        // With five parameters the fifth is the text and the entry's namespace is urn: plus the
        // proxy name; with six the fifth is the namespace.
        Element entry = request.createElementNS(params.length > 5 ? params[4] : "urn:" + params[1], "m:" + params[3]);
        entry.appendChild(request.createTextNode(params[params.length - 1]));
        body.appendChild(entry);
        Document response = runtime.getProxy(params[0], params[1], params[2])._invoke(request);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(response), new StreamResult(text));
        out.println(text.toString("UTF-8"));
      } catch (Exception e) {
        out.println("CALL_PROXY failed: " + e);
      }
    }
  }

  public void beginContainerStop() {
  }

  public void serviceStarted(String serviceName, Object serviceInterface) {
  }

  public void serviceNotStarted(String serviceName) {
  }

  public void beginServiceStop(String serviceName) {
  }

  public void serviceStopped(String serviceName) {
  }

  public void interfaceNotAvailable(String interfaceName) {
    if ("shell".equals(interfaceName)) {
      shell = null;
    }
  }

  public void serviceInterfaceRegistered(String serviceName, Object serviceInterface) {
  }

  public void serviceInterfaceUnregistered(String serviceName) {
  }

  public void markForShutdown(long timeout) {
  }

  public boolean setServiceProperty(String key, String value) {
    return false;
  }

  public boolean setServiceProperties(Properties serviceProperties) {
    return false;
  }
}
