/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.encryption;

import org.w3c.dom.Element;

/**
 * An xenc:EncryptedKey element.
 */
public class EncryptedKey {

  private final Element element;

  /**
   * @param element
   *            the EncryptedKey element.
   * @param detached
   *            unused: the element is always read where it stands.
   */
  public EncryptedKey(Element element, boolean detached) {
    this.element = element;
  }

  public Element getDomRepresentation() {
    return element;
  }
}
