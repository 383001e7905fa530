/*
 * Empty interface for single sign-on sessions; it declares no methods.
 */
package com.sap.security.api.session;

public interface ISSOSession {
}
