/*
 * Enumerates encryption scopes: none, whole assertion, subject name ID, attributes, or both.
 */
package com.sap.security.saml2.cfg.enums;

public enum EncryptionOption {
    NONE,
    WHOLE_ASSERTION,
    SUBJECT_NAME_ID,
    ATTRIBUTES,
    SUBJECT_NAME_ID_AND_ATTRIBUTES;
}
