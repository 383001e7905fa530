/*
 * Holds an action value and an optional namespace URI, and validate checks only that the value has
 * been set.
 */
package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.Action;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.type.AnyURI;

public class ActionImpl implements Action {
  /**
   * Required: validate throws when this is null and does not inspect it otherwise.
   */
  private String _value;
  /**
   * Optional: validate never reads it, so a null namespace passes.
   */
  private AnyURI _namespace;

  public ActionImpl() {
  }

  public void setValue(String value) {
    _value = value;
  }

  public String getValue() {
    return _value;
  }

  public void setNamespace(AnyURI namespace) {
    _namespace = namespace;
  }

  public AnyURI getNamespace() {
    return _namespace;
  }

  public void validate() throws SAMLToolkitValidationException {
    if(_value == null)
      throw new SAMLToolkitValidationException(
        SAMLToolkitMessage.ID0016_MISSING_CONTENT.create("Action"),null);
  }
}
