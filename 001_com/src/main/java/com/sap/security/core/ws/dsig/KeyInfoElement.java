/*
 * Holds the parts of a signature's key information as plain fields: a key name, a security token
 * reference, a retrieval method and one untyped extra object. Setters store values without checks,
 * so any field stays null until it is set.
 */
package com.sap.security.core.ws.dsig;

import com.sap.security.core.ws.wss.tokens.securitytoken.SecurityTokenReference;

public class KeyInfoElement {
	private KeyNameElement keyName;
	private SecurityTokenReference securityTokenReference;
	private RetrievalMethodElement retrievalMethod;	
	/**
	 * Holds a single untyped object, so a later setAny replaces the earlier one; SignatureElement
	 * keeps a list of such objects instead.
	 */
	private Object any;

	public KeyNameElement getKeyName() {
		return keyName;
	}

	public void setKeyName(KeyNameElement keyName) {
		this.keyName = keyName;
	}

	public Object getAny() {
		return any;
	}

	public void setAny(Object any) {
		this.any = any;
	}

	public SecurityTokenReference getSecurityTokenReference() {
		return securityTokenReference;
	}

	public void setSecurityTokenReference(SecurityTokenReference securityTokenReference) {
		this.securityTokenReference = securityTokenReference;
	}

	public RetrievalMethodElement getRetrievalMethod() {
		return retrievalMethod;
	}

	public void setRetrievalMethod(RetrievalMethodElement retrievalMethod) {
		this.retrievalMethod = retrievalMethod;
	}
	
	
}
