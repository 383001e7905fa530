// Stand-in for the application server engine's security service: a binary attribute of a virtual
// user.
package com.sap.engine.services.security.authentication.vuser.attributes;

import com.sap.engine.interfaces.security.auth.vuser.BinaryAttribute;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class BinaryAttributeImpl implements BinaryAttribute, Serializable {

  private static final long serialVersionUID = 1L;

  private final String namespace;

  private final String name;

  private final byte[] value;

  public BinaryAttributeImpl(String namespace, String name, byte[] value) {
    this.namespace = namespace;
    this.name = name;
    this.value = value == null ? null : value.clone();
  }

  public String getNamespace() {
    return namespace;
  }

  public String getName() {
    return name;
  }

  public byte[] getValue() {
    return value == null ? null : value.clone();
  }

  public boolean equals(Object o) {
    return o instanceof BinaryAttributeImpl && Objects.equals(namespace, ((BinaryAttributeImpl) o).namespace)
        && Objects.equals(name, ((BinaryAttributeImpl) o).name) && Arrays.equals(value, ((BinaryAttributeImpl) o).value);
  }

  public int hashCode() {
    return Objects.hash(namespace, name) * 31 + Arrays.hashCode(value);
  }
}
