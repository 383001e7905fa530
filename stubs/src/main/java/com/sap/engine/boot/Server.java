// Stand-in for the application server engine: the start of the program. It sets up naming,
// installs the security provider IAIK (stand-in, iaik.security.provider),
// opens the configuration manager, installs the JAAS login configuration, starts the services
// named in the settings file in order (ApplicationServiceFrame.start(context)), deploys the web
// apps in Jetty (protected resources log in through the login stack of the web app's policy
// configuration, by default the web.xml realm name's),
// runs shell commands typed at the console and stops everything on shutdown.
//
//   java -cp ... com.sap.engine.boot.Server [settings file, default stubs/src/main/server/server.properties]
//
// Settings (relative paths are taken from the current folder):
//   configuration.folder=DIR            the configuration manager's data
//   jaas.config=FILE                    login configuration (JAAS file syntax)
//   http.host=127.0.0.1 / http.port=N   where Jetty listens
//   service.NAME=FRAME_CLASS            one line per service, started in the order of the lines
//   property.NAME/KEY=VALUE             a property of service NAME (its ServiceState)
//   template.ROOT=RESOURCE              a configuration template deployed into the configuration
//                                       manager when its root ROOT is missing (see deployTemplate)
//   webapp./CONTEXT=DIR                 a web app: DIR/WEB-INF/web.xml, served under /CONTEXT
//   datasource.NAME=JDBC_URL            an H2 data source bound in naming as NAME
//   application.KEY=VALUE               default of an application property ("ApplicationConfiguration")
//   logon.alias=/CONTEXT                context path of the logon application (default /logon)
//   global.dir=DIR                      the engine's global folder, system property sys.global.dir
//                                       (default target/server/global; a -D setting wins)
// Naming also holds "LogicalLockingFactory" (application locks) and "jmx" (the MBean server).
//   cluster.id=N                        id of the server node (default 1); the HTTP front (Jetty)
//                                       is the dispatcher node N+1
//   ume.folder=DIR                      starts the user management (before the services) on the
//                                       configuration in DIR; made on first start from the shipped
//                                       ume/ resources (text files in DIR/store, database DIR/umedb,
//                                       a new ticket keystore, whose key the keystore view
//                                       TicketKeystore gets)
//   ume.KEY=VALUE                       a user management property added to DIR/sapum.properties
//                                       when it is made
// The user management gets the engine's resources (the request's logged-on caller) in any case.
// The engine's own service "adminadapter" starts before those of the settings.
package com.sap.engine.boot;

import com.sap.engine.core.configuration.impl.ConfigurationStore;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.interfaces.keystore.KeystoreManager;
import com.sap.engine.services.jndi.InitialContextFactoryImpl;
import com.sap.engine.session.usr.UserContext;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import iaik.security.provider.IAIK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.URIParameter;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.security.auth.login.Configuration;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.server.Request;
import org.h2.jdbcx.JdbcDataSource;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.webapp.WebAppContext;

public class Server {

  public static final String DEFAULT_SETTINGS = "stubs/src/main/server/server.properties";

  private final File settingsFile;

  /** settings in the order of the file's lines */
  private final Map<String, String> settings = new LinkedHashMap<>();

  private Kernel kernel;

  private org.eclipse.jetty.server.Server jetty;

  private AppLocking appLocking;

  public Server(File settingsFile) throws IOException {
    this.settingsFile = settingsFile;
    Properties ordered = new Properties() {
      public synchronized Object put(Object key, Object value) {
        settings.put((String) key, (String) value);
        return super.put(key, value);
      }
    };
    InputStream in = new FileInputStream(settingsFile);
    try {
      ordered.load(in);
    } finally {
      in.close();
    }
  }

  public static void main(String[] args) throws Exception {
    final Server server = new Server(new File(args.length > 0 ? args[0] : DEFAULT_SETTINGS));
    Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "server shutdown"));
    server.start();
    System.out.println("Type a shell command (help lists them), or shutdown.");
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = console.readLine()) != null;) {
      if (line.trim().equals("shutdown") || line.trim().equals("exit")) {
        System.exit(0);
      }
      server.execute(line, System.out);
    }
    // no console: run until the process is stopped
    Thread.currentThread().join();
  }

  private String setting(String key, String defaultValue) {
    String value = settings.get(key);
    return value == null ? defaultValue : value.trim();
  }

  /**
   * Starts naming, the configuration manager, the login configuration, the services and the web
   * apps, and prints what started.
   */
  public synchronized void start() throws Exception {
    if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) == null) {
      System.setProperty(Context.INITIAL_CONTEXT_FACTORY, InitialContextFactoryImpl.class.getName());
    }
    System.out.println("Server settings " + settingsFile);
    System.out.println("  naming: " + System.getProperty(Context.INITIAL_CONTEXT_FACTORY));
    // the engine's crypto provider, in first place: certificates are read as IAIK's
    IAIK.addAsJDK14Provider();
    System.out.println("  security provider: IAIK");

    File folder = new File(setting("configuration.folder", "target/server/configuration"));
    kernel = new Kernel(new ConfigurationStore(folder), Integer.parseInt(setting("cluster.id", "1")));
    System.out.println("  configuration manager: " + folder.getAbsolutePath());

    // the engine's own objects in naming
    appLocking = new AppLocking(kernel.locks);
    Kernel.rebind("LogicalLockingFactory", appLocking);
    for (Map.Entry<String, String> e : settings.entrySet()) {
      if (e.getKey().startsWith("template.")) {
        deployTemplate(e.getKey().substring("template.".length()), e.getValue().trim());
      }
    }
    Kernel.rebind("ApplicationConfiguration", new AppConfiguration(kernel.configuration, prefixed("application.")));
    Kernel.rebind("jmx", ManagementFactory.getPlatformMBeanServer());
    for (Map.Entry<String, String> e : settings.entrySet()) {
      if (e.getKey().startsWith("datasource.")) {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(e.getValue().trim());
        Kernel.rebind(e.getKey().substring("datasource.".length()), dataSource);
        System.out.println("  data source " + e.getKey().substring("datasource.".length()) + ": " + e.getValue().trim());
      }
    }

    System.setProperty("com.sap.engine.logon.alias", setting("logon.alias", "/logon"));
    // the engine's global folder (file storage of configurations such as SAML 2's)
    if (System.getProperty("sys.global.dir") == null) {
      File global = new File(setting("global.dir", "target/server/global"));
      global.mkdirs();
      System.setProperty("sys.global.dir", global.getAbsolutePath());
    }

    InternalUMFactory.setEngineResourceHelper(new EngineResources(kernel));
    String ume = setting("ume.folder", null);
    if (ume != null && !UMFactory.isInitialized()) {
      startUserManagement(new File(ume));
      System.out.println("  user management: " + new File(ume).getAbsolutePath());
    }

    String jaas = setting("jaas.config", null);
    if (jaas != null) {
      Configuration.setConfiguration(Configuration.getInstance("JavaLoginConfig", new URIParameter(new File(jaas).toURI())));
      System.out.println("  login configuration: " + jaas);
    }

    startService("adminadapter", new AdminAdapter(kernel));
    for (Map.Entry<String, String> e : settings.entrySet()) {
      if (e.getKey().startsWith("service.")) {
        String frameClass = e.getValue().trim();
        ApplicationServiceFrame frame;
        try {
          frame = (ApplicationServiceFrame) Class.forName(frameClass).getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
          String name = e.getKey().substring("service.".length());
          System.out.println("  service NOT started: " + name + " (" + frameClass + "): " + t);
          kernel.fire(l -> l.serviceNotStarted(name));
          continue;
        }
        startService(e.getKey().substring("service.".length()), frame);
      }
    }
    kernel.fire(l -> l.containerStarted());
    // a login in a request becomes the client's login session (the stacks of the services' login
    // configuration end with LoginSessionModule)
    try {
      Configuration.setConfiguration(LoginSessionModule.over(Configuration.getConfiguration()));
    } catch (SecurityException none) {
      // no login configuration
    }
    createTicketKeystoreView(setting("ume.folder", null));

    startWebApps();
  }

  /**
   * Starts the user management on the configuration in folder. On first start the folder gets
   * the shipped configuration (ume/ on the class path) with the ume.* settings, the text files
   * in its "store", and the ticket keystore the configuration names: a new DSA key pair (what
   * logon tickets are signed with) under the keystore password of the configuration.
   */
  private void startUserManagement(File folder) throws Exception {
    File config = new File(folder, "sapum.properties");
    if (!config.exists()) {
      new File(folder, "store").mkdirs();
      for (String name : new String[] {"sapum.properties", "dataSourceConfiguration_textfile.xml", "timezone.properties",
          "ume_actions_role.xml", "authschemes.xml"}) {
        try (InputStream in = Server.class.getResourceAsStream("/ume/" + name)) {
          Files.copy(in, new File(folder, name).toPath());
        }
      }
      StringBuilder lines = new StringBuilder("\nume.textfile.root_path=" + new File(folder, "store").getAbsolutePath() + "\n"
          + "ume.db.jdbc_url=jdbc:h2:" + new File(folder, "umedb").getAbsolutePath() + "\n");
      for (Map.Entry<String, String> e : settings.entrySet()) {
        if (e.getKey().startsWith("ume.") && !e.getKey().equals("ume.folder")) {
          lines.append(e.getKey()).append('=').append(e.getValue().trim()).append('\n');
        }
      }
      Files.write(config.toPath(), lines.toString().getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);
    }
    Properties ume = new Properties();
    try (InputStream in = new FileInputStream(config)) {
      ume.load(in);
    }
    String keystore = ume.getProperty("login.ticket_keystore");
    if (keystore != null && !new File(folder, keystore).exists()) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
      generator.initialize(1024);
      KeyPair pair = generator.generateKeyPair();
      X500Name issuer = new X500Name("CN=" + ume.getProperty("login.ticket_issuer", "J2E"));
      long now = System.currentTimeMillis();
      X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuer,
          BigInteger.valueOf(now), new Date(now), new Date(now + 3650L * 24 * 3600 * 1000), issuer, pair.getPublic())
          .build(new JcaContentSignerBuilder("SHA1withDSA").build(pair.getPrivate())));
      char[] password = ume.getProperty("login.ticket_keystore_pw", "").toCharArray();
      KeyStore store = KeyStore.getInstance("JKS");
      store.load(null, null);
      store.setKeyEntry("SAPLogonTicketKeypair", pair.getPrivate(), password, new Certificate[] {certificate});
      try (OutputStream out = new FileOutputStream(new File(folder, keystore))) {
        store.store(out, password);
      }
    }
    InternalUMFactory.initializeUME(folder.getAbsolutePath());
  }

  /**
   * Makes the keystore view TicketKeystore (of the keystore service, when it runs) hold the key
   * pair of the user management's ticket keystore in folder (alias login.ticket_keyalias, default
   * SAPLogonTicketKeypair), with which logon tickets are signed: the view is made when missing,
   * its entry renewed when the user management's folder was made afresh.
   */
  private void createTicketKeystoreView(String folder) throws Exception {
    KeystoreManager keystores;
    try {
      keystores = (KeystoreManager) new InitialContext().lookup("keystore");
    } catch (NamingException none) {
      return;
    }
    if (folder == null || !new File(folder, "sapum.properties").exists()) {
      return;
    }
    Properties ume = new Properties();
    try (InputStream in = new FileInputStream(new File(folder, "sapum.properties"))) {
      ume.load(in);
    }
    File file = new File(folder, ume.getProperty("login.ticket_keystore", "ticketKeystore.jks"));
    char[] password = ume.getProperty("login.ticket_keystore_pw", "").toCharArray();
    String alias = ume.getProperty("login.ticket_keyalias", "SAPLogonTicketKeypair");
    KeyStore tickets = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(file)) {
      tickets.load(in, password);
    }
    if (tickets.getCertificate(alias) == null) {
      return;
    }
    if (!keystores.existKeystoreView("TicketKeystore")) {
      keystores.createKeystoreView("TicketKeystore", new Properties());
    }
    KeyStore view = keystores.getKeystore("TicketKeystore");
    if (!tickets.getCertificate(alias).equals(view.getCertificate(alias))) {
      view.setKeyEntry(alias, tickets.getKey(alias, password), new char[0], tickets.getCertificateChain(alias));
      System.out.println("  keystore view TicketKeystore: ticket key of " + file.getAbsolutePath());
    }
  }

  /**
   * Deploys the configuration template resource (on the class path, properties ROOT.PATH.ENTRY=
   * VALUE, '.' between the configurations) as the root configuration ROOT when it is missing.
   * A key whose value is its own last part (an element, as in vsi.group.DEFAULT=DEFAULT) makes a
   * configuration; other values become entries: true/false as Boolean, whole numbers as Integer,
   * the rest as String.
   */
  private void deployTemplate(String root, String resource) throws Exception {
    ConfigurationHandler handler = kernel.configuration.getConfigurationHandler();
    try {
      try {
        handler.openConfiguration(root, com.sap.engine.frame.core.configuration.Configuration.READ_ACCESS);
        return;
      } catch (NameNotFoundException missing) {
        // first start: deploy it
      }
      Properties template = new Properties();
      try (InputStream in = Server.class.getResourceAsStream(resource)) {
        template.load(in);
      }
      com.sap.engine.frame.core.configuration.Configuration top = handler.createRootConfiguration(root);
      for (String key : template.stringPropertyNames()) {
        if (!key.startsWith(root + ".")) {
          continue;
        }
        String[] names = key.substring(root.length() + 1).split("\\.");
        String value = template.getProperty(key).trim();
        int last = value.equals(names[names.length - 1]) ? names.length : names.length - 1;
        com.sap.engine.frame.core.configuration.Configuration cfg = top;
        for (int i = 0; i < last; i++) {
          cfg = cfg.existsSubConfiguration(names[i]) ? cfg.getSubConfiguration(names[i]) : cfg.createSubConfiguration(names[i]);
        }
        if (last < names.length) {
          cfg.addConfigEntry(names[last], value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value)
              : value.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(value) : value);
        }
      }
      handler.commit();
      System.out.println("  configuration template " + resource + " deployed as " + root);
    } finally {
      handler.closeAllConfigurations();
    }
  }

  private Properties serviceProperties(String name) {
    return prefixed("property." + name + "/");
  }

  /**
   * The settings whose keys begin with prefix, without it.
   */
  private Properties prefixed(String prefix) {
    Properties properties = new Properties();
    for (Map.Entry<String, String> e : settings.entrySet()) {
      if (e.getKey().startsWith(prefix)) {
        properties.setProperty(e.getKey().substring(prefix.length()), e.getValue());
      }
    }
    return properties;
  }

  private void startService(String name, ApplicationServiceFrame frame) {
    String frameClass = frame.getClass().getName();
    ServiceRuntime service = null;
    try {
      service = new ServiceRuntime(kernel, name, frame, serviceProperties(name));
      synchronized (kernel) {
        kernel.services.put(name, service);
      }
      frame.start(service);
      final Object serviceInterface = service.serviceInterface;
      kernel.fire(l -> l.serviceStarted(name, serviceInterface));
      System.out.println("  service started: " + name + " (" + frameClass + ")");
    } catch (Throwable t) {
      System.out.println("  service NOT started: " + name + " (" + frameClass + "): " + t);
      t.printStackTrace();
      if (service != null) {
        service.cleanUp();
        synchronized (kernel) {
          kernel.services.remove(name);
        }
      }
      kernel.fire(l -> l.serviceNotStarted(name));
    }
  }

  private void startWebApps() throws Exception {
    List<String[]> webapps = new ArrayList<>();
    for (Map.Entry<String, String> e : settings.entrySet()) {
      if (e.getKey().startsWith("webapp.")) {
        webapps.add(new String[] {e.getKey().substring("webapp.".length()), e.getValue().trim()});
      }
    }
    if (webapps.isEmpty()) {
      System.out.println("  no web apps in the settings");
      return;
    }
    jetty = new org.eclipse.jetty.server.Server();
    // annotation scanning runs the JSP initializer of apache-jsp
    org.eclipse.jetty.webapp.Configuration.ClassList.setServerDefault(jetty).addBefore(
        "org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
    ServerConnector connector = new ServerConnector(jetty);
    connector.setHost(setting("http.host", "127.0.0.1"));
    connector.setPort(Integer.parseInt(setting("http.port", "50000")));
    jetty.addConnector(connector);
    List<WebAppContext> apps = new ArrayList<>();
    for (String[] webapp : webapps) {
      File dir = new File(webapp[1]);
      WebAppContext app = new WebAppContext(dir.getAbsolutePath(), webapp[0]);
      app.setDescriptor(new File(dir, "WEB-INF/web.xml").getAbsolutePath());
      // the web app's classes are the server's own
      app.setParentLoaderPriority(true);
      app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
      app.setThrowUnavailableOnStartupException(false);
      // the context root itself is served, not redirected to CONTEXT/ (a SOAP POST to /saml2/ars)
      app.setAllowNullPathInfo(true);
      // protected resources log in through the login stack of the web app's policy configuration
      // PART*ALIAS (PART: the folder holding src/main/webapp, else the web app's folder)
      File part = dir.getAbsoluteFile();
      part = part.toPath().endsWith("src/main/webapp") ? part.getParentFile().getParentFile().getParentFile() : part;
      app.getSecurityHandler().setAuthenticator(new StackAuthenticator(kernel,
          part.getName() + "*" + webapp[0].substring(1).replace('/', '~')));
      // one HTTP session id per client for all web apps: the client context is shared
      app.getSessionHandler().getSessionCookieConfig().setPath("/");
      // a client context ends with its HTTP session
      app.getSessionHandler().addEventListener(new HttpSessionListener() {
        public void sessionCreated(HttpSessionEvent event) {
        }

        public void sessionDestroyed(HttpSessionEvent event) {
          UserContext.destroy(event.getSession().getId());
        }
      });
      apps.add(app);
    }
    // a thread serving a request carries the caller in its thread context object "security"
    HandlerWrapper security = new HandlerWrapper() {
      public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
          throws IOException, ServletException {
        Kernel.ThreadContextImpl thread = (Kernel.ThreadContextImpl) kernel.getThreadContext();
        thread.setContextObject("security", new RequestSecurity(request, response));
        // the client context is the HTTP session's, made when first asked for
        UserContext.attach(() -> {
          HttpSession session = request.getSession(true);
          return UserContext.open(session.getId(), session::invalidate);
        });
        try {
          super.handle(target, baseRequest, new WebRequest(request), response);
        } finally {
          appLocking.releaseTransactionLocks();
          UserContext.detach();
          thread.setContextObject("security", null);
        }
      }
    };
    security.setHandler(new ContextHandlerCollection(apps.toArray(new WebAppContext[0])));
    jetty.setHandler(security);
    jetty.start();
    kernel.httpHost = connector.getHost();
    kernel.httpPort = connector.getLocalPort();
    for (WebAppContext app : apps) {
      System.out.println("  web app " + (app.isAvailable() ? "started" : "NOT started") + ": http://"
          + connector.getHost() + ":" + connector.getLocalPort() + app.getContextPath() + " (" + app.getWar() + ")"
          + (app.getUnavailableException() == null ? "" : ": " + app.getUnavailableException()));
    }
  }

  /**
   * The management interface the service registered (ServiceState.registerManagementInterface),
   * or null.
   */
  public Object getManagementInterface(String serviceName) {
    Kernel k = kernel;
    if (k == null) {
      return null;
    }
    ServiceRuntime service;
    synchronized (k) {
      service = k.services.get(serviceName);
    }
    return service == null ? null : service.getManagementInterface();
  }

  /**
   * Runs a shell command line (see the shell's help); false when there is no such command.
   */
  public boolean execute(String commandLine, OutputStream output) {
    return kernel.shell.execute(commandLine, output);
  }

  /**
   * Stops the web apps and then the services, last started first.
   */
  public synchronized void stop() {
    if (kernel == null) {
      return;
    }
    if (jetty != null) {
      try {
        jetty.stop();
      } catch (Exception e) {
        System.out.println("  web apps did not stop: " + e);
      }
      jetty = null;
    }
    kernel.fire(l -> l.beginContainerStop());
    List<ServiceRuntime> services;
    synchronized (kernel) {
      services = new ArrayList<>(kernel.services.values());
    }
    Collections.reverse(services);
    for (ServiceRuntime service : services) {
      kernel.fire(l -> l.beginServiceStop(service.name));
      try {
        service.frame.stop();
        System.out.println("  service stopped: " + service.name);
      } catch (Throwable t) {
        System.out.println("  service " + service.name + " failed to stop: " + t);
      }
      service.cleanUp();
      synchronized (kernel) {
        kernel.services.remove(service.name);
      }
      kernel.fire(l -> l.serviceStopped(service.name));
    }
    kernel = null;
  }
}
