/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.elements;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A ds:KeyInfo element created inside a parent element (an xenc:EncryptedData): placed after
 * the EncryptionMethod, before the CipherData, as the schema orders them.
 */
public class KeyInfo {

  public static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

  private final Element element;

  public KeyInfo(Node parent) {
    element = parent.getOwnerDocument().createElementNS(DSIG_NS, "ds:KeyInfo");
    element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", DSIG_NS);
    Node before = null;
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && !"EncryptionMethod".equals(child.getLocalName())) {
        before = child;
        break;
      }
    }
    parent.insertBefore(element, before);
  }

  /**
   * @return the KeyInfo element.
   */
  public Element getDomRepresentation() {
    return element;
  }
}
