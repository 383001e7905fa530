package com.sap.security.saml2.idp.api.attribute;

import com.sap.security.saml2.idp.config.interfaces.IUserAttribute;

import java.util.List;

/**
 * This interface defines a factory for readers of attribute values used for creating SAML2Attributes. The reader groups together all the 
 * resources needed to perform the attribute lookup according to the given IUserAttribute and conditions
 */
public interface IAttributeReaderFactory {	
	/**
	 * Creates a reader bound to one configured user attribute and its conditions. Each
	 * IUserAttribute gets its own reader.
	 */
	public IAttributeReader createIAttributeReader(IUserAttribute userAttr, List<ICondition> conditions);
}
