package com.sap.security.saml2.sp;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.commons.AuthnContext;
import com.sap.security.saml2.commons.SAML2LMProxyingData;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;

/**
 * Steps of the SAML2 login module that build its configuration, the authentication context and
 * the principal.
 */
class Utils {

	/**
	 * The configuration of the login: the local provider named in the options (as the identity
	 * provider passes it when it authenticates through this service provider), else the default one.
	 */
	static ConfigurationManager loadConfigurationManager(Map options, CallbackHandler callbackHandler,
			LoginResult loginResult) {
		// Without a provider name in the options, the default local provider is used.
		String providerName = new SAML2LMProxyingData(options).getProviderName();
		if (providerName != null) {
			return new ConfigurationManager(providerName, callbackHandler, options, loginResult);
		}
		return new ConfigurationManager(callbackHandler, options, loginResult);
	}

	/**
	 * The authentication context the identity provider asserted, as configured on the local
	 * provider; a context the configuration does not know counts as non-interactive.
	 */
	static AuthnContext getAuthenticationContext(ConfigurationManager configManager, LoginResult loginResult) {
		// A null name is not looked up and gives a context whose name and alias are null.
		String name = loginResult.getAuthenticationContext();
		SAML2CfgAuthenticationContext c = (name == null) ? null
				: configManager.getLocalProvider().getAuthenticationContextByName(name);
		if (c == null) {
			// An unknown or null context gets its asserted name as both name and alias, and counts
			// as not interactive, HTTPS and HTTP, and not custom. The argument order is the same
			// as in the call below.
			return new AuthnContext(name, name, false, true, true, false);
		}
		return new AuthnContext(c.getName(), c.getAlias(), c.isInteractive(), c.isHTTPS(), c.isHTTP(), c.isCustom());
	}

	/**
	 * The principal after this login: the existing one with the new session index and context when
	 * it is the same federation (identity provider and NameID), else a new one.
	 */
	static SAML2Principal createSAML2Principal(SAML2Principal existing, AuthnContext authnContext,
			LoginResult loginResult, String spName) {
		// String.valueOf makes a null on the existing principal compare as "null". A null IdP name
		// or NameID in the login result never matches, so it always gives a new principal.
		if (existing != null && String.valueOf(existing.getIdPName()).equals(loginResult.getIdpName())
				&& String.valueOf(existing.getNameId()).equals(loginResult.getPrincipalNameId())) {
			// Everything else is kept from the existing principal; only the session index and the
			// context come from this login.
			return new SAML2Principal(existing, loginResult.getSessionIndex(), authnContext);
		}
		return new SAML2Principal(loginResult.getLocalUser(), loginResult.getIdpName(), loginResult.getPrincipalNameId(),
				loginResult.getPrincipalNameIdFormat(), loginResult.getSubjectNameIdNameQualifier(),
				loginResult.getSubjectNameIdSPNameQualifier(), loginResult.getNameIdSPProvidedId(), spName, authnContext,
				loginResult.getIdpProxyContext(), loginResult.getSessionIndex());
	}

	/**
	 * The attributes of the assertion, encrypted ones decrypted with the local provider's key.
	 */
	static AttributeValues extractAttributeValues(SAML2Assertion assertion, ConfigurationManager configManager)
			throws SAML2Exception {
		try {
			return SAML2Utils.extractAttributeValues(assertion,
					configManager.getLocalProvider().getPrivateKeyForEncryption());
		} catch (SAML2ConfigurationException e) {
			// Turns the configuration error into a SAML2Exception, so callers handle a single
			// exception type.
			throw new SAML2Exception("The decryption key of the local provider cannot be read.", e);
		}
	}

	static void removePrincipal(Subject subject) {
		// Removes every SAML2Principal and keeps all other principals. On a read-only subject,
		// Subject rejects the change with IllegalStateException.
		subject.getPrincipals().removeIf(p -> p instanceof SAML2Principal);
	}
}
