package com.sap.security.saml2.destination;

import com.sap.security.auth.service.UserSession;
import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AuthnStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmationData;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2Response;
import com.sap.security.um.user.UnsupportedUserAttributeException;
import com.sap.security.um.user.User;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class to create single sign on assertions for the peer.
 * 
 */
public 
class SAML2AssertionUtils {
	// Properties read from the destination
	final public static String ISSUER_NAME		= "issuer";
	final public static String RECIPIENT_NAME	= "recipient";
	final public static String ACS_ENDPOINT		= "acs_endpoint";

	private final static Logger LOG = 
			Logger.getLogger(SAML2AuthenticationSpi.class.getName());
	
	/**
	 * Calculates the endpoint at the recipient. That is where the SAML 2.0 response is sent to.
	 * @param p_configuration   destination configuration
	 * @return                  endpoint of recipient
	 */
	public 
	String getRecipientURL(Properties p_configuration) {
		// An acs_endpoint key that is present wins even when its value is empty; only a missing
		// key falls back to the destination URL.
		if ( p_configuration.containsKey(ACS_ENDPOINT) ) {
			return p_configuration.getProperty(ACS_ENDPOINT);
		} else{
			/*
			 * fallback to the URL of the destination itself as ACS endpoint
			 */
			return (String)p_configuration.get("URL");
		}
	}
	
	
	/**
	 * Retrieves the authenticated user for the current session and returns its name
	 * depending on the specified NameIDFormat.
	 * 
	 * Currently only unspecified and e-mail format are supported and the required user attribute
	 * accessed locally from the user store.
	 * 
	 * @param p_nameIDFormatAsString    format of name ID as string
	 * @return                          NameID of the user
	 */
	public 
	String getAuthenticatedUser(String p_nameIDFormatAsString, Properties p_configuration) {
		// Without a session accessor there is no user to name, so null is returned instead of
		// throwing.
		if ( UserSession.getInstance() == null ) {
			LOG.fine("User session accessor is not available to obtain name of authenticated user!");
			return null;
		}
		
		User authenticatedUser = UserSession.getInstance().getCurrentUser();
		if ( authenticatedUser != null ) {
			// Only the unspecified and e-mail formats yield a name; any other format, or no
			// current user, returns null.
			if ( SAML2NameIdFormat.UNSPECIFIED.getName().equals(p_nameIDFormatAsString) ) {
				return authenticatedUser.getName();
			}
			
			if ( SAML2NameIdFormat.E_MAIL.getName().equals(p_nameIDFormatAsString) ) {
				try {
					// The name ID is then the user's email attribute, which may itself be null if
					// the user has none.
					return authenticatedUser.getAttribute("email");
				} catch (UnsupportedUserAttributeException e) {
					LOG.log(Level.SEVERE, "User management does not support e-mail addresses!", e);
					return null;
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Calculates the issuer.
	 * @param p_configuration   destination configuration     
	 * @return                  issuer (server itself)
	 */
	private
	String getIssuerName(Properties p_configuration) {
		return p_configuration.getProperty(ISSUER_NAME);
	}


	/**
	 *  Creates a new NameID of the authenticated user.
	 *  The user name is based on the required NameID format and retrieved from user management.
	 *  @param p_configuration	destination configuration
	 *  @param p_trustedSP		Trusted service provider configuration
	 */
	private
	SAML2NameID getSubjectNameID(Properties p_configuration, SAML2TrustedSP p_trustedSP) {
		// The name ID format comes from the trusted partner, not from the destination, so each
		// partner decides how its users are named.
		SAML2NameIdFormat nameIDFormat = p_trustedSP.getDefaultNameIdFormat();
		String nameIDFormatAsString	= nameIDFormat.getName();
		SAML2NameID subjectNameID = SAML2DataFactory.getInstance().createSAML2NameID(
				getAuthenticatedUser(nameIDFormatAsString, p_configuration));
		subjectNameID.setFormat(nameIDFormatAsString);
		return subjectNameID;
	}

	
	/**
	 * Creates the assertion to put in the SAML 2.0 response. Sign it.
	 * @param p_configuration destination configuration
	 * @return                signed assertion
	 * @throws SAML2ConfigurationException 
	 * @throws SAML2Exception 
	 */
	public 
	SAML2Assertion prepareAssertion(Properties p_configuration) 
			throws SAML2ConfigurationException, SAML2Exception {
		// A per-issuer configuration is preferred; when none exists for the issuer property, the
		// default configuration is used.
		SAML2GlobalConfig samlCfg = SAML2CfgFactory.getSAML2GlobalConfig();
		SAML2Config samlCfgPerIssuer = 
				samlCfg.getSAML2Configuration(p_configuration.getProperty(ISSUER_NAME));
		if ( samlCfgPerIssuer != null ) {
			LOG.log(	Level.FINE, 
						"Using SAML 2 configuration of issuer {1}: {0}", 
						new Object[] {	samlCfgPerIssuer, 
										p_configuration.getProperty(ISSUER_NAME)});
		} else {
			samlCfgPerIssuer = samlCfg.getDefaultSAML2Configuration();
			LOG.log(	Level.FINE, 
						"Using global SAML 2 configuration: {0}",  
						samlCfgPerIssuer);
		}
		SAML2LocalIdP idp_cfg = samlCfgPerIssuer.getLocalProvidersConfiguration().getLocalIdP();
		// The recipient property selects the trusted partner; the same value is later used as the
		// audience restriction.
		SAML2TrustedSP trustedSP_cfg = samlCfgPerIssuer.getTrustedSPsConfiguration().getTrustedSP(
					p_configuration.getProperty(RECIPIENT_NAME) );
		// The assertion must be complete before signing, because changes made after sign would not
		// be covered by the signature.
		SAML2Assertion assertion = createAssertion(p_configuration, idp_cfg, trustedSP_cfg);
		signAssertion(assertion, idp_cfg);

		LOG.fine("Assertion signed.");
		return assertion;
	}

	
	/**
	 * Creates the assertion to put in the SAML 2.0 response. Do not sign it.
	 * @param p_configuration destination configuration
     * @param p_idpConfig     identity provider configuration of local server
     * @param p_trustedSPCfg  configuration of trusted partner
	 * @return                unsigned assertion
	 * @throws SecurityException        
	 * @throws SAML2Exception 
	 */
	public 
	SAML2Assertion createAssertion(	Properties p_configuration, 
									SAML2LocalIdP p_idpConfig,
									SAML2TrustedSP p_trustedSPCfg ) 
			throws SecurityException, SAML2Exception {		
		// A: Current time
		final Calendar now = Calendar.getInstance();

		// B: Create unique number/identifier
		final String uuid = SAML2Utils.generateUUID();
		
		// C: create factory for SAML 2.0 objects
		SAML2DataFactory factory = SAML2DataFactory.getInstance();
		
		// D: Add authentication statement
		SAML2AuthnStatement statement = factory.createSAML2AuthnStatement(getIssueDate(now));
		// All validity times are derived from the single "now" captured above, so issue instant,
		// session end and conditions stay consistent.
		statement.setSessionNotOnOrAfter( getExpirationDate(now, p_idpConfig) );
		statement.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
		// The session index is a second, separate UUID, distinct from the assertion ID.
		statement.setSessionIndex( SAML2Utils.generateUUID() );
		ArrayList statements = new ArrayList(1);
		statements.add(statement);

		// E: Prepare Issuer (i.e., this node)
		final SAML2NameID issuerNameID = factory.createSAML2NameID( getIssuerName(p_configuration) );
		
		// F:Create assertion
		final SAML2Assertion assertion = factory.createSAML2Assertion(	uuid, getIssueDate(now), 
																		issuerNameID, statements);

		// G: Set subject
		final SAML2NameID subjectNameID = getSubjectNameID(p_configuration, p_trustedSPCfg);
		assertion.setSubjectNameID(subjectNameID);

		// H: Set subject confirmation
		ArrayList subjectConfirmations = new ArrayList(1);
		final SAML2SubjectConfirmation subjectConfirmation = 
				factory.createSAML2SubjectConfirmation("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		final SAML2SubjectConfirmationData subjectConfirmData = factory.createSAML2SubjectConfirmationData();
		// The bearer confirmation is bound to the recipient URL, which is the ACS endpoint or the
		// destination URL.
		subjectConfirmData.setRecipient( getRecipientURL(p_configuration) );
		subjectConfirmData.setNotOnOrAfter( getExpirationDate(now, p_idpConfig) );
		subjectConfirmation.setSubjectConfirmationData(subjectConfirmData);
		subjectConfirmations.add(subjectConfirmation);
		assertion.setSubjectConfirmations(subjectConfirmations);
		
		// I: Set conditions
		ArrayList audienceRestrictions = new ArrayList(1);
		// The audience list holds exactly one entry, the recipient name from the destination.
		audienceRestrictions.add( p_configuration.getProperty(RECIPIENT_NAME) );
		// Example: with a not-before delta of 5 and not-after delta of 10 at 12:00, the assertion
		// is valid from 11:55 until 12:10.
		assertion.setConditionsNotBefore( getStartingDate(now, p_idpConfig) );
		assertion.setConditionsNotOnOrAfter( getExpirationDate(now, p_idpConfig) );
		assertion.setConditionsAudienceRestriction(audienceRestrictions);
		
		return assertion;
	}

	
	/**
	 * Sign given SAML 2.0 assertion.
	 * @param p_assertion	assertion do be signed
	 * @param p_idpCfg		local server configuration
	 * @throws SAML2Exception
	 * @throws SAML2ConfigurationException 
	 */
	public 
	void signAssertion(SAML2Assertion p_assertion, SAML2LocalIdP p_idpCfg) 
			throws SAML2Exception, SAML2ConfigurationException {		
		Certificate cert = p_idpCfg.getCertificateForSignature();
		PrivateKey key = p_idpCfg.getPrivateKeyForSignature();
		// Key and certificate come from the local identity provider configuration; failures
		// surface as SAML2 or configuration exceptions.
		p_assertion.sign(key, cert);
	}
	
	
	/**
	 *  Creates an unsolicited SAML response object.
	 *  @param p_destination	destination config to get ACS endpoint of partner 
	 *  @param p_assertion		assertion to be inserted into response object
	 */
	public 
	SAML2Response createResponse(Properties p_destination, SAML2Assertion p_assertion) 
			throws SecurityException {
		try {
			// A: Create unique number/identifier
			final String uiid = SAML2Utils.generateUUID();

			// B: Add assertion
			ArrayList responseAssertions = new ArrayList();
			responseAssertions.add(p_assertion);

			// C: create unsolicited response with status ok
			Date issueInstant = p_assertion.getIssueInstant();
			// The response reuses the assertion's issue instant so both carry the same timestamp.
			final SAML2Response samlResponse = 
					SAML2ProtocolFactory.getInstance().createResponse(	uiid, 
																		"urn:oasis:names:tc:SAML:2.0:status:Success", 
																		issueInstant, responseAssertions);
			samlResponse.setDestination( getRecipientURL(p_destination) );
			// InResponseTo stays null because the response is unsolicited and answers no request.
			samlResponse.setInResponseTo(null);

			// D: Prepare Issuer (i.e., this node)
			SAML2DataFactory factory = SAML2DataFactory.getInstance();
			SAML2NameID issuerNameID = factory.createSAML2NameID( getIssuerName(p_destination) );
			samlResponse.setIssuer(issuerNameID);

			return samlResponse;
		} catch (Exception e) {
			// Every failure while building the response is wrapped in a SecurityException, keeping
			// the method's only declared exception.
			throw new SecurityException("Unable to create SAML 2.0 unsolicited response!", e);
		} 
	}

	
	/**
	 * Returns the starting date indicating since when the assertion is valid.
	 * 
	 * @param p_timeNow		current time
	 * @param p_idpConfig	identity provider configuration with delta
	 * @return 				date before which assertion is not accepted
	 */
	private final 
	Date getStartingDate(Calendar p_timeNow, SAML2LocalIdP p_idpConfig) {
		Calendar startTime = Calendar.getInstance();
		startTime.setTimeInMillis( p_timeNow.getTimeInMillis() );
		// The delta is subtracted, moving the start back to allow for clock skew at the recipient.
		startTime.add( Calendar.MINUTE, -1 * p_idpConfig.getIssueInstantValidityNotBeforeInMinutes() );
		return startTime.getTime();
	}

	
	/**
	 * Returns the date the assertion is issued at. 
	 * 
	 * @param p_timeNow	current time
	 * @return 			date of issuing this assertion
	 */
	private final 
	Date getIssueDate(Calendar p_timeNow) {
		return p_timeNow.getTime();
	}

	
	/**
	 * Returns the date indicating until when the assertion is valid.
	 * 
	 * @param p_timeNow 	current time
	 * @param p_idpConfig	identity provider configuration with delta
	 * @return 				date after which assertion is not accepted anymore
	 */
	private final 
	Date getExpirationDate(Calendar p_timeNow, SAML2LocalIdP p_idpConfig) {
		Calendar validityTime = Calendar.getInstance();
		validityTime.setTimeInMillis( p_timeNow.getTimeInMillis() );
		// Adding to a copy leaves the shared "now" calendar untouched for the other date
		// calculations.
		validityTime.add( Calendar.MINUTE, p_idpConfig.getIssueInstantValidityNotAfterInMinutes() );
		return validityTime.getTime();
	}

}
