/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.util;

import java.util.Base64;

/**
 * Base64 decoding; line breaks and other characters outside the alphabet are skipped.
 */
public final class BASE64Decoder {

  private BASE64Decoder() {
  }

  public static byte[] decode(byte[] data) {
    return Base64.getMimeDecoder().decode(data);
  }
}
