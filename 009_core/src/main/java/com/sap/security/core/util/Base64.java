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

  public static byte[] decode(String data) throws ParseException {
    return com.sap.security.core.server.util0.Base64.decode(data);
  }

  public static byte[] decode(char[] data) throws ParseException {
    return decode(new String(data));
  }
}
