package com.sap.security.saml2.cfg.enums;

/*
* NameIdFormat common options
*/
public enum NameIdFormatEmailOption {
    /**
     * USER_ATTRIBUTE is the only constant, so values() has length one.
     */
    USER_ATTRIBUTE
}
