/*
 * Holds the JAXB element of an EncryptedAssertion as given and uses it in two ways. decrypt wraps
 * it as an EncryptedAssertion element, marshals it to DOM, decrypts that element with the private
 * key and unmarshals the result into an assertion object. generate marshals the same wrapped
 * element to XML text without decrypting it.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;
import com.sap.security.saml2.lib.jaxb.assertion.AssertionType;
import com.sap.security.saml2.lib.jaxb.assertion.EncryptedElementType;
import com.sap.security.saml2.lib.jaxb.assertion.ObjectFactory;
import com.sap.security.saml2.lib.xmlsecurity.XMLEncryptionManager;

import java.security.Key;

import javax.xml.bind.JAXBElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* The implementation of the SAML2 Encrypted Assertion.
* Generates SAML2 Assertion by using a JAXB objects. Obtains the JAXB objects by means
* of marshaling to/from W3C DOM objects.
*/
public class SAML2EncryptedAssertionJxbImpl implements SAML2EncryptedAssertion {
				
	EncryptedElementType encryptedElement;
	
	public SAML2EncryptedAssertionJxbImpl(EncryptedElementType encryptedAssertion){
		this.encryptedElement = encryptedAssertion;
	}
	
	public EncryptedElementType convertToSAMLGenerator() throws SAML2Exception {
		// Returns the held object itself, so generate and decrypt both see any change made through
		// the returned reference.
		return this.encryptedElement;
	}

	public SAML2Assertion decrypt(Key recipientPrivateKey) throws
		com.sap.security.saml2.lib.common.SAML2Exception {
		
		ObjectFactory factory = new ObjectFactory(); 
		
		// Get JAXB EncryptedAssertion
		JAXBElement<EncryptedElementType> encryptedAssertion = factory.createEncryptedAssertion(this.encryptedElement);
		Document doc = SAML2JAXBUtils.marshalAssertionTokenToDOM(encryptedAssertion);
		Element encryptedDOM = doc.getDocumentElement();
		
		// Decrypt the encrypted DOM element
		Node decryptedDOMNode = XMLEncryptionManager.getXMLEncryptionInstance().decrypt(encryptedDOM, recipientPrivateKey);
		// The decrypted node is cast to Element, so decryption has to yield an element rather than
		// some other kind of node.
		Element decryptedDOMElement = (Element)decryptedDOMNode;

		JAXBElement<AssertionType> decryptedAssertion = SAML2JAXBUtils.unmarshalAssertionTokenFromDOM(decryptedDOMElement);
				
		// Both the JAXB value and the decrypted DOM element are handed to the assertion
		// constructor.
		return new SAML2AssertionJxbImpl(decryptedAssertion.getValue(), decryptedDOMElement);
	}

	public String generate() throws SAML2Exception {		
		// Get JAXB encrypted element
		
		EncryptedElementType encryptedElement = convertToSAMLGenerator();
		JAXBElement<EncryptedElementType> assertion = new ObjectFactory().createEncryptedAssertion(encryptedElement);
		
		// Marshal it to XML string
		String result = SAML2JAXBUtils.marshalAssertionTokenToText(assertion);
		return result;
	}
}
