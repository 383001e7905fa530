package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.ljsadapters.SAML2CfgKeystoreServiceLJSAdapter;
import com.sap.security.saml2.cfg.util.SAML2CfgServicesManager;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The folder the SAML2 file storage works in (sys.global.dir, read once per JVM) and a keystore
 * view "saml2.jks" in it holding the key pair "idp".
 */
final class SAML2TestStorage {

    static final String VIEW = "saml2.jks";
    static final String KEYPAIR = "idp";

    private static File root;
    static KeyPair keys;
    static X509Certificate cert;

    private SAML2TestStorage() {
    }

    static synchronized File root() throws Exception {
        if (root == null) {
            // the storage reads the folder once per JVM: keep one another test has already set
            String dir = System.getProperty("sys.global.dir");
            root = dir != null ? new File(dir) : Files.createTempDirectory("saml2-cfg").toFile();
            System.setProperty("sys.global.dir", root.getAbsolutePath());
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
            X500Principal name = new X500Principal("CN=idp.test");
            long now = System.currentTimeMillis();
            cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(now - 60000), new Date(now + 3600000), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(null, null);
            keystore.setKeyEntry(KEYPAIR, keys.getPrivate(), SAML2CfgKeystoreServiceLJSAdapter.DEFAULT_PASSWORD,
                new Certificate[] {cert});
            SAML2CfgServicesManager.getInstance().getCfgKeystoreServiceInstance().storeKeystore(keystore, VIEW);
        }
        return root;
    }
}
