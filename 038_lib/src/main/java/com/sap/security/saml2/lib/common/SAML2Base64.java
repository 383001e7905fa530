package com.sap.security.saml2.lib.common;

import com.sap.security.core.server.util0.Base64;

import java.text.ParseException;

/**
 * Base64 coding (RFC 2045 alphabet, no line breaks on output; whitespace is skipped on input)
 * used throughout the SAML 2.0 library, handed on to util0's Base64.
 */
public final class SAML2Base64 {

  private SAML2Base64() {
  }

  /**
   * @return the base64 form of data, or null for null data.
   */
  public static String encode(byte[] data) {
    return data == null ? null : Base64.encode(data, 0);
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
    try {
      return Base64.decode(data);
    } catch (ParseException e) {
      // ParseException is checked; as an IllegalArgumentException it lets HTTPPostBinding report a
      // field that is not base64.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /**
   * @return the bytes encoded in data, or null for null data.
   */
  public static byte[] decode(char[] data) {
    // Goes through the String overload, so null and bad input behave the same.
    return data == null ? null : decode(new String(data));
  }
}
