/*
 * Holds an encrypted NameID, as used by logout and ManageNameID requests; decrypt gives back the
 * plain SAML2NameID.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.jaxb.assertion.EncryptedElementType;
import java.security.Key;

/**
 * Defines the SAML 2.0 EncryptedID element holding a NameID.
 */
public interface SAML2EncryptedNameID extends SAML2EncryptedToken {

    public EncryptedElementType convertToSAMLGenerator() throws SAML2Exception;

    /**
     * Needs the private key that matches the public key the NameID was encrypted with.
     */
    public SAML2NameID decrypt(Key recipientPrivateKey) throws SAML2Exception;

    public String toString();

}
