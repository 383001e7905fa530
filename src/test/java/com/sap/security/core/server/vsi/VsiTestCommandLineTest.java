package com.sap.security.core.server.vsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sap.security.core.server.vsi.api.ContentInfo;
import com.sap.security.core.server.vsi.api.exception.VirusInfectionException;
import com.sap.security.core.server.vsi.service.test.VsiTest;
import com.sap.security.nw.vsi.osgi.core.VSIServiceFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J28: the command line of VsiTest ("scanbyte EICAR", "scanbyte Shakespeare") scans its built-in
 * test data through the service it starts from a copy of vsi.properties (-c; the command writes
 * the configuration back to that file).
 */
public class VsiTestCommandLineTest {

  /**
   * Holds the copied configuration, which the command writes back to, and the security log files,
   * so nothing outside the folder is changed.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void stopService() {
    // Stops the service the command started, so a later test starts it from its own configuration.
    VSIServiceFactory.stopVSI();
  }

  @Test
  public void scanbyteReportsEicarAndPassesSonnet() throws Exception {
    File config = new File(tmp.getRoot(), "vsi.properties");
    InputStream in = getClass().getResourceAsStream("/vsi.properties");
    // Files.copy without options fails if the target exists, so the folder must be fresh for each
    // test.
    Files.copy(in, config.toPath());
    in.close();
    // Set before the command starts the service, so its security log goes into the temporary
    // folder.
    System.setProperty("vsi.security.log.file", new File(tmp.getRoot(), "security_%g.log").getPath());
    try {
      // The infected sample must end the command with VirusInfectionException; returning normally
      // fails the test.
      VsiTest.wrapVsiScan(new String[] {"scanbyte", "-c", config.getPath(), "EICAR"});
      fail("EICAR test file not reported");
    } catch (VirusInfectionException e) {
      assertEquals("EICAR-Test-File", e.getInfections()[0].getVirusName());
    }
    // The clean sample must give exactly one content info, typed as plain text.
    ContentInfo[] info = VsiTest.wrapVsiScan(new String[] {"scanbyte", "-c", config.getPath(), "Shakespeare"});
    assertEquals(1, info.length);
    assertEquals("text/plain", info[0].getContentType());
  }
}
