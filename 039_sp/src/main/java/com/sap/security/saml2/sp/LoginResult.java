/*
 * Holds the state of one login as fields set by the login module, plus methods that end the login
 * by throwing. Every throw method except throwCredentialNotFoundException first writes
 * loginStatus, so a caller that catches the exception can read from this object why the login
 * stopped. The name identifier mapping failures are also kept in mappingFailedException for later
 * reads. The object is Serializable; its only transient field, auditData, is rebuilt on demand
 * after deserialization.
 */
package com.sap.security.saml2.sp;

import java.io.Serializable;
import java.util.Date;

import javax.security.auth.login.CredentialNotFoundException;

import com.sap.security.saml2.commons.AuditData;
import com.sap.security.saml2.commons.IdPProxyContext;
import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.security.saml2.sp.exception.BadCredentialsException;
import com.sap.security.saml2.sp.exception.LoginFailedException;
import com.sap.security.saml2.sp.exception.NameIdMappingFailedException;
import com.sap.security.saml2.sp.exception.NameIdMappingNoSuchUserException;
import com.sap.security.saml2.sp.exception.ProxyingFailedException;

/**
 * What the SAML2 login module found out during one login: the status reached, the asserted
 * subject and the local user it maps to. It is kept in the HTTP session between the requests of
 * a login (interactive federation). The throw methods end the login with the matching exception
 * and set the status that the login module's abort() acts on: 2 failed, 4 interactive federation,
 * 6 IdP discovery, 7 manual IdP selection.
 */
public class LoginResult implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the class stays
	 * compatible; changing it makes stored instances fail to deserialize.
	 */
	private static final long serialVersionUID = -3175286307218740931L;

	/**
	 * Starts at 0, the byte default, and changes only through setLoginStatus or a throw method.
	 */
	private byte loginStatus;
	private String idpName;
	private String localUser;
	private String filteredValue;
	private String principalNameId;
	private String principalNameIdFormat;
	private String nameIdSPProvidedId;
	private String subjectNameIdSPNameQualifier;
	private String subjectNameIdNameQualifier;
	private AttributeValues assertionAttributes;
	private String clusterWideClientID;
	private String sessionIndex;
	private Date sessionNotOnOrAfter;
	private Date subjectConfirmationNotOnOrAfter;
	private IdPProxyContext idpProxyContext;
	private String authenticationContext;
	private String tokenId;
	/**
	 * Set true by setFederationRequired or by throwInteractiveFederationRequired, together with
	 * status 4.
	 */
	private boolean federationRequired;
	private OriginalUrlCookieData originalUrlCookieData;
	private VirtualUserPrincipalData virtualUserPrincipalData;

	/**
	 * Not serialized, and after deserialization the field is null because field initializers do
	 * not run then; getAuditData covers that case.
	 */
	private transient AuditData auditData = new AuditData();
	private boolean loginResultInSession;
	private boolean saml2ResponseSigned;
	/**
	 * Not transient, so a recorded mapping failure is serialized together with the rest of the
	 * result.
	 */
	private NameIdMappingFailedException mappingFailedException;

	public AuditData getAuditData() {
		// Null only after deserialization; a new, empty AuditData replaces the data that was not
		// stored.
		if (auditData == null) {
			auditData = new AuditData();
		}
		return auditData;
	}

	public boolean isSAML2ResponseSigned() {
		return saml2ResponseSigned;
	}

	public void setSAML2ResponseSigned(boolean saml2ResponseSigned) {
		this.saml2ResponseSigned = saml2ResponseSigned;
	}

	public boolean hasLoginResultInSession() {
		return loginResultInSession;
	}

	public void setLoginResultInSession(boolean loginResultInSession) {
		this.loginResultInSession = loginResultInSession;
	}

	/**
	 * @return the exception of the last failed NameID mapping, or null
	 */
	public NameIdMappingFailedException getMappingFailedException() {
		// Stays null until a mapping throw method runs; this class never resets it.
		return mappingFailedException;
	}

	public byte getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(byte loginStatus) {
		this.loginStatus = loginStatus;
	}

	public String getIdpName() {
		return idpName;
	}

	public void setIdpName(String idpName) {
		this.idpName = idpName;
	}

	public String getLocalUser() {
		return localUser;
	}

	public void setLocalUser(String localUser) {
		this.localUser = localUser;
	}

	public String getFilteredValue() {
		return filteredValue;
	}

	public void setFilteredValue(String filteredValue) {
		this.filteredValue = filteredValue;
	}

	public String getPrincipalNameId() {
		return principalNameId;
	}

	public void setPrincipalNameId(String principalNameId) {
		this.principalNameId = principalNameId;
	}

	public String getPrincipalNameIdFormat() {
		return principalNameIdFormat;
	}

	public void setPrincipalNameIdFormat(String principalNameIdFormat) {
		this.principalNameIdFormat = principalNameIdFormat;
	}

	public String getNameIdSPProvidedId() {
		return nameIdSPProvidedId;
	}

	public void setNameIdSPProvidedId(String nameIdSPProvidedId) {
		this.nameIdSPProvidedId = nameIdSPProvidedId;
	}

	public String getSubjectNameIdSPNameQualifier() {
		return subjectNameIdSPNameQualifier;
	}

	public void setSubjectNameIdSPNameQualifier(String subjectNameIdSPNameQualifier) {
		this.subjectNameIdSPNameQualifier = subjectNameIdSPNameQualifier;
	}

	public String getSubjectNameIdNameQualifier() {
		return subjectNameIdNameQualifier;
	}

	public void setSubjectNameIdNameQualifier(String subjectNameIdNameQualifier) {
		this.subjectNameIdNameQualifier = subjectNameIdNameQualifier;
	}

	public AttributeValues getAssertionAttributes() {
		return assertionAttributes;
	}

	public void setAssertionAttributes(AttributeValues assertionAttributes) {
		this.assertionAttributes = assertionAttributes;
	}

	public String getClusterWideClientID() {
		return clusterWideClientID;
	}

	public void setClusterWideClientID(String clusterWideClientID) {
		this.clusterWideClientID = clusterWideClientID;
	}

	public String getSessionIndex() {
		return sessionIndex;
	}

	public void setSessionIndex(String sessionIndex) {
		this.sessionIndex = sessionIndex;
	}

	public Date getSessionNotOnOrAfter() {
		return sessionNotOnOrAfter;
	}

	public void setSessionNotOnOrAfter(Date sessionNotOnOrAfter) {
		this.sessionNotOnOrAfter = sessionNotOnOrAfter;
	}

	public Date getSubjectConfirmationNotOnOrAfter() {
		return subjectConfirmationNotOnOrAfter;
	}

	public void setSubjectConfirmationNotOnOrAfter(Date subjectConfirmationNotOnOrAfter) {
		this.subjectConfirmationNotOnOrAfter = subjectConfirmationNotOnOrAfter;
	}

	public IdPProxyContext getIdpProxyContext() {
		return idpProxyContext;
	}

	public void setIdpProxyContext(IdPProxyContext idpProxyContext) {
		this.idpProxyContext = idpProxyContext;
	}

	public String getAuthenticationContext() {
		return authenticationContext;
	}

	public void setAuthenticationContext(String authenticationContext) {
		this.authenticationContext = authenticationContext;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public boolean isFederationRequired() {
		return federationRequired;
	}

	public void setFederationRequired(boolean federationRequired) {
		this.federationRequired = federationRequired;
	}

	public OriginalUrlCookieData getOriginalUrlCookieData() {
		return originalUrlCookieData;
	}

	public void setOriginalUrlCookieData(OriginalUrlCookieData originalUrlCookieData) {
		this.originalUrlCookieData = originalUrlCookieData;
	}

	public VirtualUserPrincipalData getVirtualUserPrincipalData() {
		return virtualUserPrincipalData;
	}

	public void setVirtualUserPrincipalData(VirtualUserPrincipalData virtualUserPrincipalData) {
		this.virtualUserPrincipalData = virtualUserPrincipalData;
	}

	public void throwLoginFailedException(String message) throws LoginFailedException {
		// The status is written before the throw because the method never returns normally; a
		// status of 2 is recorded for every login failure, bad credential, mapping failure and
		// proxying failure.
		loginStatus = 2;
		throw new LoginFailedException(message);
	}

	public void throwLoginFailedException(String message, Throwable cause) throws LoginFailedException {
		loginStatus = 2;
		throw new LoginFailedException(message, cause);
	}

	public void throwBadCredentialException(String message) throws BadCredentialsException {
		loginStatus = 2;
		throw new BadCredentialsException(message);
	}

	public void throwBadCredentialException(String message, Throwable cause) throws BadCredentialsException {
		loginStatus = 2;
		throw new BadCredentialsException(message, cause);
	}

	public void throwNameIDMappingFailedException(String message) throws NameIdMappingFailedException {
		loginStatus = 2;
		// Kept in the field before throwing so that getMappingFailedException returns this same
		// instance afterwards.
		mappingFailedException = new NameIdMappingFailedException(message);
		throw mappingFailedException;
	}

	public void throwNameIDMappingFailedException(String message, Throwable cause) throws NameIdMappingFailedException {
		loginStatus = 2;
		mappingFailedException = new NameIdMappingFailedException(message, cause);
		throw mappingFailedException;
	}

	public void throwNameIDMappingNoSuchUserException(String message) throws NameIdMappingNoSuchUserException {
		loginStatus = 2;
		// The local has the subtype so that the method can declare
		// NameIdMappingNoSuchUserException; the field accepts it because it is a
		// NameIdMappingFailedException.
		NameIdMappingNoSuchUserException e = new NameIdMappingNoSuchUserException(message);
		mappingFailedException = e;
		throw e;
	}

	public void throwNameIDMappingNoSuchUserException(String message, Throwable cause)
			throws NameIdMappingNoSuchUserException {
		loginStatus = 2;
		NameIdMappingNoSuchUserException e = new NameIdMappingNoSuchUserException(message, cause);
		mappingFailedException = e;
		throw e;
	}

	/**
	 * Ends the login with a challenge: the user has to present credentials (again).
	 */
	public void throwCredentialNotFoundException(String message) throws CredentialNotFoundException {
		// The only throw method that leaves loginStatus unchanged, so the status from earlier
		// steps remains.
		throw new CredentialNotFoundException(message);
	}

	/**
	 * Ends the login with a challenge: the user has to select the identity provider.
	 */
	public void throwManualIdPSelectionException(String message) throws CredentialNotFoundException {
		// All challenge methods throw the same CredentialNotFoundException type; loginStatus, 7
		// here, is what distinguishes them.
		loginStatus = 7;
		throw new CredentialNotFoundException(message);
	}

	/**
	 * Ends the login with a challenge: the browser is sent to the IdP discovery service.
	 */
	public void throwIdPDiscoveryException(String message) throws CredentialNotFoundException {
		// Status 6 distinguishes this challenge from manual selection (7) and federation (4),
		// since the exception type is the same.
		loginStatus = 6;
		throw new CredentialNotFoundException(message);
	}

	/**
	 * Ends the login with a challenge: the user has to log on locally to federate the accounts.
	 */
	public void throwInteractiveFederationRequired(String message) throws CredentialNotFoundException {
		loginStatus = 4;
		// The flag is set along with status 4, so either can tell a later step that federation is
		// pending.
		federationRequired = true;
		throw new CredentialNotFoundException(message);
	}

	public void throwProxyingFailedException(String message) throws ProxyingFailedException {
		// A proxying failure counts as a failed login, status 2, like the other failure methods.
		loginStatus = 2;
		throw new ProxyingFailedException(message);
	}

	public String toString() {
		// Includes only status, IdP, NameID and format, local user, session index, token and
		// federation flag; attributes, qualifiers and dates are left out.
		return "LoginResult [status=" + loginStatus + ", idp=" + idpName + ", nameId=" + principalNameId + " ("
				+ principalNameIdFormat + "), localUser=" + localUser + ", sessionIndex=" + sessionIndex + ", token="
				+ tokenId + ", federationRequired=" + federationRequired + "]";
	}
}
