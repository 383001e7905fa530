/*
 * Declares an empty policy context type with no fields or methods.
 */
package com.sap.security.core.policy;

public class WSPolicyContext {}
