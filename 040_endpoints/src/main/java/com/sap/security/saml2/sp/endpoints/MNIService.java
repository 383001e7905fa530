/*
 * Runs the service provider's SAML 2.0 Manage Name ID endpoint, both starting name-ID change or
 * termination toward a trusted identity provider and answering the requests and responses that
 * provider sends back. doGet and doPost first resolve and check the provider configuration. When
 * an action parameter is present they send a new request; otherwise they decode the incoming
 * message by binding (HTTP-Redirect on GET, HTTP-POST or SOAP on POST) and pass it to
 * onReceivedMNIRequest or onReceivedMNIResponse. A received request passes issuer, signature,
 * encryption and content checks before the federated user's stored attributes and the matching
 * login sessions are updated and a response goes back over the same binding.
 * SAML2EndpointException failures go to onEndpointError and every other exception to
 * onConfigurationError; each of these shows a status page or replies to the identity provider.
 */
package com.sap.security.saml2.sp.endpoints;

import com.sap.engine.services.security.login.SessionManager;
import com.sap.engine.session.exec.ClientContextImpl;
import com.sap.engine.session.usr.ClientContext;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMFactory;
import com.sap.security.core.server.destinations.api.ConfigurationException;
import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SPProvidedIDTrustedIdPOption;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP;
import com.sap.security.saml2.commons.AuditData;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.MNIStatusUtils;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.commons.exceptions.SAML2EndpointException;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.bindings.HTTPRedirectBindingDeflate;
import com.sap.security.saml2.lib.bindings.SOAPHTTPBinding;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2IDGenerator;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNewID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NewID;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2RequestBase;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.security.saml2.sp.ServiceProviderUtil;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.security.AccessControlException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet whose only per-instance state is auditData. Several receive and send paths replace that
 * field. The two reflective Method handles are class-wide and are set once in the static
 * initializer.
 */
public class MNIService extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private final static Location LOCATION
        = Location.getLocation(MNIService.class);
    /**
     * Every SimpleLogger message in this class goes to the system security category
     * "Authentication", together with a message ID and the trace location.
     */
    private final static Category CATEGORY
        = Category.getCategory(Category.SYS_SECURITY,
                               "Authentication");
    /**
     * Holds the audit record most recently built by a receive or send path. Each such path assigns
     * a new AuditData here and formats the audit line from it straight away. The SP-initiated
     * request flow uses a local AuditData instead.
     */
    private AuditData auditData = null;

    /**
     * Reflective handle to SessionManager.updatePrincipal(Principal, ClientContext, String). It
     * stays null when the lookup fails, and sessionManagerUpdatePrincipal then only logs a warning
     * and leaves the session untouched.
     */
    private static Method updatePrincipalMethod;

    /**
     * Reflective handle to SessionManager.getClientContextsBySecurityAttribute(String). When it is
     * null, sessionManagerGetLoginSessionByPrincipalNameID returns an empty list, and
     * updatePrincipal then throws because no login session was found.
     */
    private static Method getClientContextsBySecurityAttributeMethod;

    
    static {
        // Both lookups share one try block. If the first getMethod throws, the second is never
        // attempted and both handles stay null. If only the second throws, updatePrincipalMethod
        // is set and the other handle stays null.
        try {
            updatePrincipalMethod = SessionManager.class.getMethod("updatePrincipal", Principal.class, ClientContext.class, String.class);
            getClientContextsBySecurityAttributeMethod = SessionManager.class.getMethod("getClientContextsBySecurityAttribute", String.class);
        }
        catch (Exception e) {
            // The failure is traced only at debug level. The class still loads, and the MNI flows
            // run with whichever handle is missing falling back to the warnings in the helper
            // methods.
            LOCATION.traceThrowableT(Severity.DEBUG, "Method updatePrincipal is not available in the security service.", e);
        }
    }

    /**
     * Handles front-channel GET traffic, which is either an SP-initiated action or an incoming
     * HTTP-Redirect message. saml2Config, spConfig and relayState are declared before the try so
     * both catch blocks can use them. They are still null there if the failure happened before
     * they were resolved.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        SAML2Config saml2Config = null;
        SAML2LocalSP spConfig = null;
        String relayState = null;
        try {
            String provider = CommonSAML2Utils.getProviderName(request);
            // A null provider name selects the default SAML2 configuration. A named provider
            // selects that provider's configuration.
            boolean isDefaultProvider = (provider == null);
            saml2Config = EndpointsUtil.getSAML2Configuration(isDefaultProvider, provider);
            EndpointsUtil.checkSAML2Disabled(saml2Config);
            spConfig = EndpointsUtil.getServiceProvider(saml2Config);
            // The response is passed to the HTTPS check as well. If anything commits the response
            // before an error occurs, the error handlers below throw a ServletException instead of
            // writing to it again.
            EndpointsUtil.checkHTTPSRequirements(request, response, spConfig);
            
            String action = request.getParameter("action");
            // Only the presence of the parameter is tested here. Its value, "terminate" or
            // "change", is checked in sendMNIRequest, and any other value fails there with a
            // SAML2Exception.
            if (action != null) {
                sendMNIRequest(request, response, saml2Config, spConfig);
            }
            else {
                // Decodes the deflated HTTP-Redirect message from the query string. A null result
                // means the GET carried no SAML message at all, which is logged and rejected
                // below.
                RedirectPayloadDeflate redirectPayload = HTTPRedirectBindingDeflate.extractRedirectPayload(request);
                if (redirectPayload == null) {
                    SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010060", "Service Provider MNI endpoint has not received SAML2 message.");
                    // This is a plain SAML2Exception, not an endpoint exception, so it reaches
                    // onConfigurationError and the browser gets a status page instead of an error
                    // response to an identity provider.
                    throw new SAML2Exception("Service Provider MNI endpoint has not received SAML2 message.");
                }
                // The relay state is kept in the outer variable before any further checks, so a
                // later endpoint error can echo it back in an error response.
                relayState = redirectPayload.getRelayState();
                LOCATION.debugT("Service Provider MNI endpoint received relay state: {0}", 
                                new Object[]{relayState});
                Object payload = redirectPayload.getSAMLPayload();
                // Returns HTTP-Redirect for either a ManageNameIDRequest or a
                // ManageNameIDResponse, and throws a 400 endpoint exception for any other payload
                // type.
                SAML2Binding binding = getRequestBindingRedirect(payload);
                // Rejects the message when the local SP configuration does not allow the redirect
                // binding for MNI. This runs before any parsing of the message content.
                EndpointsUtil.checkMNISupportedBinding(spConfig, binding);
                handleGetRequest(request, response, saml2Config, spConfig, redirectPayload, payload, relayState);
            }
        }
        catch (SAML2EndpointException e) {
            // Every endpoint error on GET is reported with the redirect binding. onEndpointError
            // uses it to choose between a status page and a redirect error response to the
            // identity provider.
            onEndpointError(request, response, saml2Config, spConfig, SAML2Binding.HTTP_REDIRECT_BINDING, relayState, e);
        }
        catch (Exception exp) {
            // Every other exception, including SAML2Exception and configuration failures, lands
            // here. For a non-SOAP binding it becomes a status page that shows the exception
            // message.
            onConfigurationError(request, response, spConfig, saml2Config, SAML2Binding.HTTP_REDIRECT_BINDING, exp);
        }
    }

    /**
     * Same structure as doGet, but for POST form and SOAP traffic. The binding is decided before
     * the try so that both catch blocks know whether to answer over SOAP or over the front
     * channel.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        SAML2Config saml2Config = null;
        SAML2LocalSP spConfig = null;
        String relayState = null;
        // Example: a SOAP back-channel call from the identity provider yields SOAP_BINDING. A
        // configuration failure below is then answered by onConfigurationError through
        // sendErrorMNIResponse instead of a browser status page.
        SAML2Binding binding = (EndpointsUtil.isSoapRequest(request)) ? SAML2Binding.SOAP_BINDING : SAML2Binding.HTTP_POST_BINDING;
        try {
            String provider = CommonSAML2Utils.getProviderName(request);
            boolean isDefaultProvider = (provider == null);
            saml2Config = EndpointsUtil.getSAML2Configuration(isDefaultProvider, provider);
            EndpointsUtil.checkSAML2Disabled(saml2Config);
            spConfig = EndpointsUtil.getServiceProvider(saml2Config);
            EndpointsUtil.checkHTTPSRequirements(request, response, spConfig);

            String action = request.getParameter("action");
            if (action != null) {
                sendMNIRequest(request, response, saml2Config, spConfig);
            }
            else {
                // The relay state is read before the message is decoded and parsed, so it is
                // available to onEndpointError even when parsing or validation fails later.
                relayState = HTTPPostBinding.extractSAMLRelayState(request);
                LOCATION.debugT("Received relay state: {0}", new Object[]{relayState});
                handlePostRequest(request, response, saml2Config, spConfig, relayState);
            }
        }
        catch (SAML2EndpointException e) {
            onEndpointError(request, response, saml2Config, spConfig, binding, relayState, e);
        }
        catch (Exception exp) {
            onConfigurationError(request, response, spConfig, saml2Config, binding, exp);
        }
    }

    /**
     * SP-initiated flow, which builds a ManageNameIDRequest for the logged-in user's current
     * federation and sends it over the requested or default binding. The steps run in a fixed
     * order: feature and session checks, rebuilding the name ID from the SAML2Principal, IdP and
     * endpoint lookup, federated-user lookup, request creation, the referrer cookie, local user
     * and session updates, then sending. Every failure propagates to the catch blocks of doGet or
     * doPost.
     */
    private void sendMNIRequest(HttpServletRequest request,
                                HttpServletResponse response,
                                SAML2Config saml2Config,
                                SAML2LocalSP spConfig) throws SAML2EndpointException, SAML2ConfigurationException, SAML2Exception {
        // A disabled SP-initiated MNI raises a SAML2Exception, which the caller turns into a
        // status page through onConfigurationError.
        if (!spConfig.isSPInitiatedMNIEnabled()) {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010061", "SP initiated MNI functionality is disabled by configuration.");
            throw new SAML2Exception("SP initiated MNI functionality is disabled by configuration.");
        }
        
        String actionParam = request.getParameter("action");
        SAML2Binding binding = null;
        // The current session's SAML2Principal supplies the identity provider and the name ID to
        // manage. A null result is treated as having no user session, and the request is refused.
        SAML2Principal principal = CommonSAML2Utils.obtainSAML2Principal();
        if (principal == null) {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010062",
                             "SP initiated MNI functionality is disabled when there is no user session.");
            throw new SAML2Exception("SP initiated MNI functionality is disabled when there is no user session.");
        }
        String idpName = principal.getIdPName();
        String currentNameId = principal.getNameId();
        String nameIdFormat = principal.getNameIdFormat();
        String spProvidedId = principal.getSPProvidedID();
        String nameQualifier = principal.getNameIdNameQualifier();
        String spNameQualifier = principal.getNameIdSPNameQualifier();
        // Missing qualifiers fall back to the identity provider name and the SP name. The rebuilt
        // NameID therefore carries both qualifiers whenever those names are set.
        if (nameQualifier == null) {
            nameQualifier = idpName;
        }
        if (spNameQualifier == null) {
            spNameQualifier = principal.getSPName();
        }
        // The NameID is rebuilt exactly as the principal holds it. The same object is sent to the
        // identity provider, used to find the federated user, and used to compose the cluster key
        // that locates login sessions.
        SAML2NameID nameId = SAML2DataFactory.getInstance().createSAML2NameID(currentNameId);
        nameId.setFormat(nameIdFormat);
        nameId.setSPProvidedID(spProvidedId);
        nameId.setNameQualifier(nameQualifier);
        nameId.setSPNameQualifier(spNameQualifier);

        // Null is passed where the receive paths pass the incoming message ID, because no incoming
        // message exists in this flow.
        SAML2TrustedIdP idpConfig = EndpointsUtil.getTrustedIdPConfiguration(saml2Config, idpName, null);
        if (idpConfig == null) {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010063",
                             "There is no configuration for trusted Identity Provider [{0}].",
                             new Object[]{idpName});
            throw new SAML2Exception("There is no configuration for trusted Identity Provider [" + idpName + "].");
        }
 
        String bindingParam = request.getParameter("saml2binding");
        SAML2Endpoint endpoint = null;
        // A non-empty saml2binding parameter selects the binding through its alias. An absent or
        // empty parameter falls back to the identity provider's default MNI endpoint and uses that
        // endpoint's binding.
        if ((bindingParam != null) && (bindingParam.length() >= 1)) {
            binding = CommonSAML2Utils.getBindingFromAlias(bindingParam);
            if (binding == null) {
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010065",
                                 "Service Provider has received un unknown binding: [{0}].",
                                 new Object[]{bindingParam});
                throw new SAML2Exception("Service Provider has received un unknown binding: [" + bindingParam + "].");
            }
            // getMNIEndpoint takes the first endpoint configured for the chosen binding and throws
            // an endpoint exception when none is configured.
            endpoint = getMNIEndpoint(idpConfig,binding);
        }
        else {
            endpoint = idpConfig.getDefaultManageNameIDEndpoint();
            if (endpoint == null) {
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010064",
                                 "There is no configuration for default MNI endpoint.");
                throw new SAML2ConfigurationException("There is no configuration for default MNI endpoint.");
            }
            binding = endpoint.getBinding();
        }
        // check if federated user is found
        IUser user = EndpointsUtil.findFederatedUser(nameId, idpConfig);
        // The user must be found before any request is built, because the user's stored attributes
        // are updated below and, for "change", the SPProvidedID source is read from them.
        if (user == null) {
            throw new SAML2EndpointException("Service Provider MNI endpoint could not find federated user " +
                                             "with name-id: " + nameId.getName());
        }
        
        SAML2ManageNameIDRequest mniRequest = null;
        // actionParam is non-null here because sendMNIRequest is called only when the action
        // parameter is present. This comparison is case-sensitive, while the error handlers test
        // "terminate" with equalsIgnoreCase.
        boolean isTerminate = actionParam.equals("terminate");
        // A local AuditData, not the auditData field, collects the outgoing request's name IDs. It
        // is passed on to the send method, which adds the binding-level signing flag and writes
        // the audit line.
        AuditData auditData = new AuditData();
        // construct ManageNameIDRequest
        if (isTerminate) {
            LOCATION.debugT("Service Provider MNI endpoint will send ManageNameIDRequest to terminate " +
                            "name id to Identity Provider: {0}; current name id: {1}; binding: {2} ",
                            new Object[]{idpConfig.getName(), currentNameId, binding});
            // Terminate sends no new ID, so null is passed as the new value and createMNIRequest
            // skips the NewID element.
            mniRequest = createMNIRequest(spConfig, idpConfig, nameId, null, true, binding, endpoint, auditData);
        } else if (actionParam.equals("change")) {
            // For "change", the new value sent to the identity provider is the SPProvidedID taken
            // from the persistent name-ID configuration. The current name-ID value itself stays as
            // it is.
            spProvidedId = this.getSPProvidedID(user, idpConfig);
            LOCATION.debugT("Service Provider MNI endpoint will send ManageNameIDRequest to change " +
                            "name id to Identity Provider: {0}; current name id: {1}; new name id: {2}; binding: {3} ",
                            new Object[]{idpConfig.getName(), currentNameId, spProvidedId, binding});
            mniRequest = createMNIRequest(spConfig, idpConfig, nameId, spProvidedId, false, binding, endpoint, auditData);
        } else {
            // Any action other than "terminate" or "change" fails here, after the user lookup but
            // before anything is built or changed.
            throw new SAML2Exception("Service Provider MNI endpoint has not received valid \"action\" parameter.");
        }
        mniRequest.setTerminate(isTerminate);
        // Called before any send step, while the response is still uncommitted. Its return value
        // becomes the relay state that travels with the redirect or POST message.
        String relayState = MNIStatusUtils.createReferrerCookie(request, response, mniRequest, isTerminate);
        // Bindings are compared by name. In each of the three branches the UME attribute and the
        // login-session principals are updated first, and the message is sent last.
        if (binding.getName().equals(SAML2Binding.HTTP_REDIRECT_BINDING.getName())) {
            String location = EndpointsUtil.getLocation(endpoint, idpConfig);
            // The redirect payload is built and, if configured, signed before the local updates. A
            // signing failure therefore stops the flow before user or session data change.
            RedirectPayloadDeflate redirectPayloadDeflate = prepareRedirectPayloadDeflate(mniRequest, spConfig, idpConfig, relayState);
            //update user and principal
            this.updateUser(user, spConfig, idpConfig, nameId.getName(), spProvidedId, isTerminate, false);
            // The current name-ID value is passed as the new value, so the sessions stay
            // registered under the same cluster key. Worked case for "change": name "abc" stays
            // "abc" and the principal gains the new SPProvidedID.
            this.updatePrincipal(spConfig, idpConfig, nameId, nameId.getName(), spProvidedId, isTerminate, true, false);
            redirectSendMNIRequest(response, mniRequest, spConfig, idpConfig, location, redirectPayloadDeflate, auditData);
        } else if (binding.getName().equals(SAML2Binding.HTTP_POST_BINDING.getName())) {
            String location = EndpointsUtil.getLocation(endpoint, idpConfig);
            //update user and principal
            this.updateUser(user, spConfig, idpConfig, nameId.getName(), spProvidedId, isTerminate, false);
            this.updatePrincipal(spConfig, idpConfig, nameId, nameId.getName(), spProvidedId, isTerminate, true, false);
            // The POST binding writes a self-submitting form to the browser carrying the signed or
            // unsigned request and the relay state.
            postSendMNIRequest(request, response, mniRequest, idpName, location, relayState, auditData);
        } else if (binding.getName().equals(SAML2Binding.SOAP_BINDING.getName())) {
            this.updateUser(user, spConfig, idpConfig, nameId.getName(), spProvidedId, isTerminate, false);
            this.updatePrincipal(spConfig, idpConfig, nameId, nameId.getName(), spProvidedId, isTerminate, true, false);
            // SOAP is a synchronous back-channel call. The identity provider's response is
            // returned here after its signature has been checked in soapSendMNIRequest.
            SAML2ManageNameIDResponse mniResponse = soapSendMNIRequest(response, mniRequest, spConfig, idpConfig, auditData);
            // The SOAP result goes straight to the status page with no relay state, because no
            // browser round trip through the identity provider happened.
            MNIStatusUtils.forwardToStatusPage(getServletContext(), request, response, mniResponse, spConfig, idpConfig, null, isTerminate);
        } else {
            // No local update has run when this is reached, because the updates happen only inside
            // the three supported branches.
            throw new SAML2Exception("Service Provider MNI endpoint does not support binding: " + binding.getName());
        }
    }
    
    /**
     * Reads the first value of the UME attribute configured as the SPProvidedID source, using the
     * namespace resolved by ServiceProviderUtil. A missing attribute name is a configuration
     * error; an absent or empty value array yields null.
     */
    private String getSPProvidedIDAttribute(IUser user, SAML2IdentityFederationTrustedIdP persistentConfig) 
            throws SAML2Exception {
        String attributeNamespace = ServiceProviderUtil.resolveNamespace(persistentConfig.getSPProvidedIdUMEAttributeNamespace());
        String attributeName = persistentConfig.getSPProvidedIdUMEAttributeName();
        if ((attributeName == null) || (attributeName.isEmpty())) {
            throw new SAML2Exception("Persistent name-id configuration for trusted IdP does not have attribute name configured for SPProvidedID.");
        }
        
        if (LOCATION.beDebug()) {
            LOCATION.debugT("SPProvidedID user attribute configured in persistent name-id configuration: [{0}:{1}]",
                             new Object[]{attributeNamespace, attributeName});
        }
        // user.getAttribute may return null or an empty array. Both cases are treated as "not set"
        // and return null.
        String[] attributeValue = user.getAttribute(attributeNamespace, attributeName);
        if ((attributeValue == null) || (attributeValue.length == 0)) {
            LOCATION.debugT("User does not have SPProvidedID attribute set.");
            return null;
        } else {
            LOCATION.debugT("User SPProvidedID attribute: {0}", new Object[]{attributeValue[0]});
            // Only the first value is used when the attribute holds several.
            return attributeValue[0];
        }
    }
    
    /**
     * Chooses the SPProvidedID according to the persistent name-ID federation's source option.
     * USER_ATTRIBUTE returns the stored attribute or a newly generated ID, LOGON_ID returns the
     * user's logon name, and LOGON_ALIAS returns the first logonalias value. Any other option, or
     * a missing or unsupported persistent configuration, throws.
     */
    private String getSPProvidedID(IUser user, SAML2TrustedIdP idpConfig) throws SAML2Exception {
        
        SAML2IdentityFederationTrustedIdP persistentConfig = idpConfig.getIdentityFederation(SAML2NameIdFormat.PERSISTENT.getName());
        if (persistentConfig != null && persistentConfig.isSupported()) {
            SPProvidedIDTrustedIdPOption spProvidedIdOption = persistentConfig.getSPProvidedIdSource();
            if (SPProvidedIDTrustedIdPOption.USER_ATTRIBUTE == spProvidedIdOption) {
                String attributeValue = this.getSPProvidedIDAttribute(user, persistentConfig);
                if (attributeValue == null) {
                    // The generated value is returned but not stored here. updateUser later
                    // persists it through setSPProvidedIDAsUserAttribute, because the attribute is
                    // still empty at that point.
                    String spProvidedId = SAML2IDGenerator.generateSPProvidedID();
                    if (LOCATION.beDebug()) {
                        LOCATION.debugT("SPProvidedID is empty in user attribute. Newly generated SPProvidedID: {0}",
                                         new Object[]{spProvidedId});
                    }
                    return spProvidedId;
                } else {
                    if (LOCATION.beDebug()) {
                        LOCATION.debugT("SPProvidedID retrieved from user attribute: {0}",
                                         new Object[]{attributeValue});
                    }
                    return attributeValue;
                }
            } if (SPProvidedIDTrustedIdPOption.LOGON_ID == spProvidedIdOption) {
                if (LOCATION.beDebug()) {
                    LOCATION.debugT("SPProvidedID retrieved from user logon ID: {0}", new Object[]{user.getName()});
                }
                // The ifs are chained without else, but each earlier branch returns, so exactly
                // one option branch can produce a value.
                return user.getName();
            } if (SPProvidedIDTrustedIdPOption.LOGON_ALIAS == spProvidedIdOption) {
                // LOGON_ALIAS reads the UME logonalias attribute. Unlike USER_ATTRIBUTE, a missing
                // value is an error here rather than a reason to generate a new ID.
                String[] aliasValue = user.getAttribute("com.sap.security.core.usermanagement", "logonalias");
                if (aliasValue == null || aliasValue.length == 0) {
                    throw new SAML2Exception("Logon alias is configured as SPProvidedID but the user does not have logon alias set.");
                }
                if (LOCATION.beDebug()) {
                    LOCATION.debugT("SPProvidedID retrieved from user alias: {0}", new Object[]{aliasValue[0]});
                }
                return aliasValue[0];
            }
            // Reached when the persistent configuration is supported but its source option matches
            // none of the three handled values, including null.
            LOCATION.debugT("Failing persistent configuration {0}\n with sp provided id {1}", new Object[] { persistentConfig, spProvidedIdOption });
            throw new SAML2Exception("Persistent name-id configuration does not have SPProvidedID trusted IdP option configured."); 

        }
        // Reached when no persistent federation is configured or it is marked unsupported. The
        // SPProvidedID is tied to the persistent format, so there is nothing to return.
        SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000111",
                         "Service Provider does not support Name ID Format [{0}] for trusted Identity Provider [{1}]. ",
                         new Object[]{SAML2NameIdFormat.PERSISTENT.getName(), idpConfig.getName()});
        throw new SAML2Exception("Persistent name id format is not supported.");
    }
    
    
    
    
    /**
     * Dispatches a decoded redirect payload by its runtime type, passing the redirect payload
     * along so that the signature check and the audit can see the binding-level signature. Any
     * other type is logged and answered with 400.
     */
    private void handleGetRequest(HttpServletRequest request,
                                  HttpServletResponse response,
                                  SAML2Config saml2Config,
                                  SAML2LocalSP spConfig,
                                  RedirectPayloadDeflate redirectPayload,
                                  Object payload,
                                  String relayState)
        throws SAML2EndpointException, SAML2Exception {
        SAML2Binding binding = SAML2Binding.HTTP_REDIRECT_BINDING;
        if (payload instanceof SAML2ManageNameIDRequest) {
            SAML2ManageNameIDRequest mniRequest = (SAML2ManageNameIDRequest) payload;
            if (LOCATION.beInfo()) {
                String signed = redirectPayload.isSigned() ? "signed" : "unsigned";
                // The issuer helper parses the message as a side effect. At info level, parsing,
                // and any parse failure, therefore happen here, before dispatch.
                LOCATION.infoT("Received {0} ManageNameIDRequest from Identity Provider: {1} through binding: {2}\nSAML2 message:\n {3}",
                               new Object[]{signed, getMNIRequestIssuer(mniRequest), binding.getName(), mniRequest.getXMLRepresentation()});
            }
            onReceivedMNIRequest(request, response, redirectPayload, mniRequest, binding, saml2Config, spConfig, relayState);
        }
        else if (payload instanceof SAML2ManageNameIDResponse) {
            SAML2ManageNameIDResponse mniResponse = (SAML2ManageNameIDResponse) payload;
            // The signed label is computed outside the info-level check here, unlike the request
            // branch, but it is only used for logging.
            String signed = redirectPayload.isSigned() ? "signed" : "unsigned";
            if (LOCATION.beInfo()) {
                LOCATION.infoT("Received {0} ManageNameIDResponse from Identity Provider: {1} through binding: {2}\nSAML2 message:\n {3}",
                               new Object[]{signed, getMNIResponseIssuer(mniResponse), binding.getName(), mniResponse.getXMLRepresentation()});
            }
            onReceivedMNIResponse(request, response, redirectPayload, mniResponse, binding, saml2Config, spConfig, relayState);
        }
        else {            
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010067", 
                             "Service Provider MNI endpoint received unsupported protocol message through binding: [{0}]\n Message: \n[{1}]",
                             new Object[]{binding.getName(), payload});
            throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST,
                                             "Service Provider MNI endpoint has received unsupported protocol message.");
        }
    }

    /**
     * Decides between POST and SOAP from the request again, checks that the SP allows that
     * binding, and for SOAP applies the back-channel permission check before reading the body.
     * Only SAML2Exception is translated into an endpoint exception with Requester and
     * RequestUnsupported status; endpoint exceptions from below pass through unchanged.
     */
    private void handlePostRequest(HttpServletRequest request,
                                   HttpServletResponse response,
                                   SAML2Config saml2Config,
                                   SAML2LocalSP spConfig,
                                   String relayState)
        throws SAML2EndpointException, SAML2Exception {
        try {
            // determine binding
            SAML2Binding binding = EndpointsUtil.isSoapRequest(request) ? SAML2Binding.SOAP_BINDING : SAML2Binding.HTTP_POST_BINDING;
            //check if binding is supported
            EndpointsUtil.checkMNISupportedBinding(spConfig, binding);
            if (binding == SAML2Binding.HTTP_POST_BINDING) {
                processPostRequest(request, response, saml2Config, spConfig, relayState, binding);
            }
            else {
                // The permission check runs before message extraction, so an unauthorised
                // back-channel caller gets 401 before its body is parsed.
                checkAccessSOAP(request, response, spConfig);
                processSoapRequest(request, response, saml2Config, spConfig, relayState, binding);
            }
        }
        catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Service Provider MNI endpoint could not process MNI request.", e);
            SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010068", 
                             "Service Provider MNI endpoint could not process MNI request. Reason: {0}",
                             new Object[]{e.getMessage()});
            throw new SAML2EndpointException("Service Provider MNI endpoint could not process MNI request.",
                                             "urn:oasis:names:tc:SAML:2.0:status:Requester",
                                             "urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported",
                                             null, false);
        }
    }
    
    /**
     * Extracts the SAML message from the SOAP envelope. Only a ManageNameIDRequest is accepted on
     * this back channel; responses to SP-initiated SOAP requests are read on their own connection
     * in soapSendMNIRequest.
     */
    private void processSoapRequest(HttpServletRequest request,
            HttpServletResponse response,
            SAML2Config saml2Config,
            SAML2LocalSP spConfig,
            String relayState, 
            SAML2Binding binding)
                throws SAML2EndpointException, SAML2Exception {
        SAML2RequestBase saml2Request = null;
        try {
            // A malformed or unreadable SOAP body is reported with Requester and
            // RequestUnsupported status rather than as a parse error.
            saml2Request = SOAPHTTPBinding.extractSAMLRequest(request);
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR,
                    "Service Provider MNI Endpoint could not extract SAML2 message from request.", e);
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010067",
                    "Service Provider MNI endpoint received unsupported protocol message.");
            throw new SAML2EndpointException("Service Provider MNI endpoint received unsupported protocol message.",
                    "urn:oasis:names:tc:SAML:2.0:status:Requester",
                    "urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported",
                    null, false);
        }
        if (saml2Request instanceof SAML2ManageNameIDRequest) {            
            SAML2ManageNameIDRequest mniRequest = (SAML2ManageNameIDRequest) saml2Request;
            // Parsed before logging and the partner check, because both need the issuer.
            mniRequest.parse();
            if (LOCATION.beInfo()) {
                String signed = mniRequest.isSigned() ? "signed" : "unsigned";
                LOCATION.infoT("Received {0} ManageNameIDRequest from Identity Provider: {1} through binding: {2}\nSAML2 message:\n {3}",
                        new Object[]{signed, getMNIRequestIssuer(mniRequest), binding.getName(), mniRequest.getXMLRepresentation()});
            }
            // A missing issuer passes null to the partner check. onReceivedMNIRequest then rejects
            // a request without an issuer with status 400 through getMNIRequestIssuer.
            try {
                // the back channel's caller, if authenticated, must be the IdP the request comes from
                SAML2CommonServicesManager.getInstance().getEndpointSecurityManagerInstance().checkPartner(request,
                    mniRequest.getIssuer() == null ? null : saml2Config.getTrustedProvider(mniRequest.getIssuer().getName()));
            } catch (AccessControlException ace) {
                // A failed partner check becomes 401 with the access-control message.
                throw new SAML2EndpointException(HttpServletResponse.SC_UNAUTHORIZED, ace.getMessage());
            }
            // The redirect payload is null for non-redirect bindings. validateMNIRequestSignature
            // dispatches by binding, so the redirect branch that reads the payload is not taken
            // here.
            onReceivedMNIRequest(request, response, null, mniRequest, binding, saml2Config, spConfig, relayState);
        } else {            
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010067", 
                             "Service Provider MNI endpoint received unsupported protocol message.");
            throw new SAML2EndpointException("Service Provider MNI endpoint received unsupported protocol message.",
                                             "urn:oasis:names:tc:SAML:2.0:status:Requester",
                                             "urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported",
                                             null, false);
        }
    }

    /**
     * A POST form carries either a SAML request or a SAML response. The request is tried first,
     * then the response; when neither is present the message is rejected as unsupported.
     */
    private void processPostRequest(HttpServletRequest request, 
                                    HttpServletResponse response, 
                                    SAML2Config saml2Config, 
                                    SAML2LocalSP spConfig, 
                                    String relayState, 
                                    SAML2Binding binding) throws SAML2Exception, SAML2EndpointException {
        String saml2Message = HTTPPostBinding.extractSAMLRequest(request);
        if (saml2Message != null) {
            // The raw form value is handed to the protocol factory and parsed at once, so
            // malformed XML fails here, before any configuration lookup.
            SAML2ManageNameIDRequest mniRequest = SAML2ProtocolFactory.getInstance().createManageNameIDRequest(saml2Message);
            mniRequest.parse();
            if (LOCATION.beInfo()) {
                String signed = mniRequest.isSigned() ? "signed" : "unsigned";
                LOCATION.infoT("Received {0} ManageNameIDRequest from Identity Provider: {1} through binding: {2}\nSAML2 message:\n {3}",
                               new Object[]{signed, getMNIRequestIssuer(mniRequest), binding.getName(), mniRequest.getXMLRepresentation()});
            }
            onReceivedMNIRequest(request, response, null, mniRequest, binding, saml2Config, spConfig, relayState);
        }
        else {
            // Only a form without a request reaches this point. A ManageNameIDResponse posted here
            // completes an SP-initiated flow that used the POST binding.
            saml2Message = HTTPPostBinding.extractSAMLResponse(request);
            if (saml2Message == null) {
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010067", 
                                 "Service Provider MNI endpoint received unsupported protocol message.");
                throw new SAML2EndpointException("Service Provider MNI endpoint received unsupported protocol message.",
                                                 "urn:oasis:names:tc:SAML:2.0:status:Requester",
                                                 "urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported",
                                                 null, false);                
            }
            SAML2ManageNameIDResponse mniResponse = SAML2ProtocolFactory.getInstance().createManageNameIDResponse(saml2Message);
            mniResponse.parse();
            if (LOCATION.beInfo()) {
                String signed = mniResponse.isSigned() ? "signed" : "unsigned";
                LOCATION.infoT("Received {0} ManageNameIDResponse from Identity Provider: {1} through binding: {2}\nSAML2 message:\n {3}",
                               new Object[]{signed, getMNIResponseIssuer(mniResponse), binding.getName(), mniResponse.getXMLRepresentation()});
            }
            onReceivedMNIResponse(request, response, null, mniResponse, binding, saml2Config, spConfig, relayState);
        }
    }
    
    /**
     * Completes an SP-initiated flow: parses the identity provider's response, finds that provider
     * by issuer, validates the signature for the binding, writes an audit line and forwards to the
     * status page with the relay state. Nothing about the user is changed here, because the local
     * updates were made before the request was sent.
     */
    private void onReceivedMNIResponse(HttpServletRequest request,
                                       HttpServletResponse response,
                                       RedirectPayloadDeflate redirectPayload,
                                       SAML2ManageNameIDResponse mniResponse,
                                       SAML2Binding binding,
                                       SAML2Config saml2Config,
                                       SAML2LocalSP spConfiguration,
                                       String relayState)
        throws SAML2EndpointException {
        try {
            // A parse failure becomes a 400 endpoint exception carrying the parser's reason.
            mniResponse.parse();
        }
        catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not parse ManageNameIDResponse.", e);
            SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010070", 
                             "Service Provider MNI endpoint could not parse ManageNameIDResponse received. Reason: {0}",
                             new Object[]{e.getMessage()});
            throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST, 
                                             "Service Provider MNI endpoint received malformed ManageNameIDResponse "+
                                             "that could not be parsed. Reason: " + e.getMessage());
        }
        String idpName = getMNIResponseIssuer(mniResponse);
        // The response ID is passed so that a failed lookup can refer to the message.
        SAML2TrustedIdP idpConfig = EndpointsUtil.getTrustedIdPConfiguration(saml2Config, idpName, mniResponse.getID());
        boolean isSignedOnBindingLevel = false;
        // For redirect, the signature of the redirect payload is checked. For POST, the signature
        // carried in the response itself is checked.
        if (SAML2Binding.HTTP_REDIRECT_BINDING.equals(binding)) {
            validateRedirectMessageSignature(redirectPayload, mniResponse.getID(), spConfiguration, idpConfig);
            // Only the redirect binding has a binding-level signature, so the flag stays false for
            // POST.
            isSignedOnBindingLevel = redirectPayload.isSigned();
        }
        else {
            validatePostMNIResponseSignature(mniResponse, spConfiguration, idpConfig);
        }
        //audit
        auditData = new AuditData();
        auditData.setMNIResponse(mniResponse);
        auditData.setSignedOnBindingLevel(isSignedOnBindingLevel);
        String auditMessage = CommonSAML2Utils.getReceivedMNIResponseAuditString(auditData);
        CommonSAML2Utils.getAuthenticationCategory().infoT(LOCATION, auditMessage);

        MNIStatusUtils.forwardToStatusPage(getServletContext(), request, response, mniResponse, spConfiguration, idpConfig, relayState);
    }
    
    /**
     * IdP-initiated flow shared by all three bindings. The order matters: feature switch, issuer
     * and issue-instant checks, IdP lookup, signature validation, encryption handling, content
     * validation, user lookup, attribute update, session update, audit, and finally the Success
     * response. Failures after the IdP is known carry the request ID and IdP name, so the error
     * can be tied to this request and provider.
     */
    private void onReceivedMNIRequest(HttpServletRequest request,
                                      HttpServletResponse response, 
                                      RedirectPayloadDeflate redirectPayload,
                                      SAML2ManageNameIDRequest mniRequest, 
                                      SAML2Binding binding,
                                      SAML2Config saml2Config,
                                      SAML2LocalSP spConfig,
                                      String relayState)
        throws SAML2EndpointException {
        if (!spConfig.isIdPInitiatedMNIEnabled()) {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010071", 
                             "IdP initiated MNI functionality is disabled by configuration.");
            // A disabled feature is refused with 403 before the message is even inspected for its
            // issuer.
            throw new SAML2EndpointException(HttpServletResponse.SC_FORBIDDEN, 
                                             "IdP initiated MNI functionality is disabled by configuration.");
        }

        String idpName = getMNIRequestIssuer(mniRequest);
        // The issue instant is checked against the SP configuration before the trusted-provider
        // lookup, using the issuer name just extracted.
        EndpointsUtil.checkIssueInstant(mniRequest, spConfig, idpName);
        SAML2TrustedIdP idpConfig = EndpointsUtil.getTrustedIdPConfiguration(saml2Config, idpName, mniRequest.getID());
        if (LOCATION.beInfo()) {
            LOCATION.infoT("Trusted Identity Provider configuration: \n{0}", new Object[]{idpConfig.toString()});
        }

        // validate signature
        validateMNIRequestSignature(redirectPayload, mniRequest, binding, spConfig, idpConfig);
 
        // get Manage Name ID endpoint from configuration
        SAML2Endpoint endpoint = getMNIEndpoint(idpConfig, binding);
        // The endpoint and the signing decision are taken before the name ID is handled, so a
        // missing endpoint for this binding fails before any user data are touched.
        boolean shouldSignResponse = EndpointsUtil.shouldSignMNIMessage(idpConfig, binding);

        // perform decryption if needed
        EndpointsUtil.checkMNIEncryptionRequirements(request, spConfig, idpConfig, mniRequest);

        // validate request
        validateMNIRequest(mniRequest);

        // get name ID
        SAML2NameID oldNameId = EndpointsUtil.getNameId(mniRequest, spConfig, idpConfig);

        // check if federated user is found
        IUser user = EndpointsUtil.findFederatedUser(oldNameId, idpConfig);
        // The old name ID identifies the user. A miss yields Responder status with the request ID
        // and IdP name.
        if (user == null) {
            throw new SAML2EndpointException("Service Provider MNI endpoint could not find federated user by name-id: " +
                                             oldNameId.getName(),
                                             "urn:oasis:names:tc:SAML:2.0:status:Responder", null,
                                             mniRequest.getID(), idpConfig.getName());
        }
        // Only SOAP counts as back channel. The flag is passed to updatePrincipal as
        // isCurrentSession.
        boolean isFrontChannel = (binding != SAML2Binding.SOAP_BINDING);
        // get new id and update user
        SAML2NewID newNameId = null;
        String newNameIdValue = null;
        // Terminate requests skip the new ID, so newNameIdValue stays null. updateUser then clears
        // the stored values, and updatePrincipal builds principals with no new cluster key.
        if (!mniRequest.isTerminate()) {
            newNameId = EndpointsUtil.getNewNameId(mniRequest, spConfig, idpConfig);
            if (newNameId == null) {
                throw new SAML2EndpointException("Service Provider MNI endpoint received MNI request that does not contain new id.",
                                                 "urn:oasis:names:tc:SAML:2.0:status:Requester",
                                                 "urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported",
                                                 mniRequest.getID(), idpConfig.getName());
            }
            // A change request must carry a new ID. A null result from getNewNameId is answered
            // with Requester and RequestUnsupported status.
            newNameIdValue = newNameId.getNewID(); 
        }
        try {
            // spProvidedId is null because an IdP-initiated change stores the new persistent
            // name-ID value, not an SPProvidedID.
            this.updateUser(user, spConfig, idpConfig, newNameIdValue, null, mniRequest.isTerminate(), true);
        } catch (SAML2Exception exc) {
            LOCATION.traceThrowableT(Severity.ERROR, "Service Provider MNI endpoint could not update attributes of user: " + user.getName(), exc);
            throw new SAML2EndpointException("Service Provider MNI endpoint could not update attributes of user. ",
                                             "urn:oasis:names:tc:SAML:2.0:status:Responder", null,
                                             mniRequest.getID(), idpConfig.getName());
        }

        // Update Principal
        try {
            // updatePrincipal throws when no login session matches the old cluster name ID. That
            // is reported here as a Responder failure, after the user attribute has already been
            // written.
            this.updatePrincipal(spConfig, idpConfig, oldNameId, newNameIdValue, null, mniRequest.isTerminate(), isFrontChannel, true);
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Service Provider MNI endpoint could not update principal.", e);
            throw new SAML2EndpointException("Service Provider MNI endpoint could not update principal.",
                                             "urn:oasis:names:tc:SAML:2.0:status:Responder", null,
                                             mniRequest.getID(), idpConfig.getName());
        }
        //audit
        auditReceivedMNIRequest(redirectPayload, mniRequest, oldNameId, newNameId);        

        // The Success response refers to the request through InResponseTo and has no second-level
        // code or status message.
        SAML2ManageNameIDResponse mniResponse = createMNIResponse(mniRequest.getID(), "urn:oasis:names:tc:SAML:2.0:status:Success",
                                                                  null, null,
                                                                  spConfig, idpConfig, endpoint,
                                                                  shouldSignResponse);
        // The response goes back over the same binding the request arrived on, to the response
        // location of the endpoint chosen above.
        sendMNIResponse(request, response, binding, spConfig, relayState, idpName, idpConfig, endpoint, mniResponse);
    }

    /**
     * Selects the signature rule for the binding. The redirect branch reads the redirect payload,
     * which is non-null only on the GET path. An unknown binding raises IllegalStateException,
     * which is not an endpoint exception and so reaches the generic catch in doGet or doPost.
     */
    private void validateMNIRequestSignature(RedirectPayloadDeflate redirectPayload,
                                             SAML2ManageNameIDRequest mniRequest,
                                             SAML2Binding binding,
                                             SAML2LocalSP spConfig,
                                             SAML2TrustedIdP idpConfig)
        throws SAML2EndpointException {
        if (binding == SAML2Binding.HTTP_REDIRECT_BINDING) {
            validateRedirectMessageSignature(redirectPayload, mniRequest.getID(), spConfig, idpConfig);
        }
        else if (binding == SAML2Binding.HTTP_POST_BINDING) {
            validatePostMNIRequestSignature(mniRequest, spConfig, idpConfig);
        }
        else if (binding == SAML2Binding.SOAP_BINDING) {
            validateSoapMessageSignature(mniRequest, spConfig, idpConfig);
        }
        else {
            throw new IllegalStateException("Unknown binding.");
        }
    }

    /**
     * Resolves the response location once and sends the finished response over the given binding.
     * Any binding other than the three supported ones raises IllegalStateException.
     */
    private void sendMNIResponse(HttpServletRequest request, HttpServletResponse response, SAML2Binding binding,
                                 SAML2LocalSP spConfig, String relayState, String idpName, SAML2TrustedIdP idpConfig,
                                 SAML2Endpoint endpoint, SAML2ManageNameIDResponse mniResponse)
        throws SAML2EndpointException {
        String location = EndpointsUtil.getResponseLocation(endpoint, idpConfig);
        if (binding == SAML2Binding.HTTP_REDIRECT_BINDING) {
            redirectSendMNIResponse(response, mniResponse, spConfig, idpConfig, relayState, location);
        }
        else if (binding == SAML2Binding.HTTP_POST_BINDING) {
            postSendMNIResponse(request, response, mniResponse, idpName, relayState, location);
        }
        else if (binding == SAML2Binding.SOAP_BINDING) {
            soapSendMNIResponse(response, mniResponse, idpName, location);
        }
        else {
            throw new IllegalStateException("Unknown binding.");
        }
    }

    /**
     * Replaces the shared auditData field with the received request and its old and new name IDs.
     * The binding-level signing flag is set only for redirect, where a payload exists.
     */
    private void auditReceivedMNIRequest(RedirectPayloadDeflate redirectPayload,
                                         SAML2ManageNameIDRequest mniRequest,
                                         SAML2NameID oldNameId, SAML2NewID newNameId) {
        auditData = new AuditData();
        auditData.setMNIRequest(mniRequest);
        auditData.setNameID(oldNameId);
        auditData.setNewNameID(newNameId);
        if (redirectPayload != null) {
            auditData.setSignedOnBindingLevel(redirectPayload.isSigned());
        }
        String auditMessage = CommonSAML2Utils.getReceivedMNIRequestAuditString(auditData);
        CommonSAML2Utils.getAuthenticationCategory().infoT(LOCATION, auditMessage);
    }

    /**
     * Enforces the structural rules for a received request. A terminate request carries no new ID,
     * and at most one of NewID and NewEncryptedID, and at most one of NameID and EncryptedID, may
     * be present. Example: a terminate request with a NewID fails the first check, and a change
     * request carrying both NewID and NewEncryptedID fails the second.
     */
    private void validateMNIRequest(SAML2ManageNameIDRequest mniRequest) throws SAML2EndpointException {
        if (mniRequest.isTerminate() && ((mniRequest.getNewID() != null) || (mniRequest.getEncryptedNewID() != null))) {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010073", 
                             "Service Provider MNI endpoint received terminate ManageNameIDRequest "+
                             "that contains either NewEncryptedID or NewID.");
            throw new SAML2EndpointException("Service Provider MNI endpoint received terminate ManageNameIDRequest "+
                                             "that contains either NewEncryptedID or NewID.");
        }
        if ((mniRequest.getNewID() != null) && (mniRequest.getEncryptedNewID() != null)) {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010074", 
                             "Service Provider MNI endpoint received ManageNameIDRequest that contains "+
                             "both NewEncryptedID and NewID.");
            throw new SAML2EndpointException("Service Provider MNI endpoint received ManageNameIDRequest "+
                                             "that contains both NewEncryptedID and NewID.");
        }
        if ((mniRequest.getNameID() != null) && (mniRequest.getEncryptedNameID() != null)) {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010075", 
                             "Service Provider MNI endpoint received ManageNameIDRequest that contains "+
                             "both EncryptedID and NameID.");
            throw new SAML2EndpointException("Service Provider MNI endpoint received ManageNameIDRequest "+
                                             "that contains both EncryptedID and NameID.");            
        }
    }
    
    /**
     * Updates the UME copy of the federation in one of three ways. Terminate clears the persistent
     * name-ID value and, conditionally, the SPProvidedID attribute. An IdP-initiated change stores
     * the new persistent name-ID value. An SP-initiated change stores only the SPProvidedID.
     */
    private void updateUser(IUser user,
            SAML2LocalSP spConfig,
            SAML2TrustedIdP idpConfig,
            String newNameIdValue,
            String spProvidedId,
            boolean isTerminate,
            boolean isIdPInitiated) throws SAML2EndpointException, SAML2Exception {
        if (isTerminate) {
            EndpointsUtil.setPersistentNameIdValue(idpConfig, user, null);
            // Passing null here means "clear". setSPProvidedIDAsUserAttribute clears the attribute
            // only when its current value has the generated-ID prefix.
            this.setSPProvidedIDAsUserAttribute(idpConfig, user, null);
        } else {
            if (isIdPInitiated) {
                EndpointsUtil.setPersistentNameIdValue(idpConfig, user, newNameIdValue);
            } else {
                // Persists the SPProvidedID chosen in sendMNIRequest, so an ID generated there is
                // written to the user before it is sent to the identity provider.
                this.setSPProvidedIDAsUserAttribute(idpConfig, user, spProvidedId);
            }
        }
    }
    
    /**
     * Only the USER_ATTRIBUTE source changes UME data. With LOGON_ID or LOGON_ALIAS nothing is
     * written, because those values come from the user's logon data. A missing or unsupported
     * persistent configuration throws, on terminate as well.
     */
    private void setSPProvidedIDAsUserAttribute(SAML2TrustedIdP idpConfig, IUser user, String spProvidedId) throws SAML2Exception {        
        SAML2IdentityFederationTrustedIdP persistentConfig = idpConfig.getIdentityFederation(SAML2NameIdFormat.PERSISTENT.getName());
        if (persistentConfig != null && persistentConfig.isSupported()) {
            SPProvidedIDTrustedIdPOption spProvidedIdOption = persistentConfig.getSPProvidedIdSource();
            if (SPProvidedIDTrustedIdPOption.USER_ATTRIBUTE == spProvidedIdOption) {
                String attributeValue = this.getSPProvidedIDAttribute(user, persistentConfig);
                // Worked cases: terminate with a stored value starting "NID-SP-P-" clears it;
                // terminate with a stored value without that prefix leaves it; change with nothing
                // stored writes the new value; change with any stored value writes nothing.
                boolean shouldUpdate = false;
                if (spProvidedId == null) {
                    // on terminate, clear the attribute only if its value has the "NID-SP-P-" prefix
                    shouldUpdate = (attributeValue != null) && attributeValue.startsWith("NID-SP-P-");
                } else {
                    // an existing SPProvidedID attribute is kept
                    shouldUpdate = (attributeValue == null);
                }
                if (shouldUpdate) {
                    try {
                        String attributeNamespace = ServiceProviderUtil.resolveNamespace(persistentConfig.getSPProvidedIdUMEAttributeNamespace());
                        String attributeName = persistentConfig.getSPProvidedIdUMEAttributeName();
                        // A mutable user object is fetched by unique ID. The attribute change
                        // takes effect only after the save and commit below.
                        IUserMaint um = UMFactory.getUserFactory().getMutableUser(user.getUniqueID());
                        if (spProvidedId == null) {
                            //remove all attribute values
                            um.setAttribute(attributeNamespace, attributeName, null);                            
                        } else {
                            um.setAttribute(attributeNamespace, attributeName, new String[] { spProvidedId});
                        }
                        // Save and commit run in this order. Any exception from them, or from the
                        // steps before, is traced and rethrown as a SAML2Exception with the cause
                        // attached.
                        um.save();
                        um.commit();
                        if (LOCATION.beDebug()) {
                            LOCATION.debugT("SPProvidedID [{0}] successfully persisted in the UME as attribute of user [{1}].",
                                    new Object[]{spProvidedId, user.getName()});
                        }
                    } catch (Exception e) {
                        LOCATION.traceThrowableT(Severity.ERROR, "Could not set SPProvidedID as user attribute.", e);
                        throw new SAML2Exception("Could not set SPProvidedID as user attribute.", e);
                    }
                }
            }
        } else {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000111",
                    "Service Provider does not support Name ID Format [{0}] for trusted Identity Provider [{1}]. ",
                    new Object[]{SAML2NameIdFormat.PERSISTENT.getName(), idpConfig.getName()});
            throw new SAML2Exception("Persistent name id format is not supported.");
        }
    }

    /**
     * Finds the login sessions registered under a cluster key composed from the SP name, the IdP
     * name and the current name-ID value. It replaces the SAML2Principal in each with one carrying
     * the new values. Worked case for an IdP change from "abc" to "xyz": the lookup key is built
     * from "abc" and the sessions are re-registered under the key built from "xyz".
     */
    private void updatePrincipal(SAML2LocalSP spConfig, SAML2TrustedIdP idpConfig,
                                 SAML2NameID currentNameId, String newNameIdValue, String spProvidedId,
                                 boolean isTerminate, boolean isCurrentSession, boolean isIdPInitiated) 
        throws SAML2Exception {
        String clusterNameIdValue = ServiceProviderUtil.composeClusterNameIdValue(spConfig.getName(),
                                                                                  idpConfig.getName(),
                                                                                  currentNameId.getName());
        String newClusterNameIdValue = null;
        // For terminate the new value is null, so the new cluster key stays null and is passed
        // that way to the session manager.
        if (newNameIdValue != null) {
            newClusterNameIdValue = ServiceProviderUtil.composeClusterNameIdValue(spConfig.getName(),
                                                                                  idpConfig.getName(),
                                                                                  newNameIdValue);
        }
        
        // The result is empty when the reflective method is missing or its call fails. That leads
        // to the exception at the end of this method.
        Collection<ClientContext> ctxs = this.sessionManagerGetLoginSessionByPrincipalNameID(clusterNameIdValue);
        if (!ctxs.isEmpty()) {
            if (LOCATION.beDebug()) {
                LOCATION.debugT("{0} client contexts found by clusterNameID [{1}}].",
                                new Object[]{ctxs.size(), clusterNameIdValue});
            }
            for (ClientContext clientContext : ctxs) {
                // The concrete ClientContextImpl is needed to reach the login session and its
                // Subject.
                Subject subject = ((ClientContextImpl) clientContext).loginSession().getSubject();
                if (LOCATION.beDebug()) {
                    LOCATION.debugT("Subject in login session to be updated: \n{0}", new Object[]{subject});
                }

                // Each matched session must hold a SAML2Principal. The loop stops with an
                // exception at the first session that does not.
                Set<SAML2Principal> principals = subject.getPrincipals(SAML2Principal.class);
                if ((principals == null) || (principals.isEmpty())) {
                    throw new SAML2Exception("Current subject does not contain SAML2Principal");
                }
                // When the Subject holds several SAML2Principals, the one returned first by the
                // set's iterator is used as the template.
                SAML2Principal saml2Principal = principals.iterator().next();
                if (LOCATION.beDebug()) {
                    LOCATION.debugT("Current SAML2Principal found to be updated: {0}", new Object[]{saml2Principal});
                }
                // The replacement is built from the old principal plus the new name-ID value, the
                // SPProvidedID and the terminate flag.
                SAML2Principal newPrincipal = new SAML2Principal(saml2Principal, newNameIdValue, 
                        spProvidedId,
                        isTerminate);
                if (LOCATION.beDebug()) {
                    LOCATION.debugT("New SAML2Principal created: {0}", new Object[]{newPrincipal});
                }
                // Failures inside this helper are only traced, so the loop continues and the
                // caller sees success.
                sessionManagerUpdatePrincipal(newPrincipal, clientContext, newClusterNameIdValue);
                LOCATION.debugT("SAML2Principal successfully updated in login session.");
            }
        } else {
              // For IdP-initiated flows the SPProvidedID in this message is null, because none is
              // passed in that case.
              throw new SAML2Exception("Could not find login session by principal NameID [" +
            		  currentNameId.getName() + "] and SPProvidedID [" + spProvidedId + "].");
        }
    }

    /**
     * Builds a response with a fresh UUID, the current time and the given top-level status. It
     * sets the issuer to the SP name, InResponseTo when a request ID is known, the Destination for
     * front-channel endpoints and the status message. Signing comes last so the signature covers
     * every field set before it.
     */
    private SAML2ManageNameIDResponse createMNIResponse(String requestId,
                                                        String topLevelCode,
                                                        String secondLevelCode,
                                                        String mniStatusMsg,
                                                        SAML2LocalSP spConfig, 
                                                        SAML2TrustedIdP idpConfig,
                                                        SAML2Endpoint endpoint,
                                                        boolean shouldSignResponse)
        throws SAML2EndpointException {
        SAML2ManageNameIDResponse mniResponse = null;
        try {
            mniResponse = SAML2ProtocolFactory.getInstance().createManageNameIDResponse(SAML2Utils.generateUUID(),
                                                                                        topLevelCode,
                                                                                        Calendar.getInstance().getTime());
        }
        catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not create ManageNameIDResponse.", e);
            SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010078", 
                             "Service Provider MNI endpoint could not create ManageNameIDResponse. Reason: {0}",
                             new Object[]{e.getMessage()});
            throw new SAML2EndpointException("Service Provider MNI endpoint could not create ManageNameIDResponse. Reason: " +
                                             e.getMessage());
        }
        // The second-level status is optional. The Success response passes null and leaves it
        // unset.
        if (secondLevelCode != null) {
            mniResponse.setSecondLevelStatusCode(secondLevelCode);
        }
        SAML2NameID nameID = SAML2DataFactory.getInstance().createSAML2NameID(spConfig.getName());
        mniResponse.setIssuer(nameID);
        if (requestId != null) {
            mniResponse.setInResponseTo(requestId);
        }
        // A SOAP response has no Destination. Front-channel responses carry the endpoint's
        // response location.
        if (!SAML2Binding.SOAP_BINDING.equals(endpoint.getBinding())) {
            String location = EndpointsUtil.getResponseLocation(endpoint, idpConfig);
            mniResponse.setDestination(location);
        }
        
        // The status message is null for the Success response and is the exception text for error
        // responses.
        mniResponse.setStatusMessage(mniStatusMsg);
        
        if (shouldSignResponse) {
            // The private key is fetched outside the try, so a failure there propagates unchanged
            // instead of being turned into the Responder error below.
            PrivateKey privateKey = EndpointsUtil.getPrivateKeyForSignature(spConfig, idpConfig, requestId);
            try {
                // The SP certificate is embedded in the signature only when the SP configuration
                // asks for it; otherwise null is passed.
                Certificate cert = spConfig.isToIncludeCertInSignature() ? spConfig.getCertificateForSignature() : null;
                mniResponse.setDigestAlgorithm(idpConfig.getDigestAlgorithm().toString());
                mniResponse.sign(privateKey, cert);
                LOCATION.debugT("ManageNameIDResponse successfully signed.");
            }
            catch (Exception e) {
                LOCATION.traceThrowableT(Severity.ERROR, "Could not sign the ManageNameIDResponse.", e);
                SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010079", 
                                 "Service Provider MNI endpoint could not sign ManageNameIDResponse. Reason: {0}",
                                 new Object[]{e.getMessage()});
                throw new SAML2EndpointException("Service Provider could not sign the ManageNameIDResponse.",
                                                 "urn:oasis:names:tc:SAML:2.0:status:Responder", null,
                                                 requestId, idpConfig.getName());
            }
        }
        return mniResponse;
    }

    /**
     * Builds the outgoing request in order: NameID (encrypted when the identity provider demands
     * it), issuer and terminate flag, Destination for non-SOAP endpoints, NewID (plain or
     * encrypted) for change, then signing. Finally the caller's audit record is filled. Creation
     * failures are rethrown as SAML2Exception with the reason in the message.
     */
    private SAML2ManageNameIDRequest createMNIRequest(
			SAML2LocalSP spConfig, 
			SAML2TrustedIdP idpConfig,
			SAML2NameID nameId, 
			String newIdValue,
			boolean isTerminate, 
			SAML2Binding binding, 
			SAML2Endpoint endpoint,
			AuditData auditData) throws SAML2Exception {
        SAML2ManageNameIDRequest mniRequest = null;
        // The request ID is generated first. It becomes the message ID and also selects the
        // signing key below.
        String requestId = SAML2Utils.generateUUID();
        try {
            boolean isToEncryptNameId = idpConfig.isToEncryptManageNameIDSubject();
            if (isToEncryptNameId) {
              PublicKey key = idpConfig.getPublicKeyForEncryption();
              if (key == null) {
                  SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010080", 
                                   "Service Provider could not encrypt NameID in ManageNameIDRequest, " +
                                   "as there is not configured encryption certificate for IdP: [{0}]",
                                   new Object[]{idpConfig.getName()});
                  // Thrown inside the try, so the catch below catches it and rethrows it as a
                  // plain SAML2Exception with this text as the reason.
                  throw new SAML2ConfigurationException("Service Provider could not encrypt NameID in ManageNameIDRequest, " +
                                                        "as there is not configured encryption certificate for IdP: " +
                                                        idpConfig.getName());

              }
              SAML2EncryptedNameID encryptedNameId = nameId.encrypt(key, idpConfig.getEncryptionAlgorithm().getName());
              mniRequest = SAML2ProtocolFactory.getInstance().createManageNameIDRequest(requestId,
                                                                                        Calendar.getInstance().getTime(),
                                                                                        encryptedNameId);
            }
            else {
                mniRequest = SAML2ProtocolFactory.getInstance().createManageNameIDRequest(requestId,
                                                                                          Calendar.getInstance().getTime(),
                                                                                          nameId);
            }
        }
        catch (Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not create ManageNameIDRequest.", e);
            SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010081", 
                             "Service Provider MNI endpoint could not create ManageNameIDRequest. Reason: {0}",
                             new Object[]{e.getMessage()});
            throw new SAML2Exception("Service Provider MNI endpoint could not create ManageNameIDRequest. Reason: " +
                                             e.getMessage());
        }
        SAML2NameID spNameID = SAML2DataFactory.getInstance().createSAML2NameID(spConfig.getName());
        mniRequest.setIssuer(spNameID);
        mniRequest.setTerminate(isTerminate);
        try {
            // The Destination is decided by the endpoint's own binding, not by the binding
            // parameter. A SOAP endpoint leaves it unset.
            if (!SAML2Binding.SOAP_BINDING.equals(endpoint.getBinding())) {
                String location = EndpointsUtil.getLocation(endpoint, idpConfig);
                mniRequest.setDestination(location);
            }
        }
        catch (Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not set destination in ManageNameIDRequest.", e);
            SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010082", 
                             "Service Provider MNI endpoint could not set destination in ManageNameIDRequest. Reason: {0}",
                             new Object[]{e.getMessage()});
            throw new SAML2Exception("Service Provider MNI endpoint could not set destination in ManageNameIDRequest. Reason: " +
                                             e.getMessage());
        }
        SAML2NewID newId = null;
        if (!isTerminate) {
            try {
                // For an SP-initiated change, newIdValue is the SPProvidedID from getSPProvidedID.
                newId = SAML2DataFactory.getInstance().createSAML2NewID(newIdValue);
                boolean isToEncryptNameId = idpConfig.isToEncryptManageNameIDNewID();
                // Encryption of the NewID is configured separately from encryption of the NameID,
                // but it uses the same encryption key and algorithm of the identity provider.
                if (isToEncryptNameId) {
                    PublicKey key = idpConfig.getPublicKeyForEncryption();
                    if (key == null) {
                        SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010083", 
                                         "Service Provider could not encrypt NewID in ManageNameIDRequest, " +
                                         "as there is not configured encryption certificate for IdP: [{0}]",
                                         new Object[]{idpConfig.getName()});
                        // Like the NameID case, this configuration exception is caught below and
                        // rethrown as a SAML2Exception.
                        throw new SAML2ConfigurationException("Service Provider could not encrypt NewID in ManageNameIDRequest, " +
                                                              "as there is not configured encryption certificate for IdP: " +
                                                              idpConfig.getName());
                    }
                    SAML2EncryptedNewID encryptedNewId = newId.encrypt(key, idpConfig.getEncryptionAlgorithm().getName());
                    mniRequest.setEncryptedNewID(encryptedNewId);
                }
                else {
                    mniRequest.setNewID(newId);
                }
            }
            catch (Exception e) {
                LOCATION.traceThrowableT(Severity.ERROR, "Could not set NewID in ManageNameIDRequest.", e);
                SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010084", 
                                 "Service Provider MNI endpoint could not set NewID in ManageNameIDRequest. Reason: {0}",
                                 new Object[]{e.getMessage()});
                throw new SAML2Exception("Service Provider MNI endpoint could not set NewID in ManageNameIDRequest. Reason: " +
                                         e.getMessage());
            }
        }
        
        // The XML signature is decided per IdP and binding. For redirect, the payload has its own
        // signing step in prepareRedirectPayloadDeflate.
        boolean shouldSignRequest = EndpointsUtil.shouldSignMNIMessage(idpConfig, binding);
        if (shouldSignRequest) {
            try {
                PrivateKey privateKey = EndpointsUtil.getPrivateKeyForSignature(spConfig, idpConfig, requestId);
                Certificate cert = spConfig.isToIncludeCertInSignature() ? spConfig.getCertificateForSignature() : null;
                mniRequest.setDigestAlgorithm(idpConfig.getDigestAlgorithm().toString());
                mniRequest.sign(privateKey, cert);
                LOCATION.debugT("ManageNameIDRequest successfully signed.");
            }
            catch (Exception e) {
                LOCATION.traceThrowableT(Severity.ERROR, "Could not sign the ManageNameIDRequest.", e);
                SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010113", 
                                 "Service Provider MNI endpoint could not sign ManageNameIDRequest. Reason: {0}",
                                 new Object[]{e.getMessage()});
                throw new SAML2Exception("Service Provider could not sign the ManageNameIDRequest.");
            }
        }
        // The audit record is filled only after the request was fully built and signed. newId
        // stays null for terminate.
        auditData.setNameID(nameId);
        auditData.setNewNameID(newId);
        auditData.setMNIRequest(mniRequest);
        return mniRequest;
    }

    /**
     * Parses the request and returns its issuer name. A parse failure or a missing issuer or
     * issuer name is answered with 400. It is called at several points, and each call parses
     * again.
     */
    private String getMNIRequestIssuer(SAML2ManageNameIDRequest mniRequest) throws SAML2EndpointException {
        try {
            mniRequest.parse();
        }
        catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.WARNING, "Service Provider MNI endpoint could not parse ManageNameIDRequest.", e);
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010085", 
                             "Service Provider MNI endpoint could not parse ManageNameIDRequest received. Reason: {0}",
                             new Object[]{e.getMessage()});
            throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST, 
                                             "Service Provider MNI endpoint has received malformed ManageNameIDRequest "+
                                             "that could not be parsed. Reason: " + e.getMessage());
        }
        SAML2NameID issuer = mniRequest.getIssuer();
        if ((issuer == null) || (issuer.getName() == null)) {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010086", 
                             "Service Provider MNI endpoint received ManageNameIDRequest that does not specify an issuer.");
            throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST, 
                                             "Service Provider MNI endpoint received ManageNameIDRequest "+
                                             "that does not specify an issuer.");
        }
        return issuer.getName();
    }

    /**
     * Response counterpart of getMNIRequestIssuer, with the same 400 outcomes for a parse failure
     * or a missing issuer.
     */
    private String getMNIResponseIssuer(SAML2ManageNameIDResponse mniResponse) throws SAML2EndpointException {
        try {
            mniResponse.parse();
        }
        catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not parse ManageNameIDResponse.", e);
            SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010070", 
                             "Service Provider MNI endpoint could not parse ManageNameIDResponse received. Reason: {0}",
                             new Object[]{e.getMessage()});
            throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST, 
                                             "Service Provider MNI endpoint has received malformed ManageNameIDResponse "+
                                             "that could not be parsed. Reason: " + e.getMessage());
        }
        SAML2NameID issuer = mniResponse.getIssuer();
        if ((issuer == null) || (issuer.getName() == null)) {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010087", 
                             "Service Provider MNI endpoint received ManageNameIDResponse that does not specify an issuer.");
            throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST, 
                                             "Service Provider MNI endpoint received ManageNameIDResponse "+
                                             "that does not specify an issuer.");
        }
        return issuer.getName();
    }

    /**
     * A signed redirect payload is verified against the identity provider's certificate. A
     * configuration read failure gives Responder status; an invalid signature gives Requester and
     * RequestDenied. An unsigned payload is accepted only when the identity provider's option is
     * NEVER.
     */
    private void validateRedirectMessageSignature(
            RedirectPayloadDeflate redirectPayload,
            String mniMessageId,
            SAML2LocalSP spConfiguration, 
            SAML2TrustedIdP trustedIdP)
                throws SAML2EndpointException {
        if (redirectPayload.isSigned()) {
            try {
                SAML2CommonServicesManager.getInstance().getSignatureValidator()
                    .validateSignature(redirectPayload, spConfiguration, trustedIdP);
                LOCATION.debugT("RedirectPayload signature successfully validated.");
            }
            catch (SAML2ConfigurationException e) {
                LOCATION.traceThrowableT(Severity.ERROR,
                        "Service Provider cannot read trusted Identity Provider [" + trustedIdP.getName() + 
                        "] certificate for signature from configuration.", e);
                SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010088", 
                                 "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature" +
                                 " from configuration.", new Object[]{trustedIdP.getName()});
                throw new SAML2EndpointException("Service Provider configuration error occurred.",
                                                 "urn:oasis:names:tc:SAML:2.0:status:Responder", null,
                                                 mniMessageId, trustedIdP.getName());
            }
            catch (SAML2Exception e) {
                LOCATION.traceThrowableT(Severity.WARNING, "RedirectPayload signature is invalid.", e);
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010089", 
                                 "Service Provider MNI endpoint received RedirectPayload from Identity Provider [{0}] " +
                                 "whose signature is invalid.", new Object[]{trustedIdP.getName()});
                throw new SAML2EndpointException("RedirectPayload signature is invalid.",
                                                 "urn:oasis:names:tc:SAML:2.0:status:Requester",
                                                 "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                                                 mniMessageId, trustedIdP.getName());
            }
        }
        else {
            // Any option other than NEVER rejects unsigned redirect messages. The SOAP check
            // further down rejects unsigned requests only under ALWAYS.
            if (trustedIdP.isToRequireSignedManageNameIDMessages() != SignatureOption.NEVER) {
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010090", 
                                 "Service Provider MNI endpoint received RedirectPayload from Identity Provider [{0}] " +
                                 "that is not signed.", new Object[]{trustedIdP.getName()});
                throw new SAML2EndpointException("RedirectPayload is not signed.",
                                                 "urn:oasis:names:tc:SAML:2.0:status:Requester",
                                                 "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                                                 mniMessageId, trustedIdP.getName());
            }
        }
    }

    /**
     * Same rules as the redirect check, applied to the XML signature inside a POSTed request. An
     * unsigned request passes only when the option is NEVER.
     */
    private void validatePostMNIRequestSignature(SAML2ManageNameIDRequest mniRequest,
            SAML2LocalSP spConfiguration, 
            SAML2TrustedIdP trustedIdP)
                throws SAML2EndpointException {
        if (mniRequest.isSigned()) {
            try {
                SAML2CommonServicesManager.getInstance().getSignatureValidator()
                    .validateSignature(mniRequest, spConfiguration, trustedIdP);
                LOCATION.debugT("MNI request signature successfully validated.");
            }
            catch (SAML2ConfigurationException e) {
                LOCATION.traceThrowableT(Severity.ERROR,
                        "Service Provider cannot read trusted Identity Provider [" + trustedIdP.getName() + 
                        "] certificate for signature from configuration.", e);
                SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010088", 
                                 "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature" +
                                 " from configuration.", new Object[]{trustedIdP.getName()});
                throw new SAML2EndpointException("Service Provider configuration error occurred.",
                                                 "urn:oasis:names:tc:SAML:2.0:status:Responder", null,
                                                 mniRequest.getID(), trustedIdP.getName());
            }
            catch (SAML2Exception e) {
                LOCATION.traceThrowableT(Severity.WARNING, "ManageNameIDRequest signature is invalid.", e);
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010091", 
                                 "Service Provider MNI endpoint received ManageNameIDRequest from" +
                                 " Identity Provider [{0}] whose signature is invalid.",
                                 new Object[]{trustedIdP.getName()});
                throw new SAML2EndpointException("ManageNameIDRequest signature is invalid.",
                                                 "urn:oasis:names:tc:SAML:2.0:status:Requester",
                                                 "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                                                 mniRequest.getID(), trustedIdP.getName());
            }
        }
        else {
            if (trustedIdP.isToRequireSignedManageNameIDMessages() != SignatureOption.NEVER) {
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010092", 
                                 "Service Provider MNI endpoint received ManageNameIDRequest from Identity Provider [{0}] " +
                                 "that is not signed.", new Object[]{trustedIdP.getName()});
                throw new SAML2EndpointException("MNI request is not signed.",
                                                 "urn:oasis:names:tc:SAML:2.0:status:Requester",
                                                 "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                                                 mniRequest.getID(), trustedIdP.getName());
            }
        }
    }

    /**
     * Same rules for a POSTed ManageNameIDResponse. The response ID is carried in any resulting
     * exception.
     */
    private void validatePostMNIResponseSignature(SAML2ManageNameIDResponse mniResponse,
                                                  SAML2LocalSP spConfiguration, 
                                                  SAML2TrustedIdP trustedIdP)
        throws SAML2EndpointException {
        if (mniResponse.isSigned()) {
            try {
                SAML2CommonServicesManager.getInstance().getSignatureValidator()
                    .validateSignature(mniResponse, spConfiguration, trustedIdP);
                LOCATION.debugT("MNI response signature successfully validated.");
            }
            catch (SAML2ConfigurationException e) {
                LOCATION.traceThrowableT(Severity.ERROR,
                        "Service Provider cannot read trusted Identity Provider [" + trustedIdP.getName() + 
                        "] certificate for signature from configuration.", e);
                SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010088", 
                                 "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature" +
                                 " from configuration.", new Object[]{trustedIdP.getName()});
                throw new SAML2EndpointException("Service Provider configuration error occurred.",
                                                 "urn:oasis:names:tc:SAML:2.0:status:Responder", null,
                                                 mniResponse.getID(), trustedIdP.getName());
            }
            catch (SAML2Exception e) {
                LOCATION.traceThrowableT(Severity.WARNING, "ManageNameIDResponse signature is invalid.", e);
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010111", 
                                 "Service Provider MNI endpoint received ManageNameIDResponse from Identity Provider [{0}] " +
                                 "whose signature is invalid.", new Object[]{trustedIdP.getName()});
                throw new SAML2EndpointException("ManageNameIDResponse signature is invalid.",
                                                 "urn:oasis:names:tc:SAML:2.0:status:Requester",
                                                 "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                                                 mniResponse.getID(), trustedIdP.getName());
            }
        }
        else {
            if (trustedIdP.isToRequireSignedManageNameIDMessages() != SignatureOption.NEVER) {
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010112", 
                                 "Service Provider MNI endpoint received ManageNameIDResponse from Identity Provider [{0}] " +
                                 "that is not signed.", new Object[]{trustedIdP.getName()});
                throw new SAML2EndpointException("MNI response is not signed.",
                                                 "urn:oasis:names:tc:SAML:2.0:status:Requester",
                                                 "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                                                 mniResponse.getID(), trustedIdP.getName());
            }
        }
    }

    /**
     * SOAP variant with a looser unsigned rule. With NEVER an unsigned request passes, and with
     * ALWAYS it fails. Any option other than ALWAYS lets an unsigned SOAP request through, whereas
     * the redirect and POST checks reject it under any option other than NEVER.
     */
    private void validateSoapMessageSignature(SAML2ManageNameIDRequest mniRequest,
            SAML2LocalSP spConfiguration, 
            SAML2TrustedIdP trustedIdP) throws SAML2EndpointException {
        if (mniRequest.isSigned()) {
            try {
                SAML2CommonServicesManager.getInstance().getSignatureValidator()
                    .validateSignature(mniRequest, spConfiguration, trustedIdP);
                LOCATION.debugT("MNI request signature successfully validated.");
            }
            catch (SAML2ConfigurationException e) {
                LOCATION.traceThrowableT(Severity.ERROR,
                        "Service Provider cannot read trusted Identity Provider [" + trustedIdP.getName() + 
                        "] certificate for signature from configuration.", e);
                SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010088", 
                                 "Service Provider cannot read trusted Identity Provider [{0}] certificate for signature" +
                                 " from configuration.", new Object[]{trustedIdP.getName()});
                throw new SAML2EndpointException("Service Provider configuration error occurred.",
                                                 "urn:oasis:names:tc:SAML:2.0:status:Responder", null,
                                                 mniRequest.getID(), trustedIdP.getName());
            }
            catch (SAML2Exception e) {
                LOCATION.traceThrowableT(Severity.WARNING, "ManageNameIDRequest signature is invalid.", e);
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010091", 
                                 "Service Provider MNI endpoint received ManageNameIDRequest from" +
                                 " Identity Provider [{0}] whose signature is invalid.",
                                 new Object[]{trustedIdP.getName()});
                throw new SAML2EndpointException("ManageNameIDRequest signature is invalid.",
                                                 "urn:oasis:names:tc:SAML:2.0:status:Requester",
                                                 "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                                                 mniRequest.getID(), trustedIdP.getName());
            }
        }
        else {
            if (trustedIdP.isToRequireSignedManageNameIDMessages() == SignatureOption.ALWAYS) {
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010092", 
                                 "Service Provider MNI endpoint received ManageNameIDRequest from Identity Provider [{0}] " +
                                 "that is not signed.", new Object[]{trustedIdP.getName()});
                throw new SAML2EndpointException("MNI request is not signed.",
                                                 "urn:oasis:names:tc:SAML:2.0:status:Requester",
                                                 "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                                                 mniRequest.getID(), trustedIdP.getName());
            }
        }
    }

    /**
     * Accepts only MNI requests and responses on the redirect path and returns HTTP-Redirect for
     * both. Anything else is logged with the payload and answered with 400.
     */
    private SAML2Binding getRequestBindingRedirect(Object payload) throws SAML2EndpointException {
        SAML2Binding binding = null;
        if ((payload instanceof SAML2ManageNameIDRequest)
            || (payload instanceof SAML2ManageNameIDResponse)) {
            binding = SAML2Binding.HTTP_REDIRECT_BINDING;
        }
        else {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010067", 
                            "Service Provider MNI endpoint received unsupported protocol message through binding: {0}\n Message: \n{1}",
                            new Object[]{SAML2Binding.HTTP_REDIRECT_BINDING.getName(), payload});
            throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST,
                                             "Service Provider MNI endpoint has received unsupported protocol message.");
        }
        return binding;
    }

    /**
     * Answers the identity provider with an error ManageNameIDResponse when the exception names an
     * IdP. It uses the first endpoint for the binding and the exception's status codes, message
     * and message ID. Without an IdP name, only SOAP gets a fault; the front-channel bindings
     * throw IllegalStateException, which this method does not catch. Failures while sending fall
     * back to a status page, or to a SOAP fault for SOAP.
     */
    private void sendErrorMNIResponse(HttpServletRequest request,
                                      HttpServletResponse response, 
                                      SAML2LocalSP spConfig,
                                      SAML2Config saml2Config,
                                      SAML2EndpointException e,
                                      String relayState,
                                      SAML2Binding binding) {
        String idpName = e.getTrustedProviderName();
        SAML2TrustedIdP idpConfig = null;
        try {
                if (idpName != null) {
                // The IdP is looked up again by the name carried in the exception. A failure here
                // lands in the catch blocks below.
                idpConfig = EndpointsUtil.getTrustedIdPConfiguration(saml2Config, idpName, e.getMessageId());
                SAML2Endpoint endpoint = getMNIEndpoint(idpConfig, binding);
                boolean shouldSignResponse = EndpointsUtil.shouldSignMNIMessage(idpConfig, binding);
                SAML2ManageNameIDResponse mniResponse = createMNIResponse(e.getMessageId(), e.getStatusCodeTopLevel(),
                                                                          e.getStatusCodeSecondLevel(), e.getMessage(),
                                                                          spConfig, idpConfig,
                                                                          endpoint, shouldSignResponse);
                if (binding == SAML2Binding.HTTP_REDIRECT_BINDING) {
                    redirectSendMNIResponse(response, mniResponse, spConfig, idpConfig, relayState, endpoint.getLocation());
                }
                else if (binding == SAML2Binding.HTTP_POST_BINDING) {
                    postSendMNIResponse(request, response, mniResponse, idpName, relayState, endpoint.getLocation());                    
                }
                else if (binding == SAML2Binding.SOAP_BINDING) {
                	// Over SOAP the SAML error status travels inside a regular SOAP response body,
                	// not a SOAP fault.
                	SOAPHTTPBinding.writeSuccessfulSOAPResponse(response, mniResponse.generate());
                }
            }
            else{
            	if (binding == SAML2Binding.SOAP_BINDING) {
            		SOAPHTTPBinding.writeFaultSOAPResponse(response, "urn:oasis:names:tc:SAML:2.0:status:Responder", e.getMessage());
            	} else {
            		throw new IllegalStateException("SAML2EndpointException should specify IdP name when response should be " +
            				"returned to IdP over front-channel.");
            	}
            }
        }
        catch (SAML2EndpointException e1) {
            LOCATION.traceThrowableT(Severity.ERROR,
                                     "Could not send ManageNameIDResponse to Identity Provider.", e1);
            // A send failure that raised an endpoint exception becomes a status page for the
            // browser that names the identity provider and the reason.
            MNIStatusUtils.forwardToStatusPage(getServletContext(), request, response, spConfig, idpConfig,
                                               "Service Provider MNI endpoint could not send ManageNameIDResponse " +
                                               "to Identity Provider [" + idpName + "]. " + "Reason: " + e1.getMessage(),
                                               null, false);
        }
        catch (SAML2Exception e2) {
            LOCATION.traceThrowableT(Severity.ERROR,
                                     "Could not send ManageNameIDResponse to Identity Provider.", e2);
            // The SOAP fault carries the original exception's message (e), not the reason the send
            // failed (e2).
            if (binding == SAML2Binding.SOAP_BINDING) {
            	try{
            		SOAPHTTPBinding.writeFaultSOAPResponse(response, "urn:oasis:names:tc:SAML:2.0:status:Responder", e.getMessage());
            	} catch (SAML2Exception exc){
            		LOCATION.traceThrowableT(Severity.ERROR,
            			"Could not send SOAP fault to Identity Provider.", e2);
            	}
            	
            }else{
	            MNIStatusUtils.forwardToStatusPage(getServletContext(), request, response, spConfig, idpConfig,
	                                               "Service Provider MNI endpoint could not send ManageNameIDResponse " +
	                                               "to Identity Provider [" + idpName + "]. " + "Reason: " + e2.getMessage(),
	                                               null, false);
            }
        }
    }

    /**
     * Reports an endpoint exception. A committed response cannot be reused, so a ServletException
     * is thrown. Otherwise a front-channel error that is not meant for the identity provider
     * becomes a status page. A SOAP error, or one flagged for the identity provider, goes to
     * sendErrorMNIResponse.
     */
    private void onEndpointError(HttpServletRequest request,
                                 HttpServletResponse response, 
                                 SAML2Config saml2Config, 
                                 SAML2LocalSP spConfig,
                                 SAML2Binding binding,
                                 String relayState,
                                 SAML2EndpointException e) throws ServletException {
        LOCATION.traceThrowableT(Severity.ERROR, e.getMessage(), e);
        if (response.isCommitted()) {
            LOCATION.errorT("HttpServletResponse is committed: ManageNameIDResponse cannot be returned to Identity Provider.");
            throw new ServletException("Service Provider failed to process SAML2 protocol message.", e);
        }
        if (!e.shouldSendResponseToIdP() && binding != SAML2Binding.SOAP_BINDING) {            
            // The status page shows terminate or change wording based on the action parameter,
            // compared without regard to case.
            boolean isTerminate = "terminate".equalsIgnoreCase(request.getParameter("action"));
            MNIStatusUtils.forwardToStatusPage(getServletContext(),
                    request,
                    response, 
                    spConfig,
                    (e.getTrustedProviderName() != null) ? saml2Config.getTrustedProvider(e.getTrustedProviderName()) : null,
                    e.getMessage(),
                    null,
                    isTerminate);
        }
        else {
            sendErrorMNIResponse(request, response, spConfig, saml2Config, e, relayState, binding);
        }
    }

    /**
     * Reports any non-endpoint exception. After the same committed-response check as
     * onEndpointError, a SOAP caller gets an error built from a Responder endpoint exception with
     * no relay state. A browser gets a status page with no IdP and the exception message.
     */
    private void onConfigurationError(HttpServletRequest request,
                                      HttpServletResponse response, 
                                      SAML2LocalSP spConfig,
                                      SAML2Config saml2Config, 
                                      SAML2Binding binding,
                                      Exception e) throws ServletException {
        LOCATION.traceThrowableT(Severity.ERROR, e.getMessage(), e);
        if (response.isCommitted()) {
            LOCATION.errorT("HttpServletResponse is committed: ManageNameIDResponse cannot be returned to Identity Provider.");
            throw new ServletException("Service Provider failed to process SAML2 protocol message.", e);
        }
        if (binding == SAML2Binding.SOAP_BINDING) {
            // The exception is wrapped so that sendErrorMNIResponse can build the SOAP reply from
            // its top-level status and message.
            SAML2EndpointException ee = new SAML2EndpointException(e.getMessage(),
                                                                   "urn:oasis:names:tc:SAML:2.0:status:Responder",
                                                                   null,
                                                                   null,
                                                                   false);
            sendErrorMNIResponse(request, response, spConfig, saml2Config, ee, null, binding);
        }
        else {
            boolean isTerminate = "terminate".equalsIgnoreCase(request.getParameter("action"));
            MNIStatusUtils.forwardToStatusPage(getServletContext(),
                                               request,
                                               response, 
                                               spConfig, 
                                               null,
                                               e.getMessage(),
                                               null,
                                               isTerminate);
        }
    }

    /**
     * Wraps the response in a deflated redirect payload, signs the payload when the IdP
     * configuration asks for it, redirects the browser, and writes the audit line only after the
     * redirect call succeeds.
     */
    private void redirectSendMNIResponse(HttpServletResponse response,
                                         SAML2ManageNameIDResponse mniResponse,
                                         SAML2LocalSP spConfig, 
                                         SAML2TrustedIdP idpConfig,
                                         String relayState,
                                         String location)
        throws SAML2EndpointException {
        // The signing key is looked up with the InResponseTo ID before the payload is built. A
        // lookup failure therefore stops the method before any redirect.
        PrivateKey spPrivateKey = EndpointsUtil.getPrivateKeyForSignature(spConfig, idpConfig, mniResponse.getInResponseTo());
        RedirectPayloadDeflate redirectPayloadDeflate = null;
        try {
            redirectPayloadDeflate = SAML2DataFactory.getInstance().createRedirectPayloadDeflate(mniResponse, relayState);
        }
        catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Service Provider MNI endpoint could not create RedirectPayload.", e);
            SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010093", 
                             "Service Provider MNI endpoint could not create RedirectPayload. Reason: {0}",
                             new Object[]{e.getMessage()});
            throw new SAML2EndpointException("Service Provider MNI endpoint could not create RedirectPayload. Reason: " +
                                             e.getMessage());
        }
        // Only the payload is signed on this path. The audit flag below records whether that
        // signing happened.
        boolean shouldSignPayload = EndpointsUtil.shouldSignMNIPayload(idpConfig);
        if (shouldSignPayload) {
            try {
                redirectPayloadDeflate.setDigestAlgorithm(idpConfig.getDigestAlgorithm().toString());
                redirectPayloadDeflate.sign(spPrivateKey);
                LOCATION.debugT("RedirectPayload successfully signed.");
            }
            catch (SAML2Exception e) {
                LOCATION.traceThrowableT(Severity.ERROR, "Service Provider MNI endpoint could not sign RedirectPayload.", e);
                SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010094", 
                                 "Service Provider MNI endpoint could not sign RedirectPayload. Reason: {0}",
                                 new Object[]{e.getMessage()});
                throw new SAML2EndpointException("Service Provider could not sign the RedirectPayload.",
                                                 "urn:oasis:names:tc:SAML:2.0:status:Responder", null,
                                                 mniResponse.getInResponseTo(), idpConfig.getName());
            }
        }
        try {
            HTTPRedirectBindingDeflate.redirect(response, location, redirectPayloadDeflate);
            if (LOCATION.beInfo()) {
                String signed = shouldSignPayload ? "signed" : "unsigned";
                LOCATION.infoT("Sending {0} ManageNameIDResponse (top level status code: {1}, second level status code: {2}) " +
                               "to Identity Provider (name: {3}, location: {4}) with binding: {5}\nSAML2 message:\n {6}",
                               new Object[]{signed,
                                            mniResponse.getTopLevelStatusCode(),
                                            mniResponse.getSecondLevelStatusCode(),
                                            idpConfig.getName(),
                                            location,
                                            SAML2Binding.HTTP_REDIRECT_BINDING,
                                            mniResponse.getXMLRepresentation()});
            }
            // Replaces the shared auditData field with the sent response before the audit line is
            // formatted.
            auditData = new AuditData();
            auditData.setMNIResponse(mniResponse);
            auditData.setSignedOnBindingLevel(shouldSignPayload);
            String auditMessage = CommonSAML2Utils.getIssuedMNIResponseAuditString(auditData);
            CommonSAML2Utils.getAuthenticationCategory().infoT(LOCATION, auditMessage);
        }
        catch (SAML2Exception exc) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not send ManageNameIDResponse to Identity Provider.", exc);
            SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010095", 
                             "Service Provider MNI endpoint could not send ManageNameIDResponse to Identity Provider [{0}]. " +
                             "Reason: {1}", new Object[]{idpConfig.getName(), exc.getMessage()});
            throw new SAML2EndpointException("Service Provider MNI endpoint could not send ManageNameIDResponse " +
                                             "to Identity Provider [" + idpConfig.getName() + "]. " +
                                             "Reason: " + exc.getMessage());
        }
    }

    /**
     * Builds the deflated redirect payload for an SP-initiated request with the relay state and
     * signs it when configured. The signing key is looked up with a null message ID because the
     * request has no incoming message to refer to.
     */
    private RedirectPayloadDeflate prepareRedirectPayloadDeflate(SAML2ManageNameIDRequest mniRequest,
                                                        SAML2LocalSP spConfig, 
                                                        SAML2TrustedIdP idpConfig,
                                                        String relayState)
        throws SAML2Exception {
        RedirectPayloadDeflate redirectPayloadDeflate = null;
        try {
            redirectPayloadDeflate = SAML2DataFactory.getInstance().createRedirectPayloadDeflate(mniRequest, relayState);
        }
        catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Service Provider MNI endpoint could not create RedirectPayload.", e);
            SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010093", 
                             "Service Provider MNI endpoint could not create RedirectPayload. Reason: {0}",
                             new Object[]{e.getMessage()});
            throw new SAML2Exception("Service Provider MNI endpoint could not create RedirectPayload. Reason: " +
                                             e.getMessage());
        }
        boolean shouldSignPayload = EndpointsUtil.shouldSignMNIPayload(idpConfig);
        if (shouldSignPayload) {
            try {
                PrivateKey spPrivateKey = EndpointsUtil.getPrivateKeyForSignature(spConfig, idpConfig, null);
                redirectPayloadDeflate.setDigestAlgorithm(idpConfig.getDigestAlgorithm().toString());
                redirectPayloadDeflate.sign(spPrivateKey);
                LOCATION.debugT("RedirectPayload successfully signed.");
            }
            catch (Exception e) {
                // Any failure, including the key lookup, is traced and rethrown as a
                // SAML2Exception without the cause attached.
                LOCATION.traceThrowableT(Severity.ERROR, "Service Provider MNI endpoint could not sign RedirectPayload.", e);
                SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010094", 
                                 "Service Provider MNI endpoint could not sign RedirectPayload. Reason: {0}",
                                 new Object[]{e.getMessage()});
                throw new SAML2Exception("Service Provider could not sign the RedirectPayload.");
            }
        }
        return redirectPayloadDeflate;
    }

    /**
     * Redirects the browser with the already prepared payload, logs it, and completes the caller's
     * audit record with the binding-level signing flag before writing the audit line.
     */
    private void redirectSendMNIRequest(HttpServletResponse response,
                                        SAML2ManageNameIDRequest mniRequest,
                                        SAML2LocalSP spConfig, 
                                        SAML2TrustedIdP idpConfig,
                                        String location,
                                        RedirectPayloadDeflate redirectPayloadDeflate,
                                        AuditData auditData)
        throws SAML2Exception {
        try {
            HTTPRedirectBindingDeflate.redirect(response, location, redirectPayloadDeflate);
            // The signed flag is worked out again from the IdP configuration, matching the
            // decision taken in prepareRedirectPayloadDeflate.
            boolean shouldSignPayload = EndpointsUtil.shouldSignMNIPayload(idpConfig);
            if (LOCATION.beInfo()) {
                String signed = shouldSignPayload ? "signed" : "unsigned";
                LOCATION.infoT("Sending {0} ManageNameIDRequest to Identity Provider (name: {1}, location: {2}) " +
                        "with binding: {3}\nSAML2 message:\n {4}",
                        new Object[]{signed,
                                     idpConfig.getName(),
                                     location,
                                     SAML2Binding.HTTP_REDIRECT_BINDING,
                                     mniRequest.getXMLRepresentation()});
            }
            auditData.setSignedOnBindingLevel(shouldSignPayload);
            String auditMessage = CommonSAML2Utils.getIssuedMNIRequestAuditString(auditData);
            CommonSAML2Utils.getAuthenticationCategory().infoT(LOCATION, auditMessage);
        }
        catch (SAML2Exception exc) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not send ManageNameIDRequest to Identity Provider.", exc);
            SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010096", 
                             "Service Provider MNI endpoint could not send ManageNameIDRequest to Identity Provider [{0}]. " +
                             "Reason: {1}", new Object[]{idpConfig.getName(), exc.getMessage()});
            throw new SAML2Exception("Service Provider MNI endpoint could not send ManageNameIDRequest " +
                                             "to Identity Provider [" + idpConfig.getName() + "]. " +
                                             "Reason: " + exc.getMessage());
        }
    }

    /**
     * Serialises the response first so the XML is available for logging, then posts it to the
     * browser with the relay state. The audit marks binding-level signing as false because only
     * the message itself can be signed over POST.
     */
    private void postSendMNIResponse(HttpServletRequest request,
                                           HttpServletResponse response,
                                           SAML2ManageNameIDResponse mniResponse,
                                           String idpName, String relayState, String location)
        throws SAML2EndpointException {
        try {
            mniResponse.generate();
            if (LOCATION.beInfo()) {
                String signed = mniResponse.isSigned() ? "signed" : "unsigned";
                LOCATION.infoT("Sending {0} ManageNameIDResponse (top level status code: {1}, second level status code: {2}) " +
                               "to Identity Provider (name: {3}, location: {4}) with binding: {5}\nSAML2 message:\n {6}",
                               new Object[]{signed,
                                            mniResponse.getTopLevelStatusCode(),
                                            mniResponse.getSecondLevelStatusCode(),
                                            idpName,
                                            location,
                                            SAML2Binding.HTTP_POST_BINDING,
                                            mniResponse.getXMLRepresentation()});
            }
            HTTPPostBinding.sendSAML2Response(request, response, mniResponse, relayState);
            auditData = new AuditData();
            auditData.setMNIResponse(mniResponse);
            auditData.setSignedOnBindingLevel(false);
            String auditMessage = CommonSAML2Utils.getIssuedMNIResponseAuditString(auditData);
            CommonSAML2Utils.getAuthenticationCategory().infoT(LOCATION, auditMessage);
        }
        catch (Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not send ManageNameIDResponse to Identity Provider.", e);
            SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010095", 
                             "Service Provider MNI endpoint could not send ManageNameIDResponse to Identity Provider [{0}]. " +
                             "Reason: {1}", new Object[]{idpName, e.getMessage()});
            throw new SAML2EndpointException("Service Provider MNI endpoint could not send ManageNameIDResponse " +
                                             "to Identity Provider [" + idpName + "]. " +
                                             "Reason: " + e.getMessage());
        }
    }

    /**
     * Serialises the response, writes it as the SOAP reply, and audits only after the write
     * succeeded. Any failure becomes an endpoint exception that names the identity provider.
     */
    private void soapSendMNIResponse(HttpServletResponse response,
                                     SAML2ManageNameIDResponse mniResponse,
                                     String idpName, String location)
        throws SAML2EndpointException {
        try {
            mniResponse.generate();
            if (LOCATION.beInfo()) {
                String signed = mniResponse.isSigned() ? "signed" : "unsigned";
                LOCATION.infoT("Sending {0} ManageNameIDResponse (top level status code: {1}, second level status code: {2}) " +
                               "to Identity Provider (name: {3}, location: {4}) with binding: {5}\nSAML2 message:\n {6}",
                               new Object[]{signed,
                                            mniResponse.getTopLevelStatusCode(),
                                            mniResponse.getSecondLevelStatusCode(),
                                            idpName,
                                            location,
                                            SAML2Binding.SOAP_BINDING,
                                            mniResponse.getXMLRepresentation()});
            }
            // generate is called again here to obtain the XML string for the SOAP body.
            SOAPHTTPBinding.writeSuccessfulSOAPResponse(response, mniResponse.generate());            
        }
        catch (Exception e) {
        	LOCATION.traceThrowableT(Severity.ERROR, "Could not send ManageNameIDResponse to Identity Provider.", e);
            SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010095",
                             "Service Provider MNI endpoint could not send ManageNameIDResponse to Identity Provider [{0}]. " +
                             "Reason: {1}", new Object[]{idpName, e.getMessage()});
            throw new SAML2EndpointException("Service Provider MNI endpoint could not send ManageNameIDResponse " +
                                             "to Identity Provider [" + idpName + "]. " +
                                             "Reason: " + e.getMessage());	
        }
        //audit
        auditData = new AuditData();
        auditData.setMNIResponse(mniResponse);
        auditData.setSignedOnBindingLevel(false);
        String auditMessage = CommonSAML2Utils.getIssuedMNIResponseAuditString(auditData);
        CommonSAML2Utils.getAuthenticationCategory().infoT(LOCATION, auditMessage);
    }

    /**
     * Serialises the request for logging, posts it to the browser through HTTPPostBinding with the
     * relay state, then writes the audit line from the caller's record.
     */
    private void postSendMNIRequest(HttpServletRequest request, HttpServletResponse response,
                                          SAML2ManageNameIDRequest mniRequest,
                                          String idpName, String location, String relayState,
                                          AuditData auditData)
        throws SAML2Exception {
        try {
            mniRequest.generate();
            if (LOCATION.beInfo()) {
                String signed = mniRequest.isSigned() ? "signed" : "unsigned";
                LOCATION.infoT("Sending {0} ManageNameIDRequest to Identity Provider (name: {1}, location: {2}) " +
                               "with binding: {3}\nSAML2 message:\n {4}",
                               new Object[]{signed,
                                            idpName,
                                            location,
                                            SAML2Binding.HTTP_POST_BINDING,
                                            mniRequest.getXMLRepresentation()});
            }
            HTTPPostBinding.sendSAML2Request(request, response, mniRequest, relayState);
            auditData.setSignedOnBindingLevel(false);
            String auditMessage = CommonSAML2Utils.getIssuedMNIRequestAuditString(auditData);
            CommonSAML2Utils.getAuthenticationCategory().infoT(LOCATION, auditMessage);
        }
        catch (Exception exc) {
            LOCATION.traceThrowableT(Severity.ERROR, "Could not send ManageNameIDRequest to Identity Provider.", exc);
            SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010096", 
                             "Service Provider MNI endpoint could not send ManageNameIDRequest to Identity Provider [{0}]. " +
                             "Reason: {1}", new Object[]{idpName, exc.getMessage()});
            throw new SAML2Exception("Service Provider MNI endpoint could not send ManageNameIDRequest " +
                                             "to Identity Provider [" + idpName + "]. " +
                                             "Reason: " + exc.getMessage());
        }
    }

    /**
     * Sends the request synchronously to the first SOAP MNI endpoint's HTTP destination and reads
     * the response from the same connection. It writes the audit line, then checks the response
     * signature. An unsigned response is rejected only when the IdP option is ALWAYS.
     */
    private SAML2ManageNameIDResponse soapSendMNIRequest(HttpServletResponse response,
                                                         SAML2ManageNameIDRequest mniRequest,
                                                         SAML2LocalSP spConfig,
                                                         SAML2TrustedIdP idpConfig,
                                                         AuditData auditData)
        throws SAML2Exception, SAML2ConfigurationException {
        // The XML is generated once and reused as the SOAP request body.
        String requestXml = mniRequest.generate();
        if (LOCATION.beInfo()) {
            String signed = mniRequest.isSigned() ? "signed" : "unsigned";
            LOCATION.infoT("Sending {0} ManageNameIDRequest to Identity Provider (name: {1}, location: {2}) " +
                           "with binding: {3}\nSAML2 message:\n {4}",
                           new Object[]{signed,
                                        idpConfig.getName(),
                                        mniRequest.getDestination(),
                                        SAML2Binding.SOAP_BINDING,
                                        mniRequest.getXMLRepresentation()});
        }
        List<SAML2Endpoint> endpoints = idpConfig.getManageNameIDEndpoints(SAML2Binding.SOAP_BINDING);
        if ((endpoints != null) && !(endpoints.isEmpty())) {
            SAML2Endpoint endpoint = endpoints.get(0);
            HTTPDestination destination = endpoint.getDestination();
            // The endpoint must carry a configured HTTP destination, because the back-channel
            // connection is opened from it rather than from the endpoint location.
            if (destination == null) {
                SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010098",
                                 "Service Provider could not send ManageNameIDRequest to Identity Provider over SOAP binding " +
                                 "because MNI endpoint does not have configured HTTP destination for back-channel communication.");
                throw new SAML2Exception("Service Provider could not send ManageNameIDRequest to Identity Provider " +
                                         "over SOAP binding because MNI endpoint does not have configured HTTP " +
                                         "destination for back-channel communication.");
            }
            HttpURLConnection connection = null;
            try {
                connection = destination.getURLConnection();
            }
            catch (ConfigurationException e1) {
                SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010099",
                                 "Service Provider could not send ManageNameIDRequest to Identity Provider over SOAP binding " +
                                 "because MNI endpoint does not have configured URL connection for HTTP destination " +
                                 "for back-channel communication.");
                throw new SAML2Exception("Service Provider could not send ManageNameIDRequest to Identity Provider " +
                                         "over SOAP binding because MNI endpoint does not have configured URL connection " +
                                         "for HTTP destination for back-channel communication.", e1);
            }
            SAML2ResponseBase mniResponse = SOAPHTTPBinding.sendSOAPRequest(connection, requestXml);
            // The request audit is written as soon as the exchange returns, before the response
            // signature is checked.
            auditData.setSignedOnBindingLevel(false);
            String auditMessage = CommonSAML2Utils.getIssuedMNIRequestAuditString(auditData);
            CommonSAML2Utils.getAuthenticationCategory().infoT(LOCATION, auditMessage);
            if (LOCATION.beInfo()) {
                String signed = mniResponse.isSigned() ? "signed" : "unsigned";
                LOCATION.infoT("Received {0} ManageNameIDResponse (top level status code: {1}, second level status code: {2}) " +
                               "from Identity Provider: {3} through binding: {4}\nSAML2 message:\n {5}",
                               new Object[]{signed,
                                       mniResponse.getTopLevelStatusCode(),
                                       mniResponse.getSecondLevelStatusCode(),
                                       idpConfig.getName(), 
                                       SAML2Binding.SOAP_BINDING.getName(),
                                       mniResponse.getXMLRepresentation()});
            }
            // A present but invalid signature fails for any option value. Exceptions from the
            // validator of every kind are treated as an invalid signature.
            if (mniResponse.isSigned()) {
                try {
                    SAML2CommonServicesManager.getInstance().getSignatureValidator().validateSignature(mniResponse,
                                                                                                       spConfig, idpConfig);
                    LOCATION.debugT("ManageNameIDResponse signature validated successfully.");
                }
                catch (Exception e) {
                    LOCATION.traceThrowableT(Severity.WARNING, "Signature verification failed for ManageNameIDResponse.", e);
                    SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010069", 
                                     "Service Provider received ManageNameIDResponse from Identity Provider [{0}] "+
                                     "whose signature is invalid.", new Object[]{idpConfig.getName()});
                    
                    throw new SAML2Exception("Service Provider received ManageNameIDResponse from Identity Provider [" +
                                             idpConfig.getName() + "] whose signature is invalid.");
                }
            }
            else if (idpConfig.isToRequireSignedManageNameIDMessages() == SignatureOption.ALWAYS) {
                SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010115", 
                                 "Service Provider MNI endpoint received ManageNameIDResponse from Identity Provider [{0}] " +
                                 "that is not signed.", new Object[]{idpConfig.getName()});
                throw new SAML2Exception("Identity Provider returned unsigned ManageNameIDResponse.");                
            }
            return (SAML2ManageNameIDResponse) mniResponse;
        }
        // Reached only when no SOAP endpoint is configured for the identity provider.
        SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010097",
                         "Service Provider could not send ManageNameIDRequest to Identity Provider over SOAP binding " +
                         "because it does not have SOAP endpoint configured for trusted Identity Provider: [{0}].",
                         new Object[]{idpConfig.getName()});
        throw new SAML2Exception("Service Provider could not send ManageNameIDRequest to Identity Provider " +
                                 "over SOAP binding because it does not have SOAP endpoint configured for " +
                                 "trusted Identity Provider: " + idpConfig.getName());
    }

    /**
     * Returns the first MNI endpoint configured for the binding. An absent or empty list, or a
     * null first entry, raises an endpoint exception without an IdP name.
     */
    private SAML2Endpoint getMNIEndpoint(SAML2TrustedIdP idpConfig, SAML2Binding binding) throws SAML2EndpointException {
        List<SAML2Endpoint> endpoints = idpConfig.getManageNameIDEndpoints(binding);
        if ((endpoints == null) || (endpoints.isEmpty())) {
            SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010066",
                            "Service Provider has no MNI endpoints configured for binding [{0}] for trusted Identity Provider [{1}].",
                            new Object[]{binding.getName(), idpConfig.getName()});
            throw new SAML2EndpointException("Service Provider has no MNI endpoints configured for binding [" +
                    binding.getName() + "] for trusted Identity Provider [" +
                    idpConfig.getName() + "].");
        }
        SAML2Endpoint endpoint = endpoints.get(0);
        if (endpoint == null) {
           SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010066",
                            "Service Provider has no MNI endpoints configured for binding [{0}] for trusted Identity Provider [{1}].",
                            new Object[]{binding, idpConfig.getName()});
           throw new SAML2EndpointException("Service Provider has no MNI endpoints configured for binding [" +
                                            binding.getName() + "] for trusted Identity Provider [" +
                                            idpConfig.getName() + "].");
        }
        return endpoint;
    }

    
    /**
     * Looks up the login sessions registered under a cluster name ID through the reflective
     * handle. It returns an empty list when the handle is missing or the call throws, so callers
     * cannot tell "no session" from "lookup failed".
     */
    private Collection<ClientContext> sessionManagerGetLoginSessionByPrincipalNameID(String clusterNameId) {
        if (getClientContextsBySecurityAttributeMethod != null) {
            try {
                
                // The reflective result is cast without a check. An element that is not a
                // ClientContext would fail only later, in the caller's loop.
                Collection<ClientContext> ctxs = (Collection<ClientContext>) 
                        getClientContextsBySecurityAttributeMethod.invoke(SessionManager.getInstance(), clusterNameId);
                return ctxs;
            } catch (Exception e) {
                LOCATION.traceThrowableT(Severity.ERROR, "Could not update principal in login session.", e);
            }
        } else {
            LOCATION.warningT("Could not get login session by principal name-id " +
                    "because security service is not latest version.");
        }
        return new ArrayList<ClientContext>();
    }
    
    
    /**
     * Re-registers a session's principal and cluster name ID through the reflective handle. A
     * missing handle or a failed call is only logged, so the caller continues as if the update
     * succeeded.
     */
    private void sessionManagerUpdatePrincipal(Principal principal, ClientContext clientContext, String clusterNameId) {
        if (updatePrincipalMethod != null) {
            try {
                updatePrincipalMethod.invoke(SessionManager.getInstance(), principal, clientContext, clusterNameId);
                LOCATION.debugT("MNI service has successfully updated user principal.");
            } catch (Exception e) {
                LOCATION.traceThrowableT(Severity.ERROR, "Could not update principal in login session.", e);
            }
        } else {
            LOCATION.warningT("Could not update principal because security service is not latest version.");
        }
    }
    
    /**
     * Applies the SP's back-channel security policy to this SOAP request under the name "MNI". A
     * denied check is logged and turned into a 401 endpoint exception.
     */
    private void checkAccessSOAP(HttpServletRequest request, HttpServletResponse response, SAML2LocalSP spConfig) 
            throws SAML2EndpointException {
        try {
            SAML2CommonServicesManager.getInstance().getEndpointSecurityManagerInstance()
            	.checkPermission(request, response, spConfig.getBackChannelSecurityPolicy(), "MNI");
            
        } catch (AccessControlException ace) {
            LOCATION.traceThrowableT(Severity.ERROR, "Access is denied for receiving SAML2 message over SOAP binding.", ace);
            
            SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010110", 
                "Service Provider MNI endpoint denied access for receiving SAML2 message over SOAP binding because permission check failed.");
            throw new SAML2EndpointException(HttpServletResponse.SC_UNAUTHORIZED, 
                "Service Provider MNI endpoint denied access for receiving SAML2 message over SOAP binding because permission check failed.");
        }              
    }

}
