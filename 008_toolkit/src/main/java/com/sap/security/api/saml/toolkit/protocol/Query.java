package com.sap.security.api.saml.toolkit.protocol;

/**
 * Represents Query as defined in SAML Core specification 2.2.
 */
public interface Query
{
    /**
     * Empty, used to separate subclasses from other main
     * elements in type hierarchy.
     */
}
