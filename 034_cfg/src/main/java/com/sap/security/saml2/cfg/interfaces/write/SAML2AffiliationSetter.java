package com.sap.security.saml2.cfg.interfaces.write;

import java.util.Set;

/**
 * class for writing SAML2 Affiliation data into the configuration<br>
 */
public interface SAML2AffiliationSetter
{
    void setName(String name);

    void setOwner(String owner);

    /**
     * Members are a set, so a duplicate member is kept only once.
     */
    void setMembers(Set<String> members);

    void setUserAttributeName(String userAttributeName);

    void setUserAttributeNamespace(String userAttributeNamespace);
}
