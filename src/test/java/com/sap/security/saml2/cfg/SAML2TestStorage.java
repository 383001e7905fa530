package com.sap.security.saml2.cfg;

import com.sap.security.saml2.sp.SAML2TestServer;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * The folder the SAML2 file storage works in (sys.global.dir, read once per JVM) and a keystore
 * view "idp.jks" in it holding the key pair "idp" (SAML2TestServer.signingKey).
 */
final class SAML2TestStorage {

    static final String VIEW = "idp.jks";
    static final String KEYPAIR = "idp";

    private static File root;
    static KeyPair keys;
    static X509Certificate cert;

    private SAML2TestStorage() {
    }

    /**
     * The first call fixes the folder and creates the key pair. Until then keys and cert are null.
     * Later calls return the same folder.
     */
    static synchronized File root() throws Exception {
        if (root == null) {
            // the storage reads the folder once per JVM: keep one another test has already set
            String dir = System.getProperty("sys.global.dir");
            root = dir != null ? new File(dir) : Files.createTempDirectory("saml2-cfg").toFile();
            // Set even when already present, so the property always holds the absolute path.
            System.setProperty("sys.global.dir", root.getAbsolutePath());
            KeyStore.PrivateKeyEntry key = SAML2TestServer.signingKey("CN=idp.test", KEYPAIR);
            cert = (X509Certificate) key.getCertificate();
            // Pairs the certificate's public key with the entry's private key.
            keys = new KeyPair(cert.getPublicKey(), key.getPrivateKey());
        }
        return root;
    }
}
