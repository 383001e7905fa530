/*
 * JAAS login module that does no authentication itself and only records which authentication
 * context was used for the login. login always returns false, so its work happens in commit.
 * commit reads the provider name from options and gets the index of the login module that
 * succeeded from the engine's SharedState. It maps that index to an option named
 * authn.context.<index>, resolves that context name through the provider's local IdP
 * configuration, and adds a SAML2Principal carrying it to the subject. initialize also pushes the
 * provider's custom logon page alias into the HTTP request, and logout strips SAML2Principals from
 * the subject.
 */
package com.sap.security.saml2.idp.core.jaas;

import com.sap.engine.interfaces.security.auth.AbstractLoginModule;
import com.sap.engine.lib.security.http.HttpCallback;
import com.sap.engine.lib.security.http.HttpSetterCallback;
import com.sap.engine.services.security.login.SessionManager;
import com.sap.engine.services.security.login.SharedState;
import com.sap.engine.session.usr.UserContextException;
import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.commons.AuthnContext;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.idp.api.IdPServiceAccessor;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.security.Principal;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

public class SAML2AuthnContextLoginModule extends AbstractLoginModule {

	/**
	 * Names the SAML2 provider whose configuration is consulted; commit throws without it, while
	 * initialize just skips the alias step.
	 */
	public static final String OPTION_PROVIDER = "provider";
	/**
	 * The value of option "authn.context.N" names the authentication context to use when the login
	 * module at index N was the one that succeeded.
	 */
	public static final String OPTION_AUTHNCONTEXT_PREFIX = "authn.context.";
	
	private static final Location LOCATION = 
			Location.getLocation(SAML2AuthnContextLoginModule.class);
	
	/**
	 * Kept from initialize because getAuthnContext and getPrincipal read it later, during commit.
	 */
	private Map sharedState;
	private Map options;
	private CallbackHandler callbackHandler;
	/**
	 * Target of commit's added principal and of logout's removal.
	 */
	private Subject subject;

	public void initialize(Subject subject, CallbackHandler callbackHandler,
			Map sharedState, Map options) {
		
		final String METHOD_NAME = "initialize";
		if (LOCATION.bePath()) {
			LOCATION.entering(METHOD_NAME,
				new Object[] { subject, callbackHandler, sharedState, options });
		}
		super.initialize(subject,callbackHandler,sharedState,options);
		this.callbackHandler = callbackHandler;
		this.subject = subject;
		this.sharedState = sharedState;
		this.options = options;
		// Any failure here, such as an unknown provider or a configuration error, is only traced,
		// so a broken alias setup never stops the module from initializing.
		try {
			String idpName = (String) options.get(OPTION_PROVIDER);
			if (idpName != null) {
				SAML2Config saml2Config = getConfiguration(idpName);
				SAML2LocalIdP idpConfig = saml2Config
						.getLocalProvidersConfiguration().getLocalIdP();
				String alias = idpConfig.getCustomLogonPageAlias();
				// Null, empty or whitespace-only aliases leave the request untouched.
				if (alias != null && alias.trim().length() > 0) {
					if (LOCATION.beDebug()) {
						LOCATION.debugT("Setting redirect alias to: {0}", new Object[] {alias});
					}
					setRequestAttribute(callbackHandler, "ume.logon.application.ui_resources_alias", (Object) alias);
				}
			}
		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.DEBUG,
				"Unable to set custom logon page alias", e);
			LOCATION.debugT("Unable to set custom logon page alias for IDP");
		}
		if (LOCATION.bePath()) {
			LOCATION.exiting(METHOD_NAME);
		}
	}

	/**
	 * Nothing is put on the subject before commit, so there is nothing to undo here.
	 */
	public boolean abort() throws LoginException {
		
		final String METHOD_NAME = "abort";
		if (LOCATION.bePath()) {
			LOCATION.entering(METHOD_NAME);
		}
		if (LOCATION.bePath()) {
			LOCATION.exiting(METHOD_NAME, true);
		}
		return true;
	}

	public boolean commit() throws LoginException {
		
		final String METHOD_NAME = "commit";
		if (LOCATION.bePath()) {
			LOCATION.entering(METHOD_NAME);
		}
		
		// Checked here rather than in initialize, so a missing provider option only fails the
		// login at commit time.
		String idpName = (String) options.get(OPTION_PROVIDER);
		if (idpName == null) {
			throw new LoginException(
					"Login module option [" + OPTION_PROVIDER + "] is not configured.");
		}
				
		// Stays false when no successful login module index is known, which tells JAAS to ignore
		// this module's commit.
		boolean result = false;
		AuthnContext authnContext = getAuthnContext(idpName);
		
		if (authnContext != null) {
			// A SAML2Principal already stored in the user's session takes precedence; the new
			// principal is built from it plus the new context, not from the principal
			// authenticated now.
			SAML2Principal saml2Principal = loadSAML2Principal();
			if (saml2Principal != null) {
				saml2Principal = new SAML2Principal(saml2Principal, null, authnContext);
				if (LOCATION.beDebug()) {
					LOCATION.debugT("SAML2Principal authentication contexts merged with new " +
						"authentication context: {0}", new Object[] {authnContext});
				}
			}
			else {
				// Otherwise the principal comes from this login's shared state or subject; any
				// failure there, including finding no principal at all, becomes a LoginException
				// with the cause chained.
				Principal authenticatedPrincipal = null;
				try {
					authenticatedPrincipal = getPrincipal();
				} catch (Exception e) {
					LOCATION.traceThrowableT(Severity.ERROR,
						"Could not get authenticated principal.", e);
					LoginException le = new LoginException(
						"Could not get authenticated principal.");
					le.initCause(e);
					throw le;
				}
				
				String principalName = authenticatedPrincipal.getName();
				if (principalName == null) {
					throw new LoginException(
						"Principal does not specify authenticated username.");
				}
				
				// Built from the authenticated name (passed twice), the provider name, the
				// unspecified name ID format and the resolved context.
				saml2Principal = new SAML2Principal(
					principalName, idpName, principalName, 
					SAML2NameIdFormat.UNSPECIFIED.getName(), authnContext);
			}
			subject.getPrincipals().add(saml2Principal);
			if (LOCATION.beDebug()) {
				LOCATION.debugT("SAML2Principal added to subject: {0}", new Object[] {saml2Principal});
			}
			result = true;
		}
		
		if (LOCATION.bePath()) {
			LOCATION.exiting(METHOD_NAME, result);
		}
		return result;
	}

	/**
	 * Always returns false, so JAAS disregards this module when deciding whether authentication
	 * succeeded; it contributes only in commit.
	 */
	public boolean login() throws LoginException {
		
		final String METHOD_NAME = "login";
		if (LOCATION.bePath()) {
			LOCATION.entering(METHOD_NAME);
		}
		
		if (LOCATION.bePath()) {
			LOCATION.exiting(METHOD_NAME, false);
		}
		return false;
	}

	public boolean logout() throws LoginException {
		
		final String METHOD_NAME = "logout";
		if (LOCATION.bePath()) {
			LOCATION.entering(METHOD_NAME);
		}
		
		// Removes every SAML2Principal on the subject, including ones this module did not add.
		removePrincipal();
		
		if (LOCATION.bePath()) {
			LOCATION.exiting(METHOD_NAME, true);
		}
		return true;
	}

	/**
	 * Looks up a SAML2Principal in the current user session through SessionManager; returns null
	 * when there is none and turns UserContextException into a LoginException.
	 */
	private SAML2Principal loadSAML2Principal() throws LoginException {
		
		try {
			SAML2Principal saml2Principal =
					SessionManager.getInstance().getPrincipal(SAML2Principal.class);
			if (saml2Principal != null) {
				if (LOCATION.beDebug()) {
					LOCATION.debugT("SAML2Principal loaded from client context: {0}",
							new Object[] {saml2Principal});
				}
				return saml2Principal;
			}
			if (LOCATION.beDebug()) {
				LOCATION.debugT("SAML2Principal not found in client context.");
			}
			return null;
		} catch (UserContextException e) {
			LoginException le = new LoginException(
					"Error getting SAML2Principal from client context.");
			le.initCause(e);
			throw le;
		}
	}
	
	private void removePrincipal() {
		
		// Subject.getPrincipals(Class) returns a separate set, so removing from the subject's own
		// set inside the loop does not disturb this iterator.
		Iterator<SAML2Principal> it = subject
				.getPrincipals(SAML2Principal.class).iterator();
		while (it.hasNext()) {
			SAML2Principal saml2Principal = it.next();
			subject.getPrincipals().remove(saml2Principal);
			if (LOCATION.beDebug()) {
				LOCATION.debugT("SAML2Principal [{0}] removed from subject.",
						new Object[] {saml2Principal.getName()});
			}
		}
	}
	
	/**
	 * Example: if SharedState reports successful index 2, option "authn.context.2" is read, its
	 * value is looked up as a context name in the provider's local IdP configuration, and its
	 * name, alias and flags are copied into an AuthnContext. Throws if that option is missing, the
	 * configuration cannot be read, or the shared state is not a SharedState.
	 */
	private AuthnContext getAuthnContext(String provider)
			throws LoginException {
		
		if (sharedState instanceof SharedState) {
			int successfulLoginModuleIndex =
					((SharedState)sharedState).getSuccessfulLoginModuleIndex();
			// -1 means the engine cannot tell which login module authenticated the user; the
			// method then returns null and commit returns false.
			if (successfulLoginModuleIndex != -1) {
				String authnContextOptionName = 
						OPTION_AUTHNCONTEXT_PREFIX + String.valueOf(successfulLoginModuleIndex);
				String authnContext = (String) options.get(authnContextOptionName);
				if (authnContext == null) {
					throw new LoginException(
						"Authentication contexts cannot be determined because " +
						"login module option [" + authnContextOptionName + "] is not configured.");
				}
				if (LOCATION.beDebug()) {
					LOCATION.debugT("Authentication context: {0}", new Object[] {authnContext});
				}
				try {	
					SAML2Config saml2Config = getConfiguration(provider);
					SAML2LocalIdP idpConfig = saml2Config
							.getLocalProvidersConfiguration().getLocalIdP();
					SAML2CfgAuthenticationContext c = 
							idpConfig.getAuthenticationContextByName(authnContext);
					return new AuthnContext(
							c.getName(), c.getAlias(), c.isInteractive(), 
							c.isHTTPS(), c.isHTTP(), c.isCustom());
				} catch (SAML2ConfigurationException e) {
					LoginException le = new LoginException(
							"Error reading SAML2 configuration for provider: " + provider);
					le.initCause(e);
					throw le;
				}
			}
			if (LOCATION.beDebug()) {
				LOCATION.debugT("The login module that has done the authentication " +
						"cannot be determined.");
			}
			return null;
		}
		throw new LoginException("Shared state object passed to the " +
				"SAML2AuthnContextLoginModule is not an instance of [" +
				SharedState.class.getName() + "]");
	}
	
	/**
	 * The default IdP configuration comes from the IdP service; any other name is resolved through
	 * the global SAML2 configuration. name must be non-null, which both callers check first.
	 */
	private SAML2Config getConfiguration(String name)
			throws SAML2ConfigurationException {
		
		SAML2Config defaultIdPConfig =
				IdPServiceAccessor.getIdPService().getDefaultIdPConfiguration();
		String defaultIdPName = defaultIdPConfig
				.getLocalProvidersConfiguration().getLocalIdP().getName();
		if (name.equals(defaultIdPName)) {
			return defaultIdPConfig;
		}
		else {
			return SAML2CfgFactory.getSAML2GlobalConfig()
					.getSAML2Configuration(name);
		}
	}
	
	/**
	 * Search order: the shared-state key "javax.security.auth.login.principal", then the first
	 * engine Principal in the subject, then the first principal of any type. Throws a plain
	 * Exception when all three are empty; with several candidates, which one is first depends on
	 * the set's iteration order.
	 */
	private Principal getPrincipal() throws Exception {
		
		Principal principal = (Principal)
				sharedState.get("javax.security.auth.login.principal");
		if (principal != null) {
			if (LOCATION.beDebug()) {
				LOCATION.debugT("Main principal found in shared state: {0}",
						new Object[] {principal.getName()});
			}
		}
		else {
			if (LOCATION.beDebug()) {
				LOCATION.debugT("No main principal found in shared state.");
			}
			Set principals = subject
					.getPrincipals(com.sap.engine.lib.security.Principal.class);
			if (principals == null || principals.isEmpty()) {
				if (LOCATION.beDebug()) {
					LOCATION.debugT("No SAP principal found in subject.");
				}
				principals = subject.getPrincipals();
				if (principals == null || principals.isEmpty()) {
					throw new Exception("No principal found in shared state and subject.");
				}
				principal = (Principal) principals.iterator().next();
				if (LOCATION.beDebug()) {
					LOCATION.debugT("Principal found in subject: {0}",
						new Object[] {principal.getName()});
				}
			}
			else {
				principal =	(Principal) principals.iterator().next();
				if (LOCATION.beDebug()) {
					LOCATION.debugT("SAP principal found in subject: {0}",
							new Object[] {principal.getName()});
				}
			}
		}
		return principal;
	}
	
    /**
     * Asks the callback handler to set the named attribute on the HTTP request through an
     * HttpSetterCallback. Errors are traced and swallowed, so callers cannot tell whether the
     * attribute was set.
     */
    static void setRequestAttribute(CallbackHandler callbackHandler, String attributeName, Object attributeValue) {
    	try {
    		HttpSetterCallback sgc = new HttpSetterCallback();
    		sgc.setType(HttpCallback.REQUEST_ATTRIBUTE);
    		sgc.setName(attributeName);
    		sgc.setValue(attributeValue);
    		callbackHandler.handle(new Callback[] {sgc});
    	}
    	catch (Exception e) {
    		LOCATION.traceThrowableT(Severity.ERROR,
    			"Error setting request attribute: " + attributeName, e);
    	}
    }
}
