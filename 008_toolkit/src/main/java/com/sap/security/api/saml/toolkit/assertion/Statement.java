package com.sap.security.api.saml.toolkit.assertion;

/**
 * Represents Statement as defined in SAML Core specification 2.4.
 */
public interface Statement
{
    /**
     * Empty, used to separate subclasses from other main
     * elements in type hierarchy.
     */
}
