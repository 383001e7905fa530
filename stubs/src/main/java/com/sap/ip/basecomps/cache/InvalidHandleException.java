// Stand-in for the portal base cache (com.sap.ip.basecomps.cache): replacement written for this
// project, called members only; regions are kept in this process.
package com.sap.ip.basecomps.cache;

/**
 * Cache failure: InvalidHandleException.
 */
public class InvalidHandleException extends CacheException {

  private static final long serialVersionUID = 1L;

  public InvalidHandleException(String message) {
    super(message);
  }
}
