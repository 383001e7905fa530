/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.util;

import java.util.Base64;

/**
 * Base64 encoding (RFC 2045 alphabet).
 */
public final class BASE64Encoder {

  private BASE64Encoder() {
  }

  /**
   * @return the base64 form of data, in lines of 76 characters.
   */
  public static byte[] encode(byte[] data) {
    return Base64.getMimeEncoder(76, new byte[] {'\n'}).encode(data);
  }

  /**
   * @return the base64 form of data with no line breaks.
   */
  public static byte[] encodeN(byte[] data) {
    return Base64.getEncoder().encode(data);
  }
}
