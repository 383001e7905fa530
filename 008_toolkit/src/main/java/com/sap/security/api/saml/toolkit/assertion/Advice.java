package com.sap.security.api.saml.toolkit.assertion;

import java.util.Iterator;

/**
 * Represents Advice as defined in SAML Core specification 2.3.2.2.
 */
public interface Advice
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
	 * Adds an element of any other namespace.
	 * @param anyElement The element.
	 */
	public void addAnyElement(Object anyElement);

	/**
	 * @return Iterator over the added AssertionIDReferences (String).
	 */
	public Iterator getAssertionIDReferenceIterator();

	/**
	 * @return Iterator over the added Assertions.
	 */
	public Iterator getAssertionIterator();

	/**
	 * @return Iterator over all added elements, in the order added.
	 */
	public Iterator getAllIterator();
}
