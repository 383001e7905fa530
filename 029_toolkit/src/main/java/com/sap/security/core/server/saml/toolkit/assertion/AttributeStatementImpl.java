/*
 * Extends the subject statement with a list of attributes. validate runs the inherited checks,
 * requires one or more attributes, then validates each one.
 */
package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.Attribute;
import com.sap.security.api.saml.toolkit.assertion.AttributeStatement;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AttributeStatementImpl extends SubjectStatementImpl implements AttributeStatement {
  private List _attributes = new LinkedList();

  public AttributeStatementImpl() {
  }

  public void addAttribute(Attribute attribute) {
    _attributes.add(attribute);
  }

  public Iterator getAttributeIterator() {
    return _attributes.iterator();
  }

  public void validate() throws SAMLToolkitValidationException {
    super.validate();
    // An empty list fails here before any attribute is checked.
    if(_attributes.size() == 0)
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("AttributeStatement","Attribute"),null);
    Iterator it = getAttributeIterator();
    // Each entry must be an AttributeImpl for the cast, and the first invalid attribute ends
    // validation.
    while(it.hasNext())
      ((AttributeImpl)it.next()).validate();
  }
}
