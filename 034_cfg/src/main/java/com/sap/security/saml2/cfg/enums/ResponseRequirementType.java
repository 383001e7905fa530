/*
 * Four response requirement constants, of which only CUSTOM_VALUE is marked deprecated.
 */
package com.sap.security.saml2.cfg.enums;

public enum ResponseRequirementType {
  IDP_DEFAULT, ASSERTION_CONSUMER_INDEX, ASSERTION_CONSUMER_URL, @Deprecated CUSTOM_VALUE
}
