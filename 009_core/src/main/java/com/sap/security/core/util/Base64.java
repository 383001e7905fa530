package com.sap.security.core.util;

import java.text.ParseException;

/**
 * Base64 as the user management uses it: one line, no line breaks. Hands on to the shared
 * {@link com.sap.security.core.server.util0.Base64}.
 */
public class Base64 {

  private Base64() {
  }

  public static String encode(byte[] data) {
    return com.sap.security.core.server.util0.Base64.encode(data, 0);
  }

  /**
   * @throws IllegalArgumentException if the text is not Base64
   */
  public static byte[] decode(String data) {
    try {
      return com.sap.security.core.server.util0.Base64.decode(data);
    } catch (ParseException e) {
      // ParseException becomes unchecked. Only its message is kept, not the exception itself.
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /**
   * @throws IllegalArgumentException if the text is not Base64
   */
  public static byte[] decode(char[] data) {
    // The characters are turned into a String and decoded the same way.
    return decode(new String(data));
  }
}
