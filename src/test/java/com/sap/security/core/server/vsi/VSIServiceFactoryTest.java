package com.sap.security.core.server.vsi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.localization.LocalizableTextFormatter;
import com.sap.localization.ResourceAccessor;
import com.sap.security.core.server.vsi.api.Instance;
import com.sap.security.core.server.vsi.api.VSIFilterInputStream;
import com.sap.security.core.server.vsi.api.VSIService;
import com.sap.security.core.server.vsi.api.Virus;
import com.sap.security.core.server.vsi.api.exception.VirusInfectionException;
import com.sap.security.nw.vsi.osgi.core.VSIServiceFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Locale;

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

  /** A stream longer than the configured memory buffer is scanned from a file and read back whole. */
  @Test
  public void streamOverMaxBufferKeepsItsContent() throws Exception {
    System.setProperty("vsi.security.log.file", new File(tmp.getRoot(), "security_%g.log").getPath());
    System.setProperty("vsi.config.stream.maxbuffer", "16384");
    System.setProperty("vsi.config.stream.tmpdir", tmp.getRoot().getPath());
    VSIServiceFactory.startVSI();
    VSIService service = VSIServiceFactory.getService();
    byte[] data = new byte[200000];
    for (int i = 0; i < data.length; i++) {
      data[i] = Virus.SHAKESPEARE[i % Virus.SHAKESPEARE.length];
    }
    VSIFilterInputStream in = service.createVSIStream(new ByteArrayInputStream(data));
    Instance instance = service.getInstance();
    try {
      assertTrue(instance.scanStream(in));
      assertArrayEquals(data, in.readAllBytes());
    } finally {
      in.close();
      service.releaseInstance(instance);
      VSIServiceFactory.stopVSI();
    }
  }

  /** A second start while the default start is still under way starts no second starter thread. */
  @Test
  public void startDuringDefaultStartAddsNoStarter() throws Exception {
    System.setProperty("vsi.security.log.file", new File(tmp.getRoot(), "security_%g.log").getPath());
    VSIServiceFactory.startVSI();
    VSIServiceFactory.startVSI();
    int starters = 0;
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getClass().getName().endsWith("VSIServiceFactory$VSIStart")) {
        starters++;
      }
    }
    try {
      assertNotNull("service not started", VSIServiceFactory.getService());
      assertTrue(starters + " starter threads", starters <= 1);
    } finally {
      VSIServiceFactory.stopVSI();
    }
  }

  /**
   * The texts of the service's messages: a text formatted once in the default locale goes on to
   * format its nested texts in its own locale.
   */
  @Test
  public void nonLocalizedTextKeepsNestedTextsInItsLocale() throws Exception {
    ResourceAccessor texts = new ResourceAccessor("texts") {
      public String getMessageText(Locale locale, String key) {
        return locale.getLanguage() + ":" + key + ("outer".equals(key) ? " {0}" : "");
      }
    };
    LocalizableTextFormatter text = new LocalizableTextFormatter(texts, "outer",
        new Object[] {new LocalizableTextFormatter(texts, "inner")});
    text.setLocale(Locale.GERMAN);
    assertEquals("de:outer de:inner", text.format());
    assertEquals("en:outer en:inner", text.formatNonLocalized());
    assertEquals("de:outer de:inner", text.format());
  }
}
