/*
 * Stand-in for the web-services runtime of the application server engine: one property: a value, or
 * nested properties by name.
 */
package com.sap.engine.interfaces.webservices.runtime;

import java.util.Hashtable;

public interface PropertyDescriptor {

  String getValue();

  /** Nested PropertyDescriptors by name, or null. */
  Hashtable getInternalDescriptors();
}
