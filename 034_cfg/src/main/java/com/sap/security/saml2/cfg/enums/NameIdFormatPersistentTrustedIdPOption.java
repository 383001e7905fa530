/*
 * Deprecated enum holding three account linking and account creation option constants.
 */
package com.sap.security.saml2.cfg.enums;

@Deprecated
public enum NameIdFormatPersistentTrustedIdPOption {
    OUT_OF_BOUND_ACCOUNT_LINKING, INTERACTIVE_ACCOUNT_LINKING, AUTHOMATIC_ACCOUNT_CREATION
}
