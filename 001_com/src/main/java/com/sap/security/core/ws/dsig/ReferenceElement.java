/*
 * Groups a reference's URI with its transforms, digest method and digest value as independent
 * fields. Setters store values unchecked, and getters return them as stored, or null until set.
 */
package com.sap.security.core.ws.dsig;

public class ReferenceElement {
	private String URI;

	private TransformsElement transforms;

	private DigestMethodElement digestMethod;

	private DigestValueElement digestValue;

	public DigestMethodElement getDigestMethod() {
		return digestMethod;
	}

	public DigestValueElement getDigestValue() {
		return digestValue;
	}

	public TransformsElement getTransforms() {
		return transforms;
	}

	public void setDigestMethod(DigestMethodElement digestMethod) {
		this.digestMethod = digestMethod;
	}

	public void setDigestValue(DigestValueElement digestValue) {
		this.digestValue = digestValue;
	}

	public void setTransforms(TransformsElement transforms) {
		this.transforms = transforms;
	}

	public String getURI() {
		return URI;
	}

	/**
	 * The parameter is the lower-case uri while the field is URI, so the assignment needs no this
	 * qualifier.
	 */
	public void setURI(String uri) {
		URI = uri;
	}

}
