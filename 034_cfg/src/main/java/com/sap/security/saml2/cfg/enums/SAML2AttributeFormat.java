package com.sap.security.saml2.cfg.enums;

import com.sap.security.saml2.cfg.util.CfgUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provides predefined instances of different SAML 2.0 attribute formats that may be used for
 * configuring default formats of attributes which do not specify their individual format.
 */
public class SAML2AttributeFormat implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * The name of this attribute format.
     */
    private final String name;
    
    /**
     * The alias of this attribute format.
     */
    private final String alias;
    
    /**
     * Predefined instance of <em>Basic</em> SAML 2.0 attribute format.
     */
    public static final SAML2AttributeFormat BASIC = new SAML2AttributeFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:basic", "Basic");

    /**
     * Predefined instance of <em>URI Reference</em> SAML 2.0 attribute format.
     */
    public static final SAML2AttributeFormat URI = new SAML2AttributeFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri", "URI");
    
    /**
     * Predefined instance of <em>Unspecified</em> SAML 2.0 attribute format.
     */
    public static final SAML2AttributeFormat UNSPECIFIED = new SAML2AttributeFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:unspecified", "Unspecified");

    /**
     * Both maps are filled once in the static block and only read afterwards, so concurrent
     * lookups need no locking.
     */
    private static final Map<String , SAML2AttributeFormat> attributeFormatsByName = new HashMap<String , SAML2AttributeFormat>(3);
    private static final Map<String , SAML2AttributeFormat> attributeFormatsByAlias = new HashMap<String , SAML2AttributeFormat>(3);
    static {
        // The three constants must be declared above this block, or these puts would call getName
        // on null during class initialization.
        attributeFormatsByName.put(BASIC.getName(), BASIC);
        attributeFormatsByName.put(URI.getName(), URI);
        attributeFormatsByName.put(UNSPECIFIED.getName(), UNSPECIFIED);

        attributeFormatsByAlias.put(BASIC.getAlias(), BASIC);
        attributeFormatsByAlias.put(URI.getAlias(), URI);
        attributeFormatsByAlias.put(UNSPECIFIED.getAlias(), UNSPECIFIED);
    }

    /**
     * Gets a {@link Set} containing all predefined {@link SAML2AttributeFormat} instances
     * 
     * @return a {@link Set} containing all predefined {@link SAML2AttributeFormat} instances
     */
    public static Set<SAML2AttributeFormat> getAllAttributeFormats() {
        // Returns a new set on every call; adding to or removing from it leaves the lookup maps
        // unchanged.
        return new HashSet<SAML2AttributeFormat>(attributeFormatsByName.values());
    }

    /**
     * Private, so BASIC, URI and UNSPECIFIED are the only instances this class constructs.
     */
    private SAML2AttributeFormat(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    /**
     * Gets the name of this attribute format instance.
     * 
     * @return the name of this attribute format instance
     */
    public String getName() {
        return name;
    }
    
    /**
     * Gets the alias of this attribute format instance.
     * 
     * @return the alias of this attribute format instance
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Gets the predefined instance of an attribute format by means of a specified name.
     * 
     * @param name the name of an attribute format
     * @return the predefined instance of the attribute format corresponding to the specified name or null 
     *          if no predefined instance is associated to the specified name
     */
    public static SAML2AttributeFormat getAttributeFormat(String name) {
        // Input that CfgUtils.isEmpty rejects returns null before the map is consulted.
        if (CfgUtils.isEmpty(name)) {
            return null; 
        }
        
        // This needs the full URN, for example "urn:oasis:names:tc:SAML:2.0:attrname-format:uri";
        // the short "URI" matches only by alias.
        return attributeFormatsByName.get(name);
    }
    
    /**
     * Gets the predefined instance of an attribute format by means of a specified alias.
     * 
     * @param alias the alias of an attribute format
     * @return the predefined instance of the attribute format corresponding to the specified alias or null 
     *          if no predefined instance is associated to the specified alias
     */
    public static SAML2AttributeFormat getAttributeFormatByAlias(String alias) {
        // Input that CfgUtils.isEmpty rejects returns null, the same as in getAttributeFormat.
        if (CfgUtils.isEmpty(alias)) {
            return null; 
        }
        
        // The match is case-sensitive, so "basic" returns null while "Basic" returns BASIC.
        return attributeFormatsByAlias.get(alias);
    }

    private Object readResolve() {
        SAML2AttributeFormat resolved = getAttributeFormat(name);
        return resolved != null ? resolved : this;
    }

    @Override
    public String toString() {
        // Returns the full URN, not the alias, so the printed form differs from the configured
        // alias.
        return getName();
    }
}
