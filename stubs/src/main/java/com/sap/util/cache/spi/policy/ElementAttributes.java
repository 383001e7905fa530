// Stand-in for the application server's cache management (com.sap.util.cache): replacement
// written for this project, called members only.
package com.sap.util.cache.spi.policy;

/**
 * Attributes of one cached element.
 */
public interface ElementAttributes {
}
