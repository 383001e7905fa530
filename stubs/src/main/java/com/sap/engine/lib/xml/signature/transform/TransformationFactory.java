/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.transform;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates the transforms of signature references; application transforms registered here are
 * returned for their URI.
 */
public final class TransformationFactory {

  private final Map<String, Transformation> registered = new LinkedHashMap<String, Transformation>();

  private TransformationFactory() {
  }

  public static TransformationFactory newInstance() {
    return new TransformationFactory();
  }

  /**
   * Registers an application transform under its URI.
   */
  public void registerTransformation(Transformation transformation) {
    registered.put(transformation.getURI(), transformation);
  }

  /**
   * @param uri
   *            the transform algorithm URI (enveloped signature, exclusive c14n ...).
   * @param args
   *            the parameters of the transform (the expression of an XPath filter).
   * @return the registered application transform with this URI, else a standard one.
   */
  public Transformation getInstance(String uri, Object[] args) {
    Transformation transformation = registered.get(uri);
    return transformation != null ? transformation : Transformation.getInstance(uri, args);
  }
}
