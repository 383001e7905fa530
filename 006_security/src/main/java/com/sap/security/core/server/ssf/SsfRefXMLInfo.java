package com.sap.security.core.server.ssf;

import com.sap.engine.lib.xml.signature.transform.Transformation;

/**
 * One reference of an XML signature or encryption: the URI of the referenced data ("#" followed
 * by the value of the Id attribute of an element) and the transforms applied to it.
 */
public class SsfRefXMLInfo {

  /** URI of the referenced data, e.g. "#body". */
  public String uri = null;

  /** Algorithm URIs of the transforms, in order; empty when there are none. */
  public String[] trans = new String[0];

  /**
   * This is kept apart from trans, and only setTransformations keeps the two in step.
   */
  private Transformation[] transformations = new Transformation[0];

  public SsfRefXMLInfo() {
  }

  public SsfRefXMLInfo(String uri, String[] trans) {
    this.uri = uri;
    // trans is stored as given while transformations stays empty, so the two can differ until
    // setTransformations is called.
    this.trans = trans;
  }

  /**
   * Sets the transforms of this reference; their algorithm URIs also become {@link #trans}.
   */
  public void setTransformations(Transformation[] transformations) {
    // Passing null clears the transforms and leaves both arrays empty.
    this.transformations = transformations == null ? new Transformation[0] : transformations;
    // trans is rebuilt here, so after this call it matches the transforms in length and order.
    this.trans = new String[this.transformations.length];
    for (int i = 0; i < this.transformations.length; i++) {
      this.trans[i] = this.transformations[i].getURI();
    }
  }

  public Transformation[] getTransformations() {
    return transformations;
  }

  public String toString() {
    return "SsfRefXMLInfo[uri=" + uri + ", transforms=" + java.util.Arrays.asList(trans) + "]";
  }
}
