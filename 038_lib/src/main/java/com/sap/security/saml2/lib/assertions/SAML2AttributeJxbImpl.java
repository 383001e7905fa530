/*
 * Models a SAML2 Attribute as plain fields that are filled either from a name or from a JAXB
 * AttributeType, and that convertToSAMLGenerator turns back into a fresh AttributeType. The name,
 * name format and friendly name are single strings. Extra XML attributes live in a QName-keyed
 * map, and the values are kept as an untyped list. The X.500 encoding has no field of its own:
 * getX509Encoding and setX509Encoding read and write one entry of that same map. encrypt runs
 * convertToSAMLGenerator, marshals the result to DOM, encrypts it and wraps the output as an
 * encrypted attribute.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAttribute;
import com.sap.security.saml2.lib.jaxb.assertion.AttributeType;
import com.sap.security.saml2.lib.jaxb.assertion.EncryptedElementType;
import com.sap.security.saml2.lib.jaxb.assertion.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.xmlenc.EncryptedDataType;
import com.sap.security.saml2.lib.xmlsecurity.XMLEncryptionManager;
import com.sap.tc.logging.Location;

import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* The implementation of the SAML2 Attribute
*/
public class SAML2AttributeJxbImpl implements SAML2Attribute {
	/**
	 * Constants of the X.500 attribute profile.
	 */
	private final static String X509_LDAP_PROFILE_NAMESPACE = "urn:oasis:names:tc:SAML:2.0:profiles:attribute:X500";
	/**
	 * Together with the X.500 profile namespace above, this local part forms the QName under which
	 * the encoding is stored in otherAttributes.
	 */
	private final static String X509_LDAP_PROFILE_ENCODING_ATTRIBUTE = "Encoding";

	private static final com.sap.tc.logging.Location LOCATION = com.sap.tc.logging.Location
		.getLocation(SAML2AttributeJxbImpl.class);
	
	/**
	 * Instance fields
	 */
	private String name;
	private String nameFormat;
	private String friendlyName;
	// xs:anyAttribute values are stored in a map
	private Map<QName, String> otherAttributes = new HashMap<QName, String>();
	/**
	 * Values are kept untyped and appended as given. getAttributeValues returns this same list
	 * object, and convertToSAMLGenerator copies its elements into each AttributeType it builds.
	 */
	List<Object> attributeValues = new ArrayList<Object>();
				
	public SAML2AttributeJxbImpl(String name) throws com.sap.security.saml2.lib.common.SAML2Exception{
		// Check the input data. The name is mandatory, but the list of
		// attributes can be empty
		if (name == null || name.length() < 1) {		
			// Rejects null and the empty string, so every object built by this constructor has a
			// name of at least one character. nameFormat and friendlyName stay null until they are
			// set.
			throw new SAML2Exception("Invalid name: " + name);
		}
		this.name = name;
		// The beDebug guard keeps the argument array from being built when debug tracing is off.
		if (LOCATION.beDebug()){
			LOCATION.debugT("SAML2 attribute with name: {0} is created", new Object[] {name});	
		}
	}
	
	public SAML2AttributeJxbImpl(AttributeType attribute) throws com.sap.security.saml2.lib.common.SAML2Exception{
		if (attribute == null) {
			throw new SAML2Exception("The attribute cannot be null.");		
		}

		this.name = attribute.getName();
		this.nameFormat = attribute.getNameFormat();
		this.friendlyName = attribute.getFriendlyName();
		// The field now refers to the map returned by the JAXB object instead of the empty HashMap
		// created at declaration, so later addOtherXMLAttribute and setX509Encoding calls write
		// into that returned map.
		this.otherAttributes = attribute.getOtherAttributes();
		// Values are appended to the list created at declaration, so this list is a separate list
		// object from the JAXB one, while the value objects themselves are shared.
		this.attributeValues.addAll(attribute.getAttributeValue());
	}
	
	/**
	 * Builds a new AttributeType on each call. A null name format or friendly name is passed on as
	 * null, and an empty map or value list is simply not copied.
	 */
	public AttributeType convertToSAMLGenerator() throws SAML2Exception {
		ObjectFactory factory = new ObjectFactory();
		AttributeType attribute = factory.createAttributeType();
		
		attribute.setName(this.name);
		attribute.setNameFormat(this.nameFormat);
		attribute.setFriendlyName(this.friendlyName);
				
		if (this.otherAttributes != null && this.otherAttributes.size() > 0){
			attribute.getOtherAttributes().putAll(this.otherAttributes);
		}
		
		if (this.attributeValues != null && this.attributeValues.size() > 0){
			attribute.getAttributeValue().addAll(this.attributeValues);
		}
		
		return attribute;
	}
	
	/** 
	 * Add other XML attributes
	 * @param name - attribute name
	 * @param value - attribute value
	 */
	public void addOtherXMLAttribute(QName name, String value){
		if (LOCATION.beDebug()){
			LOCATION.debugT( "Added other XML attribute with name: {0} and value: {1} ", new Object[] {name, value});	
		}
		// A second call with an equal QName replaces the earlier value, because QName equality
		// compares namespace URI and local part.
		otherAttributes.put(name, value);
	}
	
	/** 
	 * Encrypt attribute
	 * @param recepientPublicKey
	 * @param algorithmURI
	 * @return encrypted attribute
	 * @throws SAML2Exception
	 */
	public com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAttribute encrypt(Key recepientPublicKey, String algorithmURI) throws com.sap.security.saml2.lib.common.SAML2Exception{

		// Any failure in conversion, marshalling, encryption or unmarshalling, a SAML2Exception
		// included, is rethrown wrapped in a new SAML2Exception.
		try{
			
			ObjectFactory factory = new ObjectFactory();
			
			// Convert the attribute
			com.sap.security.saml2.lib.jaxb.assertion.AttributeType attributeType = convertToSAMLGenerator();
			JAXBElement<AttributeType> attributeJaxbElement = factory.createAttribute(attributeType);
			
			// Marshal the attribute to DOM
			Document doc = SAML2JAXBUtils.marshalAssertionTokenToDOM(attributeJaxbElement);
			Element toEncrypt = doc.getDocumentElement();
			
			// Encrypt the attribute element and retrieve the encrypted node
			Node encryptedDOMNode = XMLEncryptionManager.getXMLEncryptionInstance().encrypt(toEncrypt, recepientPublicKey, algorithmURI);
			// The node returned by the encryption step is cast to Element and unmarshalled as
			// EncryptedData, so that step has to return the EncryptedData element itself.
			JAXBElement<EncryptedDataType> jaxbElement = SAML2JAXBUtils.unmarshalAssertionTokenFromDOM((Element) encryptedDOMNode);
		
			// Create JAXB Encrypted element
			EncryptedElementType jaxbEncryptedElement = factory.createEncryptedElementType();
			// The encrypted data becomes the content of a new EncryptedElementType, which the
			// returned SAML2EncryptedAttributeJxbImpl holds as is.
			jaxbEncryptedElement.setEncryptedData(jaxbElement.getValue());
			
			return new SAML2EncryptedAttributeJxbImpl(jaxbEncryptedElement);
		}
		catch (Exception x){
			SAML2Exception saml2x = new SAML2Exception("Failed to encrypt the SAML2 assertion", x);
			throw saml2x;
		}
		
	}
	public List<Object> getAttributeValues() {
		// Returns the live list, so changes made by the caller alter this attribute and what later
		// conversions emit.
		return this.attributeValues;
	}
	
	public String getFriendlyName() {
		return this.friendlyName;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getNameFormat() {
		return this.nameFormat;
	}

	public Map<QName, String> getOtherXMLAttributes() {
		return this.otherAttributes;
	}

	public void setAttributeValues(List<Object> values) {
		if (values != null && values.size() > 0){

			// DEBUG
			if (LOCATION.beDebug()){
				LOCATION.debugT("Added attribute values: " + values);	
			}
			
			// Appends to the existing values rather than replacing them, and a null or empty
			// argument leaves them unchanged. Example: with values [a], setAttributeValues([b, c])
			// gives [a, b, c].
			this.attributeValues.addAll(values);
		}

	}
	
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
		if (LOCATION.beDebug()){
			LOCATION.debugT("Friendly name is set to: " + friendlyName);
		}
	}

	public void setNameFormat(String uri) {
		this.nameFormat = uri;
		
		if (LOCATION.beDebug()){
			LOCATION.debugT("Name format is set to: " + uri);	
		}
	}
	
	public String getX509Encoding() {
		// Scans every key, compares its namespace URI and local part, and returns the value of the
		// first match, or null when no key matches.
		Set<QName> names = otherAttributes.keySet();
		QName qname;
		for (Iterator<QName> iterator = names.iterator(); iterator.hasNext();) {
			qname = iterator.next();
			if (X509_LDAP_PROFILE_NAMESPACE.equals(qname.getNamespaceURI())
					&& X509_LDAP_PROFILE_ENCODING_ATTRIBUTE.equals(qname.getLocalPart())) {
				return otherAttributes.get(qname);
			}
		}
		//if we reach this code, the encoding attribute is missing
		return null;
	}

	public void setX509Encoding(String encoding) {
		// A null encoding is ignored rather than removing the entry, so an existing encoding stays
		// in place. Example: setX509Encoding("LDAP") followed by getX509Encoding() returns "LDAP".
		if(encoding != null){
			QName key = new QName(X509_LDAP_PROFILE_NAMESPACE, X509_LDAP_PROFILE_ENCODING_ATTRIBUTE);
			otherAttributes.put(key, encoding);	
			if (LOCATION.beDebug()){
				LOCATION.debugT("X509 Encoding attribute is set to: " + encoding);	
			}
		}
		else{
			if (LOCATION.beDebug()){
				LOCATION.debugT("X509 Encoding attribute is not set because the specified encoding is null");	
			}
			
		}
	}
	
	
}
