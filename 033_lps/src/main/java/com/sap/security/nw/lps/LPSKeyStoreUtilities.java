package com.sap.security.nw.lps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.bind.DatatypeConverter;

/**
 * Wraps a keystore password that is stored only in protected form, so the plain password exists
 * only briefly in memory.
 */
public class LPSKeyStoreUtilities {

    private LocalProtectedStorage lps;
    /**
     * May stay null when the single-argument constructor is used; null is then passed on as the
     * restriction.
     */
    String restriction;

    public LPSKeyStoreUtilities(LocalProtectedStorage lps) {
        this.lps = lps;
    }

    public LPSKeyStoreUtilities(LocalProtectedStorage lps, String restriction) {
        this.lps = lps;
        this.restriction = restriction;
    }
    

    /**
     * Load a keystore after decrypting the password that is used for
     * keystore integrity.
     *
     *
     * @param ks an arbitrary keystore instance
     * @param ksInputStream an input stream
     * @param protectedMasterKey the encrypted password
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public void loadKeyStore(KeyStore ks, InputStream ksInputStream,
            byte[] protectedMasterKey) throws NoSuchAlgorithmException,
            CertificateException, IOException {
        char[] charPassword = unprotectMasterKey(protectedMasterKey);
        ks.load(ksInputStream, charPassword);
    }

    /**
     * Store a keystore with a password that is first decrypted.
     * 
     * @param ks an arbitrary keystore instance
     * @param ksOutputStream an output stream
     * @param protectedMasterKey the encrypted password
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     */
    public void storeKeyStore(KeyStore ks, OutputStream ksOutputStream,
            byte[] protectedMasterKey) throws NoSuchAlgorithmException,
            CertificateException, IOException, KeyStoreException {
        char[] charPassword = unprotectMasterKey(protectedMasterKey);
        ks.store(ksOutputStream, charPassword);
    }

    /**
     * Store a keystore with a newly created password that is encrypted.
     * @param ks an arbitrary keystore instance
     * @param ksOutputStream an output stream
     * @return the encrypted password for this keystore
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     */
    public LPSProtectResult storeKeystoreWithNewMasterKey(KeyStore ks,
            OutputStream ksOutputStream) throws NoSuchAlgorithmException,
            CertificateException, IOException, KeyStoreException {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        // 256 bits gives a 32-byte password, well under the raw data limit of 65536 bytes.
        keyGen.init(256);
        SecretKey key = keyGen.generateKey();
        byte[] password = key.getEncoded();
        // The restriction given here must match the one the protected key is later unprotected
        // with.
        LPSProtectResult result = lps.protectData(password, restriction);
        // Round-trips through unprotect, so the keystore is written with exactly the password that
        // loadKeyStore will derive later.
        storeKeyStore(ks, ksOutputStream, result.protdata);
        return result;
    }

    /**
     * Get the decrypted password (used for securing the keystore) as a string
     * to back it up for user.
     * 
     * @param protectedMasterKey
     * @return the decrypted master key as a String
     */
    public String getMasterKeyForBackup(byte[] protectedMasterKey) {
        LPSUnprotectResult unprotectedData = lps.unprotectData(protectedMasterKey);
        // Uppercase hex, two characters per byte.
        String masterkeyAsString = DatatypeConverter.printHexBinary(unprotectedData.unprotdata);
        StringBuffer sb = new StringBuffer();
        // Groups the hex into byte pairs split by colons, e.g. bytes 0x0A 0xFF give "0A:FF"; an
        // empty key gives "".
        for (int i = 0; i < masterkeyAsString.length() -1; i = i+2) {
            sb.append(masterkeyAsString.charAt(i));
            sb.append(masterkeyAsString.charAt(i+1));
            if (i+2 < masterkeyAsString.length()) {
                sb.append(":");
            }
        }
        return sb.toString();
    }

    public String getMasterKeyForBackup(LPSProtectResult protectedMasterKey) {
        return getMasterKeyForBackup(protectedMasterKey.protdata);
    }

    
    /**
     * Get a protected master key from a given user-input
     *
     * The user-input is a string representation of the master key as
     * returned by getMasterKeyForBackup
     * @param masterKeyString
     * @return the protected password that can be used for loading and storing
     *                 the keystore
     */
    public LPSProtectResult getProtectedMasterKeyFromBackup(String masterKeyString) {
        // Strips the separators that getMasterKeyForBackup adds, plus spaces and tabs, so pasted
        // user input parses; parseHexBinary rejects an odd length or non-hex characters.
        masterKeyString = masterKeyString.replaceAll(":", "");
        masterKeyString = masterKeyString.replaceAll(" ", "");
        masterKeyString = masterKeyString.replaceAll("\t", "");
        byte[] masterKey = DatatypeConverter.parseHexBinary(masterKeyString);
        return lps.protectData(masterKey, restriction);
    }

    private char[] unprotectMasterKey(byte[] protectedMasterKey) {
        LPSUnprotectResult unprotectedData = lps.unprotectData(protectedMasterKey);
        char[] charPassword = new char[unprotectedData.unprotdata.length];
        for (int i = 0; i < unprotectedData.unprotdata.length; i++) {
            // Each byte is sign-extended before the cast, so 0x80..0xFF become chars
            // 0xFF80..0xFFFF. The mapping must stay identical between store and load, or existing
            // keystores will no longer open.
            charPassword[i] = (char) unprotectedData.unprotdata[i];
        }
        return charPassword;
    }

}
