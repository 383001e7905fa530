/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.elements;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element of the XML signature or encryption syntax, over its DOM element.
 */
public class GenericElement {

  private final Element element;

  public GenericElement(Element element) {
    this.element = element;
  }

  public Node getDomRepresentation() {
    return element;
  }

  /**
   * @param localName
   *            the attribute name.
   * @param namespaceURI
   *            its namespace, null for none.
   * @param defaultValue
   *            returned if the attribute is missing.
   */
  public String getAttribute(String localName, String namespaceURI, String defaultValue) {
    if (element == null || !element.hasAttributeNS(namespaceURI, localName)) {
      return defaultValue;
    }
    return element.getAttributeNS(namespaceURI, localName);
  }
}
