package com.sap.security.core.securitypolicy.assertions.cert;

import com.sap.security.core.ws.wss.WSSecurityContext;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.X509Certificate;

/**
 * Reads a single X.509 certificate from a file.
 */
public class Base64CertificateElement implements CertificateElement {

    private String file = "";

    public String getFile() {
        return this.file;
    }

    public void setFile(String newFile) {
        this.file = newFile;
    }

    /**
     * The empty default file name is not checked here; opening it fails and is reported through
     * the catch below.
     */
    public X509Certificate[] getCertificates(WSSecurityContext sctx) throws CertException {

      File base64File = new File(file);
      try {
        X509Certificate[] certificates = new X509Certificate[1];
        // Only the first certificate in the stream is read, so the returned array always has
        // length one. The input stream is closed once the certificate has been read.
        FileInputStream in = new FileInputStream(base64File);
        try {
          certificates[0] = new iaik.x509.X509Certificate(in);
        } finally {
          in.close();
        }
        return certificates;
      }
      catch (Throwable ex) {
        throw new CertException(CertMessage.ID0110_ERROR_P12_READING_CERT.create(file, ex.getClass().getName(), ex.getMessage()), ex);
      }
    }
}
