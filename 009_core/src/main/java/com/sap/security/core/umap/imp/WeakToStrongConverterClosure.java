/*
 * Declares a package-private class with no fields, constructors or methods.
 */
package com.sap.security.core.umap.imp;

class WeakToStrongConverterClosure {}
