/*
 * Drives CertificationSearch.main against an in-memory UnboundID LDAP server that holds a base
 * entry and one user, uid=alice. A properties file tells it the server URL, bind user, logon
 * attribute, object class, certificate attribute and a DER certificate file. Each run captures
 * System.out, and the test checks both the printed success line and the certificate value stored
 * at alice: first as raw bytes, then as Base64 text. A fresh server and temporary folder are made
 * before each test, and the server is shut down after it.
 */
package com.sap.security.core.ldap;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Entry;

/** J24: CertificationSearch.main stores a certificate at a user of an in-memory LDAP server and finds the user by it. */
public class CertificationSearchTest {

    private InMemoryDirectoryServer ds;
    private File dir;

    @Before
    public void startLdap() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // These credentials match the ldap.user and ldap.pwd lines that run writes into the
        // properties file.
        cfg.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // With no schema the server does no schema checking, so userCertificate is accepted on the
        // inetOrgPerson entry.
        cfg.setSchema(null);
        ds = new InMemoryDirectoryServer(cfg);
        ds.startListening();
        // The base entry has to exist before alice can be added beneath it.
        ds.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ds.add("dn: uid=alice,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A");
        dir = Files.createTempDirectory("certsearch").toFile();
    }

    @After
    public void stop() {
        // Also deletes any sapum.auth*.audit files from the working directory, so they do not pile
        // up across runs.
        ds.shutDown(true);
        for (File f : new File(".").listFiles())
            if (f.getName().startsWith("sapum.auth") && f.getName().endsWith(".audit"))
                f.delete();
    }

    /**
     * Makes a self-signed certificate: subject and issuer are both CN=alice, the serial is 1, and
     * it is valid from now for 86400000 ms, that is 24 hours.
     */
    private byte[] certificate() throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=alice");
        return new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                name, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
    }

    /**
     * Writes the certificate and a config file into the temporary folder, runs main on it, and
     * returns everything main printed.
     */
    private String run(boolean base64, byte[] cert) throws Exception {
        File certFile = new File(dir, "alice.der");
        Files.write(certFile.toPath(), cert);
        File conf = new File(dir, "cert.properties");
        try (PrintStream p = new PrintStream(new FileOutputStream(conf))) {
            p.println("ldap.user=cn=Directory Manager");
            p.println("ldap.pwd=secret");
            p.println("ldap.url=ldap://127.0.0.1:" + ds.getListenPort() + "/dc=example,dc=com");
            p.println("ldap.logon.attribute=uid");
            p.println("ldap.user.objectclass=inetOrgPerson");
            p.println("ldap.certificate.attribute=userCertificate");
            p.println("ldap.logon.id=alice");
            // Properties files treat a backslash as an escape, so Windows separators are turned
            // into forward slashes to keep the path intact.
            p.println("ldap.certificate=" + certFile.getPath().replace('\\', '/'));
            p.println("ldap.certificate.base64=" + base64);
            p.println("ldap.only_search=false");
        }
        PrintStream old = System.out;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Auto-flush is on so that every println of main reaches the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            CertificationSearch.main(new String[] { conf.getPath() });
        } finally {
            // The real System.out is restored in finally, so a failing main does not leave the
            // output redirected for later tests.
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    public void storesCertificateAndFindsUserByIt() throws Exception {
        byte[] cert = certificate();
        String out = run(false, cert);
        // The captured output doubles as the assertion message, which shows what main printed if
        // the line is missing.
        assertTrue(out, out.contains("SUCCESS: user found for certificate uid=alice"));
        Entry e = ds.getEntry("uid=alice,dc=example,dc=com");
        assertArrayEquals(cert, e.getAttribute("userCertificate").getValueByteArray());

        // base64 form: the stored value is replaced by the one-line Base64 text
        out = run(true, cert);
        assertTrue(out, out.contains("SUCCESS: user found for certificate uid=alice"));
        // The basic encoder adds no line breaks, which matches the one-line Base64 form expected
        // to replace the raw bytes.
        assertEquals(java.util.Base64.getEncoder().encodeToString(cert),
                ds.getEntry("uid=alice,dc=example,dc=com").getAttributeValue("userCertificate"));
    }
}
