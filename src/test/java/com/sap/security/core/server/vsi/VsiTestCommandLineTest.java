package com.sap.security.core.server.vsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.core.server.vsi.api.ContentInfo;
import com.sap.security.core.server.vsi.api.Virus;
import com.sap.security.core.server.vsi.api.exception.VirusInfectionException;
import com.sap.security.core.server.vsi.service.test.VsiTest;
import com.sap.security.nw.vsi.osgi.core.VSIServiceFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J28: the command line of VsiTest ("scanbyte EICAR", "scanbyte Shakespeare") scans its built-in
 * test data through the service it starts from a copy of vsi.properties (-c; the command writes
 * the configuration back to that file); the test window's "Endless Execution" hands the caller
 * (the window's event thread) back while its threads scan on.
 */
public class VsiTestCommandLineTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void stopService() {
    VSIServiceFactory.stopVSI();
  }

  @Test
  public void scanbyteReportsEicarAndPassesSonnet() throws Exception {
    File config = new File(tmp.getRoot(), "vsi.properties");
    InputStream in = getClass().getResourceAsStream("/vsi.properties");
    Files.copy(in, config.toPath());
    in.close();
    System.setProperty("vsi.security.log.file", new File(tmp.getRoot(), "security_%g.log").getPath());
    try {
      VsiTest.wrapVsiScan(new String[] {"scanbyte", "-c", config.getPath(), "EICAR"});
      fail("EICAR test file not reported");
    } catch (VirusInfectionException e) {
      assertEquals("EICAR-Test-File", e.getInfections()[0].getVirusName());
    }
    ContentInfo[] info = VsiTest.wrapVsiScan(new String[] {"scanbyte", "-c", config.getPath(), "Shakespeare"});
    assertEquals(1, info.length);
    assertEquals("text/plain", info[0].getContentType());
  }

  /** The endless execution, started as the test window starts it, returns to its caller. */
  @Test
  public void endlessExecutionReturnsToCaller() throws Exception {
    File out = new File(tmp.getRoot(), "endless.txt");
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djava.library.path=" + System.getProperty("java.library.path"),
        "-Dvsi.security.log.file=" + new File(tmp.getRoot(), "security_%g.log").getPath(),
        "-cp", System.getProperty("java.class.path"), EndlessRun.class.getName())
        .redirectErrorStream(true).redirectOutput(out).start();
    try {
      assertTrue("endless execution holds its caller", p.waitFor(60, TimeUnit.SECONDS));
      assertTrue(new String(Files.readAllBytes(out.toPath())).contains("endless execution returned"));
    } finally {
      p.destroyForcibly();
    }
  }

  /** Run in a JVM of its own: the window's "Endless Execution" of the sonnet with one thread. */
  public static class EndlessRun {
    public static void main(String[] args) throws Exception {
      VsiTest.execVsiThreadedScan(false, false, false, true, 0, null, 1, Virus.SHAKESPEARE, "Shakespeare", 2, 1, 1, null);
      System.out.println("endless execution returned");
      System.exit(0);
    }
  }
}
