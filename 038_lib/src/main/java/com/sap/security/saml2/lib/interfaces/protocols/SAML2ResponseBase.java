package com.sap.security.saml2.lib.interfaces.protocols;

import com.sap.security.saml2.lib.interfaces.assertions.AnyType;

import java.util.List;

/**
 * A SAML 2.0 response message (StatusResponseType).
 */
public interface SAML2ResponseBase extends SAML2ProtocolToken
{
	/**
	 * The ID of the request answered; null for an unsolicited response.
	 */
	public String getInResponseTo();

	public void setInResponseTo(String inResponseTo);

	/**
	 * @return the URI of the top level status code.
	 */
	public String getTopLevelStatusCode();

	/**
	 * @return the URI of the second level status code, or null.
	 */
	public String getSecondLevelStatusCode();

	/**
	 * The top-level code has no setter; it is fixed at construction.
	 */
	public void setSecondLevelStatusCode(String code);

	public String getStatusMessage();

	public void setStatusMessage(String statusMessage);

	/**
	 * Additional status details as arbitrary content.
	 */
	public List<AnyType> getStatusDetail();

	public void setStatusDetail(List<AnyType> statusDetail);
}
