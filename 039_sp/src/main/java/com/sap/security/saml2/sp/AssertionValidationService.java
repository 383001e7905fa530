/*
 * Validates a SAML 2.0 assertion received by the service provider and stores the accepted data on
 * a LoginResult. Callers pass either an encrypted assertion, which is first decrypted with the
 * configured private key, or a plain one. Both routes reach the private validateAssertion, which
 * runs a fixed series of checks on version, ID, time window, subject confirmations, audience,
 * conditions, replay, issuer and signature. It then extracts the authentication statement, name
 * ID, attributes, session index and proxy data. Failing checks log to the security category and
 * report through the LoginResult throw methods, while passing steps fill the shared AuditData and,
 * when one is supplied, the test output formatter.
 */
package com.sap.security.saml2.sp;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.commons.AuditData;
import com.sap.security.saml2.commons.IdPProxyContext;
import com.sap.security.saml2.commons.SAML2CommonServicesManager;
import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AttributeStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AuthnStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAssertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAttribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NonStandardDefinedCondition;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2ProxyRestriction;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmationData;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.security.PrivateKey;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Validation service for received SAML2 assertions.
 */
public class AssertionValidationService {
	
	/**
	 * Trace location for debug, path and exception tracing; security-relevant messages go through
	 * SimpleLogger to CATEGORY instead.
	 */
	private static final Location LOCATION = Location.getLocation(AssertionValidationService.class);
	
	/** Security category for authentication messages. */
	private static final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "Authentication");
	
	/**
	 * Used only for the bearer recipient check and for reading the request URL when that check
	 * fails.
	 */
	private CallbackHandler callbackHandler;
	/**
	 * Serves as both sink and source: checks report failures through its throw methods and results
	 * are stored on it, while it also supplies the expected issuer name and whether the enclosing
	 * response carried a signature.
	 */
	private LoginResult loginResult;
	/**
	 * May be null; setTestOutput then records nothing.
	 */
	private TestOutputFormatter testOutput;
	/**
	 * Consulted only when the assertion itself is unsigned, to decide whether the
	 * FRONT_CHANNEL_ONLY signature option applies.
	 */
	private boolean isFrontChannelRequest;
	/**
	 * Supplies the decryption key for both the whole assertion and an encrypted subject name ID,
	 * and is passed on for attribute extraction.
	 */
	private ConfigurationManager configManager;
	private SAML2TrustedIdP trustedIdP;
	private SAML2LocalSP localSP;
	/**
	 * May be null; the InResponseTo comparison and the parent-token signature fallback are then
	 * skipped.
	 */
	private SAML2Response saml2Response;
	/**
	 * Subject confirmation methods a confirmation must use to be considered at all; the
	 * constructor seeds it with bearer, and setAcceptedMethods replaces the whole set.
	 */
	private Set<String> acceptedMethods = new HashSet<String>();
	/**
	 * Filled in step by step as validation proceeds, including before checks that may reject the
	 * assertion, so a rejection still leaves a partial audit record.
	 */
	private AuditData auditData;
	
	public AssertionValidationService(ConfigurationManager configManager, CallbackHandler callbackHandler, 
			LoginResult loginResult, TestOutputFormatter testOutput, 
			boolean isFrontChannelRequest, SAML2Response saml2Response) {
		// With only bearer accepted, a holder-of-key confirmation is skipped at the method test,
		// so its special handling in checkSubjectConfirmations is reached only after
		// setAcceptedMethods admits it.
		acceptedMethods.add("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		
		this.callbackHandler = callbackHandler;
		this.loginResult = loginResult;
		// loginResult must be non-null here; its audit data is cached in a field for use by the
		// checks.
		this.auditData = loginResult.getAuditData();
		this.testOutput = testOutput;
		this.isFrontChannelRequest = isFrontChannelRequest;
		this.configManager = configManager;
		
		// Both partner configurations are read once here; the checks use these fields rather than
		// asking configManager again.
		this.trustedIdP = configManager.getTrustedIdP();
		this.localSP = configManager.getLocalSP();
		this.saml2Response = saml2Response;
	}

	/**
	 * Decrypt and validate the given {@link SAML2EncryptedAssertion}.
	 * 
	 * @param encAssertion The encrypted assertion to be validated.
	 * @return The decrypted and verified {@link SAML2Assertion}.
	 * @throws LoginException If the given assertion fails the validation.
	 */
	public SAML2Assertion validateAssertion(SAML2EncryptedAssertion encAssertion) throws LoginException {
		// The same key is used again by getSubjectNameId if the decrypted assertion carries an
		// encrypted name ID.
		PrivateKey privateKey = configManager.getPrivateKeyForEncryption();
		SAML2Assertion decryptedAssertion = null;
		// Any exception from decryption, checked or unchecked, is mapped to a bad-credential
		// failure with the cause attached.
		try {
			decryptedAssertion = encAssertion.decrypt(privateKey);
			LOCATION.debugT("SAML2Assertion successfully decrypted.");
		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.WARNING, "SAML2Assertion received could not be decrypted.", e);
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000031", 
					"Service Provider has received SAML2Assertion from Identity Provider [{0}] that cannot be decrypted.", 
					new Object[]{ trustedIdP.getName() });
			loginResult.throwBadCredentialException("SAML2Assertion received could not be decrypted.", e);
		}

		// true tells later steps that the whole assertion was encrypted, which lets a plain
		// subject name ID and plain attributes pass even when the IdP is configured to require
		// them encrypted.
		return validateAssertion(decryptedAssertion, true);
	}

	/**
	 * Validate the given {@link SAML2Assertion}.
	 * 
	 * @param assertion The assertion to be validated.
	 * @return The verified assertion.
	 * @throws LoginException If the given assertion fails the validation.
	 */
	public SAML2Assertion validateAssertion(SAML2Assertion assertion) throws LoginException {
		// false means the encryption requirements for the subject name ID and attributes are
		// enforced on those elements themselves.
		return validateAssertion(assertion, false);
	}
	
	/**
	 * Validate the given {@link SAML2Assertion}. 
	 * 
	 * @param assertion The assertion to be validated.
	 * @param isAssertionEncrypted Whether the whole assertion was decrypted.
	 * @return The verified assertion.
	 * @throws LoginException If the given assertion fails the validation.
	 */
	private SAML2Assertion validateAssertion(SAML2Assertion assertion, boolean isAssertionEncrypted) throws LoginException {
		// Checks run before any data is extracted: cheap structural ones come first, and the
		// replay lookup and signature validation come later. The LoginResult setters near the end
		// are reached only after every earlier step has returned.
		final String METHOD_NAME = "validateAssertion";
		
		if (LOCATION.bePath())
			LOCATION.entering(METHOD_NAME);
		// Recorded before the first check, so the audit data names the assertion even if a check
		// rejects it.
		auditData.setAssertion(assertion);
		auditData.setAssertionEncrypted(isAssertionEncrypted);
		
		// check assertion version
		checkVersion(assertion);
		
		// check id
		checkId(assertion);
		
		// check validity
		checkValidity(assertion);

		// check subject confirmations for additional restrictions
		checkSubjectConfirmations(assertion);
		
		// check audience restriction
		checkAudience(assertion);
		
		// check special conditions
		checkForUnknownConditions(assertion);
		
		// check the assertion was already consumed before
		checkAlreadyConsumed(assertion);

		// check issuer
		checkIssuer(assertion);
		
		// check signature of the assertion against trusted partner's certificate
		checkSignature(assertion);
		
		// retrieve the authentication information statement
		SAML2AuthnStatement authnStatement = getAuthnStatement(assertion);

		// retrieve the authentication context from the authn statement
		String authnContext = getAuthnContext(authnStatement);
		
		// retrieve the subject name id
		SAML2NameID subjectNameID = getSubjectNameId(assertion, isAssertionEncrypted);
		// For an encrypted name ID these values come from the decrypted copy returned by
		// getSubjectNameId, not from the assertion element.
		String subjectName = subjectNameID.getName();
		String subjectNameIdFormat = subjectNameID.getFormat();
		// A missing format is logged but not rejected; the null or empty value is stored on
		// loginResult as it is.
		if (subjectNameIdFormat == null || subjectNameIdFormat.length() == 0)
			LOCATION.debugT("Subject NameIdFormat is not specified in the SAML2Assertion. "
				+ "Subject identifier will be processed using [unspecified] nameId format.");
		
		// Optional qualifiers; null values are passed to loginResult unchanged.
		String subjectNameIdSPProvidedId = subjectNameID.getSPProvidedID();
		String subjectNameIdSPNameQualifier = subjectNameID.getSPNameQualifier();
		String subjectNameQualifier = subjectNameID.getNameQualifier();
		
		// check encryption requirements regarding attributes
		checkAttributeEncryptionRequirements(assertion, isAssertionEncrypted);
		
		// check whether there are encrypted attributes
		hasEncryptedAttributes(assertion);
		
		// check the SPNameQualifier for correctness
		checkAffiliation(subjectNameID);

		// retrieve the session index 
		String sessionIndex = getSessionIndex(authnStatement);
		
		// generate unique client identifier to publish for service providers
		String clientId = ServiceProviderUtil.composeClusterWideClientID(
				sessionIndex, localSP.getName(), trustedIdP.getName());
		// The client ID combines the session index with the SP and IdP names; if the session index
		// is null or empty, getSessionIndex only logged that fact.
		if (LOCATION.beDebug())
			LOCATION.debugT("Generated Cluster-wide Client ID: {0}", new Object[]{ clientId });
		
		// May be null and is stored as is.
		Date sessionNotOnOrAfter = authnStatement.getSessionNotOnOrAfter();
		if (LOCATION.beDebug())
			LOCATION.debugT("SessionNotOnOrAfter in SAML2Assertion: {0}", new Object[]{ sessionNotOnOrAfter });
			
		// get IdP proxy restrictions
		IdPProxyContext idpProxyContext = getIdPProxyContext(assertion, authnStatement);
		
		// extract assertion attributes
		AttributeValues assertionAttributes = null;
		// Extraction failures are reported as a name ID mapping failure rather than a bad
		// credential.
		try {
			assertionAttributes = Utils.extractAttributeValues(assertion, configManager);
			// Attribute values reach the audit record before any of the result setters below run.
			loginResult.getAuditData().setAttrValues(assertionAttributes);
			if (LOCATION.beDebug())
				LOCATION.debugT("SAML2Assertion attributes received: {0}", new Object[]{ assertionAttributes });
		} catch (SAML2Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR, "Could not extract attributes from SAML2Assertion.", e);
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000030", 
					"Service Provider has received SAML2Assertion from Identity Provider [{0}] but could not extract its attributes. Reason: {1}", 
					new Object[]{ trustedIdP.getName(), e.getMessage() });
			loginResult.throwNameIDMappingFailedException("Could not extract assertion attributes. " + e.getMessage(), e);
		}
		
		// register the information about the authentication result,
		loginResult.setAuthenticationContext(authnContext);
		loginResult.setPrincipalNameId(subjectName);
		loginResult.setPrincipalNameIdFormat(subjectNameIdFormat);
		loginResult.setNameIdSPProvidedId(subjectNameIdSPProvidedId);
		loginResult.setSubjectNameIdSPNameQualifier(subjectNameIdSPNameQualifier);
		loginResult.setSubjectNameIdNameQualifier(subjectNameQualifier);
		loginResult.setAssertionAttributes(assertionAttributes);
		loginResult.setClusterWideClientID(clientId);
		loginResult.setSessionIndex(sessionIndex);
		loginResult.setSessionNotOnOrAfter(sessionNotOnOrAfter);
		// Null when the assertion has no proxy restriction and the authn statement reports no
		// authenticating authorities.
		loginResult.setIdpProxyContext(idpProxyContext);
		
		// The full XML is built only when debug tracing is on, because getXMLRepresentation is
		// called inside the guard.
		if (LOCATION.beDebug())
			LOCATION.debugT("SAML2Assertion successfully validated: \n{0}", new Object[]{ assertion.getXMLRepresentation() });
		
		if (LOCATION.bePath())
			LOCATION.exiting(METHOD_NAME);
		
		// Returns the same object it received; on the encrypted route this is the decrypted
		// assertion.
		return assertion;
	}

	/**
	 * Checks the validity period of the assertion.
	 */
	private void checkValidity(SAML2Assertion assertion) throws LoginException {
		// The current time is taken once, so both bounds are compared with the same instant.
		Date now = Calendar.getInstance().getTime();
		long currentTime = now.getTime();
		// The tolerance widens the window on both sides. For example, with 60 seconds the
		// tolerance is 60000 ms, so an assertion whose NotBefore is 30 s in the future passes
		// because now plus 60000 ms is not earlier than it. The product uses int arithmetic and is
		// exact for tolerances up to 2,147,483 seconds.
		int clockSkewToleranceInMillis =
			localSP.getClockSkewToleranceInSeconds() * 1000;

		Date condNotBefore = assertion.getConditionsNotBefore();
		// A missing NotBefore leaves the start of the window open.
		if (condNotBefore != null
				&& currentTime + clockSkewToleranceInMillis < condNotBefore.getTime()) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000039", 
					"Service Provider has received SAML2Assertion from Identity Provider [{0}] that is not yet valid. ConditionsNotBefore: [{1}], current time: [{2}].", 
					new Object[]{ trustedIdP.getName(), condNotBefore, now });
			loginResult.throwBadCredentialException("SAML2Assertion is not yet valid.");
		}
		
		Date condNotAfter = assertion.getConditionsNotOnOrAfter();
		// Rejects only when now minus the tolerance is later than NotOnOrAfter. With a 60 s
		// tolerance, an assertion that expired 30 s ago still passes and one that expired 90 s ago
		// does not; exactly at the boundary it passes.
		if (condNotAfter != null
				&& currentTime - clockSkewToleranceInMillis > condNotAfter.getTime()) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000038", 
					"Service Provider has received SAML2Assertion from Identity Provider [{0}] that has expired. ConditionsNotOnOrAfter: [{1}], current time: [{2}].", 
					new Object[]{ trustedIdP.getName(), condNotAfter, now });
			loginResult.throwBadCredentialException("SAML2Assertion has expired.");
		}
	}

	/**
	 * Check the subject confirmations in the assertion.
	 */
	private void checkSubjectConfirmations(SAML2Assertion assertion) throws LoginException {
		// Set only when a confirmation passes every test below; the loop stops at the first such
		// confirmation.
		boolean isSubjectDataValid = false;
		
		// Computed separately from checkValidity, so the two methods may compare against slightly
		// different current times.
		Date now = Calendar.getInstance().getTime();
		long currentTime = now.getTime();
		int clockSkewToleranceInMillis =
			localSP.getClockSkewToleranceInSeconds() * 1000;
		
		// get all subject confirmation from assertion
		List<SAML2SubjectConfirmation> subjectData = assertion.getSubjectConfirmations();
		
		// traverse all subject confirmations one by one
		for (SAML2SubjectConfirmation subjectConf : subjectData) {
			// An unaccepted method is skipped rather than rejected, so another confirmation in the
			// list can still satisfy the check.
			if (!acceptedMethods.contains(subjectConf.getMethod())) {
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000090", 
						"Service Provider has received SAML2Assertion from Identity Provider [{0}] that contains SubjectConfirmation " +
						"method [{1}] which is not supported. Supported methods: {2}", new Object[]{ trustedIdP.getName(), subjectConf.getMethod(), acceptedMethods });
				continue;
			}
			SAML2SubjectConfirmationData subjectConfData = subjectConf.getSubjectConfirmationData();
			// A confirmation without data cannot be checked for time or recipient, so it is
			// skipped.
			if (subjectConfData == null) {
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000095", 
						"Service Provider has received SAML2Assertion from Identity Provider [{0}] that does not contain " +
						"SubjectConfirmationData element inside the validated SubjectConfirmation.", new Object[]{ trustedIdP.getName() });
				continue;
			}
			
			String inResponseTo = subjectConfData.getInResponseTo();
			boolean inResponseToCorresponds = false;
			// Unlike the time and recipient tests, a mismatch here fails the whole validation
			// instead of skipping this confirmation.
			if (saml2Response != null) {
				// If the response has no InResponseTo, the confirmation must have none either. A
				// confirmation that names a request while the response names none counts as a
				// mismatch, and so does the reverse.
				if (saml2Response.getInResponseTo() == null)
					inResponseToCorresponds = (inResponseTo == null);
				else 
					inResponseToCorresponds = saml2Response.getInResponseTo().equals(inResponseTo);
				if (!inResponseToCorresponds) {
					SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000085", 
							"Service Provider has received SAML2Assertion from Identity Provider [{0}] " +
							"that contains InResponseTo [{1}] not corresponding to the SAML2Response " +
							"InResponseTo [{2}].", 
							new Object[]{ trustedIdP.getName(), inResponseTo, saml2Response.getInResponseTo() });
					loginResult.throwBadCredentialException("SAML2Assertion InResponseTo does not correspond to the SAML2Response InResponseTo.");
				}
			}
			
			Date confDataNotBefore = subjectConfData.getNotBefore();
			Date confDataNotAfter = subjectConfData.getNotOnOrAfter();
			// Holder-of-key is recognised only to relax the NotOnOrAfter requirement below.
			boolean isHOK = "urn:oasis:names:tc:SAML:2.0:cm:holder-of-key".equals(subjectConf.getMethod());
			
			// A confirmation that is not yet valid is skipped, using the same clock-skew widening
			// as checkValidity.
			if (confDataNotBefore != null
					&& currentTime + clockSkewToleranceInMillis < confDataNotBefore.getTime()) {
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000058", 
						"Service Provider has received SAML2Assertion from Identity Provider [{0}] " +
						"whose subject confirmation is not yet valid. ConditionsNotBefore: [{1}], " +
						"current time: [{2}].", 
						new Object[]{ trustedIdP.getName(), confDataNotBefore, now });
				continue;
			}
			
			// For holder-of-key, a missing end time lets the confirmation go on to pass without
			// any SubjectConfirmationNotOnOrAfter being stored in loginResult.
			if (confDataNotAfter == null) {
				// a missing NotOnOrAfter is fatal, except for holder-of-key where it is not mandatory
				if (!isHOK) {
					SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000037", 
							"Service Provider has received SAML2Assertion from Identity Provider [{0}] " +
							"that does not specify SubjectConfDataNotOnOrAfter.", 
							new Object[]{ trustedIdP.getName() });
					loginResult.throwBadCredentialException("SAML2Assertion does not specify SubjectConfDataNotOnOrAfter.");
				}
			} else if (currentTime - clockSkewToleranceInMillis > confDataNotAfter.getTime()) {
				// An expired confirmation is skipped, so an assertion with a second, still valid
				// confirmation can pass.
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000057", 
						"Service Provider has received SAML2Assertion from Identity Provider [{0}] whose subject " +
						"confirmation has expired. ConditionsNotOnOrAfter: [{1}], current time: [{2}].", 
						new Object[]{ trustedIdP.getName(), confDataNotAfter, now });
				continue;
			}
			// Only bearer confirmations are tied to the URL that the request arrived at.
			if ("urn:oasis:names:tc:SAML:2.0:cm:bearer".equals(subjectConf.getMethod())){
				String recipientUrl = subjectConfData.getRecipient();
				if (!SAML2LoginModuleUtil.checkRecipientUrl(recipientUrl, callbackHandler)){
					// The request URL is read only for the log message; failing to read it is
					// traced, and the confirmation is still skipped.
					try {
						String requestUrl = SAML2LoginModuleUtil.getRequestUrl(callbackHandler);
						SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000081", 
								"Service Provider has received SAML2Assertion from Identity Provider [{0}] " +
								"whose recipient URL [{1}] does not match requested URL [{2}].", 
								new Object[]{ trustedIdP.getName(), recipientUrl, requestUrl });
					} catch (Exception e) {
						LOCATION.traceThrowableT(Severity.ERROR, "Could not obtain request URL.", e);
					}
					continue;
				}
			}
			// The first confirmation that passes is recorded for audit, and later ones are not
			// examined.
			auditData.setSubConf(subjectConf);
			isSubjectDataValid = true;
			// The stored end time includes the clock-skew tolerance. For example, a NotOnOrAfter
			// of 10:00:00 with a 60 s tolerance stores 10:01:00.
			if (confDataNotAfter != null)
				loginResult.setSubjectConfirmationNotOnOrAfter(new Date(confDataNotAfter.getTime() + clockSkewToleranceInMillis));
			break;
		}
		// Reached when the list is empty or every confirmation was skipped.
		if (!isSubjectDataValid) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000041", 
					"Service Provider has received SAML2Assertion from Identity Provider [{0}] " +
					"but none of its subject confirmations is valid.",
					new Object[]{ trustedIdP.getName() });
			loginResult.throwBadCredentialException("None of the subject confirmations in the SAML2Assertion is valid.");
		}
	}

	/**
	 * Validate the assertion's signature.
	 */
	private void checkSignature(SAML2Assertion assertion) throws LoginException {
		// A signed assertion must carry a valid signature whatever the configuration says; the
		// configured SignatureOption matters only when the assertion is unsigned.
		if (assertion.isSigned()) {
			try {
				// Validation uses the trusted IdP's certificate from configuration. A failure to
				// read that configuration is reported as a login failure, not a bad credential.
				SAML2CommonServicesManager.getInstance().getSignatureValidator().
					validateSignature(assertion, localSP, trustedIdP);
			} catch (SAML2Exception e) {
				LOCATION.traceThrowableT(Severity.ERROR, "Signiture validation of SAML2Assertion failed.", e);
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000042", 
						"Service Provider has received SAML2Assertion from Identity Provider [{0}] that has invalid signature.", 
						new Object[]{ trustedIdP.getName() });
				loginResult.throwBadCredentialException("Signiture validation of SAML2Assertion failed.", e);
			} catch (SAML2ConfigurationException e) {
				LOCATION.traceThrowableT(Severity.ERROR, "Cannot read trusted Identity Provider certificate for signature.", e);
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.000110", 
						"Service Provider cannot read trusted Identity Provider [{0}] certificate for signature from configuration.", 
						new Object[]{ trustedIdP.getName() });
				loginResult.throwLoginFailedException("Cannot read trusted Identity Provider certificate for signature.", e);
			}
			// Recorded only after validateSignature returned normally.
			this.setTestOutput("AssertionSigned", "true");
		} else {
			// ALWAYS demands a signature for every request, while FRONT_CHANNEL_ONLY demands one
			// only for front-channel requests, so an unsigned back-channel assertion passes with
			// no further test.
			if (trustedIdP.isToRequireSignedAssertions() == SignatureOption.ALWAYS
					|| (trustedIdP.isToRequireSignedAssertions() == SignatureOption.FRONT_CHANNEL_ONLY
							&& this.isFrontChannelRequest)) {
				// An unsigned assertion is still accepted if the enclosing SAML2Response was
				// signed, or if the response reports that its parent token's signature was
				// verified, since the assertion is covered by that outer signature.
				if (loginResult.isSAML2ResponseSigned()) {
					if (LOCATION.beDebug())
						LOCATION.debugT("Service Provider has received SAML2Assertion from Identity Provider [{0}] that is not signed but the SAML2Response has valid signature and the SAML2Assertion inherits its signature.", 
							new Object[]{ trustedIdP.getName() });
				}else if (saml2Response != null && saml2Response.isParentSAML2TokenSignatureVerified()) {
					LOCATION.debugT("Service Provider has received SAML2Assertion from Identity Provider [{0}] that is not signed but the ArtifactResponse has valid signature and the SAML2Assertion inherits its signature.", 
							new Object[]{ trustedIdP.getName() });
				} else {
					SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000043",  
						"Service Provider has received SAML2Assertion from Identity Provider [{0}] that is not signed.",
						new Object[]{ trustedIdP.getName() });
					loginResult.throwBadCredentialException("SAML2Assertion is not signed but it is required to be signed.");
				}
			}
		}
	}

	/**
	 * Check whether the assertion's issuer is the expected one.
	 */
	private void checkIssuer(SAML2Assertion assertion) throws LoginException {
		// check issuer
		SAML2NameID issuerNameId = assertion.getIssuer();
		
		// A null issuer, a null name and an empty name are all treated as a missing issuer.
		if (issuerNameId == null || 
				issuerNameId.getName() == null || 
				issuerNameId.getName().length() == 0) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000044", 
					"Service Provider has received SAML2Assertion from Identity Provider [{0}] that does not specify an issuer.", 
					new Object[]{ trustedIdP.getName() });
			loginResult.throwBadCredentialException("SAML2Assertion does not specify an issuer.");
		} else if (!issuerNameId.getName().equalsIgnoreCase(loginResult.getIdpName())) {
			// Reached when the issuer name differs from the IdP name held by loginResult, compared
			// ignoring case.
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000045", 
					"Service Provider has received SAML2Assertion from Identity Provider [{0}] whose issuer [{1}] does not match the SAML2Response issuer [{2}].", 
					new Object[]{ trustedIdP.getName(), issuerNameId.getName(), trustedIdP.getName() });
			loginResult.throwBadCredentialException("SAML2Assertion issuer does not match SAML2Response issuer.");
		}
	}

	/**
	 * Returns the SubjectNameId from the assertion. 
	 * Take SubjectNameID encryption policies into account - 
	 * if encryption is required but the assertion is not encrypted an exception will be thrown.
	 * 
	 * @param assertion The currently processed assertion.
	 * @param wasAssertionEncrypted Whether the assertion was decrypted prior to validation.
	 * @return {@link SAML2NameID} containing the subject id.
	 */
	private SAML2NameID getSubjectNameId(SAML2Assertion assertion, boolean wasAssertionEncrypted) throws LoginException {
		// Read from the trusted IdP; decides whether a plain name ID is acceptable.
		EncryptionOption encRequirement = trustedIdP.getRequiredEncryptedAuthnResponseElements();
		SAML2EncryptedNameID encNameId = assertion.getEncryptedSubjectNameID();
		SAML2NameID subjectNameID = null;
		
		// An encrypted name ID is always decrypted and used, whatever the encryption requirement
		// says.
		if (encNameId != null) {
			this.setTestOutput("SubjectNameIdEncrypted", "true");
			PrivateKey privateKey = configManager.getPrivateKeyForEncryption();
			// Any exception during decryption ends in a bad-credential failure with the cause
			// attached.
			try {
				subjectNameID = encNameId.decrypt(privateKey);
				if (LOCATION.beDebug())
					LOCATION.debugT("Subject NameID [{0}] successfully decrypted.", 
						new Object[]{ subjectNameID });
			} catch (Exception e) {
				LOCATION.traceThrowableT(Severity.WARNING, "Subject NameID in SAML2Assertion could not be decrypted.", e);
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000033", 
						"Service Provider has received SAML2Assertion from Identity Provider [{0}] whose "
						+ "Subject Name ID could not be decrypted.", 
						new Object[]{ trustedIdP.getName() });
				loginResult.throwBadCredentialException("Subject NameID in SAML2Assertion "
						+ "could not be decrypted.", e);
			}
		} else {
			// Only the options that name the subject name ID demand its encryption; ATTRIBUTES
			// alone does not.
			if (encRequirement == EncryptionOption.SUBJECT_NAME_ID
					|| encRequirement == EncryptionOption.SUBJECT_NAME_ID_AND_ATTRIBUTES) {
				// A plain name ID inside a decrypted assertion satisfies the requirement, because
				// the outer encryption covered it.
				if (!wasAssertionEncrypted) {
					SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000034", 
							"Service Provider has received SAML2Assertion from Identity Provider [{0}] whose Subject Name ID is not encrypted.", 
							new Object[]{ trustedIdP.getName() });
					loginResult.throwBadCredentialException("SAML2Assertion contains not encrypted Subject NameID.");
				} else {
					if (LOCATION.beDebug())
						LOCATION.debugT("Service Provider is configured to require encrypted "
							+ "Subject Name ID. The plain Subject Name ID is accepted because the"
							+ " whole assertion is encrypted");
				}
			}

			subjectNameID = assertion.getSubjectNameID();
			// A name ID with a null name is treated as missing; an empty name is not rejected
			// here.
			if (subjectNameID == null || subjectNameID.getName() == null) {
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000032", 
						"Service Provider has received SAML2Assertion from Identity Provider [{0}] that does not specify Subject Name ID.", 
						new Object[]{ trustedIdP.getName() });
				loginResult.throwBadCredentialException("SAML2Assertion does not specify Subject NameID.");
			}
			
			if (LOCATION.beDebug())
				LOCATION.debugT("Subject Name ID in SAML2Assertion: {0}", 
					new Object[]{ subjectNameID });
		}
		// Records whether the name ID itself was encrypted, separately from the assertion-level
		// flag set at the start of validation.
		auditData.setSAML2NameIDEncrypted(encNameId != null);
		auditData.setNameID(subjectNameID);
		return subjectNameID;
	}
	
	/**
	 * Check over the SPNameQualifier attribute of the SAML2 Assertion for the persistent NameID format.
	 * It has to match the affiliation of the local SP if one is configured, 
	 * otherwise the name of the local SP.
	 */
	private void checkAffiliation(SAML2NameID subjectNameID) throws LoginException {
		String receivedAffiliation;
		String myAffiliation;
		// Only persistent name IDs are checked, with the format name compared ignoring case; every
		// other format returns without any test.
		if (SAML2NameIdFormat.PERSISTENT.getName().equalsIgnoreCase(subjectNameID.getFormat())) {
			receivedAffiliation = subjectNameID.getSPNameQualifier();
			myAffiliation = localSP.getAffiliation();
			
			// A missing SPNameQualifier is acceptable only when the local SP has no affiliation
			// configured.
			if (receivedAffiliation == null || receivedAffiliation.length() == 0) {
				if (myAffiliation != null && myAffiliation.length() != 0) {
					SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000048", 
							"Service Provider has received SAML2Assertion from Identity Provider [{0}] that does not specify the Service Provider affiliation as SPNameQualifier.", 
							new Object[]{ trustedIdP.getName(), myAffiliation });
					loginResult.throwBadCredentialException("SAML2Assertion does not specify Service Provider affiliation.");
				}
			} else {
				// With an affiliation configured, the qualifier must equal it ignoring case;
				// without one, it must equal the local SP name. For example, with no affiliation
				// and SP name sp1, the qualifier SP1 passes.
				if (myAffiliation != null && myAffiliation.length() != 0) {
					if (!receivedAffiliation.equalsIgnoreCase(myAffiliation)) {
						SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000047", 
								"Service Provider has received SAML2Assertion from Identity Provider [{0}] whose SPNameQualifier [{1}] does not match the Service Provider affiliation [{2}].", 
								new Object[]{ trustedIdP.getName(), receivedAffiliation, myAffiliation });
						loginResult.throwBadCredentialException("SPNameQualifier in SAML2Assertion does not match Service Provider affiliation.");
					} else if (LOCATION.beDebug()) {
						LOCATION.debugT("SPNameQualifier [{0}] in SAML2Assertion matches Service Provider affiliation [{1}].", 
								new Object[]{ receivedAffiliation, myAffiliation });
					}
				} else {
					if (!receivedAffiliation.equalsIgnoreCase(localSP.getName())) {
						SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000046", 
								"Service Provider has received SAML2Assertion from Identity Provider [{0}] whose SPNameQualifier [{1}] does not match the Service Provider name [{2}].", 
								new Object[]{ trustedIdP.getName(), receivedAffiliation, localSP.getName() });
						loginResult.throwBadCredentialException("SPNameQualifier in SAML2Assertion does not match Service Provider name.");
					} else if (LOCATION.beDebug()) {
						LOCATION.debugT("SPNameQualifier received [{0}] matches Service Provider name [{1}].", 
								new Object[]{ receivedAffiliation, localSP.getName() });
					}
				}
			}
		}
	}

	/**
	 * Iterates over all attribute statements to check whether any contains encrypted attributes.
	 */
	private boolean hasEncryptedAttributes(SAML2Assertion assertion) {
		// Returns at the first statement with a non-empty encrypted attribute list, and only that
		// case records the test output entry.
		List<SAML2AttributeStatement> attributeStatements = 
			assertion.getAttributeStatements();
		// A null statement list counts as no encrypted attributes.
		if (attributeStatements != null) {
			for (SAML2AttributeStatement statement: attributeStatements) {
				List<SAML2EncryptedAttribute> attrs = statement.getEncryptedAttributes();
				if(attrs != null && !attrs.isEmpty()) {
					this.setTestOutput("SubjectNameIdAttributesEncrypted", "true");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the AuthnStatement from the assertion. Checks existance.
	 */
	private SAML2AuthnStatement getAuthnStatement(SAML2Assertion assertion) throws LoginException {
		// Only the first authentication statement is used; any further ones are ignored.
		List<SAML2AuthnStatement> authnStatements = assertion.getAuthnStatement();
		if (authnStatements == null || authnStatements.size() == 0) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000049", 
					"Service Provider has received SAML2Assertion from Identity Provider [{0}] that does not contain any authentication statements.", 
					new Object[]{ trustedIdP.getName() });
			loginResult.throwBadCredentialException("SAML2Assertion does not contain any authentication statements.");
		}
		
		SAML2AuthnStatement authnStatement = authnStatements.get(0);
		
		if (LOCATION.beDebug())
			LOCATION.debugT("Authentication statement in SAML2Assertion: {0}", 
				new Object[]{ authnStatement });
		// The chosen statement is recorded for audit before the authentication context is read
		// from it.
		auditData.setAuthnStatement(authnStatement);
		return authnStatement;
	}
	
	/**
	 * Returns the authntication context from the assertion. Checks existance.
	 */
	private String getAuthnContext(SAML2AuthnStatement authnStatement) throws LoginException {
		// The class reference is the only source of the authentication context; a null or empty
		// value is rejected.
		String authnContext = authnStatement.getAuthnContextClassRef();
		if (authnContext == null || authnContext.length() == 0) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000050", 
					"Service Provider has received SAML2Assertion from Identity Provider [{0}] that does not specify an authentication context.", 
					new Object[]{ trustedIdP.getName() });
			loginResult.throwBadCredentialException("SAML2Assertion does not specify authentication context.");
		}
		
		if (LOCATION.beDebug())
			LOCATION.debugT("Authentication context in SAML2Assertion: {0}",
				new Object[]{ authnContext });
		
		return authnContext;
	}
	
	/**
	 * Checks whether attributes are required to be encrypted. The check is skipped if the whole assertion is encrypted.
	 */
	private void checkAttributeEncryptionRequirements(SAML2Assertion assertion,
			boolean wasAssertionEncrypted) throws LoginException {
		// Only ATTRIBUTES and SUBJECT_NAME_ID_AND_ATTRIBUTES enforce attribute encryption.
		EncryptionOption encRequirement = trustedIdP.getRequiredEncryptedAuthnResponseElements();
		if (encRequirement == EncryptionOption.ATTRIBUTES
				|| encRequirement == EncryptionOption.SUBJECT_NAME_ID_AND_ATTRIBUTES) {
			if (! wasAssertionEncrypted) {
				List<SAML2AttributeStatement> attributeStatements = 
					assertion.getAttributeStatements();
				
				// Any statement with a non-empty plain attribute list fails the check, while
				// statements holding only encrypted attributes pass.
				for (SAML2AttributeStatement statement: attributeStatements) {
					List<SAML2Attribute> plainAttributes = statement.getAttributes();
							
					if (plainAttributes != null && !plainAttributes.isEmpty()) {
						SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000051", 
								"Service Provider has received SAML2Assertion from Identity Provider [{0}] that contains not encrypted attributes.", 
								new Object[]{ trustedIdP.getName() });
						loginResult.throwBadCredentialException("SAML2Assertion attributes are not encrypted.");
					}
				}
			} else {
				LOCATION.debugT("SAML2Assertion attributes are considered as encrypted because the whole SAML2Assertion is encrypted.");
			}
		}
	}
	
	/**
	 * Returns the session index from the assertion. Logs a message if no session index is available.
	 */
	private String getSessionIndex(SAML2AuthnStatement authnStatement) throws LoginException {
		// A missing session index is logged at info level and returned as is, so the caller may
		// receive null or an empty string.
		String sessionIndex = authnStatement.getSessionIndex();
		if (sessionIndex == null || sessionIndex.length() == 0) {
			SimpleLogger.log(Severity.INFO, CATEGORY, LOCATION, "ASJ.saml20_sp.000052", 
					"Service Provider has received SAML2Assertion from Identity Provider [{0}] whose authentication statement does not specify session index.", 
					new Object[]{ trustedIdP.getName() });
		} else {
			if (LOCATION.beDebug())
				LOCATION.debugT("Session Index in SAML2Assertion: {0}",
					new Object[]{ sessionIndex });
		}
		return sessionIndex;
	}
	
	/**
	 * Check whether the assertion is already consumed.
	 */
	private void checkAlreadyConsumed(SAML2Assertion assertion) throws LoginException {
		try {
			// Queried through the common services manager's consumed-assertion service; this
			// replay check runs before the issuer and signature checks.
			if (SAML2CommonServicesManager.getInstance().getConsumedAssertionService().isAlreadyConsumed(assertion)) {
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000028", 
						"Service Provider has received SAML2Assertion from Identity Provider [{0}] that is already consumed.", 
						new Object[]{ trustedIdP.getName() });
				loginResult.throwBadCredentialException("SAML2Assertion received is already consumed.");
			}
		} catch (SAML2Exception e) {
			// An error during the replay lookup also rejects the assertion, so a failing
			// consumed-assertion service blocks the login instead of letting it through.
			LOCATION.traceThrowableT(Severity.ERROR, "Already consumed assertion check failed.", e);
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION,
					"ASJ.saml20_sp.000029",
					"Service Provider has received SAML2Assertion from Identity Provider [{0}] but could not check whether it is already consumed. Reason: {1}",
					new Object[] { trustedIdP.getName(), e.getMessage() });
			loginResult.throwBadCredentialException("Already consumed assertion check failed. " + e.getMessage(), e);
		}
	}
	
	/**
	 * Check whether the SAML2 Assertion is restricted by specified audience and whether the Service 
	 * Provider is part of it.
	 */
	private void checkAudience(SAML2Assertion assertion) throws LoginException {
		// The local SP name must appear in the audience list, compared case-sensitively, unlike
		// the affiliation check; an assertion with no audience restriction is rejected.
		List<String> audience = assertion.getConditionsAudienceRestriction();
		if (audience == null || ! audience.contains(localSP.getName())) {

			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000053", 
					"Service Provider has received SAML2Assertion from Identity Provider [{0}] whose audience restriction [{1}] does not specify the current Service Provider [{2}].", 
					new Object[]{ trustedIdP.getName(), audience, localSP.getName() });
			loginResult.throwBadCredentialException("Service Provider does not match specified audience in the SAML2Assertion.");
		}
	}

	/**
	 * Checks whether further conditions are present, which could not be processed.
	 */
	private void checkForUnknownConditions(SAML2Assertion assertion) throws LoginException {
		List<SAML2NonStandardDefinedCondition> unknownConditions = 
			assertion.getConditionsNonStandardDefined();
		// Any non-standard condition rejects the assertion, since its meaning cannot be evaluated
		// here.
		if (unknownConditions != null && ! unknownConditions.isEmpty()) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000054", 
					"Service Provider has received SAML2Assertion from Identity Provider [{0}] that contains unknown condition(s).", 
					new Object[]{ trustedIdP.getName() });
			loginResult.throwBadCredentialException("SAML2Assertion contains unknown condition(s).");
		}
	}
	
	/**
	 * Accepts only the version string 2.0, ignoring case; a null version fails the check.
	 */
	private void checkVersion(SAML2Assertion assertion) throws LoginException {
		if (! "2.0".equalsIgnoreCase(assertion.getVersion())) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000055", 
					"Service Provider has received SAML2Assertion from Identity Provider [{0}] that has incorrect version: received version = [{1}], expected version = [{2}]", 
					new Object[]{ trustedIdP.getName(), assertion.getVersion(), "2.0" });
			loginResult.throwBadCredentialException("SAML2Assertion has incorrent version.");
		}
	}
	
	/**
	 * Null and empty IDs are rejected alike.
	 */
	private void checkId(SAML2Assertion assertion) throws LoginException {
		String id = assertion.getID();
		if (id == null || id.length() == 0) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000056", 
					"Service Provider has received SAML2Assertion from Identity Provider [{0}] that does not have an ID.", 
					new Object[]{ trustedIdP.getName() });
			loginResult.throwBadCredentialException("SAML2Assertion does not have an ID.");
		}
	}
	
	/**
	 * Writes a received entry only when a test output formatter was supplied.
	 */
	private void setTestOutput(String key, String value) {
		if (this.testOutput != null) {
			this.testOutput.setReceivedEntry(key, value);
		}
	}
	
	/**
	 * Replaces the default set rather than merging with it, so a set without bearer causes bearer
	 * confirmations to be skipped; it affects only validations run after the call.
	 */
	public void setAcceptedMethods(Set<String> acceptedMethods) {
		this.acceptedMethods = acceptedMethods;
	}
	
	/**
	 * Collects IdP Proxying information from the assertion.
	 * 
	 * @param assertion The currently processed assertion.
	 * @param authnStatement The authentication statement of the assertion.
	 * @return Collected IdP Information for further processing, or null if no
	 *         IdP Context could be collected.
	 */
	public IdPProxyContext getIdPProxyContext(SAML2Assertion assertion, SAML2AuthnStatement authnStatement) {
		// Each value stays null unless the assertion or the statement supplies it.
		Integer proxyCount = null;
		List<String> audienceRestriction = null;
		List<String> authnAuthorities = null;

		// get proxy restriction
		SAML2ProxyRestriction proxyRestriction = assertion.getConditionsProxyRestriction();
		// Without a ProxyRestriction condition, both the proxy count and the proxy audience stay
		// null.
		if (proxyRestriction != null) {
			proxyCount = proxyRestriction.getCount();
			if (LOCATION.beDebug())
				LOCATION.debugT("Proxy count restriction in SAML2Assertion: {0}", 
						new Object[]{ proxyCount });
			
			audienceRestriction = proxyRestriction.getAudience();
			if (LOCATION.beDebug())
				LOCATION.debugT("Proxy audience restriction in SAML2Assertion: {0}", 
						new Object[]{ audienceRestriction });
		}

		// get authenticating authorities
		authnAuthorities = authnStatement.getAuthenticatingAuthorities();
		// The authorities come from the authn statement rather than from the conditions, and are
		// traced even when null.
		if (LOCATION.beDebug())
			LOCATION.debugT("Authenticating authorities in SAML2Assertion: {0}", 
					new Object[]{ authnAuthorities });
		
		// return result
		if (proxyCount == null && audienceRestriction == null && authnAuthorities == null) {
			// Returns null only when all three are null; an empty list counts as present and
			// yields a context.
			return null;
		} else {
			return new IdPProxyContext(authnAuthorities, audienceRestriction, proxyCount);
		}
	}
}
