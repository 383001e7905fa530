package com.sap.security.saml2.idp.config.interfaces;

import java.util.List;

/**
 * One SAML 2 attribute to put into an assertion and where its values come from.
 */
public interface IUserAttribute {

	/**
	 * Source of the values: a user attribute of the identity store, constant values, or
	 * the result of the configuration's conditions.
	 */
	public enum Type {
		UME, CONSTANT, CONDITION
	}

	/**
	 * Decides which getters matter: getAlias and getNamespace for UME, getConstantValues for
	 * CONSTANT, the configuration's conditions for CONDITION.
	 */
	public Type getType();

	/**
	 * @return the name of the SAML 2 attribute
	 */
	public String getAttribute();

	/**
	 * @return the name format of the SAML 2 attribute, or null
	 */
	public String getAttributeFormat();

	/**
	 * @return the name of the user attribute in the identity store; null: the SAML 2 name is used
	 */
	public String getAlias();

	/**
	 * @return the namespace of the user attribute in the identity store
	 */
	public String getNamespace();

	/**
	 * @return the values of a constant attribute
	 */
	public List<Object> getConstantValues();
}
