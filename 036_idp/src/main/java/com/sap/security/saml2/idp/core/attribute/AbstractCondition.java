/*
 * Base for conditions that test a subject. Subclasses supply the raw evaluate step, and isMatch
 * applies the descriptor's negation flag to that result and logs the outcome. The descriptor and
 * the identity store service are fixed at construction and are exposed to subclasses only through
 * the getters.
 */
package com.sap.security.saml2.idp.core.attribute;

import com.sap.security.saml2.idp.api.attribute.ICondition;
import com.sap.security.saml2.idp.api.idstore.IIdentityStoreService;
import com.sap.security.saml2.idp.api.idstore.ISubject;
import com.sap.security.saml2.idp.config.interfaces.IConditionDescriptor;
import com.sap.tc.logging.Location;

abstract class AbstractCondition implements ICondition {

	private static final Location LOC = Location.getLocation(AbstractCondition.class);

	private IIdentityStoreService _identityStoreService;

	private IConditionDescriptor _descriptor;

	AbstractCondition(IConditionDescriptor descriptor, IIdentityStoreService identityStoreService) {
		_descriptor = descriptor;
		_identityStoreService = identityStoreService;
	}

	public boolean isMatch(ISubject subject) {

		boolean evaluation = evaluate(subject);

		// Negation is applied here once, so subclasses must return the unnegated result; for
		// example, evaluate returning true with a negated descriptor makes isMatch return false.
		boolean result = _descriptor.isNegated() ? !evaluation : evaluation;

		if (LOC.beDebug()) {
			LOC.debugT("Condition for descriptor {0} evaluates {1}", new Object[] { _descriptor, result });
		}

		return result;
	}

	protected abstract boolean evaluate(ISubject subject);

	public String toString() {

		StringBuilder result = new StringBuilder();

		result.append("Condition {\n");

		result.append("Class:");
		result.append(getClass().getName());

		result.append(",\nDescriptor:");
		result.append(_descriptor);

		result.append("\n}");

		return result.toString();
	}

	protected IIdentityStoreService getIdentityStoreService() {
		return _identityStoreService;
	}

	protected IConditionDescriptor getDescriptor() {
		return _descriptor;
	}
}
