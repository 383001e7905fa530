package com.sap.security.saml2.lib.interfaces.extensions;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * An attribute supplied by an external attributes supplier, put into the assertions the
 * identity provider issues.
 */
public interface SAML2ExternalAttribute
{
	public String getName();

	public String getNameFormat();

	public String getFriendlyName();

	/**
	 * Each value becomes one AttributeValue of the Attribute.
	 */
	public List<Object> getAttributeValues();

	/**
	 * @return further XML attributes of the Attribute element, or null.
	 */
	public Map<QName, String> getOtherXMLAttributes();
}
