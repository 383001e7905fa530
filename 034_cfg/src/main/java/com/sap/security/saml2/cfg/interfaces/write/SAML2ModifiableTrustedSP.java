package com.sap.security.saml2.cfg.interfaces.write;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatEmailTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatKerberosTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatPersistentTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatTransientTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatUnspecifiedTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatWindowsSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatWindowsTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatX509TrustedSPSetter;

/**
 * Represents a modifiable trusted SP configuration in the SAML 2.0 IdP of SAP NetWeaver AS Java.
 * <br>Instances of this class only hold a set of configuration data. That is, these instances may be seen as
 * wrappers around a set of configuration data. Changing the state of such instances does not affect the actual
 * configuration of the SAP NetWeaver AS Java SAML 2.0 module.
 * <br>Use of objects of this type has to be combined with a call of the
 * {@link com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiesTrustedSPs#addTrustedServiceProvider(SAML2ModifiableTrustedSP) addTrustedServiceProvider} method
 * or the {@link com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiesTrustedSPs#replaceTrustedServiceProvider(String, SAML2ModifiableTrustedSP)
 * replaceTrustedServiceProvider} method in order to perform any persistent changes in the IdP configuration.
 *
 */
public interface SAML2ModifiableTrustedSP extends SAML2ModifiableTrustedProvider {

    /**
     *
     * Sets whether (some or all) elements of an outgoing assertion should be encrypted
     *
     * @param encryptionOption  new value of the configuration item
     */
    void setAuthnResponseElementsToEncrypt(EncryptionOption encryptionOption);

    /**
     *
     * Sets whether outgoing assertions should be signed
     *
     * @param signatureOption  new value of the configuration item
     */
    void setSignAssertions(SignatureOption signatureOption);

    /**
     *
     * Sets whether outgoing authentication responses should be signed
     *
     * @param signatureOption  new value of the configuration item
     */
    void setSignAuthnResponses(SignatureOption signatureOption);

    /**
     * Sets whether authentication requests have to be signed
     *
     * @param signatureOption  new value of the configuration item
     */
    void setRequireSignedAuthnRequests(SignatureOption signatureOption);

    /**
     * Retrieves a modifiable wrapper for a persistent name ID format configuration object
     *
     * @return a modified wrapper for an persistent name ID format
     */
    SAML2NameIdFormatPersistentTrustedSPSetter getNameIdFormatPersistent();

    /**
     * Retrieves a modifiable wrapper for a transient name ID format configuration object
     *
     * @return a modified wrapper for an transient name ID format
     */
    SAML2NameIdFormatTransientTrustedSPSetter getNameIdFormatTransient();

    /**
     * Sets a new value for the unspecified name ID format configuration item for a trusted SP.
     *
     * @param nameIdFormatUnspecified the new value for the unspecified name ID format configuration item
     */
    void setNameIdFormatUnspecified(SAML2NameIdFormatUnspecifiedSetter nameIdFormatUnspecified);

    /**
     * Sets a new value for the unspecified name ID format configuration item for a trusted SP.
     *
     * @param nameIdFormatUnspecified the new value for the unspecified name ID format configuration item
     */
    void setNameIdFormatUnspecified(SAML2NameIdFormatUnspecifiedTrustedSPSetter nameIdFormatUnspecified);

    /**
     * Sets a new value for the persistent name ID format configuration item for a trusted SP
     *
     * @param nameIdFormatPersistent the new value for the persistent name ID format configuration item
     */
    void setNameIdFormatPersistent(SAML2NameIdFormatPersistentTrustedSPSetter nameIdFormatPersistent);

    /**
     * Sets a new value for the transient name ID format configuration item for a trusted SP
     *
     * @param nameIdFormatTransient the new value for the transient name ID format configuration item
     */
    void setNameIdFormatTransient(SAML2NameIdFormatTransientTrustedSPSetter nameIdFormatTransient);

    /**
     * Sets a new value for the Kerberos name ID format configuration item for a trusted SP
     *
     * @param nameIdFormatKerberos the new value for the Kerberos name ID format configuration item
     */
    void setNameIdFormatKerberos(SAML2NameIdFormatKerberosTrustedSPSetter nameIdFormatKerberos);

    /**
     * Sets a new value for the X.509  name ID format configuration item for a trusted SP
     *
     * @param nameIdFormatX509 the new value for the X.509 name ID format configuration item
     */
    void setNameIdFormatX509(SAML2NameIdFormatX509TrustedSPSetter nameIdFormatX509);

    /**
     * Sets a new value for the Windows  name ID format configuration item for a trusted SP.
     *
     * @param nameIdFormatWindows the new value for the Windows name ID format configuration item
     */
    void setNameIdFormatWindows(SAML2NameIdFormatWindowsSetter nameIdFormatWindows);

    /**
     * Sets a new value for the Windows  name ID format configuration item for a trusted SP.
     *
     * @param nameIdFormatWindows the new value for the Windows name ID format configuration item
     */
    void setNameIdFormatWindows(SAML2NameIdFormatWindowsTrustedSPSetter nameIdFormatWindows);

    /**
     * Sets a new value for the Email  name ID format configuration item for a trusted SP.
     *
     * @param nameIdFormatEmail the new value for the Email name ID format configuration item
     */
    void setNameIdFormatEmail(SAML2NameIdFormatEmailSetter nameIdFormatEmail);

    /**
     * Sets a new value for the Email  name ID format configuration item for a trusted SP.
     *
     * @param nameIdFormatEmail the new value for the Email name ID format configuration item
     */
    void setNameIdFormatEmail(SAML2NameIdFormatEmailTrustedSPSetter nameIdFormatEmail);

    /**
     * Sets a new value for the name of the UME attribute used as source for the SP provided ID for a trusted SP.
     *
     * @param attributeName the name of the UME attribute used as source for the SP provided ID
     */
    void setSPProvidedIDUMEAttributeName(String attributeName);

    /**
     * Sets a new value for the namespace of the UME attribute used as source for the SP provided ID for a trusted SP.
     *
     * @param attributeNamespace the namespace of the UME attribute used as source for the SP provided ID
     */
    void setSPProvidedIDUMEAttributeNamespace(String attributeNamespace);

    /**
     * Converts this modifiable object into an unmodifiable object of the type SAML2TrustedSP.
     * It validates the modified configuration and may throw a SAML2ConfigurationException if the validation has failed.
     *
     * @return SAML2TrustedSP configuration for a trusted SP.
     * @throws com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException in case a validation error occurred
     */
    SAML2TrustedSP writeProvider() throws SAML2ConfigurationException;
}
