/*
 * Holds the JAXB element of an EncryptedID and decrypts it into a name identifier. decrypt wraps
 * the element as an EncryptedID, marshals it to a DOM document, decrypts the root element with the
 * recipient's private key, unmarshals the resulting element as a NameIDType and wraps that in
 * SAML2NameIDJxbImpl.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.jaxb.assertion.EncryptedElementType;
import com.sap.security.saml2.lib.jaxb.assertion.NameIDType;
import com.sap.security.saml2.lib.jaxb.assertion.ObjectFactory;
import com.sap.security.saml2.lib.xmlsecurity.XMLEncryptionManager;

import java.security.Key;

import javax.xml.bind.JAXBElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* The implementation of the SAML2EncryptedNameID.
* Generates SAML2EncryptedNameID by using a JAXB objects. Obtains the JAXB objects by means
* of marshaling to/from W3C DOM objects.
*/
public class SAML2EncryptedNameIDJxbImpl implements SAML2EncryptedNameID {
	EncryptedElementType encryptedElement;

	public SAML2EncryptedNameIDJxbImpl(EncryptedElementType encryptedNameID) {
		this.encryptedElement = encryptedNameID;
	}

	public EncryptedElementType convertToSAMLGenerator() throws SAML2Exception {
		return this.encryptedElement;
	}

	public SAML2NameID decrypt(Key recipientPrivateKey) throws
         	com.sap.security.saml2.lib.common.SAML2Exception {
		
		ObjectFactory factory = new ObjectFactory(); 
		
		// Get JAXB EncryptedNameID
		JAXBElement<EncryptedElementType> encryptedNameID = factory.createEncryptedID(encryptedElement);
		Document doc = SAML2JAXBUtils.marshalAssertionTokenToDOM(encryptedNameID);
		Element encryptedDOM = doc.getDocumentElement();
		
		// Decrypt the encrypted DOM element
		Node decryptedDOMNode = XMLEncryptionManager.getXMLEncryptionInstance().decrypt(encryptedDOM, recipientPrivateKey);
		// The cast assumes decryption returns an element. Any other node type fails here with a
		// ClassCastException, which is not wrapped in SAML2Exception.
		Element decryptedDOMElement = (Element)decryptedDOMNode;

		JAXBElement<NameIDType> decryptedNameID = SAML2JAXBUtils.unmarshalAssertionTokenFromDOM(decryptedDOMElement);
				
		return new SAML2NameIDJxbImpl(decryptedNameID.getValue());
  
	}

	@Override
	public String toString() {
		// Prints the held element through its own toString. If no element is held, StringBuilder
		// appends the text null.
		StringBuilder builder = new StringBuilder(128);
		builder.append("SAML2EncryptedNameID: ").append("encryptedElement=")
				.append(encryptedElement).append(";");
		return builder.toString();
	}

}
