/*
 * Names an attribute by a name and a namespace URI, and validate requires both. AttributeImpl
 * extends this class and reuses the check.
 */
package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.AttributeDesignator;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.type.AnyURI;

public class AttributeDesignatorImpl implements AttributeDesignator {
  private String _attributeName;
  private AnyURI _attributeNamespace;

  public AttributeDesignatorImpl() {
  }

  public void setAttributeName(String attributeName) {
    _attributeName = attributeName;
  }

  public String getAttributeName() {
    return _attributeName;
  }

  public void setAttributeNamespace(AnyURI namespace) {
    _attributeNamespace = namespace;
  }

  public AnyURI getAttributeNamespace() {
    return _attributeNamespace;
  }

  /**
   * The name is checked before the namespace, so when both are null the error reports
   * AttributeName. Only null fails; the content of either value is not inspected.
   */
  public void validate() throws SAMLToolkitValidationException {
    if(_attributeName == null)
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("AttributeDesignator","AttributeName"),null);
    if(_attributeNamespace == null)
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("AttributeDesignator","AttributeNamespace"),null);
  }
}
