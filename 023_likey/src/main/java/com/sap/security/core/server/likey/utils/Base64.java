package com.sap.security.core.server.likey.utils;

/**
 * Base64 coding of binary data (RFC 2045 alphabet). Decoding skips line breaks and other
 * characters outside the alphabet.
 */
public class Base64 {

  /**
   * Encodes a byte array into base64 format.
   *
   * @param data The data to encode.
   * @return The base64 representation of data, without line breaks.
   */
  public static String encode(byte[] data) {
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  /**
   * Decodes a base64 string to raw binary format.
   *
   * @param data The base64 text.
   * @return The decoded bytes.
   */
  public static byte[] decode(String data) {
    return java.util.Base64.getMimeDecoder().decode(data);
  }
}
