// Stand-in for the application server's cache management (com.sap.util.cache): replacement
// written for this project, called members only.
package com.sap.util.cache;

/**
 * Administration of a cache region.
 */
public interface CacheControl {
}
