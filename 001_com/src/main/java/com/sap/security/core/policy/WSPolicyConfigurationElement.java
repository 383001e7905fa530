/*
 * Describes one configurable variable of a policy (description, variable name, type, value and
 * comma-separated combo box choices) and converts lists of them to and from flat Properties.
 * getProperties writes one element under an index-based key prefix, and getElements reads
 * consecutive indexes back, so the index an element is written under determines its position when
 * read.
 */
package com.sap.security.core.policy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class WSPolicyConfigurationElement implements Serializable {

  public static final String TEXT_TYPE = "Text";
  public static final String PASSWORD_TYPE = "Password";
  public static final String KEYSTORE_VIEW_TYPE = "KeystoreView";
  public static final String KEYSTORE_KEY_ALIAS_TYPE = "KeystoreKeyAlias";
  public static final String KEYSTORE_CERTIFICATE_ALIAS_TYPE = "KeystoreCertificateAlias";
  public static final String COMBO_BOX = "ComboBox";

  String description = "",
         variable = "",
         type = "TEXT",
         value = "",
         comboBoxElements = "";

  public WSPolicyConfigurationElement() {
  }

  public String getDescription() {
    return description;
  }

  public String getVariable() {
    return variable;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setVariable(String variable) {
    this.variable = variable;
  }

  /**
   * Keys follow "var-<counter>.<field>"; with counter 2 the value lands under "var-2.value". The
   * same Properties object is filled and returned, so callers pass increasing counters to pack
   * several elements into it.
   */
  public Properties getProperties(Properties properties, int counter) {
    properties.put("var-"+counter+".description", description);
    properties.put("var-"+counter+".type", type);
    properties.put("var-"+counter+".variable", variable);
    properties.put("var-"+counter+".value", value);
    properties.put("var-"+counter+".combobox", comboBoxElements);
    return properties;
  }





  public static List getElements(Properties properties) {
    ArrayList list = new ArrayList();
    int counter = 0;
    // Reading stops at the first index without a ".variable" key, so elements must be numbered
    // from 0 with no gaps; the other four fields fall back to the empty string when absent.
    while(properties.containsKey("var-"+counter+".variable")) {
      WSPolicyConfigurationElement element = new WSPolicyConfigurationElement();
      element.setDescription(properties.getProperty("var-"+counter+".description", ""));
      element.setType(properties.getProperty("var-"+counter+".type", ""));
      element.setVariable(properties.getProperty("var-"+counter+".variable", ""));
      element.setValue(properties.getProperty("var-"+counter+".value", ""));
      element.setComboBoxElements(properties.getProperty("var-"+counter+".combobox", ""));
      counter++;
      list.add(element);
    }
    return list;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getComboBoxElements() {
     return comboBoxElements;
  }

  /**
   * Splits on commas and trims each piece; StringTokenizer skips empty tokens, so "a, b,,c" gives
   * three entries and an empty string gives a zero-length array.
   */
  public String[] getComboBoxElementsAsArray() {
     StringTokenizer st = new StringTokenizer(comboBoxElements,",");
     String[] array = new String[st.countTokens()];
     int counter = 0;
     while(st.hasMoreTokens()) {
        array[counter++] = st.nextToken().trim();
     }
     return array;
  }

  public void setComboBoxElements(String comboBoxElements) {
      this.comboBoxElements = comboBoxElements;
  }
}
