package com.sap.security.core.ws.wss.tokens.securitytoken;

import com.sap.security.core.server.util0.Base64;
import com.sap.security.core.server.util0.HexConvert;
import com.sap.security.core.ws.mapping.ExtendableReferenceableElement;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

/**
 * The wsse:BinarySecurityToken element: an X.509 certificate (X509v3), a certificate path
 * (X509PKIPathv1) or a PKCS#7 certificate list, carried as base64 text with its ValueType and
 * EncodingType.
 */
public class BinarySecurityToken extends ExtendableReferenceableElement {
  private String value;
  private String valueType;
  private String encodingType;

  /**
   * Encodes the certificate chain as the value type asks: X509v3 carries the first certificate,
   * X509PKIPathv1 and PKCS7 carry the whole chain.
   */
  public void setSecurityToken(X509Certificate[] certificateChain, String valueType, String encodingType) throws CertificateException {
    this.valueType = valueType;
    this.encodingType = encodingType;
    byte[] encoded;
    // Matching on the suffix accepts both "wsse:X509v3" and the OASIS URI ending in "#X509v3".
    if (valueType.endsWith("X509v3")) {
      // Only the first certificate is encoded. An empty chain fails here with an index error.
      encoded = certificateChain[0].getEncoded();
    } else {
      CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certificateChain));
      // Any value type other than a PKCS7 one is encoded as PkiPath.
      encoded = path.getEncoded(valueType.endsWith("PKCS7") ? "PKCS7" : "PkiPath");
    }
    // The value is always base64, whatever encodingType says.
    this.value = Base64.encode(encoded, 0);
  }

  /**
   * @return the certificates of this token as X509Certificate[] (first is the signer's)
   */
  public Object getSecurityToken() throws CertificateException, ParseException {
    byte[] encoded = Base64.decode(value);
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    // A missing value type is read as a single X509v3 certificate.
    if (valueType == null || valueType.endsWith("X509v3")) {
      return new X509Certificate[] { (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encoded)) };
    }
    CertPath path = cf.generateCertPath(new ByteArrayInputStream(encoded), valueType.endsWith("PKCS7") ? "PKCS7" : "PkiPath");
    List certs = path.getCertificates();
    return (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
  }

  /**
   * SHA-1 over the encoded token, hex encoded: two tokens carrying the same content have the same
   * fingerprint.
   */
  public String getFingerprint() throws NoSuchAlgorithmException {
    // The hash covers the base64 text, not the decoded bytes. The same certificate written with
    // different line breaks gives a different fingerprint. A null value hashes as an empty array.
    return HexConvert.encode(MessageDigest.getInstance("SHA-1").digest(value == null ? new byte[0] : value.getBytes()));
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
