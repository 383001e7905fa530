// Stand-in (replacement) for the IAIK crypto library's PKCS #7 classes (iaik.pkcs.pkcs7): called members
// only, parsing with BouncyCastle's CMS ASN.1 classes and signing/verifying with the JDK.
package iaik.pkcs.pkcs7;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.PKCSParsingException;

/**
 * PKCS #7 ContentInfo: the content type and the content.
 */
public class ContentInfo {

  private final ObjectID contentType;
  private final byte[] content;

  /** A content info of the type without content. */
  public ContentInfo(ObjectID contentType) {
    this.contentType = contentType;
    this.content = null;
  }

  /** Reads the DER encoded content info. */
  public ContentInfo(InputStream in) throws IOException, PKCSParsingException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) > 0) {
      bytes.write(buf, 0, n);
    }
    org.bouncycastle.asn1.cms.ContentInfo ci;
    try {
      ci = org.bouncycastle.asn1.cms.ContentInfo.getInstance(ASN1Primitive.fromByteArray(bytes.toByteArray()));
    } catch (RuntimeException e) {
      throw new PKCSParsingException("Not a PKCS#7 ContentInfo: " + e.getMessage());
    }
    contentType = new ObjectID(ci.getContentType().getId());
    content = ci.getContent() == null ? null : ci.getContent().toASN1Primitive().getEncoded(ASN1Encoding.DER);
  }

  public ObjectID getContentType() {
    return contentType;
  }

  /** The DER encoding of the content. */
  public InputStream getContentInputStream() {
    return new ByteArrayInputStream(content == null ? new byte[0] : content);
  }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(contentType);
    if (content != null) {
      try {
        seq.addComponent(new CON_SPEC(0, iaik.asn1.DerCoder.decode(content)));
      } catch (iaik.asn1.CodingException e) {
        throw new IllegalStateException(e.getMessage());
      }
    }
    return seq;
  }
}
