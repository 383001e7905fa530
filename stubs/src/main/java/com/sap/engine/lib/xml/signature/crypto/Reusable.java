/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.crypto;

/**
 * A cryptographic algorithm instance obtained by its XML algorithm URI and released after use.
 */
public abstract class Reusable {

  /**
   * @param algorithmURI
   *            an XML signature algorithm URI (rsa-sha1, rsa-sha256, rsa-sha512, dsa-sha1, dsa-sha256).
   * @return an instance of the algorithm.
   */
  public static Reusable getInstance(String algorithmURI) throws Exception {
    return new CustomSignature(algorithmURI);
  }

  /**
   * Gives the instance back; it must not be used afterwards.
   */
  public void release() {
  }
}
