/*
 * Holds the settings of one trusted SAML 2.0 identity provider that are built in code, on top of
 * the name, signing certificate and endpoints kept by SAML2TrustedProviderCustomImpl. The
 * constructors turn plain location URLs into endpoint objects and hand them to the superclass. The
 * setters record request options, the response requirement and the signature options, and the
 * getters read them back, using defaults from SAML2ConfigurationCustomConstants for fields never
 * set. The requested NameID format is not held here but is kept as the superclass's default NameID
 * format. Many read-interface methods return a fixed null or false.
 */
package com.sap.security.saml2.cfg.custom;

import com.sap.security.saml2.cfg.enums.ComparisonMethod;
import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.ResponseRequirementType;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SAML2Service;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2ExtensionSupplierDescriptor;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatEmail;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatKerberosTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatTransientTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatUnspecified;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatWindows;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatX509TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedIdP;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SAML2TrustedIdPCustomImpl extends SAML2TrustedProviderCustomImpl implements SAML2TrustedIdP {

	/**
	 * Stored exactly as passed, with no copy, and returned as is by getAuthenticationContextNames;
	 * null until the setter is called.
	 */
	private List<String> requestedAuthenticationContexts;

	private String requestedSPNameQualifier;

	/**
	 * A Boolean rather than a boolean, so null means the option was never set; the getter returns
	 * it unchanged, null included.
	 */
	private Boolean requestedAllowCreate;

	/**
	 * Null means no index was set; getResponseRequirementAssertionConsumerIndex turns that into
	 * -1.
	 */
	private Integer responseRequirementAssertionConsumerIndex;

	private String responseRequirementAssertionConsumerURL;

	private SAML2Binding responseRequirementBinding;

	private SignatureOption signAuthnRequests;

	private SignatureOption requireSignedAssertions;

	private SignatureOption requireSignedAuthnResponses;

	/**
	 * Holds the type set by whichever of the three response requirement setters ran last; null
	 * means none ran and the getter falls back to the default constant.
	 */
	private ResponseRequirementType responseRequirementType;

	public SAML2TrustedIdPCustomImpl(final String name, final X509Certificate signingCert, final String ssoLocationUrl)
			throws IllegalArgumentException {
		// Null logout and artifact URLs add no endpoints, so this builds only the two single
		// sign-on endpoints, and none at all if the URL is null or empty.
		this(name, signingCert, ssoLocationUrl, null, null);
	}

	public SAML2TrustedIdPCustomImpl(final String name, final X509Certificate signingCert, final String ssoLocationUrl,
			final String sloLocationUrl, final String arsLocationUrl) throws IllegalArgumentException {
		// The endpoints are built by a static helper because no statement may come before the
		// this(...) call.
		this(name, signingCert, convertToFrontChannelEndpoints(ssoLocationUrl, sloLocationUrl, arsLocationUrl));
	}

	/**
	 * Each URL that is non-null and non-empty adds its own endpoints. For example, an SSO URL and
	 * an artifact URL with a null logout URL give three endpoints: SSO over redirect marked
	 * default, SSO over POST, and artifact resolution over SOAP with index 0. If all three URLs
	 * are empty, the collection is empty.
	 */
	private static Collection<SAML2Endpoint> convertToFrontChannelEndpoints(final String ssoLocationUrl,
			final String sloLocationUrl, final String arsLocationUrl) {
		final Collection<SAML2Endpoint> result = new ArrayList<SAML2Endpoint>();
		if ((ssoLocationUrl != null) && (ssoLocationUrl.length() > 0)) {
			final SAML2EndpointCustomImpl defaultSSOEndpoint = new SAML2EndpointCustomImpl(SAML2Service.SINGLE_SIGN_ON_SERVICE,
					SAML2Binding.HTTP_REDIRECT_BINDING, ssoLocationUrl);
			// Only the redirect endpoint is flagged as default; getDefaultSingleSignOnEndpoint
			// returns the first SSO endpoint with this flag.
			defaultSSOEndpoint.setDefault(true);
			result.add(defaultSSOEndpoint);
			result.add(new SAML2EndpointCustomImpl(SAML2Service.SINGLE_SIGN_ON_SERVICE, SAML2Binding.HTTP_POST_BINDING, ssoLocationUrl));
		}
		if ((sloLocationUrl != null) && (sloLocationUrl.length() > 0)) {
			final SAML2EndpointCustomImpl defaltSLOEndpoint = new SAML2EndpointCustomImpl(SAML2Service.SINGLE_LOGOUT_SERVICE,
					SAML2Binding.HTTP_REDIRECT_BINDING, sloLocationUrl);
			defaltSLOEndpoint.setDefault(true);
			result.add(defaltSLOEndpoint);
			result.add(new SAML2EndpointCustomImpl(SAML2Service.SINGLE_LOGOUT_SERVICE, SAML2Binding.HTTP_POST_BINDING, sloLocationUrl));
		}
		if ((arsLocationUrl != null) && (arsLocationUrl.length() > 0)) {
			final SAML2EndpointCustomImpl arsEndpoint = new SAML2EndpointCustomImpl(SAML2Service.ARTIFACT_RESOLUTION_SERVICE,
					SAML2Binding.SOAP_BINDING, arsLocationUrl);
			// The artifact resolution endpoint gets index 0 and no default flag.
			arsEndpoint.setIndex(0);
			result.add(arsEndpoint);
		}
		return result;
	}

	public SAML2TrustedIdPCustomImpl(final String name, final X509Certificate signingCert, final Collection<SAML2Endpoint> endpoints)
			throws IllegalArgumentException {
		// Any check of the arguments that leads to the declared IllegalArgumentException is made
		// in the superclass.
		super(name, signingCert, endpoints);
	}

	/**
	 * Written to the superclass's default NameID format, the same value
	 * getRequestedNameIdPolicyFormat reads, so this setter and setRequestedNameIdPolicyFormat
	 * overwrite each other.
	 */
	public void setRequestedNameIdFormat(final SAML2NameIdFormat requestedNameIdFormat) {
		setDefaultNameIdFormat(requestedNameIdFormat);
	}

	public void setRequestedAuthenticationContexts(final List<String> requestedAuthenticationContexts) {
		this.requestedAuthenticationContexts = requestedAuthenticationContexts;
	}

	public void setRequestedNameIdPolicyFormat(final String nameIdFormatURI) {
		// Whatever SAML2NameIdFormat.fromName returns for this URI is stored without a further
		// check.
		final SAML2NameIdFormat nameIdFormat = SAML2NameIdFormat.fromName(nameIdFormatURI);
		setDefaultNameIdFormat(nameIdFormat);
	}

	public void setRequestedNameIdPolicySPNameQualifier(final String spNameQualifier) {
		this.requestedSPNameQualifier = spNameQualifier;
	}

	public void setRequestedNameIdPolicyAllowCreate(final Boolean allowCreate) {
		this.requestedAllowCreate = allowCreate;
	}

	public void setResponseRequirementAssertionConsumerIndex(final Integer responseRequirementAssertionConsumerIndex) {
		this.responseRequirementAssertionConsumerIndex = responseRequirementAssertionConsumerIndex;
		// Setting an index switches the type to ASSERTION_CONSUMER_INDEX; a later call to the URL
		// or binding setter switches it back, so the order of calls decides the type.
		this.responseRequirementType = ResponseRequirementType.ASSERTION_CONSUMER_INDEX;
	}

	public void setResponseRequirementAssertionConsumerURL(final String responseRequirementAssertionConsumerURL) {
		this.responseRequirementAssertionConsumerURL = responseRequirementAssertionConsumerURL;
		this.responseRequirementType = ResponseRequirementType.ASSERTION_CONSUMER_URL;
	}

	public void setResponseRequirementBinding(final SAML2Binding responseRequirementBinding) {
		this.responseRequirementBinding = responseRequirementBinding;
		// A binding also marks the requirement as URL based, even if no URL was set.
		this.responseRequirementType = ResponseRequirementType.ASSERTION_CONSUMER_URL;
	}

	/**
	 * True maps to ALWAYS and false to NEVER, and null stores the default constant, so after any
	 * call the field is non-null.
	 */
	public void setSignAuthnRequests(final Boolean signAuthnRequests) {
		if (signAuthnRequests != null) {
			if (signAuthnRequests) {
				this.signAuthnRequests = SignatureOption.ALWAYS;
			} else {
				this.signAuthnRequests = SignatureOption.NEVER;
			}
		} else {
			this.signAuthnRequests = SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_AUTHN_REQUESTS;
		}
	}

	public void setRequireSignedAssertions(final Boolean requireSignedAssertions) {
		if (requireSignedAssertions != null) {
			if (requireSignedAssertions) {
				this.requireSignedAssertions = SignatureOption.ALWAYS;
			} else {
				// False maps to FRONT_CHANNEL_ONLY here, not NEVER as in the other two signature
				// setters.
				this.requireSignedAssertions = SignatureOption.FRONT_CHANNEL_ONLY;
			}
		} else {
			this.requireSignedAssertions = SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_ASSERTIONS;
		}
	}

	public void setRequireSignedAuthnResponses(final Boolean requireSignedAuthnResponses) {
		if (requireSignedAuthnResponses != null) {
			if (requireSignedAuthnResponses) {
				this.requireSignedAuthnResponses = SignatureOption.ALWAYS;
			} else {
				this.requireSignedAuthnResponses = SignatureOption.NEVER;
			}
		} else {
			this.requireSignedAuthnResponses = SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_AUTHN_RESPONSES;
		}
	}

	public List<String> getAuthenticationContextNames() {
		return requestedAuthenticationContexts;
	}

	/**
	 * Scans the SSO endpoints in their iteration order and returns the first one flagged default;
	 * with the URL constructors that is the redirect endpoint, and it returns null when no SSO URL
	 * was given.
	 */
	public SAML2Endpoint getDefaultSingleSignOnEndpoint() {
		for (final SAML2Endpoint endpoint : getSSOEndpoints()) {
			if (endpoint.isDefault()) {
				return endpoint;
			}
		}
		return null;
	}

	/**
	 * Returns a fixed null, as do the extension, federation and NameID format getters below.
	 */
	public SAML2ModifiableTrustedIdP getModifiableTrustedIdP() throws SAML2ConfigurationException {
		return null;
	}

	public List<SAML2ExtensionSupplierDescriptor> getExtensionSupplierDescriptors() {
		return null;
	}

	public boolean isToIncludeScopingElementInRequest() {
		return false;
	}

	public SAML2IdentityFederationTrustedIdP getIdentityFederation(final String nameIdFormat) {
		return null;
	}

	public Map<String, SAML2IdentityFederationTrustedIdP> getAllIdentityFederations() {
		return null;
	}

	public SAML2NameIdFormatEmail getNameIdFormatEmail() {
		return null;
	}

	public SAML2NameIdFormatKerberosTrustedIdP getNameIdFormatKerberos() {
		return null;
	}

	public SAML2NameIdFormatPersistentTrustedIdP getNameIdFormatPersistent() {
		return null;
	}

	public SAML2NameIdFormatTransientTrustedIdP getNameIdFormatTransient() {
		return null;
	}

	public SAML2NameIdFormatUnspecified getNameIdFormatUnspecified() {
		return null;
	}

	public SAML2NameIdFormatWindows getNameIdFormatWindows() {
		return null;
	}

	public SAML2NameIdFormatX509TrustedIdP getNameIdFormatX509() {
		return null;
	}

	public SAML2NameIdFormat getRequestedNameIdPolicyFormat() {
		return getDefaultNameIdFormat();
	}

	public String getRequestedNameIdPolicySPNameQualifier() {
		return requestedSPNameQualifier;
	}

	public Boolean getRequestedNameIdPolicyAllowCreate() {
		return requestedAllowCreate;
	}

	public EncryptionOption getRequiredEncryptedAuthnResponseElements() {
		// Always the default constant; this class has no setter for encryption.
		return SAML2ConfigurationCustomConstants.DEFAULT_AUTHN_RESPONSE_ENCRYPT_ELEMENTS;
	}

	/**
	 * Returns -1 when no index was set, since the return type is a primitive int.
	 */
	public int getResponseRequirementAssertionConsumerIndex() {
		if (responseRequirementAssertionConsumerIndex != null) {
			return responseRequirementAssertionConsumerIndex;
		}
		return -1;
	}

	public String getResponseRequirementAssertionConsumerURL() {
		return responseRequirementAssertionConsumerURL;
	}

	public SAML2Binding getResponseRequirementBinding() {
		return responseRequirementBinding;
	}

	/**
	 * Falls back to the default constant only when none of the three response requirement setters
	 * was called.
	 */
	public ResponseRequirementType getResponseRequirementType() {
		if (responseRequirementType != null) {
			return responseRequirementType;
		}
		return SAML2ConfigurationCustomConstants.DEFAULT_RESPONSE_REQUIREMENT_VALUE;
	}

	public Collection<SAML2Endpoint> getSSOEndpoints() {
		return getEndpoints(SAML2Service.SINGLE_SIGN_ON_SERVICE);
	}

	/**
	 * Keeps only SSO endpoints with the given binding, with the filtering done by the superclass's
	 * getEndpoints.
	 */
	public List<SAML2Endpoint> getSingleSignOnEndpoints(final SAML2Binding binding) {
		return getEndpoints(SAML2Service.SINGLE_SIGN_ON_SERVICE, binding);
	}

	public SignatureOption isToRequireSignedAssertions() {
		// The field is null only if setRequireSignedAssertions was never called, since that setter
		// stores the default on null input.
		if (requireSignedAssertions != null) {
			return requireSignedAssertions;
		}
		return SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_ASSERTIONS;
	}

	public SignatureOption isToRequireSignedAuthnResponses() {
		if (requireSignedAuthnResponses != null) {
			return requireSignedAuthnResponses;
		}
		return SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_AUTHN_RESPONSES;
	}

	public SignatureOption isToSignAuthnRequests() {
		if (signAuthnRequests != null) {
			return signAuthnRequests;
		}
		return SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_AUTHN_REQUESTS;
	}

	/**
	 * Returns a fixed null; no comparison method is set in this class.
	 */
	public ComparisonMethod getRequestedAuthnContextComparisonMethod() {
		return null;
	}
}
