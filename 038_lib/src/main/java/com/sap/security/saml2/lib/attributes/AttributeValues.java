package com.sap.security.saml2.lib.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The attributes taken from assertions, by attribute name.
 */
public class AttributeValues {

  /**
   * LinkedHashMap keeps insertion order for keySet and toString; replacing a name keeps its first
   * position.
   */
  private final Map<String, AttributeValuePair> pairs = new LinkedHashMap<String, AttributeValuePair>();

  /**
   * @return the attribute with the given name, or null.
   */
  public AttributeValuePair get(String name) {
    return pairs.get(name);
  }

  /**
   * Adds the attribute, replacing one of the same name.
   */
  public void put(AttributeValuePair pair) {
    // The key is the pair's own name, so a second pair with that name replaces the first.
    pairs.put(pair.getName(), pair);
  }

  /**
   * @return the attribute names, in the order they were added.
   */
  public Set<String> keySet() {
    return pairs.keySet();
  }

  @Override
  public String toString() {
    return pairs.values().toString();
  }
}
