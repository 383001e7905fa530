/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.transform;

/**
 * A transform of a signature reference, named by its algorithm URI.
 */
public class Transformation {

  private final String uri;

  Transformation(String uri) {
    this.uri = uri;
  }

  public String getURI() {
    return uri;
  }
}
