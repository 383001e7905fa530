// Stand-in (replacement) for the IAIK crypto library's utilities (iaik.utils): called members only, over the JDK.
package iaik.utils;

import java.util.Base64;

/**
 * Utilities.
 */
public class Util {

  /** The Base64 encoding (no line breaks) of the bytes, as ASCII bytes. */
  public static byte[] Base64Encode(byte[] data) {
    return Base64.getEncoder().encode(data);
  }
}
