package com.sap.security.core.policy.assertions;

import com.sap.security.core.policy.exceptions.ProcessException;
import com.sap.security.core.policy.exceptions.VerifyException;
import com.sap.security.core.ws.mapping.ExtendableReferenceableElement;

/*
 * A common super class for all assertion types
 */
public abstract class BaseAssertion extends ExtendableReferenceableElement {
	
	/**
	 * Cached after the first call to getID, so one object keeps the same ID for its whole life.
	 */
	private String IDString = null;
	/**
	 * Shared by all assertion types and never reset; the increment is not synchronized, so
	 * concurrent first calls may give two objects the same counter value.
	 */
	private static int idCounter = 0;

	// return an ID string, composed of the type, a counter and a hash code
	public String getID() {
		// create with first use!
		if (IDString != null) {
			return IDString;
		}
		idCounter++;
		// The hash code keeps IDs apart when counter values collide, e.g.
		// "SpecVersionAssertion-3-12345678".
		IDString = getType() + "-" + idCounter + "-" + hashCode();
		return IDString;
	}
	
	
	/**
	 * Used as the first part of the ID, so it must not change after getID has been called.
	 */
	public abstract String getType();

    /* The apply method of an assertion will apply the logic of the assertion to a message 
     * 
     * @param message the message
     * @throws ProcessException
     */
    public abstract void apply(Object message, String prefix) throws ProcessException;

    /* The verify method of an assertion will check if the message fulfills the assertion
     * 
     * @param message the message
     * @throws VerifyException
     */
    public abstract void verify(Object message, String prefix) throws VerifyException;
}
