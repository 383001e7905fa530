/*
 * Checks how RFCDestinationCore turns an authentication mode, a connection mode and raw settings
 * into connector properties through setJcoProperties and getJCoProperties. The helper builds a
 * destination from key/value pairs, always with pool mode POOL_MODE_POOLED. One test covers
 * mode-specific keys, defaults and dropped values; the other covers settings that getJCoProperties
 * demands and reports missing with IllegalStateException. The SNC library and own name are set
 * through static setters, so they are shared by every destination and are reset after each test.
 */
package com.sap.security.core.server.destinations.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * Rules by which an RFC destination's settings become connector (JCO) properties.
 */
public class RFCDestinationCoreTest {

  @After
  public void resetSnc() {
    // Clearing the static SNC settings keeps one test's values from satisfying another test's SNC
    // check.
    RFCDestinationCore.setSNCLib(null);
    RFCDestinationCore.setSNCMyName(null);
  }

  private static RFCDestinationCore destination(String authenticationMode, String connectionMode, String... keyValues) {
    Properties p = new Properties();
    // keyValues alternates key and value; an odd count would index past the end of the array.
    for (int i = 0; i < keyValues.length; i += 2) {
      p.setProperty(keyValues[i], keyValues[i + 1]);
    }
    RFCDestinationCore d = new RFCDestinationCore();
    d.setJcoProperties(authenticationMode, connectionMode, "POOL_MODE_POOLED", p);
    return d;
  }

  @Test
  public void connectionModesAndDefaults() {
    Properties lb = destination("CONFIGURED_USER", "LOAD_BALANCING", "jco.client.mshost", "ms", "jco.client.r3name", "QA1",
        "jco.client.ashost", "as", "jco.client.user", "u", "jco.client.passwd", "p", "jco.client.abap_debug", "true").getJCoProperties();
    assertEquals("ms", lb.getProperty("jco.client.mshost"));
    assertNull("direct-connection host not used with load balancing", lb.getProperty("jco.client.ashost"));
    // The boolean text true is sent as 1.
    assertEquals("1", lb.getProperty("jco.client.abap_debug"));
    // No peak_limit was given, so 10 is a default the core fills in.
    assertEquals("10", lb.getProperty("jco.destination.peak_limit"));
    assertFalse("empty values are dropped", lb.containsKey("jco.client.group"));

    Properties direct = destination("CONFIGURED_USER", "DIRECT_CONNECTION", "jco.client.ashost", "as", "jco.client.sysnr", "00",
        "jco.destination.repository_destination", "OTHER", "jco.destination.repository.user", "ru").getJCoProperties();
    assertEquals("as", direct.getProperty("jco.client.ashost"));
    assertEquals("OTHER", direct.getProperty("jco.destination.repository_destination"));
    assertNull("another repository destination brings its own user", direct.getProperty("jco.destination.repository.user"));

    // new settings replace the old connection keys
    RFCDestinationCore d = destination("CONFIGURED_USER", "DIRECT_CONNECTION", "jco.client.saprouter", "/H/r/");
    // A second call replaces the previous connection keys instead of merging, so saprouter from
    // the first call is gone.
    d.setJcoProperties("CONFIGURED_USER", "DIRECT_CONNECTION", new Properties());
    assertNull(d.getJCoProperties().getProperty("jco.client.saprouter"));
  }

  /** Logon tickets, assertion tickets and SNC need settings the destination alone does not have. */
  @Test
  public void settingsRequiredByAuthenticationAndSnc() {
    // CURRENT_USER without a logon ticket fails when the properties are read, not when they are
    // set.
    expectIllegalState(destination("CURRENT_USER", "DIRECT_CONNECTION"));
    RFCDestinationCore withTicket = destination("CURRENT_USER", "DIRECT_CONNECTION");
    withTicket.setLoginTicket("TICKET");
    // The ticket set on the destination is passed on as jco.client.mysapsso2.
    assertEquals("TICKET", withTicket.getJCoProperties().getProperty("jco.client.mysapsso2"));

    // ASSERTION_TICKET fails here even with a client given.
    expectIllegalState(destination("ASSERTION_TICKET", "DIRECT_CONNECTION", "jco.client.client", "001"));

    RFCDestinationCore snc = destination("CONFIGURED_USER", "DIRECT_CONNECTION", "jco.client.snc_mode", "1",
        "jco.client.snc_partnername", "p:CN=QA1", "QOP_TEXT", "2: integrity");
    // SNC mode 1 fails while the static SNC library and own name are unset.
    expectIllegalState(snc);
    RFCDestinationCore.setSNCLib("/lib/snc.so");
    RFCDestinationCore.setSNCMyName("p:CN=J2EE");
    Properties p = snc.getJCoProperties();
    // The quality of protection is the leading number of QOP_TEXT: 2: integrity gives 2.
    assertEquals("2", p.getProperty("jco.client.snc_qop"));
    assertEquals("/lib/snc.so", p.getProperty("jco.client.snc_lib"));
    assertTrue(p.containsKey("jco.client.snc_partnername"));
  }

  /**
   * Passes only when getJCoProperties throws IllegalStateException; any other exception fails the
   * test.
   */
  private static void expectIllegalState(RFCDestinationCore d) {
    try {
      d.getJCoProperties();
      fail("settings are missing, getJCoProperties should fail");
    } catch (IllegalStateException expected) {
      // expected
    }
  }
}
