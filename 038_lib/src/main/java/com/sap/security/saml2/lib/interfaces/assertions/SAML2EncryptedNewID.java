/*
 * Holds the encrypted new identifier of a ManageNameIDRequest; decrypt gives back a SAML2NewID.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.jaxb.assertion.EncryptedElementType;
import java.security.Key;

/**
 * Defines the SAML 2.0 NewEncryptedID element of a ManageNameIDRequest.
 */
public interface SAML2EncryptedNewID extends SAML2EncryptedToken {

    /**
     * Declares no exceptions, which narrows the throws clause of SAML2EncryptedToken, so callers
     * using this type need not catch SAML2Exception here.
     */
    public EncryptedElementType convertToSAMLGenerator();

    public SAML2NewID decrypt(Key recipientPrivateKey) throws SAML2Exception;

    public String toString();

}
