/*
 * Declares an empty package-private class with no fields, constructors or methods of its own.
 */
package com.sap.security.core.persistence.datasource.imp.r3persistence;

class LRUHashMapClosure {
}
