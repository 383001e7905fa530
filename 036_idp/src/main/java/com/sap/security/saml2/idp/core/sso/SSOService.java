/*
 * Runs SAML 2.0 single sign-on for the identity provider: local logon without a SAML message,
 * SP-initiated authentication requests, and IdP-initiated unsolicited responses. Requests flow
 * from handleAuthnRequest or createUnsolicitedResponse into createAuthnResponse. That method
 * settles the NameID format, decides whether the user must authenticate, gets the subject from the
 * identity store, checks upstream proxy limits, then creates or updates the IdP session and
 * commits it. generateResponse then builds, encrypts and signs the assertion and wraps it in a
 * Response. A null response means authentication was started or the HTTP response was already
 * written, and no SAML message should be sent.
 */
package com.sap.security.saml2.idp.core.sso;

import com.sap.security.saml2.cfg.enums.ComparisonMethod;
import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2IdPAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.commons.AuditData;
import com.sap.security.saml2.commons.AuthnContextsMapping;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.IdPProxyContext;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.IdPServiceAccessor;
import com.sap.security.saml2.idp.api.attribute.IdPAttributeServiceException;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.api.idstore.IAuthenticatedSubject;
import com.sap.security.saml2.idp.api.idstore.IdPIdentityStoreException;
import com.sap.security.saml2.idp.api.session.IAuthnContext;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.IMutableIdPSession;
import com.sap.security.saml2.idp.api.session.IMutableSPSession;
import com.sap.security.saml2.idp.api.session.ISPSession;
import com.sap.security.saml2.idp.api.session.ISessionManagement;
import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;
import com.sap.security.saml2.idp.api.session.SessionStatus;
import com.sap.security.saml2.idp.api.sso.ISSOService;
import com.sap.security.saml2.idp.api.sso.IdPSSOServiceException;
import com.sap.security.saml2.idp.core.endpoints.EndPointUtil;
import com.sap.security.saml2.idp.core.endpoints.SSOEndPoint;
import com.sap.security.saml2.idp.core.exception.IdPErrorResponseExceptionImpl;
import com.sap.security.saml2.idp.core.util.IDGenerator;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.security.saml2.idp.core.util.Util;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AttributeStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AuthnStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2ProxyRestriction;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <code>SSOService</code> implements ISSOService.
 * 
 */
public class SSOService implements ISSOService {

  /**
   * Service facade injected through the constructor; createAuthnResponse and generateResponse get
   * session management, the identity store and the attribute service from it, while
   * performLocalLogon looks the service up through IdPServiceAccessor instead.
   */
  private IIdPService myService = null;

  /**
   * Shared trace location; most debug calls are wrapped in beDebug so their argument arrays are
   * only built when debug tracing is on.
   */
  private static final Location LOC = Location.getLocation(SSOService.class);

 
  /**
   * Stores the given service as is; it is used on every SAML response path, so it must be set
   * before handleAuthnRequest or createUnsolicitedResponse is called.
   */
  public SSOService(IIdPService service) {
    this.myService = service;
  }
  /* (non-Javadoc)
   * @see com.sap.security.saml2.idp.api.sso.ISSOService#handleAuthnQuery(com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest)
   */
  @Override
  public SAML2Response handleAuthnQuery(SAML2AuthRequest aRequest) throws IdPSSOServiceException {
    return null;
  }
  
  /**
   * Ensures the browser has an IdP session that satisfies the requested contexts, without building
   * any SAML message. Returns false when the identity store has started an interactive
   * authentication and the caller must stop and wait for the next round trip. Returns true once a
   * session exists or has been created or updated. On every path that returns true, the servlet
   * session timeout is then set to the configured global session lifetime.
   */
  @Override
  public boolean performLocalLogon(SAML2Config config, String authncontextnames,
      boolean forceAuthentication, HttpServletRequest request, HttpServletResponse response) throws IdPSSOServiceException 
  {
    
    if (LOC.beDebug())
      LOC.debugT("Performing local logon with forceAuthentication {0} and authn context names {1}",
        new Object[] { Boolean.valueOf(forceAuthentication), authncontextnames });

    // Stays null when no context string is given; a null list skips the context check below and is
    // passed to the identity store as "no specific context".
    List<String> authnContextNames = null;
    
    // The raw string is mapped against the local IdP configuration by AuthnContextsMapping before
    // any session lookup, so the comparison below works on parsed context names.
    if (authncontextnames != null) {
      authnContextNames =
          AuthnContextsMapping.parseAuthnContextString(
              config.getLocalProvidersConfiguration().getLocalIdP(),
              authncontextnames);
    }    
    
    try {
      IIdPService service = IdPServiceAccessor.getIdPService();
      ISessionManagement sessionManagement = service.getSessionManagement();
      // Finds the session bound to this browser request; null means the user has no IdP session
      // yet.
      IIdPSession idpSession = sessionManagement.getCurrentSession(config);

      boolean authenticationRequired = false;

      if (idpSession != null) {
        if (authnContextNames != null) {

          if (LOC.beDebug()) {
            LOC.debugT("IdP Session exists and authentication contexts are requested");
          }
          
          // The session must already hold one of the requested contexts. For example, a session
          // authenticated with context A and a request for [B] gives no match, so authentication
          // is triggered even though a session exists.
          if (idpSession.getFirstMatchingAuthnContextClassRef(authnContextNames) == null) {
            if (LOC.beDebug()) {
              LOC.debugT("IdP Session exists and requested authentication contexts are not available, triggering an authentication"); //$NON-NLS-1$
            }
            authenticationRequired = true;
          }
        }
      }
      
      // Authentication runs in three cases: there is no session, it is forced, or the session
      // lacks a requested context. Otherwise the existing session is reused unchanged.
      if (idpSession == null || forceAuthentication || authenticationRequired) {
        if (LOC.beDebug())
          LOC.debugT("No current IdP session found. Creating a new one.");

        // call idstore service to authenticate subject
        IAuthenticatedSubject authnSubject =
            service.getIdentityStoreService().getAuthenticatedSubject(config, request, response,
                authnContextNames);

        // A null subject means the identity store has taken over the HTTP exchange, for example to
        // show a login step. Returning false tells the caller not to write anything further; the
        // logon finishes on a later call.
        if (authnSubject == null) {
          // authentication has been triggered, return silently
          LOC.debugT("Authentication has been triggered by the IdentityStoreService. Returning silently.");
          return false;
        }

        IMutableIdPSession newIdpSession = null;

        // A new session is created only when none existed. A forced or context-driven
        // re-authentication instead updates the existing session through its mutable copy, so
        // prior SP sessions stay attached.
        if (idpSession == null) {
          newIdpSession =
              sessionManagement.createSession(config, authnSubject, request, response);
        } else {
          newIdpSession = idpSession.getMutableInstance();
        }

        // The context just used is recorded so later calls can match it without re-authenticating.
        // Changes made on the mutable instance are applied by commit, so skipping commit would
        // lose both the new context and a new session.
        newIdpSession.addOrUpdateAuthnContextClassRef(authnSubject
            .getSuccessfulAuthnContextClassRef());
        newIdpSession.commit();
      } else {
        if (LOC.beDebug())
          LOC.debugT("IdP Session already exists.");        
      }

      (request.getSession()).setMaxInactiveInterval(config.getLocalProvidersConfiguration()
          .getLocalIdP().getGlobalSessionLifetimeInSeconds());
    } catch (IdPSessionMgmtException e) {
      // Session-management and identity-store failures are both rethrown as the SSO service
      // exception that the interface declares.
      throw new IdPSSOServiceExceptionImpl(LOC, e);
    } catch (IdPIdentityStoreException e) {
      throw new IdPSSOServiceExceptionImpl(LOC, e);
    }

    return true;
  }

  /**
   * Entry point for SP-initiated SSO. It proceeds only if the local IdP allows SP-initiated SSO,
   * and passes the request issuer as the SP NameID. When SP-initiated SSO is disabled, it answers
   * with a Requester/RequestDenied error status instead of authenticating.
   */
  @Override
  public SAML2Response handleAuthnRequest(SAML2Config config, SAML2AuthRequest aRequest,
      SAML2TrustedSP spConfig, HttpServletRequest req, HttpServletResponse resp,
      String responseLocation, SAML2Binding responseBinding) throws IdPErrorResponseException {
    SAML2LocalIdP localIdP =
        config.getLocalProvidersConfiguration().getLocalIdP();
    
    if (localIdP.isSPInitiatedSSOEnabled()) {
      return createAuthnResponse(config, aRequest, spConfig, aRequest.getIssuer(), req, resp,
          responseLocation, responseBinding);
    } else {
      throw new IdPErrorResponseExceptionImpl(LOC,
          "urn:oasis:names:tc:SAML:2.0:status:Requester",
          "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
          "exc.sso.sp_initiated_sso_disabled");
    }
  }
  
  /**
   * If the parameter "saml2nameidformat" exists in the given HTTP request and its
   * value matches one of the supported NameID Format (NameID policy) by the service provider
   * then return this value, otherwise return null.  
   * @param spConfig
   * @param httpRequest
   * @return
   */
  private String getNameIdFormatHttpRequestParameter(SAML2TrustedSP spConfig, HttpServletRequest httpRequest) {
    // Used only for IdP-initiated SSO, where no AuthnRequest carries a NameIDPolicy. A missing or
    // empty parameter both give null, so the caller falls back to the SP default format.
    String paramNameIdFormat = httpRequest.getParameter("saml2nameidformat");
    
    if(paramNameIdFormat == null || paramNameIdFormat.length()==0){
      if (LOC.beDebug()) {
        LOC.debugT("No [{0}] parameter specified in the request. Use the preconfigured NameIdFormat.",
            new Object[] { "saml2nameidformat" });
      }
      return null;
    }
    
    if (LOC.beDebug()) {
      LOC.debugT("[{0}] parameter specified in the request with value [{1}]. Use it to define the NameIdFormat.",
          new Object[] { "saml2nameidformat", paramNameIdFormat });
    }
    
    SAML2NameIdFormat nameIdFormat = null;
    
    // Keywords are matched case-insensitively and each maps to a format only if this SP supports
    // it. For example "Persistent" gives PERSISTENT when the SP supports the persistent format,
    // and null otherwise. An unknown keyword such as "foo" also leaves the format null.
    if ("persistent".equalsIgnoreCase(paramNameIdFormat)) {
      if(spConfig.getNameIdFormatPersistent().isSupported()){
        nameIdFormat = SAML2NameIdFormat.PERSISTENT;
      }
    } else if ("transient".equalsIgnoreCase(paramNameIdFormat)) {
      if(spConfig.getNameIdFormatTransient().isSupported()){
        nameIdFormat = SAML2NameIdFormat.TRANSIENT;
      }
    } else if ("unspecified".equalsIgnoreCase(paramNameIdFormat)) {
      if(spConfig.getNameIdFormatUnspecified().isSupported()){
        nameIdFormat = SAML2NameIdFormat.UNSPECIFIED;
      }
    } else if ("email".equalsIgnoreCase(paramNameIdFormat)) {
      if(spConfig.getNameIdFormatEmail().isSupported()){
        nameIdFormat = SAML2NameIdFormat.E_MAIL;
      }
    }  else if ("kerberos".equalsIgnoreCase(paramNameIdFormat)) {
      if(spConfig.getNameIdFormatKerberos().isSupported()){
        nameIdFormat = SAML2NameIdFormat.KERBEROS;
      }
    }  else if ("windowsname".equalsIgnoreCase(paramNameIdFormat)) {
      if(spConfig.getNameIdFormatWindows().isSupported()){
        nameIdFormat = SAML2NameIdFormat.WINDOWS_DOMAIN_QUALIFIED_NAME;
      }
    }  else if ("x509".equalsIgnoreCase(paramNameIdFormat)) {
      if(spConfig.getNameIdFormatX509().isSupported()){
        nameIdFormat = SAML2NameIdFormat.X509_SUBJECT_NAME;
      }
    }
    
    
    if(nameIdFormat == null){
      if (LOC.beDebug()) {
        LOC.debugT("Name ID Format [{0}] received as HTTP request parameter is not supported. Use the preconfigured NameIdFormat.",
          new Object[] { paramNameIdFormat });
      }
      return null;
    }
    
    // Returns the enum's name string, which is the same form createAuthnResponse uses when it
    // falls back to configured default formats.
    return nameIdFormat.getName();
  }
 

  /**
   * Core of both SSO flows; aRequest is null for IdP-initiated SSO. Returns null when the identity
   * store started authentication or the HTTP response is already committed. Errors raised with
   * SAML status codes propagate unchanged, and any other exception becomes a Responder/AuthnFailed
   * error.
   */
  private SAML2Response createAuthnResponse(SAML2Config config, SAML2AuthRequest aRequest,
      SAML2TrustedSP spConfig, SAML2NameID spNameID, HttpServletRequest httpRequest,
      HttpServletResponse httpResponse, String responseLocation, SAML2Binding responseBinding)
      throws IdPErrorResponseException {

   // Method name passed to the debug trace that reports an authentication prompt.
   final String MN = "createAuthnResponse(...)";

   // Starts as AuthnFailed and is switched to Success only after the session is committed, which
   // is the only point from which generateResponse is reached.
   String resultMessage = "urn:oasis:names:tc:SAML:2.0:status:AuthnFailed";
    IAuthenticatedSubject subject = null;

 
    try {
     
      SAML2LocalIdP idpConfig =
          config.getLocalProvidersConfiguration().getLocalIdP();

      // Stays null for IdP-initiated SSO, so the session-context matching below is skipped and no
      // requested contexts reach the trace messages.
      List<String> authnContexts = null;

      List<SAML2IdPAuthenticationContext> defaultContexts = null;

      if (aRequest != null) {
        authnContexts = aRequest.getRequestedAuthnContextClassRefs();
      }

      // The default contexts depend on whether the browser connection is HTTPS. In this method
      // they are read only to name contexts in the info traces.
      if (httpRequest.isSecure()) {
        defaultContexts = idpConfig.getDefaultIdPAuthnContextsHTTPS();
      } else {
        defaultContexts = idpConfig.getDefaultIdPAuthnContextsHTTP();
      }

      String nameIDFormat = null;

      // IdP-initiated SSO always allows creating a new identifier; for SP-initiated SSO the
      // request's NameIDPolicy AllowCreate flag decides.
      boolean allowCreate = true;
      
      boolean encryptionConfiguredByNameIDPolicyFormat = false;

      // For SP-initiated SSO the request's NameIDPolicy format wins and may be null. For
      // IdP-initiated SSO only the optional HTTP parameter can choose the format.
      if (aRequest != null) {
                
        // NameIDPolicy
        nameIDFormat = aRequest.getNameIDPolicyFormat();

        allowCreate = aRequest.isNameIDPolicyAllowCreate();
      } else {
        //IdP initiated - check http request for 'saml2nameidformat' param 
        //to override the name id policy on SP-basis
        nameIDFormat = getNameIdFormatHttpRequestParameter(spConfig, httpRequest);
      }
      
      // The encrypted format names no identifier type. It is cleared so the SP default format is
      // used below, and the flag makes generateResponse encrypt the subject NameID whatever the SP
      // encryption option says.
      if("urn:oasis:names:tc:SAML:2.0:nameid-format:encrypted".equals(nameIDFormat)){
        //special treatment for encrypted NameID format
        /*  A service provider can request that an assertion subject is identified using encrypted data by
         *  supplying "urn:oasis:names:tc:SAML:2.0:nameid-format:encrypted" as the value of the
         *  <samlp:RequestedNameIDPolicy> @Format attribute in the request. 
         */
        nameIDFormat = null;
        //force encryption of the subject name ID in the assertion
        encryptionConfiguredByNameIDPolicyFormat = true;
        
        if (LOC.beDebug()) {
          LOC.debugT("Name ID policy format contained in the request is \"{0}\", therefore" +
          " configured default name ID format for the trusted service provider", new Object[] {
              "urn:oasis:names:tc:SAML:2.0:nameid-format:encrypted" });
        }
      }

      // The format is absent here when none was requested, the HTTP parameter was missing or
      // unsupported, or encrypted was requested. The SP default is then used, and an SP without a
      // default ends the flow with Responder/InvalidNameIDPolicy.
      if (nameIDFormat == null) {
        //no name id policy
        SAML2NameIdFormat defaultNameIDFormat =
          spConfig.getDefaultNameIdFormat();
       
        
        if(defaultNameIDFormat == null){
          LOC
          .errorT(
              "There is not configured default name ID format for service provider {0}",
              new Object[] { spConfig.getName() });
          //fatal exception 
          throw new IdPErrorResponseExceptionImpl(LOC,
              "urn:oasis:names:tc:SAML:2.0:status:Responder",
              "urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy",
              "ASJ.saml20_idp.000082");
        } else {
          nameIDFormat = defaultNameIDFormat.getName();
        }
        if (LOC.beDebug()) {
          LOC.debugT("Name ID policy format not contained in the request" +
          " or \"{0}\" is specified in request. Using configured name ID format " +
          "\"{1}\" for service provider \"{2}\".", new Object[] {
              "urn:oasis:names:tc:SAML:2.0:nameid-format:encrypted",
              nameIDFormat,
              spConfig.getName() });
        }
      }
      
      // Only the unspecified format is checked against SP support at this point. If the SP does
      // not support it, the configured default replaces it. For example, a request for unspecified
      // to an SP whose default is persistent continues with persistent. Any other requested format
      // is passed on unchanged.
      if("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified".equals(nameIDFormat) && 
         !spConfig.getNameIdFormatUnspecified().isSupported()){
        //special treatment for unspecified format
        /*  A service provider can request that an assertion subject is identified using unspecified
         *  supplying "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" as the value of the
         *  <samlp:RequestedNameIDPolicy> @Format attribute in the request. 
         */
        SAML2NameIdFormat defaultNameIDFormat =
          spConfig.getDefaultNameIdFormat();
       
        
        if(defaultNameIDFormat == null){
          LOC
          .errorT(
              "There is not configured default name ID format for service provider {0}",
              new Object[] { spConfig.getName() });
          //fatal exception 
          throw new IdPErrorResponseExceptionImpl(LOC,
              "urn:oasis:names:tc:SAML:2.0:status:Responder",
              "urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy",
              "ASJ.saml20_idp.000082");
        } else {
          nameIDFormat = defaultNameIDFormat.getName();
        }
        if (LOC.beInfo()) {
          LOC.infoT("Name ID policy format contained in the request" +
          " is \"{0}\" and nameId format \"Unspecified\" is not configured as supported, " +
          "therefore the configured default name ID format " +
          "\"{1}\" for service provider \"{2} will be used\".", new Object[] {
              "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified",
              nameIDFormat,
              spConfig.getName()});
        }
      }
      
      // Looked up through the injected service; only a session with ACTIVE status is reused below.
      IIdPSession globalSession =
          myService.getSessionManagement().getCurrentSession(config);

      // Set only when an active session already satisfies the requested contexts. generateResponse
      // writes it into the AuthnStatement when no fresh authentication produced a context.
      String suitableSessionAuthnContext = null;

      boolean authenticationNeeded = false;

      // Passed to the identity store on the authentication call; it is true whenever an active
      // session exists or ForceAuthn is set.
      boolean forceReauthentication = false;

      // 1. if exist current session on idp and contextnames == null or authenticated context
      //            reuse it
      // 2. if exist current session on idp and contextnames != null and contextname not available in current session
      //            start authentication process and append new contextname to the session
      // 3. if not exist current session on idp
      //            start authentication process and start a new session

      if (globalSession != null
          && globalSession.getStatus() == SessionStatus.SESSION_STATUS_ACTIVE) {

        if (LOC.beDebug()) {
          LOC.debugT("Valid IDP session found.");
        }

        String spName = spConfig.getName();
        
        //check nameIdFormat in SP session if already exists one
        
        if (globalSession.existsActiveSPSession(spName)) {
          //check name id format in SP session
          ISPSession spSession = globalSession.getSPSession(spName);
          // An SP that already holds a NameID must keep the same format, except that a stored
          // transient NameID may be replaced. For example, stored persistent with requested email
          // ends with Requester/InvalidNameIDPolicy, while stored transient with requested email
          // continues.
          String nameIDFormatStoredInSPSession = spSession
              .getSubjectNameID().getFormat();

          //the format should be the same, unless the stored one is transient
          if (!nameIDFormatStoredInSPSession
              .equals(nameIDFormat)) {
            if (LOC.beDebug()) {
              LOC
                  .debugT(
                      "Requested name ID format {0} is not the name ID format stored in the existing SP session {1}: {2}",
                      new Object[] {
                          nameIDFormat,
                          spSession,
                          nameIDFormatStoredInSPSession });
            }
            
            if(!nameIDFormatStoredInSPSession.equals("urn:oasis:names:tc:SAML:2.0:nameid-format:transient")) {
            throw new IdPErrorResponseExceptionImpl(LOC,
                    "urn:oasis:names:tc:SAML:2.0:status:Requester",
                    "urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy",
                    "ASJ.saml20_idp.000047",
                    new Object[] {
                        spSession,
                        nameIDFormatStoredInSPSession,
                        nameIDFormat },
                    null);  
            }
            
          } else if (LOC.beDebug()) {
            LOC
                .debugT(
                    "Requested name ID format {0} is the name ID format as already stored in the existing SP session {1}.",
                    new Object[] { nameIDFormat, spSession });
          }
        }

        // Any active session marks a re-authentication. The flag only takes effect if
        // authenticationNeeded turns true, because the reuse path below calls the identity store
        // with false.
        forceReauthentication = true;

        // An empty list counts like no list, so the session is reused as in case 1 without
        // checking contexts.
        if (authnContexts != null && !authnContexts.isEmpty()) {
          if (LOC.beDebug()) {
            LOC.debugT("Authentication context requested in authentication request. Therefore checking existing authentication contexts " +
            		"in user context."); 
          }
          
          String requestedComparisonValue = null;
          
          // A null comparison value is treated as "exact" by getFirstMatchingAuthnContextClassRef.
          if(aRequest != null) {
            requestedComparisonValue = aRequest.getRequestedAuthnContextComparison();
          }
          
          suitableSessionAuthnContext = getFirstMatchingAuthnContextClassRef(
          globalSession, authnContexts, requestedComparisonValue, idpConfig);

          // A match from the session avoids a new login. Without one the user must authenticate
          // with a context the session lacks (case 2).
          if (suitableSessionAuthnContext != null) {
            authenticationNeeded = false;
          } else {
            authenticationNeeded = true;
          }

          if (LOC.beInfo()) {
            if(authenticationNeeded){
              LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.sso.existing_session.diff_authncontext"), 
                new Object[] { 
                  globalSession.getAuthnContexts(), 
                  authnContexts,
                  requestedComparisonValue,
                  authnContexts
              });
            } else {
              LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.sso.existing_session"));
            }
          }
        } else {
          //case 1 - global session exists, no requested authentication context
          if (LOC.beDebug()) {
            LOC.debugT("No authentication context requested in authentication request. Therefore using existing IDP session and authn contexts.");              
          }
          // Case 1: the active session is reused as is.
          authenticationNeeded = false;
        }
      } else {
        //case 3
        authenticationNeeded = true;

        // From here on an inactive session counts as absent. The reference is cleared below, so
        // the identity store is told no session exists and a new IdP session is created later
        // instead of updating the stale one.
        if (LOC.beDebug()) {
          if (globalSession != null
              && globalSession.getStatus() != SessionStatus.SESSION_STATUS_ACTIVE) {
            LOC
                .debugT("No active identity provider session found. Authentication required.");
          } else {
            LOC.debugT("No identity provider session found. Authentication required.");
          }
        }

        // invalid status met
        globalSession = null;

        if (LOC.beInfo()) {
          if (authnContexts != null && !authnContexts.isEmpty()) {
            LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.sso.no_session.sp_authncontext"), 
                new Object[] { 
                  authnContexts 
                });
          } else {
            // These default context names are collected only to fill the trace message; they do
            // not steer authentication.
            List<String> contextnames = new ArrayList<String>();
            
            if (defaultContexts != null) {
              for (SAML2IdPAuthenticationContext ctx : defaultContexts) {
                contextnames.add(ctx.getSAML2AuthenticationContextName());
              }
            }
            
            LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.sso.no_session.default_authncontext"), 
                new Object[] { 
                  contextnames 
                });
          }
        }
      }

      // ForceAuthn overrides the session decision: even a session that matched the requested
      // contexts triggers a new login.
      if (aRequest != null && aRequest.isForceAuthn()) {
        authenticationNeeded = true;
        forceReauthentication = true;
        
        if (LOC.beInfo()) {          
          
          List<String> contextnames = null;
          
          // For the trace, the requested contexts are shown if any; otherwise the
          // protocol-dependent defaults are shown, and null if neither exists.
          if (authnContexts == null) {
            if (defaultContexts != null) {
              contextnames = new ArrayList<String>(defaultContexts.size());
              
              for (SAML2IdPAuthenticationContext ctx : defaultContexts) {
                contextnames.add(ctx.getSAML2AuthenticationContextName());
              }
            }
          } else {
            contextnames = authnContexts;
          }
            
          LOC.infoT(IdPResourceAccessor.getTraceMessage("trc.sso.existing_session.force_authn"),
            new Object[] { 
                contextnames != null ? contextnames : null 
              });          
        }
      }
      
      if(LOC.beDebug() && aRequest != null) {
        if(aRequest.isPassive()) {
          LOC.debugT("Authentication request asks for passive authentication");
        }
      }

      // The last argument tells the identity store whether a usable IdP session exists. It is
      // false both when there was none and when an inactive one was cleared.
      if (authenticationNeeded) {
        if (LOC.beDebug()) {
          LOC.debugT(MN,
              "Subject is asked for authentication");
        }

        // call idstore service to authenticate subject
        subject =
          myService.getIdentityStoreService().getAuthenticatedSubject(
            config,
            aRequest,
            spConfig, spNameID, nameIDFormat, allowCreate,
            httpRequest,
            httpResponse, forceReauthentication, globalSession != null); 

        // The identity store has started authentication and owns the HTTP response. Null tells
        // callers not to send anything; the IdP is called again once authentication returns.
        if (subject == null) {
          // authentication has been triggered, return silently, idp must be invoked again with authentication response
          return null;
        }
      }

      // no authentication was needed, so obtain the subject of the existing session
      if (subject == null) {
        // Reuse path: the subject of the existing session is fetched with no re-authentication and
        // with the session flag set.
        subject =
          myService.getIdentityStoreService().getAuthenticatedSubject(
            config,
            aRequest,
            spConfig, spNameID, nameIDFormat, allowCreate,
            httpRequest,
            httpResponse, false, true); 
      }
      
      
      // check if the subject was authenticated by a trusted upstream IdP
      // or by the local one
      
      String spName = spConfig.getName();
      
      // A null principal skips every proxy check, so the subject is treated as locally
      // authenticated.
      SAML2Principal saml2Principal = CommonSAML2Utils.obtainSAML2Principal();
      
      if (saml2Principal != null) {
        String authenticatingIdP = saml2Principal.getIdPName();
        
        // A principal whose IdP name differs from this IdP's configured name was authenticated by
        // an upstream IdP, and that IdP's proxy limits apply.
        if(!idpConfig.getName().equals(authenticatingIdP)){
          //the name of this server not equals to the authenticating IdP
          // so the subject comes from an upstream idp
          
          IdPProxyContext proxyContext = saml2Principal.getIdPProxyContext();
          //check proxy count and audience restrictions
          if(proxyContext != null){
            // A count below 1 means the upstream assertion allows no further proxying. For
            // example, count 0 is rejected. Count 1 passes here, and generateResponse lowers it to
            // 0 in the assertion issued to this SP.
            Integer proxyCountRestriction = proxyContext.getProxyCountRestriction();
            
            if (proxyCountRestriction != null
                && proxyCountRestriction.intValue() < 1) {
              throw new IdPErrorResponseExceptionImpl(LOC,
                  "urn:oasis:names:tc:SAML:2.0:status:Responder",
                  null,
                  "ASJ.saml20_idp.000074",
                  new Object[] { spName, authenticatingIdP, proxyCountRestriction });
              }
            
            
            
            List<String> proxyAudienceRestriction = proxyContext
                .getProxyAudienceRestriction();

            // A null or empty audience list places no limit. Otherwise this SP's name must be in
            // the list; for example, a list of [spA] rejects a request from spB.
            if (proxyAudienceRestriction != null
                && !proxyAudienceRestriction.isEmpty()) {
              if (!proxyAudienceRestriction.contains(spName)) {
                throw new IdPErrorResponseExceptionImpl(
                    LOC,
                    "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    null,
                    "ASJ.saml20_idp.000075",
                    new Object[] { spName, authenticatingIdP,
                        proxyAudienceRestriction });
              }
            }
            
          }
          
          //Check should the back-end system authentication tokens be issued for the user coming
          //from trusted upstream IdP
          String userName = saml2Principal.getName();
          
          // Upstream users pass only if the common utilities allow issuing tokens to back-end
          // systems for this user name.
          if (!CommonSAML2Utils.shouldIssueTokensToBackendSystems(userName)) {
            throw new IdPErrorResponseExceptionImpl(
                LOC,
                "urn:oasis:names:tc:SAML:2.0:status:Responder",
                null,
                "ASJ.saml20_idp.000076", new Object[] {
                    spName, userName});
          }
        }
      }
      
      // The mutable session is what gets committed. spSession supplies the session index and
      // fallback NameID to generateResponse.
      IMutableIdPSession _session = null;

      ISPSession spSession = null;

      // In an existing session, a new SP gets its own SP session. An SP whose stored NameID format
      // differs, which is allowed above only when the stored one was transient, gets the subject's
      // new NameID written into its SP session.
      if (globalSession != null) {
        //global session found, add or update the SP session in it
        _session = globalSession.getMutableInstance();

        if(!globalSession.existsActiveSPSession(spName)){
          //add new SP session to existing global session
          spSession = _session.addSPSession(spName, subject.getAuthenticatedSubjectNameID());
        } else {
          //get SP session object
          spSession = globalSession.getSPSession(spName);
          //check if name id format is same
          if (!spSession.getSubjectNameID().getFormat()
              .equals(
                nameIDFormat)) {
            IMutableSPSession _spSession = _session
                .getMutableSPSession(spName);

            _spSession.setSubjectNameID(
                 subject.getAuthenticatedSubjectNameID());
            
            spSession = _spSession;
          }
        }
      } else if (idpConfig.isMultipleGlobalSessionsAllowed()) {//if supporting multiple simultanous sessions for the SAME user
        
        // With multiple global sessions allowed, a new session is created for the subject even if
        // it already has others elsewhere.
        _session =
          myService.getSessionManagement().createSession(
            config,
            subject,
            httpRequest, httpResponse);
       
        spSession = _session.addSPSession(spName, subject.getAuthenticatedSubjectNameID());

      } else {
        //Check if the identified subject provided by idstore service has already
        // active session on IdP side and there is request to create new one for
        // the same user while multiple sessions for the same subject are not allowed
        // --> reject!
        
        Collection<IIdPSession> _sessions = myService
            .getSessionManagement().getSessions(config, subject);
        // Without that permission, any existing session for the same subject blocks creation with
        // Responder/AuthnFailed, so a user holds at most one session created here.
        if(_sessions != null && !_sessions.isEmpty()) {
          LOC.errorT("Creation of additional identity provider session rejected, " 
              + "as multiple sessions are not allowed");
          throw new IdPErrorResponseExceptionImpl(LOC,
              "urn:oasis:names:tc:SAML:2.0:status:Responder",
              "urn:oasis:names:tc:SAML:2.0:status:AuthnFailed",
              "exc.sso.unknown_session_state");
        }
        
        _session =
          myService.getSessionManagement().createSession(
            config,
            subject,
            httpRequest, httpResponse);
       
        spSession = _session.addSPSession(spName, subject.getAuthenticatedSubjectNameID());
      }

      // The context is recorded only when the subject carries one, typically after a real
      // authentication, so a reused session keeps its existing contexts unchanged.
      if (subject.getSuccessfulAuthnContextClassRef() != null) {
        _session.addOrUpdateAuthnContextClassRef(subject
            .getSuccessfulAuthnContextClassRef());
      }

      // The assertion date is set before commit because generateResponse reads it back as the
      // issue instant for the statement, the validity window and the Response.
      _session.updateLastAssertionDate();
      _session.commit();


      // Reached only after the session is committed; this is the status generateResponse puts into
      // the Response.
      resultMessage = "urn:oasis:names:tc:SAML:2.0:status:Success";

      // The servlet session timeout follows the configured IdP global session lifetime on every
      // successful SSO.
      httpRequest.getSession().setMaxInactiveInterval(idpConfig.getGlobalSessionLifetimeInSeconds());

      // If something already wrote the HTTP response, a SAML response can no longer be sent. The
      // session stays committed, null is returned, and the request is marked so monitoring skips
      // it.
      if (httpResponse.isCommitted()) {
        if (LOC.beDebug()) {
          LOC
              .debugT("HTTP response is commited and no response will be generated");
        }

        // the response has already been written (e.g. by a forwarded page),
        // so no further processing is needed

        //skip httpRequest monitoring because this is page access not request
        httpRequest.setAttribute("SAML2PMonitoring",
            "skipCurrentRequest");

        return null;
      }
     

      // The flag from the encrypted NameID policy travels with the other data so generateResponse
      // can force NameID encryption.
      return generateResponse(
          config, subject, saml2Principal, spConfig, aRequest, _session, spSession,
          suitableSessionAuthnContext,
          resultMessage, httpRequest, responseLocation, responseBinding,
          encryptionConfiguredByNameIDPolicyFormat);
    } catch (IdPErrorResponseException e) {
      // Error responses already carry SAML status codes, so they are rethrown unchanged instead of
      // being wrapped in the generic handler below.
      throw e;
    } catch (Exception e) {
     
      // Any other failure becomes a Responder/AuthnFailed error response that keeps the cause.
      throw new IdPErrorResponseExceptionImpl(LOC,
          "urn:oasis:names:tc:SAML:2.0:status:Responder",
          "urn:oasis:names:tc:SAML:2.0:status:AuthnFailed",
          "exc.gen.unknown_error", e);
    } 
     
  }
  
  /**
   * Finds a context already in the session that satisfies the requested contexts under the
   * requested comparison. Returns null when authentication is required. Throws
   * Requester/NoAuthnContext for an unknown comparison value, an unconfigured requested context,
   * or a context without a rank. The caller passes only non-empty request lists.
   */
  private String getFirstMatchingAuthnContextClassRef(IIdPSession globalSession,
      List<String> requestedAuthnCtxClassRefNames,
      String requestedComparisonValue, SAML2LocalIdP idpConfig) throws 
      IdPSessionMgmtException, IdPErrorResponseException {
    
    ComparisonMethod requestedComparison;
    
    // With no comparison attribute, the exact method is used.
    if(requestedComparisonValue == null){
      requestedComparison = ComparisonMethod.EXACT;
    } else {
      requestedComparison = ComparisonMethod.getComparisonMethod(requestedComparisonValue);
      if(requestedComparison == null){
        throw new IdPErrorResponseExceptionImpl(
            LOC,
            "urn:oasis:names:tc:SAML:2.0:status:Requester",
            "urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext",
            "ASJ.saml20_idp.000083",
            new Object[] { requestedComparisonValue});
        
      }
    }
    
    // Exact matching defers to the session's own matching by name. If nothing matches, the request
    // can still pass when it lists "unspecified", which accepts any session and returns that name.
    if(requestedComparison == ComparisonMethod.EXACT){
      String matchingAuthnContext = globalSession
      .getFirstMatchingAuthnContextClassRef(requestedAuthnCtxClassRefNames);
    
      if (matchingAuthnContext != null) {
        return matchingAuthnContext;
      }
     
      
      // <RequestedAuthnContext>:
      // "Alternatively, the content of the element can be one of a special set of URI
      // references [SAML-AuthnCtx] defined to signify "no particular context requirement" 
      // ["unspecified"], ..."

      // this is a very special case, where the requested context is
      // "unspecified" and "exact" comparison method is requested in the
      // <RequestedAuthnContext> element
      // in this case this means that the user can authenticate through any means
      // that the IdP chooses, so no re-authentication is needed

      if (requestedAuthnCtxClassRefNames
          .contains("urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified")) {
        
        if (LOC.beDebug()) {
          LOC
              .debugT(
                  "Unspecified authentication context class reference {0} requested with " +
                  "comparison method \"exact\". No re-authentication needed for session {1}",
                  new Object[] {
                      "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified",
                      globalSession });
        }
        
        return "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified";
      }
    
    } else {//non-exact match
      
      // 1. get requested authentication contexts
      // 2. calculate minimum rank - the list of the requested authentication contexts
      // 3. calculate maximum rank - the list of the requested authentication contexts
      
      int minRank = Integer.MAX_VALUE;
      // minRank starts at MAX_VALUE and maxRank at MIN_VALUE, so the first requested rank replaces
      // both. For example, requested ranks 2 and 5 give minRank 2 and maxRank 5.
      int maxRank = Integer.MIN_VALUE;
      
      // Every requested context must be configured with a rank, or ordered comparison is
      // impossible and the request is rejected.
      for(String requestedContext : requestedAuthnCtxClassRefNames){
        SAML2CfgAuthenticationContext cfgAuthnContext =
          idpConfig
          .getAuthenticationContextByName(requestedContext);

        if(cfgAuthnContext == null) {
          throw new IdPErrorResponseExceptionImpl(
              LOC,
              "urn:oasis:names:tc:SAML:2.0:status:Requester",
              "urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext",
              "ASJ.saml20_idp.000084",
              new Object[] { requestedContext });
        }
        
        Integer contextRank = cfgAuthnContext.getRank();
        
        if (contextRank == null) {
          throw new IdPErrorResponseExceptionImpl(
              LOC,
              "urn:oasis:names:tc:SAML:2.0:status:Requester",
              "urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext",
              "ASJ.saml20_idp.000085",
              new Object[] { requestedContext, requestedComparison });
        }

        if (contextRank.intValue() < minRank)
          minRank = contextRank.intValue();
        
        if (contextRank.intValue() > maxRank)
          maxRank = contextRank.intValue();        
      }
      
      if (LOC.beDebug()) {
        LOC.debugT(
            "Calculated minimum rank: {0} and maximum rank: {1} of the requested authentication contexts.",
                new Object[] {minRank, maxRank });
      }       
      
      // Session contexts are checked in collection order, and the first one that qualifies is
      // returned even if a better-ranked one follows.
      Collection<IAuthnContext> sessionAuthnContexts = globalSession.getAuthnContexts();
      
      //check every session auth context against the requested ones
      //and return the first matching one
      for(IAuthnContext sessionAuthnContext : sessionAuthnContexts){
        String sessionAuthnContextName = sessionAuthnContext.getName();
        
        SAML2CfgAuthenticationContext cfgContext =
          idpConfig
          .getAuthenticationContextByName(sessionAuthnContextName);
        Integer contextRank = cfgContext.getRank();
        
        if (contextRank == null) {
          throw new IdPErrorResponseExceptionImpl(
              LOC,
              "urn:oasis:names:tc:SAML:2.0:status:Requester",
              "urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext",
              "ASJ.saml20_idp.000086",
              new Object[] { requestedComparison, sessionAuthnContextName });
        }
        
        // With requested ranks 2 and 5 and a session rank of 3, minimum accepts (3 >= 2), maximum
        // accepts (3 <= 5), and better accepts (3 > 2). With a session rank of 2, better rejects
        // while minimum accepts.
        if(requestedComparison == ComparisonMethod.MINIMUM){
          if (contextRank.intValue() >= minRank) {
              return sessionAuthnContextName;
          }          
        } else if(requestedComparison == ComparisonMethod.MAXIMUM){
          if (contextRank.intValue() <= maxRank) {
              return sessionAuthnContextName;
          }           
        } else if(requestedComparison == ComparisonMethod.BETTER){
          // better requires the rank to be greater than minRank
          if(contextRank.intValue() > minRank){
            return sessionAuthnContextName;
          }          
        } else {
          // Any method other than minimum, maximum or better reaching this branch is rejected with
          // the same code used for an unknown comparison value.
          throw new IdPErrorResponseExceptionImpl(
              LOC,
              "urn:oasis:names:tc:SAML:2.0:status:Requester",
              "urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext",
              "ASJ.saml20_idp.000083",
              new Object[] { requestedComparison });
        }
        
      }
    }
    
    // No session context qualified, so the caller must authenticate the user.
    return null;
  }
  


  /**
   * Builds the SAML Response for an already committed session. The session's last assertion date
   * serves as "now" for the AuthnStatement, the validity window and the Response issue instant,
   * and the last authn-context date becomes AuthnInstant. NameID encryption happens before signing
   * and whole-assertion encryption after it. spSession must be non-null because its session index
   * is always read.
   */
  SAML2Response generateResponse(SAML2Config config, IAuthenticatedSubject subject, SAML2Principal saml2Principal,
    SAML2TrustedSP spConfig,
    SAML2AuthRequest aRequest,
    IIdPSession session,
    ISPSession spSession,
    String suitableSessionAuthnContext,
    String resultMessage,
    HttpServletRequest servletRequest,
    String responseLocation,
    SAML2Binding responseBinding,
    boolean encryptionConfiguredByNameIDPolicyFormat)
      throws IdPErrorResponseException,
      IdPSessionMgmtException, IdPAttributeServiceException,
      SAML2ConfigurationException, SAML2Exception,
      IdPIdentityStoreException {
    
    if (LOC.beDebug()) {
      LOC.debugT("Generating the authentication response");
    }

    // Collects the statement, NameID, confirmation, assertion and encryption flags for the single
    // audit entry written near the end.
    AuditData auditData = new AuditData();

    SAML2LocalIdP idpConfig =
        config.getLocalProvidersConfiguration().getLocalIdP();

    String idpName = idpConfig.getName();

    if (LOC.beDebug()) {
      LOC.debugT("Creating assertion for SP session " + spSession.toString());
    }

    // create assertion
    Date now = session.getLastAssertionDate();
    
    // SAML2AuthnStatement created with issueInstant set to now.
    SAML2AuthnStatement authnStatement = SAML2DataFactory.getInstance()
            .createSAML2AuthnStatement(now);

    // add session not on or after
    if (idpConfig.isToAddSessionNotOnOrAfter()) {
      // SessionNotOnOrAfter is added only when configured, and then taken from the IdP session's
      // own expiry.
      authnStatement
              .setSessionNotOnOrAfter(session.getNotOnOrAfter());
    }

    authnStatement.setSessionIndex(spSession.getSessionIndex());

    // This is the context from a fresh authentication. If it is null, the cases below fill it from
    // the request or the session.
    String successfulAuthnContextClassRef =
        subject.getSuccessfulAuthnContextClassRef();

    if (LOC.beDebug()) {
      LOC.debugT("Authentication subject contains authentication context {0}",
          new Object[] { successfulAuthnContextClassRef });
    }

    // use case 1: authn request contains unspecified context + comparison type = exact
    // then the name of unspecified should be set in the assertion
    // use case 2: no authn happened and no suitable session context - PreviousSession
    // use case 3: no authn happened - return the suitable session authn context

    if (aRequest != null) {
      // use case 1: check if authn request contains ac requests
      List<String> requestedAuthenticationContexts =
          aRequest.getRequestedAuthnContextClassRefs();
      
      String requestedComparisonMethod = aRequest.getRequestedAuthnContextComparison();
      
      // An exact or absent comparison with "unspecified" among the requested contexts always
      // yields "unspecified", even after a fresh login. For example, a request for [unspecified,
      // X] with no comparison gets "unspecified" even if the user just authenticated with X. The
      // comparison is an exact string match against the enum name.
      if (requestedAuthenticationContexts != null
          && requestedAuthenticationContexts
              .contains("urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified")
          && (requestedComparisonMethod == null || requestedComparisonMethod.equals(
              ComparisonMethod.EXACT.getName()))) {
        // If the comparison attribute has value "exact" or is not specified and if
        // <RequestedAuthnContext> element appears with the value "unspecified"
        // then a value "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified"
        // should be returned.
        successfulAuthnContextClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified";

        if (LOC.beDebug()) {
          LOC
              .debugT(
                  "Unspecified context class requested in authentication request with " +
                  "comparison method \"exact\". Setting authentication context {0} in assertion.",
                  new Object[] { "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified" });
        }
      }
    }

    // no authn was performed 
    if (successfulAuthnContextClassRef == null) {
      
      // With no fresh context, PreviousSession is written when nothing in the session was matched;
      // otherwise the matched session context is written.
      if (suitableSessionAuthnContext == null) {
        // use case 2
        successfulAuthnContextClassRef =
            "urn:oasis:names:tc:SAML:2.0:ac:classes:PreviousSession";

        if (LOC.beDebug()) {
          LOC.debugT("No authentication context class requested in AuthnRequest and no authentication happened. "
                  + "Therefore returning authentication context class ref {0}",
              new Object[] { successfulAuthnContextClassRef });
        }
      } else {
        // use case 3
        successfulAuthnContextClassRef = suitableSessionAuthnContext;

        if (LOC.beDebug()) {
          LOC.debugT("First suitable for the requested authentication contexts " +
          		"class reference available in session {0} found: {1}", 
              new Object[] { session.getID(), suitableSessionAuthnContext });
        }
      }
    }

    authnStatement
        .setAuthnContextClassRef(successfulAuthnContextClassRef);

    if (LOC.beDebug()) {
      LOC
          .debugT(
              "Authentication statement created with SP session index:{0}, authentication context: {1}",
              new Object[] {
                  spSession.getSessionIndex(),
                  successfulAuthnContextClassRef });
    }

    // The assertion always carries exactly one AuthnStatement.
    List<SAML2AuthnStatement> statements = new ArrayList<SAML2AuthnStatement>(1);
    
    statements.add(authnStatement);
    
    auditData.setAuthnStatement(authnStatement);
    // IDP proxy restrictions
    SAML2ProxyRestriction proxyRestriction = null;

    // As in createAuthnResponse, a principal from a different IdP makes this assertion a proxied
    // one.
    if (saml2Principal != null) {
      String authenticatingIdP =
          saml2Principal.getIdPName();
      
      if (!idpName.equals(authenticatingIdP)) {
        //set authn context behaviour like a proxy
        
        List<String> authenticatingAuthorities = null;
        
        Integer proxyCountRestriction = null;
        
        List<String> proxyAudienceRestriction = null;
        
        IdPProxyContext proxyContext = saml2Principal.getIdPProxyContext();

        if (proxyContext != null) {
          //idcontext found in upstream token
          authenticatingAuthorities = proxyContext.getAuthenticatingAuthorities();
          
          proxyCountRestriction = proxyContext.getProxyCountRestriction();
          
          proxyAudienceRestriction = proxyContext.getProxyAudienceRestriction();
        }

        // The upstream IdP name is appended to any authorities it listed. For example, upstream
        // authorities [A] from IdP B give [A, B].
        if (authenticatingAuthorities == null)
          authenticatingAuthorities = new ArrayList<String>(1);

        authenticatingAuthorities.add(authenticatingIdP);

        authnStatement
            .setAuthenticatingAuthorities(authenticatingAuthorities);

        // The upstream count is lowered by one for this hop, so 3 becomes 2. Without an upstream
        // count, the locally configured restriction is used, which may be null.
        // createAuthnResponse already rejected counts below 1, so the result is at least 0.
        if (proxyCountRestriction != null) {
          proxyCountRestriction = proxyCountRestriction - 1;
        }
        else {
          proxyCountRestriction = idpConfig.getProxyRestriction();
          }

        // A ProxyRestriction is built only if a count or an audience exists. Otherwise it stays
        // null and null is set on the conditions later.
        if ((proxyCountRestriction != null)
            || proxyAudienceRestriction != null) {
            proxyRestriction =
                SAML2DataFactory.getInstance().createSAML2ProxyRestriction();

              proxyRestriction.setCount(proxyCountRestriction);

            proxyRestriction.setAudience(proxyAudienceRestriction);
            }
        }
      }

    // build the assertion
    SAML2NameID idpNameID = SAML2DataFactory.getInstance()
            .createSAML2NameID(idpName);

    // Assertion and Response IDs come from separate IDGenerator methods.
    String assertionid = IDGenerator.generateAssertionID();

    if (LOC.beDebug()) {
      LOC.debugT("Generated assertion id " + assertionid);
    }

    //AuthnInstant must be the last time the user is authenticated
    
    Date authnInstant = session.getLastAuthnContextDate();
    
    if (LOC.beDebug()) {
      LOC.debugT("Received last authentication context reference date from session " +
          "{0} is {1} and will be set as AuthnInstant for assertion {2}",
              new Object[] {session.getID(), authnInstant, assertionid});
    }

    // AuthnInstant is the last authentication time stored in the session rather than now, so a
    // reused session reports when the user actually logged in.
    SAML2Assertion assertion = SAML2DataFactory
            .getInstance().createSAML2Assertion(
              assertionid, authnInstant, idpNameID, statements);

    if (LOC.beDebug()) {
      LOC.debugT("Assertion created with assertion id {0} and issuer {1}",
          new Object[] { assertionid, idpConfig.getName() });
    }

    // add subject name id if available or spsession's nameid
    SAML2NameID subjectNameID = subject.getAuthenticatedSubjectNameID();

    // If the subject carries no NameID, the one stored in the SP session is used.
    if (subjectNameID == null)
      subjectNameID = spSession.getSubjectNameID();

    auditData.setNameID(subjectNameID);

    // call attr service to getAttributeStatements
    List<SAML2AttributeStatement> attributeStatements =
        myService.getAttributeService().getAttributeStatements(config, subject, spConfig,
            subjectNameID, auditData, false);

    // Attribute statements are optional; a null or empty list leaves the assertion without any.
    if ((attributeStatements != null) && (attributeStatements.size() > 0)) {
      // add attribute statement to assertion
      assertion.setAttributeStatements(attributeStatements);

      if (LOC.beDebug()) {
        LOC.debugT(
            "Attribute statement(s) added to assertion with id {0} and issuer {1}",
            new Object[] { assertionid, idpConfig.getName() });
      }
    } else {
      if (LOC.beDebug()) {
        LOC
            .debugT(
                "No attribute statement(s) returned from attribute service for assertion with id {0} and issuer {1}",
                new Object[] { assertionid, idpConfig.getName() });
      }
    }
   

    // add saml2subjectconfirmation
    SAML2SubjectConfirmation conf = SAML2DataFactory.getInstance()
            .createSAML2SubjectConfirmation(
            "urn:oasis:names:tc:SAML:2.0:cm:bearer");

    // Stays null for IdP-initiated SSO; it then leaves both the confirmation's InResponseTo and
    // the Response's InResponseTo empty.
    String requestID = null;

    // check if request is NOT IDP initiated
    if (aRequest != null) {
      requestID = aRequest.getID();

      conf.setSubjectConfDataInResponseTo(requestID);

      if (LOC.beDebug()) {
        LOC.debugT("SAML2 authenticiation request is not IdP initiated");
      }
    }

    // recipient must be set explicitly for both SP- and IdP-initiated scenarios:
    // the location of the service provider's assertion consumer service (ACS) endpoint
    // to which the response should be returned; the SP name is used if none is given.

    String myResponseLocation = responseLocation;
    
    // Without an endpoint location, the SP name is used both as the confirmation recipient and as
    // the Response destination.
    if (myResponseLocation == null) {
      myResponseLocation = spConfig.getName();
    }
   
    // Minutes are converted to milliseconds and added to now. For example, 5 minutes adds 300000
    // ms.
    Date notOnOrAfter =
      new Date(
        now.getTime()
        +
        (idpConfig
            .getAssertionValidityNotAfterInMinutes()
        * 60 * 1000L));

    // The start of validity is set back from now by the configured minutes. For example, 2 minutes
    // gives a NotBefore 120000 ms earlier.
    Date notBefore =
      new Date(
        now.getTime()
        -
        (idpConfig
            .getAssertionValidityNotBeforeInMinutes()
        * 60 * 1000L));

    // The bearer confirmation receives the recipient and NotOnOrAfter only; NotBefore is set on
    // the assertion conditions.
    conf.setSubjectConfDataRecipient(myResponseLocation);

    conf.setSubjectConfDataNotOnOrAfter(notOnOrAfter);

    auditData.setSubConf(conf);

    if (LOC.beDebug()) {
      LOC.debugT(
          "Subject confirmation data created with InResponseTo {0}, recipient {1}",
          new Object[] { requestID, myResponseLocation });
    }

    List<SAML2SubjectConfirmation> list = new ArrayList<SAML2SubjectConfirmation>(1);
    
    list.add(conf);
    
    assertion.setSubjectConfirmations(list);

    // add audience restriction to the assertion
    List<String> audiences = new ArrayList<String>(1);

    // SP's providerId
    audiences.add(spConfig.getName());

    // The audience restriction always names the requesting SP only.
    assertion.setConditionsAudienceRestriction(audiences);
    
    PublicKey pubKey = spConfig.getPublicKeyForEncryption();
    
    if(LOC.beDebug()){
      if(pubKey != null){
        LOC.debugT("Found public key for encryption for SP {0}",
            new Object[] { spConfig.getName() });
      } else {
        LOC.debugT("No public key found for encryption for SP {0}",
            new Object[] { spConfig.getName() });
      }
    }

    EncryptionAlgorithm encryptionAlgorithm = spConfig
        .getEncryptionAlgorithm();

    String encrAlgorythm =
      encryptionAlgorithm == null ? null : encryptionAlgorithm.getName();
    
    if(LOC.beDebug()){
      LOC.debugT("Encryption algorithm found {0} for SP {1}",
          new Object[] { encrAlgorythm, spConfig.getName() });
    }
            
    EncryptionOption encOpt = spConfig
        .getAuthnResponseElementsToEncrypt();
   
    // The NameID is encrypted when the SP option names the subject NameID, or when the request
    // asked for the encrypted format. The latter can combine with whole-assertion encryption,
    // giving an encrypted NameID inside an encrypted assertion.
    boolean encryptSubjectNameID = EncryptionOption.SUBJECT_NAME_ID.equals(encOpt) ||
    EncryptionOption.SUBJECT_NAME_ID_AND_ATTRIBUTES.equals(encOpt) ||
    //the 'urn:oasis:names:tc:SAML:2.0:nameid-format:encrypted' format was requested,
    //so the subject name id has to be encrypted
    encryptionConfiguredByNameIDPolicyFormat;
    
    if (encryptSubjectNameID) {
      
      if(LOC.beDebug()){
        LOC.debugT("Encryption of assertion name id is configured");
      }
      
      // Encryption required without both an SP public key and an algorithm ends with a Responder
      // error instead of sending a plain NameID.
      if ((pubKey == null) || (encrAlgorythm == null)) { 
        throw new IdPErrorResponseExceptionImpl(LOC,
            "urn:oasis:names:tc:SAML:2.0:status:Responder",
            "ASJ.saml20_idp.000033",
            new Object[] { spConfig.getName() });
      }
      
      auditData.setSAML2NameIDEncrypted(true);

      if(LOC.beDebug()){
        LOC.debugT("Encryption of subject name id in assertion with algorithm {0}",
            new Object[] { encrAlgorythm });
      }

      // Only one of the encrypted and the plain NameID is set on the assertion.
      assertion.setEncryptedSubjectNameID(subjectNameID
              .encrypt(pubKey, encrAlgorythm));
    } else {
      if(LOC.beDebug()){
        LOC.debugT("Encryption of assertion name id is NOT configured");
      }
      assertion.setSubjectNameID(subjectNameID);
    }

    assertion.setConditionsNotOnOrAfter(notOnOrAfter);
    
    assertion.setConditionsNotBefore(notBefore);

    assertion.setConditionsProxyRestriction(proxyRestriction);

    // Signing depends on the SP signature option together with the response binding. It runs after
    // NameID encryption, so the signature covers the encrypted NameID, and before whole-assertion
    // encryption, so the signed assertion ends up inside the encrypted one.
    SignatureOption signatureOption = spConfig.isToSignAssertions();

    boolean signAssertion = EndPointUtil.shouldSAML2MessageOrPayloadBeSigned(
        signatureOption, responseBinding);

    if (signAssertion) {
      if (LOC.beDebug()) {
        LOC.debugT("Signing assertion."); //$NON-NLS-1$
      }
      // The SP's configured digest algorithm is applied before signing.
      assertion.setDigestAlgorithm(spConfig.getDigestAlgorithm().toString());
      
      // The IdP signing certificate is embedded in the signature only when configured; otherwise
      // only the private key is used.
      if(idpConfig.isToIncludeCertInSignature()) {
        assertion.sign(Util.getPrivateKeyForSignature(idpConfig),
            idpConfig.getCertificateForSignature());
      }
      else {
        assertion.sign(Util.getPrivateKeyForSignature(idpConfig)); 
      }

    } else {
      if (LOC.beDebug()) {
        LOC.debugT("Assertion not signed."); //$NON-NLS-1$
      }
    }

    auditData.setAssertion(assertion);

    List<Object> assertions = new ArrayList<Object>(1);

    // Whole-assertion encryption is its own option and needs the same key and algorithm as NameID
    // encryption.
    boolean encryptAssertion = EncryptionOption.WHOLE_ASSERTION
            .equals(encOpt);

    if (encryptAssertion) {
      
      if ((pubKey == null) || (encrAlgorythm == null)) { 
        throw new IdPErrorResponseExceptionImpl(LOC,
            "urn:oasis:names:tc:SAML:2.0:status:Responder",
            "ASJ.saml20_idp.000033",
            new Object[] { spConfig.getName() });
      }
      
      auditData.setAssertionEncrypted(true);
      
      if (LOC.beDebug()) {
        LOC.debugT("Assertion will be encrypted as public key and encryption algorithm is specified.");
      }
      
      assertions.add(assertion.encrypt(pubKey, encrAlgorythm));
    } else {
      if (LOC.beDebug()) {
        LOC.debugT("Assertion will not be encrypted, due to encryption is disabled.");
      }
      assertions.add(assertion);
    }

    if (LOC.beDebug()) {
      LOC.debugT("Assertion created: {0}",
          new Object[] { assertion.toString() });
    }
    
    // The audit entry shows this placeholder text when no servlet request is available.
    String remoteAddr = "not available";
    if(servletRequest != null) {
      remoteAddr = servletRequest.getRemoteAddr();
    }
    // One INFO entry per issued assertion goes to the authentication log category, with the audit
    // data and the client address.
    CommonSAML2Utils.getAuthenticationCategory().logT(Severity.INFO, LOC, "Issued {0} \n The user client IP is: {1} \n", 
        new Object[] {CommonSAML2Utils.toAuditString(auditData), remoteAddr} );
    
    String responseID = IDGenerator.generateSSOResponseID();

    if (LOC.beDebug())
      LOC.debugT("Generated response id {0}",
          new Object[] { responseID });

    SAML2Response samlResponse = null;

    try {
        // The Response gets the same issue instant as the assertion, and the status that
        // createAuthnResponse set. A library failure here becomes a Responder error.
        samlResponse = SAML2ProtocolFactory.getInstance()
                .createResponse(responseID, resultMessage, now, assertions);
      } catch (SAML2Exception e) {
      throw new IdPErrorResponseExceptionImpl(LOC,
          "urn:oasis:names:tc:SAML:2.0:status:Responder",
          "exc.gen.unknown_error", e);
      }

    // Destination matches the recipient in the subject confirmation, including the SP-name
    // fallback.
    samlResponse.setDestination(myResponseLocation);

    samlResponse.setInResponseTo(requestID);

    // setIssuer
    samlResponse.setIssuer(idpNameID);
    

    return samlResponse;
    }
  
  
  /**
   * IdP-initiated SSO: the SP is looked up by the name in spNameID, and createAuthnResponse runs
   * with no AuthnRequest. When sendResponse is true and a response was built, it is posted through
   * SSOEndPoint with the relay state. Null is returned when authentication was started or the HTTP
   * response was already committed. Error responses are rethrown as the SSO service exception.
   */
  @Override
  public SAML2Response createUnsolicitedResponse(SAML2Config config, String relayState,  
          SAML2NameID spNameID, SAML2Endpoint endpoint,
          HttpServletRequest request, HttpServletResponse response, boolean sendResponse) 
  throws IdPSSOServiceException {
    
    try {

      SAML2TrustedSP spConfig = config.getTrustedSPsConfiguration().getTrustedSP(spNameID.getName());
      // The endpoint's ResponseLocation is used when present; otherwise its Location. The same
      // value becomes recipient and destination.
      String responseLocation = endpoint.getResponseLocation();
      if (responseLocation == null)
        responseLocation = endpoint.getLocation();

      SAML2Binding responseBinding = endpoint.getBinding();
      // trigger authentication and create assertion
      SAML2Response authnResponse = createAuthnResponse(config, 
          null, spConfig, spNameID, request, response, responseLocation, responseBinding);
      
      // send the response to the user agent
        if (authnResponse != null && sendResponse) {
          // Sending happens here only on request; with sendResponse false the caller gets the
          // response to deliver itself.
          SSOEndPoint.sendAuthnResponse(config, relayState, authnResponse, request, response, responseLocation,
              responseBinding, spConfig);
      }
      
      return authnResponse;
        } catch (IdPErrorResponseException e) {
      // The error is traced with ERROR severity, but only when debug tracing is enabled.
      if (LOC.beDebug())
        LOC.traceThrowableT(Severity.ERROR, "An error occured when creating an unsolicited response", e);
      
      throw new IdPSSOServiceExceptionImpl(LOC, e);
    } 
    
  }
  
}
