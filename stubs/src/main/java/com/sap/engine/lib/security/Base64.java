// Stand-in for the application server engine's security library: Base64 over bytes.
package com.sap.engine.lib.security;

public class Base64 {

  public static byte[] encode(byte[] data) {
    return java.util.Base64.getEncoder().encode(data);
  }

  /**
   * Line breaks and other characters outside the alphabet are skipped.
   */
  public static byte[] decode(byte[] data) {
    return java.util.Base64.getMimeDecoder().decode(data);
  }
}
