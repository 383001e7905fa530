package com.sap.security.core.server.likey.utils;

import java.text.ParseException;

/**
 * Base64 coding of binary data, in the form the licence classes call it; the coding itself is
 * util0.Base64's.
 */
public class Base64 {

  /**
   * Encodes a byte array into base64 format.
   *
   * @param data The data to encode.
   * @return The base64 representation of data, without line breaks.
   */
  public static String encode(byte[] data) {
    return com.sap.security.core.server.util0.Base64.encode(data, 0);
  }

  /**
   * Decodes a base64 string to raw binary format. White space such as line breaks is skipped.
   *
   * @param data The base64 text.
   * @return The decoded bytes.
   * @throws IllegalArgumentException if data is not base64
   */
  public static byte[] decode(String data) {
    try {
      return com.sap.security.core.server.util0.Base64.decode(data);
    } catch (ParseException e) {
      // The checked ParseException becomes an unchecked one that keeps the cause, so callers need
      // not declare it.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }
}
