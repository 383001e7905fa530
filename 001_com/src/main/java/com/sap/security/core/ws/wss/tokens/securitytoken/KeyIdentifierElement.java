package com.sap.security.core.ws.wss.tokens.securitytoken;

import com.sap.security.core.server.util0.Base64;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * The wsse:KeyIdentifier element: a value identifying a key, its ValueType and EncodingType.
 * Built from a certificate, the value is the certificate's X.509 SubjectKeyIdentifier, base64
 * encoded.
 */
public class KeyIdentifierElement extends com.sap.security.core.ws.mapping.ReferenceableElement {
  private String value;
  private String valueType;
  private String encodingType;

  public KeyIdentifierElement() {
  }

  /**
   * @param certificate the certificate whose SubjectKeyIdentifier extension (OID 2.5.29.14) is the value
   * @param encodingType the EncodingType URI (base64 binary)
   * @param valueType the ValueType URI (X509 SubjectKeyIdentifier)
   * @throws CertificateException if the certificate has no SubjectKeyIdentifier extension
   */
  public KeyIdentifierElement(X509Certificate certificate, String encodingType, String valueType) throws CertificateException {
    this.encodingType = encodingType;
    this.valueType = valueType;
    // Java returns the extension value still wrapped in a DER OCTET STRING.
    byte[] extension = certificate.getExtensionValue("2.5.29.14");
    if (extension == null) {
      throw new CertificateException("Certificate " + certificate.getSubjectDN() + " has no SubjectKeyIdentifier");
    }
    // the extension value is an OCTET STRING holding the DER of the KeyIdentifier OCTET STRING
    byte[] inner = derOctets(extension, 0);
    // Two layers are unwrapped. For example, 04 16 04 14 followed by 20 bytes gives 04 14 plus the
    // 20 bytes, and then the 20 bytes (0x16 = 22, 0x14 = 20).
    this.value = Base64.encode(derOctets(inner, 0), 0);
  }

  // content of the DER OCTET STRING starting at offset
  private static byte[] derOctets(byte[] der, int offset) throws CertificateException {
    // There must be at least a tag byte and a length byte, and the tag must be 0x04.
    if (der.length < offset + 2 || der[offset] != 0x04) {
      throw new CertificateException("OCTET STRING expected");
    }
    int len = der[offset + 1] & 0xff;
    int pos = offset + 2;
    // Long form: the low 7 bits give the number of length bytes that follow. For example, 81 80
    // means length 128.
    if (len > 0x7f) {
      int n = len & 0x7f;
      len = 0;
      for (int i = 0; i < n; i++) {
        len = (len << 8) | (der[pos++] & 0xff);
      }
    }
    byte[] out = new byte[len];
    System.arraycopy(der, pos, out, 0, len);
    return out;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getValueType() {
    return valueType;
  }

  public void setValueType(String valueType) {
    this.valueType = valueType;
  }

  public String getEncodingType() {
    return encodingType;
  }

  public void setEncodingType(String encodingType) {
    this.encodingType = encodingType;
  }
}
