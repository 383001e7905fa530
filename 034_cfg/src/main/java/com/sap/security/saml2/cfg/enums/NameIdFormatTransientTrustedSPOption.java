/*
 * Single-constant enum whose only option value is GENERATED, used as-is.
 */
package com.sap.security.saml2.cfg.enums;

public enum NameIdFormatTransientTrustedSPOption {
    GENERATED
}
