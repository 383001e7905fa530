package com.sap.security.saml2.idp.config.condition;

import java.util.List;

import com.sap.security.saml2.idp.config.interfaces.IAttributeConfiguration;
import com.sap.security.saml2.idp.config.interfaces.IConditionDescriptor;
import com.sap.security.saml2.idp.config.interfaces.IUserAttribute;

/**
 * Builds attribute configurations step by step: buildConfiguration() starts a new one, the
 * other build methods add to it, getConfiguration() returns it.
 */
public interface IConfigurationBuilder {

	/**
	 * Call first; the other build methods add to the configuration started by the latest call.
	 */
	public void buildConfiguration();

	/**
	 * constantValues may be null.
	 */
	public void buildUserAttribute(IUserAttribute.Type type, String attribute, String attributeFormat,
			String alias, String namespace, List<?> constantValues);

	public void buildConditionDescriptor(IConditionDescriptor.Type type, boolean negated, List<String> elements,
			IConditionDescriptor.Operator operator);

	public IAttributeConfiguration getConfiguration();
}
