/*
 * Wraps a DOM element as an opaque value; the no-argument constructor leaves the root null.
 */
package com.sap.security.core.ws.mapping;

import org.w3c.dom.Element;

public class AnyElement {
  
	private Element rootElement = null;
	
	public AnyElement() {}
	
	public AnyElement(Element root) {
		this.rootElement = root;
	}
	
	public Element getRootElement() {
		return this.rootElement;
	}
	
}
