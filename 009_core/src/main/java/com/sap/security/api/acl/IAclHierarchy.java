/*
 * Empty interface for ACL hierarchies; it declares no methods.
 */
package com.sap.security.api.acl;

public interface IAclHierarchy {
}
