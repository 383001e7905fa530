// Stand-in for the portal base cache (com.sap.ip.basecomps.cache): replacement written for this
// project, called members only; regions are kept in this process.
package com.sap.ip.basecomps.cache;

/**
 * Cache failure: ObjectExistsException.
 */
public class ObjectExistsException extends CacheException {

  private static final long serialVersionUID = 1L;

  public ObjectExistsException(String message) {
    super(message);
  }
}
