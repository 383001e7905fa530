// Stand-in (replacement) for the IAIK crypto library (iaik.pkcs): called members only, over the JDK and BouncyCastle.
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

/**
 * A PKCS#12 file: read at construction, its bags become available after decrypt with the
 * password.
 */
public class PKCS12 {

  private final PKCS12PfxPdu pfx;
  private CertificateBag[] certificateBags = new CertificateBag[0];
  private KeyBag[] keyBags = new KeyBag[0];

  public PKCS12(InputStream in) throws PKCSParsingException, IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0;) {
      bytes.write(buf, 0, n);
    }
    try {
      pfx = new PKCS12PfxPdu(bytes.toByteArray());
    } catch (Exception e) {
      throw new PKCSParsingException("Not a PKCS#12 file: " + e.getMessage());
    }
  }

  /** Decrypts the bags with the password; a wrong password fails. */
  public void decrypt(char[] password) throws PKCSException {
    List<CertificateBag> certs = new ArrayList<CertificateBag>();
    List<KeyBag> keys = new ArrayList<KeyBag>();
    try {
      InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder()
          .setProvider(new BouncyCastleProvider()).build(password);
      JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter();
      for (ContentInfo ci : pfx.getContentInfos()) {
        PKCS12SafeBagFactory factory = ci.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
            ? new PKCS12SafeBagFactory(ci, decryptor) : new PKCS12SafeBagFactory(ci);
        for (PKCS12SafeBag bag : factory.getSafeBags()) {
          Object value = bag.getBagValue();
          Attributes target;
          if (value instanceof X509CertificateHolder) {
            target = new CertificateBag(new X509Certificate(((X509CertificateHolder) value).getEncoded()));
            certs.add((CertificateBag) target);
          } else if (value instanceof PKCS8EncryptedPrivateKeyInfo) {
            PrivateKeyInfo info = ((PKCS8EncryptedPrivateKeyInfo) value).decryptPrivateKeyInfo(decryptor);
            target = new KeyBag(keyConverter.getPrivateKey(info));
            keys.add((KeyBag) target);
          } else if (value instanceof PrivateKeyInfo) {
            target = new KeyBag(keyConverter.getPrivateKey((PrivateKeyInfo) value));
            keys.add((KeyBag) target);
          } else {
            continue;
          }
          for (org.bouncycastle.asn1.pkcs.Attribute a : bag.getAttributes()) {
            ASN1Encodable v = a.getAttrValues().getObjectAt(0);
            if (a.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId)) {
              target.localKeyID = ASN1OctetString.getInstance(v).getOctets();
            } else if (a.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_friendlyName)) {
              target.friendlyName = ((ASN1String) v).getString();
            }
          }
        }
      }
    } catch (Exception e) {
      throw new PKCSException("Unable to decrypt PKCS#12 file: " + e.getMessage());
    }
    certificateBags = certs.toArray(new CertificateBag[0]);
    keyBags = keys.toArray(new KeyBag[0]);
  }

  public CertificateBag[] getCertificateBags() {
    return certificateBags;
  }

  public KeyBag[] getKeyBags() {
    return keyBags;
  }

  /** The first key bag, or null. */
  public KeyBag getKeyBag() {
    return keyBags.length == 0 ? null : keyBags[0];
  }
}
