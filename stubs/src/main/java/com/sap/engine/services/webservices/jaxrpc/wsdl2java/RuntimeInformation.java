/*
 * Stand-in for the web-services client runtime of the application server engine (proxies and
 * their protocol chain): names of the deployed proxy making the call.
 */
package com.sap.engine.services.webservices.jaxrpc.wsdl2java;

public class RuntimeInformation {

  private final String applicationName;
  private final String logicalPortName;
  private final String proxyName;

  public RuntimeInformation(String applicationName, String logicalPortName) {
    this(applicationName, logicalPortName, null);
  }

  public RuntimeInformation(String applicationName, String logicalPortName, String proxyName) {
    this.applicationName = applicationName;
    this.logicalPortName = logicalPortName;
    this.proxyName = proxyName;
  }

  /** The name of the deployed proxy, null when not known. */
  public String getProxyName() {
    return proxyName;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public String getLogicalPortName() {
    return logicalPortName;
  }
}
