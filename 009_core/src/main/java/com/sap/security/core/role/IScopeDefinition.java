package com.sap.security.core.role;

/**
 * Definition of a scope: which action groups it covers.
 */
public interface IScopeDefinition {

    public String getName();

    /**
     * Whether this scope covers the given group.
     */
    public boolean impliesGroup(IGroupDefinition group);
}
