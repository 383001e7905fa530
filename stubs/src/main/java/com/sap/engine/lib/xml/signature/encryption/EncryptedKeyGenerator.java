/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.encryption;

import com.sap.engine.lib.xml.signature.SantuarioInit;

import java.security.Key;

import org.apache.xml.security.encryption.XMLCipher;
import org.w3c.dom.Element;

/**
 * Wraps a symmetric key for a recipient (xenc:EncryptedKey) and unwraps it, with Santuario.
 */
public class EncryptedKeyGenerator {

  private Element parent;
  private boolean showKeyInfo = true;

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
   * @param parent
   *            the element the generated EncryptedKey is appended to.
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
    if (parent == null) {
      throw new IllegalStateException("init was not called");
    }
    XMLCipher cipher = XMLCipher.getInstance(keyTransportAlgorithmURI);
    cipher.init(XMLCipher.WRAP_MODE, recipientKey);
    org.apache.xml.security.encryption.EncryptedKey encryptedKey = cipher.encryptKey(parent.getOwnerDocument(),
      keyToWrap);
    Element element = cipher.martial(parent.getOwnerDocument(), encryptedKey);
    parent.appendChild(element);
    return new EncryptedKey(element, false);
  }

  /**
   * @return the key wrapped in the EncryptedKey, unwrapped with the recipient key, for use with
   *         the given block algorithm URI.
   */
  public Key extractKey(EncryptedKey encryptedKey, Key recipientKey, String algorithmURI) throws Exception {
    Element element = encryptedKey.getDomRepresentation();
    XMLCipher cipher = XMLCipher.getInstance();
    cipher.init(XMLCipher.UNWRAP_MODE, recipientKey);
    org.apache.xml.security.encryption.EncryptedKey key = cipher.loadEncryptedKey(element.getOwnerDocument(),
      element);
    return cipher.decryptKey(key, algorithmURI);
  }
}
