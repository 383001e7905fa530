/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.elements;

/**
 * A Reference of a verified signature.
 */
public class Reference {

  private final String uri;

  public Reference(String uri) {
    this.uri = uri;
  }

  /**
   * @return the URI the reference points to (#id for same-document references).
   */
  public String getURI() {
    return uri;
  }
}
