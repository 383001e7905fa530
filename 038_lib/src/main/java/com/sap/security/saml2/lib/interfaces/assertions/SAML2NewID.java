/*
 * Interface for the NewID of a ManageNameIDRequest. It holds the new identifier, its generator
 * form is a plain String, and it can be encrypted into a SAML2EncryptedNewID.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import java.security.Key;

/**
 * Defines the SAML 2.0 NewID element of a ManageNameIDRequest.
 */
public interface SAML2NewID extends SAML2EncryptableToken {

    public String convertToSAMLGenerator();

    public SAML2EncryptedNewID encrypt(Key recepientPublicKey, String algorithmURI) throws SAML2Exception;

    public String getNewID();

    public String toString();

}
