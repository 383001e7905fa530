package com.sap.security.core.acl.imp.wcm;

/**
 * An object type of the ACLs, known by its name (e.g. "node", "leaf").
 */
public class ObjectType implements IObjectType {

  private final String mName;

  public ObjectType(String name) {
    mName = name;
  }

  public String getName() {
    return mName;
  }

  public boolean equals(Object obj) {
    // Equal to any IObjectType with the same name, not only to ObjectType; hashCode uses the name
    // as well, so the two agree.
    return obj instanceof IObjectType && mName.equals(((IObjectType) obj).getName());
  }

  public int hashCode() {
    return mName.hashCode();
  }

  public String toString() {
    return mName;
  }
}
