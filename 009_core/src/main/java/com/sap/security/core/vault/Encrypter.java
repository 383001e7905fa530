/*
 * Declares the raw byte-array cipher that secure storage uses to encrypt entries before storing
 * them and to decrypt them after reading.
 */
package com.sap.security.core.vault;

import java.security.GeneralSecurityException;

abstract class Encrypter {

    public abstract byte[] encryptRaw(byte[] in)    throws GeneralSecurityException;
    public abstract byte[] decryptRaw(byte[] in)    throws GeneralSecurityException;
}
