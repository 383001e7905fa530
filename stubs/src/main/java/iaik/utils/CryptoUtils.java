// Stand-in (replacement) for the IAIK crypto library's iaik.utils.CryptoUtils: called members only.
package iaik.utils;

import java.security.MessageDigest;

/**
 * Helpers for cryptographic data.
 */
public final class CryptoUtils {

  private CryptoUtils() {
  }

  /** True if both blocks hold the same bytes (compared in constant time). */
  public static boolean equalsBlock(byte[] a, byte[] b) {
    if (a == null || b == null) {
      return a == b;
    }
    return MessageDigest.isEqual(a, b);
  }
}
