package com.sap.security.api.saml.toolkit.assertion;

import java.util.Iterator;

/**
 * Represents Evidence as defined in SAML Core specification 2.4.4.2.
 */
public interface Evidence
{

	//---------------------------------------------------------
	// protocol methods

	/**
	 * Adds a reference to an assertion by its AssertionID.
	 * @param ID The AssertionID referenced.
	 */
	public void addAssertionIDReference(String ID);

	/**
	 * Adds an Assertion.
	 * @param assertion The Assertion to add.
	 */
	public void addAssertion(Assertion assertion);

	/**
	 * @return Iterator over the added AssertionIDReferences (String).
	 */
	public Iterator getAssertionIDReferenceIterator();

	/**
	 * @return Iterator over the added Assertions.
	 */
	public Iterator getAssertionIterator();

	/**
	 * @return Iterator over all added references and assertions, in the order added.
	 */
	public Iterator getAllIterator();
}
