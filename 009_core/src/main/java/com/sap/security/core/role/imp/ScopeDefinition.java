package com.sap.security.core.role.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.role.IGroupDefinition;
import com.sap.security.core.role.IScopeDefinition;
import com.sap.security.core.util.IUMTrace;

/**
 * Base class for implementations of the IScopeDefinition interface.
 * 
 */
public abstract class ScopeDefinition implements IScopeDefinition {
    /**
     * Version identifier for this class
     */
    public static final String VERSIONSTRING =
        "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/role/imp/ScopeDefinition.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";
        
    /**
     * Unused here; kept so each class has its own trace location.
     */
    private static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
    
    public ScopeDefinition() {
        super();
    }
    
    /**
     * Returns this scope's name. For scopes that are not defined by a service
     * explicitly, the name is equal to the name of the group definition that
     * implies it.
     */
    public abstract String getName();
    
    /**
     * Checks if this scope implies the given group definition. A scope belonging
     * to a particular service implies all the group definitions defined by that
     * service. In addition, a scope may imply group definitions defined by other
     * services.
     */
    public abstract boolean impliesGroup(IGroupDefinition group);

    /**
     * Returns the scope's name as its string representation.
     */
    public String toString() {   	    	
        // toString relies on getName, so subclasses must return a non-null name for logging to
        // work.
        return getName();
    }
	
    // method for debugging only
    public void print() {
        System.out.println("ScopeDefinition: " + getName());
    }
}
