/*
 * Adds an ordered list of attribute values to the inherited name and namespace, and validate
 * demands at least one value.
 */
package com.sap.security.core.server.saml.toolkit.assertion;

import com.sap.security.api.saml.toolkit.assertion.Attribute;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AttributeImpl extends AttributeDesignatorImpl implements Attribute {
  /**
   * Values are stored as given, in order; any object type and duplicates are accepted.
   */
  private List _values = new LinkedList();

  public AttributeImpl() {
  }

  public void addAttributeValue(Object value) {
    _values.add(value);
  }

  public Iterator getAttributeValueIterator() {
    return _values.iterator();
  }

  public void validate() throws SAMLToolkitValidationException {
    // Name and namespace are checked first, so an attribute missing both a name and values reports
    // the name.
    super.validate();
    if(_values.size() == 0)
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("Attribute","AttributeValue"),null);
  }
}
