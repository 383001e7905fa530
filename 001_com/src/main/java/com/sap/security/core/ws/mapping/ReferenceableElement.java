package com.sap.security.core.ws.mapping;

/**
 * Base of the mapped elements that can be referenced through a wsu:Id attribute.
 */
public class ReferenceableElement {

	/**
	 * Null when the element has no Id. Uniqueness is not checked here.
	 */
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
