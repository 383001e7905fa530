package com.sap.security.saml2.cfg.enums;

import com.sap.security.saml2.cfg.util.CfgUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provides predefined instances of different comparison methods for comparing
 * AuthnContexts with requested AuthnContexts.
 */
public class ComparisonMethod implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The name of this comparison method.
     */
    private final String name;

    /**
     * The alias of this comparison method.
     */
    private final String alias;

    /**
     * Predefined instance of 'exact' comparison method
     */
    public static final ComparisonMethod EXACT = new ComparisonMethod("exact", "Exact");

    /**
     * Predefined instance of 'minimum' comparison method
     */
    public static final ComparisonMethod MINIMUM = new ComparisonMethod("minimum", "Minimum");

    /**
     * Predefined instance of 'maximum' comparison method
     */
    public static final ComparisonMethod MAXIMUM = new ComparisonMethod("maximum", "Maximum");

    /**
     * Predefined instance of 'better' comparison method
     */
    public static final ComparisonMethod BETTER = new ComparisonMethod("better", "Better");

    /**
     * Both maps are filled once in the static block and only read afterwards, so concurrent
     * lookups need no locking.
     */
    private static final Map<String , ComparisonMethod> comparisonMethodsByName = new HashMap<String , ComparisonMethod>(4);
    private static final Map<String , ComparisonMethod> comparisonMethodsByAlias = new HashMap<String , ComparisonMethod>(4);
    static {
        // This block must stay below the constant declarations. Static initializers run in source
        // order, so above them EXACT and the rest would still be null and getName would throw.
        comparisonMethodsByName.put(EXACT.getName(), EXACT);
        comparisonMethodsByName.put(MINIMUM.getName(), MINIMUM);
        comparisonMethodsByName.put(MAXIMUM.getName(), MAXIMUM);
        comparisonMethodsByName.put(BETTER.getName(), BETTER);

        comparisonMethodsByAlias.put(EXACT.getAlias(), EXACT);
        comparisonMethodsByAlias.put(MINIMUM.getAlias(), MINIMUM);
        comparisonMethodsByAlias.put(MAXIMUM.getAlias(), MAXIMUM);
        comparisonMethodsByAlias.put(BETTER.getAlias(), BETTER);
    }

    /**
     * Gets a {@link Set} containing all predefined {@link ComparisonMethod} instances
     * 
     * @return a {@link Set} containing all predefined {@link ComparisonMethod} instances
     */
    public static Set<ComparisonMethod> getAllComparisonMethods() {
        // Returns a fresh copy on each call, so callers can change it without affecting the lookup
        // maps.
        return new HashSet<ComparisonMethod>(comparisonMethodsByName.values());
    }

    /**
     * Private, so the four constants above are the only instances this class constructs.
     */
    private ComparisonMethod(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    /**
     * Gets the name of this comparison method instance.
     * 
     * @return the name of this comparison method instance
     */
    public String getName() {
        return name;
    }
    
    /**
     * Gets the alias of this comparison method instance.
     * 
     * @return the alias of this comparison method instance
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Gets the predefined instance of a comparison method by means of a specified name.
     * 
     * @param name the name of a comparison method
     * @return the predefined instance of the comparison method corresponding to the specified name or null 
     *          if no predefined instance is associated to the specified name
     */
    public static ComparisonMethod getComparisonMethod(String name) {
        // Input that CfgUtils.isEmpty rejects yields null without a map lookup.
        if (CfgUtils.isEmpty(name)) {
            return null; 
        }
        
        // Keys are case-sensitive: "exact" matches here, but "Exact" is found only through
        // getComparisonMethodByAlias.
        return comparisonMethodsByName.get(name);
    }
    
    /**
     * Gets the predefined instance of a comparison method by means of a specified alias.
     * 
     * @param alias the alias of a comparison method
     * @return the predefined instance of the comparison method corresponding to the specified alias or null 
     *          if no predefined instance is associated to the specified alias
     */
    public static ComparisonMethod getComparisonMethodByAlias(String alias) {
        // Input that CfgUtils.isEmpty rejects yields null, just as in getComparisonMethod.
        if (CfgUtils.isEmpty(alias)) {
            return null; 
        }
        
        return comparisonMethodsByAlias.get(alias);
    }

    private Object readResolve() {
        ComparisonMethod resolved = getComparisonMethod(name);
        return resolved != null ? resolved : this;
    }

    @Override
    public String toString() {
        // Returns the lower-case name, for example "minimum", not the alias "Minimum".
        return getName();
    }
}
