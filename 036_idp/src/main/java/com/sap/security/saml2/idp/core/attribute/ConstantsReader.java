/*
 * Builds a SAML attribute whose name format and values come straight from the user attribute's
 * configuration; the subject and the conditions are ignored.
 */
package com.sap.security.saml2.idp.core.attribute;

import com.sap.security.saml2.idp.api.attribute.ICondition;
import com.sap.security.saml2.idp.api.idstore.ISubject;
import com.sap.security.saml2.idp.config.interfaces.IUserAttribute;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Arrays;
import java.util.List;

class ConstantsReader extends AbstractAttributeReader {

	private static final Location LOC = Location.getLocation(ConstantsReader.class);

	ConstantsReader(IUserAttribute userAttribute) {

		super(userAttribute);

		if (LOC.beDebug()) {
			LOC.debugT("Creating constants reader for user attribute {0}",
					new Object[] { userAttribute });
		}
	}

	public SAML2Attribute createSAML2Attribute(ISubject subject, List<ICondition> conditions) {

		SAML2Attribute result = null;

		try {
			result = createSAML2Attribute(getUserAttribute().getAttribute());

		} catch (SAML2Exception e) {

			if (LOC.beDebug()) {
				LOC.traceThrowableT(
						Severity.DEBUG,
						"Failed to create a {0} instance of user attribute {1}",
						new Object[] { SAML2Attribute.class, getUserAttribute() }, e);
			}

			// A creation failure yields null instead of an exception, so the caller must tolerate
			// a missing attribute.
			return null;
		}

		result.setNameFormat(getUserAttribute().getAttributeFormat());

		List<Object> valueList = getUserAttribute().getConstantValues();

		// A null or empty constant list becomes a single null value, the same fallback the other
		// readers use when they have nothing to set.
		if (valueList == null || valueList.isEmpty()) {

			result.setAttributeValues(Arrays.asList((Object) null));

		} else {

			result.setAttributeValues(valueList);
		}

		return result;
	}
}
