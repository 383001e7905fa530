/*
 * Four operational modes: SAML 2.0 disabled, service provider, identity provider, or both.
 */
package com.sap.security.saml2.cfg.enums;

public enum SAML2OperationalMode {

	DISABLE_SAML2,
	SERVICE_PROVIDER,
	IDENTITY_PROVIDER,
	IDENTITY_AND_SERVICE_PROVIDERS

}
