package com.sap.security.saml2.lib.attributes;

import com.sap.security.saml2.lib.common.SAML2Exception;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of one attribute taken from assertions: its name, name format, whether it was
 * encrypted, and all values collected under that name.
 */
public class AttributeValuePair {

  private final String name;
  /**
   * A list of its own: values are copied in, so later changes to the caller's list do not affect
   * it.
   */
  private final List<Object> values = new ArrayList<Object>();
  private final String format;
  private final boolean encrypted;

  /**
   * @throws SAML2Exception if the name or a value is missing
   */
  public AttributeValuePair(String name, List<Object> values) throws SAML2Exception {
    this(name, values, null, false);
    // Only this constructor checks; a null list is allowed and gives no values, but a null element
    // is refused.
    if (name == null || (values != null && values.contains(null))) {
      throw new SAML2Exception("Attribute " + name + " has no name or a missing value: " + values);
    }
  }

  public AttributeValuePair(String name, List<Object> values, String format, boolean encrypted) {
    this.name = name;
    if (values != null) {
      this.values.addAll(values);
    }
    this.format = format;
    this.encrypted = encrypted;
  }

  public String getName() {
    return name;
  }

  /**
   * @return the name format of the attribute, or null.
   */
  public String getFormat() {
    return format;
  }

  public boolean isEncrypted() {
    return encrypted;
  }

  public List<Object> getValues() {
    return values;
  }

  /**
   * Adds values collected from another occurrence of the attribute.
   */
  public void addValues(List<Object> moreValues) {
    // A null list throws NullPointerException, and no null check is made on its elements.
    values.addAll(moreValues);
  }

  /**
   * @return the values as text (the text content of DOM values); null values stay null.
   */
  public List<String> getValuesAsStrings() {
    // Same size and order as the values, with nulls kept, so indexes match.
    List<String> result = new ArrayList<String>(values.size());
    for (Object value : values) {
      if (value == null) {
        result.add(null);
      } else if (value instanceof org.w3c.dom.Node) {
        // Example: an element <v>a<b>c</b></v> gives "ac".
        result.add(((org.w3c.dom.Node) value).getTextContent());
      } else {
        result.add(value.toString());
      }
    }
    return result;
  }

  @Override
  public String toString() {
    return name + (format != null ? " (" + format + ")" : "") + (encrypted ? " [encrypted]" : "") + ": "
      + getValuesAsStrings();
  }
}
