package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAttribute;
import com.sap.security.saml2.lib.jaxb.assertion.AttributeType;
import com.sap.security.saml2.lib.jaxb.assertion.EncryptedElementType;
import com.sap.security.saml2.lib.jaxb.assertion.ObjectFactory;
import com.sap.security.saml2.lib.xmlsecurity.XMLEncryptionManager;

import java.security.Key;

import javax.xml.bind.JAXBElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* The implementation of the SAML2 Encrypted Attribute.
* Generates SAML2 Encrypted Attribute by using a JAXB objects. Obtains the JAXB objects by means
* of marshaling to/from W3C DOM objects.
*/
public class SAML2EncryptedAttributeJxbImpl implements SAML2EncryptedAttribute {
	EncryptedElementType encryptedElement;
	public SAML2EncryptedAttributeJxbImpl(EncryptedElementType encryptedAttribute){
		this.encryptedElement = encryptedAttribute;
	}
	public EncryptedElementType convertToSAMLGenerator() throws SAML2Exception {
		return this.encryptedElement;
	}

	public SAML2Attribute decrypt(Key recipientPrivateKey) throws
		com.sap.security.saml2.lib.common.SAML2Exception {
		
		ObjectFactory factory = new ObjectFactory(); 
		
		// Wrap the encrypted element into a JAXB element
		JAXBElement<EncryptedElementType> encryptedAttribute = factory.createEncryptedAssertion(this.encryptedElement);
		Document doc = SAML2JAXBUtils.marshalAssertionTokenToDOM(encryptedAttribute);		
		Element encryptedDOM = doc.getDocumentElement();
		
		// Decrypt the encrypted DOM element
		Node decryptedDOMNode = XMLEncryptionManager.getXMLEncryptionInstance().decrypt(encryptedDOM, recipientPrivateKey);
		// The cast requires decryption to yield a single Element that unmarshals to an
		// AttributeType.
		Element decryptedDOMElement = (Element)decryptedDOMNode;

		JAXBElement<AttributeType> decryptedAttribute = SAML2JAXBUtils.unmarshalAssertionTokenFromDOM(decryptedDOMElement);
		// The returned attribute is built from the decrypted JAXB value and does not go through
		// the String constructor's name check.
		return new SAML2AttributeJxbImpl(decryptedAttribute.getValue());
	}

}
