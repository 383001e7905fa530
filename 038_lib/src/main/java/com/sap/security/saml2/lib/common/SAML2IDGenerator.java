package com.sap.security.saml2.lib.common;

/**
 * Generates the non-repeating identifiers the SAML 2.0 messages, assertions, name identifiers
 * and sessions carry. Each value starts with a letter, so it is a valid xs:ID; the random part
 * comes from {@link SAML2Utils#generateUUID()} (a random, RFC 4122 version 4 UUID).
 */
public final class SAML2IDGenerator {

  private SAML2IDGenerator() {
  }

  /**
   * A UUID's 36 characters less its 4 dashes leave 32, so for example generateAssertionID returns
   * 34 characters.
   */
  private static String random() {
    // "S" followed by the UUID text; the dashes are dropped.
    return SAML2Utils.generateUUID().replace("-", "");
  }

  /** @return a new persistent name identifier (opaque, not derived from the user). */
  public static String generatePersistentNameID() {
    // Each prefix begins with a letter, so the ID is a valid xs:ID even when the UUID starts with
    // a digit.
    return "P-" + random();
  }

  /** @return a new transient name identifier. */
  public static String generateTransientNameID() {
    return "T-" + random();
  }

  /** @return a new identifier that the SP provides for a name identifier. */
  public static String generateSPProvidedID() {
    return "SPID-" + random();
  }

  /** @return a new assertion ID. */
  public static String generateAssertionID() {
    return "A-" + random();
  }

  /** @return a new ID of an SSO response. */
  public static String generateSSOResponseID() {
    return "R-" + random();
  }

  /** @return a new ID of a LogoutRequest. */
  public static String generateSLORequestID() {
    return "SLOREQ-" + random();
  }

  /** @return a new ID of a LogoutResponse. */
  public static String generateSLOResponseID() {
    return "SLORES-" + random();
  }

  /** @return a new ID of a ManageNameIDRequest. */
  public static String generateMNIRequestID() {
    return "MNIREQ-" + random();
  }

  /** @return a new ID of a ManageNameIDResponse. */
  public static String generateMNIResponseID() {
    return "MNIRES-" + random();
  }

  /** @return a new IdP session ID. */
  public static String generateIDPSessionID() {
    return "S-IDP-" + random();
  }

  /** @return a new session index of an SP session (AuthnStatement SessionIndex). */
  public static String generateSPSessionIndex() {
    return "S-SP-" + random();
  }

  /** @return a new ID of a single logout process. */
  public static String generateSLOProcessID() {
    return "SLO-" + random();
  }
}
