/*
 * Declares an empty package-private class with no members, visible only inside the mapping
 * package.
 */
package com.sap.security.core.server.xmlbind.mapping;

class MappingClosure {}
