/*
 * Evaluates a set condition by testing the subject's membership in each element named by the
 * descriptor and combining the results by the descriptor's logical operator.
 */
package com.sap.security.saml2.idp.core.attribute;

import com.sap.security.saml2.idp.api.attribute.ISetCondition;
import com.sap.security.saml2.idp.api.idstore.IIdentityStoreService;
import com.sap.security.saml2.idp.api.idstore.ISubject;
import com.sap.security.saml2.idp.config.interfaces.IConditionDescriptor;

import java.util.List;

abstract class AbstractSetCondition extends AbstractCondition implements ISetCondition {

	/**
	 * Identifier type that subclasses pass to the identity store with each element name.
	 */
	protected static int ACTIVE_SET_IDENTIFIER_TYPE = IIdentityStoreService.IDENTIFIER_TYPE_UNIQUE_ID;

	AbstractSetCondition(IConditionDescriptor descriptor, IIdentityStoreService identityStoreService) {

		super(descriptor, identityStoreService);
	}

	protected boolean evaluate(ISubject subject) {

		// Stays true when the element list is null or the operator is neither AND nor OR, so such
		// a condition matches.
		boolean result = true;

		List<String> elements = getDescriptor().getElements();

		if (elements != null) {

			// With AND every element is checked, even after a miss, and an empty list yields true;
			// under OR the first hit returns at once, and an empty list yields false.
			if (IConditionDescriptor.Operator.AND.equals(getDescriptor().getLogicalOperator())) {

				for (String next : elements) {
					result &= isMemberOf(subject, next);
				}

			} else if (IConditionDescriptor.Operator.OR.equals(getDescriptor().getLogicalOperator())) {

				for (String next : elements) {

					if (isMemberOf(subject, next)) {
						return true;
					}
				}

				return false;
			}
		}

		return result;
	}

	protected abstract boolean isMemberOf(ISubject subject, String element);
}
