package com.sap.security.saml2.cfg.interfaces.write.nameidformat;

import java.util.List;

/**
 * The objects which allow the implementing classes to access the Template Mapping Configuration
 * Object writer must implement this interface.
 */
public interface SAML2RuleEntrySetter {
	/**
	 * Sets the attribute name
	 * 
	 * @param attributeName
	 *            assertion attribute name
	 */
	void setAttributeName(String attributeName);

	/**
	 * Sets the attribute values
	 * 
	 * @param attributeValues
	 *            assertion attribute values
	 */
	void setAttributeValues(List<String> attributeValues);
}
