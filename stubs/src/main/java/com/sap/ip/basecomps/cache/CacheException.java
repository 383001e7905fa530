// Stand-in for the portal base cache (com.sap.ip.basecomps.cache): replacement written for this
// project, called members only; regions are kept in this process.
package com.sap.ip.basecomps.cache;

/**
 * Failure of a cache operation.
 */
public class CacheException extends Exception {

  private static final long serialVersionUID = 1L;

  public CacheException(String message) {
    super(message);
  }
}
