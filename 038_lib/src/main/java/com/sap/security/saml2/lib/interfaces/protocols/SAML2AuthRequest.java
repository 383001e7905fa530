package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2Scoping;

import java.util.List;

/**
 * The SAML 2.0 AuthnRequest message.
 */
public interface SAML2AuthRequest extends SAML2RequestBase
{
	/**
	 * An index must not be combined with the URL or with ProtocolBinding.
	 */
	public String getAssertionConsumerServiceURL();

	public void setAssertionConsumerServiceURL(String url);

	/**
	 * @return the AssertionConsumerServiceIndex, or null if not given.
	 */
	public Integer getAssertionConsumerServiceIndex();

	/**
	 * Takes an int, so once set this interface offers no way back to null.
	 */
	public void setAssertionConsumerServiceIndex(int index);

	public String getProtocolBinding();

	public void setProtocolBinding(String bindingURI);

	/**
	 * ForceAuthn requires a fresh login; IsPassive forbids user interaction.
	 */
	public boolean isForceAuthn();

	public void setForceAuthn(boolean forceAuthn);

	public boolean isPassive();

	public void setPassive(boolean isPassive);

	public String getNameIDPolicyFormat();

	public void setNameIDPolicyFormat(String format);

	public String getNameIDPolicySPNameQualifier();

	public void setNameIDPolicySPNameQualifier(String spNameQualifier);

	/**
	 * Whether the identity provider may create a new identifier for the principal.
	 */
	public boolean isNameIDPolicyAllowCreate();

	public void setNameIDPolicyAllowCreate(boolean allowCreate);

	/**
	 * @return the requested authentication context class references, empty if none.
	 */
	public List<String> getRequestedAuthnContextClassRefs();

	public void setRequestedAuthnContextClassRefs(List<String> classRefs);

	/**
	 * @return the comparison of the requested authentication context (exact, minimum, maximum,
	 *         better), or null.
	 */
	public String getRequestedAuthnContextComparison();

	/**
	 * When absent, the comparison defaults to exact.
	 */
	public void setRequestedAuthnContextComparison(String comparison);

	public SAML2Scoping getScoping();

	public void setScoping(SAML2Scoping scoping);
}
