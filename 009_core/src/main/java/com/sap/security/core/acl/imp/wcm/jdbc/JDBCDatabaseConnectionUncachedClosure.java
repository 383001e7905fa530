/*
 * Declares a package-private class with no fields or methods, only the implicit default
 * constructor.
 */
package com.sap.security.core.acl.imp.wcm.jdbc;

class JDBCDatabaseConnectionUncachedClosure {
}
