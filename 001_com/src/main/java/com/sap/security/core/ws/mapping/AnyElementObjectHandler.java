/*
 * Acts as an external object handler for the XML binding; unmarshal keeps the passed element
 * itself inside a new AnyElement, ignoring the obj argument and reading none of the content.
 */
package com.sap.security.core.ws.mapping;

import com.sap.security.core.server.xmlbind.ExternalObjectHandler;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AnyElementObjectHandler implements ExternalObjectHandler {
  
  public Element marshal(Object obj, Node parent, boolean outputRepresentation) throws Exception {
    return null;
  }

  public Object unmarshal(Element parent, Object obj) throws Exception {
    return new AnyElement(parent);
  }  
  
}
