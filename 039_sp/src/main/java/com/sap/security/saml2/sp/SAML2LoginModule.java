/*
 * Acts as a JAAS login module for SAML 2.0 single sign-on on the service-provider side, with a
 * branch that hands login and logout to a local identity-provider service when the configuration
 * asks for it. initialize fixes the execution mode (default, test or disabled), loads any
 * SAML2Principal already held by the client context and builds the helper services. login reads a
 * SAMLResponse, artifact or PAOS message from the request, loads the matching configuration and
 * chooses initial authentication, resumption, re-authentication, session prolongation or SSO
 * between applications, leaving a numeric status in the LoginResult. commit and abort branch on
 * that status: commit adds the principal to the Subject, while abort sends an AuthnRequest,
 * redirects to IdP discovery, or saves the LoginResult in the HTTP session so that a later request
 * carrying the same token ID can resume. logout drives SP-initiated global logout over the SOAP,
 * redirect, POST or artifact bindings.
 */
package com.sap.security.saml2.sp;

import com.sap.engine.interfaces.security.auth.AbstractLoginModule;
import com.sap.engine.interfaces.security.auth.RestoreOriginalHTTPMethodCallback;
import com.sap.engine.services.security.login.SessionManager;
import com.sap.engine.session.usr.UserContextException;
import com.sap.security.api.IUser;
import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.saml2.cfg.enums.ComparisonMethod;
import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2ExtensionSupplierDescriptor;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalProvider;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP;
import com.sap.security.saml2.commons.AuthnContext;
import com.sap.security.saml2.commons.AuthnContextList;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.attributes.AttributeValuePair;
import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.bindings.HTTPRedirectBindingDeflate;
import com.sap.security.saml2.lib.bindings.PAOSDataFactory;
import com.sap.security.saml2.lib.bindings.PAOSHTTPBinding;
import com.sap.security.saml2.lib.callbacks.SAML2GetterCallbacksPAOSHeaders;
import com.sap.security.saml2.lib.callbacks.SAML2GetterCallbacksPAOSMessage;
import com.sap.security.saml2.lib.callbacks.SAML2SetterCallbacksPAOSMessage;
import com.sap.security.saml2.lib.callbacks.SAMLSetterCallback;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.common.exceptions.SAML2AlreadyConsumedException;
import com.sap.security.saml2.lib.extensions.SAML2ExtensionService;
import com.sap.security.saml2.lib.extensions.SAML2MessageDescriptorImpl;
import com.sap.security.saml2.lib.extensions.SAML2MessageType;
import com.sap.security.saml2.lib.extensions.SAML2ProviderType;
import com.sap.security.saml2.lib.interfaces.assertions.AnyType;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPEntry;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPList;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Scoping;
import com.sap.security.saml2.lib.interfaces.bindings.ECPResponseMessage;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderECPRequest;
import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderPAOSRequest;
import com.sap.security.saml2.lib.interfaces.extensions.SAML2ExtensionSupplier;
import com.sap.security.saml2.lib.interfaces.extensions.SAML2MessageDescriptor;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.security.saml2.lib.protocols.SAML2AuthnRequestJxbImpl;
import com.sap.security.saml2.sp.exception.LoginFailedException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps per-login state in instance fields: login fills in the token, binding, relay state and
 * status, and commit, abort and logout read them later, so these methods depend on the JAAS order
 * initialize, login, then commit or abort. login, commit, abort and logout each check for the
 * disabled mode first and return false (or throw, in login) before they touch helpers that
 * initialize may have left null.
 */
public class SAML2LoginModule extends AbstractLoginModule {

	private static final Location LOCATION = Location
			.getLocation(SAML2LoginModule.class);

	/**
	 * Operator-facing messages with message IDs go to this category through SimpleLogger, while
	 * LOCATION carries the developer trace.
	 */
	private static final Category CATEGORY = Category.getCategory(
			Category.SYS_SECURITY, "Authentication");

	/**
	 * Shared with the other modules of the login stack. This module reads the login name and the
	 * session-logout flag from it, and writes the login name, the principal and the
	 * "create_ticket" request.
	 */
	private Map<String, Object> sharedState;

	/**
	 * Login module options. The code reads "mode" (test or disabled), "access.type" (local) and
	 * "DoNotLogoutResources" (a comma-separated list of paths).
	 */
	private Map<String, String> options;

	private CallbackHandler callbackHandler;

	private Subject subject;

	/**
	 * Execution mode as set by determineExecutionMode: 0 default, 1 test, 2 disabled. login also
	 * switches to 2 when loadConfigurations reports that SAML2 cannot run for the request.
	 */
	private byte execMode = 0;

	/**
	 * True when the option "access.type" equals "local", ignoring case. login then rejects any
	 * SAML2 token that arrives in the request.
	 */
	private boolean isLocalAccess = false;

	/**
	 * Tells the two disabled cases apart. It is set when SAML2 is disabled by option or by
	 * configuration, so login returns false quietly. It stays false when the URL parameter
	 * disabled SAML2, so login throws instead.
	 */
	private boolean isDisabledByOptionOrConfig = false;

	/**
	 * Principal from an earlier SAML2 login in this client context, or null when there is none.
	 * Null sends remoteLogin down the first-login path. commit, federation and virtual-user
	 * wrapping may later replace it with a newly built principal.
	 */
	private SAML2Principal saml2Principal;

	/**
	 * Response read from the request (POST or PAOS) or obtained by resolving an artifact.
	 * readSAML2TokenFromRequest sets at most one of this field and saml2Artifact from the request
	 * itself.
	 */
	private SAML2Response saml2Response;

	/**
	 * Artifact read from the request. When it is set, the response is fetched through the artifact
	 * service before validation, and validation is told that the message did not come through the
	 * front channel.
	 */
	private SAML2Artifact saml2Artifact;

	private SAML2Assertion saml2Assertion;

	/**
	 * Binding that the incoming message used, or null when no message arrived;
	 * checkSupportedBinding compares it with the SP's assertion consumer bindings.
	 */
	private SAML2Binding saml2Binding;

	/**
	 * RelayState of the incoming message. It carries the name of the OriginalUrlCookie, so it is
	 * passed to removeCookie on both the success and the failure paths.
	 */
	private String relayState;

	/**
	 * Status and data of this login. isToResumeAuthentication may swap it for the copy saved in
	 * the HTTP session, and abort may save it there again when the overall login fails.
	 */
	private LoginResult loginResult;

	/**
	 * Created in initialize from the options. login calls loadConfigurations to select the local
	 * provider and the trusted IdP for this request, and logout selects them from the principal
	 * instead.
	 */
	private ConfigurationManager configManager;

	private LocalAuthenticationService localAuthnService;

	private UserMappingService userMappingService;

	private SessionManager sessionManager;

	/**
	 * Collects the diagnostic entries shown in test mode. It stays null when initialize returns
	 * early for the disabled mode.
	 */
	private TestOutputFormatter testOutput = null;

	/**
	 * Resolved once when the class loads. It is null when the lookup fails, and in that case
	 * setNameIdAttribute only logs a warning instead of storing the cluster NameID value.
	 */
	private static Method setSecurityAttributeToCurrentSessionMethod;

	static {
		// The lookup uses reflection so that the class still loads against a SessionManager
		// without this method. Any exception is traced at debug level only and leaves the field
		// null.
		try {
			setSecurityAttributeToCurrentSessionMethod = SessionManager.class
					.getMethod("setSecurityAttributeToCurrentSession",
							String.class);
			if (setSecurityAttributeToCurrentSessionMethod == null) {
				if (LOCATION.beDebug()) {
					LOCATION.debugT("No method 'setSecurityAttributeToCurrentSession(String)' found inside SessionManager class.");
				}
			}
		} catch (Exception e) {
			LOCATION.traceThrowableT(
					Severity.DEBUG,
					"Method setSecurityAttributeToClientContext is not available in the security service.",
					e);
		}
	}

	/**
	 * In the disabled mode the method returns right after determineExecutionMode, which leaves
	 * testOutput, sessionManager and both helper services null. That is why each lifecycle method
	 * checks execMode before it uses them.
	 */
	public void initialize(Subject subject, CallbackHandler callbackHandler,
			Map sharedState, Map options) {
		final String METHOD_NAME = "initialize";

		if (LOCATION.bePath()) {
			LOCATION.entering(METHOD_NAME, new Object[] { subject,
					callbackHandler, sharedState, options });
		}
		super.initialize(subject, callbackHandler, sharedState, options);

		this.callbackHandler = callbackHandler;
		this.subject = subject;
		this.sharedState = sharedState;
		this.options = options;

		// A new LoginResult is created on every initialization, and it must exist before
		// loadConfigurationManager runs, because that call receives it.
		this.loginResult = new LoginResult();

		// The configuration manager has to exist before determineExecutionMode, which reads the
		// provider selection service and the SAML2 functionality flag from it.
		this.configManager = Utils.loadConfigurationManager(options,
				callbackHandler, loginResult);

		if (!determineExecutionMode()) {
			return;
		}

		// should not be set in constructor because would be invoked if
		// LoginModule is disabled
		determineAccessType();
		testOutput = new TestOutputFormatter(execMode);

		// sessionManager must be set before loadSAML2Principal reads from it, and the principal
		// must be loaded before LocalAuthenticationService is built, because its constructor
		// receives the principal.
		this.sessionManager = SessionManager.getInstance();
		loadSAML2Principal();

		localAuthnService = new LocalAuthenticationService(configManager,
				callbackHandler, saml2Principal, loginResult, sharedState);
		userMappingService = new UserMappingService(configManager, loginResult,
				sharedState);

		// If the session is being logged out and a logon ticket is in the subject, this sets the
		// shared "create_ticket" key.
		markLogonTicketForDeletion();

		if (LOCATION.bePath()) {
			LOCATION.exiting(METHOD_NAME);
		}
	}

	/**
	 * Reacts to the status that login left behind. Status 0 starts the round trip to an IdP,
	 * statuses 7 and 6 lead to IdP selection or discovery, status 4 prepares account linking,
	 * status 2 exposes the IdP's error, and statuses 1, 3 and 5 mean this module succeeded but the
	 * stack as a whole failed. The method returns true unless the mode is disabled or one of these
	 * steps throws.
	 */
	public boolean abort() throws LoginException {
		final String METHOD_NAME = "abort";
		if (LOCATION.bePath()) {
			LOCATION.entering(METHOD_NAME);
		}

		// ignore if SAML2 is disabled
		if (execMode == 2) {
			// return false to remove itself from the login context
			if (LOCATION.bePath()) {
				LOCATION.exiting(METHOD_NAME, Boolean.valueOf(false));
			}
			return false;
		}

		// Read once here; each branch below tests this local copy and does not call getLoginStatus
		// again.
		byte loginStatus = loginResult.getLoginStatus();
		boolean interactivePersistentFederation = (loginStatus == 4);

		// Status 0 asks for authentication at an IdP. POST parameters are stored first so that the
		// original form submission can be replayed after the round trip.
		if (loginStatus == 0) {
			if (SAML2LoginModuleUtil.isRequestPost(callbackHandler)) {
				SAML2LoginModuleUtil.storePostParams(callbackHandler);
			}

			// With a local IdP the local service performs the redirect; otherwise an AuthnRequest
			// goes to the trusted IdP chosen by configuration.
			if (configManager.isLocalIdP()) {
				localAuthnService.redirectToIdP();
			} else {
				sendAuthnRequest();
			}
		} else if (loginStatus == 7) {
			if (SAML2LoginModuleUtil.isRequestPost(callbackHandler)) {
				SAML2LoginModuleUtil.storePostParams(callbackHandler);
			}

			// Status 7 only sets the request attributes that drive manual IdP selection, and no
			// message is sent.
			configManager.setManualIdPSelectionAttributes();
		} else if (loginStatus == 6) {
			if (SAML2LoginModuleUtil.isRequestPost(callbackHandler)) {
				SAML2LoginModuleUtil.storePostParams(callbackHandler);
			}

			// Status 6 redirects to the IdP discovery service of the local SP. Any failure is
			// rethrown as a LoginException that keeps the original cause.
			try {
				SAML2LoginModuleUtil.redirectToIdPDiscoveryService(
						callbackHandler, configManager.getLocalSP());
			} catch (Exception e) {
				LOCATION.traceThrowableT(Severity.ERROR,
						"Could not redirect to IdP Discovery Service.", e);
				LoginException le = new LoginException(
						"Could not redirect to IdP Discovery Service.");
				le.initCause(e);
				throw le;
			}
		} else if (loginStatus != 1
				&& loginStatus != 3
				&& loginStatus != 5) {
			// Status 4 shows the account-linking options and saves the LoginResult so that the
			// user's answer can resume it. Status 2 exposes the IdP status codes and cleans up
			// without saving. Any other status does nothing here.
			if (interactivePersistentFederation) {
				setFederationRequiredAttributes();
				onOverallAuthenticationFailed();
			} else if (loginStatus == 2) {
				setErrorMessagesAttribute(callbackHandler, "errorMessages",
						saml2Response);
				onSAML2AuthenticationFailed();
			}
		} else {
			// For statuses 1, 3 and 5 this module had succeeded. Saving the LoginResult lets a
			// retry that carries the same token resume, and the original-URL cookie named by the
			// relay state is dropped.
			onOverallAuthenticationFailed();

			OriginalUrlCookie orgCookie = new OriginalUrlCookie(callbackHandler);
			orgCookie.removeCookie(relayState);
		}

		if (LOCATION.bePath()) {
			LOCATION.exiting(METHOD_NAME, Boolean.valueOf(true));
		}
		return true;
	}

	/**
	 * Turns the status into a principal. Status 4 may federate the local account, statuses 1 and 3
	 * build a SAML2Principal with the authentication context of this login, and status 5 keeps the
	 * principal that already exists. The principal reaches the Subject only through
	 * onSuccessfulSAML2Authentication. Every other status still clears the session copy and
	 * returns true.
	 */
	public boolean commit() throws LoginException {
		final String METHOD_NAME = "commit";
		if (LOCATION.bePath()) {
			LOCATION.entering(METHOD_NAME);
		}

		// ignore if SAML2 is disabled
		if (execMode == 2) {
			// return false to remove itself from the login context
			if (LOCATION.bePath()) {
				LOCATION.exiting(METHOD_NAME, Boolean.valueOf(false));
			}
			return false;
		}

		byte loginStatus = loginResult.getLoginStatus();
		boolean interactivePersistentFederation = (loginStatus == 4);

		if (interactivePersistentFederation) {
			interactivePersistentFederation();
		} else if (loginStatus == 3
				|| loginStatus == 1) {
			// The SP name is null when a local IdP is in use, and createSAML2Principal receives it
			// in that form.
			String spName = configManager.isLocalIdP() ? null : configManager
					.getLocalSP().getName();

			// set authentication context information
			AuthnContext newContext = Utils.getAuthenticationContext(
					configManager, loginResult);

			saml2Principal = Utils.createSAML2Principal(saml2Principal,
					newContext, loginResult, spName);
		} else if (loginStatus == 5) {
			// Status 5 is SSO between applications, so no new principal is built and only the test
			// output notes it.
			testOutput.setReceivedEntry("SSOBetweenApplications", "true");
		}

		// isFederationRequired lets a status-4 login that has just completed federation count as a
		// success here, next to statuses 1, 3 and 5.
		if (loginStatus == 3
				|| loginStatus == 1
				|| loginStatus == 5
				|| loginResult.isFederationRequired()) {
			onSuccessfulSAML2Authentication(loginStatus);
		}

		// remove LoginResult in session.
		try {
			// The session copy is removed so that a later request carrying the same token cannot
			// resume a login that has already finished. A failure here is only traced.
			SAML2LoginModuleUtil.setSessionAttribute(callbackHandler,
					"com.sap.security.saml2.sp.LoginResult", null);
		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR,
					"Error removing LoginResult from HTTP session.", e);
		}

		// if TEST mode set the output in session
		if (execMode == 1) {
			setTestOutputInSession();
		}

		// The assertion log entry is written for every status that reaches this point, including
		// the test mode.
		SAML2LoginModuleUtil.logAssertionInfo(loginResult, sharedState);

		if (LOCATION.bePath()) {
			LOCATION.exiting(METHOD_NAME, Boolean.valueOf(true));
		}
		return true;
	}

	/**
	 * Reads the token, handles the original-URL cookie, loads the configuration, checks HTTPS and
	 * the binding, then hands over to the local IdP service or to remoteLogin. It returns true
	 * only when all of that completes; the failure paths throw LoginExceptions that go through the
	 * LoginResult.
	 */
	public boolean login() throws LoginException {
		final String METHOD_NAME = "login";
		if (LOCATION.bePath()) {
			LOCATION.entering(METHOD_NAME);
		}

		if (execMode == 2) {
			// Disabling by option or configuration removes the module from the login silently,
			// while disabling by URL parameter makes the login fail.
			if (isDisabledByOptionOrConfig) {
				if (LOCATION.bePath()) {
					LOCATION.exiting(METHOD_NAME, Boolean.valueOf(false));
				}
				return false;
			} else {
				throw new LoginException(
						"SAML2 functionality is disabled by URL parameter.");
			}
		}

		// The saved LoginResult is read before the token so that its presence can be recorded and
		// its IdP name reused below.
		LoginResult loginResultInSession = getLoginResultFromSession();
		loginResult.setLoginResultInSession(loginResultInSession != null);

		// This fills saml2Response or saml2Artifact, saml2Binding and relayState; later calls in
		// the same login do not read the request again.
		readSAML2TokenFromRequest();

		// On the first return from the IdP, when nothing was saved, RelayState names the cookie
		// that holds the URL requested before authentication.
		if (loginResultInSession == null && relayState != null
				&& OriginalUrlCookie.isOriginalUrlCookieName(relayState)) {
			OriginalUrlCookie orgCookie = new OriginalUrlCookie(callbackHandler);

			try {
				orgCookie.parseCookie(relayState);
			} catch (Exception e) {
				loginResult
						.throwLoginFailedException(
								"Unexpected exception occured while trying to read the original URL cookie.",
								e);
			}

			// The cookie data is kept in the LoginResult even when no redirect is registered
			// below.
			loginResult.setOriginalUrlCookieData(orgCookie
					.getOriginalUrlCookieData());

			// A redirect to the original URL is registered only when the SP is not proxying and
			// the original method was GET.
			if (!configManager.getProxyingData().isProxying()
					&& orgCookie.getOriginalUrl() != null
					&& orgCookie.getOriginalMethod().equals("GET")) {
				if (LOCATION.beDebug()) {
					LOCATION.debugT(
							METHOD_NAME,
							"Original URL found in cookie. Redirect callback will be called with method "
									+ orgCookie.getOriginalMethod()
									+ " and URL "
									+ orgCookie.getOriginalUrl());
				}
				String url = orgCookie.getOriginalUrl();
				if (orgCookie.getAnchor() != null) {
					try {
						url = url
								+ URLDecoder.decode(orgCookie.getAnchor(),
										"UTF-8");
						LOCATION.debugT(METHOD_NAME,
								"Anchor found in cookie. Will redirect to {0} ",
								new Object[] { url });
					} catch (UnsupportedEncodingException e) {
						// UTF-8 is a charset that Java requires every platform to support, so this
						// branch is not expected to run; if it did, the URL would be used without
						// its anchor.
						LOCATION.traceThrowableT(Severity.WARNING,
								"Unsupported encoding UTF-8", e);
					}

				}
				setRedirectCallback(orgCookie.getOriginalMethod(), url);
			}
		}

		// The IdP name from the saved result is passed to loadConfigurations together with the
		// token.
		String loginResultIdPName = loginResult.hasLoginResultInSession() ? loginResultInSession
				.getIdpName() : null;

		// A response takes precedence over an artifact. The value is null when no token arrived,
		// and it is passed to loadConfigurations either way.
		Object tokenInRequest = (saml2Response == null) ? (Object) saml2Artifact
				: (Object) saml2Response;

		if (saml2Response != null) {
			testOutput.setReceivedEntry("Consent",
					saml2Response.getConsent());
		}

		// An application configured for local access accepts no external SAML2 token, and this
		// check runs before any configuration is loaded.
		if (isLocalAccess && tokenInRequest != null) {
			SimpleLogger.log(
					Severity.WARNING,
					CATEGORY,
					LOCATION,
					"ASJ.saml20_sp.000083",
					"Service Provider has rejected the SAML2 token received because the accessed application is configured as a local resource and does not accept SAML2 tokens from external providers.");
			loginResult
					.throwLoginFailedException("Service Provider application is configured as local resource and cannot process SAML2 tokens from external Identity Providers.");
		}

		// A false result disables the module for this request, so commit, abort and logout then
		// return false as well.
		if (!configManager.loadConfigurations(isLocalAccess, saml2Principal,
				tokenInRequest, loginResultIdPName)) {
			execMode = 2;
			LOCATION.debugT("SAML2LoginModule is running in execution mode: DISABLED.");
			return false;
		}

		// mark redirection to logon page alias
		try {
			// A configured custom logon page alias is handed on as a request attribute. Any
			// exception is traced only and does not stop the login.
			if (configManager != null
					&& configManager.getLocalSP() != null) {

				String alias = configManager.getLocalSP()
						.getCustomLogonPageAlias();

				if (alias != null && alias.trim().length() > 0) {
					if (LOCATION.beDebug()) {
						LOCATION.debugT("Setting redirect alias to: {0}",
								new Object[] { alias });
					}
					SAML2LoginModuleUtil
							.setRequestAttribute(
									callbackHandler,
									"ume.logon.application.ui_resources_alias",
									alias);

				}
			}
		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.DEBUG,
					"Unable to set custom logon page alias", e);
			LOCATION.debugT("Unable to set custom logon page alias for SP");
		}
		// The HTTPS check comes first: it may store POST data, switch the scheme to https and
		// throw, so no message is processed over plain HTTP when plain HTTP is not enabled.
		checkHttpsRequirements();
		// Runs only when a message arrived and a remote IdP is in use.
		checkSupportedBinding();

		if (configManager.isLocalIdP()) {
			localAuthnService.login();
		} else {
			remoteLogin();
		}

		// Other modules later in the stack find the mapped local user under the key
		// javax.security.auth.login.name.
		sharedState.put("javax.security.auth.login.name", loginResult.getLocalUser());
		// Each assertion attribute is recorded with its format and its values for the test output.
		AttributeValues attributes = loginResult.getAssertionAttributes();
		if (attributes != null) {
			for (String attribute : attributes.keySet()) {
				AttributeValuePair valuePair = attributes.get(attribute);
				testOutput.setAssertionAttribute(attribute,
						valuePair.getFormat(), valuePair.getValuesAsStrings()
								.toString());
			}
		}

		if (LOCATION.bePath()) {
			LOCATION.exiting(METHOD_NAME, Boolean.valueOf(true));
		}
		return true;
	}

	/**
	 * Asks the principal whether the current local provider issued it, and picks either the local
	 * IdP service or SP-initiated global logout. The method returns false in the disabled mode,
	 * and also when global logout finds no SLO endpoint or no session indexes.
	 */
	public boolean logout() throws LoginException {
		final String METHOD_NAME = "logout";
		if (LOCATION.bePath()) {
			LOCATION.entering(METHOD_NAME);
		}

		if (execMode == 2) {
			if (LOCATION.beDebug()) {
				LOCATION.debugT("Service Provider executes Local Logout because SAML2 functionality has been disabled.");
			}
			// return false to remove itself from the login context
			if (LOCATION.bePath()) {
				LOCATION.exiting(METHOD_NAME, Boolean.valueOf(false));
			}
			return false;
		}

		boolean logoutResult = true;

		// Without a SAML2 principal nothing is sent, and the method still returns true.
		if (saml2Principal != null) {
			SAML2LocalProvider localProvider = configManager.getLocalProvider();

			boolean isLocal = false;
			try {
				// If this check throws, isLocal stays false and the remote logout path runs.
				isLocal = saml2Principal.isLocalProvider(localProvider
						.getName());
			} catch (Exception e) {
				LOCATION.traceThrowableT(Severity.ERROR,
						"Failed to check Local Provider in SAML2Principal.", e);
			}

			if (isLocal) {
				configManager.loadLocalConfigurations();
				localAuthnService.logout();
			} else {
				// A configured do-not-logout resource stops the logout with a LoginException
				// before the principal is removed.
				if (isToBrakeLogout()) {
					throw new LoginException(
							"Logout should not be executed for the currently accessed resource");
				}
				
				// The principal is removed from the Subject before any message is sent;
				// loadConfigurations(saml2Principal) then selects the IdP that issued it.
				Utils.removePrincipal(subject);
				configManager.loadConfigurations(saml2Principal);
				logoutResult = globalLogout();
			}
		} else {
			LOCATION.infoT("Service Provider could not perform global logout because there is no SAML authentication context.");
		}

		if (LOCATION.bePath()) {
			LOCATION.exiting(METHOD_NAME, Boolean.valueOf(logoutResult));
		}
		return logoutResult;
	}

	private boolean isToBrakeLogout() throws LoginException {
		Set<String> doNotLogoutURLs = new HashSet<String>();
		String configuredRelativeURLs = options
				.get("DoNotLogoutResources");
		if (configuredRelativeURLs != null) {
			StringTokenizer tokenizer = new StringTokenizer(
					configuredRelativeURLs, ",");
			while (tokenizer.hasMoreTokens()) {
				String path = tokenizer.nextToken();
				path = path.trim();
				// Blank entries are dropped, so the empty path used when the URL cannot be read
				// matches no entry.
				if (path.length() > 0) {
					doNotLogoutURLs.add(path);
				}
			}
			if (LOCATION.beDebug()) {
				LOCATION.debugT(
						"Configured resource URLs for which the logout will be interrupted: {0}",
						new Object[] { doNotLogoutURLs });
			}
			String currentRelativeURL = "";

			try {
				String requestUrl = SAML2LoginModuleUtil
						.getRequestUrl(callbackHandler);
				// Only the path counts, so the query string and the host play no part in the
				// match.
				URL url = new URL(requestUrl);
				currentRelativeURL = url.getPath();
			} catch (Exception e) {
				if (LOCATION.beWarning()) {
					LOCATION.traceThrowableT(Severity.WARNING,
							"Could not obtain the current relative URL", e);
				}
			}
			if (doNotLogoutURLs.contains(currentRelativeURL)) {
				if (LOCATION.beDebug()) {
					LOCATION.debugT(
							"Logout will be interrupted as the current relative URL: {0} is among the configured ones",
							new Object[] { currentRelativeURL });
				}
				return true;
			}

		}
		return false;
	}

	/**
	 * Reads the message once per module instance, because later calls return at once while a token
	 * is held. It looks in order for a SAMLResponse parameter (POST binding), then an artifact
	 * parameter, then a PAOS message from an ECP client. Any exception during extraction fails the
	 * login.
	 */
	private void readSAML2TokenFromRequest() throws LoginException {
		// the token is read only once during each authentication request
		if ((saml2Response != null) || (saml2Artifact != null)) {
			return;
		}

		try {

			// default parameters
			String parameterNameSAMLResponse = "SAMLResponse";
			String parameterNameSAMLArtifact = "SAMLart";
			String parameterNameSAMLRelayState = "RelayState";
		  
		    // Through an SSO proxy the same messages arrive under prefixed parameter names, for
		    // example "ProxySAMLResponse" instead of "SAMLResponse".
		    if (configManager.getProxyingData().isProxying()) {
			    // messages comming via SSO proxy
			    parameterNameSAMLResponse = "ProxySAMLResponse";
			    parameterNameSAMLArtifact = "ProxySAMLart";
			    parameterNameSAMLRelayState = "ProxyRelayState";
		    }
			
            // The cast to SAML2Response here, and to SAML2Artifact below, shows that the helper
            // returns parsed SAML2 objects rather than raw strings.
            saml2Response = (SAML2Response) SAML2LoginModuleUtil
					.getRequestParameter(callbackHandler,
							parameterNameSAMLResponse);

			// if not post then try artifact
			if (saml2Response == null) {

				saml2Artifact = (SAML2Artifact) SAML2LoginModuleUtil
						.getRequestParameter(callbackHandler,
								parameterNameSAMLArtifact);

				if (saml2Artifact == null) {
					SAML2GetterCallbacksPAOSHeaders paosHeadersGetterCallbacks = new SAML2GetterCallbacksPAOSHeaders();
					paosHeadersGetterCallbacks.handle(callbackHandler);

					// For PAOS both the response and the relay state come from the ECP response
					// message instead of request parameters.
					if (PAOSHTTPBinding.isPAOSMessage(paosHeadersGetterCallbacks)) {
						saml2Binding = SAML2Binding.PAOS_BINDING;
						SAML2GetterCallbacksPAOSMessage paosMessageGetterCallbacks = new SAML2GetterCallbacksPAOSMessage();
						paosMessageGetterCallbacks.handle(callbackHandler);
						ECPResponseMessage ecpResponse = PAOSHTTPBinding
								.extractECPResponseMessage(paosMessageGetterCallbacks);
						saml2Response = ecpResponse.getSAML2Response();
						relayState = ecpResponse.getRelayState();
						loginResult.getAuditData().setSaml2ResponseBase(saml2Response);
						// The token ID stored here is what isToResumeAuthentication later compares
						// with the saved LoginResult.
						loginResult.setTokenId(saml2Response.getID());
						testOutput
								.setReceivedEntry(
										"Token",
										"ECP Response");
						LOCATION.debugT("PAOSMessage received in the HTTP request.");
					} else {
						LOCATION.debugT("No SAML2 message received in the HTTP request.");
					}
				} else {
					relayState = SAML2LoginModuleUtil
							.getRequestParameterAsString(callbackHandler,
									parameterNameSAMLRelayState);

					saml2Binding = SAML2Binding.HTTP_ARTIFACT_BINDING;
					// For an artifact, the artifact value itself serves as the token ID.
					loginResult.setTokenId(saml2Artifact.getValue());

					testOutput
							.setReceivedEntry(
									"Token",
									"SAMLart");

					if (LOCATION.beInfo()) {
						LOCATION.infoT("Received Artifact: {0} through binding: {1}",
								new Object[] { saml2Artifact.getValue(),
										saml2Binding.getName() });
					}
				}
			} else {
				relayState = SAML2LoginModuleUtil
						.getRequestParameterAsString(callbackHandler,
								parameterNameSAMLRelayState);

				saml2Binding = SAML2Binding.HTTP_POST_BINDING;
				loginResult.getAuditData().setSaml2ResponseBase(saml2Response);
				loginResult.setTokenId(saml2Response.getID());

				testOutput
						.setReceivedEntry(
								"Token",
								"SAMLResponse");

				if (LOCATION.beInfo()) {
					String signed = saml2Response.isSigned() ? "signed"
							: "unsigned";
					LOCATION.infoT(
							"Received {0} authentication Response (top level status code: {1}, second level status code: {2}) from Identity Provider: {3} through binding: {4}\n"
									+ " SAML2 message:\n {5}",
							new Object[] {
									signed,
									saml2Response.getTopLevelStatusCode(),
									saml2Response.getSecondLevelStatusCode(),
									saml2Response.getIssuer() != null ? saml2Response
											.getIssuer().getName()
											: saml2Response.getIssuer(),
									saml2Binding,
									saml2Response.getXMLRepresentation() });
				}
			}
		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR,
					"Could not extract SAML2 message from request.", e);
			SimpleLogger
					.log(Severity.ERROR,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000010",
							"Service Provider could not extract SAML2 message from request. Reason: {0}",
							new Object[] { e.getMessage() });
			// Every extraction failure, whether parsing, callbacks or PAOS handling, ends up as a
			// login failure.
			loginResult
					.throwLoginFailedException(
							"Service Provider could not extract SAML2 message from request.",
							e);
		}
	}

	/**
	 * Returns null when nothing was saved. A failure to read the session fails the login rather
	 * than being treated as an empty session.
	 */
	private LoginResult getLoginResultFromSession() throws LoginException {
		LoginResult lrInSession = null;
		try {
			lrInSession = (LoginResult) SAML2LoginModuleUtil
					.getSessionAttribute(callbackHandler,
							"com.sap.security.saml2.sp.LoginResult");
		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR,
					"Could not get LoginResult from application session.", e);
			SimpleLogger
					.log(Severity.ERROR,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000011",
							"Service Provider could not extract SAML2 context from application session. Reason: {0}",
							new Object[] { e.getMessage() });
			loginResult
					.throwLoginFailedException(
							"Service Provider could not extract SAML2 context from application session.",
							e);
		}
		return lrInSession;
	}

	/**
	 * readSAML2TokenFromRequest returns at once once a token is held, so repeated calls here do
	 * not read the request again.
	 */
	private boolean isTokenInRequest() throws LoginException {
		// SAML2Response and SAML2Artifact are saved from here
		readSAML2TokenFromRequest();

		if ((saml2Response != null) || (saml2Artifact != null)) {
			return true;
		}
		return false;
	}

	/**
	 * Resumption needs both a saved LoginResult and a token in this request whose ID, the artifact
	 * value or the response ID, equals the saved token ID. If they match, the saved LoginResult
	 * replaces the current one and the UserMappingService is rebuilt around it. If they do not
	 * match, or no token arrived, the current LoginResult stays.
	 */
	private boolean isToResumeAuthentication() throws LoginException {

		LoginResult loginResultInSession = getLoginResultFromSession();
		if (loginResultInSession == null) {
			if (LOCATION.beDebug()) {
				LOCATION.debugT("LoginResult not found in HTTP session.");
			}
			return false;
		}

		if (LOCATION.beDebug()) {
			LOCATION.debugT("LoginResult in HTTP session: {0}",
					new Object[] { loginResultInSession });
		}

		// check if token in reqeust equals the token ID in session
		if (isTokenInRequest()) {
			String tokenId = null;
			if (saml2Artifact != null) {
				tokenId = saml2Artifact.getValue();
			} else if (saml2Response != null) {
				tokenId = saml2Response.getID();
			}
			// The tokenId null test comes first, so a saved result without a token ID never
			// matches.
			if (tokenId != null && tokenId.equals(loginResultInSession.getTokenId())) {
				// restore information into regular loginResult
				if (LOCATION.beDebug()) {
					LOCATION.debugT("LoginResult token ID equals received SAML2Token ID. Authentication will be resumed based on LoginResult in HTTP session.");
				}
				loginResult = loginResultInSession;
				loginResult.setLoginResultInSession(true);
				// update UserMappingService object reference
				userMappingService = new UserMappingService(configManager,
						loginResult, sharedState);
				return true;
			} else {
				if (LOCATION.beDebug()) {
					LOCATION.debugT("LoginResult token ID [{0}] does not equal received token ID [{1}]."
							+ " Authentication cannot be resumed.",
							new Object[] { loginResultInSession.getTokenId(), tokenId });
				}
				return false;
			}
		} else {
			LOCATION.debugT("LoginResult found in HTTP session but SAML2 token not found in HTTP request so authentication will not be resumed.");
			return false;
		}
	}

	/**
	 * Requires a principal and throws IllegalStateException without one. Re-authentication is
	 * needed when force authentication is configured, or when the principal's authentication
	 * contexts do not satisfy the configured ones.
	 */
	private boolean isRequiredAuthentication() throws LoginException {
		if (saml2Principal == null) {
			throw new IllegalStateException(
					"This method should be called only in reauthentication use cases where the principal is not null.");
		}

		if (configManager.getForceAuthentication()) {
			LOCATION.infoT("Service Provider triggers re-authentication due to force authentication configured for the current application.");
			return true;
		}

		AuthnContextList principalAuthnContexts = saml2Principal
				.getAuthnContexts();

		if (isAuthnContextsSufficient(principalAuthnContexts)) {
			if (LOCATION.beDebug()) {
				LOCATION.debugT(
						"Authentication contexts [{0}] in the SAML2Principal are sufficient against"
								+ " authentication contexts [{1}] configured for the application.",
						new Object[] { principalAuthnContexts,
								configManager.getAuthenticationContexts() });
			}
			return false;
		} else {
			if (LOCATION.beInfo()) {
				LOCATION.infoT(
						"Service Provider triggers re-authentication due to authentication contexts [{0}] in the SAML2 context not sufficient against authentication"
								+ " contexts [{1}] configured for the application.",
						new Object[] { principalAuthnContexts,
								configManager.getAuthenticationContexts() });
			}
			return true;
		}
	}

	/**
	 * An empty configured list counts as sufficient for any input; otherwise the comparison is
	 * delegated to AuthnContextList.hasSufficient.
	 */
	private boolean isAuthnContextsSufficient(
			AuthnContextList authenticatedContexts) throws LoginException {
		AuthnContextList configContexts = configManager
				.getAuthenticationContexts();

		// if contexts are not configured, then sufficient
		if (configContexts.isEmpty()) {
			LOCATION.debugT("Authentication contexts are not configured for the Service Provider application.");
			return true;
		}

		return authenticatedContexts.hasSufficient(configContexts);
	}

	/**
	 * Only status 4 is acted on, and other statuses pass through unchanged. For status 4 the
	 * request must carry "automaticAccountCreation" equal to "true" (case ignored) and the salt
	 * check must pass; a persistent user is then created and the status moves to 1. Without the
	 * parameter, the stored mapping failure is rethrown.
	 */
	private void resumeAuthentication() throws LoginException {
		LOCATION.debugT("Service Provider resumes authentication based on login state saved from previous authentication.");

		if (loginResult.getLoginStatus() == 4) {
			boolean isAtomaticAccountCreationTriggered = false;

			try {
				String automaticAccountCreationParam = SAML2LoginModuleUtil
						.getRequestParameterAsString(callbackHandler,
								"automaticAccountCreation");
				if ("true"
						.equalsIgnoreCase(automaticAccountCreationParam)) {
					isAtomaticAccountCreationTriggered = true;
					if (LOCATION.beInfo()) {
						LOCATION.infoT("User has chosen to create account automatically");
					}

				}
			} catch (Exception e) {
				// A failure to read the parameter is only traced, and the request is then treated
				// as not asking for account creation.
				LOCATION.traceThrowableT(
						Severity.ERROR,
						"Could not get request parameter for automatic account creation.",
						e);
			}

			if (!isAtomaticAccountCreationTriggered) {
				throw loginResult.getMappingFailedException();
			} else {
				// The salt check runs before any user is created, so a failed check creates no
				// account.
				if (!CommonSAML2Utils.checkSalt(callbackHandler)) {
					LOCATION.warningT("Salt check failed. Automatic account creation cannot be triggered. See SAP Note 1441999 for more details.");
					loginResult
							.throwLoginFailedException("Salt check failed. Automatic account creation cannot be triggered. See SAP Note 1441999 for more details.");
				}

				IUser user = userMappingService.createPersistentUser();
				loginResult.setLocalUser(user.getName());
				loginResult.setLoginStatus((byte) 1);
			}
		}
	}

	/**
	 * An artifact is resolved into a response first, so processSAML2Response always sees a
	 * response. The subject NameID is then mapped to a local user, and status 1 marks a completed
	 * first login.
	 */
	private void initialAuthentication() throws LoginException {
		LOCATION.debugT("Service Provider performs Initial Authentication.");

		if (saml2Artifact != null) {
			resolveIdPIssuedArtifact();
		}

		processSAML2Response();
		userMappingService.mapNameId();

		loginResult.setLoginStatus((byte) 1);
	}

	// used in both initialAuthentication and reauthentication methods
	private void processSAML2Response() throws LoginException {
		// Force authentication needs a solicited response. An IdP-initiated one, without
		// InResponseTo, raises credential-not-found before any validation work is done.
		if (configManager.getForceAuthentication()
				&& saml2Response.getInResponseTo() == null) {
			if (LOCATION.beInfo()) {
				LOCATION.infoT(
						"Service Provider triggers re-authentication due to force authentication configured for the current application and"
								+ " unsolicited response received from Identity Provider [{0}].",
						new Object[] { configManager.getTrustedIdP().getName() });
			}
			loginResult
					.throwCredentialNotFoundException("Reauthentication required due to force authentication and unsolicited SAML2Response received.");
		}

		validateSAML2Response();

		// The authentication context check runs only after the response has passed validation and
		// the replay check.
		checkAuthenticationContexts();
	}

	/**
	 * With a configured comparison other than EXACT and a solicited response, the assertion is
	 * accepted as it is. Otherwise the one context derived from the login result is compared with
	 * the configured list. If it is insufficient, an unsolicited response raises
	 * credential-not-found, while a solicited one raises bad-credential and logs an error.
	 */
	private void checkAuthenticationContexts() throws LoginException {
		// if comparison is different than EXACT and the response is solicited,
		// then assertion context is always sufficient
		SAML2TrustedIdP trustedIdP = configManager.getTrustedIdP();
		ComparisonMethod comparisonMethod = configManager
				.getRequestedAuthnContextComparisonMethod();
		if (comparisonMethod != null
				&& comparisonMethod != ComparisonMethod.EXACT
				&& saml2Response.getInResponseTo() != null) {
			if (LOCATION.beDebug()) {
				LOCATION.debugT(
						"Service Provider has initiated SSO with comparison method [{0}]. The authentication contexts in the SAML2Assertion"
								+ " are always accepted.",
						new Object[] { comparisonMethod.getName() });
			}
		} else {
			AuthnContextList authenticatedContexts = new AuthnContextList();
			authenticatedContexts.add(Utils.getAuthenticationContext(
					configManager, loginResult));

			if (isAuthnContextsSufficient(authenticatedContexts)) {
				if (LOCATION.beDebug()) {
					LOCATION.debugT(
							"Authentication contexts in SAML2Assertion [{0}] are sufficient against configured authentication contexts for the"
									+ " application [{1}].",
							new Object[] { authenticatedContexts,
									configManager.getAuthenticationContexts() });
				}
			} else {
				// authentication contexts not sufficient
				if (saml2Response.getInResponseTo() == null) {
					if (LOCATION.beInfo()) {
						LOCATION.infoT(
								"Service Provider triggers re-authentication due to authentication contexts [{0}] in the SAML2Assertion not sufficient against"
										+ " configured authentication contexts [{1}] for the application and unsolicited response received from"
										+ " Identity Provider [{2}].",
								new Object[] {
										authenticatedContexts,
										configManager.getAuthenticationContexts(),
										trustedIdP.getName() });
					}
					loginResult
							.throwCredentialNotFoundException("Reauthentication required due to authentication contexts in the SAML2Assertion"
									+ " not sufficient against configured authentication contexts for the application.");
				} else {
					SimpleLogger
							.log(Severity.ERROR,
									CATEGORY,
									LOCATION,
									"ASJ.saml20_sp.000002",
									"Service Provider could not authenticate the user due to authentication contexts [{0}] in the SAML2Assertion"
											+ " not sufficient against configured authentication contexts [{1}] for the application and solicited response"
											+ " received from Identity Provider [{2}]. ",
									new Object[] {
											authenticatedContexts,
											configManager
													.getAuthenticationContexts(),
											trustedIdP.getName() });

					loginResult
							.throwBadCredentialException("Authentication failed because of insufficient authentication contexts and solicited"
									+ " SAML2Response received.");
				}
			}
		}
	}

	private void validateSAML2Response() throws LoginException {
		// Without an artifact the response came through the browser, and the validation service is
		// told that it is a front-channel request.
		boolean isFrontChannelRequest = saml2Artifact == null;

		ResponseValidationService rvs = new ResponseValidationService(
				saml2Response, configManager, callbackHandler, loginResult,
				testOutput, isFrontChannelRequest, relayState);
		// The validated assertion is then registered as consumed until the subject confirmation
		// NotOnOrAfter time, so presenting the same assertion again fails the login.
		saml2Assertion = rvs.validateResponse();

		try {
			SAML2CommonServicesManager.getInstance()
					.getConsumedAssertionService()
					.consume(saml2Assertion,
							loginResult.getSubjectConfirmationNotOnOrAfter());
		} catch (SAML2AlreadyConsumedException e) {
			SimpleLogger
					.log(Severity.ERROR,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000028",
							"Service Provider has received SAML2Assertion from Identity Provider [{0}] that is already consumed.",
							new Object[] { configManager.getTrustedIdP()
									.getName() });
			loginResult
					.throwLoginFailedException(
							"SAML2Assertion received in the SAML2Response is already consumed.",
							e);
		} catch (SAML2Exception e) {
			SimpleLogger
					.log(Severity.ERROR,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000029",
							"Service Provider has received SAML2Assertion from Identity Provider [{0}] but could not check whether it is already consumed. Reason: {1}",
							new Object[] {
									configManager.getTrustedIdP().getName(),
									e.getMessage() });
			loginResult.throwLoginFailedException(
					"Already consumed assertion check failed.", e);
		}

	}

	/**
	 * With SP-initiated SSO enabled, credential-not-found is raised. With it disabled, a login
	 * failure is raised and a warning is logged.
	 */
	private void authenticationChallenge() throws LoginException {
		LOCATION.debugT("Service Provider performs Initial Authentication Challenge.");

		SAML2LocalSP localSP = configManager.getLocalSP();
		if (localSP.isSPInitiatedSSOEnabled()) {
			if (LOCATION.beInfo()) {
				LOCATION.infoT(
						"Service Provider triggers authentication to trusted Identity"
								+ " Provider [{0}].",
						new Object[] { configManager.getTrustedIdP().getName() });
			}
			loginResult
					.throwCredentialNotFoundException("Authentication Challenge due to missing credentials.");
		} else {
			SimpleLogger
					.log(Severity.WARNING,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000136",
							"Service Provider could not initiate authentication because SP-Initiated SSO has been disabled"
									+ " in the configuration.");
			loginResult
					.throwLoginFailedException("Service Provider could not initiate authentication because SP-Initiated SSO"
							+ " has been disabled in the configuration.");
		}
	}

	/**
	 * The existing principal's name becomes the local user, and status 5 tells commit to reuse the
	 * principal as it is.
	 */
	private void ssoBetweenApplications() {
		LOCATION.infoT("Service Provider has granted access to current appllication because of already existing SAML2 context.");
		loginResult.setLocalUser(saml2Principal.getName());
		loginResult.setLoginStatus((byte) 5);
	}

	private void sessionProlongationChallenge() throws LoginException {
		LOCATION.debugT("Service Provider performs Session Prolongation Challenge.");

		loginResult.throwCredentialNotFoundException("Session Prolongation required.");
	}

	/**
	 * Session prolongation reuses the re-authentication checks. On failure the IdP
	 * session-expiration attribute is cleared from the client context before the failure is
	 * rethrown, and in every case the request attribute that asked for prolongation is cleared.
	 */
	private void sessionProlongationAuthentication() throws LoginException {
		LOCATION.debugT("Service Provider performs Session Prolongation Authentication.");

		try {
			reauthentication();
		} catch (LoginException e) {
			// clear Session Prolongation information from context
			try {
				sessionManager.setAttribute("sap.com/idp_session_expiration", null);
			} catch (Exception ex) {
				LOCATION.traceThrowableT(Severity.ERROR,
						"Error clearing session prolongation attribute from client context.", ex);
			}
			loginResult.throwLoginFailedException("Session Prolongation Authentication has failed.", e);
		}  finally {
			// clear Session Prolongation required information from request
			try {
				SAML2LoginModuleUtil.setRequestAttribute(callbackHandler,
						"sap.com/session_prolongation", null);
			} catch (Exception e) {
				LOCATION.traceThrowableT(Severity.ERROR,
						"Error clearing session prolongation required attribute from HTTP request.", e);
			}
		}
	}

	/**
	 * A repeated login must carry the same subject: the NameID must equal the principal's, and the
	 * NameID formats must match once a null or empty format is read as the SAML 1.1 unspecified
	 * format. Example: a principal format of null and a response format of
	 * "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" compare as equal. On success the
	 * principal's name stays the local user and the status becomes 3.
	 */
	private void reauthentication() throws LoginException {
		LOCATION.debugT("Service Provider performs Re-authentication.");

		if (saml2Artifact != null) {
			resolveIdPIssuedArtifact();
		}

		processSAML2Response();

		// check nameID and nameID format
		if (!loginResult.getPrincipalNameId().equals(saml2Principal.getNameId())) {
			String issuerIdP = saml2Response.getIssuer().getName();
			SimpleLogger
					.log(Severity.WARNING,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000026",
							"Service Provider has received SAML2Assertion from Identity Provider [{0}] containing"
									+ " Subject Name ID [{1}] that does not match the already authenticated subject [{2}].",
							new Object[] { issuerIdP,
									loginResult.getPrincipalNameId(),
									saml2Principal.getNameId() });
			loginResult
					.throwBadCredentialException("Re-authentication with different Subject Name ID is not allowed.");
		}
		String loginResultNameIdFormat = loginResult.getPrincipalNameIdFormat();
		String principalNameIdFormat = saml2Principal.getNameIdFormat();
		if (loginResultNameIdFormat == null
				|| loginResultNameIdFormat.length() < 1) {
			loginResultNameIdFormat = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
		}
		if (principalNameIdFormat == null
				|| principalNameIdFormat.length() < 1) {
			principalNameIdFormat = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
		}
		if (!loginResultNameIdFormat.equals(principalNameIdFormat)) {
			String issuerIdP = saml2Response.getIssuer().getName();
			SimpleLogger
					.log(Severity.WARNING,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000027",
							"Service Provider has received SAML2Assertion from Identity Provider [{0}] containing"
									+ " Subject Name ID Format [{1}] that does not match the already authenticated Subject Name ID Format [{2}].",
							new Object[] { issuerIdP,
									loginResult.getPrincipalNameIdFormat(),
									saml2Principal.getNameIdFormat() });
			loginResult
					.throwBadCredentialException("Re-authentication with different Subject Name ID Format is not allowed.");
		}

		loginResult.setLocalUser(saml2Principal.getName());
		loginResult.setLoginStatus((byte) 3);
	}

	private void reauthenticationChallenge() throws LoginException {
		LOCATION.debugT("Service Provider performs Reauthentication Challenge.");

		loginResult.throwCredentialNotFoundException("Re-authentication required.");
	}

	/**
	 * Fills the AuthnRequest fields that tell the IdP where and how to answer. While proxying, the
	 * configured requirement is replaced by IDP_DEFAULT. ASSERTION_CONSUMER_INDEX sets only the
	 * index. ASSERTION_CONSUMER_URL takes the current request URL without SAML2 tokens, and
	 * CUSTOM_VALUE takes the configured URL. IDP_DEFAULT or null sets nothing.
	 */
	private void setAuthRequestResponseBindings(SAML2AuthRequest samlRequest)
			throws Exception {
		final String METHOD_NAME = "setAuthRequestResponseBindings";
		if (LOCATION.bePath()) {
			LOCATION.entering(METHOD_NAME);
		}

		ResponseRequirementType responseRequirementType = configManager.getACSResponseRequirement();

		if (configManager.getProxyingData().isProxying()) {
			if (LOCATION.beInfo()) {
				LOCATION.infoT(
						"As the Service Provider will proxying the AuthnRequest, the Response Requirement will be enforced to: [{0}] instead of"
								+ " the configured: [{1}]",
						new Object[] { ResponseRequirementType.IDP_DEFAULT,
								responseRequirementType });
			}
			responseRequirementType = ResponseRequirementType.IDP_DEFAULT;
		}

		if (ResponseRequirementType.ASSERTION_CONSUMER_INDEX.equals(responseRequirementType)) {
			int acsIndex = configManager.getACSIndex();
			samlRequest.setAssertionConsumerServiceIndex(acsIndex);
			if (LOCATION.beDebug()) {
				LOCATION.debugT(
						"AssertionConsumerService Index set in the Authentication Request: [{0}]",
						new Object[] { acsIndex });
			}
		} else if (!ResponseRequirementType.IDP_DEFAULT.equals(responseRequirementType)
				&& responseRequirementType != null) {
			String acsUrl = null;
			if (ResponseRequirementType.ASSERTION_CONSUMER_URL.equals(responseRequirementType)) {
				// The SAML2 tokens are removed from the current URL so that the ACS URL does not
				// carry a previous message.
				acsUrl = SAML2LoginModuleUtil
						.getRequestUrl(callbackHandler);

				// tokens must be removed
				acsUrl = SAML2LoginModuleUtil.removeSAML2TokensFromURL(acsUrl);

				if (LOCATION.beDebug()) {
					LOCATION.debugT(
							"AssertionConsumerService URL is not configured for the service provider. Application relative URL set as ACS URL.");
				}
			} else if (ResponseRequirementType.CUSTOM_VALUE.equals(responseRequirementType)) {
				acsUrl = configManager.getACSUrl();
				if (LOCATION.beDebug()) {
					LOCATION.debugT("Custom value for AssertionConsumerService response requirement type is set");
				}
			}

			SAML2Binding responseBinding = configManager.getResponseBinding();

			// For a POST request with an artifact response binding, index 1 is set and the method
			// returns without a URL or protocol binding. Any other POST request gets the SAML2
			// POST parameter added to its ACS URL, as checkHttpsRequirements also does after
			// storing POST parameters.
			if (SAML2LoginModuleUtil.isRequestPost(callbackHandler)) {
				if (SAML2Binding.HTTP_ARTIFACT_BINDING.equals(responseBinding)) {
					samlRequest.setAssertionConsumerServiceIndex(1);
					if (LOCATION.beDebug()) {
						LOCATION.debugT("AssertionConsumerService Index set in the Authentication Request [1] because request is POST and response"
								+" binding is Artifact.");
					}
					return;
				}

				acsUrl = SAML2LoginModuleUtil.addSAML2PostParameter(acsUrl);
			}
			// A missing response binding only skips ProtocolBinding; the ACS URL is still set.
			if (responseBinding != null) {
				samlRequest.setProtocolBinding(responseBinding.getName());
				if (LOCATION.beDebug()) {
					LOCATION.debugT("SSO response binding set in the request: {0}",
							new Object[] { responseBinding.getName() });
				}
			} else {
				LOCATION.debugT("No response binding configured for the trusted Identity Provider.");
			}

			samlRequest.setAssertionConsumerServiceURL(acsUrl);
			if (LOCATION.beDebug()) {
				LOCATION.debugT("AssertionConsumerService URL set in the authentication request: {0}",
						new Object[] { acsUrl });
			}
		} else {
			if (LOCATION.beDebug()) {
				LOCATION.debugT("AssertionConsumerService response requrement type set to IDP default");
			}
		}
	}

	/**
	 * Builds the AuthnRequest. It starts from a new UUID and the current time, names the local SP
	 * as Issuer and the IdP SSO URL as Destination, and then adds response bindings, requested
	 * contexts, NameID policy, ForceAuthn and IsPassive, affiliation, scoping and supplier
	 * extensions. Failures in the first block and unsupported scoping fail the login, while
	 * extension problems only drop extensions. The result is recorded in the audit data before it
	 * is returned.
	 */
	private SAML2AuthRequest createAuthnRequest(String idpSSOUrl)
			throws LoginException {
		SAML2LocalSP localSP = configManager.getLocalSP();

		SAML2AuthRequest samlRequest = null;
		try {

			Date now = Calendar.getInstance().getTime();

			String requestId = SAML2Utils.generateUUID();
			samlRequest = SAML2ProtocolFactory.getInstance()
					.createAuthnRequest(requestId, now);

			// Issuer
			SAML2NameID nameID = SAML2DataFactory.getInstance()
					.createSAML2NameID(localSP.getName());
			samlRequest.setIssuer(nameID);

			// Destination
			samlRequest.setDestination(idpSSOUrl);

			// Binding
			setAuthRequestResponseBindings(samlRequest);

		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR,
					"Could not create authentication request.", e);
			SimpleLogger
					.log(Severity.ERROR,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000008",
							"Service Provider could not create AuthnRequest. Reason: {0}",
							new Object[] { e.getMessage() });
			loginResult
					.throwLoginFailedException(
							"Service Provider could not create authentication request.",
							e);
		}

		AuthnContextList configuredAuthnContexts = configManager
				.getAuthenticationContexts();

		if (configuredAuthnContexts.isEmpty()) {
			if (LOCATION.beDebug()) {
				LOCATION.debugT("Authentication Contexts are not configured for the Service Provider application.");
			}
		} else {
			// The comparison method is added only when contexts are requested, since it only
			// qualifies that list.
			samlRequest.setRequestedAuthnContextClassRefs(configuredAuthnContexts
					.getNames());
			if (LOCATION.beDebug()) {
				LOCATION.debugT("Authentication Contexts set in the authentication request: {0}",
						new Object[] { configuredAuthnContexts.getNames() });
			}

			ComparisonMethod comparisonMethod = configManager
					.getRequestedAuthnContextComparisonMethod();
			if (comparisonMethod != null) {
				samlRequest.setRequestedAuthnContextComparison(comparisonMethod
						.getName());
				if (LOCATION.beDebug()) {
					LOCATION.debugT("Authentication contexts comparison method added to the authentication request: {0}",
							new Object[] { comparisonMethod.getName() });
				}
			}
		}

		// Name ID Format
		String nameIdFormat = configManager.getNameIDFormat();
		if (nameIdFormat != null) {
			samlRequest.setNameIDPolicyFormat(nameIdFormat);
			if (LOCATION.beDebug()) {
				LOCATION.debugT("Name ID Format [{0}] set in authentication request.",
						new Object[] { nameIdFormat });
			}
		}

		// Name ID Policy AllowCreate
		samlRequest.setNameIDPolicyAllowCreate(configManager
				.getAllowCreate(nameIdFormat));

		// ForceAuthn and IsPassive are set only when they are configured; otherwise the request
		// keeps its defaults.
		if (configManager.getForceAuthentication()) {
			samlRequest.setForceAuthn(true);
		}

		if (configManager.isPassive()) {
			samlRequest.setPassive(true);
		}

		// identity federation trusted IdP
		if (SAML2NameIdFormat.PERSISTENT.getName().equals(nameIdFormat)) {
			// The affiliation is sent as SPNameQualifier only for the persistent NameID format,
			// and only when it is not empty.
			String affiliation = localSP.getAffiliation();

			if (affiliation != null && affiliation.length() != 0) {
				samlRequest.setNameIDPolicySPNameQualifier(affiliation);
				if (LOCATION.beDebug()) {
					LOCATION.debugT("Service Provider affiliation [{0}] set in authentication request.",
							new Object[] { affiliation });
				}
			}
		}


		// scoping element
		if (configManager.getProxyingData().isProxying()) {
			// While proxying, the scoping of the request being proxied is passed on if the IdP
			// accepts scoping; otherwise only a debug message is written and no scoping is sent.
			if (configManager.getTrustedIdP().isToIncludeScopingElementInRequest()) {
				SAML2Scoping originalRequestScoping = configManager.getProxyingData().getOriginalRequestScoping();	
				if (originalRequestScoping != null) {
					// Proxy count rules: null takes the local SP's configured count, and a
					// positive value drops by one. Example: 2 becomes 1, 0 stays 0, and null
					// becomes the configured count.
					Integer proxyCount = originalRequestScoping.getProxyCount();
					if (proxyCount == null) {
						// if proxyCount is not present, then default value will be from the local provider
						proxyCount = configManager.getLocalSP().getProxyCount();
					} else if (proxyCount > 0) {
						// if proxyCount > 0, then decrease its value for the new AuthnRequest
						proxyCount -= 1;
					}
					originalRequestScoping.setProxyCount(proxyCount);		
					samlRequest.setScoping(originalRequestScoping);
				}
			} else {
				LOCATION.debugT("IdP {0} does not support scoping element in authentication request", 
						new Object[] { configManager.getTrustedIdP().getName() });
			}
		} else {
			// Without proxying, a configured scoping IdP list is sent with the local SP's proxy
			// count. If the IdP does not accept scoping, the login fails rather than sending the
			// request without the list.
			List<String> scopingIdPList = configManager.getScopingIdPList();
			if (scopingIdPList != null && scopingIdPList.size() > 0) {
				if (configManager.getTrustedIdP().isToIncludeScopingElementInRequest()) {
					SAML2Scoping scoping = SAML2DataFactory.getInstance().createSAML2Scoping();
					
					scoping.setProxyCount(localSP.getProxyCount());

					SAML2IDPList saml2IdPList = SAML2DataFactory.getInstance().createSAML2IDPList();

					saml2IdPList
							.setIdPEntries(SAML2Utils.convertIdPNamesToIdPEntries(scopingIdPList));

					scoping.setIDPList(saml2IdPList);
					samlRequest.setScoping(scoping);
				} else {
					LOCATION.warningT("Unable to send scoping IdP list {0} to trusted IdP {1},"
							+ " because it does not support scoping element in authentication request",
							new Object[] { scopingIdPList, configManager.getTrustedIdP().getName() });
					loginResult
							.throwLoginFailedException("Service Provider could not create authentication request because trusted identity provider" +
									" does not support scoping element in authentication request.");

				}
			}
		}

		// extensions
		List<SAML2ExtensionSupplierDescriptor> supplierDescriptors = configManager
				.getTrustedIdP().getExtensionSupplierDescriptors();
		try {
			// Suppliers receive the request marshalled to DOM together with the SP and IdP names
			// and the message type, so their extensions can depend on its content.
			Document msgAsDOM = ((SAML2AuthnRequestJxbImpl) samlRequest)
					.marshalToDOM();
			SAML2MessageDescriptor messageDescriptor = new SAML2MessageDescriptorImpl(
					configManager.getLocalSP().getName(), configManager
							.getTrustedIdP().getName(), SAML2ProviderType.SP,
					SAML2MessageType.AUTH_REQUEST, msgAsDOM);
			List<AnyType> extensionNodes = new ArrayList<AnyType>();
			SAML2ExtensionService extService = SAML2ExtensionService
					.getInstance();
			Iterator<SAML2ExtensionSupplierDescriptor> iterator = supplierDescriptors
					.iterator();
			// Each configured supplier name is looked up for AUTH_REQUEST. An unregistered one
			// logs a warning, a supplier that throws is skipped through continue, and an element
			// that cannot become AnyType is skipped on its own.
			while (iterator.hasNext()) {
				String supplierName = iterator.next().getName();
				SAML2ExtensionSupplier supplier = extService
						.getRegisteredSupplier(supplierName,
								SAML2MessageType.AUTH_REQUEST);
				if (supplier != null) {
					List<Element> suppliedElements = null;
					try {
						suppliedElements = supplier
								.getCustomExtensions(messageDescriptor);
					} catch (Exception e) {
						LOCATION.traceThrowableT(Severity.ERROR, "Supplier "
								+ supplier.getName() + " throws an exception:",
								e);
						continue;
					}
					if (suppliedElements != null) {
						Iterator<Element> iterator2 = suppliedElements
								.iterator();
						while (iterator2.hasNext()) {
							Element element = iterator2.next();
							try {
								extensionNodes.add(SAML2DataFactory
										.getInstance().createAnyType(element));
								if (LOCATION.beDebug()) {
									LOCATION.debugT("Supplier "
											+ supplier.getName()
											+ " successfully added the following extension element: "
											+ element.toString());
								}
							} catch (SAML2Exception e) {
								LOCATION.traceThrowableT(
										Severity.ERROR,
										"Supplier "
												+ supplier.getName()
												+ " returned an element which can't be inserted in the request: "
												+ element.toString(), e);
							}
						}
					}
				} else {
					LOCATION.warningT("Supplier " + supplierName
							+ " is configured, but not registered.");
				}
			}
			// Extensions are set only when at least one element was accepted.
			if (extensionNodes.size() > 0) {
				samlRequest.setExtensions(extensionNodes);
			}
		} catch (SAML2Exception e) {
			// There is no need to throw an exception when failed to add
			LOCATION.traceThrowableT(Severity.WARNING,
					"Failed to add custom message extensions: ", e);
		}

		loginResult.getAuditData().setSaml2AuthnRequest(samlRequest);
		return samlRequest;
	}

	/**
	 * Chooses the transport: PAOS when the user agent advertises ECP support, whatever the
	 * endpoint binding, and otherwise the SSO endpoint's redirect, POST or artifact binding. First
	 * an OriginalUrlCookie stores the application URL under the request ID, and its name travels
	 * with the message, which is why RelayState later names that cookie. Any exception fails the
	 * login and names the IdP.
	 */
	private void sendAuthnRequest() throws LoginException {
		SAML2LocalSP localSP = configManager.getLocalSP();
		SAML2TrustedIdP trustedIdP = configManager.getTrustedIdP();
		SAML2Endpoint ssoEndpoint = configManager.getSSOEndpoint();
		String location = ssoEndpoint.getLocation();

		SAML2AuthRequest authnRequest = createAuthnRequest(location);
		try {
			String applicationUrl = SAML2LoginModuleUtil.getApplicationURL(
					callbackHandler,
					configManager.getProxyingData().isProxying());
			OriginalUrlCookie orgCookie = new OriginalUrlCookie(callbackHandler);

			// The cookie is marked secure unless plain HTTP connections are enabled for the SP.
			orgCookie.setSecure(!localSP.isPlainHTTPConnectionsEnabled());
			String cookieName = orgCookie.addCookie(applicationUrl,
					authnRequest.getID(), configManager.getProxyingData()
							.isProxying());

			// Front-channel bindings sign for both ALWAYS and FRONT_CHANNEL_ONLY; the artifact
			// branch ignores this flag and checks ALWAYS itself.
			boolean shouldSign = (trustedIdP.isToSignAuthnRequests() == SignatureOption.ALWAYS || trustedIdP
					.isToSignAuthnRequests() == SignatureOption.FRONT_CHANNEL_ONLY);

			SAML2GetterCallbacksPAOSHeaders paosHeaders = new SAML2GetterCallbacksPAOSHeaders();
			paosHeaders.handle(callbackHandler);
			if (PAOSHTTPBinding.isUserAgentSupportECP(paosHeaders)) {
				paosSendAuthnRequest(authnRequest, cookieName, location,
						shouldSign);
			} else if (SAML2Binding.HTTP_REDIRECT_BINDING.getName().equals(
					ssoEndpoint.getBinding().getName())) {
				redirectSendAuthnRequest(authnRequest, cookieName, location,
						shouldSign);
			} else if (SAML2Binding.HTTP_POST_BINDING.getName().equals(
					ssoEndpoint.getBinding().getName())) {
				postSendAuthnRequest(authnRequest, cookieName, shouldSign);
			} else if (SAML2Binding.HTTP_ARTIFACT_BINDING.getName().equals(
					ssoEndpoint.getBinding().getName())) {
				artifactSendAuthnRequest(authnRequest, location, cookieName);
			} else {
				loginResult
						.throwLoginFailedException("Unsupported SSO request binding configured in service provider.");
			}

			// The signing flag and the audit message are written only after a send has succeeded.
			loginResult.getAuditData().setSigned(shouldSign);
			String auditMessage = CommonSAML2Utils
					.getIssuedAuthenticationRequestString(loginResult
							.getAuditData());
			CommonSAML2Utils.getAuthenticationCategory().infoT(LOCATION,
					auditMessage);

			if (LOCATION.beInfo()) {
				String signed = shouldSign ? "signed" : "unsigned";
				LOCATION.infoT(
						"Sending {0} AuthnRequest to Identity Provider (name: {1}, location: {2}) with binding: {3}\nSAML2 message:\n {4}",
						new Object[] { signed, trustedIdP.getName(), location,
								ssoEndpoint.getBinding().getName(),
								authnRequest.getXMLRepresentation() });
			}
		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR,
					"Could not send AuthnRequest.", e);
			SimpleLogger
					.log(Severity.ERROR,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000007",
							"Service Provider could not send AuthnRequest to Identity Provider [{0}]. Reason: {1}",
							new Object[] { trustedIdP.getName(),
									e.getMessage() });
			loginResult.throwLoginFailedException(
					"Could not send AuthnRequest to Identity Provider: "
							+ trustedIdP.getName(), e);
		}
	}

	/**
	 * Signs only for ALWAYS, not FRONT_CHANNEL_ONLY, then passes the generated XML to
	 * sendArtifact, so the browser carries only an artifact and the IdP fetches the request
	 * through the artifact service.
	 */
	private void artifactSendAuthnRequest(SAML2AuthRequest samlRequest,
			String idpSSOUrl, String cookieName) throws Exception {
		SAML2LocalSP localSP = configManager.getLocalSP();
		SAML2TrustedIdP trustedIdP = configManager.getTrustedIdP();

		PrivateKey privateKey = configManager.getPrivateKeyForSignature();

		if (trustedIdP.isToSignAuthnRequests() == SignatureOption.ALWAYS) {
			samlRequest.setDigestAlgorithm(trustedIdP.getDigestAlgorithm()
					.toString());
			if (localSP.isToIncludeCertInSignature()) {
				samlRequest.sign(privateKey,
						configManager.getCertificateForSignature());
			} else {
				samlRequest.sign(privateKey, null);
			}
			LOCATION.debugT("AuthnRequest was successfully signed.");
		}

		String xmlRequest = samlRequest.generate();

		if (LOCATION.beDebug()) {
			LOCATION.debugT("AuthnRequest created: {0}",
					new Object[] { xmlRequest });
		}

		sendArtifact(xmlRequest, idpSSOUrl, cookieName);
	}

	private void postSendAuthnRequest(SAML2AuthRequest samlRequest, String cookieName, boolean shouldSign)
			throws Exception {
		SAML2LocalSP localSP = configManager.getLocalSP();

		PrivateKey privateKey = configManager.getPrivateKeyForSignature();

		if (shouldSign) {
			samlRequest.setDigestAlgorithm(configManager.getTrustedIdP()
					.getDigestAlgorithm().toString());
			// The certificate goes into the signature only when the SP is configured to include
			// it; otherwise null is passed.
			if (localSP.isToIncludeCertInSignature()) {
				samlRequest.sign(privateKey,
						configManager.getCertificateForSignature());
			} else {
				samlRequest.sign(privateKey, null);
			}
			LOCATION.debugT("AuthnRequest was successfully signed.");
		}

		SAML2LoginModuleUtil.sendAuthnRequestPOST(callbackHandler, samlRequest, cookieName);
	}

	/**
	 * The redirect binding signs the deflated payload rather than the XML, so no certificate
	 * option applies here. The cookie name is placed in the payload with the request.
	 */
	private void redirectSendAuthnRequest(SAML2AuthRequest samlRequest,
			String cookieName, String idpSSOUrl, boolean shouldSign) throws Exception {
		PrivateKey privateKey = configManager.getPrivateKeyForSignature();

		SAML2DataFactory dataFactory = SAML2DataFactory.getInstance();
		RedirectPayloadDeflate redirectPayload = dataFactory
				.createRedirectPayloadDeflate(samlRequest, cookieName);

		if (shouldSign) {
			redirectPayload.setDigestAlgorithm(configManager.getTrustedIdP()
					.getDigestAlgorithm().toString());
			redirectPayload.sign(privateKey);
			LOCATION.debugT("RedirectPayload was successfully signed.");
		}

		String redirectUrl = HTTPRedirectBindingDeflate
				.generateRedirectLocationURL(idpSSOUrl, redirectPayload);

		SAML2LoginModuleUtil.redirect(callbackHandler, redirectUrl);
	}

	private void paosSendAuthnRequest(SAML2AuthRequest samlRequest,
			String cookieName, String idpSSOUrl, boolean shouldSign) throws Exception {
		SAML2LocalSP localSP = configManager.getLocalSP();
		SAML2TrustedIdP trustedIdP = configManager.getTrustedIdP();

		PrivateKey privateKey = configManager.getPrivateKeyForSignature();

		// When the request names an ACS URL, its protocol binding is switched to PAOS so that the
		// response comes back through the ECP client.
		if (samlRequest.getAssertionConsumerServiceURL() != null) {
			samlRequest.setProtocolBinding(SAML2Binding.PAOS_BINDING.getName());
		}

		if (shouldSign) {
			Certificate cert = localSP.isToIncludeCertInSignature() ? configManager
					.getCertificateForSignature() : null;

			samlRequest.setDigestAlgorithm(trustedIdP.getDigestAlgorithm()
					.toString());
			samlRequest.sign(privateKey, cert);

			LOCATION.debugT("AuthnRequest was successfully signed.");
		}

		// The PAOS header carries the current request URL, and the ECP header lists only the
		// trusted IdP with the SSO location passed in.
		String requestUrl = SAML2LoginModuleUtil
				.getRequestUrl(callbackHandler);

		SOAPHeaderPAOSRequest paosRequest = PAOSDataFactory.getInstance()
				.createPAOSRequest(requestUrl);

		SOAPHeaderECPRequest ecpRequest = PAOSDataFactory.getInstance()
				.createECPRequest();
		SAML2IDPEntry idpEntry = SAML2DataFactory.getInstance()
				.createSAML2IDPEntry(trustedIdP.getName());
		idpEntry.setName(trustedIdP.getName());
		idpEntry.setLocation(idpSSOUrl);
		List<SAML2IDPEntry> idpEntries = new ArrayList<SAML2IDPEntry>();
		idpEntries.add(idpEntry);
		ecpRequest.setIDPList(idpEntries);

		SAML2SetterCallbacksPAOSMessage paosMessage = PAOSHTTPBinding
				.sendSAML2AuthnRequest(paosRequest, ecpRequest, cookieName,
						samlRequest);
		// The setter callbacks built by the binding are handed to the callback handler, which
		// produces the HTTP response.
		paosMessage.handle(callbackHandler);
	}

	/**
	 * SOAP back-channel logout signs only for ALWAYS. The SLO endpoint must have an HTTP
	 * destination. The response is then checked, but neither an invalid signature nor a missing
	 * required one stops the method; both are only logged.
	 */
	private void soapLogout(SAML2LogoutRequest logoutRequest,
			PrivateKey privateKey, SAML2Endpoint endpoint) throws Exception {
		SAML2TrustedIdP idpConfig = configManager.getTrustedIdP();
		SAML2LocalSP spConfig = configManager.getLocalSP();

		boolean shouldSign = idpConfig.isToSignSingleLogoutMessages() == SignatureOption.ALWAYS;
		if (shouldSign) {
			logoutRequest.setDigestAlgorithm(idpConfig.getDigestAlgorithm()
					.toString());
			if (spConfig.isToIncludeCertInSignature()) {
				logoutRequest.sign(privateKey,
						configManager.getCertificateForSignature());
			} else {
				logoutRequest.sign(privateKey, null);
			}
			LOCATION.debugT("LogoutRequest successfully signed.");

			loginResult.getAuditData().setSigned(shouldSign);
		}

		String xmlRequest = logoutRequest.generate();

		if (LOCATION.beInfo()) {
			String signed = shouldSign ? "signed" : "unsigned";
			LOCATION.infoT(
					"Sending {0} LogoutRequest to Identity Provider (name: {1}, location: {2}) with binding: {3}\nSAML2 message:\n {4}",
					new Object[] { signed, idpConfig.getName(),
							endpoint.getLocation(), SAML2Binding.SOAP_BINDING,
							logoutRequest.getXMLRepresentation() });
		}

		HTTPDestination destination = endpoint.getDestination();
		if (destination == null) {
			SimpleLogger
					.log(Severity.ERROR,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000084",
							"Service Provider could not perform global logout over SOAP because default SLO endpoint"
									+ " does not have configured HTTP destination for back-channel communication.");
			loginResult
					.throwLoginFailedException("Default SLO endpoint does not have configured HTTP destination for back-channel communication.");
		}

		SAML2ResponseBase response = SAML2LoginModuleUtil
				.sendBackChannelRequest(destination, xmlRequest);
		if (LOCATION.beInfo()) {
			String signed = response.isSigned() ? "signed" : "unsigned";
			LOCATION.infoT(
					"Received {0} LogoutResponse (top level status code: {1}, second level status code: {2}) from Identity Provider: "
							+ "{3} through binding: {4}\nSAML2 message:\n {5}",
					new Object[] { signed, response.getTopLevelStatusCode(),
							response.getSecondLevelStatusCode(),
							idpConfig.getName(), SAML2Binding.SOAP_BINDING.getName(),
							response.getXMLRepresentation() });
		}
		if (response.isSigned()) {
			try {
				SAML2CommonServicesManager.getInstance()
						.getSignatureValidator()
						.validateSignature(response, spConfig, idpConfig);
				LOCATION.debugT("Logout response signature validated successfully.");
			} catch (Exception e) {
				LOCATION.traceThrowableT(Severity.ERROR,
						"Signature verification failed for LogoutResponse.", e);
				SimpleLogger.log(
						Severity.WARNING,
						CATEGORY,
						LOCATION,
						"ASJ.saml20_sp.000014",
						"Service Provider has received LogoutResponse from Identity Provider [{0}] that has invalid signature.",
						new Object[] { idpConfig.getName() });
			}
		} else if (idpConfig.isToRequireSignedSingleLogoutMessages() == SignatureOption.ALWAYS) {
			SimpleLogger
					.log(Severity.WARNING,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000004",
							"Service Provider received LogoutResponse that is not signed from Identity Provider [{0}].",
							new Object[] { idpConfig.getName() });
		}
	}

	/**
	 * Signs the deflated payload for ALWAYS or FRONT_CHANNEL_ONLY and records binding-level
	 * signing in the audit data. The target comes from the request's Destination, which
	 * setLogoutRequestDestination set earlier.
	 */
	private void redirectLogout(SAML2LogoutRequest logoutRequest,
			PrivateKey privateKey, SAML2Endpoint endpoint, String cookieName)
			throws Exception {

		SAML2DataFactory dataFactory = SAML2DataFactory.getInstance();
		RedirectPayloadDeflate redirectPayload = dataFactory
				.createRedirectPayloadDeflate(logoutRequest, cookieName);

		boolean shouldSign = configManager.getTrustedIdP()
				.isToSignSingleLogoutMessages() == SignatureOption.ALWAYS
				|| configManager.getTrustedIdP()
						.isToSignSingleLogoutMessages() == SignatureOption.FRONT_CHANNEL_ONLY;
		if (shouldSign) {
			redirectPayload.setDigestAlgorithm(configManager.getTrustedIdP()
					.getDigestAlgorithm().toString());
			redirectPayload.sign(privateKey);
			LOCATION.debugT("Redirect Payload successfully signed.");

			loginResult.getAuditData().setSignedOnBindingLevel(shouldSign);
		}

		String redirectUrl = HTTPRedirectBindingDeflate
				.generateRedirectLocationURL(logoutRequest.getDestination(),
						redirectPayload);
		if (LOCATION.beDebug()) {
			LOCATION.debugT("RedirectPayloadDeflate redirect URL: {0}",
					new Object[] { redirectUrl });
		}

		if (LOCATION.beInfo()) {
			String signed = shouldSign ? "signed" : "unsigned";
			LOCATION.infoT(
					"Sending {0} LogoutRequest to Identity Provider (name: {1}, location: {2}) with binding: {3}\nSAML2 message:\n {4}",
					new Object[] { signed,
							configManager.getTrustedIdP().getName(),
							endpoint.getLocation(),
							SAML2Binding.HTTP_REDIRECT_BINDING,
							logoutRequest.getXMLRepresentation() });
		}

		SAML2LoginModuleUtil.redirect(callbackHandler, redirectUrl);
	}

	/**
	 * Signs the XML for ALWAYS or FRONT_CHANNEL_ONLY, like the redirect case, builds an HTML form
	 * in the request locale, and writes it as the response body with an HTML content type and
	 * cache control headers.
	 */
	private void postLogout(SAML2LogoutRequest logoutRequest,
			PrivateKey privateKey, SAML2Endpoint endpoint, String cookieName)
			throws Exception {
		boolean shouldSign = configManager.getTrustedIdP()
				.isToSignSingleLogoutMessages() == SignatureOption.ALWAYS
				|| configManager.getTrustedIdP()
						.isToSignSingleLogoutMessages() == SignatureOption.FRONT_CHANNEL_ONLY;
		if (shouldSign) {
			logoutRequest.setDigestAlgorithm(configManager.getTrustedIdP()
					.getDigestAlgorithm().toString());
			if (configManager.getLocalSP().isToIncludeCertInSignature()) {
				logoutRequest.sign(privateKey,
						configManager.getCertificateForSignature());
			} else {
				logoutRequest.sign(privateKey, null);
			}
			LOCATION.debugT("LogoutRequest successfully signed.");

			loginResult.getAuditData().setSigned(shouldSign);
		}

		String xmlRequest = logoutRequest.generate();

		if (LOCATION.beInfo()) {
			String signed = shouldSign ? "signed" : "unsigned";
			LOCATION.infoT(
					"Sending {0} LogoutRequest to Identity Provider (name: {1}, location: {2}) with binding: {3}\nSAML2 message:\n {4}",
					new Object[] { signed,
							configManager.getTrustedIdP().getName(),
							endpoint.getLocation(),
							SAML2Binding.HTTP_POST_BINDING,
							logoutRequest.getXMLRepresentation() });
		}

		Locale locale = SAML2LoginModuleUtil.getRequestLocale(callbackHandler);
		String postForm = HTTPPostBinding
				.generateRequestForm(xmlRequest, cookieName,
						logoutRequest.getDestination(), locale);

		SAML2LoginModuleUtil.setContentTypeHeader(callbackHandler,
				"text/html; charset=utf-8");
		SAML2LoginModuleUtil.setCacheControlHeaders(callbackHandler);

		SAMLSetterCallback ssc = new SAMLSetterCallback();
		ssc.setType(SAMLSetterCallback.BODY);
		ssc.setValue(postForm);
		callbackHandler.handle(new Callback[] { ssc });
	}

	/**
	 * A null result means no earlier SAML2 login. A UserContextException becomes an unchecked
	 * SecurityException, which leaves initialize without a LoginException.
	 */
	private void loadSAML2Principal() {
		try {
			saml2Principal = sessionManager
					.getPrincipal(SAML2Principal.class);
		} catch (UserContextException e) {
			LOCATION.traceThrowableT(Severity.ERROR,
					"Service Provider could not load SAML2Principal from current client context.", e);
			SimpleLogger
					.log(Severity.ERROR,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000001",
							"Service Provider could not load existing SAML2 context. Reason: {0}",
							new Object[] { e.getMessage() });

			throw new SecurityException(
					"Service Provider could not load SAML2Principal from current client context.",
					e);
		}

		if (saml2Principal != null) {
			if (LOCATION.beDebug()) {
				LOCATION.debugT("SAML2Principal loaded: {0}",
						new Object[] { saml2Principal });
			}
		} else {
			if (LOCATION.beDebug()) {
				LOCATION.debugT("SAML2Principal not found in current client context.");
			}
		}
	}

	/**
	 * Returns false when there is no SLO endpoint or the principal has no session indexes. Returns
	 * true when SP-initiated SLO is disabled, the NameID has been terminated, or a LogoutRequest
	 * was sent; in the first two of these, the log says that only the local session is logged out.
	 */
	private boolean globalLogout() throws LoginException {
		SAML2LocalSP localSP = configManager.getLocalSP();
		SAML2TrustedIdP trustedIdP = configManager.getTrustedIdP();

		SAML2Endpoint endpoint = configManager.getSLOEndpoint();

		if (endpoint == null) {
			return false;
		}

		if (!localSP.isSPInitiatedSLOEnabled()) {
			SimpleLogger
					.log(Severity.WARNING,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000135",
							"Service Provider could not initiate global logout because SP-Initiated SLO has been disabled in the configuration."
									+ " Local session will be logged out.");
			return true;
		}

		if (saml2Principal.isMNITerminated()) {
			SimpleLogger
					.log(Severity.WARNING,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000097",
							"Service Provider could not perform global logout because the name-id is terminated. Local logout is performed.");
			return true;
		}

		List<String> sessionIndexes = saml2Principal.getSessionIndexes();

		if (sessionIndexes.isEmpty()) {
			LOCATION.infoT("SAML2 context does not contain any session indexes and only Local Logout is executed.");
			return false;
		}

		if (LOCATION.beInfo()) {
			LOCATION.infoT(
					"Service Provider triggers global logout to trusted Identity Provider [{0}].",
					new Object[] { trustedIdP.getName() });
		}

		sendLogoutRequest(localSP, trustedIdP, endpoint);

		return true;
	}

	/**
	 * Creates the request, then dispatches on the SLO endpoint binding. SOAP needs no browser
	 * state, while the front-channel bindings first store the original URL in a cookie under the
	 * request ID and send the cookie name with the message. Every failure, including an
	 * unsupported binding, is rethrown as a LoginException about sending.
	 */
	private void sendLogoutRequest(SAML2LocalSP localSP,
			SAML2TrustedIdP trustedIdP, SAML2Endpoint endpoint)
			throws LoginException {
		SAML2LogoutRequest logoutRequest = createLogoutRequest();
		PrivateKey privateKey = configManager.getPrivateKeyForSignature();

		SAML2Binding sloBinding = endpoint.getBinding();
		String bindingName = sloBinding.getName();

		try {
			if (SAML2Binding.SOAP_BINDING.getName().equals(bindingName)) {
				soapLogout(logoutRequest, privateKey, endpoint);
			} else {
				String applicationUrl = SAML2LoginModuleUtil
						.getOriginalUrl(callbackHandler);

				OriginalUrlCookie orgCookie = new OriginalUrlCookie(
						callbackHandler);
				orgCookie.setSecure(!localSP.isPlainHTTPConnectionsEnabled());

				String cookieName = orgCookie.addCookie(applicationUrl,
						logoutRequest.getID());

				if (SAML2Binding.HTTP_REDIRECT_BINDING.getName().equals(
						bindingName)) {
					redirectLogout(logoutRequest, privateKey, endpoint,
							cookieName);
				} else if (SAML2Binding.HTTP_POST_BINDING.getName().equals(
						bindingName)) {
					postLogout(logoutRequest, privateKey, endpoint, cookieName);
				} else if (SAML2Binding.HTTP_ARTIFACT_BINDING.getName().equals(
						bindingName)) {
					artifactLogout(logoutRequest, privateKey, endpoint,
							cookieName);
				} else {
					loginResult
							.throwLoginFailedException("Unsupported SLO binding ["
									+ bindingName
									+ "] configured for Service Provider.");

				}
			}

			// The audit entry and the logout log are written only after the chosen binding has
			// sent the request.
			loginResult.getAuditData().setLogoutRequest(logoutRequest);
			SAML2LoginModuleUtil.logLogoutInfo(loginResult.getAuditData(), saml2Principal.getName(), sharedState);
		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR,
					"LogoutRequest could not be sent.", e);
			SimpleLogger
					.log(Severity.ERROR,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000006",
							"Service Provider could not perform global logout because LogoutRequest could not be sent to Identity Provider [{0}]."
									+ " Reason: {1}",
							new Object[] { trustedIdP.getName(),
									e.getMessage() });
			LoginException le = new LoginException(
					"Service Provider could not perform global logout because LogoutRequest could not be sent.");
			le.initCause(e);
			throw le;
		}
	}

	/**
	 * The NameID is rebuilt from the principal's stored fields and is encrypted with the IdP's
	 * public key when the IdP requires it. Session indexes, Issuer and Destination are then set.
	 * Any failure, including a missing encryption algorithm, is rethrown as a LoginException about
	 * creating the request.
	 */
	private SAML2LogoutRequest createLogoutRequest() throws LoginException {
		SAML2TrustedIdP trustedIdP = configManager.getTrustedIdP();
		SAML2LocalSP localSP = configManager.getLocalSP();

		String nameId = saml2Principal.getNameId();
		String nameIdFormat = saml2Principal.getNameIdFormat();
		String nameIdSPProvidedID = saml2Principal.getSPProvidedID();
		String nameIdSPNameQualifier = saml2Principal.getNameIdSPNameQualifier();
		String nameIdNameQualifier = saml2Principal.getNameIdNameQualifier();
		List<String> sessionIndexes = saml2Principal.getSessionIndexes();

		SAML2NameID userNameId = SAML2DataFactory.getInstance()
				.createSAML2NameID(nameId);
		userNameId.setFormat(nameIdFormat);
		userNameId.setSPProvidedID(nameIdSPProvidedID);
		userNameId.setSPNameQualifier(nameIdSPNameQualifier);
		userNameId.setNameQualifier(nameIdNameQualifier);
		loginResult.getAuditData().setNameID(userNameId);

		try {
			Date now = Calendar.getInstance().getTime();
			String requestId = SAML2Utils.generateUUID();

			SAML2LogoutRequest logoutRequest;
			if (trustedIdP.isToEncryptSingleLogoutSubject()) {
				EncryptionAlgorithm encryptAlgorithm = trustedIdP
						.getEncryptionAlgorithm();
				if (encryptAlgorithm == null) {
					SimpleLogger
							.log(Severity.ERROR,
									CATEGORY,
									LOCATION,
									"ASJ.saml20_sp.000116",
									"Service Provider cannot read trusted Identity Provider [{0}] algorithm for encryption from configuration.",
									new Object[] { trustedIdP.getName() });
					loginResult
							.throwLoginFailedException("Encryption algorithm cannot be read from trusted IdP configuration.");
				}

				PublicKey idpEncPublicKey = configManager
						.getTrustedIdPPublicKeyForEncryption();
				SAML2EncryptedNameID encNameId = userNameId.encrypt(
						idpEncPublicKey, encryptAlgorithm.getName());
				if (LOCATION.beDebug()) {
					LOCATION.debugT("LogoutRequest Name ID successfully encrypted using algorithm: {0}",
							encryptAlgorithm.getName());
				}

				// The audit data records whether the NameID was encrypted, on both branches.
				loginResult.getAuditData().setSAML2NameIDEncrypted(true);
				logoutRequest = SAML2ProtocolFactory.getInstance()
						.createLogoutRequest(requestId, now, encNameId);
			} else {
				loginResult.getAuditData().setSAML2NameIDEncrypted(false);
				logoutRequest = SAML2ProtocolFactory.getInstance()
						.createLogoutRequest(requestId, now, userNameId);
			}

			logoutRequest.setSessionIndex(sessionIndexes);
			if (LOCATION.beDebug()) {
				LOCATION.debugT("SesionIndex set in the LogoutRequest: {0}",
						new Object[] { sessionIndexes });
			}

			SAML2NameID issuerNameId = SAML2DataFactory.getInstance()
					.createSAML2NameID(localSP.getName());
			logoutRequest.setIssuer(issuerNameId);
			if (LOCATION.beDebug()) {
				LOCATION.debugT("Issuer set in the LogoutRequest: {0}",
						new Object[] { localSP.getName() });
			}

			setLogoutRequestDestination(logoutRequest);

			return logoutRequest;

		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR,
					"LogoutRequest could not be created.", e);
			SimpleLogger
					.log(Severity.ERROR,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000005",
							"Service Provider could not perform global logout because LogoutRequest could not be created. Reason: {0}",
							new Object[] { e.getMessage() });
			LoginException le = new LoginException(
					"Service Provider could not perform global logout because LogoutRequest could not be created.");
			le.initCause(e);
			throw le;
		}
	}

	/**
	 * The URL of the endpoint's HTTP destination is preferred over its plain location. Without an
	 * SLO endpoint the request is left without a destination.
	 */
	private void setLogoutRequestDestination(SAML2LogoutRequest logoutRequest)
			throws SAML2ConfigurationException, LoginException {
		SAML2Endpoint endpoint = configManager.getSLOEndpoint();

		if (endpoint != null) {
			HTTPDestination destination = endpoint.getDestination();
			String location = null;
			if (destination != null) {
				location = destination.getUrl();
			} else {
				location = endpoint.getLocation();
			}
			logoutRequest.setDestination(location);
			if (LOCATION.beDebug()) {
				LOCATION.debugT("Destination set in the LogoutRequest: {0}",
						new Object[] { location });
			}
		}
	}

	/**
	 * Links the persistent NameID to the local account that another module authenticated in this
	 * login. The login name must be in the shared state, or the federation fails. The filtered
	 * NameID is stored on the account, federation is marked as required, user data is updated when
	 * configured, and a new SAML2Principal is built.
	 */
	private void federateLocalUserAccount() throws Exception {
		String subjectNameId = loginResult.getFilteredValue();
		SAML2TrustedIdP trustedIdP = configManager.getTrustedIdP();

		String localUsername = (String) sharedState.get("javax.security.auth.login.name");

		if (localUsername == null) {
			SimpleLogger
					.log(Severity.ERROR,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000060",
							"Service Provider could not federate the Subject Name ID [{0}] received from Identity Provider [{1}] with local user account"
									+ " because local authentication was not successful.",
							new Object[] { subjectNameId, trustedIdP.getName() });
			loginResult
					.throwLoginFailedException("Login name not found in shared state to be federated.");
		}

		UserMaintenanceService
				.setPersistentAttribute(
						trustedIdP,
						SAML2LoginModuleUtil
								.getSAML2IdentityFederationTrustedIdP(
										loginResult, configManager),
						localUsername, subjectNameId);

		if (LOCATION.beInfo()) {
			LOCATION.infoT(
					"Service Provider has successfully federated local user account [{0}] with persistent opaque-id [{1}] received from"
							+ " Identity Provider [{2}].",
					new Object[] { localUsername,
							loginResult.getPrincipalNameId(),
							trustedIdP.getName() });
		}

		loginResult.setLocalUser(localUsername);
		// This flag lets commit treat the login as successful, and it keeps the principal out of
		// the shared state there.
		loginResult.setFederationRequired(true);

		if (SAML2LoginModuleUtil
				.getSAML2IdentityFederationTrustedIdP(loginResult,
						configManager).isToUpdateUserDataAtLogin()) {
			userMappingService.updatePersistentUser(localUsername, true);
		}

		String spName = configManager.isLocalIdP() ? null : configManager
				.getLocalSP().getName();

		// set authentication context information
		AuthnContext newContext = Utils.getAuthenticationContext(
				configManager, loginResult);

		// create SAML2Principal
		saml2Principal = Utils.createSAML2Principal(saml2Principal,
				newContext, loginResult, spName);
	}

	/**
	 * Sends the SP-issued Artifact via redirect to the IdP
	 *
	 * @param saml2Message
	 *            SAML2 message to be contained in the artifact
	 * @param location
	 *            location to which the redirect will be performed
	 * @param cookieName
	 *            name of the OriginalUrlCookie to be added to the RelayState
	 * @throws Exception
	 */
	private void sendArtifact(String saml2Message, String location,
			String cookieName) throws Exception {

		// The artifact is issued for endpoint index 0 and stays valid for the configured number of
		// seconds; it stands for the message given here and is tied to the SP and IdP names.
		int artifactValidity = configManager.getLocalSP()
				.getArtifactValidityPeriodInSeconds();
		int endpointIndex = 0;

		SAML2Artifact artifact = SAML2CommonServicesManager.getInstance()
				.getArtifactServiceInstance().issueArtifact(endpointIndex,
						artifactValidity,
						configManager.getLocalSP().getName(),
						configManager.getTrustedIdP().getName(), saml2Message);

		if (LOCATION.beDebug()) {
			LOCATION.debugT("SP-Issued artifact string: [{0}]",
					new Object[] { artifact.getValue() });
		}

		RedirectPayloadDeflate payloadDeflate = SAML2DataFactory.getInstance()
				.createRedirectPayloadDeflate(artifact, cookieName);

		String redirectUrl = HTTPRedirectBindingDeflate
				.generateRedirectLocationURL(location, payloadDeflate);
		SAML2LoginModuleUtil.redirect(callbackHandler, redirectUrl);
		if (LOCATION.beDebug()) {
			LOCATION.debugT("Artifact sent using redirect url: {0}",
					new Object[] { redirectUrl });
		}
	}

	/**
	 * Artifact logout signs only for ALWAYS and sends the XML as an SP-issued artifact to the
	 * request's Destination.
	 */
	private void artifactLogout(SAML2LogoutRequest logoutRequest,
			PrivateKey privateKey, SAML2Endpoint endpoint, String cookieName)
			throws Exception {

		boolean shouldSign = configManager.getTrustedIdP()
				.isToSignSingleLogoutMessages() == SignatureOption.ALWAYS;
		if (shouldSign) {
			logoutRequest.setDigestAlgorithm(configManager.getTrustedIdP()
					.getDigestAlgorithm().toString());

			if (configManager.getLocalSP().isToIncludeCertInSignature()) {
				logoutRequest.sign(privateKey,
						configManager.getCertificateForSignature());
			} else {
				logoutRequest.sign(privateKey, null);
			}
			LOCATION.debugT("Logout request successfully signed.");

			loginResult.getAuditData().setSigned(shouldSign);
		}

		String xmlRequest = logoutRequest.generate();

		if (LOCATION.beInfo()) {
			String signed = shouldSign ? "signed" : "unsigned";
			LOCATION.infoT(
					"Sending {0} LogoutRequest to Identity Provider (name: {1}, location: {2}) with binding: {3}\nSAML2 message:\n {4}",
					new Object[] { signed,
							configManager.getTrustedIdP().getName(),
							endpoint.getLocation(),
							SAML2Binding.HTTP_ARTIFACT_BINDING,
							logoutRequest.getXMLRepresentation() });
		}

		sendArtifact(xmlRequest, logoutRequest.getDestination(), cookieName);
	}

	/**
	 * Decision order: with no principal, resume a saved login, authenticate a token, or challenge.
	 * With a principal and a session prolongation request, authenticate a token or challenge. With
	 * a principal that needs re-authentication, resume, re-authenticate a token, or challenge.
	 * Otherwise the existing principal is reused for SSO between applications.
	 */
	private void remoteLogin() throws LoginException {
		if (saml2Principal == null) {
			// first case - newly logged in user
			if (isToResumeAuthentication()) {
				resumeAuthentication();
			} else if (isTokenInRequest()) {
				initialAuthentication();
			} else {
				authenticationChallenge();
			}
		} else if (SAML2LoginModuleUtil.isSessionProlongation(callbackHandler)) {
			if (isTokenInRequest()) {
				sessionProlongationAuthentication();
			} else {
				sessionProlongationChallenge();
			}
		} else if (isRequiredAuthentication()) {
			if (isToResumeAuthentication()) {
				resumeAuthentication();
			} else if (isTokenInRequest()) {
				reauthentication();
			} else {
				reauthenticationChallenge();
			}
		} else {
			// allow SSO between applications
			ssoBetweenApplications();
		}
	}

	/**
	 * Checks the URL parameter first, then the option and the configuration, then the test mode.
	 * With the URL parameter in manual IdP selection mode, a failed salt check keeps the module
	 * enabled and returns true at once, so execMode stays at 0 and the mode option is not read.
	 * The finally block passes the final mode to the configuration manager on every exit.
	 */
	private boolean determineExecutionMode() {
		try {
			if (SAML2LoginModuleUtil.isDisabledByUrlParameter(callbackHandler)) {
				if (configManager.getProviderSelectionService()
						.isManualIdPSelectionMode()) {
					if (!CommonSAML2Utils.checkSalt(callbackHandler)) {
						LOCATION.warningT("Salt check failed. IdP selection cannot be canceled. See SAP Note 1441999 for more details.");
						return true;
					}
				}
				execMode = 2;
				LOCATION.debugT("SAML2LoginModule is running in execution mode: DISABLED");
				LOCATION.infoT("SAML2 functionality is disabled by URL parameter.");
				return false;
			}

			String modeOptionValue = options
					.get("mode");
			boolean disabledByOption = "disabled"
					.equalsIgnoreCase(modeOptionValue);
			boolean disabledByConfig = !configManager
					.isSAML2FunctionalityEnabled();
			// Disabling by configuration takes part even when the option says "test", so the test
			// mode only applies to an enabled module.
			isDisabledByOptionOrConfig = disabledByConfig || disabledByOption;

			if (isDisabledByOptionOrConfig) {
				execMode = 2;
				if (LOCATION.beDebug()) {
					if (disabledByConfig) {
						LOCATION.infoT("SAML2 functionality is disabled by configuration.");
					} else if (disabledByOption) {
						LOCATION.infoT("SAML2 functionality is disabled by login module option.");
					}
					LOCATION.debugT("SAML2LoginModule is running in execution mode: DISABLED");
				}
				return false;
			}

			if ("test"
					.equalsIgnoreCase(modeOptionValue)) {
				execMode = 1;
				LOCATION.debugT("SAML2LoginModule is running in execution mode: TEST");
			} else {
				execMode = 0;
				LOCATION.debugT("SAML2LoginModule is running in execution mode DEFAULT.");
			}

			return true;
		} finally {
			configManager.setProviderExecutionMode(execMode);
		}
	}

	/**
	 * In test mode the resolution also fills a map that is copied into the test output. Only a
	 * SAML2Response is accepted as the resolved message; any other message, like any resolution
	 * failure, fails the login.
	 */
	private void resolveIdPIssuedArtifact() throws LoginFailedException {
		try {
			SAML2ProtocolToken token = null;

			if (execMode == 1) {
				Map<String, String> testMap = new HashMap<String, String>();

				token = SAML2CommonServicesManager.getInstance()
						.getArtifactServiceInstance()
						.resolveArtifact(configManager.getSAML2Config(), saml2Artifact, testMap);

				if (testMap.size() != 0) {
					for (Map.Entry<String, String> e : testMap.entrySet()) {
						testOutput.setReceivedEntry(e.getKey(), e.getValue());
					}
				}
			} else {
				token = SAML2CommonServicesManager.getInstance()
						.getArtifactServiceInstance()
						.resolveArtifact(configManager.getSAML2Config(), saml2Artifact);
			}

			if (token instanceof SAML2Response) {
				saml2Response = (SAML2Response) token;
				loginResult.getAuditData().setSaml2ResponseBase(saml2Response);
			} else {
				SimpleLogger
						.log(Severity.ERROR,
								CATEGORY,
								LOCATION,
								"ASJ.saml20_sp.000019",
								"Service Provider received unsupported SAML2 message in ArtifactResponse. Message: {0}",
								new Object[] { token });
				throw new Exception(
						"Service Provider received unsupported SAML2 message in ArtifactResponse.");
			}

			if (LOCATION.beInfo()) {
				LOCATION.infoT(
						"Service Provider has successfully resolved SAML2Artifact [{0}] received from Identity Provider [{1}] to [{2}].",
						new Object[] { saml2Artifact.getValue(),
								configManager.getTrustedIdP().getName(),
								saml2Response });
			}
		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR,
					"Service Provider could not resolve SAML2Artifact.", e);
			SimpleLogger
					.log(Severity.ERROR,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000013",
							"Service Provider could not resolve SAML2Artifact. Reason: {0}",
							new Object[] { e.getMessage() });
			loginResult.throwLoginFailedException(
					"Service Provider could not resolve SAML2Artifact.", e);
		}
	}

	/**
	 * The IdP's description is used as the display name when it is not empty. Interactive linking
	 * and automatic account creation each set their request attributes; when automatic creation is
	 * not allowed, the helper prepares automatic federation data instead. Exceptions are only
	 * traced, so abort continues.
	 */
	private void setFederationRequiredAttributes() {
		try {
			SAML2TrustedIdP trustedIdP = configManager.getTrustedIdP();
			String idpName = trustedIdP.getName();
			String idpDescription = trustedIdP.getDescription();
			if (idpDescription != null && idpDescription.length() != 0) {
				idpName = idpDescription;
			}

			SAML2IdentityFederationTrustedIdP persistentNameIdFormat = SAML2LoginModuleUtil
					.getSAML2IdentityFederationTrustedIdP(loginResult,
							configManager);
			boolean isInteractiveFederationAllowed = persistentNameIdFormat
					.isInteractiveAccountLinkingAllowed();
			boolean isAutomaticAccountCreationAllowed = persistentNameIdFormat
					.isAutomaticAccountCreationAllowed();
			if (isInteractiveFederationAllowed) {
				SAML2LoginModuleUtil.setRequestAttribute(callbackHandler,
						"federationRequired",
						"true");
				SAML2LoginModuleUtil
						.setRequestAttribute(
								callbackHandler,
								"federationIdP",
								idpName);
				if (LOCATION.beInfo()) {
					LOCATION.infoT("Service Provider allowing interactive account linking");
				}
			}
			if (isAutomaticAccountCreationAllowed) {
				SAML2LoginModuleUtil
						.setRequestAttribute(
								callbackHandler,
								"automaticAccountCreation",
								"true");
				SAML2LoginModuleUtil
						.setRequestAttribute(
								callbackHandler,
								"federationIdP",
								idpName);
				if (LOCATION.beInfo()) {
					LOCATION.infoT("Service Provider allowing automatic account creation");
				}
			} else {
				SAML2LoginModuleUtil.setAutomaticAccountFederationAttributes(
						trustedIdP, persistentNameIdFormat, loginResult);
			}
		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR,
					"Could not set request attributes required for federation.",
					e);
		}
	}

	/**
	 * Used for a failed SAML2 response: POST data is resubmitted, the cookie is removed, and
	 * virtual user data is cleared. Unlike onOverallAuthenticationFailed, nothing is saved in the
	 * session.
	 */
	private void onSAML2AuthenticationFailed() {
		SAML2LoginModuleUtil.requestReSubmitPostParams(callbackHandler);

		OriginalUrlCookie orgCookie = new OriginalUrlCookie(callbackHandler);
		orgCookie.removeCookie(relayState);

		userMappingService.setVirtualUserPrincipalData(null);
	}

	// authentication has failed; the login state is kept in the HTTP session
	private void onOverallAuthenticationFailed() {
		// The principal is removed from the Subject, and the saved LoginResult lets a retry that
		// carries the same token resume; a failure to save is logged but not thrown.
		Utils.removePrincipal(subject);
		SAML2LoginModuleUtil.requestReSubmitPostParams(callbackHandler);

		userMappingService.setVirtualUserPrincipalData(null);

		try {
			SAML2LoginModuleUtil.setSessionAttribute(callbackHandler,
					"com.sap.security.saml2.sp.LoginResult", loginResult);
			if (LOCATION.beDebug()) {
				LOCATION.debugT("LoginResult saved in HTTP session: {0}",
						new Object[] { loginResult });
			}
		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR,
					"Could not set LoginResult as application session attribute.",
					e);
			SimpleLogger
					.log(Severity.ERROR,
							CATEGORY,
							LOCATION,
							"ASJ.saml20_sp.000012",
							"Service Provider could not save SAML2 context in application session. Reason: {0}",
							new Object[] { e.getMessage() });
		}
	}

	/**
	 * If interactive linking is allowed, a "federationRequired" parameter equal to "on" federates
	 * the local account, and when the parameter is absent a principal is built only if federation
	 * has already completed. If neither interactive linking nor automatic creation is allowed, the
	 * status is inconsistent with the configuration and an IllegalStateException is thrown.
	 */
	private void interactivePersistentFederation() throws LoginException {
		SAML2TrustedIdP trustedIdP = configManager.getTrustedIdP();

		// check for interactive federation
		SAML2IdentityFederationTrustedIdP persistentConfig = SAML2LoginModuleUtil
				.getSAML2IdentityFederationTrustedIdP(loginResult,
						configManager);

		if (persistentConfig.isInteractiveAccountLinkingAllowed()) {
			String federationRequiredParam = null;
			try {
				federationRequiredParam = SAML2LoginModuleUtil
						.getRequestParameterAsString(
								callbackHandler,
								"federationRequired");
			} catch (Exception e) {
				LOCATION.traceThrowableT(Severity.ERROR,
						"Could not get request attribute for federation.", e);
			}

			if (federationRequiredParam != null) {
				boolean federationRequired = "on"
						.equalsIgnoreCase(federationRequiredParam);

				if (federationRequired) {
					try {
						// Any federation failure, including a missing login name, is logged and
						// rethrown as a login failure.
						federateLocalUserAccount();
					} catch (Exception e) {
						LOCATION.traceThrowableT(Severity.ERROR,
								"Error federating local user account.", e);
						SimpleLogger
								.log(Severity.ERROR,
										CATEGORY,
										LOCATION,
										"ASJ.saml20_sp.000080",
										"Service Provider could not federate the Subject Name ID [{0}] received from Identity Provider [{1}]. Reason: {2}",
										new Object[] {
												loginResult
														.getPrincipalNameId(),
												trustedIdP.getName(),
												e.getMessage() });
						loginResult.throwLoginFailedException(
								"Error federating local user account.", e);
					}
				}
			} else {
				if (loginResult.isFederationRequired()) {
					// SP Name
					String spName = configManager.isLocalIdP() ? null
							: configManager.getLocalSP().getName();

					// set authentication context information
					AuthnContext newContext = Utils.getAuthenticationContext(
							configManager, loginResult);

					saml2Principal = Utils.createSAML2Principal(
							saml2Principal, newContext, loginResult, spName);
				}
			}
		} else if (!persistentConfig.isAutomaticAccountCreationAllowed()) {
			throw new IllegalStateException(
					"Login status code Interactive Persistent Federation is inconsistent with persistent name-id format congifuration.");
		}
	}

	/**
	 * Restores stored POST data when requested and removes the original-URL cookie. It takes
	 * virtual user data from the saved LoginResult first and from the mapping service second,
	 * wraps the principal when such data exists, and adds it to the Subject.
	 */
	private void onSuccessfulSAML2Authentication(byte loginStatus)
			throws LoginException {

		if (SAML2LoginModuleUtil.shouldRestorePostParameters(callbackHandler)) {
			SAML2LoginModuleUtil.restorePostParams(callbackHandler);
		}

		OriginalUrlCookie orgCookie = new OriginalUrlCookie(callbackHandler);
		orgCookie.removeCookie(relayState);

		VirtualUserPrincipalData vuData = null;
		LoginResult sessionLoginResult = getLoginResultFromSession();

		// check for virtual user data
		if (sessionLoginResult != null
				&& sessionLoginResult.getVirtualUserPrincipalData() != null) {
			vuData = sessionLoginResult.getVirtualUserPrincipalData();
		}

		if (vuData == null) {
			vuData = userMappingService.getVirtualUserPrincipalData();
		}

		if (vuData != null) {
			saml2Principal = new SAML2VirtualUserPrincipal(saml2Principal,
					vuData.getGroups(), vuData.getRoles(),
					vuData.getPlainAttributes(), vuData.getBinaryAttributes());

			loginResult.setVirtualUserPrincipalData(vuData);
		}

		subject.getPrincipals().add(saml2Principal);
		if (LOCATION.beDebug()) {
			LOCATION.debugT("SAML2Principal added to subject: {0}",
					new Object[] { saml2Principal });
		}

		// SAML2Principal stored in sharedState
		if (!loginResult.isFederationRequired()) {
			// A federating login does not publish its principal in the shared state.
			sharedState.put("javax.security.auth.login.principal", saml2Principal);
		}

		// For status 5 the session already holds its tickets and identifiers, so ticket creation,
		// the cluster-wide client ID and the NameID attribute are skipped.
		if (loginStatus != 5) {

			// Ticket creation is requested only when the SP issues logon tickets and the principal
			// is a virtual user or the mapped user may receive tokens for backend systems.
			if (configManager.getLocalSP().issueSAPLogonTickets()
					&& (saml2Principal instanceof SAML2VirtualUserPrincipal || CommonSAML2Utils
							.shouldIssueTokensToBackendSystems(loginResult
									.getLocalUser()))
			) {
				if (LOCATION.beDebug()) {
					LOCATION.debugT("Requested logon ticket creation from FastLoginContext, for user {0}, via shared state",
							new Object[] { loginResult.getLocalUser() });
				}
				sharedState.put("create_ticket", "true");
			}

			setClusterWideClientID();
			setNameIdAttribute();
		}
	}

	/**
	 * Stores the cluster-wide client ID in the client context; a failure there is traced as a
	 * warning. The ID also becomes the session alias, but only when the SP supports SOAP for
	 * single logout.
	 */
	private void setClusterWideClientID() {
		String clusterWideClientID = loginResult.getClusterWideClientID();
		if (clusterWideClientID != null) {
			try {
				sessionManager
						.setAttribute(
								"sap.com/saml2/cluster_wide_client_id",
								clusterWideClientID);
				if (LOCATION.beDebug()) {
					LOCATION.debugT("ClusterWideClientID [{0}] set as attribute in current client context.",
							new Object[] { clusterWideClientID });
				}
			} catch (Exception e) {
				LOCATION.traceThrowableT(
						Severity.WARNING,
						"Could not set ClusterWideClientID as attribute in the current client context. This could cause not working IdP"
								+ " initiated logout for this session", e);
			}

			if (configManager.getLocalSP().getSingleLogoutSupportedBindings()
					.contains(SAML2Binding.SOAP_BINDING)) {
				sessionManager.setSessionAlias(clusterWideClientID);
				if (LOCATION.beDebug()) {
					LOCATION.debugT("ClusterWideClientID [{0}] set as alias in current client context.",
							new Object[] { clusterWideClientID });
				}
			}
		} else {
			LOCATION.debugT("No ClusterWideClientID set in client context.");
		}
	}

	/**
	 * Sets the redirect callback
	 * 
	 * @param method
	 *            original HTTP method
	 * @param redirectUrl
	 *            URL to redirect to
	 */
	private void setRedirectCallback(String method, String redirectUrl)
			throws LoginException {
		// Every failure of the callback, checked or not, is turned into a login failure with the
		// cause kept.
		try {
			RestoreOriginalHTTPMethodCallback restoreOriginalMethodCallback = new RestoreOriginalHTTPMethodCallback();
			restoreOriginalMethodCallback.setMethod(method);
			restoreOriginalMethodCallback.setUrl(redirectUrl);
			callbackHandler.handle(new Callback[] { restoreOriginalMethodCallback });
		} catch (IOException e) {
			loginResult
					.throwLoginFailedException(
							"IOException occured while trying to redirect to the original URL.",
							e);
		} catch (UnsupportedCallbackException e) {
			loginResult
					.throwLoginFailedException(
							"UnsupportedCallbackException occured while trying to redirect to the original URL.",
							e);
		} catch (Exception e) {
			loginResult
					.throwLoginFailedException(
							"Unexpected exception occured while trying to redirect to the original URL.",
							e);
		}
	}

	private void setTestOutputInSession() {
		// Session attributes for the test output are written only for a remote IdP that has been
		// selected; the LoginResult is handed over in every case.
		if (!configManager.isLocalIdP() && configManager.isIdPSelected()) {
			testOutput.setSessionAttributes(callbackHandler,
					configManager.getSAML2Config());
		}
		testOutput.setLoginResult(loginResult);
	}

	private void determineAccessType() {
		String option = options.get("access.type");
		isLocalAccess = "local"
				.equalsIgnoreCase(option);
		if (isLocalAccess) {
			LOCATION.debugT("Access type for the Service Provider application is: [local]");
		}
	}

	/**
	 * If the SP does not allow plain HTTP and the request is not secure, the method stores any
	 * POST data, adds the SAML2 POST parameter to the relative URL, switches the scheme and then
	 * fails the login, so nothing else runs for this request.
	 */
	private void checkHttpsRequirements() throws LoginException {
		boolean isSecure = SAML2LoginModuleUtil
				.isRequestSecure(callbackHandler);
		SAML2LocalProvider localProvider = configManager.getLocalProvider();
		if ((!localProvider.isPlainHTTPConnectionsEnabled()) && (!isSecure)) {
			String relativeUrl = SAML2LoginModuleUtil
					.getRelativeUrl(callbackHandler);
			if (SAML2LoginModuleUtil.isRequestPost(callbackHandler)) {
				SAML2LoginModuleUtil.storePostParams(callbackHandler);

				relativeUrl = SAML2LoginModuleUtil
						.addSAML2PostParameter(relativeUrl);
			}
			SAML2LoginModuleUtil.changeSchema(callbackHandler, relativeUrl);
			LOCATION.infoT("Service Provider has changed the current scheme to HTTPS because it is configured to accept only secure connections.");
			loginResult.throwLoginFailedException("HTTP access denied.");
		}
	}

	/**
	 * Runs only when a message arrived and a remote IdP is in use; a binding missing from the SP's
	 * assertion consumer bindings fails the login.
	 */
	private void checkSupportedBinding() throws LoginException {
		if (saml2Binding != null && !configManager.isLocalIdP()) {
			SAML2LocalSP localSP = configManager.getLocalSP();
			Set<SAML2Binding> supportedBindings = localSP
					.getAssertionConsumerSupportedBindings();

			if (!supportedBindings.contains(saml2Binding)) {
				SimpleLogger
						.log(Severity.WARNING,
								CATEGORY,
								LOCATION,
								"ASJ.saml20_sp.000009",
								"Service Provider received SAML2 message over unsupported binding [{0}].",
								new Object[] { saml2Binding.getName() });
				loginResult
						.throwLoginFailedException("Service Provider received SAML2 message over unsupported binding: "
								+ saml2Binding.getName());
			}
		}
	}

	/**
	 * Stores the status codes of an unsuccessful response as a request attribute.
	 */
	protected void setErrorMessagesAttribute(
			CallbackHandler callbackHandler, String attributeName,
			SAML2Response saml2Response) {
		// Only responses whose top-level status is not Success are reported. The IdP's description
		// replaces its name when present, and an empty string is used when no IdP name is known.
		// In manual IdP selection mode the selection attributes are set again so that the page can
		// offer another choice.
		if (saml2Response != null
				&& !"urn:oasis:names:tc:SAML:2.0:status:Success"
						.equalsIgnoreCase(saml2Response.getTopLevelStatusCode())) {

			// get identity provider name to be used in a message
			String idpName = loginResult.getIdpName();
			if (idpName != null) {
				SAML2TrustedIdP trustedIdP = configManager.getTrustedIdP();
				String description = trustedIdP.getDescription();
				if (description != null && description.length() != 0) {
					idpName = description;
				}
			} else {
				idpName = "";
			}

			// set statuscodes in a map
			Map<String, String> errorMessages = new HashMap<String, String>();
			// The map keys topLevelStatus, secondLevelStatus, messageStatus and idpHost are what
			// the page reads from the request attribute.
			errorMessages.put(
					"topLevelStatus",
					saml2Response.getTopLevelStatusCode());
			errorMessages
					.put("secondLevelStatus",
							saml2Response.getSecondLevelStatusCode());
			errorMessages
					.put("messageStatus",
							saml2Response.getStatusMessage());
			errorMessages.put("idpHost",
					idpName);
			SAML2LoginModuleUtil.setRequestAttribute(callbackHandler,
					attributeName, errorMessages);

			// if manual IdP selection then the selection attributes are set again
			if (configManager.getProviderSelectionService()
					.isManualIdPSelectionMode()) {
				configManager.getProviderSelectionService()
						.setManualIdPSelectionAttributes();
			}
		}
	}
	
	/**
	 * Sets cluster name id attribute in session. The value is used for the
	 * ManageNameID service.
	 * 
	 * @throws LoginException
	 */
	private void setNameIdAttribute() throws LoginException {
		SAML2LocalSP localSP = configManager.getLocalSP();

		// Requires central name id storage
		if (localSP.isIdPInitiatedMNIEnabled()
				|| (localSP.isSPInitiatedMNIEnabled() && (!localSP
						.getManageNameIDSupportedBindings().isEmpty()))) {
			// The value combines the SP name, the IdP name and the principal's NameID. The method
			// is invoked reflectively because the field is null when the session manager does not
			// provide it. A failure during the call fails the login.
			if (setSecurityAttributeToCurrentSessionMethod != null) {
				try {
					String nameIdHash = ServiceProviderUtil
							.composeClusterNameIdValue(configManager
									.getLocalSP().getName(), loginResult
									.getIdpName(), saml2Principal.getNameId());
					setSecurityAttributeToCurrentSessionMethod.invoke(
							sessionManager, new Object[] { nameIdHash });

					if (LOCATION.beDebug()) {
						LOCATION.debugT("ClusterWide name id attribute [{0}] set in client context.",
								new Object[] { nameIdHash });
					}
				} catch (Exception e) {
					LOCATION.traceThrowableT(Severity.ERROR,
							"Session nameId attribute cannot be set to the client context.",
							e);
					loginResult
							.throwLoginFailedException(
									"Session nameId attribute cannot be set to the client context.",
									e);
				}
			} else {
				LOCATION.warningT("Could not set cluster name id because security service is not latest version.");
			}
		} else {
			if (LOCATION.beDebug()) {
				LOCATION.debugT("ManageNameID service is not enabled so cluster wide nameID will not be set in the client context");
			}
		}
	}

	/**
	 * If the session to be closed, check if the ticket should be removed.
	 */
	private void markLogonTicketForDeletion() {
		String val = (String) sharedState
				.get("sap.security.auth.session.logout");
		// The flag must be "true", ignoring case, and a logon ticket must already be in the
		// subject; only then is the same "create_ticket" key set that
		// onSuccessfulSAML2Authentication uses.
		if ("true".equalsIgnoreCase(val)
				&& SAML2CommonServicesManager.getInstance()
						.getSSO2ServiceInstance().isLogonTicketInSubject()) {
			if (LOCATION.beDebug()) {
				LOCATION.debugT("Requested logon ticket removal from FastLoginContext via shared state");
			}
			sharedState.put("create_ticket",
					"true");

		}
	}
}
