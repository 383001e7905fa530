/*
 * Wraps an encrypted NewID JAXB element so it can either be handed back as is or decrypted into a
 * plain NewID. Decryption has three steps. It marshals the element to a DOM, runs XML decryption
 * with the recipient key, then unmarshals the result and wraps its string value in
 * SAML2NewIDJxbImpl. This reverses what SAML2NewIDJxbImpl.encrypt produces.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNewID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NewID;
import com.sap.security.saml2.lib.jaxb.assertion.EncryptedElementType;
import com.sap.security.saml2.lib.jaxb.assertion.ObjectFactory;
import com.sap.security.saml2.lib.xmlsecurity.XMLEncryptionManager;

import java.security.Key;

import javax.xml.bind.JAXBElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * JAXB implementation for SAML2 Encrypted NewId.
 *
 */
public class SAML2EncryptedNewIDJxbImpl implements SAML2EncryptedNewID {

	/**
	 * Held by reference, not copied: convertToSAMLGenerator returns this same instance, so changes
	 * made to it by a caller show up here too.
	 */
	EncryptedElementType encryptedElement;

	public SAML2EncryptedNewIDJxbImpl(EncryptedElementType encryptedNewID) {
		this.encryptedElement = encryptedNewID;
	}

	/**
	 * {@inheritDoc}
	 */
	public EncryptedElementType convertToSAMLGenerator() {
		return encryptedElement;
	}

	/**
	 * {@inheritDoc}
	 */
	public SAML2NewID decrypt(final Key recipientPrivateKey)
			throws SAML2Exception {
		ObjectFactory factory = new ObjectFactory();
		// The bare type has no element name, so it is wrapped as an EncryptedID element to give
		// the marshaller a root element to write.
		JAXBElement<EncryptedElementType> encryptedNewID = factory
				.createEncryptedID(encryptedElement);
		Document doc = SAML2JAXBUtils.marshalAssertionTokenToDOM(
				encryptedNewID);
		Element encryptedDOM = doc.getDocumentElement();	
		Node decryptedDOMNode = XMLEncryptionManager.getXMLEncryptionInstance()
				.decrypt(encryptedDOM, recipientPrivateKey);
		// The cast throws ClassCastException if decryption yields a node that is not an element.
		Element decryptedDOMElement = (Element) decryptedDOMNode;
		// The decrypted element is read back through the protocol unmarshaller and taken as a
		// string-valued element, the NewID text.
		JAXBElement<String> decryptedNewID = SAML2JAXBUtils.unmarshalProtocolTokenFromDOM(decryptedDOMElement);
		return new SAML2NewIDJxbImpl(decryptedNewID.getValue());
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder(128);
		builder.append("SAML2EncryptedNewID: encryptedElement=")
				.append(encryptedElement).append(";");
		return builder.toString();
	}

}
