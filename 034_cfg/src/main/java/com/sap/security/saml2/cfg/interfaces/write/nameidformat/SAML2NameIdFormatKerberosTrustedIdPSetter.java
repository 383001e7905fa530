package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatKerberosTrustedIdPOption;

import java.util.Set;

/**
 * Kerberos name ID format for a trusted IdP. Realms stand in for the domains used by the Email and
 * Windows formats; the all-realms flag is a Boolean wrapper, and accepted realms form a set, so
 * duplicates collapse.
 */
public interface SAML2NameIdFormatKerberosTrustedIdPSetter extends SAML2NameIdFormatSetter {

    /**
     * Sets the type of the Kerberos NameID format.
     *
     * @param type the type of the Kerberos NameID format
     */
    void setType(NameIdFormatKerberosTrustedIdPOption type);

    /**
     * Sets the UME attribute to be used to get the UME user name from the NameID.
     *
     * @param UMEAttributeName the UME attribute to be used to get the UME user name from the NameID
     */
    void setUMEAttributeName(String UMEAttributeName);

    /**
     * Sets the UME attribute name space to be used to get the UME user name from the NameID.
     *
     * @param UMEAttributeNamespace the UME name space to get the UME user name from the NameID
     */
    void setUMEAttributeNamespace(String UMEAttributeNamespace);

    /**
     * Denotes whether a NameID of the given type shall be accepted irrespective of the realm it is issued by.
     *
     * @param allRealmsAccepted denotes whether a NameID of the given type shall be accepted irrespective of the realm it is issued by
     */
    void setAllRealmsAccepted(Boolean allRealmsAccepted);

    /**
     * Sets a new list of this name ID type's qualified accepted names.
     *
     * @param acceptedRealms Sets a new list of this name ID type's qualified accepted names
     */
    void setAcceptedRealms(Set<String> acceptedRealms);
}
