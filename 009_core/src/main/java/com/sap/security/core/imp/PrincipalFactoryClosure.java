/*
 * Declares an empty package-private class with no fields, methods or behaviour.
 */
package com.sap.security.core.imp;

class PrincipalFactoryClosure {}
