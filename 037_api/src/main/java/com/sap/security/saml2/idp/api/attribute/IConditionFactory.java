package com.sap.security.saml2.idp.api.attribute;

import com.sap.security.saml2.idp.config.interfaces.IConditionDescriptor;

/**
 * This interface defines a functional interface for honoring a condition descriptor
 * and generating an evaluation function
 */
public interface IConditionFactory {	
	/**
	 * Turns a configured condition descriptor into an ICondition that can be evaluated against a
	 * subject.
	 */
	public ICondition createCondition(IConditionDescriptor condDescriptor);
}
