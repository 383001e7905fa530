// Stand-in (replacement) for the IAIK crypto library's PKCS #7 classes (iaik.pkcs.pkcs7): called members
// only, parsing with BouncyCastle's CMS ASN.1 classes and signing/verifying with the JDK.
package iaik.pkcs.pkcs7;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;

import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.pkcs.PKCSParsingException;

/**
 * PKCS #7 SignedData over content given separately (detached signature): the certificates and
 * signer infos read by {@link #decode(InputStream)}, and their verification.
 */
public class SignedDataStream {

  /** The signed content. */
  protected byte[] content;
  /** The digest algorithms the content may be hashed with. */
  protected AlgorithmID[] digestAlgorithms;

  private X509Certificate[] certificates;
  private SignerInfo[] signerInfos;

  protected SignedDataStream(byte[] content, AlgorithmID[] digestAlgorithms) {
    this.content = content;
    this.digestAlgorithms = digestAlgorithms;
  }

  /** Reads the DER encoded SignedData (the content of a ContentInfo). */
  public void decode(InputStream in) throws IOException, PKCSParsingException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) > 0) {
      bytes.write(buf, 0, n);
    }
    try {
      org.bouncycastle.asn1.cms.SignedData sd = org.bouncycastle.asn1.cms.SignedData.getInstance(
          ASN1Primitive.fromByteArray(bytes.toByteArray()));
      ArrayList certs = new ArrayList();
      ASN1Set certSet = sd.getCertificates();
      if (certSet != null) {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        for (Enumeration e = certSet.getObjects(); e.hasMoreElements();) {
          byte[] der = ((ASN1Encodable) e.nextElement()).toASN1Primitive().getEncoded(ASN1Encoding.DER);
          certs.add(cf.generateCertificate(new ByteArrayInputStream(der)));
        }
      }
      certificates = (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
      ASN1Set signers = sd.getSignerInfos();
      signerInfos = new SignerInfo[signers.size()];
      int i = 0;
      for (Enumeration e = signers.getObjects(); e.hasMoreElements(); i++) {
        signerInfos[i] = new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(e.nextElement()));
      }
    } catch (CertificateException e) {
      throw new PKCSParsingException("Invalid certificate in SignedData: " + e.getMessage());
    } catch (CodingException e) {
      throw new PKCSParsingException("Invalid SignedData: " + e.getMessage());
    } catch (RuntimeException e) {
      throw new PKCSParsingException("Invalid SignedData: " + e.getMessage());
    }
  }

  /** The certificates included in the SignedData (empty if none). */
  public X509Certificate[] getCertificates() {
    return certificates;
  }

  public SignerInfo[] getSignerInfos() {
    return signerInfos;
  }

  /**
   * Verifies the signature of the signer with the given index. With authenticated attributes,
   * the message digest attribute must match the digest of the content and the signature is
   * over the attributes; without, it is over the content.
   * @throws SignatureException if the signature or the digest does not match
   */
  public void verify(PublicKey key, int signerIndex) throws SignatureException {
    SignerInfo si = signerInfos[signerIndex];
    try {
      String digestName = si.getDigestAlgorithm().getName();
      byte[] signed = content;
      byte[] attrs = si.getEncodedAuthenticatedAttributes();
      if (attrs != null) {
        byte[] digest = MessageDigest.getInstance(digestName).digest(content);
        Attribute[] a = si.getAuthenticatedAttributes();
        boolean found = false;
        for (int i = 0; i < a.length; i++) {
          if (a[i].getType().equals(ObjectID.messageDigest)) {
            found = true;
            if (!MessageDigest.isEqual(((OCTET_STRING) a[i].getValue()[0]).getWholeValue(), digest)) {
              throw new SignatureException("Message digest does not match the content");
            }
          }
        }
        if (!found) {
          throw new SignatureException("No message digest attribute");
        }
        signed = attrs;
      }
      String sigAlg = digestName.replace("-", "") + "with" + key.getAlgorithm();
      Signature sig = Signature.getInstance(sigAlg);
      sig.initVerify(key);
      sig.update(signed);
      if (!sig.verify(si.getEncryptedDigest())) {
        throw new SignatureException("Signature does not verify");
      }
    } catch (SignatureException e) {
      throw e;
    } catch (GeneralSecurityException e) {
      throw new SignatureException(e.getMessage());
    } catch (CodingException e) {
      throw new SignatureException(e.getMessage());
    }
  }
}
