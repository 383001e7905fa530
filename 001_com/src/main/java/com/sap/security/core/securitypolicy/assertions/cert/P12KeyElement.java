package com.sap.security.core.securitypolicy.assertions.cert;

import com.sap.security.core.ws.wss.WSSecurityContext;

import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.ssl.KeyAndCert;

import java.io.FileInputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Defines the P12KeyElement for the X509 Assertion. A PKCS#12 file is expected as location.
 */
public class P12KeyElement implements KeyElement {

    static final String TYPE = "P12KeyElement";
    
    private String file = "";
    private String password = "";

    public String getElementType() {
      return TYPE;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String newPassword) {
        this.password = newPassword;
    }

    public String getFile() {
        return this.file;
    }

    public void setFile(String newFile) {
        this.file = newFile;
    }

    public KeyAndCert getKeyAndCert(WSSecurityContext sctx) throws KeyAndCertException {
      try {
        // The input stream is closed once the file has been read. Every failure, including a wrong
        // password, becomes message 0110 with the file name.
        FileInputStream in = new FileInputStream(file);
        PKCS12 pkcs12;
        try {
          pkcs12 = new PKCS12(in);
        } finally {
          in.close();
        }
        // The container must be decrypted before the key and certificate bags can be read.
        pkcs12.decrypt(password.toCharArray());
        PrivateKey pk = pkcs12.getKeyBag().getPrivateKey();
        // All certificates in the certificate bags form the chain, in the order the library
        // returns them.
        X509Certificate[] certificates = CertificateBag.getCertificates(pkcs12.getCertificateBags());
        KeyAndCert keyAndCert = new KeyAndCert(certificates, pk);
        return keyAndCert;
      }
      catch (Throwable ex) {
        throw new KeyAndCertException(KeyAndCertMessage.ID0110_ERROR_FILE_READING_KEY_AND_CERT.create(file, ex.getClass().getName(), ex.getMessage()), ex);
      }
    }
}
