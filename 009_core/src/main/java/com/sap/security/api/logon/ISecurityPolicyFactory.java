package com.sap.security.api.logon;

import com.sap.security.api.ISecurityPolicy;

/**
 * Hands out the security policy for logon IDs and passwords.
 */
public interface ISecurityPolicyFactory {

  /**
   * UMFactory.getSecurityPolicy returns this result, or null when no factory is registered.
   */
  public ISecurityPolicy getSecurityPolicy();
}
