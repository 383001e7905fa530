package com.sap.security.api.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.type.AnyURI;

import java.util.Iterator;

/**
 * Represents AuthorizationDecisionStatement as defined in SAML Core specification 2.4.4.
 */
public interface AuthorizationDecisionStatement extends SubjectStatement
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * Adds an Action.
	 * @param action The Action to add.
	 */
	public void addAction(Action action);

	/**
	 * @return Iterator over all added Action elements.
	 */
	public Iterator getActionIterator();

	/**
	 * @return The Evidence, or <code>null</code> if not specified.
	 */
	public Evidence getEvidence();

	/**
	 * @return The Resource attribute.
	 */
	public AnyURI getResource();

	/**
	 * @return The Decision attribute: "Permit", "Deny" or "Indeterminate".
	 */
	public String getDecision();
}
