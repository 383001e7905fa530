package com.sap.security.saml2.lib.interfaces.assertions;

/**
 * Any XML content (an attribute value, an extension) kept as JAXB element or DOM.
 */
public interface AnyType {

    /**
     * Either a JAXB element or DOM; callers check the type before use.
     */
    public Object getContent();

}
