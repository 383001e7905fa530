/*
 * Holds an algorithm's type, URI and preference as plain strings; setters store any value
 * unchecked, so each field may be null.
 */
package com.sap.security.core.securitypolicy.assertions;

public class AlgorithmElement {
  private String type;
  private String URI;
  private String preference;

  public String getPreference() {
    return preference;
  }

  public String getType() {
    return type;
  }

  public String getURI() {
    return URI;
  }

  public void setPreference(String preference) {
    this.preference = preference;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setURI(String URI) {
    this.URI = URI;
  }

  /**
   * Only the URI is printed, so elements differing just in type or preference look alike.
   */
  public String toString(){
       return "{Algorithm:"+URI+"}";
  }
}
