package com.sap.security.saml2.lib.interfaces.assertions;

/**
 * A condition of an assertion that is not one of the standard conditions (AudienceRestriction,
 * OneTimeUse, ProxyRestriction), so the library cannot evaluate it.
 */
public interface SAML2NonStandardDefinedCondition
{
	/**
	 * @return the condition: its JAXB form (a ConditionAbstractType) or the unknown content as
	 *         {@link AnyType}.
	 */
	public Object getCondition();
}
