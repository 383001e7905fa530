/*
 * Builds licence keys from fixed fields around a signed sample signature and checks how LicenseKey
 * accepts or refuses them. key() joins the key fields and the value fields with
 * Utils.createLiKeyString and passes both, with a Lines log, to the LicenseKey constructor.
 * preCheck tests a system ID and hardware key, and check tests a product name. getCheckReason then
 * tells why the last check failed.
 */
package com.sap.security.core.server.likey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.security.core.server.likey.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** J3: licence keys built from the signed sample that P7Verifier carries; no key is made here. */
public class LicenseKeyTest {

  // the sample signature of P7Verifier.main, over "EP5L0146807763Portal ... 0020110842"
  private static final String SAMPLE_SIGNATURE =
      "MIIBOwYJKoZIhvcNAQcCoIIBLDCCASgCAQExCzAJBgUrDgMCGgUAMAsGCSqGSIb3DQEHATGCAQcwggEDAgEBMFgwUjEL"
          + "MAkGA1UEBhMCREUxHDAaBgNVBAoTE215U0FQLmNvbSBXb3JrcGxhY2UxJTAjBgNVBAMTHG15U0FQLmNvbSBXb3Jr"
          + "cGxhY2UgQ0EgKGRzYSkCAgGhMAkGBSsOAwIaBQCgXTAYBgkqhkiG9w0BCQMxCwYJKoZIhvcNAQcBMBwGCSqGSIb3"
          + "DQEJBTEPFw0wMjAxMTExMDIwMTJaMCMGCSqGSIb3DQEJBDEWBBS76hNeSO9rkhJu7BRUNGpZm+DQTDAJBgcqhkjO"
          + "OAQDBC8wLQIUA7Z9UcnZ1DrwyeZf2m7El7de6usCFQCB0VAVa4ThCWBa/aksvm4vJVZHog==";

  /**
   * Keeps error lines so a test can count them; trace lines are dropped.
   */
  static class Lines implements LogAndTrace {
    final List<String> errors = new ArrayList<String>();

    public void writeTrace(String message) {}

    public void writeError(String message) {
      errors.add(message);
    }
  }

  private static LicenseKey key(String hwKey, String endDate, Lines lat) {
    // Key fields in the order LK, system ID, hardware key, product; a different hardware key no
    // longer matches the sample signature.
    String key = Utils.createLiKeyString(new Vector<String>(Arrays.asList("LK", "EP5", hwKey, "Portal")), lat);
    // Seven value fields; only the end date varies per test, so 9999AB31 is the single bad field
    // in keyWithBadFieldIsRefused.
    String value =
        Utils.createLiKeyString(
            new Vector<String>(
                Arrays.asList("2147483647", "P", SAMPLE_SIGNATURE, "0020110842", "00000000", endDate,
                    "000000000000000001")),
            lat);
    return new LicenseKey(key, value, lat);
  }

  @Test
  public void signedSampleKeyPassesAndIsBoundToSystemAndProduct() {
    LicenseKey k = key("L0146807763", "99991231", new Lines());
    assertTrue(k.preCheck("EP5", "L0146807763"));
    assertTrue(k.check("Portal"));
    assertFalse(k.check("Other"));
    // A different system ID fails before the signature is looked at, and the reason tells so.
    assertFalse(k.preCheck("EP6", "L0146807763"));
    assertEquals("Wrong system ID", k.getCheckReason());
  }

  @Test
  public void keyWithWrongSignatureIsRefused() {
    // the sample's signature no longer matches once the hardware key differs
    LicenseKey k = key("L0146807764", "99991231", new Lines());
    assertFalse(k.preCheck("EP5", "L0146807764"));
    assertEquals("Signature not verified", k.getCheckReason());
  }

  @Test
  public void keyWithBadFieldIsRefused() {
    // The letters AB in the date make it unreadable, and preCheck reports that rather than
    // throwing.
    LicenseKey k = key("L0146807763", "9999AB31", new Lines());
    assertFalse(k.preCheck("EP5", "L0146807763"));
    assertEquals("Bad format of validity date", k.getCheckReason());
  }

  @Test
  public void valueWithMissingFieldIsReportedNotThrown() {
    Lines lat = new Lines();
    String key = Utils.createLiKeyString(new Vector<String>(Arrays.asList("LK", "EP5", "L0146807763", "Portal")), lat);
    // Six value fields where key() passes seven; the constructor writes the shortfall to the log
    // as one error instead of throwing.
    String value = Utils.createLiKeyString(new Vector<String>(Arrays.asList("0", "T", "x", "0020110842", "00000000", "99991231")), lat);
    new LicenseKey(key, value, lat);
    // Exactly one error, so building the key strings itself logged nothing.
    assertEquals(1, lat.errors.size());
  }
}
