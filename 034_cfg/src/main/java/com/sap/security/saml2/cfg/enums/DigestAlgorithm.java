/*
 * Defines a closed set of digest algorithm constants. Each constant pairs a URI (its name) with a
 * short display text. A static map keyed by URI backs both the lookup and the set of all
 * constants. readResolve uses the same lookup, so deserialized copies collapse back to the shared
 * constants and comparison with == against them keeps working.
 */
package com.sap.security.saml2.cfg.enums;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DigestAlgorithm implements Serializable {

    private static final long serialVersionUID = 1134303157500622981L;

    protected final String name;
    protected final String text;

    public static final DigestAlgorithm SHA1 =   new DigestAlgorithm("http://www.w3.org/2000/09/xmldsig#sha1"  , "SHA1"); 
    public static final DigestAlgorithm SHA256 = new DigestAlgorithm("http://www.w3.org/2001/04/xmlenc#sha256", "SHA256");
    public static final DigestAlgorithm SHA512 = new DigestAlgorithm("http://www.w3.org/2001/04/xmlenc#sha512", "SHA512");
    
    /**
     * Keyed by the URI name, not by the text, so getDigestAlgorithm("SHA256") returns null.
     */
    private static final Map<String , DigestAlgorithm> nameDigestMap = new HashMap<String, DigestAlgorithm>(5);
    static {
        nameDigestMap.put(SHA1.getName()  , SHA1);
        nameDigestMap.put(SHA256.getName(), SHA256);
        nameDigestMap.put(SHA512.getName(), SHA512);
    }

    public static Set<DigestAlgorithm> getAllDigestAlgorithms() {
        return new HashSet<DigestAlgorithm>(nameDigestMap.values());
    }
    
    private DigestAlgorithm(String name, String text) {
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
     * Returns null for any URI that is not one of the three constants, including null.
     */
    public static DigestAlgorithm getDigestAlgorithm(String uri) {
        DigestAlgorithm digestAlgorithm = nameDigestMap.get(uri);
        return digestAlgorithm;
    }
    
    /**
     * If the serialized name matches a constant, that constant replaces the freshly deserialized
     * copy; otherwise the copy itself is returned.
     */
    private Object readResolve() {
        DigestAlgorithm resolved = getDigestAlgorithm(name);
        return resolved != null ? resolved : this;
    }

    @Override
    public String toString() {
        return getName();
    }
}
