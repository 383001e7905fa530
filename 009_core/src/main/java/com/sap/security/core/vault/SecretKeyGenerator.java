package com.sap.security.core.vault;

import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class SecretKeyGenerator {

    private static final Location _location = Location.getLocation(SecretKeyGenerator.class);
    private static final String defaultKeyAlgorithm = "DESede";
    private static SecureRandom _random = null;

    public static SecureRandom getRandom() {
        return getRandom(null);
    }

    public static SecureRandom getRandom(String randomAlgorithm) {
        String method = "getRandom(String)";

        // An explicit algorithm always wins; the ume.secure_random_algorithm property is read only
        // when none is given and UMFactory is initialized.
        if (
            (randomAlgorithm == null || randomAlgorithm.equals(""))
                && UMFactory.isInitialized()
        ) {
            randomAlgorithm = UMFactory.getProperties().get("ume.secure_random_algorithm");
        }

        SecureRandom random;

        // An empty name counts the same as null and falls back to the platform's default
        // SecureRandom.
        if (randomAlgorithm != null && !randomAlgorithm.equals("")) {
            try {
                random = SecureRandom.getInstance(randomAlgorithm);
            } catch (NoSuchAlgorithmException e) {
                _location.traceThrowableT(
                    Severity.ERROR,
                    method,
                    "Secure pseudo random number generator \"{0}\" is not available. Every code trying to use this class to generate random numbers will fail.",
                    new Object[] {
                        randomAlgorithm
                    },
                    e);
                // An unavailable algorithm fails at runtime instead of quietly falling back to the
                // default generator.
                throw new UMRuntimeException("Secure random number generator not available: " + randomAlgorithm);
            }
        } else {
            random = new SecureRandom();
        }

        return random;
    }

    private static void init(String randomAlgorithm) {
        // The first caller fixes the shared generator; once _random is set, any later
        // randomAlgorithm argument is ignored.
        if (_random != null) {
            return;
        }

        _random = getRandom(randomAlgorithm);

    }

    private static String asHexString(byte data[]) {

        int len = data.length;
        StringBuffer dest = new StringBuffer(2 * len);
        int n;
        for (int i = 0; i < len; i++) {
            // Java bytes are signed, so adding 256 maps them to 0..255; for example -1 becomes 255
            // and prints as "ff".
            if (data[i] < 0) {
                n = 256 + data[i];
            } else {
                n = data[i];
            }

            // Pads single hex digits to two characters; for example 10 becomes "0a", so each byte
            // always yields exactly two characters.
            if (n < 16) {
                dest.append("0");
            }

            dest.append(Integer.toHexString(n));
        }

        return dest.toString();
    }

    /**
     * Generates a random secret key using the default key algorithm.
     *
     * @return A randomly generated key.
     * @exception NoSuchAlgorithmException if the requested secret key
     *            algorithm is invalid.
     */
    public static SecretKey createRandom() throws NoSuchAlgorithmException {
        return createRandom(defaultKeyAlgorithm);
    }

    /**
     * Generates a random secret key using the specified key algorithm.
     *
     * @return A randomly generated key.
     * @exception NoSuchAlgorithmException if the requested secret key
     *            algorithm is invalid.
     */
    public static SecretKey createRandom(String algorithm) throws NoSuchAlgorithmException {
        init(null);
        KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
        // Keys come from the shared generator, so every key created here draws from the same
        // random stream.
        keyGen.init(_random);

        return keyGen.generateKey();
    }

    public static SecretKey createRandom(String randomAlgo, String algorithm) throws NoSuchAlgorithmException {
        // randomAlgo only takes effect if no earlier call has already created the shared
        // generator.
        init(randomAlgo);
        KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
        keyGen.init(_random);

        return keyGen.generateKey();
    }

    /**
     * Generates a secret key using the default key algorithm out of the given
     * data: the same data gives the same key.
     *
     * @param secretData Data to use for the generation of the key.
     * @return A key generated out of the data.
     * @exception NoSuchAlgorithmException if the requested secret key
     *			algorithm is invalid.
     */
    public static SecretKey create(byte[] secretData) throws NoSuchAlgorithmException {
        return create(defaultKeyAlgorithm, secretData);
    }

    public static SecretKey create(String algorithm, byte[] secretData) throws NoSuchAlgorithmException {
        // a fresh generator seeded with the data alone, so the same data gives the same key
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(secretData);

        KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
        keyGen.init(random);

        return keyGen.generateKey();
    }

    public static String getDefaultAlgorithm() {
        return defaultKeyAlgorithm;
    }

    /**
     * Test code.
     */
    public static void main(String[] args) {
        try {
            // without secret data
            SecretKey randomKey = createRandom();
            System.out.println("Algorithm = " + randomKey.getAlgorithm());
            System.out.println(
                "Generated random key = >" + asHexString(randomKey.getEncoded()) + "<");

            byte[] secretData = {
                0, 0, 0, 0, 0, 0, 0, 0
            };

            SecretKey calculableKey = create("DES", secretData);
            System.out.println("Algorithm = " + calculableKey.getAlgorithm());
            System.out.println(
                "Generated random key = >" + asHexString(calculableKey.getEncoded()) + "<");

        } catch (Exception exc) {
            System.err.println("Exception caught = " + exc.getMessage());
        }
    }
}
