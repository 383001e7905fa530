package com.sap.security.core.server.destinations.service;

import com.sap.engine.boot.Server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The server settings the destination tests share: the configuration and the keystores in the
 * test's folder. No tests of its own.
 */
public class DestinationTestServer {

  /** The services of the destination service: security, secure storage and the destination service. */
  public static final String SERVICES = "service.security=com.sap.engine.services.security.SecurityServerFrame\n"
      + "service.tc~sec~securestorage~service=com.sap.security.core.server.securestorage.SecureStorageServiceFrame\n"
      + "service.tc~sec~destinations~service=" + DestinationServiceFrame.class.getName() + "\n";

  /**
   * Writes FOLDER/server.properties: the configuration in FOLDER/configuration, the keystore service
   * with its views in FOLDER/keystore, then the further settings MORE.
   */
  public static File settings(File folder, String more) throws IOException {
    File settings = new File(folder, "server.properties");
    // Backslashes would be read as escapes in a properties file.
    String root = folder.getPath().replace('\\', '/');
    // ISO-8859-1 is the encoding Properties.load(InputStream) reads. The file is overwritten on
    // every call.
    Files.write(settings.toPath(), ("configuration.folder=" + root + "/configuration\n"
        + "service.keystore=com.sap.engine.services.keystore.KeystoreServiceFrame\n"
        + "property.keystore/folder=" + root + "/keystore\n"
        + more).getBytes(StandardCharsets.ISO_8859_1));
    return settings;
  }

  /** Starts the server with the destination service's SERVICES and the further settings MORE. */
  public static Server start(File folder, String more) throws Exception {
    // SERVICES come before MORE, so MORE can add services and properties of its own.
    Server server = new Server(settings(folder, SERVICES + more));
    server.start();
    return server;
  }
}
