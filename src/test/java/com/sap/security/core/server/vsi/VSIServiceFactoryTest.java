package com.sap.security.core.server.vsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.core.server.vsi.api.Instance;
import com.sap.security.core.server.vsi.api.VSIService;
import com.sap.security.core.server.vsi.api.Virus;
import com.sap.security.core.server.vsi.api.exception.VirusInfectionException;
import com.sap.security.nw.vsi.osgi.core.VSIServiceFactory;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J26: the virus scan interface started standalone from the vsi.properties on the classpath
 * scans through the native stand-in sapvsi: clean bytes pass, the EICAR test file is an infection.
 */
public class VSIServiceFactoryTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void scansCleanAndEicarBytes() throws Exception {
    System.setProperty("vsi.security.log.file", new File(tmp.getRoot(), "security_%g.log").getPath());
    VSIServiceFactory.startVSI();
    VSIService service = VSIServiceFactory.getService();
    assertNotNull("service not started", service);
    Instance instance = service.getInstance();
    try {
      assertTrue(instance.scanBytes(Virus.SHAKESPEARE));
      try {
        instance.scanBytes(Virus.EICAR);
        fail("EICAR test file not reported");
      } catch (VirusInfectionException e) {
        assertEquals(1, e.getInfections().length);
        assertEquals("EICAR-Test-File", e.getInfections()[0].getVirusName());
      }
    } finally {
      service.releaseInstance(instance);
      VSIServiceFactory.stopVSI();
    }
  }
}
