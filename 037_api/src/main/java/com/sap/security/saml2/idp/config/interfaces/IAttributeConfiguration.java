package com.sap.security.saml2.idp.config.interfaces;

import java.util.List;

/**
 * User attributes to issue together with the conditions under which they are issued.
 */
public interface IAttributeConfiguration {

	public List<IUserAttribute> getUserAttributes();

	/**
	 * Attributes of type CONDITION take their values from these conditions.
	 */
	public List<IConditionDescriptor> getConditionDescriptors();
}
