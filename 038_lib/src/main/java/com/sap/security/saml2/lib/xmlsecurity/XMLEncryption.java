package com.sap.security.saml2.lib.xmlsecurity;

import com.sap.security.saml2.lib.common.SAML2Exception;
import java.security.Key;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Encrypts and decrypts SAML 2.0 elements (XML Encryption Syntax and Processing): the element with a generated symmetric key, the key with the recipient's key.
 */
public interface XMLEncryption {

    public Node encrypt(Element element, Key recipientPublicKey, String xmlencAlgorithmURI) throws SAML2Exception;

    /**
     * recepientPrivateKey must be the counterpart of the public key that wrapped the symmetric key
     * in encrypt.
     */
    public Node decrypt(Element encryptedElement, Key recepientPrivateKey) throws SAML2Exception;

}
