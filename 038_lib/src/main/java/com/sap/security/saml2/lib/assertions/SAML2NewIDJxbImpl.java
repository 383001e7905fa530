/*
 * Holds a NewID string and can encrypt it into a SAML2EncryptedNewIDJxbImpl, the reverse of that
 * class's decrypt. NewID is a plain string element, so convertToSAMLGenerator returns the string
 * itself. encrypt wraps it as a NewID element, marshals and encrypts that element, and then places
 * the resulting EncryptedData into an EncryptedElementType.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNewID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NewID;
import com.sap.security.saml2.lib.jaxb.assertion.EncryptedElementType;
import com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.xmlenc.EncryptedDataType;
import com.sap.security.saml2.lib.xmlsecurity.XMLEncryptionManager;

import java.security.Key;

import javax.xml.bind.JAXBElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * JAXB implementation for SAML2 New ID.
 *
 */
public class SAML2NewIDJxbImpl implements SAML2NewID {

	/**
	 * Has no setter, so it is fixed at construction; it may be null because the constructor does
	 * not check.
	 */
	private String newID;

	/**
	 * Constructor
	 *
	 * @param newID the NewID
	 */
	public SAML2NewIDJxbImpl(String newID) {
		this.newID = newID;
	}

	/**
	 * {@inheridoc}
	 */
	public String convertToSAMLGenerator(){
		return this.newID;
	}

	/**
	 * {@inheridoc}
	 */
	public SAML2EncryptedNewID encrypt(final Key recepientPublicKey,
			final String algorithmURI) throws SAML2Exception {
		try {
			String newIDType = convertToSAMLGenerator();
			ObjectFactory factory = new ObjectFactory();
			// The NewID element comes from the imported protocol ObjectFactory.
			JAXBElement<String> nameIDJaxbElement = factory
					.createNewID(newIDType);
			Document doc = SAML2JAXBUtils
					.marshalAssertionTokenToDOM(nameIDJaxbElement);
			Node encryptedDOMNode = XMLEncryptionManager
					.getXMLEncryptionInstance().encrypt(doc.getDocumentElement(),
							recepientPublicKey, algorithmURI);
			JAXBElement<EncryptedDataType> jaxbElement = SAML2JAXBUtils
					.unmarshalAssertionTokenFromDOM((Element) encryptedDOMNode);

			// Written out in full because the imported ObjectFactory is the protocol one, while
			// EncryptedElementType comes from the assertion factory.
			EncryptedElementType jaxbEncryptedElement = new com.sap.security.saml2.lib.jaxb.assertion.ObjectFactory().createEncryptedElementType();
			jaxbEncryptedElement.setEncryptedData(jaxbElement.getValue());

			return new SAML2EncryptedNewIDJxbImpl(jaxbEncryptedElement);

		} catch (Exception e) {
			// Every failure along the way is rewrapped as a SAML2Exception that keeps the original
			// cause.
			throw new SAML2Exception(
					"Failed to encrypt the SAML2 New ID",
					e);
		}
	}

    /**
     * {@inheridoc}
     */
    public String getNewID() {

        return this.newID;
    }

    /**
     * {@inheridoc}
     */
    public String toString() {

        StringBuilder builder = new StringBuilder(128);
        // StringBuilder prints a null value as the text null, giving "SAML2NewID: value=null;".
        builder.append("SAML2NewID: value=").append(this.newID).append(";");
        return builder.toString();
    }

}
