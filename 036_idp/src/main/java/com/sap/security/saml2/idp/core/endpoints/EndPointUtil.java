package com.sap.security.saml2.idp.core.endpoints;

import com.sap.engine.interfaces.security.auth.SecurityRequest;
import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.commons.proxy.ProxyLogoutResponse;
import com.sap.security.saml2.idp.api.IdPServiceAccessor;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.exception.IdPFatalException;
import com.sap.security.saml2.idp.core.endpoints.callbacks.ISAML2MessageProcessorCallback;
import com.sap.security.saml2.idp.core.exception.IdPErrorResponseExceptionImpl;
import com.sap.security.saml2.idp.core.exception.IdPFatalExceptionImpl;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2RequestBase;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Util class for endpoints.
 */
public class EndPointUtil {

    //~ static initializer -----------------------------------------------------

    static {
        new EndPointUtil();
    }

    //~ static fields/initializers ---------------------------------------------

    private static final boolean MESSAGE_TYPE_REQUEST  = true;
    private static final boolean MESSAGE_TYPE_RESPONSE = false;

    /** Logging location. */
    private static final Location LOC = Location.getLocation(EndPointUtil.class);

    //~ constructors -----------------------------------------------------------

    private EndPointUtil() {
    }

    //~ methods ----------------------------------------------------------------

    /**
     * If the given configuration for the identity provider
     * does not allow processing of requests at all, or the request was not received over a secure transport and identity provider configured for HTTPS only, this method throws an {@link IdPErrorResponseExceptionImpl}.
     * @param localProviderConfig The local providers configuration
     * @param httpRequest The HTTP request
     * @param checkTransportLayerSecurity boolean Value to decide if check for secure transport layer
     * @throws IdPErrorResponseException If the given configuration for the identity provider
     * does not allow processing of requests at all.
     */
    public static void ensureHTTPRequestMayBeProcessed(SAML2LocalProvidersConfig localProviderConfig, HttpServletRequest httpRequest, boolean checkTransportLayerSecurity) throws IdPErrorResponseException {

        // The disabled check comes first, so a disabled IdP is reported even over plain HTTP. The
        // transport check applies only when the caller requests it.
        SAML2LocalIdP idpConfig = localProviderConfig.getLocalIdP();

        // 1. If the identity provider is disabled, processing of the request
        // must abort most early.
        if (!localProviderConfig.isIdentityProviderEnabled()) {
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "ASJ.saml20_idp.000001", new Object[] { idpConfig.getName() });
        }

        // 2. If the identity provider is configured for HTTPS only, but the
        // current request was transported over plain HTTP, processing of the
        // request must be terminated.
        if (checkTransportLayerSecurity && !httpRequest.isSecure() && !idpConfig.isPlainHTTPConnectionsEnabled()) {
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "ASJ.saml20_idp.000002", new Object[] { idpConfig.getName() });
        }
    }

    /**
     * Convenience method to send a HTTP redirect to an alternate URL in case
     * the current request URL was using "{@link HttpServletRequest#getScheme() http}", but the identity provider has not enabled plain-HTTP
     * connections. As the {@link SecurityRequest} interface allows access to an
     * alternate URL using a specified scheme, the redirect URL is directly
     * extracted from the runtime. 
     * @param localProviderConfig The local providers configuration
     * @param httpRequest The HTTP request
     * @param httpResponse The HTTP response
     * @return A boolean which represents the decision whether or
     * not a redirect to an alternate URL using a different scheme was sent.
     * @throws IOException Thrown in case of any (serious) I/O problem.
     */
    public static boolean sendRedirectToSecureRequestIfRequired(SAML2LocalProvidersConfig localProviderConfig, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {

        SAML2LocalIdP idpConfig = localProviderConfig.getLocalIdP();

        // A redirect happens only when both conditions hold: plain HTTP was used and plain HTTP is
        // disabled. A secure request, or an IdP that allows plain HTTP, always yields false.
        if (!httpRequest.isSecure() && !idpConfig.isPlainHTTPConnectionsEnabled()) {

            SecurityRequest securityRequest = getSecurityRequest(httpRequest);
            String requestURI = httpRequest.getRequestURI();
            String queryString = httpRequest.getQueryString();
            // The capacity is only a hint. The ternary binds so that a null request URI yields 0
            // even when a query string exists; for "/a" with "x=1" it is 2 + 4 = 6.
            StringBuilder strb = new StringBuilder(
                    requestURI == null?0:requestURI.length()
                            +
                            (queryString == null?0:(queryString.length() + 1))
            );

            if (requestURI != null) {
                strb.append(requestURI);
            }

            if (queryString != null) {
                strb.append("?").append(queryString);
            }

            if (LOC.beDebug()) {
                LOC.debugT("Requesting URL for \"https\" and URL \"{0}\"", new Object[] { strb.toString() });
            }

            // The runtime builds the absolute HTTPS URL for this path and query. If it returns
            // null or an empty string, no redirect is sent and the method returns false.
            String url = securityRequest.getURLForScheme("https", strb.toString());

            // Calling sendRedirect on a committed response throws IllegalStateException, so a
            // committed response is left untouched and the caller keeps processing.
            if ((url != null) && (url.length() != 0) && !httpResponse.isCommitted()) {
                if (LOC.beDebug()) {
                    LOC.debugT("Redirecting to URL \"{0}\"", new Object[] { url });
                }
                httpResponse.sendRedirect(url);
                return true;
            }
        }
         return false;
    }

    /**
     * Gets the value of a runtime attribute of the given session.
     * @param httpRequest The HTTP request
     * @param attributeName The name of the attribute
     * @return The value of the attribute, or <code>null</code> if the attribute is not set.
     */
    public static Object getRuntimeModelAttribute(HttpServletRequest httpRequest, String attributeName) {

        // Every failure, including a missing security request, is turned into null and logged only
        // at debug level. Callers therefore cannot tell an unset attribute from an unavailable
        // session runtime.
        try {
            SecurityRequest secRequest = getSecurityRequest(httpRequest);

            if (secRequest == null) {
                return null;
            }

            return secRequest.getDataFromSessionRuntime(attributeName);
        }
        catch (Exception e) {

            if (LOC.beDebug()) {
                LOC.traceThrowableT(Severity.DEBUG, "Session runtime model or attribute \"{0}\" not available.", new Object[] { attributeName }, e);
            }

            return null;
        }
    }

    /**
     * Sets the value of a runtime attribute of a session.
     * @param httpRequest The HTTP request
     * @param attributeName The name of the attribute
     * @param attributeValue The value of the attribute
     */
    public static void setRuntimeModelAttribute(HttpServletRequest httpRequest, String attributeName, Object attributeValue) {

        // Failures are swallowed. A value that cannot be stored is silently dropped except for the
        // debug trace.
        try {
            SecurityRequest secRequest = getSecurityRequest(httpRequest);

            if (secRequest != null) {
                secRequest.storeDataInSessionRuntime(attributeName, attributeValue);
            }
        }
        catch (Exception e) {

            if (LOC.beDebug()) {
                LOC.traceThrowableT(
                        Severity.DEBUG, "Session runtime model or attribute \"{0}\" cannot be set with value {1}", new Object[] { attributeName, attributeValue }, e
                );
            }
        }
    }

    /**
     * Removes a runtime attribute of a session.
     * @param httpRequest The HTTP request
     * @param attributeName The name of the attribute
     */
    public static void removeRuntimeModelAttribute(HttpServletRequest httpRequest, String attributeName) {

        // As with set, removal failures are swallowed and reported only through debug tracing.
        try {
            SecurityRequest secRequest = getSecurityRequest(httpRequest);

            if (secRequest != null) {
                secRequest.removeDataFromSessionRuntime(attributeName);
            }
        }
        catch (Exception e) {

            if (LOC.beDebug()) {
                LOC.traceThrowableT(Severity.DEBUG, "Session runtime model or attribute \"{0}\" cannot be removed.", new Object[] { attributeName }, e);
            }
        }
    }

    private static SecurityRequest getSecurityRequest(ServletRequest request) {

        SecurityRequest securityRequest = null;
        ServletRequest requestFromWrapper = null;

        // The request itself is tested first. Otherwise each wrapper layer is peeled in turn, and
        // the first SecurityRequest found wins. If the chain ends at a non-wrapper that is not a
        // SecurityRequest, the result is null.
        if (request instanceof SecurityRequest) {
            securityRequest = (SecurityRequest) request;
        }
        else {

            // Security request objects may be wrapped inside servlet request
            // wrappers; unwrap via ServletRequestWrapper#getRequest() until
            // the security request is found.
            while (request instanceof ServletRequestWrapper) {

                requestFromWrapper = ((ServletRequestWrapper) request).getRequest();

                if (requestFromWrapper instanceof SecurityRequest) {
                    securityRequest = (SecurityRequest) requestFromWrapper;
                    break;
                }

                request = requestFromWrapper;
            }
        }

        if ((securityRequest == null) && LOC.beDebug()) {
            LOC.debugT("Cannot extract security request object from servlet request.");
        }

        return securityRequest;
    }

    /**
     * <p>Performs all tests relating to the receipt of any SAML 2.0 message or
     * payload. In particular, this includes tests if the version of the
     * message complies with the SAML 2.0 specification, if the issuer of the
     * message matches the expected value (i.e. is equal to the identifier of
     * the requesting service provider), and if the message/payload (and
     * consequently the originator) are digitally signed if required.</p>
     * 
     * <p>If any of the tests fails, this method throws an {@link
     * IdPErrorResponseException} the IdP has to create and send
     * to the SP as a SAML 2.0 response message (containing an error status code
     * according to the cause of the exception).</p>
     * 
     * @param idpConfig The configuration settings for the identity provider
     * @param samlMessage The received request SAML message, as a {@link SAML2ProtocolToken} entity
     * @param payload The payload in the case of Redirect Binding
     * @param spConfig The configuration settings for the originating service provider
     * @param binding The binding used to receive the SAML message from the SP
     * @param checkIssuer boolean Flag to decide if the issuer of the message is checked
     * @param callback The callback object creating all SAML 2.0 messages based on the received request
     * @throws IdPErrorResponseException If any of the tests described above fails.
     * @see CommonSAML2Utils#checkIssueInstant
     * @see #shouldSAML2MessageOrPayloadBeSigned
     */
    public static void ensureReceivedSAML2MessageIsValid(SAML2LocalIdP idpConfig, SAML2ProtocolToken samlMessage, RedirectPayloadDeflate payload,
            SAML2TrustedSP spConfig, SAML2Binding binding, boolean checkIssuer, ISAML2MessageProcessorCallback callback) throws IdPErrorResponseException {

        String samlVersion = samlMessage.getVersion();

        if (LOC.beInfo()) {
            LOC.infoT("Trusted Service Provider configuration: {0}", new Object[] { spConfig });
        }

        // 1. verify the version number. It must be "2.0".
        if (!"2.0".equals(samlVersion)) {
            throw new IdPErrorResponseExceptionImpl(
                    LOC, "urn:oasis:names:tc:SAML:2.0:status:VersionMismatch", "ASJ.saml20_idp.000026", new Object[] { samlVersion }
            );
        }

        // 2. Check if the time between the current time and the time when
        // the SAML 2.0 message was issued exceeds the allowed period of
        // validity, so that a message cannot be reused later on.
        try {
            CommonSAML2Utils.checkIssueInstant(samlMessage.getIssueInstant(), idpConfig);
        }
        catch (SAML2Exception e) {
            throw new IdPErrorResponseExceptionImpl(
                    LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "ASJ.saml20_idp.000027", new Object[] { samlMessage.getIssueInstant() }, e
            );
        }

        // 3. Check that the Issuer contains the unique identifier of the
        // requesting service provider and that the Format, if present, has
        // the value "urn:oasis:names:tc:SAML:2.0:nameid-format:entity".
        if (checkIssuer){
            SAML2NameID issuer = samlMessage.getIssuer();

            if (issuer == null) {
                throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "ASJ.saml20_idp.000014");
            }
    
            String name = issuer.getName();
            String format = issuer.getFormat();
    
            // An absent Format is accepted. Only a present Format other than the entity format is
            // rejected.
            if (format != null) {
    
                if (!"urn:oasis:names:tc:SAML:2.0:nameid-format:entity".equals(format)) {
                    throw new IdPErrorResponseExceptionImpl(
                            LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "ASJ.saml20_idp.000016", new Object[] { format, name }
                    );
                }
            }
    
            // The issuer name must equal the configured SP name exactly. A null name from the
            // token fails this check and does not throw a NullPointerException.
            if (!spConfig.getName().equals(name)) {
                throw new IdPErrorResponseExceptionImpl(
                        LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "ASJ.saml20_idp.000017", new Object[] { name, spConfig.getName() }
                );
            }
        }

        // 4. Ensure that the binding of the current request is supported.
        Set<SAML2Binding> supportedBindings = callback.getSupportedBindings(idpConfig);

        // A null set from the callback is treated like an empty one, so every binding is rejected.
        if ((supportedBindings == null) || !supportedBindings.contains(binding)) {
            throw new IdPErrorResponseExceptionImpl(
                    LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", callback.getMessageKeyForUnsupportedBinding(), new Object[] { binding }
            );
        }

        // Both the unsigned-message key and the exception text depend on this flag: requests are
        // SAML2RequestBase instances and everything else counts as a response.
        boolean messageType = samlMessage instanceof SAML2RequestBase;

        try {
            // 5. Ensure that signature on payload is valid, required or not.
            if (null != payload) {
                if (payload.isSigned()) {
                    try {
                        SAML2CommonServicesManager.getInstance().getSignatureValidator().
                            validateSignature(payload, idpConfig, spConfig);
                        LOC.debugT("The digital signature on the received SAML2 message (payload) is valid.");
                    }
                    catch (SAML2Exception exc) {
                        LOC.debugT("The digital signature on the received SAML2 message (payload) is invalid.");
                        throw new IdPErrorResponseExceptionImpl(
                            LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "ASJ.saml20_idp.000018", exc
                        );
                    }
                    catch (SAML2ConfigurationException e) {
                        LOC.debugT(
                            "The digital signature on the received SAML2 message (payload) cannot be checked because " +
                            "of an error while retrieving the signing certificate of the issuer from the identity " +
                            "provider configuration."
                        );
                        // Configuration errors are rethrown here and turned into a Responder
                        // status by the outer catch. They are kept distinct from invalid
                        // signatures, which produce a Requester status.
                        throw e;
                    }
                }
                else {
                    ensureSignatureIsNotRequired(messageType, spConfig, binding, callback, false);
                }
            }

            // 6. Ensure that signature on request/response message is valid, required or not.
            if (samlMessage.isSigned()) {
                try {
                    SAML2CommonServicesManager.getInstance().getSignatureValidator().
                        validateSignature(samlMessage, idpConfig, spConfig);
                    LOC.debugT("The digital signature on the received SAML2 message is valid.");
                }
                catch (SAML2Exception exc) {
                    LOC.debugT("The digital signature on the received SAML2 message is invalid.");
                    throw new IdPErrorResponseExceptionImpl(
                        LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "ASJ.saml20_idp.000018", exc
                    );
                }
                catch (SAML2ConfigurationException e) {
                    LOC.debugT(
                        "The digital signature on the received SAML2 message cannot be checked because " +
                        "of an error while retrieving the signing certificate of the issuer from the identity " +
                        "provider configuration."
                    );
                    throw e;
                }
            }
            else if ((null == payload) || !payload.isSigned()) {
                boolean isParentTokenSigned = samlMessage.isParentSAML2TokenSignatureVerified();
                ensureSignatureIsNotRequired(messageType, spConfig, binding, callback, isParentTokenSigned);
            }

        }
        catch (SAML2ConfigurationException e) {
            throw new IdPErrorResponseExceptionImpl(
                LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", null, "exc.gen.unexpected_exception", null, null, e
            );
        }
    }

    /**
     * Determines if the given binding and signature option combination requires
     * signing.
     * 
     * @param signatureOption The signature option encoding a logical constraint
     * @param binding A binding that can be used to transport the SAML 2.0 message
     * @return <CODE>true</CODE> if signing is mandatory,
     * <CODE>false</CODE> if signing is allowed, but not
     * required.
     */
    public static boolean shouldSAML2MessageOrPayloadBeSigned(SignatureOption signatureOption, SAML2Binding binding) {
        // Artifact binding counts as back-channel even though it uses the front channel.
        // Front-channel bindings require a signature unless the option is NEVER, while all others
        // require one only for ALWAYS.
        boolean treatAsFrontChannelBinding = 
                binding.usesFrontChannel() && 
                (!binding.equals(SAML2Binding.HTTP_ARTIFACT_BINDING));

        if (treatAsFrontChannelBinding) {
            return !signatureOption.equals(SignatureOption.NEVER);
        }
        else {
            return signatureOption.equals(SignatureOption.ALWAYS);
        }
    }

    /**
     * Helper method for the two end points. Gets the identity provider configuration from the provided <code>HttpServletRequest</code> instance. If no provider name is available from the request path, the
     * request may provide a parameter-value pair "saml2idp" in order to specify which identity provider is selected.
     * 
     * @param request The HTTP request
     * 
     * @return The configuration of the identity provider
     * @throws IdPFatalException If the configuration object could not be retrieved (e.g. IdP not found).
     */
    public static SAML2Config getIdentityProviderConfigurationFromRequest(HttpServletRequest request) throws IdPFatalException {

        SAML2Config result = null;

        String idpName = CommonSAML2Utils.getProviderName(request);

        if (LOC.beDebug()) {
            LOC.debugT("Identity provider name received from CommonSAML2Utils: [{0}]", new Object[] { idpName });
        }
        
        // The request path takes precedence. The saml2idp parameter is consulted only when the
        // path yields no name.
        if (idpName == null) {
            // check for explicit identity provider configuration name in the HTTP parameters.
            idpName = request.getParameter("saml2idp");

            if ((idpName != null) && LOC.beDebug()) {
                LOC.debugT("Identity provider name contained in HTTP parameter: [{0}]", new Object[] { idpName });
            }
        }

        try {
            // which provider is requested by the user?
            if (LOC.beDebug()) {
                LOC.debugT("Identity provider name contained in HTTP parameter: [{0}]", new Object[] { idpName });
            }
            
            SAML2Config defaultIdPConfig = IdPServiceAccessor.getIdPService().getDefaultIdPConfiguration();

            // Both a null name and an empty name select the default IdP.
            if ((idpName == null) || idpName.equals("")) {
                result = defaultIdPConfig;

                if (LOC.beDebug()) {
                    LOC.debugT(
                        "Identity provider name not found. " +
                        "Default identity provider \"{0}\" will be used instead.",
                        new Object[] { result.getLocalProvidersConfiguration().getLocalIdP().getName() }
                    );
                }
            }
            else {
                
                SAML2GlobalConfig  globalCfg = SAML2CfgFactory.getSAML2GlobalConfig();
                
                // Naming the default IdP explicitly is rejected. It can only be reached with an
                // empty or absent name, so each IdP has one addressing form.
                if (idpName.equals(defaultIdPConfig.getLocalProvidersConfiguration().getLocalIdP().getName())) {
                    // The default identity provider is selected by using an
                    // empty provider name. Specifying the name of the default
                    // component is illegal, and is thus reported as an error.

                    throw new IdPFatalExceptionImpl(
                        LOC, "ASJ.saml20_idp.000010", new Object[] { idpName, request.getRequestURL() }
                    );
                }
                result = globalCfg.getSAML2Configuration(idpName);
                
                if (LOC.beDebug()) {
                    LOC.debugT(
                        "Identity provider name specified ({0}) is not the default identity provider. " +
                        "Identity provider {1} will be used.",
                        new Object[] {
                            idpName,
                            result.getLocalProvidersConfiguration().getLocalIdP().getName() 
                        }
                    );
                }
                
            }

            if (LOC.beInfo()) {
                LOC.infoT("Identity Provider configuration: {0}", new Object[] { result.getLocalProvidersConfiguration().getLocalIdP() });
            }
        }
        catch (SAML2ConfigurationException e) {
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000032", e);
        }

        // A lookup that returns null for an unknown name ends here as the same fatal error as a
        // configuration failure.
        if (result == null) {
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000032");
        }

        return result;
    }

    /**
     * Helper method for the two end points. Checks if the given IdP name is the name of the default IdP.
     * 
     * @param idpName The name of the IdP which should be checked
     * @return boolean Flag which provides the information whether the given IdP name is or not the name of the default IdP
     * @throws SAML2ConfigurationException If there was an error while loading the Configuration of the IdP
     */
    public static boolean isDefaultIdP(String idpName) throws SAML2ConfigurationException{

        String defaultIdPName = 
            IdPServiceAccessor.getIdPService().getDefaultIdPConfiguration()
                .getLocalProvidersConfiguration().getLocalIdP().getName();
        // idpName must not be null, or this throws NullPointerException.
        return idpName.equals(defaultIdPName);

    }

    /**
     * As checking for signatures may be a bit tricky for all cases, it is
     * centralized in this static method which also provides the correct
     * exception with all the necessary parameters. Nevertheless, knowing if we
     * are currently checking an incoming request (i.e. SAML 2.0 request token) or
     * response (i.e. SAML 2.0 response token) message, is necessary for
     * creating the correct exception.
     * 
     * @param messageType Boolean flag that indicates if we are analyzing a
     *        request (<CODE>true</CODE>) or a response (<CODE>false</CODE>)
     * @param spConfig The configuration of the calling service provider
     * @param binding The binding used to receive the incoming request
     * @param callback The callback object creating all SAML 2.0 messages based
     *        on the received request
     * @throws IdPErrorResponseException Thrown in case the signature is missing
     *         despite requirement.
     * @param isParentTokenSigned boolean Indicate if parent token has been signed 
     */
    private static void ensureSignatureIsNotRequired(boolean messageType, SAML2TrustedSP spConfig, SAML2Binding binding,
                                          ISAML2MessageProcessorCallback callback, boolean isParentTokenSigned)
            throws IdPErrorResponseException {

        // The configured option for this SP and the binding decide the outcome. If a signature is
        // required, it can still be waived when the parent token's signature was verified.
        SignatureOption signatureOption = callback.getSignatureOptionForIncomingMessage(spConfig);

        if (shouldSAML2MessageOrPayloadBeSigned(signatureOption, binding)) {
            
            if(!isParentTokenSigned){
                String messageKey = messageType ? callback.getMessageKeyForUnsignedRequest() : callback.getMessageKeyForUnsignedResponse();
    
                Object[] messageParams = new Object[] { spConfig.getName(), binding.getName(), signatureOption };
    
                throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", messageKey, messageParams);
            }else{
                LOC.debugT(
                    "There is no digital signature on the received SAML2 message, but parent SAML2 token is signed and the SAML2 message inherits its signature."
                );
            }
        }
        else {
            LOC.debugT(
                "There is no digital signature on the received SAML2 message (payload), but it is not required either."
            );
            // Signature not required, not present. No exception is thrown, but
            // it is better to be explicit in this case.
        }
    }

    /**
     * Forwards the current request to the servlet representing the proxying SP. A
     * message describing the success or failure of the logout process is set as a
     * request attribute.
     * 
     * @param httpRequest The current HTTP request
     * @param httpResponse The current HTTP response
     * @param config The configuration object for the current IdP
     * @param sloSuccessful Was the single logout processing successful?
     * @param errorMessage Message explaining why the current logout process failed
     *            locally. Used for generating a status message for the proxying SP.
     * @throws IdPFatalException Thrown in case of any errors while forwarding the
     *             processing to the proxying SP servlet. 
     */
    public static void forwardToProxyingSPSLO(HttpServletRequest httpRequest, HttpServletResponse httpResponse, SAML2Config config, boolean sloSuccessful, String errorMessage)
            throws IdPFatalException {
        
        ServletContext idpContext = null;

        try {
            idpContext = IdPServiceAccessor.getIdPService().getServletContext();
            ServletContext spContext = idpContext.getContext("/saml2/sp");

            String spSLOPath = "/slo";
            
            // The default configuration forwards to "/slo", and every other configuration to
            // "/slo/<name>" inside the "/saml2/sp" context.
            if (!config.isDefaultSAML2Config()) {
                spSLOPath = spSLOPath + "/" + config.getName();
            }
            
            ProxyLogoutResponse logoutResponse = new ProxyLogoutResponse();
            logoutResponse.setLogoutSuccessful(sloSuccessful);

            // The error message is attached only on failure. On success it is ignored even if it
            // is non-null.
            if (!sloSuccessful) {
                logoutResponse.setErrorMessage(errorMessage);
            }

            // The attribute must be set before forwarding, because the target servlet reads the
            // outcome from it.
            httpRequest.setAttribute("sap.com/proxy_message", logoutResponse);

            RequestDispatcher dispatcher = spContext.getRequestDispatcher(spSLOPath);

            dispatcher.forward(httpRequest, httpResponse);
        }
        catch (ServletException e) {
            throw new IdPFatalExceptionImpl(LOC, "exc.slo.forward_to_local_sp", e);
        }
        catch (IOException e) {
            throw new IdPFatalExceptionImpl(LOC, "exc.slo.forward_to_local_sp", e);
        }
    }

}
