package com.sap.security.saml2.lib.interfaces.protocols;

/**
 * The SAML 2.0 ManageNameIDResponse message.
 */
public interface SAML2ManageNameIDResponse extends SAML2ResponseBase
{
}
