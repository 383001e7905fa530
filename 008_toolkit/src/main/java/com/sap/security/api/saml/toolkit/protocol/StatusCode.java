package com.sap.security.api.saml.toolkit.protocol;

import com.sap.security.api.saml.toolkit.type.QName;

/**
 * Represents a SAML StatusCode element
 * <div class="document">
 * As defined in SAML Core specification Section 3.2.2.1
 * </div>
 */
public interface StatusCode {

	//---------------------------------------------------------
	// protocol methods
	/**
	 * @return The nested StatusCode. May be <code>null</code>.
	 */
    public StatusCode getStatusCode();

	/**
	 * @return The value. This is a QName.
	 */
    public QName getValue();

}
