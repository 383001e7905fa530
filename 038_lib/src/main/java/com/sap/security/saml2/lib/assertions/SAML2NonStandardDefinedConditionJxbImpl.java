/*
 * Wraps a condition the library has no type of its own for, built from a JAXB condition or from an
 * AnyType, and returns it untyped.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.interfaces.assertions.AnyType;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NonStandardDefinedCondition;
import com.sap.security.saml2.lib.jaxb.assertion.ConditionAbstractType;

/**
 * JAXB implementation of a condition the library does not know.
 */
public class SAML2NonStandardDefinedConditionJxbImpl implements SAML2NonStandardDefinedCondition {

	/**
	 * The field is typed Object because it holds either constructor argument, so callers must
	 * check its type before casting it.
	 */
	private final Object condition;

	public SAML2NonStandardDefinedConditionJxbImpl(ConditionAbstractType condition) {
		this.condition = condition;
	}

	public SAML2NonStandardDefinedConditionJxbImpl(AnyType condition) {
		this.condition = condition;
	}

	public Object getCondition() {
		return condition;
	}
}
