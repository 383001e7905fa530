/*
 * A marker condition with no data; its inherited validate is empty and always succeeds.
 */
package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.DoNotCacheCondition;

public class DoNotCacheConditionImpl extends ConditionImpl implements DoNotCacheCondition {
  public DoNotCacheConditionImpl() {
  }
}
