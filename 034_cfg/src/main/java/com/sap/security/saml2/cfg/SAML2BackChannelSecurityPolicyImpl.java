/*
 * Holds four back channel security flags (HTTPS required, authentication enabled, client
 * certificate accepted and HTTP Basic accepted) as a sub configuration at the fixed relative path
 * back_channel_security below a parent. readConfiguration fills the flags from stored boolean
 * strings, and the setters change them in memory. createAndWriteConfiguration stores them again as
 * properties under the parent.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.interfaces.read.SAML2BackChannelSecurityPolicy;
import com.sap.security.saml2.cfg.interfaces.write.SAML2BackChannelSecurityPolicySetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;

/**
 * Implementation of {@link SAML2BackChannelSecurityPolicy} & {@link SAML2BackChannelSecurityPolicySetter}
 *
 */
public class SAML2BackChannelSecurityPolicyImpl extends SAML2SubCfgObjectBase implements SAML2BackChannelSecurityPolicy, SAML2BackChannelSecurityPolicySetter {
	
	private static final String TOSTRING_PATTERN = "HTTPS required: {0}\nAuthentication enabled: {1}\nClient certtificate authentication accepted: {2}\nHTTP Basic authentication accepted: {3}\nCfg path: {4}";
	
	/**
	 * The reading constructor and createAndWriteConfiguration both use this one path, so a written
	 * policy is found again under the same parent.
	 */
	private static final String RELATIVE_PATH = "back_channel_security";

	private static final String KEY_IS_HTTPS_REQUIRED = "https_required";
	
	private static final String KEY_IS_AUTHENTICATION_ENABLED = "authn_enabled";
	
	private static final String KEY_IS_CLIENT_CERT_AUTHN_ACCEPTED = "client_cert_accepted";	
	
	private static final String KEY_IS_HTTP_BASIC_AUTHN_ACCEPTED = "http_basic_accepted";	
	
	
	private boolean isHTTPSRequired;
	
	private boolean isAuthenticationEnabled;

	private boolean isClientCertAuthenticationAccepted;
	
	private boolean isHTTPBasicAuthenticationAccepted;

	/**
	 * Creates a policy with all four flags false, ready to be set and written.
	 */
	public SAML2BackChannelSecurityPolicyImpl() {}
	
	public SAML2BackChannelSecurityPolicyImpl(SAML2CfgObject parent) {
		super(parent, RELATIVE_PATH);
	}

	@Override
	protected void readConfiguration() {
		// A missing property falls back to "false", and Boolean.parseBoolean returns true only for
		// "true" in any letter case, so stored text such as "yes" or "1" reads as false.
		this.isAuthenticationEnabled = Boolean.parseBoolean(readProperty(KEY_IS_AUTHENTICATION_ENABLED, "false"));
		this.isClientCertAuthenticationAccepted = Boolean.parseBoolean(readProperty(KEY_IS_CLIENT_CERT_AUTHN_ACCEPTED, "false"));
		this.isHTTPBasicAuthenticationAccepted = Boolean.parseBoolean(readProperty(KEY_IS_HTTP_BASIC_AUTHN_ACCEPTED, "false"));
		this.isHTTPSRequired = Boolean.parseBoolean(readProperty(KEY_IS_HTTPS_REQUIRED, "false"));
	}

	@Override
	protected void createAndWriteConfiguration(SAML2CfgObject parent) throws CfgStorageException {
		// The properties are set only after createConfiguration has bound this object to the
		// parent path, and writeConfiguration follows as the last step.
		createConfiguration(parent, RELATIVE_PATH);
		setProperty(KEY_IS_AUTHENTICATION_ENABLED, this.isAuthenticationEnabled);
		setProperty(KEY_IS_CLIENT_CERT_AUTHN_ACCEPTED, this.isClientCertAuthenticationAccepted);
		setProperty(KEY_IS_HTTP_BASIC_AUTHN_ACCEPTED, this.isHTTPBasicAuthenticationAccepted);
		setProperty(KEY_IS_HTTPS_REQUIRED, this.isHTTPSRequired);
		writeConfiguration();
	}

	
	@Override
	public boolean isAuthenticationEnabled() {
		return this.isAuthenticationEnabled;
	}


	@Override
	public boolean isClientCertAuthenticationAccepted() {
		return this.isClientCertAuthenticationAccepted;
	}


	@Override
	public boolean isHTTPBasicAuthenticationAccepted() {
		// Reads the field directly, like the other three getters, so it reports the last value set
		// or read.
		return isHTTPBasicAuthenticationAccepted;
	}

	
	@Override
	public boolean isHTTPSRequired() {
		return this.isHTTPSRequired;
	}

	@Override
	public void setAuthenticationEnabled(boolean isRequired) {
		this.isAuthenticationEnabled = isRequired;
	}

	@Override
	public void setClientCertAuthenticationAccepted(boolean isAccepted) {
		this.isClientCertAuthenticationAccepted = isAccepted;
	}

	@Override
	public void setHTTPBasicAuthenticationAccepted(boolean isAccepted) {
		this.isHTTPBasicAuthenticationAccepted = isAccepted;
	}

	@Override
	public void setHTTPSRequired(boolean isRequired) {
		this.isHTTPSRequired = isRequired;
	}
	

	@Override
	public String toString() {
		// HTTPS required fills placeholder {0}, so the output order follows the pattern and not
		// the order of the fields.
		return MessageFormat.format(TOSTRING_PATTERN, this.isHTTPSRequired, this.isAuthenticationEnabled,
				this.isClientCertAuthenticationAccepted, this.isHTTPBasicAuthenticationAccepted, super.toString()); 
	}



}
