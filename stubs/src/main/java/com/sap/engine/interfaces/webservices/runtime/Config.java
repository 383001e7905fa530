/*
 * Stand-in for the web-services runtime of the application server engine: the properties of a feature.
 */
package com.sap.engine.interfaces.webservices.runtime;

public interface Config {

  /** The property of this name, or null. */
  PropertyDescriptor getProperty(String name);
}
