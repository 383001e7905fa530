/*
 * Models a SAML2 AttributeStatement as two separate lists, one of plain and one of encrypted
 * attributes. It is built either from a JAXB AttributeStatementType or from a caller's mixed list.
 * convertToSAMLGenerator writes all plain attributes first and then all encrypted ones into a new
 * JAXB statement, so the relative order of plain and encrypted entries in the input is not kept.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AttributeStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAttribute;
import com.sap.security.saml2.lib.jaxb.assertion.AttributeStatementType;
import com.sap.security.saml2.lib.jaxb.assertion.AttributeType;
import com.sap.security.saml2.lib.jaxb.assertion.EncryptedElementType;
import com.sap.security.saml2.lib.jaxb.assertion.ObjectFactory;

import java.util.ArrayList;
import java.util.List;

/**
* The implementation of the SAML2 Attribute Statement
*/
public class SAML2AttributeStatementJxbImpl implements SAML2AttributeStatement {
	/**
	 * The getters return both lists as they are, so changes made by callers show up in later
	 * conversions.
	 */
	private List<SAML2Attribute> attributes = new ArrayList<SAML2Attribute>();
	private List<SAML2EncryptedAttribute> encryptedAttributes = new ArrayList<SAML2EncryptedAttribute>();		
	
	public AttributeStatementType convertToSAMLGenerator() throws SAML2Exception {
		ObjectFactory factory = new ObjectFactory();
		AttributeStatementType statement = factory.createAttributeStatementType();
		
		// Convert the collection of SAML2Attributes into the JAXB representation
		for (SAML2Attribute attribute : this.attributes){
			// Each attribute converts itself, and a SAML2Exception from any one of them stops the
			// whole conversion.
			statement.getAttributeOrEncryptedAttribute().add(attribute.convertToSAMLGenerator());
		}

		// Convert the collection of SAML2EncryptedAttributes into the JAXB representation
		for (SAML2EncryptedAttribute encAttribute : this.encryptedAttributes){
			statement.getAttributeOrEncryptedAttribute().add(encAttribute.convertToSAMLGenerator());
		}

		return statement;
	}
	
	public SAML2AttributeStatementJxbImpl(AttributeStatementType attributeStatement) throws com.sap.security.saml2.lib.common.SAML2Exception{
		// Check input data
		if (attributeStatement == null) {
			throw new SAML2Exception("The attribute statement cannot be null.");					
		}

		// Each entry can be either of the following types:
		// com.sap.security.saml2.lib.jaxb.assertion.AttributeType
		// com.sap.security.saml2.lib.jaxb.assertion.EncryptedElementType
		List<Object> jaxbAttributes = attributeStatement.getAttributeOrEncryptedAttribute();
		
		// Entries of any other type are skipped without error, and an empty or null list yields a
		// statement with no attributes.
		if (jaxbAttributes != null){
			for (Object jaxbAttribute : jaxbAttributes) {
				if (jaxbAttribute instanceof AttributeType) {
					this.attributes.add(new SAML2AttributeJxbImpl((AttributeType)jaxbAttribute));
				}
				else if (jaxbAttribute instanceof EncryptedElementType){
					this.encryptedAttributes.add(new SAML2EncryptedAttributeJxbImpl((EncryptedElementType)jaxbAttribute));
				}
			}
		}
		
	}

	/**
	 * The raw List parameter is what makes the casts below unchecked.
	 */
	@SuppressWarnings("unchecked")
	public SAML2AttributeStatementJxbImpl(List attributesOrEncryptedAttributes) throws SAML2Exception {
		// Check input data
		if (attributesOrEncryptedAttributes == null || attributesOrEncryptedAttributes.size() < 1) {
			// Unlike the JAXB constructor, this one needs at least one entry. It also rejects any
			// entry that is neither kind of attribute, null included, since instanceof is false
			// for null.
			throw new SAML2Exception("At least one attribute (plain or encrypted) must be specified in the attribute statement.");					
		}
		
		// The type of the element must be one of the following:
		// SAML2Attribute
		// SAML2EncryptedAttribute		
		for (Object att : attributesOrEncryptedAttributes) {
			if (att instanceof SAML2Attribute) {
				this.attributes.add((SAML2Attribute)att);
			} else if (att instanceof SAML2EncryptedAttribute) {
				this.encryptedAttributes.add((SAML2EncryptedAttribute)att);	
			}
			else{
				throw new SAML2Exception("Invalid attribute found: " + att 
					+ ". Must be instance either of SAML2Attribute or SAML2EncryptedAttribute");
			}
		}

	}

	public List<SAML2Attribute> getAttributes() {
		return this.attributes;
	}
	
	public List<SAML2EncryptedAttribute> getEncryptedAttributes() {
		return this.encryptedAttributes;
	}
	

}
