package com.sap.security.saml2.idp.api.attribute;

import com.sap.security.saml2.idp.api.idstore.ISubject;

import java.util.List;

/**
 * This interface defines a functional interface for evaluating a condition
 * on a subject and returning the matching values
 */
public interface ISetCondition {
	/**
	 * Unlike ICondition, returns the matching values rather than a true or false result.
	 */
	public List<Object> getMatches(final ISubject subject);
}
