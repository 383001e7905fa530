package com.sap.security.saml2.idp.core.endpoints;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2Service;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.commons.AuditData;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.proxy.ProxyMessage;
import com.sap.security.saml2.idp.api.IdPServiceAccessor;
import com.sap.security.saml2.idp.api.artifact.IdPArtifactServiceException;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.exception.IdPFatalException;
import com.sap.security.saml2.idp.api.sso.ISSOService;
import com.sap.security.saml2.idp.api.sso.IdPSSOServiceException;
import com.sap.security.saml2.idp.core.endpoints.callbacks.ISAML2MessageProcessorCallback;
import com.sap.security.saml2.idp.core.exception.IdPErrorResponseExceptionImpl;
import com.sap.security.saml2.idp.core.exception.IdPFatalExceptionImpl;
import com.sap.security.saml2.idp.core.sso.IdPSSOResult;
import com.sap.security.saml2.idp.core.util.IDGenerator;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.security.saml2.idp.core.util.Util;
import com.sap.security.saml2.lib.bindings.HTTPPostBinding;
import com.sap.security.saml2.lib.bindings.HTTPRedirectBindingDeflate;
import com.sap.security.saml2.lib.bindings.PAOSDataFactory;
import com.sap.security.saml2.lib.bindings.PAOSHTTPBinding;
import com.sap.security.saml2.lib.bindings.SOAPHTTPBinding;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderECPResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2RequestBase;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class is an endpoint for the service SSO.
 * 
 */
public class SSOEndPoint extends AbstractEndPoint implements ISAML2MessageProcessorCallback {

  private static final Location LOC = Location.getLocation(SSOEndPoint.class);

  static final long serialVersionUID = -3020085494376581771L;

  /**
   * Returns SINGLE_SIGN_ON_SERVICE
   * 
   * @return protocol service
   */
  @Override
  protected SAML2Service getSAML2Service() {

    return SAML2Service.SINGLE_SIGN_ON_SERVICE;
  }

  /**
   * Returns ISAML2MessageProcessorCallback instance.
   * 
   * @return ISAML2MessageProcessorCallback instance.
   */
  @Override
  protected ISAML2MessageProcessorCallback getCallbackForMessageVerification() {

    return this;
  }

  /**
   * 
   * @param topLevelStatusCode
   * @param issueInstant
   * @return
   * @throws SAML2Exception
   */
  @Override
  protected com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase createBasicResponse(
    String topLevelStatusCode,
    Date issueInstant) throws SAML2Exception {

    // Each call gets a fresh SSO response id.
    return SAML2ProtocolFactory.getInstance().createResponse(IDGenerator.generateSSOResponseID(),
      topLevelStatusCode,
      issueInstant,
      null);
  }

  /**
   * Performs specific first contact SSO request processing.
   * 
   * @param config SAML2Config instance.
   * @param requestBinding SAML2Binding instance.
   * @param samlRequest The request.
   * @param artifact A SAML2Artifact instance if artifact binding is used.
   * @param requestHasValidSignature TRUE if the request is signed and the signature is validated successfully.
   * @param spConfig SAML2TrustedSP instance.
   * @param relayState RelayState of the request.
   * @param httpRequest The HTTP request.
   * @param httpResponse The HTTP response.
   * @throws IdPErrorResponseException If an error must be signaled to the trusted SP.
   * @throws IdPFatalException If an error and no information about the SP is found.
   */
  @Override
  protected void doProcessFCRequest(SAML2Config config, SAML2Binding requestBinding,
    SAML2RequestBase samlRequest, SAML2Artifact artifact, boolean requestHasValidSignature,
    SAML2TrustedSP spConfig, String relayState,
    HttpServletRequest httpRequest, HttpServletResponse httpResponse)
    throws IdPErrorResponseException, IdPFatalException {

    if (!(samlRequest instanceof SAML2AuthRequest)) {
      throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester",
        "ASJ.saml20_idp.000068",
        new Object[] { spConfig.getName(),
                       SAML2Binding.SOAP_BINDING.getName(),
                       samlRequest.getClass().getName() });
    }

    // Marks this request as SP-initiated; the IdP-initiated path in doProcessPlainRequest never
    // sets this attribute.
    httpRequest.setAttribute("spInitiatedSSO", "spInitiatedSSOCase");

    SAML2AuthRequest authRequest = (SAML2AuthRequest) samlRequest;

    if (LOC.beInfo()) {
      AuditData auditData = new AuditData();
      auditData.setSaml2AuthnRequest(authRequest);
      auditData.setSignedOnBindingLevel(requestHasValidSignature);

      CommonSAML2Utils.getAuthenticationCategory().logT(Severity.INFO, LOC, "{0}",
        new Object[] { CommonSAML2Utils.getReceivedAuthenticationRequestString(auditData) });
    }

    String responseLocation = null;
    SAML2Binding responseBinding = null;

    try {

      // The endpoint is resolved before the SSO service runs, so the service gets the target
      // location and binding. It also lets a failure after this point be reported to that endpoint
      // through the catch below.
      ResponseEndPointInfo responseEndPointInfo = getACSEndpointInfo(authRequest, spConfig, requestHasValidSignature);
      responseLocation = responseEndPointInfo.getURL();
      responseBinding = responseEndPointInfo.getBinding();
      // For HTTP POST, mark the parameters of the original request for the login.
      if (SAML2Binding.HTTP_POST_BINDING.equals(requestBinding)) {
        Set<String> postParamSet = new HashSet<String>();
        postParamSet.add("SAMLRequest");
        postParamSet.add("RelayState");

        httpRequest.setAttribute("sap.com/login_post_parameters", postParamSet);
      }

      // authRequest cannot be null after the instanceof check, so only the artifact decides. The
      // resolved request is cached before handleAuthnRequest because that call returns null while
      // credentials are still being collected. It is removed below only after a response has been
      // built.
      if (authRequest != null && artifact != null) {
        if (LOC.beDebug()) {
          LOC.debugT("Caching resolved SAML2AuthnRequest {0} in session runtime model.", new Object[] { authRequest });
        }

        addResolvedArtifactToCache(artifact, authRequest, httpRequest);
      }

      // handle one request
      SAML2Response authnRes = IdPServiceAccessor.getIdPService().getSSOService().handleAuthnRequest(config,
        authRequest,
        spConfig,
        httpRequest,
        httpResponse,
        responseLocation,
        responseBinding);

      // only when authentication is done successfully, SSO service returns assertion.
      // if user credentials are not completed (username/password is not provided yet), SSO service returns null.
      if (authnRes == null) {
        if (LOC.beDebug()) {
          LOC.debugT("No credentials contained in request. Passing control to callback handler.");
        }

        // nothing will be done here.
        return;
      }

      if (artifact != null) {
        // if authentication finished and artifact binding is used to transfer the request, remove artifact from the
        // cache.
        if (LOC.beDebug()) {
          LOC.debugT("Authentication successful. Removing resolved SAML2 authentication request "
            + "if artifact binding was used.");
        }
        // Reached only on success; when a later step throws, the cached request stays in the
        // session.
        removeArtifactFromCache(artifact, httpRequest);
      }

      // send the response
      sendAuthnResponse(config, relayState, authnRes, httpRequest, httpResponse, responseLocation, responseBinding,
        spConfig);
    } catch (IdPErrorResponseException e) {
      // If endpoint resolution itself failed, responseLocation and responseBinding are still null,
      // and the values already carried by the exception stay as they are.
      enrichErrorResponseExcWithEndPointData(responseLocation, responseBinding, e);

      throw e;
    }
  }

  /**
   * 
   * @param responseLocation
   * @param responseBinding
   * @param e
   */
  private void enrichErrorResponseExcWithEndPointData(String responseLocation, SAML2Binding responseBinding,
    IdPErrorResponseException e) {

    // Values set where the exception was raised take precedence; only missing ones are filled from
    // the resolved endpoint.
    if (e.getResponseLocation() == null) {
      e.setResponseLocation(responseLocation);
    }

    if (e.getResponseBinding() == null) {
      e.setResponseBinding(responseBinding);
    }
  }

  /**
   * There is nothing to be done here
   * 
   * @param config
   * @param responsePassedGeneralChecks
   * @param binding
   * @param samlResponse
   * @param spConfig
   * @param relayState
   * @param httpRequest
   * @param httpResponse
   */
  @Override
  protected void doProcessResponse(SAML2Config config, boolean responsePassedGeneralChecks,
    SAML2Binding binding, SAML2ResponseBase samlResponse, SAML2TrustedSP spConfig, String relayState,
    HttpServletRequest httpRequest,
    HttpServletResponse httpResponse) {

    // NOP
  }

  /**
   * Determines which ACS end point is to be used for response of samlRequest.
   * 
   * @param authnRequest The samlRequest object.
   * @param trustedSP SAML2TrustedSP instance
   * @param isSigned TRUE if the request has valid signature.
   * @return the response end point information.
   * @throws IdPErrorResponseException
   * @throws IdPFatalException
   */
  private ResponseEndPointInfo getACSEndpointInfo(SAML2AuthRequest authnRequest, SAML2TrustedSP trustedSP,
    boolean isSigned)
    throws IdPErrorResponseException, IdPFatalException {

    ResponseEndPointInfo endpointInfo = null;

    // Algorithm for determining AssertionConsumerService location:
    // a. If the AuthnRequest carries the AssertionConsumerServiceIndex attribute, then the response is returned using
    // the ACS endpoint whose index is equal to the value of the AssertionConsumerServiceIndex attribute
    // (clause 3.4.1 of specification) b. If the AuthnRequest carries ProtocolBinding and
    // AssertionConsumerServiceURL that is found in the correspondent in the TrustedSP table,and the values of the
    // attributes match the values for one of the endpoints
    // with that URL, that binding and that endpoint is used (clause 3.4.1) - if the two values do not
    // correspond then
    // if the request is signed, use AssertionConsumerService information from request otherwise error.
    // c. If the AuthnRequest carries AssertionConsumerServiceURL attribute but not the ProtocolBinding attribute then
    // the
    // ACS endpoint with that that URL is used. If the URL is not found in the TrustedSP table but the request
    // is signed
    // then the URL from the request is used.
    // d. If the AuthnRequest carries only the ProtocolBinding attribute, an endpoint with that binding is used.
    // e. Otherwise the TrustedSP default ACS is used.

    // asserted: authnRequest != null

    endpointInfo = handleACSIndex(authnRequest, trustedSP);
    // The index is handled before signature inheritance, since that path never looks at the
    // signature. With an index present, URL and binding lead nowhere but to the error in
    // handleACSIndex.
    if (endpointInfo != null) {
      return endpointInfo;
    }

    // If the saml2 authn request is not signed, but a parent saml2 element is
    // signed, then the result of the signature check will be considered
    // for verifying signed authn request.
    if (isSigned == false) {

      // The inherited result only changes how an unknown or mismatching ACS URL is treated in
      // handleACSUrl; handleACSBinding ignores signatures.
      isSigned = authnRequest.isParentSAML2TokenSignatureVerified();

      if (LOC.beDebug()) {
        if (isSigned) {
          LOC.debugT("AuthnRequest is not signed, but inherits the signature from its parent SAML2 message "
            + "which is successfully verified.");
        } else {
          LOC.debugT("AuthnRequest is not signed and its parent SAML2 message signature "
            + "is not successfully verified.");
        }
      }
    }

    // The URL is tried before the binding alone, so handleACSBinding only runs for requests
    // without an ACS URL. A request naming both is fully settled in handleACSUrl.
    endpointInfo = handleACSUrl(authnRequest, trustedSP, isSigned);
    if (endpointInfo != null) {
      return endpointInfo;
    }

    endpointInfo = handleACSBinding(authnRequest, trustedSP);
    if (endpointInfo != null) {
      return endpointInfo;
    }

    endpointInfo = getDefaultACSEndpointInfo(trustedSP);
    if (endpointInfo != null) {
      return endpointInfo;
    }

    // by-pass - no ACS endpoint
    LOC.errorT("Identity Provider does not have configuration for default ACS endpoint "
      + "for trusted Service Provider [{0}]", new Object[] { trustedSP.getName() });

    // Reached only when the request names no index, URL or binding and the SP has no default ACS
    // endpoint.
    throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000045");

  } // getACSEndpointInfo

  /**
   * @param authnRequest
   * @param trustedSP
   * @return
   * @throws IdPErrorResponseException
   * @throws IdPFatalException
   */
  private ResponseEndPointInfo handleACSIndex(SAML2AuthRequest authnRequest,
    SAML2TrustedSP trustedSP) throws IdPErrorResponseException, IdPFatalException {

    Integer acsIndex = authnRequest.getAssertionConsumerServiceIndex();
    if (acsIndex == null) {
      if (LOC.beDebug()) {
        LOC.debugT("AuthnRequest does not specify ACS index.");
      }
      return null;
    } // if

    if (LOC.beDebug()) {
      LOC.debugT("ACS index found in AuthnRequest: {0}", new Object[] { acsIndex });
    }

    // "Conformant requesters conforming to this specification may
    // therefore specify exactly one of the above attributes".
    // But as this IdP implementation does support multi-protocol and multi-endpoint
    // then it is possible for the AuthnRequest to carry ACS index and
    // one of (ACS URL or protocol binding).
    if ((authnRequest.getAssertionConsumerServiceURL() != null) || (authnRequest.getProtocolBinding() != null)) {
      // Index together with URL or binding is refused with RequestUnsupported. The error goes to
      // the default ACS endpoint, never to a target named in the request.
      LOC.warningT("Identity Provider has received AuthnRequest from Service Provider [{0}] "
        + "that specifies ACS index and ACS URL or protocol binding which is not supported.",
        new Object[] { trustedSP.getName() });

      ResponseEndPointInfo endpointInfo = getDefaultACSEndpointInfo(trustedSP);

      throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester",
        "urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported",
        "ASJ.saml20_idp.000046", null, null, null, endpointInfo.getURL(), endpointInfo.getBinding());
    } // if

    // An index missing from the configuration is a Requester error, also reported to the default
    // endpoint.
    SAML2Endpoint endpoint = trustedSP.getAssertionConsumerEndpoint(acsIndex);

    if (endpoint == null) { // acsIndex not found

      ResponseEndPointInfo endpointInfo = getDefaultACSEndpointInfo(trustedSP);

      throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester", null,
        "ASJ.saml20_idp.000044", new Object[] { acsIndex, trustedSP.getName() }, null, null, endpointInfo.getURL(),
        endpointInfo.getBinding());
    } // if

    if (LOC.beDebug()) {
      LOC.debugT("ACS endpoint found for ACS index: {0}", new Object[] { acsIndex.intValue() });
    }

    // According to SAML specification, binding should not be specified.
    SAML2Binding responseBinding = endpoint.getBinding();

    // A configured endpoint without a binding is answered with POST.
    if (responseBinding == null) {

      responseBinding = SAML2Binding.HTTP_POST_BINDING;

      if (LOC.beDebug()) {
        LOC.debugT("ACS endpoint with index [{0}] in trusted Service Provider configuration [{1}] "
          + "does not specify response binding. POST binding will be used as default.", new Object[] { acsIndex,
          trustedSP.getName() });
      } // if
    } // if

    String responseLocation = getResponseLocation(endpoint, trustedSP);

    return new ResponseEndPointInfo(responseLocation, responseBinding);
  } // handleACSIndex

  /**
   * @param endpoint
   * @param trustedSP
   * @return
   * @throws IdPFatalException
   */
  private String getResponseLocation(SAML2Endpoint endpoint, SAML2TrustedSP trustedSP) throws IdPFatalException {

    // ResponseLocation wins over Location. With neither, there is nowhere to send a SAML error
    // response, so the error is fatal.
    String responseLocation = endpoint.getResponseLocation();
    if (responseLocation == null) {
      // fall back to the location if it is specified.
      responseLocation = endpoint.getLocation();
      if (responseLocation == null) {
        LOC.errorT("Response Location or Location not specified for ACS endpoint [{0}] "
          + "in trusted Service Provider configuration [{1}]",
          new Object[] { endpoint.getIndex(), trustedSP.getName() });
        throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000045");
      }
      // else
      if (LOC.beDebug()) {
        LOC.debugT("No response location found for ACS endpoint [{0}] of SP [{1}] and will use its location [{2}]",
          new Object[] { endpoint.getIndex(), trustedSP.getName(), responseLocation });
      }
    } else {
      if (LOC.beDebug()) {
        LOC.debugT("Response location [{0}] found for ACS endpoint [{1}] of SP [{2}].",
          new Object[] { responseLocation, endpoint.getIndex(), trustedSP.getName() });
      }
    } // if
    return responseLocation;
  } // getResponseLocation

  /**
   * Process ACS URL if specified in the request if the request is not indexed by index.
   * 
   * @param authnRequest
   * @param trustedSP
   * @param isSigned
   * @return
   * @throws IdPErrorResponseException
   * @throws IdPFatalException
   */
  private ResponseEndPointInfo handleACSUrl(SAML2AuthRequest authnRequest,
    SAML2TrustedSP trustedSP, boolean isSigned)
    throws IdPErrorResponseException, IdPFatalException {

    String acsUrl = authnRequest.getAssertionConsumerServiceURL();
    if (acsUrl == null) {
      if (LOC.beDebug()) {
        LOC.debugT("AuthnRequest does not specify ACS URL.");
      }
      return null;
    } // if

    // Matching ignores the query string and letter case. The returned info still uses acsUrl
    // exactly as sent, query string included.
    SAML2Endpoint endpoint = findACSEndpointByLocation(trustedSP, acsUrl);

    if (endpoint != null) {

      if (LOC.beDebug()) {
        LOC.debugT("ACS endpoint found in configuration by ACS URL [{0}] specified in AuthnRequest: \n{1}",
          new Object[] { acsUrl, endpoint });
      } // if

      String responseBinding = authnRequest.getProtocolBinding();
      if (responseBinding == null) {

        if (LOC.beDebug()) {
          LOC.debugT("Identity Provider has received AuthnRequest from Service Provider [{0}] "
            + "but it does not specify response binding. "
            + "Response binding [{1}] configured for matched by ACS URL endpoint [{2}] will be used.",
            new Object[] { trustedSP.getName(), endpoint.getBinding(), endpoint.getIndex() });
        } // if

        // Without a requested binding, the configured binding of the matched endpoint is used.
        return new ResponseEndPointInfo(acsUrl, endpoint.getBinding());

      } // if

      // Names are compared with equals here, so letter case must match, while
      // findACSEndpointByBinding compares names ignoring case.
      if (responseBinding.equals(endpoint.getBinding().getName())) {

        if (LOC.beDebug()) {
          LOC.debugT("Identity Provider has received AuthnRequest from Service Provider [{0}] "
            + "whose ACS URL is found in the configuration and its ResponseBinding is equal "
            + "to the configured binding of the matched endpoint [{1}].",
            new Object[] { trustedSP.getName(), endpoint.getIndex() });
        }

        return new ResponseEndPointInfo(acsUrl, endpoint.getBinding());
      } // if

      // A signed request may override the configured binding for a known URL. An unsigned one
      // asking for a different binding is refused with RequestDenied, reported to the default
      // endpoint.
      if (isSigned) {

        if (LOC.beDebug()) {
          LOC.debugT("Identity Provider has received signed AuthnRequest from Service Provider [{0}] "
            + "but the response binding [{1}] does not equals configured endpoint binding [{2}]. "
            + "AuthnRequest response binding will be used as the request is signed.",
            new Object[] { trustedSP.getName(), responseBinding, endpoint.getBinding() });
        }

        return new ResponseEndPointInfo(acsUrl, SAML2Binding.getBinding(responseBinding));
      }

      ResponseEndPointInfo endpointInfo = getDefaultACSEndpointInfo(trustedSP);

      throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester",
        "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
        "ASJ.saml20_idp.000069",
        new Object[] { trustedSP.getName(), responseBinding, endpoint.getBinding(), endpoint.getIndex() }, null, null,
        endpointInfo.getURL(), endpointInfo.getBinding());
    } // if (endpoint != null)

    if (LOC.beDebug()) {
      LOC.debugT("ACS endpoint not found in configuration by ACS URL [{0}] specified in AuthnRequest.",
        new Object[] { acsUrl });
    }

    // If the request is signed use information from the request no matter it is
    // not known to the configuration.
    // This means, that the request has passed the checks of its signature.
    if (isSigned) {

      String responseBinding = authnRequest.getProtocolBinding();
      if (responseBinding == null) {

        if (LOC.beDebug()) {
          LOC.debugT("Identity Provider has received signed AuthnRequest from Service Provider [{0}] "
            + "but the response location [{1}] is not among configured locations. "
            + "AuthnRequest response location and default binding [{2}] will be used as the request is signed "
            + "and does not specify response binding.",
            new Object[] { trustedSP.getName(), acsUrl, SAML2Binding.HTTP_POST_BINDING.getName() });
        }

        // A signed request for an unknown URL that names no binding is answered with POST.
        return new ResponseEndPointInfo(acsUrl, SAML2Binding.HTTP_POST_BINDING);
      }
      if (LOC.beDebug()) {
        LOC.debugT("Identity Provider has received signed AuthnRequest from Service Provider [{0}] "
          + "but the response location [{1}] is not among configured locations. "
          + "AuthnRequest response location and binding will be used as the request is signed.",
          new Object[] { trustedSP.getName(), acsUrl });
      }

      return new ResponseEndPointInfo(acsUrl, SAML2Binding.getBinding(responseBinding));
    } // if

    // An unsigned request for a URL not in the configuration is refused. The error goes to the
    // default endpoint, never to the requested URL.
    ResponseEndPointInfo endpointInfo = getDefaultACSEndpointInfo(trustedSP);

    throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester",
      "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
      "ASJ.saml20_idp.000070", new Object[] { trustedSP.getName(), acsUrl }, null, null, endpointInfo.getURL(),
      endpointInfo.getBinding());
  } // handleACSUrl

  /**
   * This method strips the query string from url, if any, and compares it
   * with the locations of the endpoints defined in the SP configuration.
   * 
   * @param trustedSP
   * @param url
   * @return
   */
  private SAML2Endpoint findACSEndpointByLocation(SAML2TrustedSP trustedSP, String url) {

    // step 1: 
    // remove query string if any. We assume here that the url can correspond to
    // REDIRECT binding. Any other binding will have the URL constructed from the
    // query string removed and this operation will change nothing.
    int qsIndex = url.indexOf('?');
    if (qsIndex != -1) {
      url = url.substring(0, qsIndex);
    } // if

    // step 2:
    // get default endpoint
    SAML2Endpoint defaultEndpoint = trustedSP.getDefaultAssertionConsumerEndpoint();
    // The default endpoint is checked first, so it wins when other endpoints share its URL.
    if (defaultEndpoint != null) {
      String responseLocation = defaultEndpoint.getResponseLocation();
      String location = defaultEndpoint.getLocation();
      // always check location and response location
      if (url.equalsIgnoreCase(responseLocation) || url.equalsIgnoreCase(location)) {
        return defaultEndpoint;
      } // if
    } // if

    // step 3:
    // get all the rest of the endpoints
    Collection<SAML2Endpoint> endpoints = trustedSP.getACSEndpoints();
    if (endpoints == null || endpoints.isEmpty()) {
      return null;
    } // if

    // Among the remaining endpoints, the first match in the collection's iteration order wins.
    for (SAML2Endpoint endpoint : endpoints) {
      String responseLocation = endpoint.getResponseLocation();
      // a null location never matches, as equalsIgnoreCase(null) is false
      String location = endpoint.getLocation();

      // always check location and response location
      if (url.equalsIgnoreCase(responseLocation) || url.equalsIgnoreCase(location)) {
        return endpoint;
      } // if
    } // for

    return null;
  } // findACSEndpointByLocation

  /**
   * @param trustedSP
   * @param bindingName
   * @return
   */
  private SAML2Endpoint findACSEndpointByBinding(SAML2TrustedSP trustedSP, String bindingName) {

    // get default endpoint
    SAML2Endpoint defaultEndpoint = trustedSP.getDefaultAssertionConsumerEndpoint();
    // The default endpoint wins here as well; its binding name is compared ignoring case.
    if (defaultEndpoint != null) {
      String defaultBinding = defaultEndpoint.getBinding().getName();

      if (defaultBinding.equalsIgnoreCase(bindingName)) {
        return defaultEndpoint;
      } // if
    } // if

    // The name is turned into a SAML2Binding only for the lookup among the other endpoints.
    SAML2Binding binding = SAML2Binding.getBinding(bindingName);

    Collection<SAML2Endpoint> endpoints = trustedSP.getAssertionConsumerEndpoints(binding);
    if (endpoints == null || endpoints.isEmpty()) {
      return null;
    }

    // the first endpoint with this binding is used

    SAML2Endpoint endpoint = endpoints.iterator().next();

    return endpoint;
  } // findACSEndpointByBinding

  /**
   * @param authnRequest
   * @param trustedSP
   * @return
   * @throws IdPErrorResponseException
   * @throws IdPFatalException
   */
  private ResponseEndPointInfo handleACSBinding(SAML2AuthRequest authnRequest,
    SAML2TrustedSP trustedSP) throws IdPErrorResponseException, IdPFatalException {

    String responseBinding = authnRequest.getProtocolBinding();
    if (responseBinding == null) {
      if (LOC.beDebug()) {
        LOC.debugT("AuthnRequest received does not specify protocol binding.");
      }
      return null;
    }

    SAML2Endpoint endpoint = findACSEndpointByBinding(trustedSP, responseBinding);

    // A binding the SP has no endpoint for is refused with RequestDenied, reported to the default
    // endpoint.
    if (endpoint == null) {

      ResponseEndPointInfo endpointInfo = getDefaultACSEndpointInfo(trustedSP);

      throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester",
        "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
        "ASJ.saml20_idp.000043", new Object[] { responseBinding, trustedSP.getName() }, null, null,
        endpointInfo.getURL(), endpointInfo.getBinding());
    } // if

    if (LOC.beDebug()) {
      LOC.debugT("ACS endpoint found in configuration by binding [{0}] specified in AuthnRequest: \n{1}",
        new Object[] { responseBinding, endpoint });
    }

    String responseLocation = getResponseLocation(endpoint, trustedSP);

    // The location comes from the configured endpoint, and the binding is built from the string in
    // the request.
    return new ResponseEndPointInfo(responseLocation, SAML2Binding.getBinding(responseBinding));
  } // handleACSBinding

  /**
   * Retrieve info about default Assertion Consumer Service endpoint.
   * 
   * @param trustedSP SAML2TrustedSP instance.
   * @return ResponseEndPointInfo instance, or NULL.
   * @throws IdPFatalExceptionImpl If an error occurred while reading information about default ACS endpoint.
   */
  private ResponseEndPointInfo getDefaultACSEndpointInfo(SAML2TrustedSP trustedSP)
    throws IdPFatalExceptionImpl {

    SAML2Binding responseBinding = null;
    String responseLocation = null;

    // Returns null only when the SP has no default endpoint. A default without any location is
    // fatal; one without a binding is answered with POST.
    SAML2Endpoint defaultACSEndpoint = trustedSP.getDefaultAssertionConsumerEndpoint();

    if (defaultACSEndpoint != null) {
      if (LOC.beDebug()) {
        LOC.debugT("Default ACS endpoint found for SP: {0}", new Object[] { trustedSP.getName() });
      }
      responseLocation = defaultACSEndpoint.getResponseLocation();
      if (responseLocation == null) {
        // if no response location defined use location.
        responseLocation = defaultACSEndpoint.getLocation();
        if (responseLocation == null) {
          LOC.errorT("Response Location or Location not specified for default ACS endpoint in trusted "
            + "Service Provider configuration: {0}", new Object[] { trustedSP.getName() });
          throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000045");
        } // if

        if (LOC.beDebug()) {
          LOC.debugT("No response location found in default ACS endpoint of SP {0} using its location {1}.",
            new Object[] { trustedSP.getName(), responseLocation });
        } // if
      } else {
        if (LOC.beDebug()) {
          LOC.debugT("Default ACS endpoint response location: {0}", new Object[] { responseLocation });
        } // if
      } // if

      responseBinding = defaultACSEndpoint.getBinding();
      if (responseBinding == null) {
        if (LOC.beDebug()) {
          LOC.debugT("Response Binding not specified for default ACS endpoint in trusted "
            + "Service Provider configuration [{0}]. Using POST binding as default.",
            new Object[] { trustedSP.getName() });
        }

        responseBinding = SAML2Binding.HTTP_POST_BINDING;
      } else {
        if (LOC.beDebug()) {
          LOC.debugT("Default ACS endpoint response binding: {0}", new Object[] { responseBinding.getName() });
        } // if
      } // if

      return new ResponseEndPointInfo(responseLocation, responseBinding);
    } // if

    if (LOC.beDebug()) {
      LOC.debugT("No default ACS endpoint found for SP: " + trustedSP.getName());
    }

    return null;
  } // getDefaultACSEndpointInfo

  /**
   * Send SAML2 Response.
   * 
   * @param config SAML2Config instance.
   * @param relayState RelayState or one parameter for IdP initiated login
   * @param result SAML2Response.
   * @param httpRequest HTTP request.
   * @param httpResponse HTTP response.
   * @param responseLocation Response URL location.
   * @param responseBinding SAML2Binding binding for SAML2 Response.
   * @param spConfig SAML2TrustedSP instance.
   * @throws IdPErrorResponseException If an error must be signaled to the trusted SP.
   */
  public static void sendAuthnResponse(SAML2Config config, String relayState, SAML2Response result,
    HttpServletRequest httpRequest, HttpServletResponse httpResponse, String responseLocation,
    SAML2Binding responseBinding, SAML2TrustedSP spConfig) throws IdPErrorResponseException {

    try {

      String spName = null;
      String consent = null;

      // An empty consent string counts as no consent.
      consent = (String) httpRequest.getAttribute("SAML2ConsentIdentifier");
      boolean isConsentPresent = consent != null && consent.length() > 0;

      if (isConsentPresent) {
        result.setConsent(consent);
        if (LOC.beInfo()) {
          LOC.logT(Severity.INFO,
            "Consent with value: \"{0}\" is present. It will be included in the authentication response.",
            new Object[] { consent });
        }
      } // if

      SignatureOption signatureOptionAuthnResponse = spConfig.isToSignAuthnResponses();

      boolean signResponseOrPayload = EndPointUtil.shouldSAML2MessageOrPayloadBeSigned(signatureOptionAuthnResponse,
        responseBinding);

      // A consent identifier always forces signing, even when the SP configuration says not to
      // sign.
      if ((!signResponseOrPayload) && (isConsentPresent == true)) {
        signResponseOrPayload = isConsentPresent;
        if (LOC.beInfo()) {
          LOC.infoT("Although the authentication response is not configured to be signed "
            + "it will be signed because the consent identifier is present.");
        }
      } // if

      if (LOC.beDebug()) {
        if (signResponseOrPayload) {
          LOC.debugT("Authentication response or redirect payload will be signed.");
        } else {
          LOC.debugT("Authentication response or redirect payload will not be signed.");
        } // if
      }

      boolean signRedirectPayload = signResponseOrPayload
        && responseBinding.equals(SAML2Binding.HTTP_REDIRECT_BINDING);

      // For the redirect binding the signature is computed over the query string parameters
      // (SAML2 bindings, section 3.4.4.1), so the response itself is not signed.

      boolean signResponse;
      // At most one object is signed. It is the message for POST, artifact, SOAP and PAOS, and the
      // deflated payload for redirect, which is signed at the redirect branch below.
      if (signRedirectPayload) {
        signResponse = false;
      } else {
        signResponse = signResponseOrPayload;
      } // if

      // The SP's digest algorithm is applied to whichever object gets signed.
      String digestAlgorithm = spConfig.getDigestAlgorithm().toString();
      SAML2LocalIdP idpConfig = config.getLocalProvidersConfiguration().getLocalIdP();

      // Signing happens here, before any binding-specific output is written.
      if (signResponse) {
        result.setDigestAlgorithm(digestAlgorithm);
        if (idpConfig.isToIncludeCertInSignature()) {
          result.sign(Util.getPrivateKeyForSignature(idpConfig), idpConfig.getCertificateForSignature());
        } else {
          result.sign(Util.getPrivateKeyForSignature(idpConfig));
        } // if
      } // if

      if (LOC.beDebug()) {
        LOC.debugT("Sending response with binding {0} to response location {1}.",
          new Object[] { responseBinding,
                         responseLocation });
      }

      spName = spConfig.getName();

      result.generate();
      if (responseBinding.equals(SAML2Binding.HTTP_POST_BINDING)) {
        if (LOC.beInfo()) {
          LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.sso.general.send_response"),
            new Object[] { result.getTopLevelStatusCode(),
                           result.getSecondLevelStatusCode(),
                           spName,
                           responseLocation,
                           responseBinding.getName(),
                           result.getXMLRepresentation() });
        }

        if (isToUseExternalIdPDiscoveryService(idpConfig)) {

          String autoSubmittedPostForm = HTTPPostBinding.generateResponseForm(result.generate(),
            relayState,
            responseLocation,
            httpRequest.getLocale());

          redirectToExternalIdPDiscoveryService(autoSubmittedPostForm, null, idpConfig, httpRequest, httpResponse);
        } else {
          HTTPPostBinding.sendSAML2Response(httpRequest, httpResponse, result, relayState);
        }

      } else if (responseBinding.equals(SAML2Binding.HTTP_REDIRECT_BINDING)) {
        RedirectPayloadDeflate payLoadDeflate = null;

        if (LOC.beInfo()) {
          LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.sso.general.send_response"),
            new Object[] { result.getTopLevelStatusCode(),
                           result.getSecondLevelStatusCode(),
                           spName,
                           responseLocation,
                           responseBinding.getName(),
                           result.getXMLRepresentation() });
        }

        payLoadDeflate = SAML2DataFactory.getInstance().createRedirectPayloadDeflate(result, relayState);
        if (signRedirectPayload) {
          payLoadDeflate.setDigestAlgorithm(digestAlgorithm);
          payLoadDeflate.sign(idpConfig.getPrivateKeyForSignature());
        } // if

        String redirectLocation = HTTPRedirectBindingDeflate.generateRedirectLocationURL(responseLocation,
          payLoadDeflate);
        if (isToUseExternalIdPDiscoveryService(idpConfig)) {
          redirectToExternalIdPDiscoveryService(null, redirectLocation, idpConfig, httpRequest, httpResponse);
        } else {
          httpResponse.sendRedirect(redirectLocation);
        }

      } else if (responseBinding.equals(SAML2Binding.HTTP_ARTIFACT_BINDING)) {
        // create artifact
        SAML2Artifact artifact;
        RedirectPayloadDeflate payLoadDeflate = null;

        // create and store artifact
        artifact = IdPServiceAccessor.getIdPService().getArtifactService().createArtifact(config, spName, result);
        if (LOC.beDebug()) {
          LOC.debugT("Artifact binding is defined in authentication request, artifact is created.");
        }
        if (LOC.beInfo()) {
          LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.sso.response.send_artifact"),
            new Object[] { artifact.getValue(),
                           spName,
                           responseLocation,
                           responseBinding.getName() });
        }

        payLoadDeflate = SAML2DataFactory.getInstance().createRedirectPayloadDeflate(artifact, relayState);

        String redirectLocation = HTTPRedirectBindingDeflate.generateRedirectLocationURL(responseLocation,
          payLoadDeflate);
        if (isToUseExternalIdPDiscoveryService(idpConfig)) {
          redirectToExternalIdPDiscoveryService(null, redirectLocation, idpConfig, httpRequest, httpResponse);
        } else {
          httpResponse.sendRedirect(redirectLocation);
        }

      } else if (responseBinding.equals(SAML2Binding.SOAP_BINDING)) {

        if (LOC.beInfo()) {
          LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.sso.general.send_response"),
            new Object[] { result.getTopLevelStatusCode(),
                           result.getSecondLevelStatusCode(),
                           spName,
                           responseLocation,
                           responseBinding.getName(),
                           result.getXMLRepresentation() });
        }

        // The SOAP reply is written to this HTTP response; RelayState and response location are
        // not used.
        SOAPHTTPBinding.writeSuccessfulSOAPResponse(httpResponse, result.generate());

      } else if (responseBinding.equals(SAML2Binding.PAOS_BINDING)) {
        // The ECP header names the response location; the message travels in this HTTP response.
        SOAPHeaderECPResponse ecpResponse = PAOSDataFactory.getInstance().createECPResponse(responseLocation);

        if (LOC.beInfo()) {
          LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.sso.general.send_response"),
            new Object[] { result.getTopLevelStatusCode(),
                           result.getSecondLevelStatusCode(),
                           spName,
                           responseLocation,
                           responseBinding.getName(),
                           result.getXMLRepresentation() });
        }
        PAOSHTTPBinding.sendSAML2Response(httpResponse, ecpResponse, relayState, result);

      } else {
        if (LOC.beDebug()) {
          LOC.debugT("Unknown response binding detected: " + responseBinding);
        }
        // Any binding outside the five handled above is a Responder error.
        throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
          "ASJ.saml20_idp.000045");
      }// end of else if

    } catch (SAML2Exception e) {
      // Every checked failure while building or sending becomes a Responder error response with a
      // generic key, keeping the cause.
      throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
        "exc.gen.unknown_error", e);
    } catch (IdPArtifactServiceException e) {
      throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
        "exc.gen.unknown_error", e);
    } catch (SAML2ConfigurationException e) {
      throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
        "exc.gen.unknown_error", e);
    } catch (IOException e) {
      throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Responder",
        "exc.gen.unknown_error", e);
    }
  } // sendAuthnResponse

  /**
   * True only when the write service is switched on and its URL is non-empty. A switched-on
   * service with an empty URL logs an error and returns false, so callers send directly and the
   * response is still delivered.
   */
  private static boolean isToUseExternalIdPDiscoveryService(SAML2LocalIdP idpConfig) {
    boolean result = false;
    if (idpConfig.isToUseExternalIdPDiscoveryWriteService()) {
      String externalIdPDiscoveryServiceUrl = idpConfig.getExternalIdPDiscoveryWriteServiceUrl();
      if (externalIdPDiscoveryServiceUrl != null && externalIdPDiscoveryServiceUrl.length() >= 1) {
        result = true;
      } else {
        LOC.errorT("Could not redirect to external IdP discovery writer service, because its configured URL is empty");
      }
    }
    return result;
  }

  /**
   * Stores the finished SSO output in the HTTP session and sends the browser to the discovery
   * write service instead. The output is either an auto-submitting POST form or a redirect URL;
   * the other argument is null. The saml2idpurl parameter lets that service return with
   * saml2restoresso=<id> to release the stored output.
   */
  private static void redirectToExternalIdPDiscoveryService(String autoSubmittedPostForm,
    String redirectLocation,
    SAML2LocalIdP idp,
    HttpServletRequest httpRequest,
    HttpServletResponse httpResponse) throws IOException {

    HttpSession session;

    // getSession(false) never creates a session, because the stored result is only reachable in
    // the session the user already has. Its absence raises IllegalStateException, which the
    // checked-exception catches in sendAuthnResponse do not convert.
    session = httpRequest.getSession(false);
    if (session == null) {
      throw new IllegalStateException("There is not available HTTP session to store the SSO result.");
    }

    // A fresh UUID per call keys the session attribute, so several pending results in one session
    // do not overwrite each other.
    String id = SAML2Utils.generateUUID();

    IdPSSOResult ssoResult = new IdPSSOResult();
    ssoResult.setId(id);
    ssoResult.setAutoSubmittedPostForm(autoSubmittedPostForm);
    ssoResult.setRedirectLocation(redirectLocation);

    String attributeKey = getSSOResultCacheKey(id);

    // save the SSO result in the cache
    session.setAttribute(attributeKey, ssoResult);

    if (LOC.beDebug()) {
      LOC.debugT("SSO result was stored in the HTTP session with key: {0}", new Object[] { attributeKey });
    }

    StringBuilder locationURL = new StringBuilder();

    // redirect the user to the IdP discovery service
    locationURL.append(idp.getExternalIdPDiscoveryWriteServiceUrl()).append("?");
    // Both values are URL-encoded with UTF-8 because the IdP name and the restore URL may contain
    // '&', '=' or '?'.
    locationURL.append("saml2idp").append("=").append(URLEncoder.encode(idp.getName(), "UTF-8"));
    String idpUrl = formIdPLocationURLForRestoreSSO(idp, httpRequest, id);
    locationURL.append("&").append("saml2idpurl").append("=").append(URLEncoder.encode(
      idpUrl,
      "UTF-8"));

    httpResponse.sendRedirect(locationURL.toString());
  } // redirectToExternalIdPDiscoveryService

  private static String formIdPLocationURLForRestoreSSO(SAML2LocalIdP idp,
    HttpServletRequest httpRequest,
    String restoreSSOId) {
    // getRequestURL carries no query string, and the returned buffer may be changed without
    // affecting the request.
    StringBuffer idpBaseURL = httpRequest.getRequestURL();
    String relativeIdPSSOLocation = idp.getSingleSignOnLocationHardCoded();
    int index = idpBaseURL.indexOf(relativeIdPSSOLocation);

    idpBaseURL.delete(index + relativeIdPSSOLocation.length(), idpBaseURL.length());

    String idpURL = idpBaseURL.toString() + "?" + "saml2restoresso" + "=" + restoreSSOId;

    return idpURL;
  }

  /**
   * Decides whether a RelayState may be used as the redirect target after local logon. A relative
   * reference without an authority counts as local, e.g. "/app/start" or "page?x=1". A
   * scheme-relative "//other.host/x" has an authority and is refused. An absolute URI counts only
   * with scheme http or https and a host equal, ignoring case, to this request's server name; port
   * and path are not compared. Text that does not parse as a URI is refused.
   */
  private static boolean isLocalRelayState(String relayState, HttpServletRequest httpRequest) {
    try {
      URI uri = new URI(relayState);
      if (uri.getScheme() == null) {
        // With no scheme, only the authority decides; a null authority means the reference stays
        // on the current host.
        return uri.getRawAuthority() == null;
      }
      return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
        && uri.getHost() != null && uri.getHost().equalsIgnoreCase(httpRequest.getServerName());
    } catch (URISyntaxException e) {
      return false;
    }
  }

  /**
   * 
   * @param config
   * @param authenticationNames
   * @param forceAuthentication
   * @param request
   * @param response
   * @return
   * @throws IdPFatalException
   */
  private boolean performLocalLogon(SAML2Config config, String authenticationNames,
    boolean forceAuthentication, HttpServletRequest request, HttpServletResponse response)
    throws IdPFatalException {

    try {
      return IdPServiceAccessor.getIdPService().getSSOService().performLocalLogon(config,
        authenticationNames,
        forceAuthentication,
        request,
        response);

    } catch (IdPSSOServiceException e) {
      throw new IdPFatalExceptionImpl(LOC, "exc.sso.authn_failed", null, e);
    }
  }

  /**
   * Processes SOAP request.
   * 
   * @param config The SAML2Config instance.
   * @param samlRequest The request.
   * @param spConfig SAML2TrustedSP instance.
   * @param httpRequest The HTTP request.
   * @param httpResponse The HTTP response.
   * @throws IdPErrorResponseException
   * @throws IdPFatalException
   */
  @Override
  protected void doProcessSOAPRequest(SAML2Config config, SAML2RequestBase samlRequest,
    SAML2TrustedSP spConfig, HttpServletRequest httpRequest, HttpServletResponse httpResponse)
    throws IdPErrorResponseException, IdPFatalException {

    // Only AuthnRequests are valid at this endpoint; anything else is a Requester error.
    if (!(samlRequest instanceof SAML2AuthRequest)) {
      throw new IdPErrorResponseExceptionImpl(LOC, "urn:oasis:names:tc:SAML:2.0:status:Requester",
        "ASJ.saml20_idp.000039");
    }

    SAML2AuthRequest authRequest = (SAML2AuthRequest) samlRequest;

    String responseLocation = null;
    SAML2Binding responseBinding = null;

    try {
      SAML2Response authnRes;

      // SOAP has no binding-level signature, so only the message's own signature counts, plus a
      // verified parent signature through getACSEndpointInfo. There is no RelayState and no
      // artifact caching on this path, and sendAuthnResponse gets null for RelayState.
      ResponseEndPointInfo responseEndPointInfo = getACSEndpointInfo(authRequest, spConfig, authRequest.isSigned());
      responseLocation = responseEndPointInfo.getURL();
      responseBinding = responseEndPointInfo.getBinding();

      // handle one request
      authnRes = IdPServiceAccessor.getIdPService().getSSOService().handleAuthnRequest(config,
        authRequest,
        spConfig,
        httpRequest,
        httpResponse,
        responseLocation,
        responseBinding);

      // only when authentication is done, SSO service returns assertion.
      // if user credentials are not completed (username/password is not provided yet), SSO service returns null.
      if (authnRes == null) {
        if (LOC.beDebug()) {
          LOC.debugT("No credentials contained in request. Passing control to callback handler.");
        }

        // nothing will be done here.
        return;
      }

      // send response
      sendAuthnResponse(config, null, authnRes, httpRequest, httpResponse, responseLocation, responseBinding,
        spConfig);
    } catch (IdPErrorResponseException e) {
      enrichErrorResponseExcWithEndPointData(responseLocation, responseBinding, e);

      throw e;
    }
  }

  @Override
  protected void doProcessPlainRequest(SAML2Config config, String relayState, HttpServletRequest httpRequest,
    HttpServletResponse httpResponse) throws IOException, IdPFatalException {

    String spName = null;
    spName = httpRequest.getParameter("saml2sp");

    // The saml2sp parameter selects IdP-initiated SSO; without it the request is a local logon
    // followed by a redirect to RelayState.
    if (spName != null) {

      if (LOC.beDebug()) {
        LOC.debugT("Processing IdP initiated SSO request, as a service provider is " + "specified as URL parameter: \"{0}\".", new Object[] { spName });
      }

      SAML2LocalIdP localIdP = config.getLocalProvidersConfiguration().getLocalIdP();

      // Checked before the SP lookup, so a disabled feature gives the same error for every SP
      // name.
      if (!localIdP.isIdPInitiatedSSOEnabled()) {
        throw new IdPFatalExceptionImpl(LOC, "exc.sso.idp_initiated_sso_disabled");
      } // if

      SAML2TrustedSP spConfig = config.getTrustedSPsConfiguration().getTrustedSP(spName);
      if (spConfig == null) {
        throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000040", new Object[] { spName });
      } // if

      if (!spConfig.isEnabled()) {
        throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000003", new Object[] { spName });
      } // if

      if (LOC.beInfo()) {
        LOC.infoT("Trusted Service Provider configuration: {0}", new Object[] { spConfig });
      } // if

      // saml2endpointindex wins over saml2binding; with neither, the default ACS endpoint is used.
      String endpointIndex = httpRequest.getParameter("saml2endpointindex");

      SAML2Endpoint endpoint;
      if (endpointIndex == null) {
        String saml2Binding = httpRequest.getParameter("saml2binding");

        if (saml2Binding == null) {
          if (LOC.beDebug()) {
            LOC.debugT("No end point index or binding specified for IdP initiated SSO to SP \"{0}\". "
              + "Using default assertion consumer endpoint.", new Object[] { spName });
          } // if

          endpoint = spConfig.getDefaultAssertionConsumerEndpoint();
        } else {

          SAML2Binding binding = CommonSAML2Utils.getBindingFromAlias(saml2Binding);

          if (binding == null) {
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000041", new Object[] { saml2Binding });
          }
          // checking if the parameter SAML2BINDING is within the set of configured bindings

          Set<SAML2Binding> supportedBindings = config.getLocalProvidersConfiguration().getLocalIdP()
            .getSingleSignOnSupportedBindings();

          // The alias must map to a binding, and that binding must be among the local IdP's SSO
          // bindings.
          if (supportedBindings == null || !supportedBindings.contains(binding)) {
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000042", new Object[] { binding, spName });
          } // if

          List<SAML2Endpoint> endpoints = spConfig.getAssertionConsumerEndpoints(binding);

          if (endpoints == null || endpoints.isEmpty()) {
            throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000043", new Object[] { binding, spName });
          } // if

          // The first configured endpoint with that binding is used.
          endpoint = endpoints.iterator().next();
        }
      } else {
        try {
          // A non-numeric index such as "abc" and an unknown numeric index give the same message
          // key.
          endpoint = spConfig.getAssertionConsumerEndpoint(Integer.parseInt(endpointIndex));
        } catch (NumberFormatException nfex) {
          throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000044", new Object[] { endpointIndex, spName },
            nfex);
        } // try - catch
        if (endpoint == null) {
          throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000044", new Object[] { endpointIndex, spName });
        }
      } // if

      ISSOService ssoService = IdPServiceAccessor.getIdPService().getSSOService();
      SAML2NameID spNameID = SAML2DataFactory.getInstance().createSAML2NameID(spName);

      try {
        // Send unsolicited response for this SP
        ssoService.createUnsolicitedResponse(config, relayState, spNameID, endpoint, httpRequest, httpResponse, true);
      } catch (IdPSSOServiceException ssoex) {
        throw new IdPFatalExceptionImpl(LOC, ssoex);
      } // catch
    } else {
      // spName is null => no saml2sp parameter exists
      // skip this request - cause it is an request to idp resources
      httpRequest.setAttribute("SAML2PMonitoring", "skipCurrentRequest");
      if (LOC.beDebug()) {
        LOC.debugT("Processing SSO request for IdP local resources, "
          + "as no service provider is specified as URL parameter.");
      }

      // Without a saml2sp parameter the only result of this request is the redirect to RelayState,
      // so an absent or empty value fails with the same key as a non-local one.
      if (relayState == null || relayState.length() == 0) {
        throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000013");
      }// if

      // Keeps the post-logon redirect on this server. Both RelayState checks run before
      // performLocalLogon, so no logon is done for a request whose target would be refused.
      if (!isLocalRelayState(relayState, httpRequest)) {
        throw new IdPFatalExceptionImpl(LOC, "ASJ.saml20_idp.000013");
      }// if

      String saml2post = httpRequest.getParameter("saml2post");
      String authenticationContextStrings = httpRequest
        .getParameter("saml2authncontexts");
      String forceAuthenticationString = httpRequest.getParameter("saml2authnpolicy");
      boolean doPost = false;
      // "true" in any letter case selects the POST form; any other value selects a redirect.
      if (saml2post != null && saml2post.equalsIgnoreCase("true")) {
        doPost = true;
      }
      boolean forceAuthentication = false;
      // Only "forced", ignoring case, forces re-authentication.
      if (forceAuthenticationString != null && forceAuthenticationString.equalsIgnoreCase("forced")) {
        forceAuthentication = true;
      }
      if (LOC.beDebug()) {
        LOC.debugT("Request with relaystate {0}, authentication contexts {1} and saml2authnpolicy {2} "
          + "found for local authentication", new Object[] { relayState,
                                                             authenticationContextStrings,
                                                             forceAuthenticationString });
      }
      // do local login and send redirect!
      boolean authnPerformed = performLocalLogon(config,
        authenticationContextStrings,
        forceAuthentication,
        httpRequest,
        httpResponse);
      // if user credentials are not provided, don't execute further code.
      if (authnPerformed) {
        // A false result means credentials are not complete yet, and nothing is sent here.
        SAML2LocalIdP idpConfig = config.getLocalProvidersConfiguration().getLocalIdP();
        if (doPost) {
          if (isToUseExternalIdPDiscoveryService(idpConfig)) {
            // The form carries no SAML message, only RelayState as its target.
            String postForm = HTTPPostBinding.generateEmptyForm(relayState, httpRequest.getLocale());

            redirectToExternalIdPDiscoveryService(postForm, null, idpConfig, httpRequest, httpResponse);
          } else {
            HTTPPostBinding.sendEmptyForm(httpRequest, httpResponse, relayState);
          }
        } else {
          if (isToUseExternalIdPDiscoveryService(idpConfig)) {
            redirectToExternalIdPDiscoveryService(null, relayState, idpConfig, httpRequest, httpResponse);
          } else {
            httpResponse.sendRedirect(relayState);
          }
        }
      } // if
    }// end of else if
  } // doProcessPlainRequest

  @Override
  protected void doProcessProxyMessage(SAML2Config config, ProxyMessage proxyMessage, HttpServletRequest httpRequest,
    HttpServletResponse httpResponse) throws IOException, IdPFatalException {

    // Proxy messages are always refused at this endpoint.
    throw new IdPFatalExceptionImpl(LOC, "exc.gen.unsupported.proxy.message");
  } // doProcessProxyMessage

  /**
   * @param spConfig
   * @param samlRequest
   * @param requestBinding
   * @param requestHasValidSignature
   * @return
   */
  @Override
  protected ResponseEndPointInfo getEndPointInfoForErrorResponse(SAML2TrustedSP spConfig,
    SAML2RequestBase samlRequest, SAML2Binding requestBinding, boolean requestHasValidSignature) {

    try {
      // A fatal failure yields null, meaning no endpoint is known. An error-response failure
      // yields the endpoint carried by the exception, which the resolution methods fill from the
      // default ACS endpoint.
      return getACSEndpointInfo((SAML2AuthRequest) samlRequest, spConfig, requestHasValidSignature);
    } catch (IdPFatalException e) {
      LOC.traceThrowableT(Severity.DEBUG,
        "Failed to determine any information about potential response end points.",
        e);

      return null;
    } catch (IdPErrorResponseException e) {
      LOC.traceThrowableT(Severity.DEBUG,
        "Found inconsistency in information about the desired response end points "
          + "in the authentication request",
        e);

      return new ResponseEndPointInfo(e.getResponseLocation(), e.getResponseBinding());
    }
  } // getEndPointInfoForErrorResponse

  @Override
  protected List<SAML2Endpoint> getAllResponseEndPoints(SAML2TrustedSP spConfig, SAML2Binding binding) {

    return spConfig.getAssertionConsumerEndpoints(binding);
  } // getAllResponseEndPoints

  @Override
  protected SAML2Endpoint getDefaultResponseEndPoint(SAML2TrustedSP spConfig) {

    return spConfig.getDefaultAssertionConsumerEndpoint();
  } // getDefaultResponseEndPoint

  @Override
  protected SignatureOption getSignatureOptionForOutgoingMessage(SAML2TrustedSP spConfig) {

    return spConfig.isToSignAuthnResponses();
  } // getSignatureOptionForOutgoingMessage

  @Override
  protected SAML2RequestBase createRequestObject(String messageString) throws SAML2Exception {

    return SAML2ProtocolFactory.getInstance().createAuthnRequest(messageString);
  } // createRequestObject

  /**
   * Returns null, as acceptsResponses returns false.
   */
  @Override
  protected SAML2ResponseBase createResponseObject(String messageString) {

    // Not needed
    return null;
  } // createResponseObject

  @Override
  protected boolean acceptsResponses() {

    return false;
  } // acceptsResponses

  @Override
  protected String getMessageKeyForReceivedRequest() {

    return "trc.endpoint.gen.received.authn_request";
  } // getMessageKeyForReceivedRequest

  @Override
  protected String getMessageKeyForReceivedResponse() {

    // Not needed
    return null;
  } // getMessageKeyForReceivedResponse

  @Override
  public String getMessageKeyForUnsignedRequest() {

    return "ASJ.saml20_idp.000004";
  } // getMessageKeyForUnsignedRequest

  @Override
  public String getMessageKeyForUnsignedResponse() {

    // Not needed
    return null;
  } // getMessageKeyForUnsignedResponse

  @Override
  public String getMessageKeyForUnsupportedBinding() {

    return "ASJ.saml20_idp.000008";
  } // getMessageKeyForUnsupportedBinding

  @Override
  public SignatureOption getSignatureOptionForIncomingMessage(
    SAML2TrustedSP spConfig) {

    return spConfig.isToRequireSignedAuthnRequests();
  } // getSignatureOptionForIncomingMessage

  @Override
  public Set<SAML2Binding> getSupportedBindings(SAML2LocalIdP idpConfig) {

    return idpConfig.getSingleSignOnSupportedBindings();
  } // getSupportedBinding

  @Override
  public boolean checkPlainRequestTransportLayerSecurity() {

    return false;
  } // checkPlainRequestTransportLayerSecurity

  @Override
  protected void doAccessControlCheck(SAML2Config config, HttpServletRequest httpRequest,
    HttpServletResponse httpResponse, boolean isSoapRequest)
    throws AccessControlException {

    // NOP
  } // doAccessControlCheck

} // SSOEndPoint
