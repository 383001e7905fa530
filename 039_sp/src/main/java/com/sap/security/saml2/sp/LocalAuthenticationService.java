/*
 * Handles SAML2 login, logout and the redirect to the identity provider when that provider is
 * configured as local to this service provider. A login call either accepts an existing
 * SAML2Principal, which gives single sign-on between applications, or signals an authentication
 * challenge; the caller then uses redirectToIdP to send the browser to the configured single
 * sign-on location. When authentication is forced, redirectToIdP stores a timestamp under a fixed
 * attribute key, and the next login reads and clears it to check that authentication happened
 * after that point. Logout chooses a back-channel call or a front-channel redirect from the URL
 * binding parameter or the configured direction.
 */
package com.sap.security.saml2.sp;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2BindingDirection;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.commons.AuthnContextList;
import com.sap.security.saml2.commons.AuthnContextsMapping;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.commons.idpaccess.IdPAccessor;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

public class LocalAuthenticationService {

    /** Trace location. */
    private final static Location LOCATION = Location.getLocation(LocalAuthenticationService.class);

    /** Security category. */
    private final static Category CATEGORY = Category.getCategory(Category.SYS_SECURITY,
            "Authentication");

    /**
     * Supplies every configuration value used here: force and passive flags, authentication
     * contexts, local provider and IdP, and the default-configuration switch.
     */
    private ConfigurationManager configManager;

    private CallbackHandler callbackHandler;

    private SAML2Principal saml2Principal;

    /**
     * Receives the outcome of login: either the local user and status, or the credential-not-found
     * signal.
     */
    private LoginResult loginResult;

    /**
     * Shared with the caller; logout writes an explanatory message into it under a fixed key when
     * SLO is disabled.
     */
    private Map<String, Object> sharedState;

    /**
     * Stores the given references without checking them; saml2Principal may be null, and login
     * treats that as having no prior authentication.
     */
    LocalAuthenticationService(ConfigurationManager configManager, CallbackHandler callbackHandler,
            SAML2Principal saml2Principal, LoginResult loginResult, Map<String, Object> sharedState) {
        this.configManager = configManager;
        this.callbackHandler = callbackHandler;
        this.saml2Principal = saml2Principal;
        this.loginResult = loginResult;
        this.sharedState = sharedState;
    }

    /**
     * Any failure, including the missing-location LoginException raised inside, reaches the caller
     * wrapped as "Error redirecting to local IdP." with the original exception as its cause.
     */
    void redirectToIdP() throws LoginException {
        try {

            // The timestamp must be stored before the redirect so that the later login can require
            // an authentication newer than this moment.
            if (configManager.getForceAuthentication() == true) {
                setTimeStampInSession();
            }

            String ssoLocation = configManager.getLocalIdP().getSingleSignOnLocationHardCoded();
            // A null or empty location is rejected here, and the catch block below then wraps that
            // error.
            if (ssoLocation == null || ssoLocation.length() == 0) {
                throw new LoginException(
                        "Single Sign-On hard coded location is not configured in the local IdP configuration.");
            }

            // The string may end with ';'; buildRedirectUrlLocalIdP strips one trailing ';' before
            // appending it.
            String authnContexts = AuthnContextsMapping.buildAuthnContextString(configManager
                    .getAuthenticationContexts().getNames());
            String relayState = SAML2LoginModuleUtil.getRelativeUrl(callbackHandler);
            String authnType = null;
            // Forced takes precedence over passive; when neither is set authnType stays null and
            // no policy parameter is added to the URL.
            if (configManager.getForceAuthentication() == true) {
                authnType = "forced";
            } else if (configManager.isPassive() == true) {
                authnType = "passive";
            }

            String redirectUrl = buildRedirectUrlLocalIdP(ssoLocation, relayState, authnType, authnContexts);
            SAML2LoginModuleUtil.redirect(callbackHandler, redirectUrl);
        } catch (Exception e) {
            LoginException le = new LoginException("Error redirecting to local IdP.");
            le.initCause(e);
            throw le;
        }

    }

    /**
     * When IdP-initiated SLO is disabled this returns normally after recording the reason in
     * sharedState, so the caller only ends the local context.
     */
    void logout() throws LoginException {

        LOCATION.infoT("Service Provider triggers logout to local Identity Provider.");

        SAML2LocalIdP localIdP = configManager.getLocalIdP();
        if (!localIdP.isIdPInitiatedSLOEnabled()) {
            String message = "Local Service Provider will not redirect to local Identity Provider to perform a logout because IdP-Initiated SLO has been disabled in the configuration. Local context will be terminated.";
            LOCATION.debugT(message);
            sharedState.put("com.sap.security.saml2.sp.SAML2LoginModule_LoginModuleDetails", message);
            return;
        }

        try {
            SAML2BindingDirection bindingDirection = getSLOBindingDirection();

            // On the back channel no browser redirect happens and the method returns normally once
            // the provider access call completes.
            if (SAML2BindingDirection.BACK_CHANNEL == bindingDirection) {
                // performing back-channel logout
                if (configManager.isDefaultSAML2Configuration()) {
                    // In the default configuration every service provider is logged out without a
                    // name; otherwise the call is limited by the local IdP's name.
                    IdPAccessor.getInstance().getIdentityProviderAccess().logoutServiceProviders();
                } else {
                    String localIdPName = localIdP.getName();
                    IdPAccessor.getInstance().getIdentityProviderAccess().logoutServiceProviders(localIdPName);
                }

                LOCATION.debugT("Local Logout executed over back-channel.");
            } else if (SAML2BindingDirection.FRONT_CHANNEL == bindingDirection) {
                // performing front-channel logout via HTTP redirect
                String redirectUrl = null;
                String sloLocation = configManager.getLocalIdP().getSingleLogoutLocationHardCoded();
                if (sloLocation == null || sloLocation.length() == 0) {
                    throw new LoginException(
                            "Single Logout hard coded location is not configured in the local IdP configuration.");
                }

                // Only non-default configurations get the local provider name inserted into the
                // location.
                if (configManager.isDefaultSAML2Configuration()) {
                    redirectUrl = sloLocation;
                } else {
                    SAML2LocalProvider localProvider = configManager.getLocalProvider();
                    redirectUrl = SAML2LoginModuleUtil.addProviderNameToUrl(sloLocation, localProvider.getName());
                }

                String relayState = SAML2LoginModuleUtil.getOriginalUrl(callbackHandler);
                // The original URL is form-encoded in UTF-8; for example "/app?x=1" becomes
                // "%2Fapp%3Fx%3D1".
                redirectUrl += "?" + "RelayState" + "=" + URLEncoder.encode(relayState, "UTF-8");

                if (LOCATION.beDebug()) {
                    LOCATION.debugT("Local Logout front-channel redirect URL: {0}", new Object[] { redirectUrl });
                }

                SAML2LoginModuleUtil.redirect(callbackHandler, redirectUrl);
                // On the front-channel path the method always ends with this exception after the
                // redirect has been issued; the first catch below rethrows it unchanged instead of
                // wrapping it.
                throw new LoginException("Executing Local Logout.");
            }
        } catch (LoginException e) {
            throw e;
        } catch (Exception e) {
            LoginException le = new LoginException("Could not perform Local Logout.");
            le.initCause(e);
            throw le;
        }
    }

    /**
     * With no principal a challenge is issued immediately; with a principal, the provider name,
     * the forced-authentication timestamp and the context sufficiency are checked, in that order.
     */
    void login() throws LoginException {
        if (saml2Principal != null) {
            // principal exists
            // check provider name and authentication contexts
            try {
                SAML2LocalProvider localProvider = configManager.getLocalProvider();
                // The comparison ignores case; a mismatch is logged as a warning and ends the
                // login with a LoginException that the catch passes on unchanged.
                if (saml2Principal.getIdPName().equalsIgnoreCase(localProvider.getName()) == false) {
                    SimpleLogger
                            .log(Severity.WARNING,
                                    CATEGORY,
                                    LOCATION,
                                    "ASJ.saml20_sp.000008",
                                    "Local Provider [{0}] is different from the provider [{1}] set in the SAMLPrincipal.",
                                    new Object[] { localProvider.getName(), saml2Principal.getIdPName() });
                    // local provider name is different from provider saved in principal, throw LoginException
                    throw new LoginException("Local provider name is different from provider saved in SAML2Principal.");
                }

                AuthnContextList authenticatedContexts = saml2Principal.getAuthnContexts();
                if (LOCATION.beDebug()) {
                    LOCATION.debugT("Authenticated contexts in principal: {0}", new Object[] { authenticatedContexts });
                }
                // get contexts from configuration
                AuthnContextList configuredContexts = configManager.getAuthenticationContexts();
                if (LOCATION.beDebug()) {
                    LOCATION.debugT("Configured contexts for the application: {0}",
                            new Object[] { configuredContexts });
                }

                // check force authentication make sure authentication occurred after
                // forced authentication request timestamp
                boolean shouldChallenge = false;
                // The timestamp is read and cleared here, so a second login without a new redirect
                // finds no stored value in the session or runtime model.
                if (configManager.getForceAuthentication() == true) {
                    Long timeStamp = getTimeStampFromSession();

                    boolean hasInteractiveAuthentication = false;
                    // With no configured contexts the check uses the boolean overload; otherwise
                    // the authenticated contexts must satisfy the configured ones after the
                    // timestamp.
                    if (configuredContexts.isEmpty()) {
                        hasInteractiveAuthentication = authenticatedContexts.hasAuthnContext(timeStamp,
                                configManager.getForceAuthentication());
                    } else {
                        hasInteractiveAuthentication = authenticatedContexts.hasAuthnContext(timeStamp,
                                configuredContexts);
                    }
                    shouldChallenge = !hasInteractiveAuthentication;
                }

                // The sufficiency check runs only if the forced check did not already demand a
                // challenge; an empty configured list accepts any authenticated contexts.
                if (!shouldChallenge) {
                    // make sure authentication context is sufficient for the application
                    // check if the authenticated contexts are sufficient for the application
                    boolean isSufficientContexts = configuredContexts.isEmpty()
                            || authenticatedContexts.hasSufficient(configuredContexts);
                    shouldChallenge = !isSufficientContexts;
                }

                if (shouldChallenge)
                    authenticationChallenge();
                else {
                    // Single Sign-On between Applications
                    ssoBetweenApplications();
                    // If the request that started the flow was a POST, its parameters stored by
                    // buildRedirectUrlLocalIdP are restored now.
                    if (SAML2LoginModuleUtil.isOriginalRequestPost(callbackHandler)) {
                        SAML2LoginModuleUtil.restorePostParams(callbackHandler);
                    }
                }
            } catch (LoginException e) {
                throw e;
            } catch (Exception e) {
                LoginException le = new LoginException("Local login failed.");
                le.initCause(e);
                throw le;
            }
        } else {
            // no principal exists
            // authenticate with credentials
            authenticationChallenge();
        }
    }

    /**
     * Adds no logic of its own: it logs and passes the credential-not-found signal to loginResult,
     * which decides what the caller sees.
     */
    private void authenticationChallenge() throws LoginException {
        LOCATION.debugT("Service Provider triggers Initial Authentication Challenge.");
        LOCATION.infoT("Service Provider triggers authentication to local Identity Provider.");
        loginResult.throwCredentialNotFoundException("Authentication Challenge due to missing credentials.");
    }

    /**
     * Marks login as done without a new challenge, using the principal's name as the local user
     * and the fixed status value 5.
     */
    private void ssoBetweenApplications() {
        LOCATION.debugT("Service Provider performs Single Sign-On between Applications.");
        loginResult.setLocalUser(saml2Principal.getName());
        loginResult.setLoginStatus((byte) 5);
    }

    /**
     * The value is milliseconds since the epoch; anonymous sessions keep it in the runtime model,
     * other sessions in the application session, both under the key getTimeStampFromSession reads.
     */
    private void setTimeStampInSession() throws Exception {
        long ts = Calendar.getInstance().getTimeInMillis();
        if (SAML2LoginModuleUtil.isSessionAnonymous()) {
            SAML2LoginModuleUtil.setRuntimeModelAttribute(callbackHandler,
                    "com.sap.security.saml2.sp.LocalAuthnTimeStamp", ts);
            if (LOCATION.beDebug()) {
                LOCATION.debugT("Force authentication required. TimeStamp set in runtime model: {0}",
                        new Object[] { ts });
            }
        } else {
            SAML2LoginModuleUtil.setSessionAttribute(callbackHandler,
                    "com.sap.security.saml2.sp.LocalAuthnTimeStamp", ts);
            if (LOCATION.beDebug()) {
                LOCATION.debugT("Force authentication required. TimeStamp set in application session: {0}",
                        new Object[] { ts });
            }
        }
    }

    /**
     * The result starts at 0L and stays so during session prolongation, where the stored attribute
     * is neither read nor removed; if the attribute is absent the cast yields null, which is
     * returned as is.
     */
    private Long getTimeStampFromSession() throws Exception {
        Long timeStamp = 0L;
        if (SAML2LoginModuleUtil.isSessionAnonymous()) {
            // retrieve time stamp from runtime model
            timeStamp = (Long) SAML2LoginModuleUtil.removeRuntimeModelAttribute(callbackHandler,
                    "com.sap.security.saml2.sp.LocalAuthnTimeStamp");
            if (LOCATION.beDebug()) {
                LOCATION.debugT(
                        "Authentication type is forced. Application session is anonymous. TimeStamp retrieved from runtime model: {0}",
                        new Object[] { timeStamp });
            }
        } else if (!SAML2LoginModuleUtil.isSessionProlongation(callbackHandler)) {
            // retrieve time stamp from session
            timeStamp = (Long) SAML2LoginModuleUtil.getSessionAttribute(callbackHandler,
                    "com.sap.security.saml2.sp.LocalAuthnTimeStamp");
            if (LOCATION.beDebug()) {
                LOCATION.debugT(
                        "Authentication type is forced. Application session is not anonymous. TimeStamp retrieved from session: {0}",
                        new Object[] { timeStamp });
            }
            // remove time stamp from session
            SAML2LoginModuleUtil.setSessionAttribute(callbackHandler,
                    "com.sap.security.saml2.sp.LocalAuthnTimeStamp", null);
            if (LOCATION.beDebug()) {
                LOCATION.debugT("TimeStamp removed from session successfully.");
            }
        }

        return timeStamp;
    }

    /**
     * Builds the single sign-on URL with RelayState and optional policy and context parameters;
     * for example, location "/sso", relay "/app", type "forced" and contexts "A;B;" give
     * "/sso?RelayState=%2Fapp&saml2authnpolicy=forced&saml2authncontexts=A;B".
     */
    private String buildRedirectUrlLocalIdP(String ssoLocation, String relayState, String authnType,
            String authnContexts) throws UnsupportedEncodingException {

        StringBuilder redirectUrl = new StringBuilder();
        if (configManager.isDefaultSAML2Configuration() == false) {
            SAML2LocalProvider localProvider = configManager.getLocalProvider();
            redirectUrl.append(SAML2LoginModuleUtil.addProviderNameToUrl(ssoLocation, localProvider.getName()));
        } else {
            redirectUrl.append(ssoLocation);
        }

        redirectUrl.append("?");
        redirectUrl.append("RelayState");
        redirectUrl.append("=");
        // Only the relay state is URL-encoded; the policy and context values are appended as they
        // are.
        redirectUrl.append(URLEncoder.encode(relayState, "UTF-8"));

        if (authnType != null) {
            redirectUrl.append("&");
            redirectUrl.append("saml2authnpolicy");
            redirectUrl.append("=");
            redirectUrl.append(authnType);
        }
        // authnContexts must not be null here; an empty string adds no context parameter.
        if (authnContexts.length() != 0) {
            if (authnContexts.endsWith(";")) {
                // remove trailing ';'
                authnContexts = authnContexts.substring(0, authnContexts.length() - 1);
            }

            redirectUrl.append("&");
            redirectUrl.append("saml2authncontexts");
            redirectUrl.append("=");
            redirectUrl.append(authnContexts);
        }

        String url = redirectUrl.toString();
        // For a POST request the parameters are stored before the redirect and the URL is marked,
        // so login can restore them when the browser returns.
        if (SAML2LoginModuleUtil.isRequestPost(callbackHandler)) {
            SAML2LoginModuleUtil.storePostParams(callbackHandler);
            url = SAML2LoginModuleUtil.addSAML2PostParameter(url);
        }

        if (LOCATION.beDebug()) {
            LOCATION.debugT("Local login is using redirect URL: {0}", new Object[] { url });
        }
        return url;
    }

    /**
     * A binding given as a URL parameter overrides the configured direction: SOAP selects the back
     * channel and every other binding the front channel.
     */
    private SAML2BindingDirection getSLOBindingDirection() throws LoginException {
        SAML2Binding binding = configManager.getBindingFromURLParameter();
        SAML2BindingDirection bindingDirection = null;
        if (binding != null) {
            if (SAML2Binding.SOAP_BINDING.equals(binding)) {
                bindingDirection = SAML2BindingDirection.BACK_CHANNEL;
            } else {
                bindingDirection = SAML2BindingDirection.FRONT_CHANNEL;
            }

            if (LOCATION.beDebug()) {
                LOCATION.debugT(
                        "IdP-Initiated SLO binding direction [{0}] selected based on binding [{1}] specified by URL parameter.",
                        new Object[] { bindingDirection, binding.getName() });
            }
        } else {
            SAML2LocalIdP localIdP = configManager.getLocalIdP();
            // get the direction already set in configuration
            bindingDirection = localIdP.getIdPInitiatedSingleLogoutDirection();
            // Without a URL parameter the configured direction is mandatory; a null value ends
            // logout with this LoginException, which logout passes through unchanged.
            if (bindingDirection == null) {
                throw new LoginException("IdP-Initated SLO direction is not configured.");
            }

            if (LOCATION.beDebug()) {
                LOCATION.debugT("IdP-Initiated SLO binding direction: [{0}]", new Object[] { bindingDirection });
            }
        }

        return bindingDirection;
    }

}
