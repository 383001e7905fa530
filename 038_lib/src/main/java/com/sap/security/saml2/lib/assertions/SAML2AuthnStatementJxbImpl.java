/*
 * Models a SAML2 AuthnStatement as flat fields: the authentication instant, session index and
 * expiry, subject locality address and DNS name, and the parts of the authentication context. It
 * is built either around an instant or from a JAXB AuthnStatementType, and it is changed through
 * setters. convertToSAMLGenerator turns it into a new AuthnStatementType and creates the optional
 * SubjectLocality and AuthnContext children only when at least one of their fields is set.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AuthnStatement;
import com.sap.security.saml2.lib.jaxb.assertion.AuthnContextType;
import com.sap.security.saml2.lib.jaxb.assertion.AuthnStatementType;
import com.sap.security.saml2.lib.jaxb.assertion.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.assertion.SubjectLocalityType;

import java.util.Date;
import java.util.List;

/**
* The implementation of the SAML2 Authentication Statement.
* Converts the statement to and from JAXB objects.
*/
public class SAML2AuthnStatementJxbImpl implements SAML2AuthnStatement {
	
	private Date authnInstant;
	private String sessionIndex;
	private Date sessionNotOnOrAfter;
	private String subjectLocalityAddress;
	private String subjectLocalityDNSName;
	private String authnContextClassRef;
	/**
	 * Null means no authorities. The JAXB constructor also leaves this null when the incoming list
	 * is empty.
	 */
	private List<String> authenticatingAuthorities;
	/**
	 * The declaration is held as text, whatever object it came from.
	 */
	private String authnContextDecl;
	private String authnContextDeclRef;	
				
	public SAML2AuthnStatementJxbImpl(Date authnInstant) {
		if (authnInstant != null) {
			this.authnInstant = authnInstant;
		} else {
			// A null instant falls back to the current time, so this constructor never leaves
			// authnInstant null.
			this.authnInstant = new Date();
		}
	}
	
	public SAML2AuthnStatementJxbImpl(AuthnStatementType authnStatement) throws com.sap.security.saml2.lib.common.SAML2Exception{
		if (authnStatement == null) {
			throw new SAML2Exception("The authnStatement cannot be null.");					
		}
		// Timestamps go through SAML2Utils to convert from XMLGregorianCalendar to Date; the
		// session expiry is optional in the source statement.
		this.authnInstant = SAML2Utils.convertXMLGregorianCalendarToDate(authnStatement.getAuthnInstant());
		this.sessionIndex = authnStatement.getSessionIndex();
		this.sessionNotOnOrAfter = SAML2Utils.convertXMLGregorianCalendarToDate(authnStatement.getSessionNotOnOrAfter());
		//SubjectLocality is optional
		SubjectLocalityType subject = authnStatement.getSubjectLocality();
		if (subject != null) {	
			this.subjectLocalityAddress = subject.getAddress();
			this.subjectLocalityDNSName = subject.getDNSName();
		}
		//authenticatingAuthorities are optional
		AuthnContextType context = authnStatement.getAuthnContext();
		if (context != null) {
			this.authnContextClassRef = context.getAuthnContextClassRef();
			List<String> jaxbAuthenticatingAuthorities = context.getAuthenticatingAuthority();
			if (jaxbAuthenticatingAuthorities != null && jaxbAuthenticatingAuthorities.size() > 0) {
				// The JAXB list is stored by reference rather than copied here. An empty list is
				// treated like an absent one and leaves the field null.
				this.authenticatingAuthorities = jaxbAuthenticatingAuthorities;			
			}
			Object declaration = context.getAuthnContextDecl();
			if (declaration != null) {
				//the declaration is kept as a string
				this.authnContextDecl = declaration.toString();
			}
			this.authnContextDeclRef = context.getAuthnContextDeclRef();
		}

	}

	public String getAuthnContextClassRef() {
		return this.authnContextClassRef;
	}
	
	public String getAuthnContextDecl() {
		return this.authnContextDecl;

	}
	
	public String getAuthnContextDeclRef() {
		return this.authnContextDeclRef;
	}
	public Date getAuthnInstant() {
		return this.authnInstant;
	}
	public String getSessionIndex() {
		return this.sessionIndex;
	}
	public Date getSessionNotOnOrAfter() {
		return this.sessionNotOnOrAfter;
	}
	public String getSubjectLocalityAddress() {
		return this.subjectLocalityAddress;
	}
	public String getSubjectLocalityDNSName() {
		return this.subjectLocalityDNSName;
	}	

	public void setAuthnContextClassRef(String uri) {
		this.authnContextClassRef = uri;
		
	}
	
	public List<String> getAuthenticatingAuthorities() {
		return this.authenticatingAuthorities;
	}

	public void setAuthenticatingAuthorities(List<String> authenticatingAuthorities) {
		// Stores the list as given. convertToSAMLGenerator later copies its entries into the JAXB
		// context, and null means no authorities are written.
		this.authenticatingAuthorities = authenticatingAuthorities;
	}

	public void setAuthnContextDecl(String declaration) {
		this.authnContextDecl = declaration;
		
	}
	public void setAuthnContextDeclRef(String uri) {
		this.authnContextDeclRef = uri;
	}
	public void setSessionIndex(String index) {
		this.sessionIndex = index;		
	}
	public void setSessionNotOnOrAfter(Date date) {
		this.sessionNotOnOrAfter = date;
	}
	public void setSubjectLocalityAddress(String address) {
		this.subjectLocalityAddress = address;
	}
	public void setSubjectLocalityDNSName(String dnsName) {
		this.subjectLocalityDNSName = dnsName;
	}

	public AuthnStatementType convertToSAMLGenerator() throws SAML2Exception {
		
		ObjectFactory factory = new ObjectFactory();
		AuthnStatementType statement = factory.createAuthnStatementType();
		
		try{
			// The instant is always written, while the session expiry is written only when it is
			// set.
			statement.setAuthnInstant(SAML2Utils.convertDateToXMLGregorianCalendar(authnInstant));
			statement.setSessionIndex(sessionIndex);
			if (sessionNotOnOrAfter != null){
				statement.setSessionNotOnOrAfter(SAML2Utils.convertDateToXMLGregorianCalendar(sessionNotOnOrAfter));
			}
				
			// SubjectLocality is emitted when either part is set, and the part that is not set is
			// then passed as null.
			if ((subjectLocalityAddress != null) || (subjectLocalityDNSName != null)){
				SubjectLocalityType subject = factory.createSubjectLocalityType();
				subject.setAddress(subjectLocalityAddress);
				subject.setDNSName(subjectLocalityDNSName);
				statement.setSubjectLocality(subject);
			}
			
			// AuthnContext is created if any of its four fields is set. Example: with only a class
			// reference set, the context carries that reference plus a null declaration and a null
			// declaration reference.
			if ((authnContextClassRef != null)
			    || (authnContextDecl != null)
				|| (authnContextDeclRef != null)
				|| (authenticatingAuthorities != null)){
			AuthnContextType context = factory.createAuthnContextType();
					context.setAuthnContextClassRef(authnContextClassRef);
					context.setAuthnContextDecl(authnContextDecl);
					context.setAuthnContextDeclRef(authnContextDeclRef);
					if (authenticatingAuthorities != null) {
						context.getAuthenticatingAuthority().addAll(authenticatingAuthorities);			
					}
					statement.setAuthnContext(context);
			}
		}
		catch (Exception x){
			// Failures from date conversion or the JAXB setters are rethrown as SAML2Exception
			// with the cause attached.
			SAML2Exception saml2x = new SAML2Exception("Failed to convert to AuthnStatement", x);
			throw saml2x;
		}
		return statement;
	}

	@Override
	public String toString() {
		// Lists only the instant, class reference, authorities, session index and expiry, one per
		// line, and prints an empty string for any null field.
		StringBuilder builder = new StringBuilder(128);
		builder.append("Authentication Statement \n");
		builder.append("  Authentication Instant: ").append(
				(authnInstant != null ? authnInstant : "")).append("\n");
		builder.append("  Context: ").append(
				(authnContextClassRef != null ? authnContextClassRef : ""))
				.append("\n");
		builder.append("  Authenticating Authorities: ").append(
				(authenticatingAuthorities != null ? authenticatingAuthorities
						: "")).append("\n");
		builder.append("  Session Index: ").append(
				(sessionIndex != null ? sessionIndex : "")).append("\n");
		builder.append("  Session NotOnOrAfter: ").append(
				(sessionNotOnOrAfter != null ? sessionNotOnOrAfter : ""))
				.append("\n");
		return builder.toString();
	}
}
