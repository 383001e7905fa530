/*
 * Checks that local protected storage turns bytes into a blob and back for a named context. It
 * also checks that unprotectData refuses a blob from another context, a changed blob and plain
 * bytes, each with its own return code. The last test protects a keystore's master key with it,
 * turns that key into a backup string, restores it from the string and uses the restored key to
 * open the same keystore. Each test gets its instances from the static getInstance by context name
 * and passes only the protdata of a result back in.
 */
package com.sap.security.nw.lps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import org.junit.Test;

/** J4: protection through the saplps stand-in, loaded by LocalProtectedStorage's own path. */
public class LocalProtectedStorageTest {

  @Test
  public void protectsAndUnprotects() {
    LocalProtectedStorage lps = LocalProtectedStorage.getInstance("appA");
    byte[] raw = "secret password".getBytes(StandardCharsets.UTF_8);
    LPSProtectResult p = lps.protectData(raw, "only here");
    // This takes a slice as long as the plaintext that ends 16 bytes before the end of the blob.
    // For the 15-byte "secret password" that is bytes length-31 up to length-16. The slice must
    // differ from the plaintext.
    assertFalse(Arrays.equals(raw, Arrays.copyOfRange(p.protdata, p.protdata.length - raw.length - 16, p.protdata.length - 16)));
    assertArrayEquals(raw, lps.unprotectData(p.protdata).unprotdata);
    // The protection level and the fallback flag are read statically, not from the instance, and
    // both must report the fallback level.
    assertEquals(LPSException.LPS_PROTECTION_FALLBACK, LocalProtectedStorage.getProtectionLevel());
    assertTrue(LocalProtectedStorage.isFallback());
  }

  @Test
  public void refusesChangedDataAndOtherContext() {
    LPSProtectResult p = LocalProtectedStorage.getInstance("appA").protectData(new byte[] {1, 2, 3}, null);
    // The blob was made under "appA", so an instance for "appB" must refuse it as the wrong
    // context.
    assertRc(LPSException.LPS_RC_WRONG_CONTEXT, LocalProtectedStorage.getInstance("appB"), p.protdata);
    byte[] changed = p.protdata.clone();
    // This flips the lowest bit of the byte 20 from the end. A single changed bit must be reported
    // as a wrong checksum, not as invalid data.
    changed[changed.length - 20] ^= 1;
    assertRc(LPSException.LPS_RC_WRONG_CHECKSUM, LocalProtectedStorage.getInstance("appA"), changed);
    // Bytes that were never protected give the invalid-data code.
    assertRc(LPSException.LPS_RC_INVALID_DATA, LocalProtectedStorage.getInstance("appA"), new byte[] {1, 2, 3});
  }

  /**
   * Passes only when unprotectData throws an LPSException with the expected code; the exception's
   * message becomes the failure text. A normal return reaches fail, whose AssertionError is not
   * caught here.
   */
  private static void assertRc(int rc, LocalProtectedStorage lps, byte[] data) {
    try {
      lps.unprotectData(data);
      fail("unprotected");
    } catch (LPSException e) {
      assertEquals(e.getMessage(), rc, e.getRC());
    }
  }

  @Test
  public void keystorePasswordRoundTripsThroughBackup() throws Exception {
    LPSKeyStoreUtilities util = new LPSKeyStoreUtilities(LocalProtectedStorage.getInstance("keystore"));
    KeyStore ks = KeyStore.getInstance("JCEKS");
    ks.load(null, null);
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    // The empty keystore is written into the stream, and the new master key comes back in
    // protected form; only its protdata is later handed to loadKeyStore.
    LPSProtectResult masterKey = util.storeKeystoreWithNewMasterKey(ks, file);

    util.loadKeyStore(KeyStore.getInstance("JCEKS"), new ByteArrayInputStream(file.toByteArray()), masterKey.protdata);

    String backup = util.getMasterKeyForBackup(masterKey);
    // 32 * 3 - 1 = 95 characters, which fits 32 two-character groups joined by 31 separators.
    assertEquals(32 * 3 - 1, backup.length());
    // Spaces around every colon check that the backup parser accepts extra whitespace.
    LPSProtectResult restored = util.getProtectedMasterKeyFromBackup(backup.replace(":", " : "));
    // The test passes if loading with the restored key throws nothing.
    util.loadKeyStore(KeyStore.getInstance("JCEKS"), new ByteArrayInputStream(file.toByteArray()), restored.protdata);
  }
}
