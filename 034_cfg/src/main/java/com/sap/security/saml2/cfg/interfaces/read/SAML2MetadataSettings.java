package com.sap.security.saml2.cfg.interfaces.read;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.SAML2MetadataContactPersonType;

/**
 * SAML2 metadata settings.
 * <p/>
 * <p/>
 * Defined in SSOAPI.
 */
public interface SAML2MetadataSettings {
    /**
     * Return public accessibility of metadata settings.
     *
     * @return public accessibility of metadata settings
     */
    boolean isPublicAccessEnabled();

    /**
     * Return organization language.
     *
     * @return organization language
     */
    String getOrganizationLanguage();

    /**
     * Return organization name.
     *
     * @return organization name
     */
    String getOrganizationName();

    /**
     * Return organization display name.
     *
     * @return organization display name
     */
    String getOrganizationDisplayName();

    /**
     * Return organization URL.
     *
     * @return organization URL
     */
    String getOrganizationURL();

    /**
     * Return contact type.
     * 
     * @return contact person type
     */
    SAML2MetadataContactPersonType getContactType();

    /**
     * Return contact company.
     *
     * @return contact company
     */
    String getContactCompany();

    /**
     * Return contact given name.
     *
     * @return contact given name
     */
    String getContactGivenName();

    /**
     * Return contact surname.
     *
     * @return contact surname
     */
    String getContactSurname();

    /**
     * Return contact email.
     *
     * @return contact email
     */
    String getContactEmail();

    /**
     * Return contact phone.
     *
     * @return contact phone
     */
    String getContactPhone();

    /**
     * Return digest algorithm. It is used to determine the digest algorithm
     * for signing the metadata.
     *
     * @return digest algorithm
     */
    DigestAlgorithm getDigestAlgorithm();
}
