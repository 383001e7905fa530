package com.sap.security.saml2.idp.api.attribute;

import com.sap.security.saml2.idp.api.idstore.ISubject;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;

import java.util.List;

/**
 * This interface defines a functional interface for reading attribute values
 * for creating a SAML2Attribute out of them. It also groups together all the 
 * resources needed to perform the attribute lookup.
 */
public interface IAttributeReader {	
	/**
	 * Builds one attribute for the subject. The conditions passed here are those the reader
	 * evaluates against that subject.
	 */
	public SAML2Attribute createSAML2Attribute(ISubject subject, List<ICondition> conditions);
}
