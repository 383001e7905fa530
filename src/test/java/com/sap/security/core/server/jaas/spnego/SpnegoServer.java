package com.sap.security.core.server.jaas.spnego;

import com.sap.engine.boot.Server;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

/**
 * The server start with the security service, once per test JVM for the SPNEGO tests. It serves
 * the web app /spnego
 * (src/test/resources/spnego), whose page logs on through the server's login stack "SPNEGO".
 */
public class SpnegoServer {

  private static Server server;

  private static int port;

  /** The port of the web app /spnego, a page protected by the login stack "SPNEGO". */
  public static int port() {
    return port;
  }

  /**
   * Synchronized and guarded by server, so every test in the JVM shares one server. Later calls
   * return at once and keep the first port and settings.
   */
  public static synchronized void start() throws Exception {
    if (server != null) {
      return;
    }
    File folder = Files.createTempDirectory("spnego-server").toFile();
    File settings = new File(folder, "server.properties");
    FileWriter out = new FileWriter(settings);
    // Opening a socket on port 0 yields a free port. The socket is closed again before the server
    // binds that port.
    try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // Backslashes of a Windows temp path become forward slashes, so the written folder path uses
    // one separator on every platform.
    out.write("configuration.folder=" + folder.getPath().replace('\\', '/') + "/configuration\n"
        + "service.security=com.sap.engine.services.security.SecurityServerFrame\n"
        + "jaas.config=stubs/src/main/server/jaas.config\nhttp.port=" + port + "\n"
        + "webapp./spnego=src/test/resources/spnego\n");
    out.close();
    server = new Server(settings);
    server.start();
    // the application's role "user" is everyone's
    ((com.sap.engine.interfaces.security.SecurityContext) new javax.naming.InitialContext().lookup("security")).getPolicyConfigurationContext("spnego*spnego")
        .getAuthorizationContext().getSecurityRoleContext().getSecurityRole("user").addGroup("Everyone");
  }
}
