/*
 * Declares four ways for other components to get an SSO artifact for a named recipient SP and its
 * SAML2AssertionRequirements. An assertion comes as an object or an XML string, and a response as
 * a SAML2Response or an XML string; each can fail with SAML2Exception or
 * SAML2ConfigurationException.
 */
package com.sap.security.saml2.idp.api.services;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;

/**
 * Lets other components obtain SAML 2 assertions and responses for the current user.
 */
public interface IdPExternalSSOService {

	public Object createSAML2Assertion(String recipientSPName, SAML2AssertionRequirements requirements) throws SAML2Exception, SAML2ConfigurationException;

	public String createSAML2AssertionAsXML(String recipientSPName, SAML2AssertionRequirements requirements) throws SAML2Exception, SAML2ConfigurationException;

	public SAML2Response createSAML2Response(String recipientSPName, SAML2AssertionRequirements requirements) throws SAML2Exception, SAML2ConfigurationException;

	public String createSAML2ResponseAsXML(String recipientSPName, SAML2AssertionRequirements requirements) throws SAML2Exception, SAML2ConfigurationException;

}
