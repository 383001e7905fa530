package com.sap.security.saml2.idp.core.util;

import com.sap.security.saml2.lib.common.SAML2IDGenerator;

/**
 * <code>IDGenerator</code> is used to generate various non-repeating values to support SAML 2.0 Assertions.
 */
public class IDGenerator
{
  /**
   * Prefix for the IDP session.
   */
  public final static String ID_PREFIX_IDP_SESSION   = "S-IDP-";

  /** Generates a persistent identifier for NameID or User Id. */
  public static String generatePersistentNameID()
  {
    // Every generator here delegates to SAML2IDGenerator, so the format and uniqueness of the
    // values come from that class.
    return SAML2IDGenerator.generatePersistentNameID();
  }

  /** Generates a transient identifier for NameID. */
  public static String generateTransientNameID()
  {
    // Transient identifiers are produced by a separate generator method from persistent ones, so
    // the two kinds stay distinct.
    return SAML2IDGenerator.generateTransientNameID();
  }

  /** Generates a unique ID for SLO Request. */
  public static String generateSLORequestID()
  {
    // Request and response IDs for single logout come from separate methods, even though both are
    // single logout messages.
    return SAML2IDGenerator.generateSLORequestID();
  }

  /** Generates a unique ID for SLO Response. */
  public static String generateSLOResponseID()
  {
    return SAML2IDGenerator.generateSLOResponseID();
  }

  /** Generates a unique ID for SSO Response. */
  public static String generateSSOResponseID()
  {
    // Used for the ID of a single sign-on response, separate from the assertion ID produced below.
    return SAML2IDGenerator.generateSSOResponseID();
  }

  /** Generates a unique assertion ID. */
  public static String generateAssertionID()
  {
    // The assertion ID comes from its own generator, separate from the ID of the response that
    // carries it.
    return SAML2IDGenerator.generateAssertionID();
  }

  /**
   * Generates a unique session identifier for the IDP Session.
   * 
   * @return The session id generated as <code>String</code>.
   */
  public static String generateSessionID()
  {
    // The public name generateSessionID maps to generateIDPSessionID in the library.
    // ID_PREFIX_IDP_SESSION is declared here, but this method does not apply it.
    return SAML2IDGenerator.generateIDPSessionID();
  }

  /**
   * Generates a unique ID that can be used in the AuthnContext element of the SAML 2.0 assertion. It is also known as
   * SPSession.
   * 
   * @return String containing an auto-generated session index value
   */
  public static String generateSPSessionIndex()
  {
    // The returned value is what callers place in the session index of the assertion's
    // authentication statement.
    return SAML2IDGenerator.generateSPSessionIndex();
  }

  /**
   * Generates a new Process ID for Logout processing.
   * 
   * @return A new process ID for Single Logout.
   */
  public static String generateSLOProcessID()
  {
    // Identifies one single logout process, not any single request or response message within it.
    return SAML2IDGenerator.generateSLOProcessID();
  }

}
