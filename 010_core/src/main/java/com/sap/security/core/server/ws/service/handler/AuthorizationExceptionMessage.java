/*
 * Defines the numbered message templates used by the authorization handler and builds message
 * objects from them. Each constant pairs a four-digit id with a text whose {n} placeholders are
 * filled by position, and the number after Msg equals the number of placeholders in its text. The
 * handler calls create on a constant with its arguments, then either formats the result into an
 * exception text or logs it. For denials, the detailed entry is logged and its returned id is
 * placed into a shorter message that is thrown.
 */
package com.sap.security.core.server.ws.service.handler;

import com.sap.security.core.server.util0.IDMessage;

public class AuthorizationExceptionMessage extends IDMessage {

  /**
   * The bundle name is this class's fully qualified name, so the bundle is looked up under that
   * name.
   */
  public static final String BUNDLE = AuthorizationExceptionMessage.class.getName();

  public static final String PREFIX_IN_BUNDLE = "_WSSEC";
  public static final String PREFIX_IN_OUTPUT = "_WSSEC";

  /**
   * Codes 0100 to 0140 describe missing configuration and are wrapped in AuthorizationException;
   * their {0} is the operation and {1} the policy.
   */
  public static final Msg2 ID0100_NO_ROLES_DEFINED = new Msg2("0100", "No roles defined for operation {0} in application {1}.", AuthorizationExceptionMessage.class);
  public static final Msg2 ID0110_NO_SUCH_POLICY = new Msg2("0110", "No security policy {1} found for operation {0}.", AuthorizationExceptionMessage.class);
  public static final Msg2 ID0120_NO_SECURITY_CONTEXT = new Msg2("0120", "No security context found (policy {1}, operation {0}).", AuthorizationExceptionMessage.class);
  public static final Msg2 ID0130_NO_COMPONENT_SECURITY_CONTEXT = new Msg2("0130", "No component security context found (policy {1}, operation {0}).", AuthorizationExceptionMessage.class);
  public static final Msg3 ID0140_SECURITY_ROLE_NOT_FOUND = new Msg3("0140", "Security Role {2} not found (policy {1}, operation {0}).", AuthorizationExceptionMessage.class);
  /**
   * 0150 is the short text thrown to the caller; its {0} receives the log id returned when 0160 is
   * logged with the operation, policy, principal and role list.
   */
  public static final Msg1 ID0150_AUTHORIZATION_FAILED = new Msg1("0150", "Authorization failed for the specified security roles. For details see log entry {0}.", AuthorizationExceptionMessage.class);
  public static final Msg4 ID0160_AUTHORIZATION_FAILED_MESSAGE = new Msg4("0160", "Calling operation {0} of component {1} for principal {2} denied (roles: {3}).", AuthorizationExceptionMessage.class);

  /**
   * Same pairing as 0150 and 0160: 0200 is logged as a warning and its id fills {0} of the thrown
   * 0210 text.
   */
  public static final Msg1 ID0210_SSL_REQUIRED = new Msg1("0210", "SSL required for this call. For details see log entry {0}.", AuthorizationExceptionMessage.class);
  public static final Msg3 ID0200_SSL_REQUIRED_MESSAGE = new Msg3("0200", "Received http call for a operation {0}, component {1} by principal {2} that requires https. Call failed.", AuthorizationExceptionMessage.class);

  /**
   * 0320 and 0310 are only logged, while 0300 is formatted into a SecurityException when an
   * operation has the authorization feature but no policy.
   */
  public static final Msg2 ID0320_NO_CHECK = new Msg2("0320", "No authorization feature found for policy {1}, operation {0}. No check against security-roles.", AuthorizationExceptionMessage.class);
  public static final Msg3 ID0310_CALL_SUCCESS_MESSAGE = new Msg3("0310", "Calling operation {0} of component {1} for principal {2} succeeded.", AuthorizationExceptionMessage.class);
  public static final Msg1 ID0300_NO_SECURITY_POLICY = new Msg1("0300", "Configuration exception: no policy defined for operation {0}.", AuthorizationExceptionMessage.class);

  /**
   * Hands the template, its arguments, the bundle name and the two identical prefixes to
   * IDMessage, which assembles the final text.
   */
  public AuthorizationExceptionMessage(IDMessage.BaseMsg baseMsg, Object args[]) {
    super(baseMsg, args, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
  }
}
