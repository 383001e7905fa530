/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.encryption;

import org.apache.xml.security.encryption.XMLCipher;
import org.w3c.dom.Element;

/**
 * Decrypts an xenc:EncryptedData in place (it is replaced by the decrypted content) with Santuario.
 */
public class XMLDecryptor extends XMLCryptor {

  /**
   * Replaces the EncryptedData element by its decrypted content.
   */
  public void restoreOriginalContent(Element encryptedData) throws Exception {
    XMLCipher cipher = XMLCipher.getInstance();
    cipher.init(XMLCipher.DECRYPT_MODE, key);
    cipher.doFinal(encryptedData.getOwnerDocument(), encryptedData);
  }
}
