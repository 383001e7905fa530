// Stand-in for the application server's cache management (com.sap.util.cache): replacement
// written for this project, called members only.
package com.sap.util.cache.exception;

/**
 * Failure of a cache operation.
 */
public class CacheException extends Exception {

  private static final long serialVersionUID = 1L;

  public CacheException(String message) {
    super(message);
  }
}
