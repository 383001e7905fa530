/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature.encryption;

import com.sap.engine.lib.xml.signature.SignatureException;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.encryption.XMLCipher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Encrypts an element in place (it is replaced by an xenc:EncryptedData) with Santuario.
 */
public class XMLEncryptor extends XMLCryptor {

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

  /**
   * Encrypts octets with the block algorithm of XML Encryption: the result is the IV followed by
   * the cipher text, as in a CipherValue (here for attachments referenced from an EncryptedData).
   */
  public byte[] encryptRaw(byte[] data, String algorithmURI) throws SignatureException {
    try {
      String transformation = JCEMapper.translateURItoJCEID(algorithmURI);
      if (transformation == null) {
        throw new SignatureException("Unknown encryption algorithm: " + algorithmURI);
      }
      byte[] iv = new byte[JCEMapper.getIVLengthFromURI(algorithmURI) / 8];
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance(transformation);
      if (algorithmURI.endsWith("-gcm")) {
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
      } else {
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
      }
      byte[] encrypted = cipher.doFinal(data);
      byte[] result = new byte[iv.length + encrypted.length];
      System.arraycopy(iv, 0, result, 0, iv.length);
      System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
      return result;
    } catch (SignatureException e) {
      throw e;
    } catch (Exception e) {
      throw new SignatureException("Cannot encrypt the data with " + algorithmURI, e);
    }
  }
}
