package com.sap.security.core.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * J17: a text encrypted under a passphrase is decrypted by another encryptor made from the same
 * passphrase (the key follows from the passphrase), not by one of another passphrase.
 */
public class StringEncryptorTest {

    @Test
    public void passphraseRoundTrip() throws Exception {
        byte[] passphrase = "correct horse battery".getBytes(StandardCharsets.UTF_8);
        // A second encryptor made from the same passphrase decrypts, so the key depends only on
        // the passphrase and not on the instance.
        String encrypted = new StringEncryptor(passphrase).encrypt("secret text");
        assertNotEquals("secret text", encrypted);
        assertEquals("secret text", new StringEncryptor(passphrase).decrypt(encrypted));
        // byte[] equals compares identity, so the encoded keys are compared through
        // Arrays.toString.
        assertNotEquals(java.util.Arrays.toString(new StringEncryptor(passphrase).getKey().getEncoded()),
            java.util.Arrays.toString(new StringEncryptor("other phrase".getBytes(StandardCharsets.UTF_8)).getKey().getEncoded()));
    }
}
