/*
 * Handles SAML 2.0 single logout at a service provider. It answers LogoutRequests from a trusted
 * identity provider by logging out the matching local session, and it finishes SP-started logouts
 * when the LogoutResponse returns. doGet covers redirect and artifact query strings, while doPost
 * tries POST request, artifact, POST response and SOAP in that order. Requests pass issuer,
 * issue-instant, signature and encryption checks, then are matched to the current session's
 * cluster-wide client ID. If a local identity provider holds proxied sessions, the request is
 * forwarded there with its data saved through SessionManager, and the returning
 * ProxyLogoutResponse completes the reply.
 */
package com.sap.security.saml2.sp.endpoints;

import com.sap.engine.interfaces.security.auth.WebCallbackHandler;
import com.sap.engine.services.security.login.SessionManager;
import com.sap.engine.services.security.login.SharedState;
import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2IdPSelectionMode;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.commons.AuditData;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.commons.exceptions.SAML2EndpointException;
import com.sap.security.saml2.commons.idpaccess.IdPAccess;
import com.sap.security.saml2.commons.idpaccess.IdPAccessor;
import com.sap.security.saml2.commons.interfaces.services.SSO2Service;
import com.sap.security.saml2.commons.proxy.ProxyLogoutRequest;
import com.sap.security.saml2.commons.proxy.ProxyLogoutResponse;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.bindings.HTTPRedirectBindingDeflate;
import com.sap.security.saml2.lib.bindings.SOAPHTTPBinding;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.sp.OriginalUrlCookie;
import com.sap.security.saml2.sp.ServiceProviderUtil;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.io.IOException;
import java.security.AccessControlException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Single logout service for service provider. Supported bindings
 * <ul>
 *      <li>HTTP Redirect</li>
 *      <li>SOAP</li>
 *      <li>HTTP Post</li>
 *      <li>HTTP Artifact</li>
 * </ul>
 */
public class SingleLogoutService extends HttpServlet {

    private static final long serialVersionUID = 1L;
    
    /**
     * Trace location for debug, info and throwable traces, while CATEGORY receives the numbered
     * operator messages written through SimpleLogger.
     */
    private static final Location LOCATION = Location.getLocation(SingleLogoutService.class);
    private static final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "Authentication");
    
    /**
     * Tag passed to EndpointsUtil.getOriginalApplicationUrl and to the back-channel permission
     * check in checkAccessSOAP, naming which endpoint is asking.
     */
    private static final String ENDPOINT_SHORT_NAME = "SLO";

    /**
     * Front-channel entry point for the redirect binding, where the query string carries a
     * LogoutRequest, a LogoutResponse or an artifact. A SAML2EndpointException goes to
     * onEndpointError, which may answer the identity provider with an error LogoutResponse. Any
     * other exception becomes a 500 through onConfigurationError.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        // Declared outside the try so the catch blocks can hand whatever was resolved to
        // onEndpointError; a failure before a value was set passes it on as null.
        SAML2Config samlConfig = null;
        SAML2LocalSP spConfiguration = null;
        String relayState = null;

        // Audit data is set up before the try block, so it is in place even when the configuration
        // lookup below fails and the rejected audit is logged.
        AuditUtil.initializeAuditData(request);
        
        try {
        	String providerName = CommonSAML2Utils.getProviderName(request);
        	// A request without a provider name selects the default SAML 2.0 configuration;
        	// otherwise the named configuration is loaded.
        	boolean isDefaultProvider = providerName == null;
            samlConfig = EndpointsUtil.getSAML2Configuration(isDefaultProvider, providerName);
            
            // The disabled check and the service provider lookup run before anything from the
            // request is read, so a disabled setup rejects even malformed messages the same way.
            EndpointsUtil.checkSAML2Disabled(samlConfig);
            spConfiguration = EndpointsUtil.getServiceProvider(samlConfig);
        	
            // Rejects plain HTTP with 401 unless the SP configuration allows it. The exception
            // carries an HTTP status rather than SAML status codes.
            checkHTTPSRequirements(request, response, spConfiguration);

            // A proxy-message request attribute wins over any SAML parameters in the URL.
            // handleProxyMessage accepts only a ProxyLogoutResponse and rejects any other object.
            Object proxyMessage = request.getAttribute("sap.com/proxy_message");
            if (proxyMessage != null) {
            	handleProxyMessage(proxyMessage, request, response, samlConfig, spConfiguration);
            }
            else {
	            // A null result means the query string held no SAML message, which leads to the
	            // plain 400 branch below rather than to an exception.
	            RedirectPayloadDeflate redirectPayload = HTTPRedirectBindingDeflate.extractRedirectPayload(request);
	            
	            if (redirectPayload != null) {
	                // Relay state is captured before dispatch so the catch block can echo it back
	                // to the identity provider in an error reply.
	                relayState = redirectPayload.getRelayState();
	                
	                LOCATION.debugT("Service Provider SLO endpoint received relay state: {0}", new Object[] {relayState});
	                
	                Object payload = redirectPayload.getSAMLPayload();
	                // Binding comes from the payload type: an artifact gives
	                // HTTP_ARTIFACT_BINDING, a LogoutRequest or LogoutResponse gives
	                // HTTP_REDIRECT_BINDING. checkSupportedBinding then answers 403 if the SP does
	                // not list that binding for single logout.
	                SAML2Binding binding = getRequestBindingRedirect(payload);
	                
	                checkSupportedBinding(spConfiguration, binding);
	                
	                handleGetRequest(request, response, samlConfig, spConfiguration, binding, redirectPayload, payload, relayState);
	                
	                // Reached only when handleGetRequest returned without throwing, so a rejected
	                // message produces the rejected audit in onEndpointError instead of this one.
	                AuditUtil.logAcceptedAudit(request, request.getUserPrincipal());
	            } else {
	                SimpleLogger.log(
	                        Severity.WARNING,
	                        CATEGORY,
	                        LOCATION,
	                        "ASJ.saml20_sp.010055",
	                        "Service Provider SLO endpoint has not received SAML2 message.");
	
	                // Without any SAML message there is no request ID or issuer to answer, so the
	                // user agent gets a plain 400.
	                CommonSAML2Utils.endpointSendError(
	                        response,
	                        HttpServletResponse.SC_BAD_REQUEST,
	                        "Service Provider SLO endpoint has not received SAML2 message.");
	            }
            }
        } catch (SAML2EndpointException e) {
            // GET errors are answered as redirect-binding replies, and isRequestMethodGet=true
            // makes shouldSignLogoutResponse return false, so the XML stays unsigned.
            // redirectSendLogoutResponse may still sign the query string according to the IdP's
            // signing option.
            onEndpointError(request, response, samlConfig, spConfiguration, SAML2Binding.HTTP_REDIRECT_BINDING, relayState, e, true);
        } catch (Exception e) {
            // Anything that is not a SAML2EndpointException, such as a configuration lookup
            // failure, ends as a 500 error; no LogoutResponse is attempted.
            onConfigurationError(request, response, e);
        }
    }
    
    /**
     * Entry point for POST: HTML form posts carrying SAMLRequest, SAMLart or SAMLResponse, and
     * SOAP messages from the back channel. It shares doGet's prelude of configuration lookup,
     * HTTPS check and proxy-message shortcut, then hands the body to handlePostRequest.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        SAML2Config saml2Config = null;
        SAML2LocalSP spConfiguration = null;
        String relayState = null;
        
        AuditUtil.initializeAuditData(request);
        
        try {
        	String providerName = CommonSAML2Utils.getProviderName(request);
        	boolean isDefaultProvider = providerName == null;
        	// A null provider name again selects the default configuration, exactly as in doGet.
        	saml2Config = EndpointsUtil.getSAML2Configuration(isDefaultProvider, providerName);
        	
        	EndpointsUtil.checkSAML2Disabled(saml2Config);
            spConfiguration = EndpointsUtil.getServiceProvider(saml2Config);
            
            checkHTTPSRequirements(request, response, spConfiguration);

            // Same proxy-message shortcut as in doGet; a POST carrying the attribute is not
            // searched for SAML form fields at all.
            Object proxyMessage = request.getAttribute("sap.com/proxy_message");
            if (proxyMessage != null) {
            	handleProxyMessage(proxyMessage, request, response, saml2Config, spConfiguration);
            }
            else {
	            // Relay state is read once here and threaded through every handler, so both
	            // successful and error replies can return it to the identity provider.
	            relayState = HTTPPostBinding.extractSAMLRelayState(request);
	            
	            LOCATION.debugT("Service Provider SLO endpoint received relay state: {0}", new Object[] {relayState});
	            
	            // Tries each supported POST form in a fixed order and throws 400 if none matches.
	            handlePostRequest(request, response, saml2Config, spConfiguration, relayState);
	            
	            AuditUtil.logAcceptedAudit(request, request.getUserPrincipal());
            }
        } catch (SAML2EndpointException e) {
            // isRequestMethodGet=false lets shouldSignLogoutResponse sign error replies when the
            // IdP's option asks for it. POST is passed as the binding even for artifact input;
            // SOAP input catches its own endpoint errors inside logoutSoap before they reach here.
            onEndpointError(request, response, saml2Config, spConfiguration, SAML2Binding.HTTP_POST_BINDING, relayState, e, false);
        } catch (Exception e) {
            onConfigurationError(request, response, e);
        }
    }
    
    /**
     * Handles proxy messages from downstream Identity Provider environment. Sends logout response to the trusted Identity Provider
     * using the logout request data that is stored as client context attribute, after a logout request to the local Identity Provider.
     * 
     * @param proxyMessage - the proxy message
     * @param request - the HTTP servlet request
     * @param response - the HTTP servlet response
     * @param saml2Config - the configuration for the running context
     * @param spConfiguration - the configuration for the service provider
     * 
     * @throws SAML2EndpointException
     */
    private void handleProxyMessage(Object proxyMessage, HttpServletRequest request, HttpServletResponse response, SAML2Config saml2Config, SAML2LocalSP spConfiguration) throws SAML2EndpointException {
    	
    	if (LOCATION.beDebug()) {
	        LOCATION.debugT("HTTP request (front-channel) with proxy message as request attribute received. "
	        		+ "Proxy message: {0}", new Object[] { proxyMessage });
    	}

    	// Only a ProxyLogoutResponse can continue; any other object ends in the exception at the
    	// bottom of this method.
    	if (proxyMessage instanceof ProxyLogoutResponse) {
        	
        	ProxyLogoutResponse proxyLogoutResponse = (ProxyLogoutResponse)proxyMessage;
        	
        	// get a reference to the data for the initial logout request, stored as session attribute;
 	        // this data is needed to send logout response to the trusted Idp
        	Object attributeValue;
 	        try {
 	        	// Reads the InitialLogoutRequestData that forwardToIdPSLO stored before forwarding
 	        	// to the local identity provider. It holds the original request ID, issuer,
 	        	// binding name, relay state and session map needed to answer the trusted IdP.
 	        	attributeValue = SessionManager.getInstance().getAttribute("sap.com/initial_logout_request_data");
 	        }
 	        catch (Exception e) {
 	        	// Lookup failures are wrapped with a message only, without SAML status codes or
 	        	// request ID.
 	        	throw new SAML2EndpointException("Could not obtain the data for the initial request, "
 	        			+ "stored as session attribute.", e);
 	        }
 	        
 	        if (LOCATION.beDebug()) {
 	        	LOCATION.debugT("Initial logout request data, retreived from the client context: {0}", 
 	        			new Object[] {attributeValue});
 	        }
 	        
 	        if (attributeValue instanceof InitialLogoutRequestData) {

 	        	InitialLogoutRequestData initialLogoutRequestData = (InitialLogoutRequestData) attributeValue;
 	        	
 	        	String idpName = initialLogoutRequestData.getIssuer();
 	        	String requestId = initialLogoutRequestData.getRequestId();
 	        	// The issuer and request ID come from the stored data because the original
 	        	// LogoutRequest is not part of this request.
 	        	SAML2TrustedIdP idpConfig = EndpointsUtil.getTrustedIdPConfiguration(saml2Config, idpName, requestId);
 		        
 		        
 		        if (LOCATION.beInfo()) {
 		        	LOCATION.infoT("Trusted Identity Provider configuration: \n{0}", new Object[] {idpConfig.toString()});
 		        }
 		        
 		        // The stored binding name is turned back into the enum. An artifact-bound request
 		        // is answered over the redirect binding, so the SLO endpoint below is looked up
 		        // for redirect. Example: stored artifact binding → endpoint and reply both use
 		        // HTTP_REDIRECT_BINDING.
 		        SAML2Binding binding = SAML2Binding.getBinding(initialLogoutRequestData.getBinding());
 		        if (binding == SAML2Binding.HTTP_ARTIFACT_BINDING) {
 		        	binding = SAML2Binding.HTTP_REDIRECT_BINDING;
 		        }
 		        
 		        SAML2Endpoint endpoint = getSLOEndpoint(idpConfig, binding);
 		        
 		        Map<String, String> clusterWideClientIDs = initialLogoutRequestData.getClusterWideClientIDs();
 		        // Confirms that the current session's cluster-wide client ID is among the stored
 		        // values and returns its session index; a mismatch throws before any logout
 		        // happens.
 		        String correspondingSessionIndex = checkClusterWideClientIDs(clusterWideClientIDs, requestId, idpConfig);
 		        
 		        // The local session is ended before the response is built, so the Success status
 		        // below reports a logout already done; a failure here throws a Responder error
 		        // instead.
 		        logoutSessionFrontChannel(correspondingSessionIndex, request, response, requestId, spConfiguration, idpConfig, endpoint);
 		        
 		        // Redirect replies get no XML signature here; redirectSendLogoutResponse signs the
 		        // query string if the IdP's option asks. Every other binding gets an XML-signed
 		        // response without consulting that option.
 		        boolean shouldSignResponse = true;
 		        
 		        if (binding == SAML2Binding.HTTP_REDIRECT_BINDING) {
 		            shouldSignResponse = false;
 		        }
 		        
 		        // Status is Success unless the local IdP reported a failed proxied logout.
 		        // Example: isLogoutSuccessful false with error message m → top-level Responder and
 		        // status message m; no second-level code in either case.
 		        String statusCodeTopLevel = "urn:oasis:names:tc:SAML:2.0:status:Success";
 		        String statusMessage = null;
 		        if (!proxyLogoutResponse.isLogoutSuccessful()) {
 		        	statusCodeTopLevel = "urn:oasis:names:tc:SAML:2.0:status:Responder";
 		        	statusMessage = proxyLogoutResponse.getErrorMessage();
 		        }
 		        
 		        SAML2LogoutResponse logoutResponse = createLogoutResponse(initialLogoutRequestData.getRequestId(),
 		        		statusCodeTopLevel,
 		                null,
 		                statusMessage,
 		                spConfiguration, idpConfig, endpoint, shouldSignResponse);
 		        
 		        // Relay state comes from the stored data, since this request carries the local
 		        // IdP's reply and not the trusted IdP's parameters.
 		        String relayState = initialLogoutRequestData.getRelayState();
 		        // Uses the endpoint's ResponseLocation when set, falling back as described at
 		        // getResponseLocation.
 		        String location = getResponseLocation(endpoint, idpConfig);
 		        
 		        // Send response
 		        if (binding == SAML2Binding.HTTP_POST_BINDING) {
 		            postSendLogoutResponse(request, response, logoutResponse, relayState, location, binding, idpConfig.getName());
 		        } 
 		        else {
 		            redirectSendLogoutResponse(response, logoutResponse, spConfiguration, idpConfig, relayState, location);
 		        }
 	        } 
 	        else {
 	        	if (LOCATION.beWarning()) {
 	        		LOCATION.warningT("Current client context does not contain initial logout request data, stored as session attribute. This will prevent the SP to respond to the IdP with LogoutResponse. Object extracted from the client context: {0}", 
 	        				new Object[] {attributeValue});
 	        	}
 	        	
 	        	// Missing data, or an object of another type, leaves nothing to address a reply
 	        	// with, so the flow stops with an error carrying no SAML status codes.
 	        	throw new SAML2EndpointException("Could not obtain the data for the initial request, stored as session attribute"); 
 	        }
        }
        else {
        	throw new SAML2EndpointException("Received proxy message as request attribute is not an ProxyLogoutResponse. Proxy message: "
        			+ proxyMessage);
        }
    }
    
    /**
     * Logout backwards compatible session, identified by clusterwideclientID correspondent session indexes
     * 
     * @param clusterWideClientIDs
     * @param requestId
     * @param idpConfig
     * 
     * @throws SAML2EndpointException
     */
    private void logoutSessionBackChannel(Map<String, String> clusterWideClientIDs, String requestId, SAML2TrustedIdP idpConfig) throws SAML2EndpointException {
        
    	// Used on the SOAP path, where the sessions to end are named by the request rather than by
    	// the current HTTP session. Each alias is logged out even if an earlier one failed; the
    	// flag only records that something failed. Example: map {i1→a, i2→b} where logging out b
    	// throws → a is still logged out, then a Requester error lists [i1, i2].
    	boolean success = true;
    	// HashMap iteration order is unspecified, so the order of logouts and log lines can differ
    	// between runs.
    	for (String sessionIndex : clusterWideClientIDs.keySet()) {
    		String clientContextAlias = clusterWideClientIDs.get(sessionIndex);
    		
    		if (LOCATION.beDebug()) {
		    	LOCATION.debugT("Service Provider session identified by SessionIndex [{0}] is to be logged out.", new Object[] { sessionIndex });
		    }
    		
	    	try {
	    		SessionManager.getInstance().logoutSession(clientContextAlias);
	    		
	    		if (LOCATION.beDebug()) {
	    			LOCATION.debugT("Service Provider client context with alias [{0}] successfully logged out.", new Object[] { clientContextAlias });
	    		}
	    		
	    		if (LOCATION.beInfo()) { 
		    		LOCATION.infoT("Service Provider SLO endpoint has successfully logged out its session " +
		    				"to Identity Provider [{0}] identified by session index [{1}].",
		    				new Object[] { idpConfig.getName(), sessionIndex });
	    		}
	    		}
	        catch (Exception e) {
	        	success = false;
	            LOCATION.traceThrowableT(Severity.WARNING, "Could not logout Service Provider client context with alias: " + clientContextAlias, e);
	            
	            SimpleLogger.log(Severity.WARNING,
	                    CATEGORY,
	                    LOCATION,
	                    "ASJ.saml20_sp.010016",
	                    "Service Provider SLO endpoint could not logout session identified by session index [{0}] to trusted Identity Provider [{1}]. Reason: {2}",
	                    new Object[] {sessionIndex, idpConfig.getName(), e.getMessage()});
	        }
    	}
    	
    	// The error lists every session index in the map, not just the failed ones, and uses
    	// Requester status with the request ID and IdP name, the form sendErrorLogoutResponse
    	// turns into a LogoutResponse.
    	if (!success) {
    		throw new SAML2EndpointException("At least on of the specified [" + clusterWideClientIDs.keySet() +
	        		"] does not refer to existing Service Provider session.", 
	        		"urn:oasis:names:tc:SAML:2.0:status:Requester",
	        		null,
	        		requestId,
	        		idpConfig.getName());
    	}
    }
    
    /**
     * Ends the session bound to this HTTP request, not one looked up by index;
     * correspondingSessionIndex appears only in log output. The logon ticket is removed first, and
     * removeLogonTicket logs rather than throws, so a ticket problem does not block the session
     * logout.
     */
    private void logoutSessionFrontChannel(String correspondingSessionIndex, HttpServletRequest request, HttpServletResponse response, String requestId, SAML2LocalSP spConfiguration, SAML2TrustedIdP idpConfig, SAML2Endpoint endpoint) throws SAML2EndpointException {
    	
    	removeLogonTicket(request, response, endpoint);
    	
    	try {
    		if (LOCATION.beDebug()) {
		    	LOCATION.debugT("Service Provider session identified by SessionIndex [{0}] is to be logged out.", 
		    			new Object[] { correspondingSessionIndex });
		    }
    		
    		// Logs out whichever session SessionManager treats as current for this thread, which
    		// is why callers first check that its cluster-wide client ID matches the request.
    		SessionManager.getInstance().logoutCurrentSession();
    		
    		if (LOCATION.beInfo()) {
    			LOCATION.infoT("Service Provider SLO endpoint has successfully logged out its session to Identity Provider " +
	    				"[{0}] identified by session index [{1}]." ,
	    				new Object[] { idpConfig.getName(), correspondingSessionIndex });
    		}
    	}
    	catch (Exception e) {
    		LOCATION.traceThrowableT(Severity.WARNING,
		        "Could not logout current Service Provider client context", e);
		    SimpleLogger.log(Severity.WARNING,
		        CATEGORY,
		        LOCATION,
		        "ASJ.saml20_sp.010016",
		        "Service Provider SLO endpoint could not logout current session identified by session index [{0}] to trusted Identity Provider [{1}]. Reason: {2}",
		        new Object[] {correspondingSessionIndex, idpConfig.getName(), e.getMessage()});
		    
		    // Failure carries Responder status and the request ID, the form of exception that
		    // sendErrorLogoutResponse turns into an error LogoutResponse for the IdP.
		    throw new SAML2EndpointException("Could not logout the current Service Provider session.", 
		        "urn:oasis:names:tc:SAML:2.0:status:Responder",
		        null,
		        requestId,
		        idpConfig.getName());
    	}
    }
    
    /**
     * Finds which session index in the request belongs to the current session by comparing map
     * values with the cluster-wide client ID stored through SessionManager. Example: map {s1→X,
     * s2→Y} and current ID Y → returns s2; current ID Z → Requester error naming [s1, s2]. A
     * missing current ID or a failed lookup gives Responder status instead.
     */
    private String checkClusterWideClientIDs(Map<String, String> clusterWideClientIDs, String requestId, SAML2TrustedIdP idpConfig) throws SAML2EndpointException {
    	String currentClusterWideClientID;
        try {
        	// The cast sits inside the try, so an attribute of another type is handled like a
        	// failed lookup and ends in the Responder error below.
        	currentClusterWideClientID = (String) SessionManager
                .getInstance()
                .getAttribute("sap.com/saml2/cluster_wide_client_id");
        } catch (Exception e) {
            if (LOCATION.beError()) {
                LOCATION
                        .traceThrowableT(
                                Severity.ERROR,
                                "Could not obtain cluster wide client id attribute from the current client context",
                                e);
            }

            throw new SAML2EndpointException(
                    "Could not logout the current Service Provider session",
                    "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    null,
                    requestId,
                    idpConfig.getName());
        }
        
        // No stored ID means the current session was not created through this SP's SAML login
        // path, so no index from the request can be matched to it.
        if (currentClusterWideClientID == null) {
            SimpleLogger
                    .log(
                            Severity.WARNING,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.010016",
                            "Service Provider SLO endpoint could not logout current session identified by session indexes [{0}] to trusted Identity Provider [{1}]. Reason: There is no session index available for the current Service Provider session",
                            new Object[] {
                            		clusterWideClientIDs.keySet(),
                                    idpConfig.getName()});

            throw new SAML2EndpointException(
                    "Could not logout the current Service Provider session",
                    "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    null,
                    requestId,
                    idpConfig.getName());
        }
        
        String correspondingSessionIndex = null;
        for (String sessionIndex : clusterWideClientIDs.keySet()) {
        	String clusterWideClientID = clusterWideClientIDs.get(sessionIndex);
        	
        	// The current ID is the receiver of equals, so null values in the map simply do not
        	// match. The break takes the first match in HashMap order if several indexes map to
        	// the same ID.
        	if (currentClusterWideClientID.equals(clusterWideClientID)) {
        		correspondingSessionIndex = sessionIndex;
        		break;
        	}
        }
        
        // No matching value means the request names only other sessions; this is reported with
        // Requester status since the request, not the SP, is at odds with the current session.
        if (correspondingSessionIndex == null) {
        	SimpleLogger
                    .log(
                            Severity.WARNING,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.010016",
                            "Service Provider SLO endpoint could not logout current session identified by session indexes [{0}] to trusted Identity Provider [{1}]. Reason: None of the specified session indexes corresponds to the current Service Provider session",
                            new Object[] {
                            		clusterWideClientIDs.keySet(),
                                    idpConfig.getName()});

            throw new SAML2EndpointException(
                    "None of the specified session indexes [" + clusterWideClientIDs.keySet() + "] corresponds " +
                    "to the current Service Provider session",
                    "urn:oasis:names:tc:SAML:2.0:status:Requester",
                    null,
                    requestId,
                    idpConfig.getName());
        }
        
        return correspondingSessionIndex;
    }
    
    /**
     * Maps each SessionIndex in the request to the cluster-wide client ID that ServiceProviderUtil
     * composes from that index, the SP name and the IdP name. checkClusterWideClientIDs compares
     * against these values, and the SOAP path logs them out as client-context aliases. Repeated
     * indexes collapse into one map entry.
     */
    private Map<String, String> getClusterWideClientIDs(SAML2LogoutRequest logoutRequest, SAML2LocalSP localSP, SAML2TrustedIdP idpConfig) throws SAML2EndpointException {
    	
        Map<String, String> result = new HashMap<String, String>();
        
        List<String> sessionIndexes = logoutRequest.getSessionIndex();
        
        if (LOCATION.beDebug()) {
	        LOCATION.debugT("SessionIndex received in LogoutRequest: {0}", new Object[] {sessionIndexes});
        }
        
        // A null list and an empty list are treated alike and fall through to the
        // Requester/RequestUnsupported error below.
        if (sessionIndexes != null && !sessionIndexes.isEmpty()) {
        	for (String sessionIndex : sessionIndexes) {
        		// Example: index i with SP name S and IdP name I → key i, value composed from (i,
        		// S, I); the same index from another IdP yields a different value.
        		result.put(sessionIndex, ServiceProviderUtil.composeClusterWideClientID(sessionIndex, localSP.getName(), idpConfig.getName()));
        	}
        	
        	return result;
        } 
        
        SimpleLogger
                .log(
                        Severity.WARNING,
                        CATEGORY,
                        LOCATION,
                        "ASJ.saml20_sp.010007",
                        "Service Provider SLO endpoint received LogoutRequest from Identity Provider [{0}] that does not specify any sessions to be logged out.",
                        new Object[] {idpConfig.getName()});

            // Carries the request ID and IdP name so the IdP can be told, with second-level
            // RequestUnsupported, that requests without session indexes are not handled.
            throw new SAML2EndpointException(
                    "LogoutRequest does not specify session indexes.",
                    "urn:oasis:names:tc:SAML:2.0:status:Requester",
                    "urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported",
                    logoutRequest.getID(),
                    idpConfig.getName());
    }
    
    /**
     * Builds a LogoutResponse with a fresh UUID and the current time as issue instant, then fills
     * optional parts. The SP's name becomes the Issuer. When shouldSignResponse is set, the XML is
     * signed with the SP key EndpointsUtil picks for this IdP, using the IdP's digest algorithm,
     * and the SP certificate is embedded only if the SP configuration asks for it.
     */
    private SAML2LogoutResponse createLogoutResponse(String requestId, String topLevelCode, String secondLevelCode, 
    		String logoutStatusMsg, SAML2LocalSP spConfig, SAML2TrustedIdP idpConfig,
    		SAML2Endpoint endpoint, boolean shouldSignResponse) throws SAML2EndpointException {
        
        SAML2LogoutResponse logoutResponse = null;
        
        try {
            logoutResponse = SAML2ProtocolFactory.getInstance().createLogoutResponse(
                    SAML2Utils.generateUUID(),
                    topLevelCode,
                    Calendar.getInstance().getTime());
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not create LogoutResponse.", e);

            SimpleLogger
                    .log(
                            Severity.ERROR,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.010017",
                            "Service Provider SLO endpoint could not create LogoutResponse. Reason: {0}",
                            new Object[] {e.getMessage()});

            // Creation failure is raised with a message only, without SAML status codes or request
            // ID.
            throw new SAML2EndpointException(
                    "Service Provider SLO endpoint could not create LogoutResponse. Reason: " + e.getMessage());
        }

        // The second-level status is added only when the caller supplied one, such as
        // RequestDenied or RequestUnsupported from a rejected request.
        if (secondLevelCode != null) {
            logoutResponse.setSecondLevelStatusCode(secondLevelCode);
        }

        SAML2NameID nameID = SAML2DataFactory.getInstance().createSAML2NameID(
                spConfig.getName());
        logoutResponse.setIssuer(nameID);

        // IdP-initiated replies always have a request ID from the parsed request; error replies
        // built from an exception without a message ID omit InResponseTo.
        if (requestId != null) {
            logoutResponse.setInResponseTo(requestId);
        }

        // A SOAP reply travels back in the HTTP response to the caller, so no Destination is set
        // and no response location is needed. For the other bindings getResponseLocation throws
        // 500 if the endpoint has no usable location.
        if (!SAML2Binding.SOAP_BINDING.equals(endpoint.getBinding())) {
            String location = getResponseLocation(endpoint, idpConfig);
            logoutResponse.setDestination(location);
        }
        
        logoutResponse.setStatusMessage(logoutStatusMsg);

        
	    if (shouldSignResponse) {
            // The key lookup sits outside the try, so its own exceptions propagate unchanged
            // instead of becoming the signing error below.
            PrivateKey privateKey = EndpointsUtil.getPrivateKeyForSignature(spConfig, idpConfig, requestId);
	    
	        try {
	            Certificate cert =
	                    spConfig.isToIncludeCertInSignature() ? spConfig
	                            .getCertificateForSignature() : null;
	            // The digest algorithm must be set before sign is called for it to apply to this
	            // signature.
	            logoutResponse.setDigestAlgorithm(idpConfig.getDigestAlgorithm().toString());
	            logoutResponse.sign(privateKey, cert);
	            LOCATION.debugT("LogoutResponse successfully signed.");
	        } catch (Exception e) {
	            LOCATION.traceThrowableT(Severity.ERROR, "Could not sign the LogoutResponse.", e);
	            
	            SimpleLogger.log(
	                    Severity.ERROR,
	                    CATEGORY,
	                    LOCATION,
	                    "ASJ.saml20_sp.010018",
	                    "Service Provider SLO endpoint could not sign LogoutResponse. Reason: {0}",
	                    new Object[]{e.getMessage()});
	            
	            // Signing failures are reported with Responder status and the original request ID.
	            throw new SAML2EndpointException(
	                    "Service Provider could not sign the LogoutResponse.",
	                    "urn:oasis:names:tc:SAML:2.0:status:Responder",
	                    null,
	                    requestId,
	                    idpConfig.getName());
            }
        }
	    
	    
        return logoutResponse;
    }
    
    /**
     * Turns a SAML2EndpointException into a LogoutResponse for the IdP named in it, using its
     * status codes, message and message ID as InResponseTo. The redirect binding goes through
     * redirectSendLogoutResponse; other bindings go through postSendLogoutResponse, which posts
     * for POST or artifact and writes a SOAP body for SOAP. If the IdP or endpoint cannot be
     * found, or building or sending fails, the user agent gets a 500 naming the IdP.
     */
    private void sendErrorLogoutResponse(HttpServletRequest request, HttpServletResponse response, 
            SAML2LocalSP spConfig, SAML2Config saml2Config, 
            SAML2EndpointException e, String relayState, SAML2Binding binding, boolean isRequestMethodGet) {
        
        String idpName = e.getTrustedProviderName();
        
        try {
            SAML2TrustedIdP idpConfig = EndpointsUtil.getTrustedIdPConfiguration(saml2Config, idpName, e.getMessageId());
            SAML2Endpoint endpoint = getSLOEndpoint(idpConfig, binding);
            
            // Signing follows the same rule as successful replies, so error replies to GET
            // requests get no XML signature.
            boolean shouldSignResponse = shouldSignLogoutResponse(idpConfig, binding, isRequestMethodGet);
            
            SAML2LogoutResponse logoutResponse = createLogoutResponse(e.getMessageId(), 
                    e.getStatusCodeTopLevel(), 
                    e.getStatusCodeSecondLevel(), e.getMessage(), spConfig, idpConfig, endpoint, shouldSignResponse);
            
            // Both branches send to endpoint.getLocation() as configured for this binding.
            if (binding.equals(SAML2Binding.HTTP_REDIRECT_BINDING)) {
                redirectSendLogoutResponse(response, logoutResponse, spConfig, idpConfig, relayState, endpoint.getLocation());
            }else {
                postSendLogoutResponse(request, response, logoutResponse, relayState, endpoint.getLocation(), binding, idpName);
            }
        } catch (SAML2EndpointException exc) {
            LOCATION.traceThrowableT(Severity.ERROR,
                    "Could not send LogoutResponse to Identity Provider.",
                    exc);
            
            CommonSAML2Utils.endpointSendError(
                    response,
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Service Provider SLO endpoint could not send LogoutResponse to Identity Provider ["
                            + idpName + "]. " + "Reason: " + exc.getMessage());
            
        }
    }

    /**
     * Completes a logout this SP started: the IdP's LogoutResponse is parsed, its issuer resolved
     * to a trusted IdP, optionally signature-checked, and the browser is redirected to the logout
     * page with the original application URL. checkSignature is true for POST and artifact input;
     * redirect input has its query-string signature checked earlier by
     * validateResponsePayloadSignature. Errors in this method carry an HTTP status and no SAML
     * status codes or request ID.
     */
    private void onLogoutResponseReceived(HttpServletRequest request,
            HttpServletResponse response,
            SAML2Config saml2Config,
            SAML2LogoutResponse logoutResponse,
            String relayState,
            boolean checkSignature) throws SAML2EndpointException {
    	
        // audit trail
    	if (LOCATION.beInfo()) {
    		// The audit record is built only when info tracing is on for this location.
    		AuditData auditData = new AuditData();
    		auditData.setSaml2ResponseBase(logoutResponse);
    		CommonSAML2Utils.getAuthenticationCategory().logT(Severity.INFO, LOCATION, "{0}", new Object[] {CommonSAML2Utils.getReceivedLogoutResponseAuditString(auditData)});
    	}
    	
        try {
            logoutResponse.parse();
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not parse LogoutResponse.", e);
            
            SimpleLogger.log(
                    Severity.ERROR,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010020",
                    "Service Provider SLO endpoint could not parse LogoutResponse received. Reason: {0}",
                    new Object[]{e.getMessage()});
            
            throw new SAML2EndpointException(
                    HttpServletResponse.SC_BAD_REQUEST,
                    "Service Provider SLO endpoint received malformed LogoutResponse that could not be parsed. Reason: " + e.getMessage());
        }
        
        // getLogoutResponseIssuer parses again and fails with 400 when the Issuer or its name is
        // missing.
        String idpName = getLogoutResponseIssuer(logoutResponse);
        
        // An issuer that is not a configured trusted IdP ends here, before any signature work.
        SAML2TrustedIdP idpConfig = EndpointsUtil.getTrustedIdPConfiguration(saml2Config, idpName, logoutResponse.getID());
        
        if (checkSignature) {
            // A present signature is checked whether or not the IdP's option requires one: an
            // invalid signature gives 400, an unreadable IdP certificate gives 500.
            if (logoutResponse.isSigned()) {
                try {
                    SAML2CommonServicesManager.getInstance().getSignatureValidator().validateSignature(
                            logoutResponse, saml2Config.getLocalProvidersConfiguration().getLocalSP(), idpConfig);
                    LOCATION.debugT("LogoutResponse signature successfully validated.");
                } catch (SAML2ConfigurationException e) {
                    LOCATION.traceThrowableT(Severity.ERROR, "Service Provider cannot read trusted Identity Provider ["
                            + idpConfig.getName() + "] certificate for signature from configuration.", e);
                    throw new SAML2EndpointException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            "Service Provider configuration error occurred.");
                } catch (SAML2Exception e) {
                    LOCATION.traceThrowableT(Severity.WARNING, "LogoutResponse signature is invalid.", e);
                    throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST,
                            "LogoutResponse signature is invalid.");
                }
            }
            // Unsigned responses are refused for ALWAYS and FRONT_CHANNEL_ONLY unless the
            // enclosing ArtifactResponse signature was verified. Example: POST response,
            // FRONT_CHANNEL_ONLY, unsigned, no parent → 400; artifact-resolved, unsigned, parent
            // verified → accepted with a debug line. Other options accept unsigned responses.
            SignatureOption shouldBeSigned = idpConfig.isToRequireSignedSingleLogoutMessages();
            if ((shouldBeSigned == SignatureOption.ALWAYS || shouldBeSigned == SignatureOption.FRONT_CHANNEL_ONLY) 
            		&& !logoutResponse.isSigned()) {
	            
            	if (logoutResponse.isParentSAML2TokenSignatureVerified()) {
            		LOCATION.debugT("Service Provider SLO endpoint received LogoutResponse from Identity Provider [{0}] that is " +
                            "not signed but the ArtifactResponse has valid signature and the LogoutResponse inherits its signature.",
                            new Object[] {idpConfig.getName()});
            	}
            	else {
            		SimpleLogger.log(
	                    Severity.WARNING,
	                    CATEGORY,
	                    LOCATION,
	                    "ASJ.saml20_sp.010010",
	                    "Service Provider SLO endpoint received LogoutResponse from Identity Provider [{0}] that is not signed.",
	                    new Object[]{idpConfig.getName()});
            		
            		throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST,
            				"Service Provider SLO endpoint received LogoutResponse that is not signed.");
            	}

            }
        }
        
        // The original application URL is recovered from the relay state; the cookie tied to that
        // relay state is removed right after.
        String originalUrl = EndpointsUtil.getOriginalApplicationUrl(request, response, relayState, ENDPOINT_SHORT_NAME);
        
        OriginalUrlCookie ouc = new OriginalUrlCookie(request, response);
        ouc.removeCookie(relayState);
        
        SAML2LocalSP spConfig = saml2Config.getLocalProvidersConfiguration().getLocalSP();
        if (spConfig.getIdPSelectionMode() == SAML2IdPSelectionMode.AUTOMATIC) {
            originalUrl = CommonSAML2Utils.addQueryStringParameter(
                    "j_saml2idp",
                    idpName, originalUrl);
        }
        
        originalUrl = CommonSAML2Utils.removeQueryStringParameter(originalUrl, "saml2idpselected");
        try {
            // A redirect failure leaves the logout done but the browser not redirected, and is
            // raised with a message only.
            CommonSAML2Utils.redirectToLogoutPage(response, originalUrl);
        } catch (IOException e) {
            LOCATION.traceThrowableT(Severity.ERROR,
                    "Service Provider SLO endpoint could not redirect to logout page.", e);
            
            SimpleLogger.log(
                    Severity.ERROR,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010021",
                    "Service Provider SLO endpoint could not redirect to logout page. Reason: {0}",
                    new Object[]{e.getMessage()});
            
            throw new SAML2EndpointException(
                    "Service Provider SLO endpoint could not redirect to logout page. Reason: " + e.getMessage());
        }
    }
    
    /**
     * Callers pass the binding they detected from the message form, so a POST form with SAMLart is
     * checked as HTTP_ARTIFACT_BINDING and a SOAP body as SOAP_BINDING. An unlisted binding is
     * answered with 403.
     */
    private void checkSupportedBinding(SAML2LocalSP localSP, SAML2Binding binding) throws SAML2EndpointException {
    	Set<SAML2Binding> supportedBindings = localSP.getSingleLogoutSupportedBindings();
    	if (!supportedBindings.contains(binding)) {
    		SimpleLogger
            .log(
                    Severity.WARNING,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010002",
                    "Service Provider SLO endpoint received SAML2 message over unsupported binding [{0}].",
                    new Object[] {binding.getName()});
    		
    		throw new SAML2EndpointException(HttpServletResponse.SC_FORBIDDEN, "Service Provider SLO endpoint received SAML2 message over unsupported binding: " + binding.getName());
    	}
    }
    
    /**
     * Parses the request and returns the issuer's name. logoutRedirect relies on this call to
     * parse before it reads the issue instant, signature and session indexes. A parse failure or
     * missing issuer, or an issuer with no name, is a 400 without SAML status.
     */
    private String getLogoutRequestIssuer(SAML2LogoutRequest logoutRequest) throws SAML2EndpointException {
        try {
            logoutRequest.parse();
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.WARNING,
                    "Service Provider SLO Endpoint could not parse LogoutRequest.", e);
            
            SimpleLogger.log(
                    Severity.WARNING,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010022",
                    "Service Provider SLO endpoint could not parse LogoutRequest received. Reason: {0}",
                    new Object[]{e.getMessage()});
            
            throw new SAML2EndpointException(
                    HttpServletResponse.SC_BAD_REQUEST,
                    "Service Provider SLO endpoint has received malformed LogoutRequest that could not be parsed. Reason: " + e.getMessage());
        }
        
        SAML2NameID issuer = logoutRequest.getIssuer(); 
        if (issuer == null || issuer.getName() == null) {
            SimpleLogger
            .log(
                    Severity.WARNING,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010005",
                    "Service Provider SLO endpoint received LogoutRequest that does not specify an issuer.");
            
            throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST, "Service Provider SLO endpoint received LogoutRequest that does not specify an issuer.");
        }
        return issuer.getName();
    }
    
    /**
     * The LogoutResponse counterpart of getLogoutRequestIssuer: parse, then return the Issuer
     * name, with 400 on a parse failure or a missing issuer or name.
     */
    private String getLogoutResponseIssuer(SAML2LogoutResponse logoutResponse) throws SAML2EndpointException {
        try {
            logoutResponse.parse();
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not parse LogoutResponse.", e);
            
            SimpleLogger.log(
                    Severity.ERROR,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010020",
                    "Service Provider SLO endpoint could not parse LogoutResponse received. Reason: {0}",
                    new Object[]{e.getMessage()});
            
            throw new SAML2EndpointException(
                    HttpServletResponse.SC_BAD_REQUEST,
                    "Service Provider SLO endpoint has received malformed LogoutResponse that could not be parsed. Reason: " + e.getMessage());
        }
        
        SAML2NameID issuer = logoutResponse.getIssuer(); 
        if (issuer == null || issuer.getName() == null) {
            SimpleLogger
            .log(
                    Severity.WARNING,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010009",
                    "Service Provider SLO endpoint received LogoutResponse that does not specify an issuer. ");
            
            throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST, "Service Provider SLO endpoint received LogoutResponse that does not specify an issuer. ");
        }
        return issuer.getName();
    }

    /**
     * Signature rules for a LogoutRequest received over GET. For the redirect binding the
     * signature lives in the query string, so the RedirectPayload is checked; unsigned payloads
     * are refused when the IdP option is ALWAYS or FRONT_CHANNEL_ONLY. For the artifact binding
     * the XML signature on the LogoutRequest is checked. Other bindings are not checked here.
     */
    private void validateMessageSignature(SAML2Binding binding, RedirectPayloadDeflate redirectPayload,
            SAML2LogoutRequest logoutRequest, SAML2LocalSP spConfiguration, SAML2TrustedIdP trustedIdP)
            throws SAML2EndpointException {
        
        if (binding.equals(SAML2Binding.HTTP_REDIRECT_BINDING)) {
            if (redirectPayload.isSigned()) {
                try {
                    SAML2CommonServicesManager.getInstance()
                            .getSignatureValidator().validateSignature(redirectPayload, spConfiguration, trustedIdP);
                    LOCATION.debugT("RedirectPayload signature successfully validated.");
                } catch (SAML2ConfigurationException e) {
                    LOCATION
                            .traceThrowableT(
                                    Severity.ERROR,
                                    "Service Provider cannot read trusted Identity Provider ["
                                            + trustedIdP.getName()
                                            + "] certificate for signature from configuration.",
                                    e);

                    SimpleLogger.log(
                            Severity.ERROR,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.010023",
                            "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature from configuration.",
                            new Object[] {trustedIdP.getName()});

                    // Configuration faults use Responder and bad signatures
                    // Requester/RequestDenied; both carry the request ID and IdP name so an error
                    // LogoutResponse can be built from them.
                    throw new SAML2EndpointException(
                            "Service Provider configuration error occurred.",
                            "urn:oasis:names:tc:SAML:2.0:status:Responder",
                            null,
                            logoutRequest.getID(),
                            trustedIdP.getName());
                } catch (SAML2Exception e) {
                    LOCATION.traceThrowableT(Severity.WARNING, "RedirectPayload signature is invalid.", e);

                    SimpleLogger
                            .log(
                                    Severity.WARNING,
                                    CATEGORY,
                                    LOCATION,
                                    "ASJ.saml20_sp.010024",
                                    "Service Provider SLO endpoint received RedirectPayload from Identity Provider [{0}] whose signature is invalid.",
                                    new Object[] {trustedIdP.getName()});

                    throw new SAML2EndpointException("RedirectPayload signature is invalid.",
                            "urn:oasis:names:tc:SAML:2.0:status:Requester",
                            "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", logoutRequest.getID(), trustedIdP
                                    .getName());
                }
            } else if (trustedIdP.isToRequireSignedSingleLogoutMessages() == SignatureOption.ALWAYS ||
            		trustedIdP.isToRequireSignedSingleLogoutMessages() == SignatureOption.FRONT_CHANNEL_ONLY) {
                // signature required
                SimpleLogger
                        .log(
                                Severity.WARNING,
                                CATEGORY,
                                LOCATION,
                                "ASJ.saml20_sp.010003",
                                "Service Provider SLO endpoint received RedirectPayload from Identity Provider [{0}] that is not signed.",
                                new Object[] {trustedIdP.getName()});

                throw new SAML2EndpointException(
                        "RedirectPayload is not signed.", "urn:oasis:names:tc:SAML:2.0:status:Requester",
                        "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", logoutRequest.getID(), trustedIdP.getName());
            }
        } else if (binding.equals(SAML2Binding.HTTP_ARTIFACT_BINDING)) {
            // An artifact-resolved request has no query-string signature of its own, so the XML
            // signature inside the LogoutRequest is what gets validated.
            if (logoutRequest.isSigned()) {
                try {
                    SAML2CommonServicesManager.getInstance()
                            .getSignatureValidator().validateSignature(logoutRequest, spConfiguration, trustedIdP);
                    LOCATION.debugT("LogoutRequest signature successfully validated.");
                } catch (SAML2ConfigurationException e) {
                    LOCATION
                            .traceThrowableT(
                                    Severity.ERROR,
                                    "Service Provider cannot read trusted Identity Provider ["
                                            + trustedIdP.getName()
                                            + "] certificate for signature from configuration.",
                                    e);

                    SimpleLogger.log(
                            Severity.ERROR,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.010023",
                            "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature from configuration.",
                            new Object[] {trustedIdP.getName()});

                    throw new SAML2EndpointException(
                            "Service Provider configuration error occurred.",
                            "urn:oasis:names:tc:SAML:2.0:status:Responder",
                            null,
                            logoutRequest.getID(),
                            trustedIdP.getName());
                } catch (SAML2Exception e) {
                    LOCATION.traceThrowableT(Severity.WARNING, "LogoutRequest signature is invalid.", e);

                    SimpleLogger
                            .log(
                                    Severity.WARNING,
                                    CATEGORY,
                                    LOCATION,
                                    "ASJ.saml20_sp.010025",
                                    "Service Provider SLO endpoint received LogoutRequest from Identity Provider [{0}] whose signature is invalid.",
                                    new Object[] {trustedIdP.getName()});

                    throw new SAML2EndpointException("LogoutRequest signature is invalid.",
                            "urn:oasis:names:tc:SAML:2.0:status:Requester",
                            "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", logoutRequest.getID(), trustedIdP
                                    .getName());
                }
            } else if (trustedIdP.isToRequireSignedSingleLogoutMessages() == SignatureOption.ALWAYS) {
                // On the artifact path FRONT_CHANNEL_ONLY does not demand a signature, and ALWAYS
                // accepts an unsigned LogoutRequest whose parent ArtifactResponse signature was
                // verified. Example: ALWAYS, unsigned request, verified parent → only a debug
                // line; unverified parent → Requester/RequestDenied.
                if (!logoutRequest.isParentSAML2TokenSignatureVerified()) {
                	// signature required
	                SimpleLogger
	                        .log(
	                                Severity.WARNING,
	                                CATEGORY,
	                                LOCATION,
	                                "ASJ.saml20_sp.010006",
	                                "Service Provider SLO endpoint received LogoutRequest from Identity Provider [{0}] that is not signed.",
	                                new Object[] {trustedIdP.getName()});
	
	                throw new SAML2EndpointException(
	                        "LogoutRequest is not signed.", "urn:oasis:names:tc:SAML:2.0:status:Requester",
	                        "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", logoutRequest.getID(), trustedIdP.getName());
                }
                else {
                	LOCATION.debugT("Service Provider SLO endpoint received LogoutRequest from Identity Provider [{0}] that is " +
                		"not signed but the ArtifactResponse has valid signature and the LogoutRequest inherits its signature.",
                		new Object[] {trustedIdP.getName()});
                }
            }
        }
    }
    /**
     * Turns a redirect payload into a protocol token: an artifact is resolved through the artifact
     * service into a LogoutRequest or LogoutResponse, while a LogoutRequest or LogoutResponse is
     * returned as it came. Any other payload is a 400, though in doGet getRequestBindingRedirect
     * has already rejected such types.
     */
    private SAML2ProtocolToken handleRedirectPayload(Object payload, SAML2Binding binding,
            SAML2Config saml2Config) throws SAML2EndpointException {
        if (payload instanceof SAML2Artifact) {
            SAML2Artifact saml2Artifact = (SAML2Artifact) payload;

            if (LOCATION.beInfo()) {
                LOCATION.infoT("Received Artifact: {0} through binding: {1}", new Object[] {
                        saml2Artifact.getValue(), binding.getName()});
            }

            SAML2ProtocolToken token = resolveIdPIssuedArtifact(saml2Config, saml2Artifact);
            return token;
        } else if (payload instanceof SAML2LogoutRequest) {
            SAML2LogoutRequest logoutRequest = (SAML2LogoutRequest) payload;

            return logoutRequest;
        } else if (payload instanceof SAML2LogoutResponse) {
            SAML2LogoutResponse logoutResponse = (SAML2LogoutResponse) payload;

            return logoutResponse;
        }

        SimpleLogger.log(
                Severity.WARNING,
                CATEGORY,
                LOCATION,
                "ASJ.saml20_sp.010001",
                "Service Provider SLO endpoint received unsupported protocol message through binding: {0}\n Message: \n{1}",
                new Object[] {binding.getName(), payload});

        throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST,
                "Service Provider SLO endpoint has received unsupported protocol message.");
    }

    /**
     * Chooses the binding for a GET payload: an artifact means HTTP_ARTIFACT_BINDING, a
     * LogoutRequest or LogoutResponse means HTTP_REDIRECT_BINDING, and anything else is a 400
     * logged against the redirect binding.
     */
    private SAML2Binding getRequestBindingRedirect(Object payload) throws SAML2EndpointException {
        
        SAML2Binding binding;
        if (payload instanceof SAML2Artifact) {
            binding = SAML2Binding.HTTP_ARTIFACT_BINDING;
        } else if(payload instanceof SAML2LogoutRequest || payload instanceof SAML2LogoutResponse) {
            binding = SAML2Binding.HTTP_REDIRECT_BINDING;
        } else {
            SimpleLogger.log(
                    Severity.WARNING,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010001",
                    "Service Provider SLO endpoint received unsupported protocol message through binding: {0}\n Message: \n{1}",
                    new Object[] {SAML2Binding.HTTP_REDIRECT_BINDING.getName(), payload});
            
            throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST,
                    "Service Provider SLO endpoint has received unsupported protocol message.");
        }
        
        return binding;
    }

    /**
     * IdP-initiated logout for a GET request. The issuer must be known before the IdP
     * configuration can be read, and the signature, encryption and session-index checks all run
     * before any session is touched, so a rejected request leaves the session intact. The SLO
     * endpoint and matching session index are resolved before logout too, so missing endpoint
     * configuration or a foreign session fails first.
     */
    private void logoutRedirect(HttpServletRequest request, HttpServletResponse response,
            RedirectPayloadDeflate redirectPayload, SAML2LogoutRequest logoutRequest,
            SAML2Binding binding, SAML2Config saml2Config, SAML2LocalSP spConfiguration, String relayState) throws SAML2EndpointException {
        
        String idpName = getLogoutRequestIssuer(logoutRequest);
        
        // The issue-instant check runs before the IdP lookup and fails with
        // Requester/RequestDenied carrying the issuer name.
        checkIssueInstant(logoutRequest, spConfiguration, idpName);
        
        SAML2TrustedIdP idpConfig = EndpointsUtil.getTrustedIdPConfiguration(saml2Config, idpName, logoutRequest.getID());
        
        if (LOCATION.beInfo()) {
            LOCATION.infoT("Trusted Identity Provider configuration: \n{0}", new Object[] {idpConfig.toString()});
        }

        // The signature is checked before decryption, so an unsigned or forged request never
        // reaches the SP's encryption key.
        validateMessageSignature(binding, redirectPayload, logoutRequest, spConfiguration,
                idpConfig);
        
        // Encryption checks only record the NameID for auditing; the session itself is chosen
        // through the session indexes mapped next.
        checkEncryptionRequirements(request, spConfiguration, idpConfig, logoutRequest);

        Map<String, String> clusterWideClientIDs = getClusterWideClientIDs(logoutRequest, spConfiguration, idpConfig);
        
        // Logout backwards compatible session, identified by clusterwideclientID correspondent session index
        SAML2Endpoint endpoint = getSLOEndpoint(idpConfig, binding);
        // A request whose indexes do not include the current session fails here with Requester
        // status, before the local IdP is asked anything.
        String correspondingSessionIndex = checkClusterWideClientIDs(clusterWideClientIDs, logoutRequest.getID(), idpConfig);

        
        // if there are proxied sessions to the trusted external identity providers, forward the logout to the local IdP
    	IdPAccess idpAccess = IdPAccessor.getInstance().getIdentityProviderAccess();
        // A null IdPAccess means no local identity provider is reachable, which counts as having
        // no proxied sessions; otherwise the check is made for the current session's client ID.
        String clientId = SessionManager.getInstance().getSessionClientId();
        boolean hasProxiedSessions = idpAccess != null && idpAccess.hasProxiedSessions(clientId, saml2Config);
        if (hasProxiedSessions) {
            try {
                // Control passes to the local IdP's SLO servlet. The reply to the trusted IdP is
                // sent later by handleProxyMessage using the data saved in forwardToIdPSLO, so
                // nothing more is written here.
                forwardToIdPSLO(saml2Config, request, response, logoutRequest, clusterWideClientIDs, clientId, binding, relayState);
            }
            catch (Exception e) {
                if (LOCATION.beWarning()) {
                    LOCATION.traceThrowableT(Severity.WARNING, "Could not forward to the local IdP to logout the existing "
                            + "proxied SAML2 sessions to external service providers", e);
                }
                
                // logout using the old-fashioned way
                logoutSessionFrontChannel(correspondingSessionIndex, request, response, logoutRequest.getID(), spConfiguration, idpConfig, endpoint);
                
                // The local session has already been ended by the line above, so this error
                // concerns only the proxied sessions.
                throw new SAML2EndpointException("Could not logout proxied SAML2 sessions to external service providers",
                        "urn:oasis:names:tc:SAML:2.0:status:Responder",
                        null,
                        logoutRequest.getID(),
                        idpConfig.getName());
            }
        }
        else {
            logoutSessionFrontChannel(correspondingSessionIndex, request, response, logoutRequest.getID(), spConfiguration, idpConfig, endpoint);
            
            // isRequestMethodGet is true, so the XML stays unsigned and any signature is added at
            // binding level by redirectSendLogoutResponse.
            boolean shouldSignResponse = shouldSignLogoutResponse(idpConfig, binding, true);
            
            SAML2LogoutResponse logoutResponse = createLogoutResponse(logoutRequest.getID(),
                    "urn:oasis:names:tc:SAML:2.0:status:Success",
                    null,
                    null,
                    spConfiguration, idpConfig, endpoint, shouldSignResponse);
            
            String location = getResponseLocation(endpoint, idpConfig);
            // The reply uses redirectSendLogoutResponse for both GET bindings, while the endpoint
            // was looked up for the binding the request came on, so an artifact-bound request
            // needs an artifact SLO endpoint configured for the IdP.
            redirectSendLogoutResponse(response, logoutResponse, spConfiguration, idpConfig, relayState, location);	
        }
    }
    
    /**
     * Example: plain HTTP disabled and request.isSecure() false → 401; plain HTTP enabled → passes
     * for either scheme.
     */
    private void checkHTTPSRequirements(HttpServletRequest request, HttpServletResponse response, SAML2LocalSP spConfig) throws SAML2EndpointException {
        if (!spConfig.isPlainHTTPConnectionsEnabled() && !request.isSecure()) {
     
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION,
                    "ASJ.saml20_sp.010004",
                    "Service Provider SLO endpoint received unsecured request over HTTP that is not allowed.");

            throw new SAML2EndpointException(
                    HttpServletResponse.SC_UNAUTHORIZED,
                    "Service Provider SLO endpoint received unsecured request over HTTP that is not allowed.");
        }
    }
    
    /**
     * Sends a finished LogoutResponse back as a POST form or a SOAP body. generate() serializes
     * the message first. An artifact binding is answered with POST. A redirect binding, or any
     * other, passes through without writing anything. On failure the SOAP path writes a fault and
     * returns normally, while the other bindings throw an endpoint exception carrying a message
     * only.
     */
    private void postSendLogoutResponse(HttpServletRequest request, HttpServletResponse response, 
    		SAML2LogoutResponse logoutResponse, String relayState, String sloLocation, SAML2Binding binding, String idpName) throws SAML2EndpointException {
    	
        try {	
            logoutResponse.generate();

            if (binding.equals(SAML2Binding.HTTP_ARTIFACT_BINDING)) {
                binding = SAML2Binding.HTTP_POST_BINDING;
            }
            
            // The XML representation and status codes are logged only at info level, along with an
            // audit entry for the issued response.
            if (LOCATION.beInfo()) {
            	
            	// audit trail
            	AuditData auditData = new AuditData();
        		auditData.setSaml2ResponseBase(logoutResponse);
        		CommonSAML2Utils.getAuthenticationCategory().logT(Severity.INFO, LOCATION, "{0}", new Object[] {CommonSAML2Utils.getIssuedLogoutResponseAuditString(auditData)});
        		
                String signed = logoutResponse.isSigned() ? "signed" : "unsigned";
                LOCATION.infoT("Sending {0} LogoutResponse (top level status code: {1}, second level status code: {2}) to Identity Provider "
                        + "(name: {3}, location: {4}) with binding: {5}\nSAML2 message:\n {6}",
                        new Object[] {signed, logoutResponse.getTopLevelStatusCode(),
                                logoutResponse.getSecondLevelStatusCode(), idpName,
                                sloLocation, binding, logoutResponse.getXMLRepresentation()});
            }
        
            if (binding.equals(SAML2Binding.HTTP_POST_BINDING)) {
                HTTPPostBinding.sendSAML2Response(request, response, logoutResponse, relayState);
            } else if (binding.equals(SAML2Binding.SOAP_BINDING)) {
                SOAPHTTPBinding.writeSuccessfulSOAPResponse(response, logoutResponse.generate()); 
            }
            
        } catch (Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR,
                    "Could not send LogoutResponse to Identity Provider.", e);
            
            SimpleLogger.log(
                    Severity.ERROR,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010013",
                    "Service Provider SLO endpoint could not send LogoutResponse to Identity Provider [{0}]. Reason: {1}",
                    new Object[] {idpName, e.getMessage()});
            
            // A SOAP caller expects an envelope in the HTTP response, so failures are written back
            // as a SOAP fault instead of being propagated.
            if (!SAML2Binding.SOAP_BINDING.equals(binding)) {
            	throw new SAML2EndpointException(
	                    "Service Provider SLO endpoint could not send LogoutResponse to Identity Provider ["
	                            + idpName + "]. " + "Reason: " + e.getMessage());
            }
            else {
        		soapSendFaultResponse(response, "Service Provider SLO endpoint could not send LogoutResponse to Identity Provider [" +
    					idpName + "]. " + "Reason: " + e.getMessage());
            }
        }
    
    }
    
    /**
     * Processes a LogoutRequest received by POST form, by artifact inside a POST, or by SOAP.
     * After parsing and the issuer, issue-instant and IdP lookups, the SLO endpoint and reply
     * location are resolved before any logout, so missing configuration fails first. Signature and
     * encryption checks follow, then the session indexes are mapped to cluster-wide client IDs.
     * SOAP requests log out the named sessions on the back channel; the others end the current
     * browser session, possibly through the local identity provider.
     */
    private void postProcessLogoutRequest(HttpServletRequest request, HttpServletResponse response, 
                SAML2LogoutRequest logoutRequest, SAML2Binding binding, String relayState, 
                SAML2Config saml2Config, SAML2LocalSP spConfig) throws SAML2EndpointException {
        
        try {
            logoutRequest.parse();
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.WARNING,
                    "Service Provider SLO Endpoint could not parse LogoutRequest.", e);
            
            SimpleLogger.log(
                    Severity.WARNING,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010022",
                    "Service Provider SLO endpoint could not parse LogoutRequest received. Reason: {0}",
                    new Object[]{e.getMessage()});
            
            throw new SAML2EndpointException(
                    HttpServletResponse.SC_BAD_REQUEST,
                    "Service Provider SLO endpoint could not parse LogoutRequest received. Reason: " + e.getMessage());
        }

        // The info line calls getLogoutRequestIssuer, which parses again and can throw the same
        // 400 as the main path below.
        if (LOCATION.beInfo()) {
            String signed = logoutRequest.isSigned() ? "signed" : "unsigned";
            LOCATION
                    .infoT(
                            "Received {0} LogoutRequest from Identity Provider: {1} through binding: {2}\nSAML2 message:\n {3}",
                            new Object[] {signed, getLogoutRequestIssuer(logoutRequest),
                                    binding.getName(), logoutRequest.getXMLRepresentation()});
        }
     
        
        String idpName = getLogoutRequestIssuer(logoutRequest);
        
        checkIssueInstant(logoutRequest, spConfig, idpName);
        
        SAML2TrustedIdP idpConfig = EndpointsUtil.getTrustedIdPConfiguration(saml2Config, idpName, logoutRequest.getID());
        
        if (LOCATION.beInfo()) {
            LOCATION.infoT("Trusted Identity Provider configuration: \n{0}", new Object[] {idpConfig.toString()});
        }
        
        SAML2Endpoint endpoint = getSLOEndpoint(idpConfig, binding);
        // Resolving the location here makes a missing location a 500 before any session is logged
        // out.
        String location = getResponseLocation(endpoint, idpConfig);
        
        // Unsigned requests are refused for ALWAYS, and for FRONT_CHANNEL_ONLY only when they came
        // by POST; a verified parent ArtifactResponse exempts them. Example: SOAP with
        // FRONT_CHANNEL_ONLY, unsigned → accepted; POST with FRONT_CHANNEL_ONLY, unsigned, no
        // parent → Requester/RequestDenied.
        if (logoutRequest.isSigned()) {
            try {
                SAML2CommonServicesManager.getInstance().getSignatureValidator().validateSignature(logoutRequest, spConfig, idpConfig);
                LOCATION.debugT("LogoutRequest signature successfully validated.");
            } catch (SAML2ConfigurationException e) {
                LOCATION.traceThrowableT(Severity.ERROR, "Service Provider cannot read trusted " +
                        "Identity Provider [" + idpConfig.getName() + "] certificate for signature from configuration.", e);
                
                SimpleLogger.log(
                        Severity.ERROR,
                        CATEGORY,
                        LOCATION,
                        "ASJ.saml20_sp.010023",
                        "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature from configuration.",
                        new Object[] {idpConfig.getName()});
                
                throw new SAML2EndpointException(
                        "Service Provider configuration error occurred.",
                        "urn:oasis:names:tc:SAML:2.0:status:Responder",
                        null,
                        logoutRequest.getID(),
                        idpConfig.getName());
            } catch (SAML2Exception e) {
                LOCATION.traceThrowableT(Severity.WARNING, "LogoutRequest signature is invalid.", e);
                
                SimpleLogger
                        .log(
                                Severity.WARNING,
                                CATEGORY,
                                LOCATION,
                                "ASJ.saml20_sp.010025",
                                "Service Provider SLO endpoint received LogoutRequest from Identity Provider [{0}] whose signature is invalid.",
                                new Object[] {idpConfig.getName()});
                
                throw new SAML2EndpointException("LogoutRequest signature is invalid.",
                        "urn:oasis:names:tc:SAML:2.0:status:Requester",
                        "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                        logoutRequest.getID(),
                        idpConfig.getName());
            }
        } else if (idpConfig.isToRequireSignedSingleLogoutMessages() == SignatureOption.ALWAYS ||
        		(idpConfig.isToRequireSignedSingleLogoutMessages() == SignatureOption.FRONT_CHANNEL_ONLY &&
        		SAML2Binding.HTTP_POST_BINDING.equals(binding))) {
            if (!logoutRequest.isParentSAML2TokenSignatureVerified()) {
            	// signature required
	            SimpleLogger
	                    .log(
	                            Severity.WARNING,
	                            CATEGORY,
	                            LOCATION,
	                            "ASJ.saml20_sp.010006",
	                            "Service Provider SLO endpoint received LogoutRequest from Identity Provider [{0}] that is not signed.",
	                            new Object[] {idpConfig.getName()});
	            
	            throw new SAML2EndpointException(
	                    "LogoutRequest is not signed.", "urn:oasis:names:tc:SAML:2.0:status:Requester",
	                    "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", logoutRequest.getID(), idpConfig.getName());
            }
            else {
            	LOCATION.debugT("Service Provider SLO endpoint received LogoutRequest from Identity Provider [{0}] that is " +
                		"not signed but the ArtifactResponse has valid signature and the LogoutRequest inherits its signature.",
                		new Object[] {idpConfig.getName()});
            }
        }
        
        // Runs after the signature checks, so decryption only happens for requests that passed
        // them.
        checkEncryptionRequirements(request, spConfig, idpConfig, logoutRequest);

        Map<String, String> clusterWideClientIDs = getClusterWideClientIDs(logoutRequest, spConfig, idpConfig);
	    
        IdPAccess idpAccess = IdPAccessor.getInstance().getIdentityProviderAccess();
        
        if (binding == SAML2Binding.SOAP_BINDING) {
            // On SOAP the proxied-session check is keyed by the composed IDs from the request,
            // because a back-channel call carries no browser session of the user.
            boolean hasProxiedSessions = idpAccess != null && idpAccess.hasProxiedSessions(clusterWideClientIDs.values(), saml2Config);
            boolean isProxyLogoutSuccessful = true;
            if (hasProxiedSessions) {
                // the local IdP should logout any proxied external, SAML2 sessions.
                if (LOCATION.beInfo()) {
                    LOCATION.infoT("Calling the local Identity Provider to logout the proxied SAML2 sessions synchronously.");
                }
                
                // The local IdP logs out the proxied sessions synchronously and reports the
                // outcome as a boolean.
                isProxyLogoutSuccessful = idpAccess.logoutProxiedSessions(clusterWideClientIDs.values(), saml2Config);
                
                if (LOCATION.beDebug()) {
                    if (isProxyLogoutSuccessful) {
                        LOCATION.debugT("Proxied sessions was logout successfully by the local IdP");
                    }
                    else {
                        LOCATION.debugT("Could not logout successfully the proxied sessions by the local IdP");
                    }
                }
            }
            
            
            // SP sessions are logged out even when the proxied logout failed; only after that does
            // the proxied failure become a Responder error. A back-channel logout failure throws
            // first, with Requester status.
            logoutSessionBackChannel(clusterWideClientIDs, logoutRequest.getID(), idpConfig);
            if (!isProxyLogoutSuccessful)  {
                throw new SAML2EndpointException(
                    "Could not logout all proxied sessions",
                    "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    null,
                    logoutRequest.getID(),
                    idpConfig.getName());
            }
            
            SAML2LogoutResponse logoutResponse = createLogoutResponse(logoutRequest.getID(),
                    "urn:oasis:names:tc:SAML:2.0:status:Success",
                    null,
                    null,
                    spConfig, idpConfig, endpoint, shouldSignLogoutResponse(idpConfig, binding, false));
            
            // The SOAP binding makes postSendLogoutResponse write the response as a SOAP body;
            // shouldSignLogoutResponse signs it only for the ALWAYS option.
            postSendLogoutResponse(request, response, logoutResponse, relayState, location, binding, idpConfig.getName());
        }
        else {
	    	// Front-channel POST and artifact requests follow the same steps as logoutRedirect:
	    	// match the current session, forward to the local IdP if it holds proxied sessions,
	    	// otherwise log out and reply.
	    	String correspondingSessionIndex = checkClusterWideClientIDs(clusterWideClientIDs, logoutRequest.getID(), idpConfig);
	        String clientId = SessionManager.getInstance().getSessionClientId();
	        boolean hasProxiedSessions = idpAccess != null && idpAccess.hasProxiedSessions(clientId, saml2Config);
	        if (hasProxiedSessions) {
	            try {
	                forwardToIdPSLO(saml2Config, request, response, logoutRequest, clusterWideClientIDs, clientId, binding, relayState);
	            }
	            catch (Exception e) {
	                if (LOCATION.beWarning()) {
	                    LOCATION.traceThrowableT(Severity.WARNING, "Could not forward to the local IdP to logout the existing "
	                            + "proxied SAML2 sessions to external service providers", e);
	                }
	                
	                // logout using the old-fashioned way
	                logoutSessionFrontChannel(correspondingSessionIndex, request, response, logoutRequest.getID(), spConfig, idpConfig, endpoint);
	                
	                throw new SAML2EndpointException("Could not logout proxied SAML2 sessions to external service providers",
	                        "urn:oasis:names:tc:SAML:2.0:status:Responder",
	                        null,
	                        logoutRequest.getID(),
	                        idpConfig.getName());
	            }
	        }
	        else {
		    	logoutSessionFrontChannel(correspondingSessionIndex, request, response, logoutRequest.getID(), spConfig, idpConfig, endpoint);
		    	
		    	SAML2LogoutResponse logoutResponse = createLogoutResponse(logoutRequest.getID(),
		                "urn:oasis:names:tc:SAML:2.0:status:Success",
		                null,
		                null,
		                spConfig, idpConfig, endpoint, shouldSignLogoutResponse(idpConfig, binding, false));
		        
		    	// postSendLogoutResponse answers POST with POST and maps artifact to POST as well;
		    	// XML signing for these bindings follows ALWAYS or FRONT_CHANNEL_ONLY.
		    	postSendLogoutResponse(request, response, logoutResponse, relayState, location, binding, idpConfig.getName());
	        }
        }
    }
    
    /**
     * Forward to the local Identity Provider, in order to logout its session to the trusted Identity Provider,
     * and also logout the proxied sessions to the third party Identity Providers.
     */
	private void forwardToIdPSLO(SAML2Config config, HttpServletRequest request, HttpServletResponse response, SAML2LogoutRequest logoutRequest,
			Map<String, String> clientContextAliases, String clientId, SAML2Binding binding, String relayState) throws Exception {
		
		// Saves what handleProxyMessage needs to answer the trusted IdP later, then forwards this
		// request to the local IdP's SLO servlet with a ProxyLogoutRequest attached. The issuer is
		// non-null here because both callers ran getLogoutRequestIssuer earlier. Exceptions
		// propagate to the callers, which fall back to a local logout.
		if (LOCATION.beInfo()) {
			LOCATION.infoT("Service Provider will forward the logout request to the local Identity Provider, because there are "
					+ "proxied external SAML2 sessions that the local Identity Provider should logout.");
		}
		
		// store as session attributes the needed data in order to send LogoutResponse to the trusted IdP
		// after the local IdP replies with ProxyLogoutResponse
		InitialLogoutRequestData data = new InitialLogoutRequestData();
		data.setRequestId(logoutRequest.getID());
		data.setIssuer(logoutRequest.getIssuer().getName());
		// The stored map is session index → cluster-wide client ID, which handleProxyMessage
		// checks against the current session once more.
		data.setClusterWideClientIDs(clientContextAliases);
		data.setBinding(binding.getName());
		data.setRelayState(relayState);
		
		// set the initial logout request data as session attribute
		SessionManager.getInstance().setAttribute("sap.com/initial_logout_request_data", data);
		
		// forward the logout to the local IdP
		ProxyLogoutRequest proxyLogoutRequest = new ProxyLogoutRequest();
		SAML2NameID nameID = logoutRequest.getNameID();
		proxyLogoutRequest.setNameId(nameID.getName());
		proxyLogoutRequest.setNameIdFormat(nameID.getFormat());
		// The client ID ties the proxied logout to the current SP session, the same ID used for
		// the proxied-session check.
		proxyLogoutRequest.setSessionClientId(clientId);
		
        // As a request attribute it travels with the forwarded request to the IdP servlet.
        request.setAttribute("sap.com/proxy_message", proxyLogoutRequest);

        // Target path: context "/saml2/idp", then "/slo" for the default configuration, or "/slo/"
        // plus the configuration name otherwise. Example: configuration cfgA → "/slo/cfgA".
        ServletContext idpServletContext = this.getServletContext().getContext("/saml2/idp");
        String sloEndpointPath = "/slo";
        if (!config.isDefaultSAML2Config()) {
        	sloEndpointPath += "/" + config.getName();
        }
        
        RequestDispatcher dispatcher = idpServletContext.getRequestDispatcher(sloEndpointPath);
		// After forward returns, the response belongs to the IdP servlet, so the callers write
		// nothing more on this path.
		dispatcher.forward(request, response);
	}
    
    /**
     * Resolves an artifact through the artifact service into the LogoutRequest or LogoutResponse
     * it refers to. At info level the issuer is read for logging, which parses the token and can
     * throw a 400. Any other resolved type is logged and rejected with 400; resolution failures
     * carry a message only.
     */
    private SAML2ProtocolToken resolveIdPIssuedArtifact(SAML2Config saml2Config,
            SAML2Artifact samlArtefact) throws SAML2EndpointException {
        
        SAML2ProtocolToken token;
        try {
            token = SAML2CommonServicesManager.getInstance().getArtifactServiceInstance().resolveArtifact(saml2Config, samlArtefact);
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR,
                    "Could not resolve IdP-Issued artifact.", e);

            SimpleLogger.log(
                    Severity.ERROR,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010011",
                    "Service Provider SLO endpoint could not resolve SAML2Artifact [{0}]. Reason: {1}",
                    new Object[] {samlArtefact.getValue(), e.getMessage()});
            
            throw new SAML2EndpointException(
                    "Service Provider SLO endpoint has received SAML2Artifact that could not be resolved. Reason: {0}: " + e.getMessage());
        }

        if (token instanceof SAML2LogoutResponse) {
            SAML2LogoutResponse logoutResponse = (SAML2LogoutResponse) token;
            
            if (LOCATION.beInfo()) {
                String idpName = getLogoutResponseIssuer(logoutResponse);
                LOCATION.infoT(
                        "Service Provider SLO endpoint has successfully resolved SAML2Artifact [{0}] received from Identity Provider [{1}] to [LogoutResponse].",
                        new Object[] {samlArtefact.getValue(), idpName});
            }
            
            return logoutResponse;
        } else if (token instanceof SAML2LogoutRequest) {
            SAML2LogoutRequest logoutRequest = (SAML2LogoutRequest) token;
            
            if (LOCATION.beInfo()) {
                String idpName = getLogoutRequestIssuer(logoutRequest);
                LOCATION.infoT(
                        "Service Provider SLO endpoint has successfully resolved SAML2Artifact [{0}] received from Identity Provider [{1}] to [LogoutRequest].",
                        new Object[] {samlArtefact.getValue(), idpName});
            }
            
            return logoutRequest;
        }

        SimpleLogger.log(
                Severity.WARNING,
                CATEGORY,
                LOCATION,
                "ASJ.saml20_sp.010001",
                "Service Provider SLO endpoint received unsupported protocol message through binding: {0}\n Message: \n{1}",
                new Object[] {SAML2Binding.HTTP_ARTIFACT_BINDING.getName(), token});

        throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST,
                "Service Provider SLO endpoint has received unsupported protocol message.");
    }
    
    /**
     * Error path for SAML2EndpointException. A rejected audit is logged first. If the response is
     * already committed, nothing more can be written and a ServletException is thrown. Otherwise
     * exceptions that call for a SAML reply go to sendErrorLogoutResponse, and the rest become an
     * HTTP error with the exception's own status code.
     */
    private void onEndpointError(HttpServletRequest request, HttpServletResponse response, SAML2Config saml2Config,
            SAML2LocalSP spConfig, SAML2Binding binding, String relayState, SAML2EndpointException e, boolean isRequestMethodGet)
            throws ServletException {
        
    	if (LOCATION.beWarning()) {
        LOCATION
                .traceThrowableT(
                        Severity.WARNING,
                        "Single logout service of the service provider could not process the received SAML2 protocol message",
                        e);
    	}
    	
        AuditUtil.logRejectedAudit(request, e.getMessage());
        
        // A committed response means a redirect, forward or body was already sent, so neither an
        // error page nor a LogoutResponse can follow.
        if (response.isCommitted()) {
            LOCATION.errorT("HttpServletResponse is committed: LogoutResponse cannot be returned to Identity Provider.");

            throw new ServletException("Service Provider failed to process SAML2 protocol message.", e);
        }
        
        if (e.shouldSendResponseToIdP()) {
            sendErrorLogoutResponse(request, response, spConfig, saml2Config, e, relayState, binding, isRequestMethodGet);
        } else {
            CommonSAML2Utils.endpointSendError(
                    response,
                    e.getResponseCode(),
                    e.getMessage());
        }
    }
    
    /**
     * Handler for exceptions that are not SAML2EndpointException: logs, audits, and sends 500 with
     * the exception message unless the response is already committed, in which case it throws a
     * ServletException.
     */
    private void onConfigurationError(HttpServletRequest request, HttpServletResponse response,
            Exception e) throws ServletException {
    	
    	if (LOCATION.beError()) {
	        LOCATION
	                .traceThrowableT(
	                        Severity.ERROR,
	                        "Single logout service of the service provider could not process the received SAML2 protocol message",
	                        e);
    	}

        AuditUtil.logRejectedAudit(request, e.getMessage());
        
        if (response.isCommitted()) {
            LOCATION.errorT("HttpServletResponse is committed: LogoutResponse cannot be returned to Identity Provider.");
            
            throw new ServletException("Service Provider failed to process SAML2 protocol message.", e);
        }
        
        CommonSAML2Utils.endpointSendError(response,
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }

    /**
     * Dispatches a GET payload after resolving any artifact. A LogoutResponse finishes an
     * SP-started logout; any other token goes down the LogoutRequest branch.
     */
    private void handleGetRequest(HttpServletRequest request, HttpServletResponse response, SAML2Config saml2Config, SAML2LocalSP spConfig,
            SAML2Binding binding, RedirectPayloadDeflate redirectPayload, Object payload, String relayState) throws SAML2EndpointException {
        SAML2ProtocolToken protocolToken = handleRedirectPayload(payload, binding, saml2Config);
        
        if (protocolToken instanceof SAML2LogoutResponse) {
            SAML2LogoutResponse logoutResponse = (SAML2LogoutResponse) protocolToken;
            
            if (LOCATION.beInfo()) {
                String signed = redirectPayload.isSigned() ? "signed" : "unsigned";
                LOCATION
                        .infoT(
                                "Received {0} LogoutResponse from Identity Provider: {1} through binding: {2}\nSAML2 message:\n {3}",
                                new Object[] {signed, getLogoutResponseIssuer(logoutResponse),
                                    binding.getName(), logoutResponse.getXMLRepresentation()});
            }
            
            // Redirect responses get their query-string signature checked here; artifact responses
            // rely on the XML signature check in onLogoutResponseReceived, which is switched on
            // just below only for the artifact binding.
            if (binding.equals(SAML2Binding.HTTP_REDIRECT_BINDING)) {
                validateResponsePayloadSignature(redirectPayload, logoutResponse, saml2Config, spConfig);
            }
            
            boolean shouldCheckSignature = binding.equals(SAML2Binding.HTTP_ARTIFACT_BINDING); 
            
            onLogoutResponseReceived(request, response, saml2Config, logoutResponse, relayState, shouldCheckSignature);
            
        } else {
        	// IdP-initiated logout must be enabled in the SP configuration before a LogoutRequest
        	// is processed; LogoutResponses skip this check.
        	EndpointsUtil.checkIdPInitiatedSLOEnabled(spConfig);
        	
            // The cast holds because handleRedirectPayload and resolveIdPIssuedArtifact throw for
            // every token that is neither a LogoutResponse nor a LogoutRequest.
            SAML2LogoutRequest logoutRequest = (SAML2LogoutRequest) protocolToken;
            
            if (LOCATION.beInfo()) {
                String signed = redirectPayload.isSigned() ? "signed" : "unsigned";
                LOCATION
                        .infoT(
                                "Received {0} LogoutRequest from Identity Provider: {1} through binding: {2}\nSAML2 message:\n {3}",
                                new Object[] {signed, getLogoutRequestIssuer(logoutRequest),
                                    binding.getName(), logoutRequest.getXMLRepresentation()});
            }
            
            // Stored on the request's audit data for the accepted or rejected audit entry written
            // later.
            AuditUtil.getAuditData(request).setLogoutRequest(logoutRequest);
            
            logoutRedirect(request, response, redirectPayload, logoutRequest, binding, saml2Config, spConfig, relayState);
        }
    }

    /**
     * Query-string signature check for a redirect-bound LogoutResponse, with the same rules as the
     * redirect part of validateMessageSignature: a present signature must validate, and a missing
     * one is refused for ALWAYS or FRONT_CHANNEL_ONLY. Errors carry HTTP statuses instead of SAML
     * codes, as there is no request to answer.
     */
    private void validateResponsePayloadSignature(RedirectPayloadDeflate redirectPayload, SAML2LogoutResponse logoutResponse,
            SAML2Config saml2Config, SAML2LocalSP spConfig) throws SAML2EndpointException {
        String idpName = getLogoutResponseIssuer(logoutResponse);
        SAML2TrustedIdP idpConfig = EndpointsUtil.getTrustedIdPConfiguration(saml2Config, idpName, logoutResponse.getID());
        
        if (redirectPayload.isSigned()) {
            try {
                SAML2CommonServicesManager.getInstance()
                        .getSignatureValidator().validateSignature(redirectPayload, spConfig, idpConfig);
                LOCATION.debugT("RedirectPayload signature successfully validated.");
            } catch (SAML2ConfigurationException e) {
                LOCATION.traceThrowableT(Severity.ERROR, "Service Provider cannot read trusted Identity Provider ["
                        + idpConfig.getName() + "] certificate for signature from configuration.", e);
                
                SimpleLogger.log(
                        Severity.ERROR,
                        CATEGORY,
                        LOCATION,
                        "ASJ.saml20_sp.010023",
                        "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature from configuration.",
                        new Object[] {idpConfig.getName()});
                
                throw new SAML2EndpointException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "Service Provider configuration error occurred.");
            } catch (SAML2Exception e) {
                LOCATION.traceThrowableT(Severity.WARNING, "RedirectPayload signature is invalid.", e);
                
                SimpleLogger.log(
                        Severity.WARNING,
                        CATEGORY,
                        LOCATION,
                        "ASJ.saml20_sp.010024",
                        "Service Provider SLO endpoint received RedirectPayload from Identity Provider [{0}] whose signature is invalid.",
                        new Object[] {idpConfig.getName()});
                
                throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST,
                        "RedirectPayload signature is invalid.");
            }
        } else if (idpConfig.isToRequireSignedSingleLogoutMessages() == SignatureOption.ALWAYS ||
                idpConfig.isToRequireSignedSingleLogoutMessages() == SignatureOption.FRONT_CHANNEL_ONLY) {
            SimpleLogger.log(
                    Severity.WARNING,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010003",
                    "Service Provider SLO endpoint received RedirectPayload from Identity Provider [{0}] that is not signed.",
                    new Object[] {idpConfig.getName()});
            
            throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST,
                    "RedirectPayload is not signed.");
        }
    }

    /**
     * Permission check for back-channel SOAP calls against the SP's back-channel security policy
     * and the trusted provider named by the request's issuer, or null when the issuer is absent.
     * Only an AccessControlException is mapped, to 401. logoutSoap runs it before
     * postProcessLogoutRequest.
     */
    private void checkAccessSOAP(HttpServletRequest request, HttpServletResponse response, SAML2LocalSP spConfig,
            SAML2LogoutRequest logoutRequest, SAML2Config saml2Config) throws SAML2EndpointException {
        try {
            // Back-channel SOAP callers must pass the configured back-channel security policy
            // before the request is processed, as the trusted IdP the request comes from.
            SAML2CommonServicesManager
                    .getInstance()
                    .getEndpointSecurityManagerInstance()
                    .checkPermission(
                            request,
                            response,
                            spConfig.getBackChannelSecurityPolicy(),
                            ENDPOINT_SHORT_NAME,
                            logoutRequest.getIssuer() == null ? null
                                    : saml2Config.getTrustedProvider(logoutRequest.getIssuer().getName()));
        } catch (AccessControlException ace) {
            LOCATION.traceThrowableT(Severity.ERROR,
                    "Access is denied for receiving SAML2 message over SOAP binding.", ace);

            SimpleLogger
                    .log(
                            Severity.ERROR,
                            CATEGORY,
                            LOCATION,
                            "ASJ.saml20_sp.010027",
                            "Service Provider SLO endpoint denied access for receiving SAML2 message over SOAP binding because permission check failed.");

            throw new SAML2EndpointException(HttpServletResponse.SC_UNAUTHORIZED,
                    "Service Provider SLO endpoint denied access for receiving SAML2 message over SOAP binding because permission check failed.");
        }
    }

    /**
     * Sends a LogoutResponse as a deflated redirect carrying the relay state. The SP private key
     * is fetched up front, keyed by the response's InResponseTo, even when no signing follows. The
     * query string is signed when the IdP option is ALWAYS or FRONT_CHANNEL_ONLY, independently of
     * any XML signature made by createLogoutResponse.
     */
    private void redirectSendLogoutResponse(HttpServletResponse response, SAML2LogoutResponse logoutResponse, 
            SAML2LocalSP spConfig, SAML2TrustedIdP idpConfig, String relayState, String location) throws SAML2EndpointException {
    	
		PrivateKey spPrivateKey = EndpointsUtil.getPrivateKeyForSignature(spConfig, idpConfig, logoutResponse.getInResponseTo());
    	
    	RedirectPayloadDeflate redirectPayloadDeflate;
        try {
            redirectPayloadDeflate = SAML2DataFactory.getInstance().createRedirectPayloadDeflate(logoutResponse, relayState);
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR,
                    "Service Provider SLO endpoint could not create RedirectPayload.", e);
            
            SimpleLogger.log(
                    Severity.ERROR,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010028",
                    "Service Provider SLO endpoint could not create RedirectPayload. Reason: {0}",
                    new Object[]{e.getMessage()});
            throw new SAML2EndpointException(
                    "Service Provider SLO endpoint could not create RedirectPayload. Reason: " + e.getMessage());
        }

        // Example: FRONT_CHANNEL_ONLY → signed query string even for a reply to a GET whose XML
        // was left unsigned; any option other than ALWAYS or FRONT_CHANNEL_ONLY → unsigned.
        boolean shouldSign = idpConfig.isToSignSingleLogoutMessages() == SignatureOption.ALWAYS
        		|| idpConfig.isToSignSingleLogoutMessages() == SignatureOption.FRONT_CHANNEL_ONLY;
        
        if (LOCATION.beInfo()) {
        	
        	// audit trail
        	AuditData auditData = new AuditData();
    		auditData.setSaml2ResponseBase(logoutResponse);
    		// The audit records binding-level signing, since the XML itself may carry no
    		// signature.
    		auditData.setSignedOnBindingLevel(shouldSign);
    		CommonSAML2Utils.getAuthenticationCategory().logT(Severity.INFO, LOCATION, "{0}", new Object[] {CommonSAML2Utils.getIssuedLogoutResponseAuditString(auditData)});
        }
        
        if (shouldSign) {
            try {
                // The digest algorithm is set before sign so the query-string signature uses the
                // IdP's configured algorithm.
                redirectPayloadDeflate.setDigestAlgorithm(idpConfig.getDigestAlgorithm().toString());
                redirectPayloadDeflate.sign(spPrivateKey);
                LOCATION.debugT("RedirectPayload successfully signed.");
            } catch (SAML2Exception e) {
                LOCATION.traceThrowableT(Severity.ERROR,
                        "Service Provider SLO endpoint could not sign RedirectPayload.", e);

                SimpleLogger.log(
                        Severity.ERROR,
                        CATEGORY,
                        LOCATION,
                        "ASJ.saml20_sp.010029",
                        "Service Provider SLO endpoint could not sign RedirectPayload. Reason: {0}",
                        new Object[] {e.getMessage()});

                // Signing failure carries Responder status and the original request ID taken from
                // InResponseTo.
                throw new SAML2EndpointException("Service Provider could not sign the RedirectPayload.",
                        "urn:oasis:names:tc:SAML:2.0:status:Responder", null, logoutResponse.getInResponseTo(), idpConfig.getName());
            }
        }
        
        try {
            // The redirect is written to the response, so after this call the response is
            // committed and error handlers can no longer reply.
            HTTPRedirectBindingDeflate.redirect(response, location, redirectPayloadDeflate);
            
            if (LOCATION.beInfo()) {
                String signed = shouldSign ? "signed" : "unsigned";
                LOCATION.infoT("Sending {0} LogoutResponse (top level status code: {1}, second level status code: {2}) " + 
                    "to Identity Provider (name: {3}, location: {4}) with binding: {5}\nSAML2 message:\n {6}",
                    new Object[] {signed, logoutResponse.getTopLevelStatusCode(), 
                            logoutResponse.getSecondLevelStatusCode(), idpConfig.getName(),
                            location, SAML2Binding.HTTP_REDIRECT_BINDING, logoutResponse.getXMLRepresentation()});
            }
        } catch (SAML2Exception exc) {
            LOCATION.traceThrowableT(Severity.ERROR,
                    "Could not send LogoutResponse to Identity Provider.", exc);

            SimpleLogger.log(
                    Severity.ERROR,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010013",
                    "Service Provider SLO endpoint could not send LogoutResponse to Identity Provider [{0}]. Reason: {1}",
                    new Object[] {idpConfig.getName(), exc.getMessage()});

            throw new SAML2EndpointException(
                    "Service Provider SLO endpoint could not send LogoutResponse to Identity Provider ["
                            + idpConfig.getName() + "]. " + "Reason: " + exc.getMessage());
        }
    }
    
    /**
     * Tries the POST forms in a fixed order, stopping at the first handler that reports the
     * message as processed: SAMLRequest, SAMLart, SAMLResponse, then SOAP. Example: a form holding
     * both SAMLRequest and SAMLResponse is handled as a LogoutRequest and the response is ignored.
     * When none applies, a 400 follows.
     */
    private void handlePostRequest(HttpServletRequest request, HttpServletResponse response, 
            SAML2Config saml2Config, SAML2LocalSP spConfig, String relayState) throws SAML2EndpointException {
        
        boolean processed = logoutPost(request, response, saml2Config, spConfig, relayState);
        if (processed) {
            return;
        }
        processed = logoutArtifact(request, response, saml2Config, spConfig, relayState);
        if (processed) {
            return;
        }
        processed = responsePost(request, response, saml2Config, spConfig, relayState);
        if (processed) {
            return;
        }
        processed = logoutSoap(request, response, saml2Config, spConfig, relayState);
        if (processed) {
            return;
        }
        
        SimpleLogger.log(
                Severity.WARNING,
                CATEGORY,
                LOCATION,
                "ASJ.saml20_sp.010001",
                "Service Provider SLO endpoint received unsupported protocol message through binding: {0}",
                new Object[] {SAML2Binding.HTTP_POST_BINDING.getName()});
        throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST,
                "Service Provider SLO endpoint received unsupported protocol message.");
        
    }
    /**
     * Handles a POST form carrying a LogoutRequest and returns false when there is none, so
     * handlePostRequest can try the next form. Extraction errors are 500. Once a message is found,
     * IdP-initiated logout must be enabled and the POST binding supported before the XML is turned
     * into a LogoutRequest.
     */
    private boolean logoutPost(HttpServletRequest request, HttpServletResponse response,
            SAML2Config saml2Config, SAML2LocalSP spConfig, String relayState) throws SAML2EndpointException {
        
        String saml2Message;
        try {
            saml2Message = HTTPPostBinding.extractSAMLRequest(request);
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR,
                    "Service Provider SLO Endpoint could not extract SAML2 message from request.", e);
            
            SimpleLogger.log(
                    Severity.ERROR,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010030",
                    "Service Provider SLO Endpoint could not extract SAML2 message from request. Reason: {0}",
                    new Object[]{e.getMessage()});
            throw new SAML2EndpointException(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Service Provider SLO Endpoint could not extract SAML2 message from request. Reason: " + e.getMessage());
        }
        
        if (saml2Message != null) {
        	EndpointsUtil.checkIdPInitiatedSLOEnabled(spConfig);
        	
            SAML2Binding binding = SAML2Binding.HTTP_POST_BINDING;
            checkSupportedBinding(spConfig, binding);
            
            SAML2LogoutRequest logoutRequest;
            try {
                logoutRequest = SAML2ProtocolFactory.getInstance().createLogoutRequest(
                        saml2Message);
            } catch (SAML2Exception e) {
                LOCATION.traceThrowableT(Severity.ERROR,
                        "Service Provider SLO Endpoint could not create LogoutRequest from SAML2 message: " + saml2Message, e);

                SimpleLogger.log(
                        Severity.ERROR,
                        CATEGORY,
                        LOCATION,
                        "ASJ.saml20_sp.010031",
                        "Service Provider SLO Endpoint could not create LogoutRequest from SAML2 message. Reason: {0}",
                        new Object[] {e.getMessage()});
                // Creation failure is raised with a message only, since no parsed request ID or
                // issuer exists yet.
                throw new SAML2EndpointException(
                        "Service Provider SLO Endpoint could not create LogoutRequest from SAML2 message. Reason: " + e.getMessage());
            }
            
            AuditUtil.getAuditData(request).setLogoutRequest(logoutRequest);
            
            postProcessLogoutRequest(request, response, logoutRequest, binding, relayState, saml2Config, spConfig);
            // true means the request was fully handled, including the reply or the forward.
            return true;
        }
        
        return false;
    }
    
    /**
     * Handles a POST form carrying an artifact; resolution decides between the LogoutRequest and
     * LogoutResponse branches. Returns false when no artifact is present.
     */
    private boolean logoutArtifact(HttpServletRequest request, HttpServletResponse response,
            SAML2Config saml2Config, SAML2LocalSP spConfig, String relayState) throws SAML2EndpointException {
        String saml2Message;
        try {
            saml2Message = HTTPPostBinding.extractSAMLart(request);
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR,
                    "Service Provider SLO Endpoint could not extract SAML2 message from request.", e);
            
            SimpleLogger.log(
                    Severity.ERROR,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010030",
                    "Service Provider SLO Endpoint could not extract SAML2 message from request. Reason: {0}",
                    new Object[]{e.getMessage()});
            throw new SAML2EndpointException(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Service Provider SLO Endpoint could not extract SAML2 message from request. Reason: " + e.getMessage());
        }
        
        if (saml2Message != null) {
            SAML2Binding binding = SAML2Binding.HTTP_ARTIFACT_BINDING;
            // The artifact binding must be supported before resolution, which contacts the
            // artifact service.
            checkSupportedBinding(spConfig, binding);
            
            if (LOCATION.beInfo()) {
                LOCATION.infoT("Received Artifact: {0} through binding: {1}",
                        new Object[] {saml2Message, binding.getName()});
            }
            
            SAML2Artifact samlArtefact;
            try {
                samlArtefact = SAML2DataFactory.getInstance().createSAML2Artifact(saml2Message);
            } catch (SAML2Exception e) {
                LOCATION.traceThrowableT(Severity.ERROR,
                        "Service Provider SLO Endpoint could not create SAML2Artifact.", e);
                
                SimpleLogger.log(
                        Severity.ERROR,
                        CATEGORY,
                        LOCATION,
                        "ASJ.saml20_sp.010032",
                        "Service Provider SLO Endpoint could not create SAML2Artifact from SAML2 message. Reason: {0}",
                        new Object[]{e.getMessage()});
                throw new SAML2EndpointException(
                        "Service Provider SLO Endpoint could not create SAML2Artifact from SAML2 message. Reason: " + e.getMessage());
            }
            
            SAML2ProtocolToken protocolToken = resolveIdPIssuedArtifact(saml2Config, samlArtefact);
            
            if (protocolToken instanceof SAML2LogoutRequest) {
            	// Only a resolved LogoutRequest is IdP-initiated and subject to this check.
            	EndpointsUtil.checkIdPInitiatedSLOEnabled(spConfig);
            	
                SAML2LogoutRequest logoutRequest = (SAML2LogoutRequest) protocolToken;
                
                AuditUtil.getAuditData(request).setLogoutRequest(logoutRequest);
                
                postProcessLogoutRequest(request, response, logoutRequest, binding, relayState,
                        saml2Config, spConfig);
            } else {
                // Resolution returns only a LogoutRequest or a LogoutResponse, so this cast holds.
                SAML2LogoutResponse logoutResponse = (SAML2LogoutResponse) protocolToken;

                if (LOCATION.beInfo()) {
                    String signed = logoutResponse.isSigned() ? "signed" : "unsigned";
                    LOCATION.infoT("Received {0} LogoutResponse from Identity Provider: {1} through binding: {2}\nSAML2 message:\n {3}",
                            new Object[] {signed, getLogoutResponseIssuer(logoutResponse),
                                    binding.getName(), logoutResponse.getXMLRepresentation()});
                }
                
                // XML signature checking is on, and a verified parent ArtifactResponse signature
                // can satisfy the requirement.
                onLogoutResponseReceived(request, response, saml2Config, logoutResponse, relayState, true);
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Handles a POST form carrying a LogoutResponse to an SP-started logout. Unlike logoutPost it
     * needs no IdP-initiated check, only binding support; the response then goes through
     * onLogoutResponseReceived with XML signature checking on.
     */
    private boolean responsePost(HttpServletRequest request, HttpServletResponse response,
            SAML2Config saml2Config, SAML2LocalSP spConfig, String relayState) throws SAML2EndpointException {
        String saml2Message;
        try {
            saml2Message = HTTPPostBinding.extractSAMLResponse(request);
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR,
                    "Service Provider SLO Endpoint could not extract SAML2 message from request.", e);
            
            SimpleLogger.log(
                    Severity.ERROR,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010030",
                    "Service Provider SLO Endpoint could not extract SAML2 message from request. Reason: {0}",
                    new Object[]{e.getMessage()});
            throw new SAML2EndpointException(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Service Provider SLO Endpoint could not extract SAML2 message from request. Reason: " + e.getMessage());
        }
        
        if (saml2Message != null) {
            SAML2Binding binding = SAML2Binding.HTTP_POST_BINDING;
            checkSupportedBinding(spConfig, binding);
            
            SAML2LogoutResponse logoutResponse = null;
            try {
                logoutResponse = SAML2ProtocolFactory.getInstance()
                        .createLogoutResponse(saml2Message);
            } catch (SAML2Exception e) {
                LOCATION.traceThrowableT(Severity.ERROR,
                        "Service Provider SLO Endpoint could not create LogoutResponse from SAML2 message: " + saml2Message, e);

                SimpleLogger.log(
                        Severity.ERROR,
                        CATEGORY,
                        LOCATION,
                        "ASJ.saml20_sp.010033",
                        "Service Provider SLO Endpoint could not create LogoutResponse from SAML2 message. Reason: {0}",
                        new Object[]{e.getMessage()});
                
                // send error to user agent
                throw new SAML2EndpointException(
                        "Service Provider SLO Endpoint could not create LogoutResponse from SAML2 message. Reason: " + e.getMessage());
            }
            
            if (LOCATION.beInfo()) {
                String signed = logoutResponse.isSigned() ? "signed" : "unsigned";
                LOCATION.infoT(
                        "Received {0} LogoutResponse from Identity Provider: {1} through binding: {2}\nSAML2 message:\n {3}",
                        new Object[]{signed, 
                            getLogoutResponseIssuer(logoutResponse),
                            binding.getName(),
                            logoutResponse.getXMLRepresentation()});
            }
            
            onLogoutResponseReceived(request, response, saml2Config, logoutResponse, relayState, true);
            return true;
        }
        
        return false;
    }
    
    /**
     * Last form tried: a SOAP body holding a LogoutRequest. It throws no endpoint errors; it
     * answers the caller itself, with a SOAP fault or an error LogoutResponse, and returns true
     * once extraction failed or a request was found. It returns false only when no SOAP request
     * was extracted.
     */
    private boolean logoutSoap(HttpServletRequest request, HttpServletResponse response,
            SAML2Config saml2Config, SAML2LocalSP spConfig, String relayState) {
        SAML2LogoutRequest logoutRequest = null;
        
        try {
            logoutRequest = (SAML2LogoutRequest) SOAPHTTPBinding.extractSAMLRequest(request);
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR,
                    "Service Provider SLO Endpoint could not extract SAML2 message from SOAP request.", e);
            
            SimpleLogger.log(
                    Severity.ERROR,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010030",
                    "Service Provider SLO Endpoint could not extract SAML2 message from request. Reason: {0}",
                    new Object[]{e.getMessage()});
            
            // An extraction failure is answered as a SOAP fault and counted as handled, so
            // handlePostRequest does not add its own 400.
            soapSendFaultResponse(response, "Service Provider SLO Endpoint could not extract SAML2 message from request.");
            return true;
        } 
        
        if (logoutRequest != null) {
            AuditUtil.getAuditData(request).setLogoutRequest(logoutRequest);
            try {
            	// Order of gates: IdP-initiated logout enabled, SOAP binding supported, caller
            	// permitted by the back-channel policy, then full processing.
            	EndpointsUtil.checkIdPInitiatedSLOEnabled(spConfig);
            	checkSupportedBinding(spConfig, SAML2Binding.SOAP_BINDING);
            	checkAccessSOAP(request, response, spConfig, logoutRequest, saml2Config);
                
                postProcessLogoutRequest(request, response, logoutRequest, SAML2Binding.SOAP_BINDING, relayState, saml2Config, spConfig);
            }
            catch (SAML2EndpointException e) {
            	// Errors with SAML status are answered with a LogoutResponse over SOAP through
            	// sendErrorLogoutResponse, which signs it only for the ALWAYS option; the rest
            	// become a SOAP fault with the exception message.
            	if (e.shouldSendResponseToIdP()) {
                	sendErrorLogoutResponse(request, response, spConfig, saml2Config, e, relayState, SAML2Binding.SOAP_BINDING, false);
                }
                else {
                	soapSendFaultResponse(response, e.getMessage());
                }
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns the SP's decryption key for encrypted NameIDs. A null key and an unreadable
     * configuration both give Responder status with the request ID and IdP name.
     */
    private PrivateKey getPrivateKeyForEncryption(SAML2LocalSP spConfig, String requestId,
            String idpName) throws SAML2EndpointException {
        PrivateKey privateKey = null;
        
        try {
            privateKey = spConfig.getPrivateKeyForEncryption();
            if (privateKey == null) {

                SimpleLogger.log(
                        Severity.ERROR,
                        CATEGORY,
                        LOCATION,
                        "ASJ.saml20_sp.010015",
                        "Service Provider cannot read its private key for encryption from configuration.");

                throw new SAML2EndpointException(
                        "Service Provider configuration error occurred.",
                        "urn:oasis:names:tc:SAML:2.0:status:Responder",
                        null,
                        requestId,
                        idpName);
            }
        } catch (SAML2ConfigurationException e) {
            LOCATION.traceThrowableT(Severity.ERROR,
                    "Service Provider cannot read its private key for encryption from configuration.", e);

            SimpleLogger.log(
                    Severity.ERROR,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010015",
                    "Service Provider cannot read its private key for encryption from configuration.");

            throw new SAML2EndpointException(
                    "Service Provider configuration error occurred.",
                    "urn:oasis:names:tc:SAML:2.0:status:Responder", null, requestId, idpName);
        }

        return privateKey;
    }
    
    /**
     * Applies the IdP's encrypted-subject rule and records the NameID in the audit data. A
     * plaintext NameID is refused with Requester/RequestDenied when the IdP requires encryption.
     * An encrypted one is decrypted with the SP key, the result goes only into the audit data, and
     * a decryption failure is a Requester/RequestDenied error.
     */
    private void checkEncryptionRequirements(HttpServletRequest request, SAML2LocalSP spConfig, SAML2TrustedIdP idpConfig, SAML2LogoutRequest logoutRequest) throws SAML2EndpointException {
        SAML2EncryptedNameID encNameId = logoutRequest.getEncryptedNameID();
        
        if (encNameId == null) {
        	AuditUtil.getAuditData(request).setSAML2NameIDEncrypted(false);
        	AuditUtil.getAuditData(request).setNameID(logoutRequest.getNameID());
        	
            if (idpConfig.isToRequireEncryptedSingleLogoutSubject()) {
                SimpleLogger
                .log(
                        Severity.WARNING,
                        CATEGORY,
                        LOCATION,
                        "ASJ.saml20_sp.010008",
                        "Service Provider SLO endpoint received LogoutRequest from Identity Provider [{0}] that contains not encrypted Name ID.",
                        new Object[] {idpConfig.getName()});
                
                throw new SAML2EndpointException(
                        "LogoutRequest contains not encrypted Name ID.",
                        "urn:oasis:names:tc:SAML:2.0:status:Requester",
                        "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                        logoutRequest.getID(),
                        idpConfig.getName());
            }
        }
        else {
        	
        	AuditUtil.getAuditData(request).setSAML2NameIDEncrypted(true);
        	
            // The key lookup throws its own Responder error, so a missing SP key is told apart
            // from an undecryptable NameID.
            PrivateKey privateKey = getPrivateKeyForEncryption(spConfig, logoutRequest.getID(), idpConfig.getName());
            
            try {
            	SAML2NameID plainNameId = encNameId.decrypt(privateKey);
            	
            	if (LOCATION.beDebug()) {
            		LOCATION.debugT("Encrypted Name ID in LogoutRequest successfully decrypted: {0}", new Object[] {plainNameId});
            	}
            	
            	AuditUtil.getAuditData(request).setNameID(plainNameId);
            }
            catch (SAML2Exception e) {
            	 LOCATION.traceThrowableT(Severity.WARNING, "Could not decrypt Name ID received in LogoutRequest.", e);
            	 
            	 SimpleLogger.log(
                         Severity.WARNING,
                         CATEGORY,
                         LOCATION,
                         "ASJ.saml20_sp.010014",
                         "Service Provider SLO endpoint could not decrypt encrypted Name ID received in LogoutRequest from Identity Provider [{0}]. Reason: {1}",
                         new Object[] {idpConfig.getName(), e.getMessage()});
            	 
            	 throw new SAML2EndpointException("Service Provider SLO endpoint could not decrypt encrypted Name ID received in LogoutRequest.",
                         "urn:oasis:names:tc:SAML:2.0:status:Requester",
                         "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", logoutRequest.getID(), idpConfig
                                 .getName());
            }
        }
    }
    
    /**
     * Removes the logon ticket only when SSO2Service reports one in the subject, using a fresh
     * Subject, SharedState and empty options map around a callback handler on this request and
     * response. A LoginException is logged at warning and not rethrown, so logout continues.
     */
    private void removeLogonTicket(HttpServletRequest request, HttpServletResponse response, SAML2Endpoint endpoint){
    	SSO2Service sso2Service = SAML2CommonServicesManager.getInstance().getSSO2ServiceInstance();

		if (sso2Service.isLogonTicketInSubject()) {
	        try {
	            sso2Service.removeLogonTicket(new Subject(), new WebCallbackHandler(request,
	                    response), new SharedState(), new HashMap<String, Object>());
	        } catch (LoginException e) {
	            LOCATION.traceThrowableT(Severity.WARNING,
	                    "Could not remove SAP logon ticket.", e);
	        }
		}
    }
    
    /**
     * Picks where a reply goes: the endpoint's ResponseLocation, then its Location, then the URL
     * of its configured destination. A configuration error while reading the destination is logged
     * and treated as no location. Example: ResponseLocation null and Location L → L. If all three
     * are missing, a 500 follows.
     */
    private String getResponseLocation(SAML2Endpoint endpoint, SAML2TrustedIdP idpConfig) throws SAML2EndpointException {
    	
    	String location = endpoint.getResponseLocation();
        
        if (location == null) {
        	location = endpoint.getLocation();
        	if (location == null) {
        		HTTPDestination destination = null;
				try {
					destination = endpoint.getDestination();
					if (destination != null) {
					    location = destination.getUrl();
					}
				} catch (SAML2ConfigurationException e) {
					LOCATION.traceThrowableT(Severity.ERROR, "Could not get destination for SLO endpoint: " + endpoint, e);
				}
        	}
        }
        
        // Reached with null after every fallback; the 500 names both the endpoint and the IdP so
        // the configuration gap can be found.
        if (location == null) {
        	LOCATION.errorT("Location is not configured for endpoint: {0}", new Object[] {endpoint});
        	
        	SimpleLogger
            .log(
                    Severity.ERROR,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010043",
                    "Service Provider does not have location configured for SLO endpoint [{0}] for trusted Identity Provider [{1}]",
                    new Object[] {endpoint, idpConfig.getName()});

            throw new SAML2EndpointException(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Service Provider does not have location configured for SLO endpoint [" + endpoint +
                    "] for trusted Identity Provider [" + idpConfig.getName() + "]");
        }
        
    	return location;
    }
    
    /**
     * Delegates the time-window rule to CommonSAML2Utils with the SP configuration; an invalid
     * instant becomes Requester/RequestDenied with the request ID and the issuer name.
     */
    private void checkIssueInstant(SAML2LogoutRequest logoutRequest, SAML2LocalSP spConfig, String idpName) throws SAML2EndpointException {
    	Date issueInstant = logoutRequest.getIssueInstant();
    	
    	try {
			CommonSAML2Utils.checkIssueInstant(issueInstant, spConfig);
		} catch (SAML2Exception e) {
			LOCATION.traceThrowableT(Severity.WARNING, "LogoutRequest issue instant is not valid.", e);
			
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION,
	                "ASJ.saml20_sp.010012",
	                "Service Provider SLO endpoint received LogoutRequest from Identity Provider [{0}] whose issue instant [{1}] is not valid. Detailed message: {2}",
	                new Object[] {idpName, issueInstant, e.getMessage()});

	        throw new SAML2EndpointException(
	                "LogoutRequest issue instant is not valid.",
	                "urn:oasis:names:tc:SAML:2.0:status:Requester",
	                "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
	                logoutRequest.getID(),
	                idpName);
		}
    }
    
    /**
     * Decides XML signing of a reply. When isRequestMethodGet is true the result is false.
     * Otherwise ALWAYS signs for any binding and FRONT_CHANNEL_ONLY signs for POST and artifact.
     * Example: SOAP with FRONT_CHANNEL_ONLY → false; POST with FRONT_CHANNEL_ONLY → true; GET with
     * ALWAYS → false.
     */
    private boolean shouldSignLogoutResponse(SAML2TrustedIdP idpConfig, SAML2Binding binding, boolean isRequestMethodGet) {
    	
    	if (isRequestMethodGet) {
    		return false;
    	}
    	else {
    		return idpConfig.isToSignSingleLogoutMessages() == SignatureOption.ALWAYS
	    	|| (idpConfig.isToSignSingleLogoutMessages() == SignatureOption.FRONT_CHANNEL_ONLY && 
	    	(SAML2Binding.HTTP_POST_BINDING.equals(binding) || SAML2Binding.HTTP_ARTIFACT_BINDING.equals(binding)));
    	}
    }
    
    /**
     * Uses the first endpoint configured for the binding, in the order the IdP configuration
     * returns them. No endpoint gives an error carrying a message only.
     */
    private SAML2Endpoint getSLOEndpoint(SAML2TrustedIdP idpConfig, SAML2Binding binding) throws SAML2EndpointException {
    	List<SAML2Endpoint> endpoints = idpConfig.getSingleLogoutEndpoints(binding);
        if (endpoints == null || endpoints.isEmpty()) {
        	SimpleLogger
            .log(
                    Severity.ERROR,
                    CATEGORY,
                    LOCATION,
                    "ASJ.saml20_sp.010026",
                    "Service Provider has no SLO endpoints configured for binding [{0}] for trusted Identity Provider [{1}].",
                    new Object[] {binding.getName(), idpConfig.getName()});
            throw new SAML2EndpointException(
                    "Service Provider has no SLO endpoints configured for binding [" + binding.getName() + "] for trusted Identity Provider [" + idpConfig.getName() + "].");
        }
        
        return endpoints.get(0);
    }
    
    /**
     * Writes a SOAP fault with Responder status and the given message. If writing fails there is
     * no other channel left to the caller, so the failure is only logged, with the IdP recorded as
     * unknown.
     */
    private void soapSendFaultResponse(HttpServletResponse response, String message) {
    	try {
			SOAPHTTPBinding.writeFaultSOAPResponse(response, "urn:oasis:names:tc:SAML:2.0:status:Responder", message);
		} catch (SAML2Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR, "Could not send fault SOAP response", e);
			
			// not able to send error to user-agent => just log the error
			SimpleLogger.log(
	                Severity.ERROR,
	                CATEGORY,
	                LOCATION,
	                "ASJ.saml20_sp.010013",
	                "Service Provider SLO endpoint could not send LogoutResponse to Identity Provider [{0}]. Reason: {1}",
	                new Object[] {"unknown", e.getMessage()});
		}
    }
}
