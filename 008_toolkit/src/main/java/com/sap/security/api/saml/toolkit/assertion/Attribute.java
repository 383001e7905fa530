package com.sap.security.api.saml.toolkit.assertion;

import java.util.Iterator;

/**
 * Represents Attribute as defined in SAML Core specification 2.4.5.2.
 */
public interface Attribute extends AttributeDesignator
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * Adds an AttributeValue. Schema-wise it is of the type xs:anyType.
	 * @param value The value.
	 */
	public void addAttributeValue(Object value);

	/**
	 * @return Iterator over all added values.
	 */
	public Iterator getAttributeValueIterator();
}
