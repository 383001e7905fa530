package com.sap.security.api.saml.toolkit.protocol;

import com.sap.security.api.saml.toolkit.assertion.AttributeDesignator;
import com.sap.security.api.saml.toolkit.type.AnyURI;

import java.util.Iterator;

/**
 * Represents AttributeQuery as defined in SAML Core specification 2.2.1.
 */
public interface AttributeQuery extends SubjectQuery
{

	/**
	 * Adds an AttributeDesignator to this query. This is ANDed with other
	 * designators and thusly delimits the returned assertion to 
	 * containing the requested attributes.
	 * @param attributeDesignator The AttributeDesignator to add.
	 */
	public void addAttributeDesignator(AttributeDesignator
					    attributeDesignator
					    );

	//---------------------------------------------------------
	// protocol methods

	/**
	 * @return Iterator over all added AttributeDesignator elements.
	 */
	public Iterator
	    getAttributeDesignatorIterator();

	/**
	 * Gets the resource attribute of this AttributeQuery, if specified.
	 * 
	 * @return AnyURI representing the resource attribute or 
	 * <code>null</code> if not.
	 */
	public AnyURI getResource();
}
