/*
 * Common base for attribute readers: it keeps the configured user attribute for subclasses and
 * creates SAML attribute objects by name through the shared data factory, which subclasses then
 * fill with a name format and values.
 */
package com.sap.security.saml2.idp.core.attribute;

import com.sap.security.saml2.idp.api.attribute.IAttributeReader;
import com.sap.security.saml2.idp.config.interfaces.IUserAttribute;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;

abstract class AbstractAttributeReader implements IAttributeReader {

	private IUserAttribute _userAttribute;

	AbstractAttributeReader(IUserAttribute userAttribute) {
		_userAttribute = userAttribute;
	}

	protected SAML2Attribute createSAML2Attribute(String name) throws SAML2Exception {

		return SAML2DataFactory.getInstance().createSAML2Attribute(name);
	}

	protected IUserAttribute getUserAttribute() {

		return _userAttribute;
	}
}
