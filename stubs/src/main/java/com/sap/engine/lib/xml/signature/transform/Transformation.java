/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.transform;

import com.sap.engine.lib.xml.signature.Data;
import com.sap.engine.lib.xml.signature.SignatureException;
import com.sap.engine.lib.xml.signature.elements.GenericElement;

import java.util.HashMap;

/**
 * A transform of a signature reference, named by its algorithm URI. The standard transforms
 * (enveloped signature, canonicalizations, XPath filter) are applied by Santuario; an
 * application transform subclasses this class, sets {@link #uri} and implements
 * {@link #transform(Data)}.
 */
public class Transformation {

  public static final String XPATH = "http://www.w3.org/TR/1999/REC-xpath-19991116";

  /** The algorithm URI of the transform. */
  protected String uri;
  /** The parameters of the transform (for the XPath filter: the expression). */
  protected Object[] additionalArgs;

  /**
   * For subclasses (application transforms); they set {@link #uri}.
   */
  protected Transformation(Object[] additionalArgs) {
    this.additionalArgs = additionalArgs;
  }

  Transformation(String uri, Object[] additionalArgs) {
    this.uri = uri;
    this.additionalArgs = additionalArgs;
  }

  /**
   * @param uri
   *            the transform algorithm URI.
   * @param args
   *            its parameters: for the XPath filter the expression as args[0]; else null.
   */
  public static Transformation getInstance(String uri, Object[] args) {
    if (uri == null) {
      throw new IllegalArgumentException("Transform URI cannot be null");
    }
    return new Transformation(uri, args);
  }

  public String getURI() {
    return uri;
  }

  /**
   * @return the XPath expression of an XPath filter transform, else null.
   */
  public String getXPath() {
    return XPATH.equals(uri) && additionalArgs != null && additionalArgs.length > 0 ? (String) additionalArgs[0] : null;
  }

  /**
   * Applies an application transform to the data. The standard transforms are applied by the
   * signature processing itself, so this base implementation refuses.
   */
  public void transform(Data data) throws SignatureException {
    throw new SignatureException("Transform " + uri + " is applied by the signature processing, not by itself");
  }

  /**
   * @return this transform if the ds:Transform element names its algorithm, else null.
   */
  public Transformation defineFrom(GenericElement transformElement, HashMap arguments) throws SignatureException {
    String algorithm = transformElement.getAttribute("Algorithm", null, null);
    return uri != null && uri.equals(algorithm) ? this : null;
  }
}
