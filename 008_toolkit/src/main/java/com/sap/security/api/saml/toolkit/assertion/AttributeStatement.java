package com.sap.security.api.saml.toolkit.assertion;

import java.util.Iterator;

/**
 * Represents AttributeStatement as defined in SAML Core specification 2.4.5.
 */
public interface AttributeStatement extends SubjectStatement
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * Adds an Attribute.
	 * @param attribute The Attribute to add.
	 */
	public void addAttribute(Attribute attribute);

	/**
	 * @return Iterator over all added Attribute elements.
	 */
	public Iterator getAttributeIterator();
}
