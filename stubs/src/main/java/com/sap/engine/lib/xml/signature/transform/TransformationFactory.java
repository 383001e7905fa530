/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.transform;

/**
 * Creates the transforms of signature references.
 */
public final class TransformationFactory {

  private TransformationFactory() {
  }

  public static TransformationFactory newInstance() {
    return new TransformationFactory();
  }

  /**
   * @param uri
   *            the transform algorithm URI (enveloped signature, exclusive c14n ...).
   * @param args
   *            the parameters of the transform (none are supported).
   */
  public Transformation getInstance(String uri, Object[] args) {
    if (uri == null) {
      throw new IllegalArgumentException("Transform URI cannot be null");
    }
    return new Transformation(uri);
  }
}
