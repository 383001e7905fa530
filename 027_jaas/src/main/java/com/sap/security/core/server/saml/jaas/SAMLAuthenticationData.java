/*
 * Carries the details of one SAML authentication as a serializable value: time, method, issuer,
 * subject name with its format and qualifier, and a partner key. The constructor sets these once,
 * and the getters only read them back.
 */
package com.sap.security.core.server.saml.jaas;

import java.io.Serializable;
import java.util.Date;

/**
 * SAML authentication data of an authenticated principal.
 * 
 * 
 */
public class SAMLAuthenticationData implements Serializable {
	/**
	 * Fixed serialization version; changing it makes earlier serialized instances fail to
	 * deserialize.
	 */
	static final long serialVersionUID = 1883564539081494154L;

	private Date   _authenticationInstant;
	private String _authenticationMethod;
	private String _issuer;
	private String _nameIdentifier;
	private String _nameFormat;
	private String _nameQualifier;
	private String _partnerKey;

	/**
	 * Stores each argument as given without checks, so any field may be null.
	 */
	public SAMLAuthenticationData(
		Date   authenticationInstant,
		String authenticationMethod,
		String issuer,
		String nameIdentifier,
		String nameFormat,
		String nameQualifier,
		String partnerKey
	) {
		_authenticationInstant = authenticationInstant;
		_authenticationMethod  = authenticationMethod;
		_issuer         = issuer;
		_nameIdentifier = nameIdentifier;
		_nameFormat     = nameFormat;
		_nameQualifier  = nameQualifier;
		_partnerKey     = partnerKey;
	}

	public Date getAuthenticationInstant() {
		return _authenticationInstant;
	}

	public String getAuthenticationMethod() {
		return _authenticationMethod;
	}

	public String getIssuer() {
		return _issuer;
	}

	public String getNameIdentifier() {
		return _nameIdentifier;
	}

	public String getNameFormat() {
		return _nameFormat;
	}

	public String getNameQualifier() {
		return _nameQualifier;
	}

	public String getPartnerKey() {
		return _partnerKey;
	}
}
