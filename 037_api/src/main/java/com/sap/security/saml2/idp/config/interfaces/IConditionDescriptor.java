package com.sap.security.saml2.idp.config.interfaces;

import java.util.List;

/**
 * Describes a condition on the subject: membership in groups or roles.
 */
public interface IConditionDescriptor {

	public enum Type {
		GROUP, ROLE
	}

	/**
	 * How the elements combine: the subject must match all of them or any one.
	 */
	public enum Operator {
		AND, OR
	}

	public Type getType();

	public boolean isNegated();

	/**
	 * Group or role names, depending on getType(), combined by getLogicalOperator().
	 */
	public List<String> getElements();

	public Operator getLogicalOperator();
}
