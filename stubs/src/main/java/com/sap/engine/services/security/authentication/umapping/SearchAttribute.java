// Stand-in for the application server engine's user mapping: an attribute a user or account must
// have (value equal, with or without case).
package com.sap.engine.services.security.authentication.umapping;

public class SearchAttribute {

  private final String namespace;

  private final String name;

  private final String value;

  private final boolean caseSensitive;

  public SearchAttribute(String namespace, String name, String value, boolean caseSensitive) {
    this.namespace = namespace;
    this.name = name;
    this.value = value;
    this.caseSensitive = caseSensitive;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public boolean isCaseSensitive() {
    return caseSensitive;
  }
}
