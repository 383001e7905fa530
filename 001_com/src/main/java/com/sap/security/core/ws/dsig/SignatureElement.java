/*
 * Models a signature as signed info, key info and signature value, plus an ordered list of extra
 * untyped elements. The three main fields are package-private, so classes in this package can set
 * them directly without the setters.
 */
package com.sap.security.core.ws.dsig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SignatureElement {
	SignedInfoElement signedInfo;

	KeyInfoElement keyInfo;

	SignatureValueElement signatureValue;

	private List anyElementList = new ArrayList();

	public KeyInfoElement getKeyInfo() {
		return keyInfo;
	}

	public SignatureValueElement getSignatureValue() {
		return signatureValue;
	}

	public SignedInfoElement getSignedInfo() {
		return signedInfo;
	}

	public void setKeyInfo(KeyInfoElement keyInfo) {
		this.keyInfo = keyInfo;
	}

	public void setSignatureValue(SignatureValueElement signatureValue) {
		this.signatureValue = signatureValue;
	}

	public void setSignedInfo(SignedInfoElement signedInfo) {
		this.signedInfo = signedInfo;
	}

	public Iterator getAnyElements() {
		return anyElementList.iterator();
	}

	/**
	 * Accepts any object, including null or a duplicate; getAnyElements iterates the entries in
	 * insertion order.
	 */
	public void addAnyElement(Object any) {
		this.anyElementList.add(any);
	}
}
