/*
 * Holds a retrieval method's URI and type strings, on top of the extension and reference support
 * inherited from ExtendableElement.
 */
package com.sap.security.core.ws.dsig;

import com.sap.security.core.ws.mapping.ExtendableElement;

public class RetrievalMethodElement extends ExtendableElement{
	private String URI;
	private String type;

	public String getType() {
		return type;
	}

	public String getURI() {
		return URI;
	}

	public void setType(String string) {
		type = string;
	}

	public void setURI(String string) {
		URI = string;
	}

}
