/*
 * A public mutable record that pairs a login module with an authentication context class reference
 * and a sort timestamp.
 */
package com.sap.security.saml2.idp.core.idstore;

public class LoginModuleSortEntry {
 public long TIMESTAMP;
 public String AUTHN_CTX_CLASS_REF;
 public String LOGIN_MODULE;
}
