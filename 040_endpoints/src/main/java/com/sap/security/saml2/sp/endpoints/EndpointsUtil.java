/*
 * Static helpers for the Service Provider's SAML2 endpoints, chiefly ManageNameID (MNI) handling.
 * The lookup methods resolve configuration in a chain: the global config, then a named or default
 * SAML2Config, then the local SP and a trusted IdP. Other methods take those objects as
 * parameters, so the lookups must run first. The check methods return normally or log and throw
 * SAML2EndpointException, carrying either an HTTP status or a SAML status pair with the request ID
 * and IdP name. Name IDs are read or decrypted with the SP encryption key and mapped to UME users
 * through a configured attribute, which can also be rewritten; RelayState is turned into a
 * relative original-application URL.
 */
package com.sap.security.saml2.sp.endpoints;

import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.IUserSearchFilter;
import com.sap.security.api.UMFactory;
import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2TrustedIdPsConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP;
import com.sap.security.saml2.commons.CommonSAML2Utils;
import com.sap.security.saml2.commons.exceptions.SAML2EndpointException;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedNewID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NewID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDRequest;
import com.sap.security.saml2.sp.OriginalUrlCookie;
import com.sap.security.saml2.sp.ServiceProviderUtil;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.security.PrivateKey;
import java.util.Date;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no instance state: the only fields are constants and loggers, every method is static, and
 * the class is package-private, so only classes in this package call it.
 */
class EndpointsUtil {
	/**
	 * Matched as a substring by isSoapRequest, so a Content-Type such as 'text/xml; charset=utf-8'
	 * also counts as SOAP.
	 */
	private static final String SOAP_HTTP_CONTENT_TYPE = "text/xml";
	/**
	 * LOCATION receives the developer traces (debug, info, stack traces); SimpleLogger.log pairs
	 * it with CATEGORY to write the message-ID entries to the security authentication log.
	 */
	private static final Location LOCATION = Location.getLocation(EndpointsUtil.class);	
	private static final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "Authentication");		
	
	/**
	 * Resolves a SAML2Config in two steps: the global config first, then either its default entry
	 * (isDefault true, spName not read) or the entry named spName. Each failure is logged and
	 * becomes a SAML2EndpointException carrying only a message. A null global config and a
	 * SAML2ConfigurationException from the factory are reported with the same text and log ID
	 * 010036.
	 */
	static SAML2Config getSAML2Configuration(boolean isDefault, String spName) throws SAML2EndpointException {
		SAML2GlobalConfig globalConfig;
		try {
			globalConfig = SAML2CfgFactory.getSAML2GlobalConfig();			
			if (globalConfig == null) {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010036", "Service Provider cannot load global SAML2 configuration.");
				throw new SAML2EndpointException("Service Provider cannot load global SAML2 configuration.");
			}
		} catch (SAML2ConfigurationException e) {
			LOCATION.traceThrowableT(Severity.ERROR, "Service Provider cannot load global SAML2 configuration.", e);
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010036", "Service Provider cannot load global SAML2 configuration.");
			throw new SAML2EndpointException("Service Provider cannot load global SAML2 configuration.");		
		}
		
		SAML2Config saml2Config = null;
		
		// When isDefault is true, spName plays no part, even if it names an existing
		// configuration.
		if (isDefault) {
			saml2Config = globalConfig.getDefaultSAML2Configuration();
			
			if (saml2Config == null) {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010038", "Service Provider cannot load default SAML2 configuration.");
				throw new SAML2EndpointException("Service Provider cannot load default SAML2 configuration.");
			}			
		} else {			
			// A null result means no configuration exists under spName; the name is echoed in both
			// the log entry and the exception text.
			saml2Config = globalConfig.getSAML2Configuration(spName);	
			
			if (saml2Config == null) {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010037", "Service Provider cannot load SAML2 configuration: [{0}].", new Object[] { spName });
				throw new SAML2EndpointException("Service Provider cannot load SAML2 configuration: " + spName);
			}
		}
		
		return saml2Config;		
	}	
 
	/**
	 * Reads the local SP from the config's local-providers section. A null SP is a configuration
	 * error thrown with a message only and no HTTP status. The SP's toString is built only when
	 * info tracing is on.
	 */
	static SAML2LocalSP getServiceProvider(SAML2Config saml2Config) throws SAML2EndpointException {
		SAML2LocalProvidersConfig localProviderConfig = saml2Config.getLocalProvidersConfiguration(); 
		SAML2LocalSP spConfig = localProviderConfig.getLocalSP();
		
		if (spConfig == null) {
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010034", "Service Provider configuration could not be loaded.");
			throw new SAML2EndpointException("Service Provider configuration cannot be loaded.");
		}

		if (LOCATION.beInfo()) {
			LOCATION.infoT("Service Provider configuration: {0}", new Object[] { spConfig.toString() });
		}
		
		return spConfig;
	}		

	/**
	 * Looks up the trusted IdP by idpName in the config's trusted-IdPs section and returns it, or
	 * throws a SAML2EndpointException with status 500. Because the catch takes any Exception,
	 * runtime failures from the configuration calls are also traced with a stack trace and end in
	 * the same 500.
	 */
	static SAML2TrustedIdP getTrustedIdPConfiguration(SAML2Config saml2Config, String idpName, String messageId) throws SAML2EndpointException {
		SAML2TrustedIdPsConfig trustedIdPsConfig = null;

		try {
			trustedIdPsConfig = saml2Config.getTrustedIdPsConfiguration();

			if (trustedIdPsConfig == null) {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010040",
						"Trusted Identity Provider [{0}] configuration could not be loaded.", new Object[] { idpName });
				throw new SAML2EndpointException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						"Trusted Identity Provider configuration cannot be loaded: " + idpName);
			}

			SAML2TrustedIdP trustedIdP = trustedIdPsConfig.getTrustedIdP(idpName);

			if (trustedIdP == null) {			
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010063", "There is no configuration for trusted Identity Provider [{0}].", new Object[] { idpName });
				throw new SAML2EndpointException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "There is no configuration for trusted Identity Provider: " + idpName);
			}
			
			return trustedIdP;
		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR, "Trusted Identity Provider configuration cannot be loaded.", e);
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010040", "Trusted Identity Provider [{0}] configuration could not be loaded.", new Object[] { idpName });
			throw new SAML2EndpointException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Trusted Identity Provider configuration cannot be loaded: " + idpName);	
		}					
	}		

	/**
	 * Gate for endpoints: returns normally only when SAML2 functionality is enabled in the
	 * local-providers section; otherwise it logs a warning and throws with HTTP 403.
	 */
	static void checkSAML2Disabled(SAML2Config saml2Config) throws SAML2EndpointException {
		SAML2LocalProvidersConfig localProvidersConfig = saml2Config.getLocalProvidersConfiguration();

		if (!localProvidersConfig.isSAML2FunctionalityEnabled()) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010041", "SAML2 functionality is disabled by configuration.");
			throw new SAML2EndpointException(HttpServletResponse.SC_FORBIDDEN, "SAML2 functionality is disabled by configuration.");
		}
	}	
	
	/**
	 * Compares the binding the request arrived on with the set of bindings the local SP allows for
	 * ManageNameID. Example: a set holding only HTTP_POST_BINDING and a request on
	 * HTTP_REDIRECT_BINDING gives a warning with the binding name and a 403.
	 */
	static void checkMNISupportedBinding(SAML2LocalSP localSP, SAML2Binding binding) throws SAML2EndpointException {
		Set<SAML2Binding> supportedBindings = localSP.getManageNameIDSupportedBindings();
		
		if (!supportedBindings.contains(binding)) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010100", "Service Provider MNI endpoint received SAML2 message over unsupported binding [{0}].", new Object[] { binding.getName() });
			throw new SAML2EndpointException(HttpServletResponse.SC_FORBIDDEN, "Service Provider MNI endpoint received SAML2 message over unsupported binding: " + binding.getName());
		}
	}
	
	/**
	 * Throws 401 only when both conditions hold: the SP forbids plain HTTP, and the servlet
	 * container reports the request as not secure. When plain HTTP is enabled, every request
	 * passes, secure or not.
	 */
	static void checkHTTPSRequirements(HttpServletRequest request, HttpServletResponse response, SAML2LocalSP spConfig) throws SAML2EndpointException {
		if (!spConfig.isPlainHTTPConnectionsEnabled() && !request.isSecure()) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010101", "Service Provider MNI endpoint received unsecured request over HTTP that is not allowed.");
			throw new SAML2EndpointException(HttpServletResponse.SC_UNAUTHORIZED, "Service Provider MNI endpoint received unsecured request over HTTP that is not allowed.");			
		}	
	}
	
	/**
	 * Enforces the trusted IdP's encryption demands on a ManageNameIDRequest. Failures carry the
	 * SAML status pair Requester / RequestDenied plus the request ID and IdP name instead of an
	 * HTTP status.
	 */
	static void checkMNIEncryptionRequirements(HttpServletRequest request, SAML2LocalSP spConfig, SAML2TrustedIdP idpConfig, SAML2ManageNameIDRequest mniRequest) throws SAML2EndpointException {
		SAML2EncryptedNameID encNameId = mniRequest.getEncryptedNameID();
		// An encrypted Name ID always passes; a plain one passes only when the IdP config does not
		// require encryption of the subject.
		if (encNameId == null && idpConfig.isToRequireEncryptedManageNameIDSubject()) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010102", "Service Provider MNI endpoint received ManageNameIDRequest from Identity Provider [{0}] that contains not encrypted Name ID.", new Object[] { idpConfig.getName() });
			throw new SAML2EndpointException("ManageNameIDRequest contains not encrypted Name ID.", "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", mniRequest.getID(), idpConfig.getName());
		}
		
		// Terminate requests skip the NewID check entirely, so a terminating request with no NewID
		// at all passes.
		if (!mniRequest.isTerminate()) {
			SAML2EncryptedNewID encNewNameId = mniRequest.getEncryptedNewID();
			if (encNewNameId == null && idpConfig.isToRequireEncryptedManageNameIDNewID()) {
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010103", "Service Provider MNI endpoint received ManageNameIDRequest from Identity Provider [{0}] that contains not encrypted NewID.", new Object[] { idpConfig.getName() });
				throw new SAML2EndpointException("ManageNameIDRequest contains not encrypted NewID.", "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", mniRequest.getID(), idpConfig.getName());
			}
		}		
	}	

	/**
	 * Delegates the timing test of the request's IssueInstant to CommonSAML2Utils, using the SP
	 * config. A SAML2Exception from it is traced, logged with the instant and its message, and
	 * rethrown as Requester / RequestDenied tied to the request ID and idpName.
	 */
	static void checkIssueInstant(SAML2ManageNameIDRequest mniRequest, SAML2LocalSP spConfig, String idpName) throws SAML2EndpointException {
		Date issueInstant = mniRequest.getIssueInstant();
		
		try {
			CommonSAML2Utils.checkIssueInstant(issueInstant, spConfig);
		} catch (SAML2Exception e) {
			LOCATION.traceThrowableT(Severity.WARNING, "ManageNameIDRequest issue instant is not valid.", e);
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010104", "Service Provider MNI endpoint received ManageNameIDRequest from Identity Provider [{0}] whose issue instant [{1}] is not valid. Detailed message: {2}", new Object[] { idpName, issueInstant, e.getMessage() });
			throw new SAML2EndpointException("ManageNameIDRequest issue instant is not valid.", "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", mniRequest.getID(), idpName);
		}
	}
	
	/**
	 * Returns the SP signing key or throws. A read exception and a null key produce the same
	 * Responder status with no second-level status and the same log ID 010042; only the stack
	 * trace written in the catch tells them apart.
	 */
	static PrivateKey getPrivateKeyForSignature(SAML2LocalSP spConfig, SAML2TrustedIdP idpConfig, String requestId) throws SAML2EndpointException {
		PrivateKey spPrivateKey;

		try {
			spPrivateKey = spConfig.getPrivateKeyForSignature();
		} catch (SAML2ConfigurationException e) {
			LOCATION.traceThrowableT(Severity.ERROR,
					"Service Provider cannot read its private key for signature from configuration.", e);
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010042",
					"Service Provider cannot read its private key for signature from configuration.");
			throw new SAML2EndpointException("Service Provider configuration error occurred.",
					"urn:oasis:names:tc:SAML:2.0:status:Responder", null, requestId, idpConfig.getName());
		}

		if (spPrivateKey == null) {
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010042",
					"Service Provider cannot read its private key for signature from configuration.");
			throw new SAML2EndpointException("Service Provider configuration error occurred.",
					"urn:oasis:names:tc:SAML:2.0:status:Responder", null, requestId, idpConfig.getName());
		}
		
		return spPrivateKey;
	}
	
	/**
	 * Picks where an MNI response is sent, falling back in this order: the endpoint's response
	 * location, then its plain location, then the URL of its HTTP destination. Example: response
	 * location null and location 'L' yields 'L', and the destination is never read. A
	 * SAML2ConfigurationException while reading the destination is only traced; location stays
	 * null and the final check throws.
	 */
	static String getResponseLocation(SAML2Endpoint endpoint, SAML2TrustedIdP idpConfig) throws SAML2EndpointException {
		String location = endpoint.getResponseLocation();

		if (location == null) {
			location = endpoint.getLocation();

			if (location == null) {
				HTTPDestination destination = null;

				try {
					destination = endpoint.getDestination();

					if (destination != null) {
						location = destination.getUrl();

						if (location != null) {
							// The argument array holds the endpoint at index 0 and the URL at
							// index 1; the message text formats only index 1.
							LOCATION.debugT(
									"No response location or location is configured for MNI endpoint. Will use destination url: {1}",
									new Object[] { endpoint, location });
						}
					}
				} catch (SAML2ConfigurationException e) {
					LOCATION.traceThrowableT(Severity.ERROR,
							"Could not get destination for MNI endpoint: " + endpoint, e);
				}
			} else {
				LOCATION.debugT("No response location is configured for MNI endpoint. Will use location: {1}",
						new Object[] { endpoint, location });
			}
		} else {
			LOCATION.debugT("Response location configured for MNI endpoint: {1}",
					new Object[] { endpoint, location });
		}

		// Location is still null here when all three sources were empty or when the destination
		// lookup failed; both cases end in 500 with log ID 010114.
		if (location == null) {
			LOCATION.errorT("Response location is not configured for MNI endpoint: {0}",
					new Object[] { endpoint });
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010114",
					"Service Provider does not have response location configured for MNI endpoint [{0}] for trusted Identity Provider [{1}]",
					new Object[] { endpoint, idpConfig.getName() });
			throw new SAML2EndpointException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Service Provider does not have response location configured for MNI endpoint [" + endpoint
							+ "] for trusted Identity Provider [" + idpConfig.getName() + "]");
		}

		return location;		
	}
		
	/**
	 * Same fallback as getResponseLocation without the response-location step: the plain location
	 * first, then the destination URL. If both are null, or the destination lookup fails, it
	 * throws 500 with log ID 010105.
	 */
	static String getLocation(SAML2Endpoint endpoint, SAML2TrustedIdP idpConfig) throws SAML2EndpointException {
		String location = endpoint.getLocation();

		if (location == null) {
			HTTPDestination destination = null;

			try {
				destination = endpoint.getDestination();

				if (destination != null) {
					location = destination.getUrl();

					if (location != null) {
						LOCATION.debugT(
								"No location is configured for MNI endpoint. Will use destination url: {1}",
								new Object[] { endpoint, location });
					}
				}
			} catch (SAML2ConfigurationException e) {
				LOCATION.traceThrowableT(Severity.ERROR,
						"Could not get destination for MNI endpoint: " + endpoint, e);
			}
		} else {
			LOCATION.debugT("Location configured for MNI endpoint: {1}",
					new Object[] { endpoint, location });
		}

		if (location == null) {
			LOCATION.errorT("Location is not configured for endpoint: {0}", new Object[] { endpoint });
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010105",
					"Service Provider does not have location configured for MNI endpoint [{0}] for trusted Identity Provider [{1}]",
					new Object[] { endpoint, idpConfig.getName() });
			throw new SAML2EndpointException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Service Provider does not have location configured for MNI endpoint [" + endpoint + "] for trusted Identity Provider ["
							+ idpConfig.getName() + "]");
		}

		return location;		
	}		
	
	/**
	 * Called only by the two decrypt helpers below. A null key and a SAML2ConfigurationException
	 * both end in a Responder status exception with the request ID and IdP name, logged under ID
	 * 010015.
	 */
	private static PrivateKey getPrivateKeyForEncryption(SAML2LocalSP spConfig, String requestId, String idpName) throws SAML2EndpointException {
		PrivateKey privateKey = null;
		
		try {
			privateKey = spConfig.getPrivateKeyForEncryption();
			
			if (privateKey == null) {
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010015", "Service Provider cannot read its private key for encryption from configuration.");					
				throw new SAML2EndpointException("Service Provider configuration error occurred.", "urn:oasis:names:tc:SAML:2.0:status:Responder", null, requestId, idpName);
			}					
			
			return privateKey;
		} catch (SAML2ConfigurationException e) {
			LOCATION.traceThrowableT(Severity.ERROR, "Service Provider cannot read its private key for encryption from configuration.", e);
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010015", "Service Provider cannot read its private key for encryption from configuration.");					
			throw new SAML2EndpointException("Service Provider configuration error occurred.", "urn:oasis:names:tc:SAML:2.0:status:Responder", null, requestId, idpName);
		}
	}
	
	/**
	 * Uses the plain Name ID only when the request carries no encrypted one; otherwise it decrypts
	 * the encrypted Name ID, so an encrypted Name ID takes precedence over a plain one. The result
	 * must be in the persistent format.
	 */
	static SAML2NameID getNameId(SAML2ManageNameIDRequest mniRequest, SAML2LocalSP spConfig, SAML2TrustedIdP idpConfig) throws SAML2EndpointException {
		SAML2NameID nameId = null;
		
		SAML2EncryptedNameID encryptedNameId = mniRequest.getEncryptedNameID();
		
		if (encryptedNameId == null) {
			nameId = mniRequest.getNameID();
		} else {
			nameId = decryptNameId(encryptedNameId, spConfig, idpConfig, mniRequest);
		}
		
		// Compares the persistent format's name string with the Name ID's format string exactly;
		// any other format, or a differing string, is rejected with a message-only exception.
		if (!SAML2NameIdFormat.PERSISTENT.getName().equals(nameId.getFormat())) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010072", "Service Provider MNI endpoint does not support nameid format [{0}]", new Object[] {nameId.getFormat()});
			throw new SAML2EndpointException("Service Provider MNI endpoint does not support nameid format " + nameId.getFormat());	
		}
		
		return nameId;
	}

	/**
	 * Makes the same plain-or-decrypt choice as getNameId, applied to the NewID, but applies no
	 * format check to the result.
	 */
	static SAML2NewID getNewNameId(SAML2ManageNameIDRequest mniRequest, SAML2LocalSP spConfig, SAML2TrustedIdP idpConfig) throws SAML2EndpointException {
		SAML2NewID nameId = null;
		
		SAML2EncryptedNewID encryptedNewNameId = mniRequest.getEncryptedNewID();
		
		if (encryptedNewNameId == null) {
			nameId = mniRequest.getNewID();
		} else {
			nameId = decryptNewNameId(encryptedNewNameId, spConfig, idpConfig, mniRequest);
		}
		
		return nameId;
	}		
	
	/**
	 * Fetches the encryption key before decrypting, so a missing key fails with a Responder
	 * status. A decryption SAML2Exception fails instead with Requester / RequestDenied and log ID
	 * 010106. The decrypted value reaches the trace only when debug is on.
	 */
	private static SAML2NameID decryptNameId(SAML2EncryptedNameID encNameId, SAML2LocalSP spConfig, SAML2TrustedIdP idpConfig, SAML2ManageNameIDRequest mniRequest) throws SAML2EndpointException {
		PrivateKey privateKey = getPrivateKeyForEncryption(spConfig, mniRequest.getID(), idpConfig.getName());
		SAML2NameID plainNameId = null;
		
		try {
			plainNameId = encNameId.decrypt(privateKey);				
			if (LOCATION.beDebug()) {
				LOCATION.debugT("Encrypted Name ID in ManageNameIDRequest successfully decrypted: {0}", new Object[] { plainNameId });
			}											
			return plainNameId;
		} catch (SAML2Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR, "Could not decrypt Name ID received in ManageNameIDRequest.", e);
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010106", "Service Provider MNI endpoint could not decrypt encrypted Name ID received in ManageNameIDRequest from Identity Provider [{0}]. Reason: {1}", new Object[] { idpConfig.getName(), e.getMessage() });
			throw new SAML2EndpointException("Service Provider MNI endpoint could not decrypt encrypted Name ID received in ManageNameIDRequest.", "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", mniRequest.getID(), idpConfig.getName());				
		}		
	}
	
	/**
	 * Mirrors decryptNameId for NewID. It differs in its system-log ID 010107 and log text naming
	 * NewID, while the trace and exception text still speak of Name ID.
	 */
	private static SAML2NewID decryptNewNameId(SAML2EncryptedNewID encNameId, SAML2LocalSP spConfig, SAML2TrustedIdP idpConfig, SAML2ManageNameIDRequest mniRequest) throws SAML2EndpointException {
		PrivateKey privateKey = getPrivateKeyForEncryption(spConfig, mniRequest.getID(), idpConfig.getName());
		SAML2NewID plainNameId = null;
		
		try {
			plainNameId = encNameId.decrypt(privateKey);				
			if (LOCATION.beDebug()) {
				LOCATION.debugT("Encrypted Name ID in ManageNameIDRequest successfully decrypted: {0}", new Object[] { plainNameId });
			}											
			return plainNameId;
		} catch (SAML2Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR, "Could not decrypt Name ID received in ManageNameIDRequest.", e);
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010107", "Service Provider MNI endpoint could not decrypt encrypted NewID received in ManageNameIDRequest from Identity Provider [{0}]. Reason: {1}", new Object[] { idpConfig.getName(), e.getMessage() });
			throw new SAML2EndpointException("Service Provider MNI endpoint could not decrypt encrypted Name ID received in ManageNameIDRequest.", "urn:oasis:names:tc:SAML:2.0:status:Requester", "urn:oasis:names:tc:SAML:2.0:status:RequestDenied", mniRequest.getID(), idpConfig.getName());				
		}		
	}

	/**
	 * Returns the local user matching a persistent Name ID, or null. A Name ID in any other format
	 * returns null with no lookup and no log entry. A null lookup result is logged here as a
	 * warning with the Name ID value, in addition to the lookup's own trace.
	 */
	static IUser findFederatedUser(SAML2NameID nameId, SAML2TrustedIdP idpConfig) {
		IUser user = null;
		
		if (SAML2NameIdFormat.PERSISTENT.getName().equals(nameId.getFormat())) {
			user = resolveUserByPersistentNameId(idpConfig, nameId.getName());
			
			if (user == null) {
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010108", "Service Provider could not find user with provided name id [{0}].", new Object[] { nameId.getName() });
			}
		}
		
		return user;
	}

	/**
	 * Maps a persistent Name ID value to a UME user. The IdP's persistent identity-federation
	 * settings name the UME attribute and namespace that hold the value, and a user search on that
	 * attribute must return exactly one user. Every failure path returns null instead of throwing,
	 * leaving the reason in the trace or system log.
	 */
	private static IUser resolveUserByPersistentNameId(SAML2TrustedIdP idpConfig, String saml2NameId) {
		SAML2IdentityFederationTrustedIdP persistentConfig = idpConfig
				.getIdentityFederation(SAML2NameIdFormat.PERSISTENT.getName());

		// The persistent format must be configured and marked supported for this IdP; otherwise
		// the method logs warning 000111 and returns null.
		if (persistentConfig != null && persistentConfig.isSupported()) {
			String umeAttributeName = persistentConfig.getUMEAttributeName();
			String umeAttributeNS = ServiceProviderUtil.resolveNamespace(persistentConfig.getUMEAttributeNamespace());

			if (umeAttributeName == null || umeAttributeName.length() == 0) {
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000076",
						"Service Provider could not map the Subject Name ID [{0}] received from Identity Provider [{1}] to a local user account because it does not have UME attribute configured for Name ID Format [{2}].",
						new Object[] { saml2NameId, idpConfig.getName(), persistentConfig.getNameIdFormat() });
			}

			if (LOCATION.beDebug()) {
				LOCATION.debugT("Searching for user by UME attribute [name: {0}, namespace: {1}] and attribute value: {2}",
						new Object[] { umeAttributeName, umeAttributeNS, saml2NameId });
			}

			ISearchResult searchResult = null;
			IUserFactory userFactory = null;
			try {
				userFactory = UMFactory.getUserFactory();
				IUserSearchFilter searchFilter = userFactory.getUserSearchFilter();
				searchFilter.setSearchAttribute(umeAttributeNS, umeAttributeName, saml2NameId, 0, false);
				searchResult = userFactory.searchUsers(searchFilter);
			} catch (Exception e) {
				LOCATION.traceThrowableT(Severity.ERROR, "Could not search user by ume attributes.", e);
			}
			// Zero hits and several hits both end in null: a Name ID mapped to two accounts counts
			// as unresolved instead of picking one. Example: size 2 logs the 'more than one' error
			// and falls through to return null.
			if (searchResult == null || searchResult.size() < 1) {
				LOCATION.errorT("Could not find user user by ume attribute.");
			} else if (searchResult.size() > 1) {
				LOCATION.errorT("More than one local users are found by UME attribute.");
			} else {
				// With exactly one hit, the single element is read as a String unique ID and
				// passed to getUser.
				String uniqueid = (String) searchResult.next();
				if (LOCATION.beDebug()) {
					LOCATION.debugT("User found by the attribute search is: {0}", new Object[] { uniqueid });
				}
				// A failing getUser is traced, and control falls through to the final null.
				try {
					return userFactory.getUser(uniqueid);
				} catch (Exception e) {
					LOCATION.traceThrowableT(Severity.ERROR, "Could not obtain user by uniqueId: " + uniqueid, e);
				}
			}
		} else {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000111",
					"Service Provider does not support Name ID Format [{0}] for trusted Identity Provider [{1}]. ",
					new Object[] { SAML2NameIdFormat.PERSISTENT.getName(), idpConfig.getName() });
		}
		return null;
	}
	
	/**
	 * Decides whether the MNI message itself is signed. HTTP_REDIRECT_BINDING always gets false
	 * here, whatever the IdP's setting. Otherwise ALWAYS signs on any binding, and
	 * FRONT_CHANNEL_ONLY signs only on HTTP_POST_BINDING. Example: FRONT_CHANNEL_ONLY with a
	 * binding that is neither Redirect nor POST returns false.
	 */
	static boolean shouldSignMNIMessage(SAML2TrustedIdP idpConfig, SAML2Binding binding) {
		if (SAML2Binding.HTTP_REDIRECT_BINDING.equals(binding)) {
			return false;
		}
		
		return idpConfig.isToSignManageNameIDMessages() == SignatureOption.ALWAYS 
				|| (idpConfig.isToSignManageNameIDMessages() == SignatureOption.FRONT_CHANNEL_ONLY && SAML2Binding.HTTP_POST_BINDING.equals(binding));
	}	
	
	/**
	 * Unlike shouldSignMNIMessage, the binding plays no part: both ALWAYS and FRONT_CHANNEL_ONLY
	 * yield true, and any other option yields false.
	 */
	static boolean shouldSignMNIPayload(SAML2TrustedIdP idpConfig) {
		return idpConfig.isToSignManageNameIDMessages() == SignatureOption.ALWAYS 
				|| idpConfig.isToSignManageNameIDMessages() == SignatureOption.FRONT_CHANNEL_ONLY;		
	}
	
	/**
	 * Turns the RelayState into a parsed OriginalUrlCookie bound to this request and response. A
	 * null RelayState, one that OriginalUrlCookie does not accept as its cookie name, or a parse
	 * failure each throw 400. endpointName only labels the log and exception text.
	 */
	static OriginalUrlCookie getOriginalUrlCookie(HttpServletRequest request, HttpServletResponse response, String relayState, String endpointName) throws SAML2EndpointException {
		if (relayState == null) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010054", "Service Provider endpoint {0} could not redirect to original application URL because it has not received RelayState.", new Object[] { endpointName });
			throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST, "Service Provider endpoint " + endpointName + " could not redirect to original application URL because it has not received RelayState.");
		}

		if (OriginalUrlCookie.isOriginalUrlCookieName(relayState)) {
			OriginalUrlCookie orgCookie = new OriginalUrlCookie(request, response);

			try {
				orgCookie.parseCookie(relayState);
				return orgCookie;
			} catch (Exception e) {
				LOCATION.traceThrowableT(Severity.ERROR, "Could not parse original application URL cookie.", e);
				SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010053", "Service Provider endpoint {0} could not redirect to original application URL because it could not parse the original URL cookie.", new Object[] { endpointName });
				throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST, "Service Provider endpoint " + endpointName + " could not redirect to original application URL because it could not parse the original URL cookie.");
			}
		} else {
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010051", "Service Provider endpoint {0} could not redirect to original application URL because it could not convert RelayState received to original application URL.", new Object[] { endpointName });
			throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST, "Service Provider endpoint " + endpointName + " could not redirect to original application URL because it could not convert RelayState received to original application URL.");
		}
	}	
	
	/**
	 * Chains the two steps: parse the cookie from RelayState, then validate its URL. Either step
	 * can throw 400.
	 */
	static String getOriginalApplicationUrl(HttpServletRequest request, HttpServletResponse response, String relayState, String endpointName) throws SAML2EndpointException {
		return getOriginalApplicationUrl(getOriginalUrlCookie(request, response, relayState, endpointName), endpointName);
	}

	/**
	 * The URL of a parsed original-URL cookie, which must be a relative path. Otherwise a 400 is
	 * thrown.
	 */
	static String getOriginalApplicationUrl(OriginalUrlCookie orgCookie, String endpointName) throws SAML2EndpointException {
		// A null URL reuses the RelayState-conversion message and log ID 010051. A non-null URL is
		// returned unchanged when it starts with '/': '/app/x' passes, while an absolute URL
		// beginning with a scheme fails.
		String applicationUrl = orgCookie.getOriginalUrl();

		if (applicationUrl == null) {
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010051", "Service Provider endpoint {0} could not redirect to original application URL because it could not convert RelayState received to original application URL.", new Object[] { endpointName });
			throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST, "Service Provider endpoint " + endpointName + " could not redirect to original application URL because it could not convert RelayState received to original application URL.");
		} else if (!applicationUrl.startsWith("/")) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010052", "Service Provider {0} endpoint could not redirect to original application URL [{1}] because it does not contain relative path.", new Object[] { endpointName, applicationUrl });
			throw new SAML2EndpointException(HttpServletResponse.SC_BAD_REQUEST, "Service Provider endpoint " + endpointName + " could not redirect to original application URL [" + applicationUrl + "] because it does not contain relative path.");
		} else {
			return applicationUrl;
		}
	}
	
	/**
	 * Gate for IdP-initiated logout: throws 403 with log ID 010059 when the local SP has it
	 * disabled; otherwise it returns normally.
	 */
	static void checkIdPInitiatedSLOEnabled(SAML2LocalSP localSPConfig) throws SAML2EndpointException {
		if (!localSPConfig.isIdPInitiatedSLOEnabled()) {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010059", "Service Provider could not perform logout because IdP-Initiated SLO has been disabled in the configuration.");
			throw new SAML2EndpointException(HttpServletResponse.SC_FORBIDDEN, "Service Provider could not perform logout because IdP-Initiated SLO has been disabled in the configuration.");			
		}
	}	
	
	/**
	 * Stores a new persistent Name ID value on the user, in the UME attribute configured for the
	 * IdP's persistent format. Unlike resolveUserByPersistentNameId, an unsupported format or an
	 * empty attribute name throws here instead of returning quietly. If the resolved namespace is
	 * null or empty, updateUMEUserAttribute substitutes its default.
	 */
	static void setPersistentNameIdValue(SAML2TrustedIdP idpConfig, IUser user, String newNameIdValue) throws SAML2EndpointException {
		SAML2IdentityFederationTrustedIdP persistentConfig = idpConfig.getIdentityFederation(SAML2NameIdFormat.PERSISTENT.getName());
		
		if (persistentConfig != null && persistentConfig.isSupported()) {
			String umeAttributeName = persistentConfig.getUMEAttributeName();
			String umeAttributeNS = ServiceProviderUtil.resolveNamespace(persistentConfig.getUMEAttributeNamespace());

			if (umeAttributeName == null || umeAttributeName.length() == 0) {
				SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.010109", "No UME attribute is configured for persistent Name ID Format.");
				throw new SAML2EndpointException("No UME attribute is configured for persistent Name ID Format.");
			} else {
				if (LOCATION.beDebug()) {
					LOCATION.debugT("UME attribute configured for Name ID Format Persistent: {0}",	new Object[] { umeAttributeName });
				}
				
				if (LOCATION.beDebug()) {
					LOCATION.debugT("UME attribute namespace configured for Name ID Format Persistent: {0}", new Object[] { umeAttributeNS });
				}				

				updateUMEUserAttribute(user, umeAttributeNS, umeAttributeName, newNameIdValue);
			}
		} else {
			SimpleLogger.log(Severity.WARNING, CATEGORY, LOCATION, "ASJ.saml20_sp.000111",
					"Service Provider does not support Name ID Format [{0}] for trusted Identity Provider [{1}]. ",
					new Object[] { SAML2NameIdFormat.PERSISTENT.getName(), idpConfig.getName() });
			throw new SAML2EndpointException("Persistent name id format is not supported.");
		}
	}

	/**
	 * Writes a single-valued attribute through a mutable copy of the user, fetched by unique ID,
	 * then saves and commits it. A null user throws before any UME call. Any exception during
	 * lookup, write, save or commit is traced and rethrown as a SAML2EndpointException without the
	 * cause.
	 */
	private static void updateUMEUserAttribute(IUser user, String umeAttributeNS, String umeAttributeName,
			String umeAttributeNewValue) throws SAML2EndpointException {
		if (user == null) {
			LOCATION.errorT("Could not update user attribute [{0}] as there is no provided user.",
					new Object[] { umeAttributeName });
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010110",
					"Service provider could not update UME attribute [{0}] with new value [{1}]",
					new Object[] { umeAttributeName, umeAttributeNewValue });
			throw new SAML2EndpointException("Service provider could not update UME attribute [" + umeAttributeName
					+ "] with new value [" + umeAttributeNewValue + "] as there is no provided user.");
		}

		try {
			// Example: a namespace of '' or null is replaced by the UME core namespace string
			// below; a non-empty namespace is used as given.
			if (umeAttributeNS == null || umeAttributeNS.length() == 0) {
				umeAttributeNS = "com.sap.security.core.usermanagement";
				if (LOCATION.beDebug()) {
					LOCATION.debugT("The search will execute with the default namespace: {0}",
							new Object[] { umeAttributeNS });
				}
			}
			IUserMaint um = UMFactory.getUserFactory().getMutableUser(user.getUniqueID());
			// The new value replaces the attribute's content as a one-element array.
			um.setAttribute(umeAttributeNS, umeAttributeName, new String[] { umeAttributeNewValue });
			// Save runs before commit on the mutable user; a failure in either lands in the catch
			// below.
			um.save();
			um.commit();
			if (LOCATION.beDebug()) {
				LOCATION.debugT(
						"Attribute [{0}] successfully updated with new value [{1}] persisted in the UME as attribute of user [{2}].",
						new Object[] { umeAttributeName, umeAttributeNewValue, user.getName() });
			}

		} catch (Exception e) {
			LOCATION.traceThrowableT(Severity.ERROR, "Could not update attribute [{0}] for user [{1}].",
					new Object[] { umeAttributeName, user.getName() }, e);
			SimpleLogger.log(Severity.ERROR, CATEGORY, LOCATION, "ASJ.saml20_sp.010110",
					"Service provider could not update UME attribute [{0}] with new value [{1}]",
					new Object[] { umeAttributeName, umeAttributeNewValue });
			throw new SAML2EndpointException("Service provider could not update UME attribute [" + umeAttributeName
					+ "] with new value [" + umeAttributeNewValue + "]");
		}
	}

	/**
	 * A request without a Content-Type header yields false rather than an exception.
	 */
	static boolean isSoapRequest(HttpServletRequest request) {
		String contentType = request.getContentType();
		boolean isSoapRequest = contentType != null && contentType.contains(SOAP_HTTP_CONTENT_TYPE);
		return isSoapRequest;
	}		
}
