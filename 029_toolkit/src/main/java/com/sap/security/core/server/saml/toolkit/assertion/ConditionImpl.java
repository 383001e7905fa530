/*
 * Abstract base for conditions. Its validate does nothing, so a subclass without its own rule
 * always passes.
 */
package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.Condition;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;

public abstract class ConditionImpl implements Condition {
  public ConditionImpl() {
  }

  public void validate() throws SAMLToolkitValidationException {
  }
}
