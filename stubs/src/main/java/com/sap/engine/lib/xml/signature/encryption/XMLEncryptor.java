/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.encryption;

import com.sap.engine.lib.xml.signature.SantuarioInit;

import java.security.Key;

import org.apache.xml.security.encryption.XMLCipher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Encrypts an element in place (it is replaced by an xenc:EncryptedData) with Santuario.
 */
public class XMLEncryptor {

  private Key key;

  public XMLEncryptor() {
    SantuarioInit.init();
  }

  public void setEncryptionKey(Key key) {
    this.key = key;
  }

  /**
   * @param element
   *            the element to encrypt.
   * @param algorithmURI
   *            the XML encryption block algorithm URI (aes128-cbc ...).
   * @param contentOnly
   *            true to encrypt only the content of the element.
   * @return the xenc:EncryptedData element that replaced the element (or its content).
   */
  public Node encrypt(Element element, String algorithmURI, boolean contentOnly) throws Exception {
    Document doc = element.getOwnerDocument();
    Node parent = element.getParentNode();
    Node next = element.getNextSibling();
    XMLCipher cipher = XMLCipher.getInstance(algorithmURI);
    cipher.init(XMLCipher.ENCRYPT_MODE, key);
    cipher.doFinal(doc, element, contentOnly);
    if (contentOnly) {
      return element.getFirstChild();
    }
    return next != null ? next.getPreviousSibling() : parent.getLastChild();
  }
}
