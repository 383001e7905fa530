/*
 * Checks that signing profiles are read from a serialized PKCS12 key store. The test first builds
 * a store in memory that holds one certificate-only entry and one private-key entry, then stores
 * it to bytes. Each read of those bytes gets its own stream, either through the constructor with
 * an optional alias or through getAllProfiles. It then checks the failures for a wrong key pass
 * phrase, an alias without a key and a wrong store password, and finally the basic profile with no
 * chain.
 */
package com.sap.security.core.server.ssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.api.ssf.ISsfProfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * Job J41: SSF key profiles read from a key store (SsfProfileKeyStore).
 */
public class SsfProfileKeyStoreTest {

  /**
   * Subject and issuer are the same name, the serial is 1, and the certificate is valid from now
   * until now + 86400000 ms (24 h). It is signed with the pair's own private key.
   */
  private static X509Certificate selfSigned(KeyPair keys, String cn) throws Exception {
    X500Principal name = new X500Principal("CN=" + cn);
    Date now = new Date();
    return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
        new Date(now.getTime() + 86400000L), name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
  }

  @Test
  public void profilesFromKeyStore() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    X509Certificate cert = selfSigned(keys, "signer");
    KeyStore ks = KeyStore.getInstance("PKCS12");
    // Loading with nulls initializes an empty store; setting entries on a store that was never
    // loaded throws KeyStoreException.
    ks.load(null, null);
    ks.setCertificateEntry("trusted", selfSigned(generator.generateKeyPair(), "partner"));
    ks.setKeyEntry("signer", keys.getPrivate(), "kpwd".toCharArray(), new X509Certificate[] {cert});
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // "kspwd" protects the store as a whole, while the key entry has its own pass phrase "kpwd",
    // so every read below passes both.
    ks.store(out, "kspwd".toCharArray());
    byte[] p12 = out.toByteArray();

    // no alias: the first private key entry is taken, the certificate entry is skipped
    ISsfProfile profile = new SsfProfileKeyStore(new ByteArrayInputStream(p12), "PKCS12", "kspwd", null, "kpwd");
    assertEquals(keys.getPrivate(), profile.getPrivateKey());
    assertEquals(cert, profile.getCertificate());
    assertEquals(1, profile.getCertificateChain().length);

    ISsfProfile[] all = SsfProfileKeyStore.getAllProfiles(new ByteArrayInputStream(p12), "PKCS12", "kspwd", "kpwd");
    // The certificate entry "trusted" has no key, so the one profile comes from "signer".
    assertEquals(1, all.length);
    assertEquals(cert, all[0].getCertificate());

    // a wrong pass phrase and an alias without key end the same way
    for (String[] aliasAndPwd : new String[][] {{"signer", "wrong"}, {"trusted", "kpwd"}}) {
      try {
        new SsfProfileKeyStore(new ByteArrayInputStream(p12), "PKCS12", "kspwd", aliasAndPwd[0], aliasAndPwd[1]);
        fail(aliasAndPwd[0]);
      } catch (KeyStoreException e) {
        // Both cases report the same message, with only the alias filled in.
        assertEquals("No key found with alias " + aliasAndPwd[0], e.getMessage());
      }
    }
    try {
      new SsfProfileKeyStore(new ByteArrayInputStream(p12), "PKCS12", "badstorepwd", null, "kpwd");
      fail();
    } catch (KeyStoreException e) {
      // Here the store cannot be opened at all, so no alias is looked up.
      assertTrue(e.getMessage().startsWith("Cannot load key store"));
    }

    // an empty chain gives no certificate rather than an exception
    SsfProfileBasicImpl basic = new SsfProfileBasicImpl(keys.getPrivate(), null);
    assertNull(basic.getCertificate());
    // assertSame requires the very key object passed in.
    assertSame(keys.getPrivate(), basic.getPrivateKey());
  }
}
