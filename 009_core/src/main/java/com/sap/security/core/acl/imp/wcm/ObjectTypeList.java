package com.sap.security.core.acl.imp.wcm;

import java.util.ArrayList;

/**
 * List of object types in the order they were added.
 */
public class ObjectTypeList implements IObjectTypeList {

  private final ArrayList mElements = new ArrayList();

  public void add(IObjectType objectType) {
    // Duplicates and null are kept as well; size counts every add.
    mElements.add(objectType);
  }

  public int size() {
    return mElements.size();
  }
}
