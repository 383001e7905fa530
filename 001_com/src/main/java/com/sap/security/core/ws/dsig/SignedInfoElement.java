/*
 * Collects the canonicalization method, signature method and reference of a signed-info block. The
 * fields are package-private and unchecked, and only one reference is held, so a second
 * setReference replaces the first.
 */
package com.sap.security.core.ws.dsig;

public class SignedInfoElement {
	CanonicalizationMethodElement canonicalizationMethod;
	SignatureMethodElement signatureMethod;
	ReferenceElement reference;

	public CanonicalizationMethodElement getCanonicalizationMethod() {
		return canonicalizationMethod;
	}

	public SignatureMethodElement getSignatureMethod() {
		return signatureMethod;
	}

	public void setCanonicalizationMethod(
		CanonicalizationMethodElement canonicalizationMethod) {
		this.canonicalizationMethod = canonicalizationMethod;
	}

	public void setSignatureMethod(SignatureMethodElement signatureMethod) {
		this.signatureMethod = signatureMethod;
	}

	public ReferenceElement getReference() {
		return reference;
	}

	public void setReference(ReferenceElement reference) {
		this.reference = reference;
	}

}
