package com.sap.security.api.saml.toolkit.protocol;

import java.util.Iterator;

/**
 * Represents a SAML StatusDetail
 * <div class="document">
 * As defined in SAML Core specification Section 3.2.2.2
 * </div>
 */
public interface StatusDetail {

	//---------------------------------------------------------
	// protocol methods

	/**
	 * <p>Schema-wise, the status detail is of the type xs:anyType.
	 * A status detail which cannot be marshalled to XML will cause
	 * trouble when the whole response tree is marshalled to XML.</p>
	 * @param detail The detail.
	 */
    public void addAnyElement(Object detail);

	/**
	 * @return Iterator over all detail elements.
	 */
    public Iterator getAnyElementIterator();

}
