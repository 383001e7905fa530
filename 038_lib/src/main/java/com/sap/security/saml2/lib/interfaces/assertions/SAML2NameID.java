/*
 * Interface for a NameID: the name value with its Format, NameQualifier, SPNameQualifier and
 * SPProvidedID attributes, converted to the JAXB NameIDType. It can also be encrypted into a
 * SAML2EncryptedNameID.
 */
package com.sap.security.saml2.lib.interfaces.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.jaxb.assertion.NameIDType;
import java.security.Key;

/**
 * Defines the SAML 2.0 NameID element.
 */
public interface SAML2NameID extends SAML2EncryptableToken {

    public NameIDType convertToSAMLGenerator();

    public String getName();

    public String getFormat();

    public String getNameQualifier();

    public String getSPNameQualifier();

    public String getSPProvidedID();

    public void setFormat(String uri);

    public void setNameQualifier(String nameQualifier);

    public void setSPNameQualifier(String spNameQualifier);

    public void setSPProvidedID(String spProvidedID);

    /**
     * Encrypts with the recipient's public key under the given algorithm URI, and reports failure
     * as SAML2Exception.
     */
    public SAML2EncryptedNameID encrypt(Key recepientPublicKey, String algorithmURI) throws SAML2Exception;

    public String toString();

}
