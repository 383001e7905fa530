// Stand-in (replacement) for the IAIK crypto library's X.509 classes (iaik.x509): called members only, over the JDK's certificates and BouncyCastle.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.bouncycastle.asn1.ASN1OctetString;

/**
 * An X.509 certificate, read from its DER (or PEM) encoding, or built: created empty, given
 * serial number, names, key, validity and extensions, then signed. The work is done by the JDK's
 * certificate (and BouncyCastle's certificate builder).
 */
public class X509Certificate extends java.security.cert.X509Certificate {

  private static final long serialVersionUID = 1L;

  /**
   * Stays null until a parsing constructor or sign sets it, so every method that reads the
   * certificate throws NullPointerException while it is still being built; IAIK's own class
   * instead answers from the values set so far.
   */
  private java.security.cert.X509Certificate cert;

  // the parts of a certificate being built
  private BigInteger serialNumber;
  private X500Principal subject;
  private X500Principal issuer;
  private PublicKey publicKey;
  private Date notBefore;
  private Date notAfter;
  private final List<V3Extension> extensions = new ArrayList<V3Extension>();

  /** An empty certificate to be built and signed; usable after sign. */
  public X509Certificate() {
  }

  public X509Certificate(byte[] encoding) throws CertificateException {
    cert = parse(new ByteArrayInputStream(encoding));
  }

  public X509Certificate(InputStream in) throws CertificateException, IOException {
    cert = parse(in);
  }

  private static java.security.cert.X509Certificate parse(InputStream in) throws CertificateException {
    // the JDK's own factory: the provider IAIK, when first, reads certificates as this class
    return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509", Security.getProvider("SUN")).generateCertificate(in);
  }

  public void setSerialNumber(BigInteger serialNumber) {
    this.serialNumber = serialNumber;
  }

  public void setSubjectDN(Name subject) {
    this.subject = subject.toX500Principal();
  }

  public void setIssuerDN(Name issuer) {
    this.issuer = issuer.toX500Principal();
  }

  public void setPublicKey(PublicKey publicKey) {
    this.publicKey = publicKey;
  }

  public void setValidNotBefore(Date notBefore) {
    this.notBefore = notBefore;
  }

  public void setValidNotAfter(Date notAfter) {
    this.notAfter = notAfter;
  }

  public void addExtension(V3Extension extension) throws X509ExtensionException {
    extensions.add(extension);
  }

  /**
   * Signs the certificate built so far with the issuer's key; afterwards it is a complete
   * (version 3) certificate.
   */
  public void sign(AlgorithmID algorithm, PrivateKey issuerKey)
      throws CertificateException, InvalidKeyException, NoSuchAlgorithmException {
    if (serialNumber == null || subject == null || issuer == null || publicKey == null || notBefore == null || notAfter == null) {
      throw new CertificateException("Certificate incomplete: serial number, names, public key and validity are needed");
    }
    try {
      X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serialNumber, notBefore, notAfter, subject, publicKey);
      for (V3Extension e : extensions) {
        builder.addExtension(new ASN1ObjectIdentifier(e.getObjectID().getID()), e.isCritical(), e.getEncodedValue());
      }
      ContentSigner signer = new JcaContentSignerBuilder(algorithm.getName()).build(issuerKey);
      cert = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    } catch (OperatorCreationException e) {
      throw new NoSuchAlgorithmException("Cannot sign with " + algorithm.getName() + ": " + e.getMessage());
    } catch (X509ExtensionException e) {
      throw new CertificateException("Bad extension: " + e.getMessage());
    } catch (IOException e) {
      throw new CertificateException(e.getMessage());
    }
  }

  /**
   * The extension of this identifier, or null if the certificate has none. Known extensions come
   * as their own classes (SubjectKeyIdentifier).
   */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    byte[] value = cert.getExtensionValue(oid.getID());
    if (value == null) {
      return null;
    }
    V3Extension ext;
    if (SubjectKeyIdentifier.oid.equals(oid)) {
      ext = new SubjectKeyIdentifier();
    } else {
      // Any other identifier throws here, even those of the BasicConstraints and KeyUsage classes
      // of this package. IAIK instead returns an instance of the extension class it has registered
      // for that identifier, such as BasicConstraints.
      throw new X509ExtensionInitException("Extension " + oid.getID() + " not supported");
    }
    try {
      ext.init(ASN1OctetString.getInstance(value).getOctets());
    } catch (RuntimeException e) {
      throw new X509ExtensionInitException("Bad extension " + oid.getID() + ": " + e.getMessage());
    }
    ext.setCritical(cert.getCriticalExtensionOIDs() != null && cert.getCriticalExtensionOIDs().contains(oid.getID()));
    return ext;
  }

  /** The certificate as ASN.1 object. */
  public ASN1Object toASN1Object() throws CodingException {
    try {
      return DerCoder.decode(getEncoded());
    } catch (CertificateEncodingException e) {
      throw new CodingException(e.getMessage());
    }
  }

  public byte[] getEncoded() throws CertificateEncodingException {
    return cert.getEncoded();
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    cert.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key, sigProvider);
  }

  public String toString() {
    return cert.toString();
  }

  public PublicKey getPublicKey() {
    return cert.getPublicKey();
  }

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    cert.checkValidity();
  }

  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
    cert.checkValidity(date);
  }

  public int getVersion() {
    return cert.getVersion();
  }

  public BigInteger getSerialNumber() {
    return cert.getSerialNumber();
  }

  public Principal getIssuerDN() {
    return cert.getIssuerDN();
  }

  public Principal getSubjectDN() {
    return cert.getSubjectDN();
  }

  public javax.security.auth.x500.X500Principal getIssuerX500Principal() {
    return cert.getIssuerX500Principal();
  }

  public javax.security.auth.x500.X500Principal getSubjectX500Principal() {
    return cert.getSubjectX500Principal();
  }

  public Date getNotBefore() {
    return cert.getNotBefore();
  }

  public Date getNotAfter() {
    return cert.getNotAfter();
  }

  public byte[] getTBSCertificate() throws CertificateEncodingException {
    return cert.getTBSCertificate();
  }

  public byte[] getSignature() {
    return cert.getSignature();
  }

  public String getSigAlgName() {
    return cert.getSigAlgName();
  }

  public String getSigAlgOID() {
    return cert.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return cert.getSigAlgParams();
  }

  public boolean[] getIssuerUniqueID() {
    return cert.getIssuerUniqueID();
  }

  public boolean[] getSubjectUniqueID() {
    return cert.getSubjectUniqueID();
  }

  public boolean[] getKeyUsage() {
    return cert.getKeyUsage();
  }

  public int getBasicConstraints() {
    return cert.getBasicConstraints();
  }

  public boolean hasUnsupportedCriticalExtension() {
    return cert.hasUnsupportedCriticalExtension();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return cert.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return cert.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return cert.getExtensionValue(oid);
  }
}
