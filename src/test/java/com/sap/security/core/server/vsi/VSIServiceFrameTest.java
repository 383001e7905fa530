package com.sap.security.core.server.vsi;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sap.engine.boot.Server;
import com.sap.engine.core.configuration.impl.ConfigurationStore;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.security.core.server.vsi.service.configuration.VSIConfiguration;
import com.sap.security.core.server.vsi.service.configuration.VSIConfigurationProxy;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J25, J27 and J29: the server start runs VSIServiceFrame (tc~sec~vsi~service) and the web app
 * /vscantest with the shipped configuration template; a second adapter, its group and a default
 * profile are configured through the service's runtime interface; then the service passes clean
 * bytes and reports EICAR, also through a virus scan server over RFC (the stand-in registered by
 * the service "vscan"), and the test page VsiTestScan shows the infection; the engine query of a
 * virus scan server whose engine date cannot be read ends in an error; after a restart on the
 * same folders the virus scan servers scan again. The services start in the order of the shipped
 * settings, with their virus scan server lines switched on. Runs in a JVM of its own (VSIServerRun).
 */
public class VSIServiceFrameTest {

  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  private static String output;

  @BeforeClass
  public static void runServer() throws Exception {
    int port;
    ServerSocket socket = new ServerSocket(0);
    port = socket.getLocalPort();
    socket.close();
    StringBuilder services = new StringBuilder();
    for (String line : Files.readAllLines(new File(Server.DEFAULT_SETTINGS).toPath())) {
      line = line.replace("#service.vscan=", "service.vscan=");
      if (line.matches("service\\.(keystore|security|tc~sec~(securestorage|destinations|vsi)~service|vscan)=.*")) {
        services.append(line).append("\n");
      }
    }
    File settings = tmp.newFile("server.properties");
    FileWriter w = new FileWriter(settings);
    w.write("configuration.folder=" + tmp.newFolder("configuration").getAbsolutePath().replace('\\', '/') + "\n"
        + "http.host=127.0.0.1\nhttp.port=" + port + "\n"
        + services
        + "property.keystore/folder=" + tmp.newFolder("keystore").getAbsolutePath().replace('\\', '/') + "\n"
        + "property.vscan/program.VSCAN_STANDIN=localhost:sapgw00\n"
        + "property.vscan/program.VSCAN_GW=localhost:sapgw00\n"
        + "template.vsi=/vsi.properties\n"
        + "webapp./vscantest=" + new File("003_sap/src/main/webapp").getAbsolutePath().replace('\\', '/') + "\n");
    w.close();
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djava.library.path=" + System.getProperty("java.library.path"),
        "-Dvsi.security.log.file=" + new File(tmp.getRoot(), "security_%g.log").getPath(),
        "-Dvsi.trace.file=" + new File(tmp.getRoot(), "dev_VSI.trc").getPath(),
        "-cp", System.getProperty("java.class.path"), VSIServerRun.class.getName(),
        settings.getPath(), "http://127.0.0.1:" + port + "/vscantest/VsiTestScan")
        .redirectErrorStream(true).start();
    InputStream in = p.getInputStream();
    output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    p.waitFor();
  }

  @Test
  public void runtimeInterfaceStoresConfiguration() {
    assertTrue(output, output.contains("adapter=VSA_STANDIN group=STANDIN active=true"));
    assertTrue(output, output.contains("defaults=Z_STANDIN"));
  }

  @Test
  public void serviceScansCleanAndEicarBytes() {
    assertTrue(output, output.contains("clean=true"));
    assertTrue(output, output.contains("eicar=EICAR-Test-File"));
  }

  @Test
  public void jmxViewOfAdapters() {
    assertTrue(output, output.contains("jmx adapters=2 trace error="));
  }

  @Test
  public void virusScanServerScansOverRfc() {
    assertTrue(output, output.contains("rfc destinations=[VSCAN_STANDIN]"));
    for (String provider : new String[] {"VSCAN_STANDIN", "VSCAN_GW"}) {
      assertTrue(output, output.contains(provider + " clean=true"));
      assertTrue(output, output.contains(provider + " eicar=EICAR-Test-File"));
      assertTrue(output, output.contains("restart " + provider + " eicar=EICAR-Test-File"));
    }
  }

  @Test
  public void unreadableEngineInfoIsAnError() {
    assertTrue(output, output.contains("engine date=VSIServiceException"));
  }

  @Test
  public void testPageReportsEicar() {
    assertTrue(output, output.contains("The scan engine has found the infection EICAR-Test-File."));
  }

  /**
   * Activating a profile that is not (or no longer) stored changes nothing and leaves the
   * configuration open for other writers: the write-opened parent is closed again.
   */
  @Test
  public void activatingMissingProfileKeepsConfigurationWritable() throws Exception {
    ConfigurationStore store = new ConfigurationStore(tmp.newFolder());
    ConfigurationHandler handler = store.getConfigurationHandler();
    handler.createRootConfiguration("vsi").createSubConfiguration("profiles");
    handler.commit();
    handler.closeAllConfigurations();
    new VSIConfiguration(); // the server's form of the paths: vsi/...
    VSIConfigurationProxy.createKeyEntry(handler, "vsi/profiles/Z_MISSING", "Z_MISSING", "Active", Boolean.TRUE);
    ConfigurationHandler other = store.getConfigurationHandler();
    other.closeConfiguration(other.openConfiguration("vsi/profiles", Configuration.WRITE_ACCESS));
  }
}
