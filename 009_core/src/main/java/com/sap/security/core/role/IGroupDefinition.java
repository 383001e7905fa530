package com.sap.security.core.role;

/**
 * Definition of a group of actions of a service.
 */
public interface IGroupDefinition {

    /**
     * Name of this group of actions.
     */
    public String getName();
}
