package com.sap.security.saml2.idp.core.util;

import com.sap.security.saml2.lib.common.SAML2Base64;

/**
 * A class for base64 coding related functionalities.
 */
public class Base64
{
  /**
   * Encodes a byte array into base64 format.
   * 
   * @param data
   *          A <code>byte[]</code> with data to encode.
   * @return A base64 representation of data as <code>String</code>.
   */
  public static String encode(byte[] data)
  {
    // Delegates to SAML2Base64; this class only keeps a local entry point for base64 coding.
    return SAML2Base64.encode(data);
  }

  /**
   * Decodes a base64 string to raw binary format.
   * 
   * @param data
   *          The data to convert.
   * @return A <code>byte[]</code> representation of the string.
   */
  public static byte[] decode(String data)
  {
    // Decoding behaviour for malformed or null input is whatever SAML2Base64 does; nothing is
    // checked here.
    return SAML2Base64.decode(data);
  }

  /**
   * Encodes a byte array into base64 format.
   * 
   * @param data
   *          A byte array containing binary data.
   * @return A <code>char[]</code> containing the base64 encoded data.
   */
  public static char[] encodeAsArray(byte[] data)
  {
    // Returns the encoded form as a char array instead of a String, for callers that work with
    // character buffers.
    return SAML2Base64.encodeAsArray(data);
  }

  /**
   * Decodes base64 data into native format.
   * 
   * @param data
   *          a character array containing base64 data
   * @return A byte array containing the binary data decoded.
   */
  public static byte[] decode(char[] data)
  {
    // The char-array counterpart of decode(String), also delegated unchanged.
    return SAML2Base64.decode(data);
  }

}
