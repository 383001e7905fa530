package com.sap.security.saml2.idp.core.endpoints;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2Service;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.commons.AuditData;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.commons.proxy.ProxyMessage;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.IdPServiceAccessor;
import com.sap.security.saml2.idp.api.artifact.IdPArtifactServiceException;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.exception.IdPFatalException;
import com.sap.security.saml2.idp.api.persistence.IDatabaseAccess;
import com.sap.security.saml2.idp.api.persistence.IDatabaseContext;
import com.sap.security.saml2.idp.core.endpoints.callbacks.ISAML2MessageProcessorCallback;
import com.sap.security.saml2.idp.core.exception.IdPErrorResponseExceptionImpl;
import com.sap.security.saml2.idp.core.exception.IdPFatalExceptionImpl;
import com.sap.security.saml2.idp.core.sso.IdPSSOResult;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.bindings.HTTPRedirectBindingDeflate;
import com.sap.security.saml2.lib.bindings.SOAPHTTPBinding;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2RequestBase;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;
import java.util.Date;
import java.util.List;

import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class AbstractEndPoint extends HttpServlet {

    private static final long serialVersionUID = 943088250798962951L;
    public static final String REQ_ERROR_THROWABLE = "throwable";
    private static final String WEBDYNPRO_CONTEXT_ROOT = "/webdynpro/resources/sap.com/tc~sec~saml2~idp~enduser";
    private static final String WEBDYNPRO_ERROR_APP = "/ErrorApp";
    private static final String WEBDYNPRO_ERROR_APP_PATH = "webdynpro:java/sap.com/tc~sec~saml2~idp~enduser/com.sap.security.saml2.idp.apps.ErrorApp";
    private static final String JSP_ERROR_APP = "/error";
    private static final String SOAP_HTTP_CONTENT_TYPE = "text/xml";
    protected static final String REQUEST_PARAMETER_SAML2_RESTORE_SSO = "saml2restoresso";

    private static Location LOC = Location.getLocation(AbstractEndPoint.class);

    private IIdPService _idpService = IdPServiceAccessor.getIdPService();

    // -------------------------------------------------------------------------
    // Implementation of base class methods
    // -------------------------------------------------------------------------

    @Override
    protected final void doGet(HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) throws ServletException, IOException {
    	
    	long time = System.currentTimeMillis(); 
    	boolean isError = false;

        try {
            ensureProperRequestEncoding(httpRequest);

            // check for restore of a previous SSO result
            String restoreSSOId = extractSAML2RestoreSSOId(httpRequest);
            // A restore id bypasses configuration lookup, the database transaction and all SAML2
            // parsing; the cached result in the HTTP session alone decides the response.
            if (restoreSSOId != null) {
                restorePreviousSSO(restoreSSOId, httpRequest, httpResponse);
                return;
            }

            _idpService.setHttpServletRequest(httpRequest);

            SAML2Config config = EndPointUtil.getIdentityProviderConfigurationFromRequest(httpRequest);

            IDatabaseAccess dbAccess = _idpService.getDatabaseAccess();
            IDatabaseContext dbContext = null;

            try {
                dbContext = dbAccess.beginTransaction(true);
    
                Object proxyMessage = httpRequest.getAttribute("sap.com/proxy_message");
                if (proxyMessage != null) {
                    if (LOC.beDebug()) {
                        LOC.debugT("HTTP GET request with proxy message as request attribute received. Forwarding request to processProxyMessage(...). Proxy message: {0}",
                                new Object[] { proxyMessage });
                    }
                    processProxyMessage(config, (ProxyMessage)proxyMessage, httpRequest, httpResponse);
                } else {
                    RedirectPayloadDeflate payload = HTTPRedirectBindingDeflate.extractRedirectPayload(httpRequest);
                    if (payload != null) {
                        processRedirectPayload(config, payload, httpRequest, httpResponse);
                    } else {
                        if (LOC.beDebug()) {
                            LOC.debugT("HTTP GET request without SAML request parameter received. Forwarding request to processPlainRequest(...).");
                        }
                        String relayState = httpRequest.getParameter("RelayState");
                        processPlainRequest(config, relayState, httpRequest, httpResponse);
                    }
                }
    
                dbAccess.commitTransaction(dbContext);

            } finally {
                // Runs even after a successful commit; rollbackTransaction must therefore tolerate
                // an already committed context and a null context when beginTransaction threw. Any
                // exception before commit leaves the transaction rolled back here.
                dbAccess.rollbackTransaction(dbContext);
            }
        } catch (Exception e) {
        	isError = true;
            if (LOC.beError()) {
                LOC.traceThrowableT(Severity.ERROR, "Fatal error during request processing. No response will be returned to the caller.", e);
            }
            forwardToErrorPage(httpRequest, httpResponse, e);
        } finally {
        	long respTime = System.currentTimeMillis() - time;
        	CommonSAML2Utils.registerMonitor(this.getClass().getName(),
                isError, respTime, httpRequest);
        	// Clears the request bound to the shared IdP service for every outcome, including the
        	// early restore-SSO return, so a later request handled on the same service does not
        	// see this one.
        	_idpService.setHttpServletRequest(null);
        }
    }

    @Override
    protected final void doPost(HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) throws ServletException, IOException {
    	
    	long time = System.currentTimeMillis(); 
    	boolean isError = false;

        // Runs outside the try block, unlike in doGet, so an unsupported encoding propagates to
        // the container instead of reaching the error page or the SOAP fault. It must still run
        // before any parameter is read, because the encoding cannot change after the body is
        // parsed.
        ensureProperRequestEncoding(httpRequest);
        String contentType = httpRequest.getContentType();
        // A plain substring match, so any content type containing "text/xml", including ones with
        // a charset suffix, is treated as SOAP. This flag also selects a SOAP fault instead of the
        // error page when processing fails.
        boolean isSoapRequest = (contentType != null && contentType.contains(SOAP_HTTP_CONTENT_TYPE));

        try {
            // check for restore of a previous SSO result
            String restoreSSOId = extractSAML2RestoreSSOId(httpRequest);
            if (restoreSSOId != null) {
                restorePreviousSSO(restoreSSOId, httpRequest, httpResponse);
                return;
            }
            _idpService.setHttpServletRequest(httpRequest);

            SAML2Config config = EndPointUtil.getIdentityProviderConfigurationFromRequest(httpRequest);
           
            try {
                // The access check runs before the transaction begins, so a rejected caller opens
                // no database context.
                doAccessControlCheck(config, httpRequest, httpResponse, isSoapRequest);
            } catch (AccessControlException ace) {
                if (LOC.beDebug()) {
                    LOC.traceThrowableT(Severity.DEBUG, "Access control check for SOAP request failed.", ace);
                }
                // A 401 is sent only while the response is uncommitted; if the check already wrote
                // output, the request just ends, and isError stays false so monitoring records no
                // error.
                if (!httpResponse.isCommitted()) {
                	isError = true;
                    httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, ace.getMessage());
                    if (LOC.beDebug()) {
                        LOC.debugT("HTTP Status Code 401 returned");
                    }
                }
                
                return;
            }

            IDatabaseAccess dbAccess = _idpService.getDatabaseAccess();
            IDatabaseContext dbContext = null;
            try {
                dbContext = dbAccess.beginTransaction(true);

                Object proxyMessage = httpRequest.getAttribute("sap.com/proxy_message");
                if (proxyMessage != null) {
                    if (LOC.beDebug()) {
                        LOC.debugT("HTTP POST request with proxy message as request attribute received. Forwarding request to processProxyMessage(...). Proxy message: {0}",
                                new Object[] { proxyMessage });
                    }
                    processProxyMessage(config, (ProxyMessage) proxyMessage, httpRequest, httpResponse);
                } else {

                    // On POST the redirect payload is checked first, so a request carrying a
                    // SAMLRequest or SAMLart parameter in that form takes the redirect path even
                    // when its content type is text/xml.
                    RedirectPayloadDeflate payload = HTTPRedirectBindingDeflate.extractRedirectPayload(httpRequest);
                    if (payload != null) {
                        processRedirectPayload(config, payload, httpRequest, httpResponse);

                    } else if (isSoapRequest) {
                        if (LOC.beDebug()) {
                            LOC.debugT("Content type of HTTP POST request contains {0}. Forwarding request to processSOAPRequest(...).", 
                                    new Object[] { SOAP_HTTP_CONTENT_TYPE });
                        }
                        SAML2RequestBase samlRequest;
                        try {
                            samlRequest = SOAPHTTPBinding.extractSAMLRequest(httpRequest);
                        } catch (SAML2Exception e) {
                            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000012", e);
                        }
                        processSOAPRequest(config, samlRequest, httpRequest, httpResponse);
                    } else {
                        if (LOC.beDebug()) {
                            LOC.debugT("Content type of HTTP POST request does not contain {0}, so it is no SOAP request.", new Object[] { SOAP_HTTP_CONTENT_TYPE });
                        }
                        String relayState = HTTPPostBinding.extractSAMLRelayState(httpRequest);
                        try {
                            // Search for the SAML2 request in the HTTP POST request
                            String messageString = HTTPPostBinding.extractSAMLRequest(httpRequest);
                            if (messageString != null) {
                                LOC.debugT("HTTP POST request contains SAML2 request.");
                                SAML2RequestBase samlRequest;
                                try {
                                    samlRequest = createRequestObject(messageString);
                                    samlRequest.parse();
                                } catch (SAML2Exception e) {
                                    throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000013", e);
                                }
                                
                                processFCRequest(config, SAML2Binding.HTTP_POST_BINDING, samlRequest, null, null, relayState, httpRequest, httpResponse);

                            } else {
                            
                                // Search for the SAML2 response in the HTTP POST request
                                messageString = HTTPPostBinding.extractSAMLResponse(httpRequest);
                                if (messageString != null) {
                                    LOC.debugT("HTTP POST request contains SAML2 response.");
                                    // Rejected before parsing, so an end point that takes no
                                    // responses fails fatally instead of parsing the message.
                                    // processFCResponse repeats this check for the redirect and
                                    // artifact paths.
                                    ensureEndPointAcceptsResponses();
                                    SAML2ResponseBase samlResponse;
                                    try {
                                        samlResponse = createResponseObject(messageString);
                                        samlResponse.parse();

                                        if (LOC.beInfo() && samlResponse instanceof SAML2LogoutResponse) {
                                            AuditData auditData = new AuditData();
                                            auditData.setSaml2ResponseBase(samlResponse);

                                            CommonSAML2Utils.getAuthenticationCategory().logT(
                                                Severity.INFO,
                                                LOC, 
                                                "{0}",
                                                new Object[] { CommonSAML2Utils.getReceivedLogoutResponseAuditString(auditData)});
                                        }    
                                    } catch (SAML2Exception e) {
                                        LOC.traceThrowableT(Severity.DEBUG, "Received SAML2 response which could not be parsed (via HTTP POST binding). " +
                                                        "Considering the response as invalid. The actual end point has to decide how to handle this.", e);
                                        // A response that cannot be parsed is still passed on as
                                        // null; processFCResponse then reports it as failing the
                                        // general checks and the subclass decides the outcome.
                                        samlResponse = null;
                                    }

                                    processFCResponse(config, SAML2Binding.HTTP_POST_BINDING, samlResponse, null, relayState, httpRequest, httpResponse);
                                
                                } else { 

                                    // Search for the SAML artifact in the HTTP POST request
                                    String artifactString = HTTPPostBinding.extractSAMLart(httpRequest);
                                    if (artifactString != null) {
                                        // Converts SAML2Exception from artifact creation into the
                                        // same fatal error used for a SOAP parse failure, through
                                        // the enclosing catch.
                                        SAML2Artifact artifact = SAML2DataFactory.getInstance().createSAML2Artifact(artifactString);
                                        processArtifact(config, artifact, relayState, httpRequest, httpResponse);
                                    } else {
                                        LOC.debugT("HTTP POST request does not contain SAML2 message. Forwarding to processPlainRequest(...).");
                                        processPlainRequest(config, relayState, httpRequest, httpResponse);
                                    }

                                }                                
                            }
                        } catch (SAML2Exception e) {
                            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000012", e);
                        }
                    }
                }

                dbAccess.commitTransaction(dbContext);

            } finally {
                // Runs after a successful commit as well, so rollbackTransaction has to accept a
                // context that is already committed, or null when beginTransaction itself failed.
                dbAccess.rollbackTransaction(dbContext);
            }
        } catch (Exception e) {
        	isError = true;
            if (LOC.beError()) {
                LOC.traceThrowableT(Severity.ERROR, "Fatal error during request processing. No response will be returned to the caller.", e);
            }

            // A SOAP caller receives a SOAP "Server" fault with no details; every other caller is
            // forwarded to the error page with the throwable as a request attribute.
            if (isSoapRequest) {
                try {
                    SOAPHTTPBinding.writeFaultSOAPResponse(httpResponse, "Server",
                            "A fatal error occurred in the identity provider while processing the SOAP request.");
                } catch (SAML2Exception e1) {
                    if (LOC.beDebug()) {
                        LOC.traceThrowableT(Severity.DEBUG, "Failed to send SOAP error response to service provider.", e1);
                    }
                    // If even the SOAP fault cannot be written, the failure goes to the container
                    // as a ServletException.
                    throw new ServletException(e1);
                }
            } else {
                forwardToErrorPage(httpRequest, httpResponse, e);
            }
        } finally {
        	long respTime = System.currentTimeMillis() - time;
        	CommonSAML2Utils.registerMonitor(this.getClass().getName(),
                isError, respTime, httpRequest);
        	// Clears the request bound to the shared IdP service on every path, including the
        	// early 401 and restore-SSO returns.
        	_idpService.setHttpServletRequest(null);
        }
    }

    private void ensureProperRequestEncoding(HttpServletRequest httpRequest) throws UnsupportedEncodingException {
        String initialEncoding = httpRequest.getCharacterEncoding();
        // Also treats a whitespace-only encoding as unset, so " " is replaced by UTF-8 as well.
        if (initialEncoding == null || initialEncoding.trim().length() < 1) {
            if (LOC.beDebug()) {
                LOC.debugT("Received HTTP request does not have specified charset encoding. Identity Provider will specify \"UTF-8\" as character encoding.");
            }
            httpRequest.setCharacterEncoding("UTF-8");
        }
    }

    private String extractSAML2RestoreSSOId(HttpServletRequest httpRequest) {
        String result = httpRequest.getParameter(REQUEST_PARAMETER_SAML2_RESTORE_SSO);
        // An empty parameter counts as absent, so "saml2restoresso=" goes through normal
        // processing.
        if (result != null && result.length() > 0) {
            return result;
        }
        return null;
    }

    private void restorePreviousSSO(String restoreSSOId, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IdPFatalExceptionImpl, IOException {
        // Does not create a session: a restore without an existing session fails instead of
        // finding nothing in a new, empty one.
        HttpSession httpSession = httpRequest.getSession(false);
        if (httpSession == null) {
            // no valid session: throw exception
            throw new IdPFatalExceptionImpl(LOC, "exc.sso.restore_failed.not_existing_session", new Object[] { restoreSSOId });
        }

        String ssoResultKey = getSSOResultCacheKey(restoreSSOId);
        IdPSSOResult ssoResult = (IdPSSOResult) httpSession.getAttribute(ssoResultKey);
        if (ssoResult == null) {
            // no cached result: throw exception
            throw new IdPFatalExceptionImpl(LOC, "exc.sso.restore_failed.not_existing_sso_result", new Object[] { restoreSSOId });
        }

        // result has only one of the send data
        try {
            // At most one of the form and the location is expected to be set; if both are, the
            // POST form takes precedence.
            String autoSubmittedPostForm = ssoResult.getAutoSubmittedPostForm();
            String redirectLocation = ssoResult.getRedirectLocation();
            if (autoSubmittedPostForm != null) {
                if (LOC.beDebug()) {
                    LOC.debugT("Restore previous SSO with id: {0} by sending auto-submitted POST form: {1}",
                            new Object[] { restoreSSOId, autoSubmittedPostForm });
                }
                HTTPPostBinding.sendHTMLForm(httpResponse, autoSubmittedPostForm);
            } else if (redirectLocation != null) {
                if (LOC.beDebug()) {
                    LOC.debugT("Restore previous SSO with id: {0} by send redirect: {1}", new Object[] { restoreSSOId, redirectLocation });
                }
                httpResponse.sendRedirect(redirectLocation);
            } else {
                // should not happen
                throw new IdPFatalExceptionImpl(LOC, "exc.sso.restore_failed.empty_sso_result", new Object[] { restoreSSOId });
            }
        } finally {
            // remove after use
            httpSession.removeAttribute(ssoResultKey);
        }

    }

    // -------------------------------------------------------------------------
    // Helper methods to be used by sub-classes
    // -------------------------------------------------------------------------

    /**
     * Returns the request message corresponding to the passed artifact from the cache.
     *
     * @param artifact
     *            The SAML2Artifact whose request message needs to be fetched
     *
     * @return The SAML2 request bound to the artifact, or null, if no such
     *         request exists in the cache.
     */
    protected static SAML2RequestBase getResolvedArtifactMessageFromCache(SAML2Artifact artifact, HttpServletRequest httpRequest) {
        // The key is built from the artifact value alone, so two artifacts with equal values share
        // one cache entry.
        String key = getArtifactCacheKey(artifact);
        return (SAML2RequestBase) EndPointUtil.getRuntimeModelAttribute(httpRequest, key);
    }

    /**
     * Adds the passed request message for the given artifact to the cache.
     *
     * @param artifact
     *            The artifact whose corresponding request needs to be added to
     *            the cache
     * @param samlRequest
     *            The SAML2RequestBase corresponding to the artifact that needs
     *            to be stored in the cache
     */
    protected static void addResolvedArtifactToCache(SAML2Artifact artifact, SAML2RequestBase samlRequest, HttpServletRequest httpRequest) {
        String key = getArtifactCacheKey(artifact);
        EndPointUtil.setRuntimeModelAttribute(httpRequest, key, samlRequest);
    }

    /**
     * Removes the entry corresponding to the supplied artifact from the cache.
     *
     * @param artifact
     *            The SAML2Artifact whose corresponding entry needs to be
     *            removed
     */
    protected static void removeArtifactFromCache(SAML2Artifact artifact, HttpServletRequest httpRequest) {
        String key = getArtifactCacheKey(artifact);
        EndPointUtil.removeRuntimeModelAttribute(httpRequest, key);
    }

    // -------------------------------------------------------------------------
    // Methods to be implemented or overwritten by sub-classes
    // -------------------------------------------------------------------------

    /**
     * Checks if the client making this request has access authorization.
     *
     * @param config
     *            The effective IdP configuration in its raw form
     * @param httpRequest
     *            The received servlet request
     * @param httpResponse
     *            The servlet response to be written
     * @param isSoapRequest
     *            {@code true} if the current request is a SOAP request,
     *            {@code false} otherwise.
     *
     * @throws AccessControlException
     *             If access is not allowed for the initiator of the request
     */
    protected abstract void doAccessControlCheck(SAML2Config config, HttpServletRequest httpRequest, HttpServletResponse httpResponse, boolean isSoapRequest)
            throws AccessControlException;

    /**
     * Returns the SAML2 services handled by this end point.
     *
     * @return The services handled by this end point
     */
    protected abstract SAML2Service getSAML2Service();

    /**
     * Returns the callback instance which shall be used to trigger the corresponding
     * checks while validating incoming SAML2 messages received (via FC, BC or Plain).
     *
     * @return The callback instance used to trigger SAML2 message validation
     */
    protected abstract ISAML2MessageProcessorCallback getCallbackForMessageVerification();

    /**
     * Returns whether this end point can process responses received from other
     * SAML2 entities via FC.
     *
     * @return {@code True}, if incoming responses shall be processed by this end
     *         point, {@code false} otherwise
     */
    protected abstract boolean acceptsResponses();

    /**
     * Returns when the signature for this end point needs to be applied when
     * sending SAML2 messages irrespective of request.
     *
     * @return The signature option to use irrespective of request
     */
    protected abstract SignatureOption getSignatureOptionForOutgoingMessage(SAML2TrustedSP spConfig);

    /**
     * Returns the key for the message containing the metadata of the received request.
     *
     * @return The message key
     */
    protected abstract String getMessageKeyForReceivedRequest();

    /**
     * Returns the key for the message containing the metadata of the received response.
     *
     * @return The message key
     */
    protected abstract String getMessageKeyForReceivedResponse();

    /**
     * Returns information on the end point to which the SAML2 error response for this
     * end point shall be sent in case it could not be determined on its own.
     *
     * @param spConfig
     *            The SP's trusted SP configuration
     * @param samlRequest
     *            The received SAML2 request whose processing failed
     * @param requestBinding
     *            The binding via which the request was received
     * @param requestHasValidSignature
     *            Whether the request has a valid signature or not
     *
     * @return The end point information for the SAML2 error response, or null
     */
    protected abstract ResponseEndPointInfo getEndPointInfoForErrorResponse(SAML2TrustedSP spConfig, SAML2RequestBase samlRequest,
            SAML2Binding requestBinding,
            boolean requestHasValidSignature);

    /**
     * Returns the default SAML2 endpoint to which the SAML2 response for this end
     * point shall be sent as configured for the given SP. The binding of this end
     * point will subsequently be derived from the returned SAML2 end point.
     *
     * @param spConfig
     *            The trusted SP configuration
     *
     * @return The default SAML2 endpoint to which the SAML2 response for this end
     *         point shall be sent as configured for the given SP
     */
    protected abstract SAML2Endpoint getDefaultResponseEndPoint(SAML2TrustedSP spConfig);

    /**
     * Returns the list of SAML2 endpoint to which the SAML2 response for this end
     * point shall be sent as configured for the given SP matching with the supplied
     * binding.
     *
     * @param spConfig
     *            The trusted SP configuration
     * @param binding
     *            The binding that must match with the response endpoint(s) returned
     *
     * @return The list of SAML2 endpoint to which the SAML2 response for this end
     *         point shall be sent as configured for the given SP matching with the
     *         supplied binding
     */
    protected abstract List<SAML2Endpoint> getAllResponseEndPoints(SAML2TrustedSP spConfig, SAML2Binding binding);

    /**
     * Creates the request object containing the message sent by the service
     * provider.
     *
     * @param samlMessage
     *            The SAML2 message sent by the service provider
     *
     * @return The request object containing the message sent by the service
     *         provider
     */
    protected abstract SAML2RequestBase createRequestObject(String samlMessage) throws SAML2Exception;

    /**
     * Creates the response object containing the message sent by an external SAML2 entity.
     *
     * @param samlMessage
     *            The SAML2 message sent by the external SAML2 entity
     *
     * @return The response object containing the message sent by the external
     *         SAML2 entity
     */
    protected abstract SAML2ResponseBase createResponseObject(String samlMessage) throws SAML2Exception;

    /**
     * Builds the basic response for the received request.
     *
     * @param topLevelStatusCode
     *            The top level status code of the response
     * @param issueInstant
     *            Point on time the issue instant of the response shall have
     *
     * @return The basic response for the received request
     */
    protected abstract SAML2ResponseBase createBasicResponse(String topLevelStatusCode, Date issueInstant) throws SAML2Exception;

    /**
     * Processes the given SAML2 request received via a front-channel binding
     * (HTTP-Post, HTTP-Redirect or HTTP-Artifact). This is called after generic
     * tests on the validity of the SAML2 request and the related Service Provider
     * have succeeded.
     *
     * @param config
     *            The effective IdP configuration in its raw form
     * @param binding
     *            The binding via which the request was received
     * @param samlRequest
     *            The received SAML2 request
     * @param artifact
     *            The artifact in case the request was resolved from an artifact,
     *            null otherwise
     * @param isSignedRequest
     *            Whether the given SAML2 request or its redirect payload was signed
     * @param spConfig
     *            The SP's trusted SP configuration
     * @param relayState
     *            The state information that was sent by the caller
     * @param httpRequest
     *            The original servlet request that was sent by the client
     * @param httpResponse
     *            The servlet response to be written
     */
    protected abstract void doProcessFCRequest(SAML2Config config, SAML2Binding binding, SAML2RequestBase samlRequest,
            SAML2Artifact artifact, boolean isSignedRequest, SAML2TrustedSP spConfig,
            String relayState, HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws IdPErrorResponseException, IdPFatalException;

    /**
     * Processes the given received SAML2 response.
     *
     * @param config
     *            The effective IdP configuration in its raw form
     * @param responsePassedGeneralChecks
     *            Whether the received SAML2 response passed the general validation
     *            checks that are performed in AbstractEndPoint
     * @param binding
     *            The binding via which the response was received
     * @param samlResponse
     *            The received SAML2 response
     * @param spConfig
     *            The SP's trusted SP configuration
     * @param relayState
     *            The state information that was sent by the caller
     * @param httpRequest
     *            The original servlet request that was sent by the client
     * @param httpResponse
     *            The servlet response to be written
     */
    protected abstract void doProcessResponse(SAML2Config config, boolean responsePassedGeneralChecks, SAML2Binding binding,
            SAML2ResponseBase samlResponse, SAML2TrustedSP spConfig, String relayState,
            HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws IdPFatalException;

    /**
     * Processes the given SAML2 request whose origin is given by the SOAP Binding
     * and returns the respective result. This is called after generic tests on the
     * validity of the SAML2 request and the related Service Provider have succeeded.
     *
     * @param config
     *            The effective IdP configuration in its raw form
     * @param samlRequest
     *            The received SAML2 request
     * @param spConfig
     *            The SP's trusted SP configuration
     * @param httpRequest
     *            The original servlet request that was sent by the client
     * @param httpResponse
     *            The servlet response to be written
     */
    protected abstract void doProcessSOAPRequest(SAML2Config config, SAML2RequestBase samlRequest, SAML2TrustedSP spConfig,
            HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IdPErrorResponseException, IdPFatalException;

    /**
     * Processes the HTTP request that does not contain a SAML message. The kind
     * and intention of this HTTP request has to be determined by the end point.
     * To be used by sub-classes.
     *
     * @param config
     *            The effective IdP configuration in its raw form
     * @param relayState
     *            The state information that was sent by the caller
     * @param httpRequest
     *            The original servlet request that was sent by the client
     * @param httpResponse
     *            The servlet response to be written to the client
     */
    protected abstract void doProcessPlainRequest(SAML2Config config, String relayState,
            HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, IdPFatalException;

    /**
     * Processes the given proxy message. To be used by sub-classes.
     *
     * @param config
     *            The effective IdP configuration in its raw form
     * @param proxyMessage
     *            The received proxy message
     * @param httpRequest
     *            The original servlet request that was sent by the client
     * @param httpResponse
     *            The servlet response to be written to the client
     */
    protected abstract void doProcessProxyMessage(SAML2Config config, ProxyMessage proxyMessage,
            HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException, IdPFatalException;

    // -------------------------------------------------------------------------
    // Internal helper methods
    // -------------------------------------------------------------------------

    private void handleErrorResponseExceptionFC(SAML2Config config, HttpServletRequest httpRequest, HttpServletResponse httpResponse, SAML2Binding requestBinding,
            SAML2RequestBase samlRequest, RedirectPayloadDeflate requestPayload, SAML2TrustedSP spConfig, String relayState, IdPErrorResponseException errorResponseException)
            throws IdPFatalException, IOException {

        String spName = spConfig.getName();

        SAML2LocalIdP idp = config.getLocalProvidersConfiguration().getLocalIdP();
        if (LOC.beWarning()) {
            LOC.traceThrowableT(Severity.WARNING,
                    "Processing of SAML2 request with id: [{0}] received over front-channel failed. SAML2 error response will be returned to Service Provider: [{1}].",
                    new Object[] { samlRequest.getID(), spName }, errorResponseException);
        }

        // determine end point and response binding for the error response
        SAML2Binding responseBinding;
        String destinationURL;
        // Binding and location given by the exception win; only when either one is missing are
        // both determined here, so a binding from one source is never combined with a URL from
        // another.
        responseBinding = errorResponseException.getResponseBinding();
        destinationURL = errorResponseException.getResponseLocation();
        if (responseBinding == null || destinationURL == null) {
            boolean requestHasValidSignature;
            // A request-level signature is checked before a payload signature; a signed request
            // with an invalid signature is not rescued by a valid signature on the redirect
            // payload.
            if (samlRequest.isSigned()) {
                try {
                    // The signature is validated again here because the subclass may trust
                    // response locations named in the request only when it is validly signed.
                    SAML2CommonServicesManager.getInstance().getSignatureValidator().validateSignature(samlRequest, idp, spConfig);
                    requestHasValidSignature = true;
                } catch (SAML2ConfigurationException e) {
                    requestHasValidSignature = false;
                    LOC.traceThrowableT(Severity.DEBUG,
                            "SAML request is signed, but its signature cannot be" + "verified because of an exception while retrieving the" +
                                    "issuer's certificate for signature from the configuration." + " Cannot rely on response end point information provided in the request.",
                            e);
                } catch (SAML2Exception e) {
                    requestHasValidSignature = false;
                    LOC.traceThrowableT(Severity.DEBUG,
                            "SAML request is signed, but its signature is invalid." + " Cannot rely on response end point information provided in the request.", e);
                }
            } else if (requestPayload != null && requestPayload.isSigned()) {
                try {
                    SAML2CommonServicesManager.getInstance().getSignatureValidator().validateSignature(requestPayload, idp, spConfig);
                    requestHasValidSignature = true;
                } catch (SAML2ConfigurationException e) {
                    requestHasValidSignature = false;
                    LOC.traceThrowableT(Severity.DEBUG,
                            "SAML redirect payload is signed, but its signature cannot be" + "verified because of an exception while retrieving the" +
                                    "issuer's certificate for signature from the configuration." + " Cannot rely on response end point information provided in the request.",
                            e);
                } catch (SAML2Exception e) {
                    requestHasValidSignature = false;
                    LOC.traceThrowableT(Severity.DEBUG,
                            "SAML redirect payload request is signed, but its signature is invalid." +
                                    " Cannot rely on response end point information provided in the request.",
                            e);
                }
            } else {
                requestHasValidSignature = false;
            }
            // The subclass may return null, in which case the configured endpoints of the SP are
            // used below.
            ResponseEndPointInfo endPointInfo = getEndPointInfoForErrorResponse(spConfig, samlRequest, requestBinding, requestHasValidSignature);
            if (endPointInfo != null) {
                responseBinding = endPointInfo.getBinding();
                destinationURL = endPointInfo.getURL();
            }
        }
        // Also reached when the subclass returned info with a null binding or URL, so both values
        // are again replaced together from configuration.
        if (responseBinding == null || destinationURL == null) {
            SAML2Endpoint endpoint = getDefaultResponseEndPoint(spConfig);
            // A default endpoint whose channel, front or back, differs from the request binding is
            // not used; for example a SOAP default endpoint is skipped for a request received via
            // HTTP-Redirect, and the first endpoint of the request binding is taken instead.
            if (endpoint == null || (endpoint.getBinding().usesFrontChannel() != requestBinding.usesFrontChannel())) {
                List<SAML2Endpoint> allEndPointsForCurrentBinding = getAllResponseEndPoints(spConfig, requestBinding);
                if (allEndPointsForCurrentBinding == null || allEndPointsForCurrentBinding.isEmpty()) {
                    // Fatal because without any endpoint of a matching binding there is no place
                    // to send the SAML2 error response.
                    throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000021", new Object[] { spName });
                }
                endpoint = allEndPointsForCurrentBinding.get(0);
            }

            destinationURL = endpoint.getResponseLocation();
            // An empty response location counts as unset, so the endpoint's request location is
            // used.
            if (destinationURL == null || destinationURL.length() == 0) {
                destinationURL = endpoint.getLocation();
                if (LOC.beDebug()) {
                    LOC.debugT("Response location is not configured. Default (request) location will be used: {0}", new Object[] { destinationURL });
                }
            }
            responseBinding = endpoint.getBinding();
        }
        
        // create error response
        SAML2ResponseBase errorResponse;
        try {
            // Built after the destination is known, because the destination goes into the response
            // itself.
            errorResponse = createErrorResponse(samlRequest, destinationURL, idp, errorResponseException);
        } catch (SAML2Exception e) {
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000020", new Object[] { spName }, e);
        }

        // send the error response via the determined binding
        try {
            SignatureOption signatureOption = getSignatureOptionForOutgoingMessage(spConfig);
            boolean signRequestOrPayload = EndPointUtil.shouldSAML2MessageOrPayloadBeSigned(signatureOption,
                    responseBinding);
            boolean includeOwnCert = signRequestOrPayload && idp.isToIncludeCertInSignature();
            // Read for every binding even if nothing gets signed, so getDigestAlgorithm must not
            // return null for a configured SP.
            String digestAlgorithm = spConfig.getDigestAlgorithm().toString();

            if (SAML2Binding.HTTP_POST_BINDING.equals(responseBinding)) {
                if (signRequestOrPayload) {
                    errorResponse.setDigestAlgorithm(digestAlgorithm);
                    if (includeOwnCert) {
                        errorResponse.sign(idp.getPrivateKeyForSignature(), idp.getCertificateForSignature());
                    } else {
                        errorResponse.sign(idp.getPrivateKeyForSignature());
                    }
                }
                HTTPPostBinding.sendSAML2Response(httpRequest, httpResponse, errorResponse, relayState);

            } else if (SAML2Binding.HTTP_REDIRECT_BINDING.equals(responseBinding)) {
                RedirectPayloadDeflate responsePayload = SAML2DataFactory.getInstance().createRedirectPayloadDeflate(errorResponse, relayState);
                if (signRequestOrPayload) {
                    responsePayload.setDigestAlgorithm(digestAlgorithm);
                    // For HTTP-Redirect the deflated payload is signed rather than the XML, and no
                    // certificate is included there.
                    responsePayload.sign(idp.getPrivateKeyForSignature());
                }
                HTTPRedirectBindingDeflate.redirect(httpResponse, destinationURL, responsePayload);

            } else if (SAML2Binding.HTTP_ARTIFACT_BINDING.equals(responseBinding)) {
                if (signRequestOrPayload) {
                    errorResponse.setDigestAlgorithm(digestAlgorithm);
                    if (includeOwnCert) {
                        errorResponse.sign(idp.getPrivateKeyForSignature(), idp.getCertificateForSignature());
                    } else {
                        errorResponse.sign(idp.getPrivateKeyForSignature());
                    }
                }
                // With the artifact binding the signed error response is stored by the artifact
                // service, and only the artifact is sent through the browser by redirect.
                SAML2Artifact artifact = _idpService.getArtifactService().createArtifact(config, spName, errorResponse);
                RedirectPayloadDeflate payload = SAML2DataFactory.getInstance().createRedirectPayloadDeflate(artifact, relayState);
                HTTPRedirectBindingDeflate.redirect(httpResponse, destinationURL, payload);

            } else {
                // Any other response binding, such as SOAP, cannot be used on the front channel
                // and ends fatally.
                throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000022", new Object[] { destinationURL, spName, responseBinding });
            }

            if (LOC.beInfo()) {
                LOC.infoT(
                        "Sending SAML2 error response " +
                                "to service provider: {0}\n" +
                                "SAML2 service for response: {1}\n" +
                                "ID of respective SAML2 request: {2}\n" +
                                "Binding for response: {3}\n" +
                                "Destination: {4}\n" +
                                "Top level status code: {5}\n" +
                                "Second level status code: {6}\n" +
                                "Status message: {7}\n" +
                                "SAML2 message:\n" +
                                "{8}",
                        new Object[] { spName,
                                getSAML2Service(),
                                samlRequest.getID(),
                                responseBinding.getName(),
                                destinationURL,
                                errorResponseException.getTopLevelStatusCode(),
                                errorResponseException.getSecondLevelStatusCode(),
                                errorResponseException.getStatusMessage(),
                                errorResponse.getXMLRepresentation() });
            }

        } catch (SAML2Exception e) {
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000023", new Object[] { spName }, e);
        } catch (SAML2ConfigurationException e) {
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000023", new Object[] { spName }, e);
        } catch (IdPArtifactServiceException e) {
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000023", new Object[] { spName }, e);
        }
    }

    private void handleErrorResponseExceptionBC(SAML2Config config, HttpServletResponse httpResponse, SAML2RequestBase samlRequest, SAML2NameID spNameID,
            SAML2TrustedSP spConfig, IdPErrorResponseException errorResponseException) throws IdPFatalException {

        SAML2LocalIdP idp = config.getLocalProvidersConfiguration().getLocalIdP();
        // spNameID may be null here, because this also handles the error thrown when a request has
        // no issuer.
        String spName = spNameID != null ? spNameID.getName() : null;

        if (LOC.beWarning()) {
            LOC.traceThrowableT(Severity.WARNING,
                    "Processing of SAML2 request with id: [{0}] received over back-channel failed. SAML2 error response will be returned to Service Provider: [{1}].",
                    new Object[] { samlRequest.getID(), spName },
                    errorResponseException);
        }

        // create error response
        SAML2ResponseBase errorResponse;
        try {
            // Null destination: a back-channel answer travels in the SOAP response, not to a URL.
            errorResponse = createErrorResponse(samlRequest, null, idp, errorResponseException);
        } catch (SAML2Exception e) {
            // spConfig is null when the issuer lookup itself failed, so there is no SP name to put
            // in the message.
            if (spConfig == null) {
                // configured trusted Service Provider configuration couldn't be found
                throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000065", e);
            }
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000020", new Object[] { spName }, e);
        }

        // send the error response via SOAP binding

        try {
            boolean signRequestOrPayload;
            String digestAlgorithm = null;
            if (spConfig != null) {
                SignatureOption signatureOption = getSignatureOptionForOutgoingMessage(spConfig);
                // Unlike the front channel, the back channel signs only for ALWAYS, without regard
                // to binding.
                signRequestOrPayload = signatureOption.equals(SignatureOption.ALWAYS);
                digestAlgorithm = spConfig.getDigestAlgorithm().toString();
            } else {
                // With an unknown SP the response is always signed; the digest algorithm then
                // stays null and the response's default has to apply.
                signRequestOrPayload = true;
            }
            boolean includeOwnCert = signRequestOrPayload && idp.isToIncludeCertInSignature();
            if (signRequestOrPayload) {
                errorResponse.setDigestAlgorithm(digestAlgorithm);
                if (includeOwnCert) {
                    errorResponse.sign(idp.getPrivateKeyForSignature(), idp.getCertificateForSignature());
                } else {
                    errorResponse.sign(idp.getPrivateKeyForSignature());
                }
            }

            // The SAML2 error status travels inside a SOAP response written as successful; the
            // SOAP fault is used only for fatal errors.
            SOAPHTTPBinding.writeSuccessfulSOAPResponse(httpResponse, errorResponse.generate());

            if (LOC.beInfo()) {
                LOC.infoT(
                        "Sending SAML2 error response as SOAP response " +
                                "to service provider: {0}\n" +
                                "SAML2 service for response: {1}\n" +
                                "ID of respective SAML2 request: {2}\n" +
                                "Top level status code: {3}\n" +
                                "Second level status code: {4}\n" +
                                "Status message: {5}\n" +
                                "SAML2 message:\n" +
                                "{6}",
                        new Object[] { spName,
                                getSAML2Service(),
                                samlRequest.getID(),
                                errorResponseException.getTopLevelStatusCode(),
                                errorResponseException.getSecondLevelStatusCode(),
                                errorResponseException.getStatusMessage(),
                                errorResponse.getXMLRepresentation() });
            }

        } catch (SAML2Exception e) {
            if (spName == null) {
                // the issuer of the request is not known
                throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000034", e);
            }
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000023", new Object[] { spName }, e);
        } catch (SAML2ConfigurationException e) {
            if (spName == null) {
                // the issuer of the request is not known
                throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000034", e);
            }
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000023", new Object[] { spName }, e);
        }
    }

    private SAML2ResponseBase createErrorResponse(SAML2RequestBase samlRequest, String destination, SAML2LocalIdP idp, IdPErrorResponseException errorResponseExc)
            throws SAML2Exception {
        SAML2ResponseBase response = createBasicResponse(errorResponseExc.getTopLevelStatusCode(), new Date());
        response.setSecondLevelStatusCode(errorResponseExc.getSecondLevelStatusCode());
        response.setDestination(destination);
        // Consent is always "unspecified" for error responses.
        response.setConsent("urn:oasis:names:tc:SAML:2.0:consent:unspecified");
        // InResponseTo ties the error to the failed request, so the SP can match it to its pending
        // request.
        response.setInResponseTo(samlRequest.getID());
        response.setIssuer(SAML2DataFactory.getInstance().createSAML2NameID(idp.getName()));
        response.setStatusMessage(errorResponseExc.getStatusMessage());
        response.setStatusDetail(errorResponseExc.getStatusDetails());
        return response;
    }

    /**
     * On the front channel a missing issuer or an unknown or disabled SP is fatal, since without a
     * trusted SP configuration there is no endpoint to send an error response to.
     */
    private SAML2TrustedSP getConfigForMessageIssuerFC(SAML2Config config, SAML2NameID spNameID) throws IdPFatalException {
        try {
            return getConfigForMessageIssuerBC(config, spNameID);
        } catch (IdPErrorResponseException e) {
            throw new IdPFatalExceptionImpl(LOC, e);
        }
    }

    private SAML2TrustedSP getConfigForMessageIssuerBC(SAML2Config config, SAML2NameID spNameID) throws IdPErrorResponseException {
        if (spNameID == null) {
            // message has no issuer
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "ASJ.saml20_idp.000014");
        }

        String spName = spNameID.getName();

        String spFormat = spNameID.getFormat();
        // A missing format is accepted, as entity format is the default for an issuer; any other
        // explicit format is rejected.
        if (spFormat != null &&
                "urn:oasis:names:tc:SAML:2.0:nameid-format:entity".equals(spFormat) == false) {
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "ASJ.saml20_idp.000016", new Object[] { spFormat, spName });
        }

        SAML2TrustedSP spConfig = config.getTrustedSPsConfiguration().getTrustedSP(spName);
        // Rejected with Responder status, since the fault is in this IdP's configuration, while a
        // missing issuer or a bad format is a Requester fault.
        if (spConfig == null) {
            // no trusted Service Provider configuration for the issuer
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "ASJ.saml20_idp.000015", new Object[] { spName });
        }
        if (!spConfig.isEnabled()) {
            // Service provider has been disabled
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder", "ASJ.saml20_idp.000003", new Object[] { spName });
        }

        return spConfig;
    }

    private void ensureSAML2MessageIsValid(SAML2Config config,
            HttpServletRequest httpRequest,
            SAML2ProtocolToken samlMessage,
            RedirectPayloadDeflate payload,
            SAML2TrustedSP spConfig,
            SAML2Binding binding) throws IdPErrorResponseException {

        SAML2LocalProvidersConfig localProviderConfig = config.getLocalProvidersConfiguration();

        // The final true asks for the transport-layer check to always happen for SAML2 messages;
        // plain requests let the callback decide.
        EndPointUtil.ensureHTTPRequestMayBeProcessed(localProviderConfig, httpRequest, true);
        EndPointUtil.ensureReceivedSAML2MessageIsValid(localProviderConfig.getLocalIdP(), samlMessage, payload, spConfig, binding,
                false, // no creation of audience restriction in SAML2Request
                getCallbackForMessageVerification());

        // Compare request destination with actual destination
        // Destination (if present) needs to match the URL
        String destinationFromMessage = samlMessage.getDestination();
        String actualDestination = httpRequest.getRequestURL().toString();
        if (destinationFromMessage != null) {
            try {
                URL msgDestUrl = new URL(destinationFromMessage);
                URL actDestUrl = new URL(actualDestination);
                // Only the port and path, ignoring case, are compared; scheme and host are not, so
                // a destination that differs only in host name still passes. getPortFromUrl is
                // used so an implicit default port equals an explicit one, for example no port
                // versus 443 for https.
                if (CommonSAML2Utils.getPortFromUrl(msgDestUrl) != CommonSAML2Utils.getPortFromUrl(actDestUrl) ||
                        !msgDestUrl.getPath().equalsIgnoreCase(actDestUrl.getPath())) {
                    // The destination defined in the SAML2 message does not match the
                    // actual destination URL
                    throw new IdPErrorResponseExceptionImpl(LOC,
                            "urn:oasis:names:tc:SAML:2.0:status:Requester",
                            "ASJ.saml20_idp.000019",
                            new Object[] { destinationFromMessage, actualDestination });
                }

            } catch (MalformedURLException e) {
                // Fails with the same status and message as a mismatch, so the caller cannot tell
                // a malformed URL from a wrong one.
                LOC.traceThrowableT(Severity.ERROR, "Identity Provider has received SAML2AuthnRequest from Service Provider [{0}] whose destination contains malformed URL.",
                        new Object[] { spConfig.getName() },
                        e);
                throw new IdPErrorResponseExceptionImpl(LOC,
                        "urn:oasis:names:tc:SAML:2.0:status:Requester",
                        "ASJ.saml20_idp.000019",
                        new Object[] { destinationFromMessage, actualDestination });
            }
        } else if (samlMessage.isSigned() &&
                (SAML2Binding.HTTP_POST_BINDING.equals(binding) || SAML2Binding.HTTP_REDIRECT_BINDING.equals(binding))) {
            throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", "ASJ.saml20_idp.000025", new Object[] { binding.getName() });
        }

    }

    private void processRedirectPayload(SAML2Config config,
            RedirectPayloadDeflate payload,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) throws IOException, IdPFatalException, IdPFatalExceptionImpl {

        if (LOC.beDebug()) {
            LOC.debugT("HTTP GET request with SAML request parameter received.");
        }

        Object payloadObject = payload.getSAMLPayload();
        if (payloadObject instanceof SAML2ProtocolToken) {

            // SAML2 message contained in the redirect payload
            SAML2Binding binding = SAML2Binding.HTTP_REDIRECT_BINDING;
            SAML2ProtocolToken samlMessage = (SAML2ProtocolToken) payloadObject;
            if (samlMessage instanceof SAML2RequestBase) {
                // The payload is passed along so that a signature on the redirect query string
                // counts as a signed request even if the XML itself is not signed.
                processFCRequest(config, binding, (SAML2RequestBase) samlMessage, null, payload, payload.getRelayState(), httpRequest, httpResponse);
            } else if (samlMessage instanceof SAML2ResponseBase) {
                if (LOC.beInfo() && samlMessage instanceof SAML2LogoutResponse) {
                    AuditData auditData = new AuditData();
                    auditData.setSaml2ResponseBase((SAML2LogoutResponse)samlMessage);
                    // Logout responses over Redirect are usually signed on the query string, not
                    // in the XML, so the audit records binding-level signing separately.
                    auditData.setSignedOnBindingLevel(payload.isSigned());
                    
                    CommonSAML2Utils.getAuthenticationCategory().logT(
                        Severity.INFO,
                        LOC, 
                        "{0}",
                        new Object[] { CommonSAML2Utils.getReceivedLogoutResponseAuditString(auditData)});
                }      
                processFCResponse(config, binding, (SAML2ResponseBase) samlMessage, payload, payload.getRelayState(), httpRequest, httpResponse);
            } else {
                throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000035");
            }
        } else if (payloadObject instanceof SAML2Artifact) {
            processArtifact(config, (SAML2Artifact) payloadObject, payload.getRelayState(), httpRequest, httpResponse);
        } else {
            // Records the class name of an unexpected payload, or null when it had none.
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000030", new Object[] { payloadObject != null ? payloadObject.getClass().getName() : null });
        }

    }

    private void processArtifact(SAML2Config config, SAML2Artifact artifact, String relayState, HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws IOException, IdPFatalException, IdPFatalExceptionImpl {
        SAML2Binding binding = SAML2Binding.HTTP_ARTIFACT_BINDING;

        if (LOC.beInfo()) {
            LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.endpoint.gen.received.artifact"), new Object[] {
                    artifact, binding.getName() });
        }

        SAML2ProtocolToken samlMessage;
        try {
            // Determine whether the artifact is already resolved by any endpoint
            samlMessage = getResolvedArtifactMessageFromCache(artifact, httpRequest);
            if (samlMessage == null) {
                // yet unresolved artifact
                if (LOC.beDebug()) {
                    LOC.debugT("Artifact \"{0}\" not resolved yet.", new Object[] { artifact });
                }
                samlMessage = SAML2CommonServicesManager.getInstance().getArtifactServiceInstance().resolveArtifact(config, artifact);
                if (LOC.beDebug()) {
                    LOC.debugT("Resolved SAML2ProtocolToken {0}.", new Object[] { samlMessage });
                }
            } else {
                if (LOC.beDebug()) {
                    LOC.debugT("Found cached SAML2AuthnRequest in session {0}", new Object[] { samlMessage } );
                }
            }
        } catch (SAML2Exception e) {
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000007", new Object[] { artifact.getValue(), artifact.getSourceID() }, e);
        }
        
        if (samlMessage instanceof SAML2RequestBase) {
            // Passes the artifact so the subclass can keep the resolved request in the cache
            // across later rounds of the flow.
            processFCRequest(config, binding, (SAML2RequestBase) samlMessage, artifact, null, relayState, httpRequest, httpResponse);
        } else if (samlMessage instanceof SAML2ResponseBase) {
            // The payload argument is null: for artifact-delivered messages there is no redirect
            // signature to take into account.
            processFCResponse(config, binding, (SAML2ResponseBase) samlMessage, null, relayState, httpRequest, httpResponse);
        } else {
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000036");
        }
    }

    private void processFCRequest(SAML2Config config,
            SAML2Binding binding,
            SAML2RequestBase samlRequest,
            SAML2Artifact artifact,
            RedirectPayloadDeflate payload,
            String relayState,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) throws IOException, IdPFatalException {

        SAML2NameID spNameID = samlRequest.getIssuer();

        if (LOC.beInfo()) {
            String spName = spNameID != null ? spNameID.getName() : null;
            LOC.infoT(IdPResourceAccessor.getTraceMessage(getMessageKeyForReceivedRequest()),
                    new Object[] { spName, binding.getName(), samlRequest.getXMLRepresentation() });
        }

        SAML2TrustedSP spConfig = null;
        try {
            spConfig = getConfigForMessageIssuerFC(config, spNameID);
            ensureSAML2MessageIsValid(config, httpRequest, samlRequest, payload, spConfig, binding);
            // isSignedRequest is true if either the XML or the redirect payload was signed; it
            // does not say whether the signature was valid, which the validation above has to
            // establish.
            doProcessFCRequest(config, binding, samlRequest, artifact, samlRequest.isSigned() || (payload != null && payload.isSigned()), spConfig, relayState, httpRequest, httpResponse);
        } catch (IdPErrorResponseException e) {
            // spConfig is needed for the error response, but getConfigForMessageIssuerFC turns
            // issuer failures into fatal errors, so any IdPErrorResponseException caught here
            // comes after spConfig has been set.
            handleErrorResponseExceptionFC(config, httpRequest, httpResponse, binding, samlRequest, payload, spConfig, relayState, e);
            // Set only after the error response is sent, so the marker records error cases that
            // were answered with a SAML2 status.
            httpRequest.setAttribute("SAML2PMonitoring", "errorCase");
        }
    }

    private void processSOAPRequest(SAML2Config config,
            SAML2RequestBase samlRequest,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) throws IdPFatalException {

        SAML2Binding binding = SAML2Binding.SOAP_BINDING;
        SAML2NameID spNameID = samlRequest.getIssuer();

        if (LOC.beInfo()) {
            String spName = spNameID != null ? spNameID.getName() : null;
            LOC.infoT(IdPResourceAccessor.getTraceMessage(getMessageKeyForReceivedRequest()),
                    new Object[] { spName, binding.getName(), samlRequest.getXMLRepresentation() });
        }

        SAML2TrustedSP spConfig = null;
        try {
            // The back-channel variant keeps issuer failures as error responses, so a SOAP caller
            // still receives a SAML2 status; spConfig then stays null.
            spConfig = getConfigForMessageIssuerBC(config, spNameID);
            // the back channel's caller, if authenticated, must be the SP the message comes from
            SAML2CommonServicesManager.getInstance().getEndpointSecurityManagerInstance().checkPartner(httpRequest, spConfig);
            ensureSAML2MessageIsValid(config, httpRequest, samlRequest, null, spConfig, binding);

            doProcessSOAPRequest(config, samlRequest, spConfig, httpRequest, httpResponse);
        } catch (IdPErrorResponseException e) {
            handleErrorResponseExceptionBC(config, httpResponse, samlRequest, spNameID, spConfig, e);
            httpRequest.setAttribute("SAML2PMonitoring", "errorCase");
        }
    }

    private void processFCResponse(SAML2Config config,
            SAML2Binding binding,
            SAML2ResponseBase samlResponse,
            RedirectPayloadDeflate payload,
            String relayState,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) throws IdPFatalException {

        ensureEndPointAcceptsResponses();

        SAML2TrustedSP spConfig = null;
        boolean responsePassedGeneralChecks;
        if (samlResponse != null) {
            try {
                SAML2NameID spNameID = samlResponse.getIssuer();

                if (LOC.beInfo()) {
                    String spName = spNameID != null ? spNameID.getName() : null;
                    String signed = (samlResponse.isSigned() || samlResponse.isSignedOnBindingLevel()) ? "signed" : "not signed";
                    LOC.infoT(IdPResourceAccessor.getTraceMessage(getMessageKeyForReceivedResponse()),
                            new Object[] { signed, samlResponse.getTopLevelStatusCode(), samlResponse.getSecondLevelStatusCode(), samlResponse.getStatusMessage(), spName,
                                    binding.getName(), samlResponse.getXMLRepresentation() });
                }

                spConfig = getConfigForMessageIssuerFC(config, spNameID);
                ensureSAML2MessageIsValid(config, httpRequest, samlResponse, payload, spConfig, binding);

                responsePassedGeneralChecks = true;

            } catch (IdPErrorResponseException e) {
                LOC.traceThrowableT(Severity.DEBUG, "The received SAML2 is not valid.", e);
                // Invalid responses are not rejected here; the subclass gets them with the flag
                // set to false and may still need them, for example to end a logout.
                responsePassedGeneralChecks = false;
            }

        } else {
            responsePassedGeneralChecks = false;
        }

        // spConfig may be null when the issuer is unknown or the response could not be parsed.
        doProcessResponse(config, responsePassedGeneralChecks, binding, samlResponse, spConfig, relayState, httpRequest, httpResponse);
    }


    private void processPlainRequest(SAML2Config config,
            String relayState,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) throws IOException, IdPFatalException, IdPErrorResponseException {

        boolean checkTransportLayerSecurity = getCallbackForMessageVerification().checkPlainRequestTransportLayerSecurity();
        EndPointUtil.ensureHTTPRequestMayBeProcessed(config.getLocalProvidersConfiguration(), httpRequest, checkTransportLayerSecurity);

        // When a redirect to a secure URL is sent, this call ends, and the plain request is
        // handled again when the browser follows it.
        if (EndPointUtil.sendRedirectToSecureRequestIfRequired(config.getLocalProvidersConfiguration(), httpRequest, httpResponse)) {
            // redirect performed, processing will be continued in next call
            return;
        }

        doProcessPlainRequest(config, relayState, httpRequest, httpResponse);
    }

    private void processProxyMessage(SAML2Config config, ProxyMessage proxyMessage, HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws IOException, IdPFatalException, IdPErrorResponseException {

        // The transport-layer check is skipped for proxy messages, which arrive as a request
        // attribute, not from the client.
        EndPointUtil.ensureHTTPRequestMayBeProcessed(config.getLocalProvidersConfiguration(), httpRequest, false);

        doProcessProxyMessage(config, proxyMessage, httpRequest, httpResponse);
    }

    private void ensureEndPointAcceptsResponses() throws IdPFatalException {
        if (!acceptsResponses()) {
            // this end point does not process responses
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000011");
        }
    }

    private void forwardToErrorPage(HttpServletRequest httpRequest, HttpServletResponse httpResponse, Throwable t)
            throws ServletException, IOException {

        // Set before the forward, so either error UI can read the throwable under this attribute
        // name.
        httpRequest.setAttribute(REQ_ERROR_THROWABLE, t);

        boolean isWDErrorPageAvailable = false;
        try {
            if (LOC.beDebug()) {
                LOC.debugT("Trying to lookup IdP WebDynpro Java error UI {0}", new Object[] { WEBDYNPRO_ERROR_APP_PATH });
            }
            InitialContext ctx = new InitialContext();
            // Any failure of the lookup, whatever its kind, falls back to the JSP error page.
            ctx.lookup(WEBDYNPRO_ERROR_APP_PATH);
            if (LOC.beDebug()) {
                LOC.debugT("Lookup of IdP WebDynpro Java error UI {0} was successful.", new Object[] { WEBDYNPRO_ERROR_APP_PATH });
            }
            isWDErrorPageAvailable = true;
        } catch (Exception e) {
            if (LOC.beDebug()) {
                LOC.traceThrowableT(Severity.DEBUG, "IdP WebDynpro Java UIs not deployed, forwarding to jsp to display fatal error details.", e);
            }
        }

        if (isWDErrorPageAvailable) {
            // getSession() creates a session if none exists; it is used only to reach the servlet
            // context of the other application.
            ServletContext context = httpRequest.getSession().getServletContext().getContext(WEBDYNPRO_CONTEXT_ROOT);
            context.getRequestDispatcher(WEBDYNPRO_ERROR_APP).forward(httpRequest, httpResponse);
        } else {
            httpRequest.getSession().getServletContext().getRequestDispatcher(JSP_ERROR_APP).forward(httpRequest, httpResponse);
        }
    }

    private static String getArtifactCacheKey(SAML2Artifact artifact) {
        // The value is placed in the key as is, so artifacts with equal values map to the same
        // entry.
        return "com.sap.security.saml2.idp.core.resolved_authn_request(" + artifact.getValue() + ")";
    }

    protected static String getSSOResultCacheKey(String id) {
        // Shared with subclasses, which must store SSO results under this key for
        // restorePreviousSSO to find them.
        return "com.sap.security.saml2.idp.core.sso_result(" + id + ")";
    }

}
