/*
 * Carries what the audit texts need about one SAML 2 message exchange. The caller sets only the
 * fields that apply, and the rest stay null or false. Every text includes the subject name ID and
 * the two signature flags, toAuditString adds assertion details, and each request and response
 * text picks its matching message field. No setter checks its argument.
 */
package com.sap.security.saml2.commons;

import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AuthnStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NewID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;

/**
 * What is written to the security audit log about one SAML 2 message exchange. The texts are
 * built by the audit string methods of {@link CommonSAML2Utils}.
 */
public class AuditData {

	/**
	 * Read only by toAuditString, which prints its ID, issue instant and validity window when it
	 * is set.
	 */
	private SAML2Assertion assertion;
	/**
	 * Always printed by toAuditString as the encrypted flag; false unless set.
	 */
	private boolean assertionEncrypted;
	/**
	 * Appended through its toString as the attribute list of the assertion text.
	 */
	private AttributeValues attrValues;
	/**
	 * Source of the authentication context class reference and the session index in the assertion
	 * text.
	 */
	private SAML2AuthnStatement authnStatement;
	/**
	 * Shared by the issued, received and accepted logout request texts.
	 */
	private SAML2LogoutRequest logoutRequest;
	/**
	 * When it is set and its isTerminate is true, the name ID management request texts add
	 * "terminate".
	 */
	private SAML2ManageNameIDRequest mniRequest;
	private SAML2ManageNameIDResponse mniResponse;
	/**
	 * Printed with its format in every audit text when not null.
	 */
	private SAML2NameID nameID;
	/**
	 * Adds the new identifier to the name ID management request texts.
	 */
	private SAML2NewID newNameID;
	/**
	 * This flag and signedOnBindingLevel are printed in every audit text and default to false.
	 */
	private boolean signed;
	private boolean signedOnBindingLevel;
	private SAML2SubjectConfirmation subConf;
	/**
	 * When true, every audit text notes that the name ID was encrypted.
	 */
	private boolean saml2NameIDEncrypted;
	/**
	 * Serves the logout response texts, which also show its top-level status code.
	 */
	private SAML2ResponseBase saml2ResponseBase;
	/**
	 * Used for both the issued and the received AuthnRequest texts.
	 */
	private SAML2AuthRequest saml2AuthnRequest;

	public SAML2Assertion getAssertion() {
		return assertion;
	}

	public void setAssertion(SAML2Assertion assertion) {
		this.assertion = assertion;
	}

	public boolean isAssertionEncrypted() {
		return assertionEncrypted;
	}

	public void setAssertionEncrypted(boolean assertionEncrypted) {
		this.assertionEncrypted = assertionEncrypted;
	}

	public AttributeValues getAttrValues() {
		return attrValues;
	}

	public void setAttrValues(AttributeValues attrValues) {
		this.attrValues = attrValues;
	}

	public SAML2AuthnStatement getAuthnStatement() {
		return authnStatement;
	}

	public void setAuthnStatement(SAML2AuthnStatement authnStatement) {
		this.authnStatement = authnStatement;
	}

	public SAML2LogoutRequest getLogoutRequest() {
		return logoutRequest;
	}

	public void setLogoutRequest(SAML2LogoutRequest logoutRequest) {
		this.logoutRequest = logoutRequest;
	}

	public SAML2ManageNameIDRequest getMNIRequest() {
		return mniRequest;
	}

	public void setMNIRequest(SAML2ManageNameIDRequest mniRequest) {
		this.mniRequest = mniRequest;
	}

	public SAML2ManageNameIDResponse getMNIResponse() {
		return mniResponse;
	}

	public void setMNIResponse(SAML2ManageNameIDResponse mniResponse) {
		this.mniResponse = mniResponse;
	}

	public SAML2NameID getNameID() {
		return nameID;
	}

	public void setNameID(SAML2NameID nameID) {
		this.nameID = nameID;
	}

	public SAML2NewID getNewNameID() {
		return newNameID;
	}

	public void setNewNameID(SAML2NewID newNameID) {
		this.newNameID = newNameID;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public boolean isSignedOnBindingLevel() {
		return signedOnBindingLevel;
	}

	public void setSignedOnBindingLevel(boolean signedOnBindingLevel) {
		this.signedOnBindingLevel = signedOnBindingLevel;
	}

	public SAML2SubjectConfirmation getSubConf() {
		return subConf;
	}

	public void setSubConf(SAML2SubjectConfirmation subConf) {
		this.subConf = subConf;
	}

	public boolean isSAML2NameIDEncrypted() {
		return saml2NameIDEncrypted;
	}

	public void setSAML2NameIDEncrypted(boolean saml2NameIDEncrypted) {
		this.saml2NameIDEncrypted = saml2NameIDEncrypted;
	}

	public SAML2ResponseBase getSaml2ResponseBase() {
		return saml2ResponseBase;
	}

	public void setSaml2ResponseBase(SAML2ResponseBase saml2ResponseBase) {
		this.saml2ResponseBase = saml2ResponseBase;
	}

	public SAML2AuthRequest getSaml2AuthnRequest() {
		return saml2AuthnRequest;
	}

	public void setSaml2AuthnRequest(SAML2AuthRequest saml2AuthnRequest) {
		this.saml2AuthnRequest = saml2AuthnRequest;
	}
}
