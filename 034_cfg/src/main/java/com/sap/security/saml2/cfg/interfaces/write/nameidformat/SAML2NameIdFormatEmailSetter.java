package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import com.sap.security.saml2.cfg.enums.NameIdFormatEmailOption;

import java.util.Set;

/**
 * Email name ID format setter shared by the trusted SP and trusted IdP variants. The domain flag
 * and the accepted domain set together decide which issuing domains are accepted.
 */
public interface SAML2NameIdFormatEmailSetter extends SAML2NameIdFormatSetter {

    /**
     * Sets the type of the Email NameID format.
     *
     * @param type the type of the Email NameID format
     */
    void setType(NameIdFormatEmailOption type);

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
     * Denotes whether a NameID of the given type shall be accepted irrespective of the domain it is issued by.
     *
     * @param allDomainsAccepted denotes whether a NameID of the given type shall be accepted irrespective of the domain it is issued by
     */
    void setAllDomainsAccepted(Boolean allDomainsAccepted);

    /**
     * Sets a new list of this name ID type's qualified accepted names.
     *
     * @param acceptedDomains Sets a new list of this name ID type's qualified accepted names
     */
    void setAcceptedDomains(Set<String> acceptedDomains);
}
