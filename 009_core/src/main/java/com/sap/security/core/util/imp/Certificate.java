/*
 * Holds one X509Certificate taken from a servlet request or from Base64/PEM text, and reports its
 * subject, issuer, serial number and a Base64 SHA-1 hash of its subject DN. A static initializer
 * loads an extra security provider by class name and registers it. String parsing uses that
 * provider's certificate class, or the standard X.509 CertificateFactory on 1.2 runtimes. Both
 * constructors route text input through getCertFromString, which sets cert, and every getter reads
 * cert directly.
 */
package com.sap.security.core.util.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.Base64;
import com.sap.security.core.util.IUMTrace;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;

public class Certificate {

  X509Certificate cert;
  /**
   * Set only when the provider class loads in the static initializer; otherwise it stays null and
   * getCertFromString takes its no-provider path.
   */
  private static Provider provider = null;
  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/imp/Certificate.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";
  private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

  static {
    try {
      // Loading by name keeps no compile-time dependency on the provider; any failure is only
      // traced and leaves provider null.
      provider = (Provider)Class.forName("iaik.security.provider.IAIK").newInstance();
    } catch(Exception e) {
      trace.errorT("static", e);
      trace.errorT("static", "IAIK provider not found!");
    }
    if(provider!=null) {
      Security.addProvider(provider);
      trace.infoT("static", "provider added: "+provider.toString());
    }
  }

  /**
   * Tries three sources in order: the servlet certificate attribute, then the peer certificate
   * chain attribute, then the text in the request header. Throws CertificateException when none of
   * them yields a certificate.
   */
  public Certificate(HttpServletRequest req) throws CertificateException {
    cert = (X509Certificate) req.getAttribute("javax.servlet.request.X509Certificate");
    if(cert != null) {
      trace.infoT("mySAPCertificate", "javax.servlet.request.X509Certificate OK");
    } else {
      X509Certificate[] certChain = (X509Certificate[]) req.getAttribute("javax.net.ssl.peer_certificates");
      if(certChain != null) {
        trace.infoT("mySAPCertificate", "javax.net.ssl.peer_certificates OK");
        // Index 0 is taken as the peer's own certificate; the rest of the chain is ignored.
        cert = certChain[0];
        return;
      }

      if(cert==null) {
        // fall back to a certificate passed in a request header
        trace.warningT("mySAPCertificate", "no certificate found");
        // A missing header makes getCertFromString throw at once; an unparsable one leaves cert
        // null and reaches the throw below.
        getCertFromString(req.getHeader("mysapcert"));
      }

      if(cert==null) {
        throw new CertificateException ("no certificate found");
      }
    }
  }

  public Certificate(String _cert) throws CertificateException {
    getCertFromString(_cert);
  }

  /**
   * Parse errors on the 1.2 path propagate as CertificateException, while errors on the provider
   * path are only traced and leave cert unchanged.
   */
  private void getCertFromString(String _cert) throws CertificateException {
    if(_cert == null) {
      throw new CertificateException ("no certificate found");
    }

    // Text that does not start with '-' is treated as a bare Base64 body and wrapped in BEGIN/END
    // CERTIFICATE lines, so both parsers receive PEM.
    if (! _cert.startsWith("-")) {
      _cert = "-----BEGIN CERTIFICATE-----\r\n" + _cert + "\r\n-----END CERTIFICATE-----\n";
    }

    byte cbuf[];

    try {
      cbuf = _cert.getBytes("UTF-8");
    } catch (UnsupportedEncodingException ue) {
      trace.errorT("getCertFromString(String)", ue);
      throw new CertificateException(ue.getMessage());
    }

    // The standard CertificateFactory is used only when java.version starts with 1.2; every other
    // runtime goes through the provider's certificate class.
    if (System.getProperty("java.version").startsWith("1.2")) {
      ByteArrayInputStream bais = new ByteArrayInputStream(cbuf);
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      Certificate.this.cert = (X509Certificate) cf.generateCertificate(bais);
    } else {
      if(provider != null) {
        try {
          // Finds the X509Certificate(byte[]) constructor reflectively; the byte[] Class object is
          // resolved once and cached in byteArrayClass.
          Class[] sig1 = { byteArrayClass==null ? (byteArrayClass=Certificate.loadClass("[B")) : byteArrayClass };
          Object[] sig2 = { cbuf };
          Certificate.this.cert = (X509Certificate)Class.forName("iaik.x509.X509Certificate").getConstructor(sig1).newInstance(sig2);
        } catch (Exception ex) {
          trace.infoT("getCertFromString", ex);
          trace.infoT("getCertFromString", "IAIK Security Provider exists, but Certificate initialization failed");
        }
      } else {
        trace.infoT("getCertFromString", "java version="+System.getProperty("java.version")+", no IAIK Security provider !");
      }
    }
  }

  public String getSubjectDN() {
    return cert.getSubjectDN().toString();
  }

  public String getIssuerDN() {
    return cert.getIssuerDN().toString();
  }

  public BigInteger getSerialNumber() {
    return cert.getSerialNumber();
  }

  public String getSubjectHash() {
    return convertSubjectToHash(cert.getSubjectDN().toString());
  }

  /**
   * Hashes the UTF-8 bytes of a DN string with SHA-1 and Base64-encodes the 20-byte digest, which
   * gives 28 characters. Returns null if UTF-8 is unavailable.
   */
  public static String convertSubjectToHash(String subject) {
    byte output[] = null;
    try {
      output = subject.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      trace.errorT("convertSubjectToHash", "UTF-8 encoding not supported.", e);
      return null;
    }

    output = sha(output);
    String hash = Base64.encode(output);
    return hash;
  }

  private static byte[] sha(byte[] input) {
    byte output[]=null;
    try {
      MessageDigest md = MessageDigest.getInstance("SHA");
      md.update(input);
      output = md.digest();
    } catch (NoSuchAlgorithmException e) {
      trace.errorT("sha", "Algorithm not found ", e);
      return null;
    }
    return output;
  }

  /**
   * Parses an embedded sample, prints its fields, its subject hash and the provider, then waits
   * for one byte on standard input; exceptions are only traced.
   */
  public static void main(String[] args) {
    String _cert = "MIIB8jCCAVugAwIBAgICBYgwDQYJKoZIhvcNAQEEBQAwLzELMAkGA1UEBhMCREUx\r\n" + 
                   "DzANBgNVBAoTBlNBUC1BRzEPMA0GA1UEAxQGU1NPX0NBMB4XDTk4MDUwNDEyNTkzM1oXDTAwMDUwMzEyNTkzM1owMDELMAkGA1UEBhMCREUxDzANBgNVBAoTBlNBUC1B\r\n" + 
                   "RzEQMA4GA1UEAxMHRDAyODcxMzBcMA0GCSqGSIb3DQEBAQUAA0sAMEgCQQD/nM+p645KINgHabaHM+7joEJ6Y6t5MHgFGkCvSDlUtVpLqPg8ZC2TCfXeQ93ZEw04X0Y5\r\n" + 
                   "Isy/AIqYsLuCQaYnAgMBAAGjYDBeMB8GA1UdIwQYMBaAFBOXd9tYGfBxgC83vDDPNrxIONKgMB0GA1UdDgQWBBTDes2rJFKBn3G30CpZVZOrT65m1jAOBgNVHQ8BAf8E\r\n" + 
                   "BAMCBPAwDAYDVR0TAQH/BAIwADANBgkqhkiG9w0BAQQFAAOBgQBp6SXiLCglUzOAGxo6eiFLc4aTRbn32hsdHhFLxPdHnkBBE8P1+fIwKVQ2OKyVk+r+eJ942zTVEXVz\r\n" +
                   "3n2lxmHc8t7/fywi9Tm1BhVw9up391XK56Q3ocvgNeaAuidwlqolKCZL/WXuihjhW9GKOuTwtY85FdKrN5cJUZqHnVpEJw==";
    try {
      System.out.println(System.getProperty("java.version"));
      Certificate cert = new Certificate(_cert);
      System.out.println(cert.getSubjectDN());
      System.out.println(cert.getSerialNumber());
      System.out.println(cert.getIssuerDN());
      System.out.println(cert.getSubjectHash());
      System.out.println(provider);
      System.in.read();
    } catch (Exception e) {
      trace.debugT("main", e);
    }
  }

  /**
   * Call Class.forName(className).
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Filled lazily on first use by getCertFromString and shared by all instances.
   */
  static Class byteArrayClass;

}
