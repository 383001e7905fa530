/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.encryption;

import com.sap.engine.lib.xml.signature.SantuarioInit;

import java.security.Key;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.encryption.XMLCipher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wraps a symmetric key for a recipient (xenc:EncryptedKey) and unwraps it, with Santuario.
 */
public class EncryptedKeyGenerator {

  private Element parent;
  private boolean showKeyInfo = true;
  private String type;

  public EncryptedKeyGenerator() {
    SantuarioInit.init();
  }

  /**
   * Whether the recipient key details are put into the KeyInfo of the EncryptedKey (none are
   * written by this stand-in either way).
   */
  public void setShowKeyInfo(boolean showKeyInfo) {
    this.showKeyInfo = showKeyInfo;
  }

  /**
   * Sets the Type attribute of the generated EncryptedKey; null for none.
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * @param parent
   *            the element the generated EncryptedKey is appended to; null to generate it as the
   *            root of a document of its own.
   */
  public void init(Element parent) {
    this.parent = parent;
  }

  /**
   * Encrypts the key with the recipient key and appends the EncryptedKey to the parent given to
   * {@link #init(Element)}.
   * 
   * @param keyTransportAlgorithmURI
   *            rsa-1_5, rsa-oaep-mgf1p, kw-aes128, kw-tripledes ...
   */
  public EncryptedKey getEncryptedKey(String keyTransportAlgorithmURI, Key recipientKey, Key keyToWrap)
    throws Exception {
    Document doc = parent != null ? parent.getOwnerDocument()
      : DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    XMLCipher cipher = XMLCipher.getInstance(keyTransportAlgorithmURI);
    cipher.init(XMLCipher.WRAP_MODE, recipientKey);
    org.apache.xml.security.encryption.EncryptedKey encryptedKey = cipher.encryptKey(doc, keyToWrap);
    if (type != null) {
      encryptedKey.setType(type);
    }
    Element element = cipher.martial(doc, encryptedKey);
    if (parent != null) {
      parent.appendChild(element);
    } else {
      doc.appendChild(element);
    }
    return new EncryptedKey(element, false);
  }

  /**
   * @return the key wrapped in the EncryptedKey, unwrapped with the recipient key, for use with
   *         the given block algorithm URI.
   */
  public Key extractKey(EncryptedKey encryptedKey, Key recipientKey, String algorithmURI) throws Exception {
    Element element = (Element) encryptedKey.getDomRepresentation();
    XMLCipher cipher = XMLCipher.getInstance();
    cipher.init(XMLCipher.UNWRAP_MODE, recipientKey);
    org.apache.xml.security.encryption.EncryptedKey key = cipher.loadEncryptedKey(element.getOwnerDocument(),
      element);
    return cipher.decryptKey(key, algorithmURI);
  }
}
