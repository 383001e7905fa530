package com.sap.security.saml2.lib.interfaces.protocols;

/**
 * A SAML 2.0 request message (RequestAbstractType).
 */
public interface SAML2RequestBase extends SAML2ProtocolToken
{
}
