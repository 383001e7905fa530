package com.sap.security.api.saml.toolkit.assertion;

/**
 * Represents Condition as defined in SAML Core specification 2.3.2.1.
 */
public interface Condition
{
    /**
     * Empty, used to separate subclasses from other main
     * elements in type hierarchy.
     */
}
