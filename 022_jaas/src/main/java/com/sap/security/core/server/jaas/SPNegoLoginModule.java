package com.sap.security.core.server.jaas;

import com.sap.engine.interfaces.security.auth.AbstractLoginModule;
import com.sap.engine.lib.security.Principal;
import com.sap.engine.lib.security.http.HttpGetterCallback;
import com.sap.engine.lib.security.http.HttpSetterCallback;
import com.sap.security.api.IUser;
import com.sap.security.core.logon.imp.WebLoginCallbackHandler;
import com.sap.security.core.server.jaas.spnego.SPNEGOProtocolException;
import com.sap.security.core.server.jaas.spnego.SPNEGOToken;
import com.sap.security.core.server.jaas.spnego.asn1.AsnInputStream;
import com.sap.security.core.server.jaas.spnego.cfg.SPNEGOConfiguration;
import com.sap.security.core.server.jaas.spnego.cfg.SPNEGOKey;
import com.sap.security.core.server.jaas.spnego.cfg.SPNEGORealm;
import com.sap.security.core.server.jaas.spnego.cfg.SPNEGOUserMapping;
import com.sap.security.core.server.jaas.spnego.cfg.exception.SPNEGOConfigurationException;
import com.sap.security.core.server.jaas.spnego.krb5.KrbApReq;
import com.sap.security.core.server.jaas.spnego.legacy.SPNegoLegacyLoginModule;
import com.sap.security.core.server.jaas.spnego.util.SPNEGOUserMappingUtil;
import com.sap.security.core.server.jaas.spnego.util.Utils;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Processes, validates and maps SPNEGO tokens. Handles stateful authentication,
 * where interaction with the client is required. The Kerberos ticket contained in
 * the SPNEGO token is decrypted with the ticket encryption keys configured for its realm.
 * <p>
 * <b>SPNego State Machine</b>
 * <pre>
 * 1. login() is invoked -> TOKEN VALIDATION FAILED -> login() throws a LoginException
 *                       -> TOKEN VALIDATED SUCCESSFULLY -> commit() adds the principals to the subject
 *
 * 2. abort() is invoked -> the state is STATE_SUCCESSFUL_AUTHENTICATION -> remove principals from subject
 *                       -> the state is STATE_DISABLED -> the method returns "false"
 *                       -> the state is STATE_FALLBACK -> set response code 401
 *                       -> the state is STATE_INITIAL -> trigger SPNego authentication, unless another
 *                                                        login module has already authenticated the user
 * </pre>
 */
public class SPNegoLoginModule extends AbstractLoginModule {

    private static final Location LOCATION = Location.getLocation(SPNegoLoginModule.class);

    /**
     * Module states. login() sets them and abort() and commit() act on them, so the value must
     * survive from login() to the later call on the same instance.
     */
    private static final int STATE_INITIAL = 1;
    private static final int STATE_SUCCESSFUL_AUTHENTICATION = 2;
    private static final int STATE_FAILED_AUTHENTICATION = 3;
    private static final int STATE_DISABLED = 4;
    private static final int STATE_FALLBACK = 5;

    private static final String REQUEST_PARAMETER_SPNEGO = "spnego";
    private static final String REQUEST_PARAMETER_SPNEGO_DISABLED = "disabled";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
    private static final String NEGOTIATE = "Negotiate";
    /**
     * The trailing space matters: the token starts right after "Negotiate ", at index 10 of the
     * header value.
     */
    private static final String SPNEGO_PREFIX = NEGOTIATE + " ";

    /**
     * Option key that forces the legacy module. Its value is compared without regard to case, so
     * "true" and "TRUE" both select legacy mode.
     */
    private static final String SPNEGO_LEGACY = "com.sap.security.spnego.legacy";
    private static final String SPNEGO_LEGACY_OPTION_VALUE = "TRUE";

    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map sharedState;
    private Map options;
    private SPNEGOConfiguration configuration;

    /**
     * Starts as INITIAL. A module that never reaches login() would therefore send the Negotiate
     * challenge from abort().
     */
    private int state = STATE_INITIAL;
    private Principal principal;
    private java.security.Principal krbPrincipal;

    /**
     * Decided once in initialize(). When true, every LoginModule method delegates to
     * legacyLoginModule and this class's own state is never used.
     */
    private boolean isLegacyCase = false;
    private SPNegoLegacyLoginModule legacyLoginModule = null;

    /**
     * Initializes the LoginModule and obtains the SPNEGO configuration.
     * Delegates to the legacy login module if requested by option or if no configuration exists.
     * 
     * @param subject The current Subject
     * @param callbackHandler callback handler for the request
     * @param sharedState state shared with other login modules
     * @param options login module options
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        final String METHOD = "initialize()";
        if (LOCATION.bePath()) {
            LOCATION.entering(METHOD, new Object[] { subject, callbackHandler, sharedState, options });
        }

        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;
        this.options = options;

        // initialize() cannot throw checked exceptions, so configuration errors surface as an
        // unchecked SecurityException. The stack then fails before login() is reached.
        boolean existConfiguration = false;
        try {
            existConfiguration = SPNEGOConfiguration.exists();
        } catch (SPNEGOConfigurationException e) {
            LOCATION.traceThrowableT(Severity.ERROR, "initialize()", "Could not get SPNEGO configuration.", e);
            throw new SecurityException("Could not get SPNEGO configuration. Reason: " + e.getMessage());
        }
        String legacyOption = (String) options.get(SPNEGO_LEGACY);
        // Legacy mode is used when the option asks for it, or when no SPNEGO configuration exists
        // at all. The configuration object is only built in the other case.
        isLegacyCase = SPNEGO_LEGACY_OPTION_VALUE.equalsIgnoreCase(legacyOption) || !existConfiguration;

        if (isLegacyCase) {
            if (LOCATION.beDebug()) {
                LOCATION.debugT(METHOD, "SPNego is runnig in legacy mode.");
                LOCATION.debugT(METHOD, "CALL TO SPNegoLegacyLoginModule.initialize()");
            }
            legacyLoginModule = new SPNegoLegacyLoginModule();
            legacyLoginModule.initialize(subject, callbackHandler, sharedState, options);
        } else {
            if (LOCATION.beDebug()) {
                LOCATION.debugT(METHOD, "SPNego is runnig in normal (new) mode.");
            }

            try {
                configuration = new SPNEGOConfiguration(options);
                if (LOCATION.beInfo()) {
                    LOCATION.infoT(METHOD, configuration.toString());
                }
            } catch (SPNEGOConfigurationException e) {
                LOCATION.traceThrowableT(Severity.ERROR, METHOD, "Could not get SPNEGO configuration.", e);
                throw new SecurityException("Could not get SPNEGO configuration. Reason: " + e.getMessage());
            }
        }

        if (LOCATION.bePath()) {
            LOCATION.exiting(METHOD);
        }
    }

    /**
     * Method from the JAAS LoginModule interface.
     * 
     * @throws LoginException when login fails.
     * @return <code>true</code> when the login is successful.
     * @see LoginModule#login()
     */
    public boolean login() throws LoginException {
        // login() only returns true after a successful mapping. Every other path ends in an
        // exception thrown by a state helper, and the state that helper sets decides what abort()
        // does next.
        final String METHOD = "login()";
        LOCATION.entering(METHOD);

        if (isLegacyCase) {
            LOCATION.debugT(METHOD, "CALL TO SPNegoLegacyLoginModule.login()");
            return legacyLoginModule.login();
        }
        // The disabled check runs before the header is read. A disabled module therefore ends in
        // DISABLED even when a Negotiate header is present.
        checkSPNEGODisabled();

        String authzHeader = getHttpAuthorizationHeader();
        if (authzHeader != null) {
            processAuthorizationHeader(authzHeader);
        } else if (Utils.existOriginalURLCookie(callbackHandler) && Utils.existBasicCredentials(callbackHandler)) {
            LOCATION.debugT("Authorization header not received. Original URL cookie, username and password found in request. SPNego running in fallback mode.");
            fallbackStateException((String) null);
        } else {
            LOCATION.debugT("Authorization header not received. Original URL cookie not found in request. Triggering SPNEGO authentication.");
            // With no header and no fallback signal, the state is INITIAL and login fails. abort()
            // then answers 401 with WWW-Authenticate: Negotiate, which prompts the client to send
            // a token.
            initialStateException();
        }

        LOCATION.exiting(METHOD, new Boolean(true));
        return true;
    }

    /**
     * This method gets called if the stack decides not to use SPNEGO for
     * authentication. Depending on the state, removes the principals, triggers
     * SPNEGO authentication or sets the 401 response code.
     * 
     * @throws LoginException when abort fails.
     * @return <code>false</code> when SPNEGO is disabled, <code>true</code> otherwise.
     * @see LoginModule#abort()
     */
    public boolean abort() throws LoginException {
        final String METHOD = "abort()";
        LOCATION.entering(METHOD);

        if (isLegacyCase) {
            LOCATION.debugT(METHOD, "CALL TO SPNegoLegacyLoginModule.abort()");
            return legacyLoginModule.abort();
        }

        LOCATION.debugT(METHOD, "SPNego state: " + getSpnegoStateName());
        // The state left by login() picks the action. FAILED_AUTHENTICATION has no case here, so
        // it falls through to the final return true without touching the response.
        switch (state) {
            case STATE_SUCCESSFUL_AUTHENTICATION:
                Set principals = subject.getPrincipals();
                // Removes the same instances that commit() added. This only has an effect if
                // commit() ran before abort().
                principals.remove(principal);

                principals.remove(krbPrincipal);
                break;
            case STATE_DISABLED:
                if (LOCATION.bePath()) {
                    LOCATION.exiting(METHOD, new Boolean(false));
                }
                // DISABLED returns false so the stack ignores this module, as the LoginModule
                // contract describes for a module that should be ignored.
                return false;
            case STATE_FALLBACK:
                setUnauthorizedResponseCode();
                break;
            case STATE_INITIAL:
                // If another login module has alreay authenticated the principal 
                // do not trigger SPNego authentication.
                if (sharedState.get("javax.security.auth.login.name") != null
                        && sharedState.get("javax.security.auth.login.principal") != null) {
                    LOCATION.infoT(METHOD, "Another login module has already authenticated the user, no need to trigger SPNego authentication.");
                } else {
                    triggerSPNEGOAuthentication();
                }
        }

        LOCATION.exiting(METHOD, new Boolean(true));
        return true;
    }

    /**
     * Method from the JAAS LoginModule interface. Puts the principal and the
     * Kerberos principal into the Subject if authentication was successful.
     * 
     * @throws LoginException when commit fails.
     * @return <code>false</code> when SPNEGO is disabled.
     * @see LoginModule#commit()
     */
    public boolean commit() throws LoginException {
        final String METHOD = "commit()";
        LOCATION.entering(METHOD);

        if (isLegacyCase) {
            LOCATION.debugT(METHOD, "CALL TO SPNegoLegacyLoginModule.commit()");
            return legacyLoginModule.commit();
        }

        LOCATION.debugT(METHOD, "SPNego state: " + getSpnegoStateName());
        // Returning false tells the stack to ignore this module, matching abort() in the same
        // state.
        if (state == STATE_DISABLED) {
            if (LOCATION.bePath()) {
                LOCATION.exiting(METHOD, new Boolean(false));
            }
            return false;
        }

        // In any state other than SUCCESSFUL_AUTHENTICATION, commit() adds nothing and still
        // returns true.
        if (state == STATE_SUCCESSFUL_AUTHENTICATION) {
            Set principals = subject.getPrincipals();
            principals.add(principal);
            if (LOCATION.beDebug()) {
                LOCATION.debugT(METHOD, "Principal added to subject: {0}", new Object[] { principal.getName() });
            }

            principals.add(krbPrincipal);
            if (LOCATION.beDebug()) {
                LOCATION.debugT(METHOD, "Kerberos principal added to subject: {0}", new Object[] { krbPrincipal.getName() });
            }

            // Publishing the principal lets later modules, and abort() in other instances, see
            // that the user is already authenticated.
            sharedState.put("javax.security.auth.login.principal", principal);
        }

        LOCATION.exiting(METHOD, new Boolean(true));
        return true;
    }

    /**
     * This method is here for completeness.
     * 
     * @return <code>true</code>, or the legacy login module's result in legacy mode.
     * @see LoginModule#logout()
     */
    public boolean logout() throws LoginException {
        final String METHOD = "logout()";
        LOCATION.entering(METHOD);

        if (isLegacyCase) {
            LOCATION.debugT(METHOD, "CALL TO SPNegoLegacyLoginModule.logout()");
            return legacyLoginModule.logout();
        }

        LOCATION.exiting(METHOD, new Boolean(true));
        return true;
    }

    /**
     * Parses and validates the SPNEGO token from the request.
     * 
     * @param spnegoHeader SPNEGO header selected from the request.
     * @return the parsed and decrypted SPNEGO token
     * 
     * @throws Exception if the token cannot be unpacked and validated
     */
    private SPNEGOToken parseAndValidateSPNEGOToken(String spnegoHeader) throws Exception {
        final String METHOD = "parseAndValidateSPNEGOToken()";
        LOCATION.entering(METHOD);

        try {
            if (LOCATION.beDebug()) {
                LOCATION.debugT(METHOD, "SPNEGO header received: {0}", new Object[] { spnegoHeader });
            }
            // The header value after "Negotiate " is expected to be base64. Decoding happens
            // before any ASN.1 parsing.
            byte[] bytes = Utils.base64Decode(spnegoHeader);
            // NTLM and NegoEx payloads are rejected here with FALLBACK before the ASN.1 parser
            // sees them, so they do not end as a parse failure in FAILED_AUTHENTICATION.
            checkAuthorizationHeaderToken(bytes);
            AsnInputStream ais = new AsnInputStream(bytes);
            SPNEGOToken spnegoToken = new SPNEGOToken(ais);
            if (LOCATION.beDebug()) {
                LOCATION.debugT(METHOD, "SPNEGO token extracted from header: {0}", new Object[] { spnegoToken });
            }

            KrbApReq krbApReq = spnegoToken.getMechToken().getKrbApReq();

            // The ticket's encryption type and realm together select the decryption key. A realm
            // holding keys of other types cannot decrypt this ticket.
            int etype = krbApReq.getTicketEncType();
            String realmName = krbApReq.getRealm();
            SPNEGORealm realm = configuration.getRealm(realmName);
            if (LOCATION.beDebug()) {
                LOCATION.debugT(METHOD, "Configured realm selected using SPNEGO token received: \n{0}", new Object[] { realm });
            }

            byte[] key = realm.getKeyBytes(etype);
            if (key != null) {
                if (LOCATION.beDebug()) {
                    SPNEGOKey eKey = realm.getKey(etype);
                    LOCATION.debugT(METHOD, "Encryption key selected to decrypt the Kerberos token: {0}", new Object[] { eKey });
                }
            } else {
                // fallbackStateException always throws, so the return null is never reached.
                // Callers can rely on a non-null token whenever this method returns.
                fallbackStateException("No key (etype: " + etype + ") for realm " + realmName + " available.");
                return null;
            }
            // Decryption must come before validate(), which checks the decrypted ticket contents.
            krbApReq.decrypt(key);
            if (LOCATION.beDebug()) {
                LOCATION.debugT(METHOD, "Kerberos token successfully decrypted to: \n{0}", new Object[] { spnegoToken });
            }

            krbApReq.validate();
            LOCATION.debugT(METHOD, "Kerberos token successfully validated.");

            return spnegoToken;
        } finally {
            LOCATION.exiting(METHOD);
        }
    }

    /**
     * Triggers SPNEGO authentication. Publishes the SPNEGO authentication request as response to the HTTP client.
     * <br><br>
     * Sets response code to "401" and the "WWW-Authenticate" header to "Negotiate".
     */
    private void triggerSPNEGOAuthentication() {
        final String METHOD = "triggerSPNEGOAuthentication()";
        LOCATION.entering(METHOD);

        HttpSetterCallback httpSetterResponseCode = new HttpSetterCallback();
        // Both callbacks go to the handler in one call. A failure is only traced, so abort() still
        // returns true without the challenge headers.
        httpSetterResponseCode.setType((byte) 8);
        httpSetterResponseCode.setValue("401");

        HttpSetterCallback httpSetterWWWAuthnHeader = new HttpSetterCallback();
        httpSetterWWWAuthnHeader.setType((byte) 14);
        httpSetterWWWAuthnHeader.setName(WWW_AUTHENTICATE_HEADER);
        httpSetterWWWAuthnHeader.setValue(NEGOTIATE);

        try {
            callbackHandler.handle(new Callback[] { httpSetterResponseCode, httpSetterWWWAuthnHeader });
        } catch (Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, METHOD, "Could not set 401 response code and WWW-Authenticate: Negotiate header.", e);
        }

        LOCATION.exiting(METHOD);
    }

    /**
     * Selects the Authorization header.
     * 
     * @return the Authorization header
     * 
     * @throws LoginException if the Authorization header cannot be selected.
     */
    private String getHttpAuthorizationHeader() throws LoginException {
        final String METHOD = "getHttpAuthorizationHeader()";
        LOCATION.entering(METHOD);

        HttpGetterCallback httpGetterCallback = new HttpGetterCallback();
        // A missing header yields null here. login() treats null as "no token yet" and not as an
        // error.
        httpGetterCallback.setType((byte) 1);
        httpGetterCallback.setName(AUTHORIZATION_HEADER);
        try {
            callbackHandler.handle(new Callback[] { httpGetterCallback });
        } catch (Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, METHOD, "Could not get authorization header from request.", e);
            // A handler failure ends login as FAILED_AUTHENTICATION. No challenge or 401 is sent
            // for it.
            failedAuthenticationException("Could not get authorization header from request. Reason: " + e.getMessage());
        }

        String authzHeader = (String) httpGetterCallback.getValue();
        if (LOCATION.beDebug()) {
            LOCATION.debugT(METHOD, "Authorization header [{0}] read from HTTP request: {1}", new Object[] { AUTHORIZATION_HEADER,
                    WebLoginCallbackHandler.getDecodedBasicHeaderWithHiddenPass(authzHeader) });
        }

        LOCATION.exiting(METHOD);
        return authzHeader;
    }

    /**
     * Throws <code>LoginException</code> and sets the SPNEGO login module state to "FAILED_AUTHENTICATION".
     * 
     * @param errorMessage this message would be included in and passed through the generated <code>LoginException</code>.
     * 
     * @throws LoginException as requested by the caller.
     */
    private void failedAuthenticationException(String errorMessage) throws LoginException {
        // The state is set before throwing, so abort() sees it after the exception leaves login().
        state = STATE_FAILED_AUTHENTICATION;
        throw new LoginException(errorMessage);
    }

    /**
     * Throws <code>LoginException</code> and sets the SPNEGO login module state to "DISABLED".
     * 
     * @param errorMessage this message would be included in and passed through the generated <code>LoginException</code>.
     * 
     * @throws LoginException as requested by the caller.
     */
    private void disabledStateException(String errorMessage) throws LoginException {
        state = STATE_DISABLED;
        throw new LoginException(errorMessage);
    }

    /**
     * Throws <code>SPNEGOProtocolException</code> and sets the SPNEGO login module state to "FALLBACK".
     * 
     * @param message this message would be included in and passed through the generated <code>SPNEGOProtocolException</code>.
     * 
     * @throws SPNEGOProtocolException as requested by the caller.
     */
    private void fallbackStateException(String message) throws SPNEGOProtocolException {
        state = STATE_FALLBACK;

        // A null or empty message is replaced by a generic one. Callers such as login() can pass
        // null.
        if (message == null || message.equalsIgnoreCase("")) {
            message = "SPNego authentication has failed during previous attempt.";
        }

        throw new SPNEGOProtocolException(message);
    }

    /**
     * Sets the SPNEGO login module state to "INITIAL" and exits the login method.
     * 
     * @throws LoginException to exit the login method.
     */
    private void initialStateException() throws LoginException {
        // The exception exists only to end login(). The 401 challenge itself is sent later by
        // abort().
        state = STATE_INITIAL;
        throw new LoginException("Trigger SPNEGO authentication.");
    }

    /**
     * Checks if SPNEGO is disabled by request parameter or request attribute
     * OR if SPNEGO is not enabled for any of the configured realms.
     * 
     * @throws LoginException disabled state exception thrown by the called methods.
     */
    private void checkSPNEGODisabled() throws LoginException {
        final String METHOD = "checkSPNEGODisabled()";
        LOCATION.entering(METHOD);

        try {
            List realms = null;
            try {
                realms = configuration.getRealms();
            } catch (SPNEGOConfigurationException e) {
                LOCATION.traceThrowableT(Severity.ERROR, METHOD, "Could not read SPNEGO realms from configuration.", e);
                failedAuthenticationException("Could not read SPNEGO realms from configuration. Reason: " + e.getMessage());
            }

            // No realms at all counts as disabled, not as failed. The stack then ignores the
            // module instead of rejecting the logon.
            if ((realms == null) || (realms.isEmpty())) {
                disabledStateException("SPNEGO functionality is not enabled. No realms are configured.");
            }

            boolean foundEnabled = false;
            for (int i = 0; i < realms.size(); i++) {
                SPNEGORealm realm = (SPNEGORealm) realms.get(i);
                if (realm.isEnabled()) {
                    foundEnabled = true;
                    break;
                }
            }

            if (!foundEnabled) {
                disabledStateException("SPNEGO functionality is not enabled. All realms are disabled.");
            }

            // The same variable is reused for the parameter and then the attribute. A lookup
            // failure is only traced and leaves the previous value, so an error never disables
            // SPNEGO by itself.
            Object spnegoDisabled = null;
            try {
                spnegoDisabled = Utils.getRequestParameter(this.callbackHandler, REQUEST_PARAMETER_SPNEGO);
            } catch (Exception e) {
                LOCATION.traceThrowableT(Severity.ERROR, METHOD, "Could not get request parameter: " + REQUEST_PARAMETER_SPNEGO, e);
            }

            // The comparison ignores case, so "disabled", "DISABLED" and similar values all
            // disable SPNEGO. A null parameter does not match.
            if (REQUEST_PARAMETER_SPNEGO_DISABLED.equalsIgnoreCase((String) spnegoDisabled)) {
                disabledStateException("SPNEGO functionality is disabled by request parameter or attribute.");
            }

            try {
                spnegoDisabled = Utils.getRequestAttribute(this.callbackHandler, REQUEST_PARAMETER_SPNEGO);
            } catch (Exception e) {
                LOCATION.traceThrowableT(Severity.ERROR, "Could not get request attribute: " + REQUEST_PARAMETER_SPNEGO, e);
            }
            // Only a String attribute is considered. Attributes of other types are ignored.
            if (spnegoDisabled instanceof String) {
                if (REQUEST_PARAMETER_SPNEGO_DISABLED.equalsIgnoreCase((String) spnegoDisabled)) {
                    disabledStateException("SPNEGO functionality is disabled by request attribute.");
                }
            }
        } finally {
            LOCATION.exiting(METHOD);
        }
    }

    /**
     * Checks if an authorization token contains NTLM or NegoEx message.
     * 
     * @throws LoginException fallback state exception is thrown.
     */
    private void checkAuthorizationHeaderToken(byte[] token) throws LoginException {
        final String METHOD = "checkAuthorizationHeaderToken()";
        LOCATION.entering(METHOD);

        try {
            final String NTLM_SSP = "NTLMSSP";
            final String NEGOEX_SSP = "NEGOEXT";

            // The bytes are decoded with the platform charset. This still finds the ASCII markers,
            // which sit in the binary token as plain text.
            String tokenString = new String(token);

            // The length check skips tokens no longer than the 7-byte marker. For example, a
            // 7-byte token equal to "NTLMSSP" is not treated as NTLM.
            if (token.length > NTLM_SSP.getBytes().length && tokenString.indexOf(NTLM_SSP) != -1) {
                if (LOCATION.beWarning()) {
                    LOCATION.warningT(METHOD, "NTLM token found in authorization header during SPNEGO authentication.");
                }
                fallbackStateException("NTLM token received in authorization header.");
            } else if (token.length > NEGOEX_SSP.getBytes().length && tokenString.indexOf(NEGOEX_SSP) != -1) {
                if (LOCATION.beWarning()) {
                    LOCATION.warningT(METHOD, "NegoEx token found in authorization header during SPNEGO authentication.");
                }
                fallbackStateException("NegoEx token received in authorization header.");
            }
        } finally {
            LOCATION.exiting(METHOD);
        }
    }

    /** 
     * Processes SPNEGO authorization header.
     * 
     * @throws LoginException exception thrown by called methods.
     */
    private void processAuthorizationHeader(String authzHeader) throws LoginException {
        final String METHOD = "processAuthorizationHeader";
        LOCATION.entering(METHOD, new Object[] { WebLoginCallbackHandler.getDecodedBasicHeaderWithHiddenPass(authzHeader) });

        // Only "Negotiate " with that exact case and single space is accepted. Any other scheme,
        // including Basic, goes to FALLBACK.
        if (authzHeader.startsWith(SPNEGO_PREFIX)) {
            String spnegoHeader = authzHeader.substring(SPNEGO_PREFIX.length());
            try {
                // Parse & validate the SPNEGO token
                SPNEGOToken spnegoToken = null;
                spnegoToken = parseAndValidateSPNEGOToken(spnegoHeader);

                KrbApReq krbApReq = spnegoToken.getMechToken().getKrbApReq();
                SPNEGORealm realm = configuration.getRealm(krbApReq.getRealm());
                if (realm != null) {
                    if (LOCATION.beDebug()) {
                        LOCATION.debugT(METHOD, "SPNEGO token client realm: {0}", new Object[] { realm.getName() });
                    }
                    // A ticket for a disabled realm goes to FALLBACK, even though other realms are
                    // enabled.
                    if (!realm.isEnabled()) {
                        LOCATION.warningT(METHOD, "SPNEGO realm [{0}] is not enabled.", new Object[] { realm.getName() });
                        fallbackStateException("SPNEGO realm [" + realm.getName() + "] is not enabled.");
                    }
                } else {
                    LOCATION.warningT(METHOD, "SPNEGO realm [{0}] is not configured.", new Object[] { krbApReq.getRealm() });
                    fallbackStateException("SPNEGO realm [" + krbApReq.getRealm() + "] is not configured.");
                }

                // Reached only when the realm exists and is enabled, because both failing branches
                // above always throw.
                SPNEGOUserMapping userMapping = realm.getUserMapping();
                String umappingFilter = userMapping.buildUserMappingFilter();
                if (LOCATION.beDebug()) {
                    LOCATION.debugT(METHOD, "User mapping filter to be used for resolving local user: {0}",
                                    new Object[] { umappingFilter });
                }

                String crealm = krbApReq.getTicket().getTicketEncryptedData().getClientRealm();
                String cname = krbApReq.getTicket().getTicketEncryptedData().getClientName().getName();
                String kpn = cname + "@" + crealm;
                if (LOCATION.beDebug()) {
                    LOCATION.debugT(METHOD, "KPN extracted from encrypted ticket: {0}", new Object[] { kpn });
                }

                IUser iuser = SPNEGOUserMappingUtil.searchUser(cname, crealm, umappingFilter);
                if (iuser == null) {
                    // This always throws, so iuser is non-null on the next line.
                    fallbackStateException("Kerberos principal [" + kpn + "] cannot be mapped to any local user");
                }
                // The logon ID is taken from the user's first account. Other accounts are not
                // considered.
                String logonID = iuser.getUserAccounts()[0].getLogonUid();

                principal = new Principal(logonID);
                createKerberosPrincipal(kpn);

                // Only the name is shared here. The principal is shared in commit(), so a stack
                // that aborts never sees it.
                this.sharedState.put("javax.security.auth.login.name", logonID);
                state = STATE_SUCCESSFUL_AUTHENTICATION;

            } catch (LoginException le) {
                throw le;
            } catch (Exception e) {
                LOCATION.traceThrowableT(Severity.ERROR, METHOD, "Could not validate SPNEGO token.", e);
                failedAuthenticationException("Could not validate SPNEGO token. Reason: " + e.getMessage());
            }
        } else {
            if (LOCATION.beWarning()) {
                LOCATION.warningT(METHOD, "Authorization header received is not SPNEGO token: {0}",
                                new Object[] { WebLoginCallbackHandler.getDecodedBasicHeaderWithHiddenPass(authzHeader) });
            }
            fallbackStateException("Authorization header received is not SPNEGO token.");
        }
    }

    /**
     * Builds a javax.security.auth.kerberos.KerberosPrincipal by reflection, so this class does
     * not link to it directly. On any failure, krbPrincipal is left null and the logon continues.
     */
    private void createKerberosPrincipal(String kpn) {
        final String METHOD = "createKerberosPrincipal";
        LOCATION.entering(METHOD, new Object[] { kpn });
        if (kpn != null) {

            String KERBEROS_PRINCIPAL_CLASSNAME = "javax.security.auth.kerberos.KerberosPrincipal";
            try {
                Class kerberosPrincipalClass = Class.forName(KERBEROS_PRINCIPAL_CLASSNAME);
                Constructor constructor = kerberosPrincipalClass.getConstructor(new Class[] { String.class });
                krbPrincipal = (java.security.Principal) constructor.newInstance(new Object[] { kpn });
            } catch (Exception ex) {
                LOCATION.traceThrowableT(Severity.WARNING, METHOD, "Error while trying to create a new KerberosPrincipal: ", ex);
                krbPrincipal = null;
            }
        }
        LOCATION.exiting(METHOD);
    }

    /** 
     * Sets the response code to 401.
     */
    private void setUnauthorizedResponseCode() {
        // Used in FALLBACK. It sets only the status and no WWW-Authenticate header, so the client
        // is not asked to start Negotiate again.
        HttpSetterCallback httpSetterResponseCode = new HttpSetterCallback();
        httpSetterResponseCode.setType((byte) 8);
        httpSetterResponseCode.setValue("401");

        try {
            callbackHandler.handle(new Callback[] { httpSetterResponseCode });
        } catch (Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not set 401 response code .", e);
        }
    }

    /**
     * Used only for trace output. Values outside the five states map to "UNKNOWN".
     */
    private String getSpnegoStateName() {
        String result;
        switch (state) {
            case STATE_INITIAL:
                result = "STATE_INITIAL";
                break;
            case STATE_SUCCESSFUL_AUTHENTICATION:
                result = "STATE_SUCCESSFUL_AUTHENTICATION";
                break;
            case STATE_FAILED_AUTHENTICATION:
                result = "STATE_FAILED_AUTHENTICATION";
                break;
            case STATE_DISABLED:
                result = "STATE_DISABLED";
                break;
            case STATE_FALLBACK:
                result = "STATE_FALLBACK";
                break;
            default:
                result = "UNKNOWN";
        }
        return result;
    }
}
