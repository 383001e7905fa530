/*
 * Stand-in for the web-services client runtime of the application server engine (proxies and
 * their protocol chain): the configuration of a proxy call as a tree of named properties;
 * protocols read and write it, the transport reads the "featureConfig" subcontexts.
 */
package com.sap.engine.services.webservices.jaxrpc.wsdl2java;

import java.util.Enumeration;
import java.util.Hashtable;

public class PropertyContext {

  private final Hashtable properties = new Hashtable();
  private final Hashtable subContexts = new Hashtable();

  /** True when this context or one of its subcontexts holds a property. */
  public boolean isDefined() {
    if (!properties.isEmpty()) {
      return true;
    }
    for (Enumeration e = subContexts.elements(); e.hasMoreElements();) {
      if (((PropertyContext) e.nextElement()).isDefined()) {
        return true;
      }
    }
    return false;
  }

  /** The subcontext of this name, created empty on first use. */
  public synchronized PropertyContext getSubContext(String name) {
    PropertyContext sub = (PropertyContext) subContexts.get(name);
    if (sub == null) {
      sub = new PropertyContext();
      subContexts.put(name, sub);
    }
    return sub;
  }

  public Object getProperty(String key) {
    return properties.get(key);
  }

  /** Sets the property; a null value removes it. */
  public void setProperty(String key, Object value) {
    if (value == null) {
      properties.remove(key);
    } else {
      properties.put(key, value);
    }
  }

  public void clearProperty(String key) {
    properties.remove(key);
  }

  public Enumeration getProperyKeys() {
    return properties.keys();
  }

  public Enumeration getSubcontextKeys() {
    return subContexts.keys();
  }
}
