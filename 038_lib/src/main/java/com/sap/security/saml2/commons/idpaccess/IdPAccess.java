package com.sap.security.saml2.commons.idpaccess;

import java.util.Collection;

import com.sap.security.saml2.cfg.interfaces.SAML2Config;

/**
 * What the local service provider may ask of the local identity provider running in the same
 * server: whether login sessions have IdP sessions with service providers (proxied sessions)
 * and logging those out.
 */
public interface IdPAccess {

	public void logoutServiceProviders();

	public void logoutServiceProviders(String samlConfigName);

	/**
	 * The login session is named either by its client id or by a collection of its aliases.
	 */
	public boolean hasProxiedSessions(String sessionClientId, SAML2Config cfg);

	public boolean hasProxiedSessions(Collection<String> sessionAliases, SAML2Config cfg);

	public boolean logoutProxiedSessions(Collection<String> sessionAliases, SAML2Config config);
}
