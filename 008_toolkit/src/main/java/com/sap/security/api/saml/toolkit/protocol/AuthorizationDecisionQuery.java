package com.sap.security.api.saml.toolkit.protocol;

import com.sap.security.api.saml.toolkit.assertion.Action;
import com.sap.security.api.saml.toolkit.assertion.Evidence;
import com.sap.security.api.saml.toolkit.type.AnyURI;

import java.util.Iterator;

/**
 * AuthorizationDecisionQuery as defined in SAML Core specification Section 2.2.3.
 */
public interface AuthorizationDecisionQuery extends SubjectQuery
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * Adds an action to this query. Multiple actions are ANDed.
	 *
	 * @param action An Action instance to add to this
	 * AuthorizationDecisionQuery.
	 */
	public void addAction(Action action);

	/**
	 * Gets the actions of this
	 * AuthorizationDecisionQuery, if it was specified.
	 *
	 * @return An Iterator over all Action instances
	 * that were added to this AuthorizationDecisionQuery.
	 */
	public Iterator getActionIterator();

	/**
	 * Gets the Evidence element of this
	 * AuthorizationDecisionQuery, if it was specified.
	 *
	 * @return a Evidence instance representing the Evidence element
	 * of this AuthorizationDecisionQuery.
	 */
	public Evidence getEvidence();

	/**
	 * Gets the Resource attribute of this
	 * AuthorizationDecisionQuery, if it was specified.
	 * We are requesting a decision as to whether Subject is
	 * permitted to perform Action on Resource
	 * @return An AnyURI instance representing the Resource attribute
	 * of this AuthorizationDecisionQuery.
	 */
	public AnyURI getResource();
}
