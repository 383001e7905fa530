/*
 * Declares an empty package-private class with no members.
 */
package com.sap.security.core.persistence.datasource.imp.r3persistence;

class R3JCo700ProxyClosure {
}
