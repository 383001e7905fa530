/*
 * Validates a received SAML 2.0 response against the trusted identity provider and local service
 * provider read from the configuration manager, and returns the first assertion that passes
 * validation. validateResponse runs the response-level checks in a fixed sequence: version, issue
 * instant, InResponseTo with the Original URL cookie, issuer, status code and signature. It then
 * hands each assertion to an AssertionValidationService. A failed check logs a warning and reports
 * the failure through the shared LoginResult as a LoginException. LoginResult also receives the
 * parsed cookie data and the signed flag for later steps.
 */
package com.sap.security.saml2.sp;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.net.URI;
import java.util.Date;
import java.util.List;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

public class ResponseValidationService {

	private static final Location LOCATION = Location.getLocation(ResponseValidationService.class);
	/**
	 * Warnings about rejected responses go to the security authentication category, while detailed
	 * exception traces go to LOCATION.
	 */
	private static final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "Authentication");

	
	private SAML2Response saml2Response;
	private ConfigurationManager configManager;
	private CallbackHandler callbackHandler;
	/**
	 * Shared with the caller and with the assertion validator. It receives the cookie data and the
	 * signed flag, and its throw methods raise the LoginException for a rejected check.
	 */
	private LoginResult loginResult;
	private TestOutputFormatter testOutput;
	/**
	 * Decides in checkSignature whether a FRONT_CHANNEL_ONLY signature requirement applies, and is
	 * passed on to the assertion validator.
	 */
	private boolean isFrontChannelRequest;
	private SAML2TrustedIdP trustedIdP;
	private SAML2LocalSP localSP;
	/**
	 * For SP-initiated logins this must name the Original URL cookie, which holds the AuthnRequest
	 * ID and the URL the user first requested.
	 */
	private String relayState;


    ResponseValidationService(SAML2Response saml2Response,
			ConfigurationManager configManager, CallbackHandler callbackHandler,
			LoginResult loginResult, TestOutputFormatter testOutput, boolean isFrontChannelRequest,
			String relayState) {
		super();
		this.saml2Response = saml2Response;
		this.configManager = configManager;
		this.callbackHandler = callbackHandler;
		this.loginResult = loginResult;
		this.testOutput = testOutput;
		this.isFrontChannelRequest = isFrontChannelRequest;
		
		// Both configuration objects are fetched once here, so every check of this response sees
		// the same trusted IdP and local SP.
		trustedIdP = configManager.getTrustedIdP();
		localSP = configManager.getLocalSP();
		
		this.relayState = relayState;
	}


	/**
	 * This method performs validation of the received response.
	 * 
	 * @return the successfully validated assertion
	 * @throws LoginException in case validation failed
	 */
    SAML2Assertion validateResponse() throws LoginException {
		final String METHOD_NAME = "validateResponse";
		if(LOCATION.bePath())
    		LOCATION.entering(METHOD_NAME);

    	// The cheap response-level checks come first, and the signature is verified only after
    	// issuer and status are accepted. Assertions are examined last, once loginResult may
    	// already hold the cookie data and the signed flag.
    	checkVersion();

        checkIssueInstant();

        checkOriginalUrlAndInResponseTo();

        checkIssuer();

        checkStatusCode();

        checkSignature();

        SAML2Assertion assertion = validateAssertions();
                		
		LOCATION.debugT("SAML2Response successfully validated.");

		if(LOCATION.bePath())
    		LOCATION.exiting(METHOD_NAME);

    	return assertion;
    }
    
    private void checkOriginalUrlAndInResponseTo() throws LoginException{

		// A present InResponseTo marks an SP-initiated login that answers one of our
		// AuthnRequests, and its absence marks an IdP-initiated one. Each kind must be enabled
		// separately in the local SP configuration.
		if(this.saml2Response.getInResponseTo() != null){
			//If the login is SP-initaited
			
			if(!localSP.isSPInitiatedSSOEnabled()){
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION,
						"ASJ.saml20_sp.000137",
						"Service Provider could not perform authentication because SP-Initiated SSO has been disabled in the configuration.");
				loginResult.throwLoginFailedException("Service Provider could not perform authentication because SP-Initiated SSO has been disabled in the configuration.");
			}
			
			// A solicited response is only accepted when the RelayState carries the Original URL
			// cookie name; any other RelayState rejects it.
			if(OriginalUrlCookie.isOriginalUrlCookieName(this.relayState)){
				
				LOCATION.debugT("SP initiated login, RelayState contains the Original URL Cookie name.");
				
				// The cookie is parsed only when loginResult does not already hold its data, so a
				// repeated validation within the same login reuses the earlier parse.
				if (this.loginResult.getOriginalUrlCookieData() == null){
					OriginalUrlCookie cookie = new OriginalUrlCookie(callbackHandler);
	
					try {
						cookie.parseCookie(this.relayState);
					} catch (Exception e) {
						LOCATION.traceThrowableT(Severity.ERROR,
								"Parsing the Original URL cookie failed.", e);
						SimpleLogger.log(Severity.WARNING, CATEGORY,
								LOCATION, "ASJ.saml20_sp.000087",
								"Service Provider has received SAML2Response from Identity Provider [{0}] whose Original URL cookie parsing failed. Reason: {1}",
								new Object[] { trustedIdP.getName(), e.getMessage() });
						// A parse error becomes a bad-credential failure that carries the parser's
						// message and keeps the exception as its cause.
						loginResult.throwBadCredentialException("Parsing the Original URL cookie failed. " + e.getMessage(), e);
					}
					// Stored on loginResult so that the request ID and original URL below are read
					// from the same parsed data.
					loginResult.setOriginalUrlCookieData(cookie.getOriginalUrlCookieData());
				}
	
				// The response must answer exactly the AuthnRequest whose ID was saved in the
				// cookie, and it must arrive at the same application path the user originally
				// requested.
				checkInResponseTo(this.loginResult.getOriginalUrlCookieData().getRequestId());
				
				checkOriginalUrl(this.loginResult.getOriginalUrlCookieData().getOriginalUrl());
				
			}else{
				SimpleLogger.log(Severity.WARNING, CATEGORY, 
						LOCATION, "ASJ.saml20_sp.000089",
						"Service Provider has received solicited SAML2Response from Identity Provider [{0}] whose RelayState does not contain the Original URL cookie name.",
						new Object[]{trustedIdP.getName()});
				loginResult.throwBadCredentialException("Received solicited SAML2Response with RelayState does not contain the Original URL cookie name.");
			}
		}else{
			//If the login is IdP-initiated
			if(!localSP.isIdPInitiatedSSOEnabled()){
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION,				
						"ASJ.saml20_sp.000138",
						"Service Provider could not perform authentication because IdP-Initiated SSO has been disabled in the configuration.");
				loginResult.throwLoginFailedException("Service Provider could not perform authentication because IdP-Initiated SSO has been disabled in the configuration.");
			}
		}
    }
    
    /**
     * This method checks the status code of the response.
     * @throws LoginException in case checks failed.
     */
    private void checkStatusCode() throws LoginException {
    	
        // Only the top-level status is examined. A null code or any code other than Success
        // (compared ignoring case) rejects the response, and the IdP's status message is logged.
        String topLevelCode = saml2Response.getTopLevelStatusCode();

    	if (!"urn:oasis:names:tc:SAML:2.0:status:Success".equalsIgnoreCase(topLevelCode)) {
            SimpleLogger.log(Severity.WARNING, CATEGORY,
                             LOCATION, "ASJ.saml20_sp.000025",
            	"Service Provider has received SAML2Response from Identity Provider [{0}] that contains an error status code [{1}]. Status message: [{2}]",
            		new Object[] {trustedIdP.getName(), topLevelCode, saml2Response.getStatusMessage()});
            loginResult.throwBadCredentialException("Error SAML2Response received.");
    	}
    }

    /**
     * This method checks the issuer of the response.
     * @throws LoginException in case checks failed.
     */
    private void checkIssuer() throws LoginException {

        SAML2NameID issuerNameId;
        issuerNameId = saml2Response.getIssuer();

        // A missing issuer element, a null name and an empty name are treated alike. Otherwise the
        // name must equal the trusted IdP's name ignoring case, so an issuer of "IdP-A" matches a
        // configured "idp-a".
        if (issuerNameId == null || issuerNameId.getName() == null || 
                issuerNameId.getName().length() == 0) {
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION,
                             "ASJ.saml20_sp.000018",
    		"Service Provider received SAML2Response that does not specify an issuer.");
            loginResult.throwBadCredentialException("SAML2Response received that does not specify an issuer.");
    	} else if (!trustedIdP.getName().equalsIgnoreCase(issuerNameId.getName())) {
            // Check issuer.
            SimpleLogger.log(Severity.WARNING, CATEGORY,
                             LOCATION, "ASJ.saml20_sp.000020",
            		"Service Provider has received SAML2Response from Identity Provider [{0}] but the current SAML2 context is for Identity Provider [{1}].",
            		new Object[] {issuerNameId.getName(), trustedIdP.getName()});
            loginResult.throwBadCredentialException("SAML2Response received from different Identity Provider than the one in the current SAML2 context.");
        }
    	
    }

    /**
     * This method checks the issue instant.
     * @throws LoginException in case checks failed.
     */
    private void checkIssueInstant() throws LoginException {
        // check issue instant

        try {
            // check issue instant
            Date issueInstant = saml2Response.getIssueInstant();
            // The time window rules live in CommonSAML2Utils, which is given localSP. A bad
            // instant arrives as a SAML2Exception and is turned into a bad-credential failure
            // below.
            CommonSAML2Utils.checkIssueInstant(issueInstant, localSP);
        } catch (SAML2Exception e) {
            LOCATION.traceThrowableT(Severity.ERROR, "SAML2Response issue instant is not valid.", e);
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000023",
            	"Service Provider has received SAML2Response from Identity Provider [{0}] whose issue instant [{1}] is not valid. Detailed message: {2}",
            	new Object[] {trustedIdP.getName(), 
            				saml2Response.getIssueInstant(),
            				e.getMessage()});
            loginResult.throwBadCredentialException("SAML2Response issue instant is not valid.", e);
    	}
    }
    
    /**
     * This method checks whether InResponseTo attribute on the SAML2Response 
     * corresponds to id in the AuthnRequest that was sent, or not. 
     * A missing InResponseTo is accepted as an unsolicited response.
     * Otherwise the InResponseTo has to be equal to this Id.
     * 
     * @param requestId, from the AuthnRequest that has been sent
     */
    private void checkInResponseTo(String requestId) throws LoginException{
    	
		//Validating SAML2 Response InResponseTo attribute with the SAML request id. 
		try {
			// Mismatches are thrown locally as SAML2Exception so they share the logging and
			// failure path of the catch block.
			String inResponseTo = saml2Response.getInResponseTo();
			if (inResponseTo == null) { // unsolicited response.
				LOCATION.debugT("Unsolicited SAML2Response received.");
			} else {
				// The comparison is exact and case-sensitive. A null requestId from the cookie
				// never matches a non-null InResponseTo, and it is shown as an empty string in the
				// message.
				if (!inResponseTo.equals(requestId))
					throw new SAML2Exception("InResponseTo ["+ inResponseTo + "] does not correspond to the AuthnRequest ID ["
										+ (requestId != null ? requestId : "") +"]");
				if(LOCATION.beDebug())
					LOCATION.debugT("SAML2Response contains InResponseTo [{0}] that corresponds to the AuthnRequest ID.",
									new Object[] {inResponseTo});
			}
		} catch (SAML2Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR, "SAML2Response InResponseTo validation failed.", e);
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000082",
				"Service Provider has received SAML2Response from Identity Provider [{0}] whose InResponseTo check failed. Reason: {1}",
				new Object[] {trustedIdP.getName(), e.getMessage()});
			loginResult.throwBadCredentialException(e.getMessage(), e);
		}
    	
    }

    /**
     * This method checks whether the application that was requested 
     * corresponds to the OriginalUrl string from the cookie.
     * Only the path parts of both URLs are compared, ignoring case.
     * @param originalUrl the Original URL taken from the cookie
     */
    private void checkOriginalUrl(String originalUrl) throws LoginException{
    	
    	try {
    		// Only the paths are compared. A request to /app/Start?x=1 and a cookie URL with path
    		// /APP/start both reduce to path strings that match ignoring case, so host, port,
    		// query and fragment play no part.
    		String requestedUrl = SAML2LoginModuleUtil.getRequestUrl(callbackHandler);
    		
    		URI uri = new URI(requestedUrl);
    		
    		requestedUrl = uri.getPath(); //Getting rid of the scheme+server part
    		
            // A cookie without an original URL can never match, so it is rejected through the same
            // catch block.
            if (originalUrl == null) {
        		throw new SAML2Exception("The requested application [" + requestedUrl + 
        				"] does not correspond to the Original URL from the cookie [" + 
        				originalUrl + "]");
            }
            
            uri = new URI(originalUrl);
            originalUrl = uri.getPath(); //Getting rid of the scheme+server part
            
    		if (!originalUrl.equalsIgnoreCase(requestedUrl)) {
    			throw new SAML2Exception("The requested application [" + requestedUrl +
    					"] does not correspond to the Original URL from the cookie [" + 
    					originalUrl + "]");
    		} 
			if(LOCATION.beDebug())
				LOCATION.debugT("The requested application corresponds to the original URL from the cookie [{0}].",
								new Object[] {originalUrl});
    	} catch (Exception e) {
    		// Any exception here, including a URISyntaxException from either URL or a failure to
    		// read the request URL, is reported as the same bad-credential failure.
    		LOCATION.traceThrowableT(Severity.ERROR, "Original URL validation failed.", e);
    		SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000086",
					"Service Provider has received SAML2Response from Identity Provider [{0}] whose Original URL check failed. Reason: {1}",
					new Object[] {trustedIdP.getName(), e.getMessage()});
    		loginResult.throwBadCredentialException(e.getMessage(), e);
    	}
    	
    }

    /**
     * This method checks the version of the response.
     * @throws LoginException in case checks failed.
     */
    private void checkVersion() throws LoginException {

    	// The version must be "2.0" ignoring case. A missing version also fails, because
    	// equalsIgnoreCase returns false for null.
    	if (!"2.0".equalsIgnoreCase(saml2Response.getVersion())) {
            SimpleLogger.log(Severity.WARNING, CATEGORY,
                             LOCATION, "ASJ.saml20_sp.000022",
            		"Service Provider has received SAML2Response from Identity Provider [{0}] that has incorrect version: received version = [{1}], expected version = [{2}]",
            		new Object[] {trustedIdP.getName(), 
            						saml2Response.getVersion(),
            						"2.0"});
            loginResult.throwBadCredentialException("SAML2Response has incorrent version.");
    	}
    }

    /**
     * This method checks the signature of SAML2Response.
     * @throws LoginException in case checks failed.
     */
    private void checkSignature() throws LoginException {
    	
    	// A signed response must first name this endpoint as its destination, and only then is the
    	// signature itself verified.
    	if (saml2Response.isSigned()) {
    		    		
            LOCATION.debugT("SAML2Response received is signed.");

            String recipientUrl = saml2Response.getDestination();
			if (!SAML2LoginModuleUtil.checkRecipientUrl(recipientUrl, callbackHandler)) {
				// The request URL is looked up only for the warning text. If that lookup fails it
				// is traced and the message shows null, but the response is still rejected.
				String requestUrl = null;
				try {
					requestUrl = SAML2LoginModuleUtil.getRequestUrl(callbackHandler);
				} catch (Exception e) {
					LOCATION.traceThrowableT(Severity.ERROR, "Could not get request URL.", e);
				}
	            SimpleLogger.log(Severity.WARNING, CATEGORY,
	                             LOCATION, "ASJ.saml20_sp.000021",
	            		"Service Provider has received SAML2Response from Identity Provider [{0}] whose destination [{1}] does not match requested URL [{2}].",
	            		new Object[] {trustedIdP.getName(), recipientUrl, requestUrl});
	            loginResult.throwBadCredentialException("SAML2Response destination does not match requested Service Provider URL.");
			}

			// Any exception from the validator counts as an invalid signature, not just a
			// SAML2Exception.
			try {
				// Verify signature
				SAML2CommonServicesManager.getInstance().getSignatureValidator()
						.validateSignature(saml2Response, localSP, trustedIdP);
	            LOCATION.debugT("SAML2Response signature validated successfully.");
			} catch(Exception e){
	            LOCATION.traceThrowableT(Severity.ERROR, "SAML2Response signature verification failed.", e);
				SimpleLogger.log(Severity.WARNING, CATEGORY,
		                         LOCATION, "ASJ.saml20_sp.000016",
		                         "Service Provider has received SAML2Response from Identity Provider [{0}] that has invalid signature.",
		    		              new Object[] {trustedIdP.getName()});
				loginResult.throwBadCredentialException("SAML2Response signature verification failed.", e);
			}
			// Recorded once both destination and signature have been accepted; for unsigned
			// responses the flag is left untouched.
			loginResult.setSAML2ResponseSigned(true);
    	}
    	else{
    		// An unsigned response is acceptable when signatures are not required at all, or are
    		// required only on the front channel and this is a back-channel request. For example,
    		// FRONT_CHANNEL_ONLY with isFrontChannelRequest false skips the requirement.
    		if (trustedIdP.isToRequireSignedAuthnResponses() == SignatureOption.ALWAYS
    			|| (trustedIdP.isToRequireSignedAuthnResponses() == SignatureOption.FRONT_CHANNEL_ONLY
    				&& isFrontChannelRequest)){
    			// Even when a signature is required, an unsigned response passes if its enclosing
    			// token's signature was already verified, since it inherits that signature.
    			if(saml2Response.isParentSAML2TokenSignatureVerified())
    			LOCATION.debugT("Service Provider has received SAML2Response from Identity Provider [{0}] that is not signed but the ArtifactResponse has valid signature and the SAML2Response inherits its signature.",
								new Object[] {trustedIdP.getName()});
    			else{
    				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000015",
    					"Service Provider received SAML2Response that is not signed from Identity Provider [{0}].",
    					new Object[] {trustedIdP.getName()});
    				loginResult.throwBadCredentialException("Received SAML2Response is not signed but it is required to be signed.");
    			}
    		}    		
    	}
    }


    /**
     * This method validates the available assertions in the response.
     * 
     * - If the response contains no encrypted and no plain assertions, a LoginException is thrown.
     * 
     * - Encrypted assertions are validated first; the first successfully validated one is returned.
     * 
     * - If there are no encrypted assertions and encryption of the whole assertion is required 
     * in the configuration, a LoginException is thrown.
     * 
     * - Otherwise the plain assertions are validated; the first successfully validated one is returned.
     * 
     * - If no assertion could be validated, the last LoginException from the failed validations is thrown.
     * 
     * @return the first successfully validated assertion
     * @throws LoginException
     */
    private SAML2Assertion validateAssertions() throws LoginException {

    	// One validator serves every assertion of this response, and it shares loginResult and
    	// testOutput with this class.
    	AssertionValidationService avs = new AssertionValidationService(configManager, callbackHandler, loginResult, testOutput, isFrontChannelRequest, saml2Response);
    	//Last login exception
    	LoginException loginException = null;
    	
		// Either list may be null or empty, and the checks below treat both cases the same.
		List<SAML2EncryptedAssertion> encAssertions = saml2Response.getEncryptedAssertions();
		List<SAML2Assertion> plainAssertions = saml2Response.getAssertions();

		if ((encAssertions == null || encAssertions.isEmpty()) && (plainAssertions == null || plainAssertions.isEmpty())){
            		
            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000024",
            			"Service Provider has received SAML2Response from Identity Provider [{0}] that contains no SAML2Assertions.",
            			new Object[] {trustedIdP.getName()});
            loginResult.throwBadCredentialException("SAML2Response contains no assertions.");			
		}else{
			if (LOCATION.beDebug())
				LOCATION.debugT("SAML2Response contains {0} plain and {1} encrypted SAML2 assertion(s).",
    					new Object[]{Integer.valueOf(plainAssertions.size()), Integer.valueOf(encAssertions.size())});
		}
		
		
		if(encAssertions != null && !encAssertions.isEmpty()){
			//Assertion is encrypted
			LOCATION.debugT("Encrypted assertions received in SAML2Response.");
			
			// Records in the test output that the response carried encrypted assertions.
			testOutput.setReceivedEntry("AssertionEncrypted",
					Boolean.TRUE.toString());
			
			
			// The loop returns at the first assertion that validates. Each failure is traced and
			// replaces loginException, so only the most recent failure is kept. For example, with
			// three encrypted assertions where the first fails and the second passes, the second
			// is returned and the third is never examined.
			for(SAML2EncryptedAssertion encAssertion : encAssertions) {
				try{
					return avs.validateAssertion(encAssertion);
				}catch(LoginException e){
					loginException = e;
					LOCATION.traceThrowableT(Severity.WARNING, "SAML2Assertion validation failed.", e);
				}
			}
		} else { 
			// When there are no encrypted assertions, a WHOLE_ASSERTION requirement rejects the
			// response before any plain assertion is tried.
			if(trustedIdP.getRequiredEncryptedAuthnResponseElements() == EncryptionOption.WHOLE_ASSERTION) {
	            SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000040",
	            			"Service Provider has received SAML2Assertion from Identity Provider [{0}] that is not encrypted.",
	            			new Object[] {trustedIdP.getName()});
	            loginResult.throwBadCredentialException("Received SAML2Assertion is not encrypted but it is required to be encrypted.");				
			}
		}
		
		// Plain assertions are still tried when every encrypted one failed, unless the whole
		// assertion is required to be encrypted.
		if(plainAssertions != null && !plainAssertions.isEmpty()
				&& trustedIdP.getRequiredEncryptedAuthnResponseElements() != EncryptionOption.WHOLE_ASSERTION){
			// The same first-success rule applies as for encrypted assertions. A failure here
			// overwrites any failure recorded earlier from the encrypted ones.
			for(SAML2Assertion assertion : plainAssertions){
				try{
					return avs.validateAssertion(assertion);
				}catch(LoginException e){
					loginException = e;
					LOCATION.traceThrowableT(Severity.WARNING, "SAML2Assertion validation failed.", e);
				}
			}

		} 
		
		//If no successfully validated assertion has been found in the response the method will throw a LoginException
		throw loginException;
    }

}
