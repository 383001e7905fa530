package com.sap.security.saml2.lib.interfaces.protocols;

/**
 * The SAML 2.0 LogoutResponse message.
 */
public interface SAML2LogoutResponse extends SAML2ResponseBase
{
}
