package com.sap.security.saml2.lib.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 coding (RFC 2045 alphabet, no line breaks on output; line breaks and other
 * whitespace are ignored on input) used throughout the SAML 2.0 library.
 */
public final class SAML2Base64 {

  private SAML2Base64() {
  }

  /**
   * @return the base64 form of data, or null for null data.
   */
  public static String encode(byte[] data) {
    if (data == null) {
      return null;
    }
    return Base64.getEncoder().encodeToString(data);
  }

  /**
   * @return the base64 form of data as characters, or null for null data.
   */
  public static char[] encodeAsArray(byte[] data) {
    String encoded = encode(data);
    return encoded == null ? null : encoded.toCharArray();
  }

  /**
   * @return the bytes encoded in data, or null for null data.
   * @throws IllegalArgumentException if data is not base64.
   */
  public static byte[] decode(String data) {
    if (data == null) {
      return null;
    }
    return Base64.getMimeDecoder().decode(data.getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * @return the bytes encoded in data, or null for null data.
   */
  public static byte[] decode(char[] data) {
    return data == null ? null : decode(new String(data));
  }
}
