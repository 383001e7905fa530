package com.sap.security.saml2.cfg.interfaces.read;

import java.util.Set;

/**
 * Affiliation.
 * <p/>
 * <p/>
 * Defined in SAML2.
 * 
 */
public interface SAML2Affiliation {
    /**
     * Returns the name.
     * 
     * @return the name
     */
    String getName();

    /**
     * Returns the owner.
     * 
     * @return the owner
     */
    String getOwner();

    /**
     * Returns the members.
     * 
     * @return the members
     */
    Set<String> getMembers();

    /**
     * Returns the user attribute name.
     * 
     * @return the user attribute name
     */
    String getUserAttributeName();

    /**
     * Returns the user attribute namespace.
     * 
     * @return the user attribute namespace
     */
    String getUserAttributeNamespace();
}
