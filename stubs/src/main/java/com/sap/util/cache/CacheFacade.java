// Stand-in for the application server's cache management (com.sap.util.cache): replacement
// written for this project, called members only.
package com.sap.util.cache;

/**
 * Access to the elements of a cache region.
 */
public interface CacheFacade {
}
