// Stand-in (replacement) for the IAIK crypto library's PKCS #7 classes (iaik.pkcs.pkcs7): called members
// only, parsing with BouncyCastle's CMS ASN.1 classes and signing/verifying with the JDK.
package iaik.pkcs.pkcs7;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;

/**
 * Issuer name and serial number of a certificate.
 */
public class IssuerAndSerialNumber implements ASN1Type {

  private Name issuer;
  private BigInteger serialNumber;

  public IssuerAndSerialNumber(X509Certificate certificate) {
    this(certificate.getIssuerX500Principal(), certificate.getSerialNumber());
  }

  IssuerAndSerialNumber(X500Principal issuer, BigInteger serialNumber) {
    this.issuer = new Name(issuer);
    this.serialNumber = serialNumber;
  }

  public Name getIssuer() {
    return issuer;
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(DerCoder.decode(issuer.toX500Principal().getEncoded()));
    seq.addComponent(new INTEGER(serialNumber));
    return seq;
  }

  public void decode(ASN1Object object) throws CodingException {
    SEQUENCE seq = (SEQUENCE) object;
    issuer = new Name(new X500Principal(DerCoder.encode(seq.getComponentAt(0))));
    serialNumber = (BigInteger) seq.getComponentAt(1).getValue();
  }

  public String toString() {
    return "Issuer: " + issuer + ", serial number: " + serialNumber;
  }
}
