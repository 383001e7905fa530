/*
 * Builds a SAML attribute whose values are the matches collected from the set conditions passed in
 * at read time, not values stored on the user. Only ISetCondition instances contribute; other
 * conditions in the list are skipped.
 */
package com.sap.security.saml2.idp.core.attribute;

import com.sap.security.saml2.idp.api.attribute.ICondition;
import com.sap.security.saml2.idp.api.attribute.ISetCondition;
import com.sap.security.saml2.idp.api.idstore.ISubject;
import com.sap.security.saml2.idp.config.interfaces.IUserAttribute;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConditionReader extends AbstractAttributeReader {

	private static final Location LOC = Location.getLocation(ConstantsReader.class);

	ConditionReader(IUserAttribute userAttribute) {

		super(userAttribute);

		if (LOC.beDebug()) {
			LOC.debugT("Creating condition reader for user attribute {0}",
					new Object[] { userAttribute });
		}
	}

	/**
	 * Returns null when the attribute object cannot be created; otherwise the attribute comes back
	 * with at least one value.
	 */
	public SAML2Attribute createSAML2Attribute(ISubject subject, List<ICondition> conditions) {

		SAML2Attribute result = null;

		try {
			result = createSAML2Attribute(getUserAttribute().getAttribute());

		} catch (SAML2Exception e) {

			if (LOC.beDebug()) {
				LOC.traceThrowableT(Severity.DEBUG,
						"Failed to create a {0} instance of user attribute {1}",
						new Object[] { SAML2Attribute.class, getUserAttribute() }, e);
			}

			return null;
		}

		List<Object> valueList = new ArrayList<Object>();

		// aggregate matches over all conditions...
		if (conditions != null) {
			
			for (ICondition next : conditions) {
				
				// Plain conditions answer only yes or no, so only set conditions, which return
				// their matching elements, add values.
				if (next instanceof ISetCondition) {
					
					ISetCondition nextSetCondition = (ISetCondition) next;
					
					List<Object> nextMatches = nextSetCondition.getMatches(subject);
					
					// A set condition whose store query failed returns null and contributes
					// nothing.
					if(nextMatches != null){
						valueList.addAll(nextMatches);
					}
				}
			}
		}

		// ...and set them as values on the attribute
		if(valueList.isEmpty()){
			// With no matches the attribute gets one null value rather than an empty list; for
			// example, two set conditions that both return empty lists give the value list [null].
			result.setAttributeValues(Arrays.asList((Object) null));
		} else {
			result.setAttributeValues(valueList);
		}

		return result;
	}
}
