/*
 * Declares an empty class with no fields or methods.
 */
package com.sap.security.core.util.cache;

/**
 * Package-private, so only this package can refer to it.
 */
class MostRecentlyUsedCacheClosure {
}
