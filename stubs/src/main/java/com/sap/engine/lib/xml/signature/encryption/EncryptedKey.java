/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.encryption;

import com.sap.engine.lib.xml.signature.elements.GenericElement;

import org.w3c.dom.Element;

/**
 * An xenc:EncryptedKey element.
 */
public class EncryptedKey extends GenericElement {

  /**
   * @param element
   *            the EncryptedKey element.
   * @param detached
   *            unused: the element is always read where it stands.
   */
  public EncryptedKey(Element element, boolean detached) {
    super(element);
  }

  /**
   * @return the Id attribute, or null.
   */
  public String getId() {
    return getAttribute("Id", null, null);
  }

  public void setId(String id) {
    Element element = (Element) getDomRepresentation();
    if (id == null) {
      element.removeAttribute("Id");
    } else {
      element.setAttributeNS(null, "Id", id);
      element.setIdAttributeNS(null, "Id", true);
    }
  }
}
