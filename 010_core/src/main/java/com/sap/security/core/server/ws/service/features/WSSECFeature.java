/*
 * Holds string constants naming a web-service security feature and the property keys for its
 * incoming, outgoing and fault policies.
 */
package com.sap.security.core.server.ws.service.features;

public class WSSECFeature {

  public static final String FEATURE
      = "http://www.sap.com/webas/630/soap/features/wssec";

  public static final String INCOMING_POLICY_PROPERTY = "policy:incoming";
  public static final String OUTGOING_POLICY_PROPERTY = "policy:outgoing";
  public static final String FAULT_POLICY_PROPERTY = "policy:fault";
}
