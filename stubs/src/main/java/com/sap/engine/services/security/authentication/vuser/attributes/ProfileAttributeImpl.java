// Stand-in for the application server engine's security service: a text attribute of a virtual
// user.
package com.sap.engine.services.security.authentication.vuser.attributes;

import com.sap.engine.interfaces.security.auth.vuser.ProfileAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds a namespace, a name and text values; the list is copied in and out, and equality and hash
 * cover all three.
 */
public class ProfileAttributeImpl implements ProfileAttribute, Serializable {

  private static final long serialVersionUID = 1L;

  private final String namespace;

  private final String name;

  private final List<String> values;

  public ProfileAttributeImpl(String namespace, String name, List<String> values) {
    this.namespace = namespace;
    this.name = name;
    this.values = new ArrayList<>(values);
  }

  public String getNamespace() {
    return namespace;
  }

  public String getName() {
    return name;
  }

  public List<String> getValues() {
    return new ArrayList<>(values);
  }

  public boolean equals(Object o) {
    return o instanceof ProfileAttributeImpl && Objects.equals(namespace, ((ProfileAttributeImpl) o).namespace)
        && Objects.equals(name, ((ProfileAttributeImpl) o).name) && values.equals(((ProfileAttributeImpl) o).values);
  }

  public int hashCode() {
    return Objects.hash(namespace, name, values);
  }
}
