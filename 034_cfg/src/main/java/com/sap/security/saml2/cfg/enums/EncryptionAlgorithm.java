/*
 * Defines four encryption algorithm constants. Each pairs a block-cipher URI (its name) with a
 * display text that getText returns. A static map keyed by URI serves both getEncryptionAlgorithm
 * and getAllEncryptionAlgorithms. readResolve swaps deserialized copies for the matching constant,
 * so identity comparison with the constants stays valid.
 */
package com.sap.security.saml2.cfg.enums;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EncryptionAlgorithm implements Serializable {

    private static final long serialVersionUID = 9148966435998181950L;

    protected final String name;
    protected final String text;

    public static final EncryptionAlgorithm AES_128 =   new EncryptionAlgorithm("http://www.w3.org/2001/04/xmlenc#aes128-cbc"  , "AES-128"); 
    public static final EncryptionAlgorithm AES_192 =   new EncryptionAlgorithm("http://www.w3.org/2001/04/xmlenc#aes192-cbc"  , "AES-192"); 
    public static final EncryptionAlgorithm AES_256 =   new EncryptionAlgorithm("http://www.w3.org/2001/04/xmlenc#aes256-cbc"  , "AES-256"); 
    public static final EncryptionAlgorithm TRIPLEDES = new EncryptionAlgorithm("http://www.w3.org/2001/04/xmlenc#tripledes-cbc", "TRIPLE DES");
    
    /**
     * The static block below reads the constants, so it must stay after their declarations,
     * because static initializers run in textual order.
     */
    private static final Map<String , EncryptionAlgorithm> nameEncryptionMap = new HashMap<String, EncryptionAlgorithm>(5);
    static {
        nameEncryptionMap.put(AES_128.getName()  , AES_128);
        nameEncryptionMap.put(AES_192.getName()  , AES_192);
        nameEncryptionMap.put(AES_256.getName()  , AES_256);
        nameEncryptionMap.put(TRIPLEDES.getName(), TRIPLEDES);
    }

    /**
     * Builds a new four-element set on each call, so changing it leaves the lookup map untouched.
     */
    public static Set<EncryptionAlgorithm> getAllEncryptionAlgorithms() {
        return new HashSet<EncryptionAlgorithm>(nameEncryptionMap.values());
    }
    
    private EncryptionAlgorithm(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
    
    /**
     * The match on the URI is exact and case-sensitive, so a display text such as "AES-128" passed
     * here yields null.
     */
    public static EncryptionAlgorithm getEncryptionAlgorithm(String uri) {
        EncryptionAlgorithm encryptionAlgorithm = nameEncryptionMap.get(uri);
        return encryptionAlgorithm;
    }

    private Object readResolve() {
        EncryptionAlgorithm resolved = getEncryptionAlgorithm(name);
        return resolved != null ? resolved : this;
    }

    @Override
    public String toString() {
        return getName();
    }    
}
