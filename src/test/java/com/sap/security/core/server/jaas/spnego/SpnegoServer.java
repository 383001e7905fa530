package com.sap.security.core.server.jaas.spnego;

import com.sap.engine.boot.Server;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

/**
 * The server start with the security service and the shipped login configuration, once per test
 * JVM for the SPNEGO tests: the SPNEGO storage keeps the configuration handler of the first start.
 */
public class SpnegoServer {

  private static Server server;

  public static synchronized void start() throws Exception {
    if (server != null) {
      return;
    }
    File folder = Files.createTempDirectory("spnego-server").toFile();
    File settings = new File(folder, "server.properties");
    FileWriter out = new FileWriter(settings);
    out.write("configuration.folder=" + folder.getPath().replace('\\', '/') + "/configuration\n"
        + "jaas.config=stubs/src/main/server/jaas.config\n"
        + "service.security=com.sap.engine.services.security.SecurityServerFrame\n");
    out.close();
    server = new Server(settings);
    server.start();
  }
}
