/*
 * Converts URI values to and from their string form for XML binding; the context element is
 * ignored in both directions.
 */
package com.sap.security.core.server.saml.toolkit.type;

import com.sap.security.api.saml.toolkit.type.AnyURI;
import com.sap.security.core.server.xmlbind.ExternalStringHandler;

import org.w3c.dom.Element;

public class AnyURIStringHandler implements ExternalStringHandler {
	
	public String marshal(Object obj, Element xmlElement){
		return obj.toString();
	}
	
	
	public Object unmarshal(String uri, Element xmlElement){
    return new AnyURI(uri);
  }

}
