package com.sap.security.saml2.idp.api.attribute;

import com.sap.security.saml2.idp.api.idstore.ISubject;

/**
 * This interface defines a functional interface for evaluating a condition
 * on a subject
 */
public interface ICondition {

	/**
	 * Returns true when the subject satisfies this condition.
	 */
	public boolean isMatch(ISubject subject);

}
