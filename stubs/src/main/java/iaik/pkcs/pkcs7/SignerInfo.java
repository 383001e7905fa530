// Stand-in (replacement) for the IAIK crypto library's PKCS #7 classes (iaik.pkcs.pkcs7): called members
// only, parsing with BouncyCastle's CMS ASN.1 classes and signing/verifying with the JDK.
package iaik.pkcs.pkcs7;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

/**
 * PKCS #7 SignerInfo: who signed, with which algorithms, the authenticated attributes and the
 * signature ("encrypted digest"). ASN.1 form: SEQUENCE { version, issuerAndSerialNumber,
 * digestAlgorithm, [0] IMPLICIT authenticatedAttributes OPTIONAL, digestEncryptionAlgorithm,
 * encryptedDigest }.
 */
public class SignerInfo implements ASN1Type {

  private iaik.pkcs.pkcs7.IssuerAndSerialNumber issuerAndSerialNumber;
  private AlgorithmID digestAlgorithm;
  private AlgorithmID digestEncryptionAlgorithm;
  private Attribute[] authenticatedAttributes;
  private byte[] encryptedDigest;
  private byte[] encodedAuthenticatedAttributes;

  /**
   * A signer info for the certificate; the digest encryption algorithm follows from the key
   * (DSA or RSA).
   */
  public SignerInfo(iaik.pkcs.pkcs7.IssuerAndSerialNumber issuerAndSerialNumber, AlgorithmID digestAlgorithm, PrivateKey key) {
    this.issuerAndSerialNumber = issuerAndSerialNumber;
    this.digestAlgorithm = digestAlgorithm;
    // The private key only picks the algorithm and is not kept, so this class never signs: the
    // encrypted digest stays null until setEncryptedDigest, unlike the IAIK SignerInfo, which
    // signs with this key when its SignedData is encoded.
    this.digestEncryptionAlgorithm = "DSA".equals(key.getAlgorithm()) ? AlgorithmID.dsa : AlgorithmID.rsaEncryption;
  }

  /** The signer info of BouncyCastle's parsed form. */
  SignerInfo(org.bouncycastle.asn1.cms.SignerInfo si) throws CodingException {
    try {
      IssuerAndSerialNumber ias = IssuerAndSerialNumber.getInstance(si.getSID().getId());
      issuerAndSerialNumber = new iaik.pkcs.pkcs7.IssuerAndSerialNumber(
          new X500Principal(ias.getName().getEncoded(ASN1Encoding.DER)), ias.getSerialNumber().getValue());
      digestAlgorithm = new AlgorithmID(DerCoder.decode(si.getDigestAlgorithm().getEncoded(ASN1Encoding.DER)));
      digestEncryptionAlgorithm = new AlgorithmID(DerCoder.decode(si.getDigestEncryptionAlgorithm().getEncoded(ASN1Encoding.DER)));
      encryptedDigest = si.getEncryptedDigest().getOctets();
      ASN1Set attrs = si.getAuthenticatedAttributes();
      if (attrs != null) {
        encodedAuthenticatedAttributes = attrs.getEncoded(ASN1Encoding.DER);
        authenticatedAttributes = new Attribute[attrs.size()];
        int i = 0;
        for (Enumeration e = attrs.getObjects(); e.hasMoreElements(); i++) {
          authenticatedAttributes[i] = new Attribute(DerCoder.decode(((ASN1Encodable) e.nextElement()).toASN1Primitive().getEncoded(ASN1Encoding.DER)));
        }
      }
    } catch (IOException e) {
      throw new CodingException("Invalid SignerInfo: " + e.getMessage());
    }
  }

  public iaik.pkcs.pkcs7.IssuerAndSerialNumber getIssuerAndSerialNumber() {
    return issuerAndSerialNumber;
  }

  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public AlgorithmID getDigestEncryptionAlgorithm() {
    return digestEncryptionAlgorithm;
  }

  public Attribute[] getAuthenticatedAttributes() {
    return authenticatedAttributes;
  }

  public void setAuthenticatedAttributes(Attribute[] attributes) {
    authenticatedAttributes = attributes;
    encodedAuthenticatedAttributes = null;
  }

  public byte[] getEncryptedDigest() {
    return encryptedDigest;
  }

  public void setEncryptedDigest(byte[] encryptedDigest) {
    this.encryptedDigest = encryptedDigest;
  }

  /** The DER encoding of the authenticated attributes as SET OF, null if there are none. */
  byte[] getEncodedAuthenticatedAttributes() throws CodingException {
    if (encodedAuthenticatedAttributes == null && authenticatedAttributes != null) {
      encodedAuthenticatedAttributes = DerCoder.encode(attributeSet());
    }
    return encodedAuthenticatedAttributes;
  }

  private SET attributeSet() throws CodingException {
    SET set = new SET();
    for (int i = 0; i < authenticatedAttributes.length; i++) {
      set.addComponent(authenticatedAttributes[i].toASN1Object());
    }
    return set;
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(1));
    seq.addComponent(issuerAndSerialNumber.toASN1Object());
    seq.addComponent(digestAlgorithm.toASN1Object());
    if (authenticatedAttributes != null) {
      seq.addComponent(new CON_SPEC(0, attributeSet(), true));
    }
    seq.addComponent(digestEncryptionAlgorithm.toASN1Object());
    seq.addComponent(new OCTET_STRING(encryptedDigest == null ? new byte[0] : encryptedDigest));
    return seq;
  }

  public void decode(ASN1Object object) throws CodingException {
    try {
      org.bouncycastle.asn1.cms.SignerInfo si = org.bouncycastle.asn1.cms.SignerInfo.getInstance(
          org.bouncycastle.asn1.ASN1Primitive.fromByteArray(DerCoder.encode(object)));
      SignerInfo parsed = new SignerInfo(si);
      issuerAndSerialNumber = parsed.issuerAndSerialNumber;
      digestAlgorithm = parsed.digestAlgorithm;
      digestEncryptionAlgorithm = parsed.digestEncryptionAlgorithm;
      authenticatedAttributes = parsed.authenticatedAttributes;
      encodedAuthenticatedAttributes = parsed.encodedAuthenticatedAttributes;
      encryptedDigest = parsed.encryptedDigest;
    } catch (IOException e) {
      throw new CodingException("Invalid SignerInfo: " + e.getMessage());
    }
  }

  public String toString() {
    return "SignerInfo[" + issuerAndSerialNumber + ", " + digestAlgorithm + ", " + digestEncryptionAlgorithm + "]";
  }
}
