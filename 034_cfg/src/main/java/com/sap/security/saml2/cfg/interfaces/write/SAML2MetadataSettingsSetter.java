/*
 * Gathers the organization, contact person, digest algorithm and public-access settings that a
 * local provider receives through SAML2ModifiableLocalProvider.setMetadataSettings.
 */
package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.SAML2MetadataContactPersonType;

/**
 * class for writing SAML2 Metadata Settings data into the configuration<br>
 */
public interface SAML2MetadataSettingsSetter
{
    void setPublicAccessEnabled(boolean isPublicAccessEnabled);

    void setOrgLanguage(String orgLanguage);

    void setOrgName(String orgName);

    void setOrgDisplayName(String orgDisplayName);

    void setOrgURL(String orgURL);

    void setContactType(SAML2MetadataContactPersonType contactType);

    void setContactCompany(String contactCompany);

    void setContactGivenName(String contactGivenName);

    void setContactSurname(String contactSN);

    /**
     * The value is a single String rather than a collection, despite the plural parameter name;
     * setContactPhone below takes the same shape.
     */
    void setContactEmail(String contactEmailAddresses);

    void setContactPhone(String contactPhoneNumbers);

    void setDigestAlgorithm(DigestAlgorithm digestAlgorithm);
}
