package com.sap.security.api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A list of attributes, each given by namespace, name and type, that tells which attributes of
 * a principal are to be read.
 */
public class AttributeList implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The three lists run in parallel: index i in each describes the same attribute. Every add
   * appends to all three, so they always have the same length.
   */
  private final ArrayList mNamespaces = new ArrayList();
  private final ArrayList mNames = new ArrayList();
  private final ArrayList mTypes = new ArrayList();

  /** Whether an attribute already in the list is skipped when added again. */
  private final boolean mCheckDuplicates;

  /**
   * Defaults to checking duplicates.
   */
  public AttributeList() {
    this(true);
  }

  /**
   * @param checkDuplicates true if adding an attribute already in the list leaves the list as
   *        it is; false if every attribute added is appended
   */
  public AttributeList(boolean checkDuplicates) {
    mCheckDuplicates = checkDuplicates;
  }

  /** Adds a string attribute (type 1). */
  public void addAttribute(String namespace, String name) {
    addAttribute(namespace, name, 1);
  }

  public void addAttribute(String namespace, String name, int type) {
    // Duplicates are matched on namespace and name only, so adding an attribute again with another
    // type keeps the first type. Each check is a linear scan.
    if (mCheckDuplicates && containsAttribute(namespace, name)) {
      return;
    }
    mNamespaces.add(namespace);
    mNames.add(name);
    mTypes.add(Integer.valueOf(type));
  }

  public boolean containsAttribute(String namespace, String name) {
    for (int i = 0; i < mNames.size(); i++) {
      // A null name or namespace matches only null, so null is a valid key.
      if (equal(name, mNames.get(i)) && equal(namespace, mNamespaces.get(i))) {
        return true;
      }
    }
    return false;
  }

  private static boolean equal(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  public int getSize() {
    return mNames.size();
  }

  /**
   * Index runs from 0 to getSize() minus 1; ArrayList throws outside that range.
   */
  public String getNameSpaceOfAttributeAt(int i) {
    return (String) mNamespaces.get(i);
  }

  public String getAttributeNameOfAttributeAt(int i) {
    return (String) mNames.get(i);
  }

  public int getAttributeTypeOfAttributeAt(int i) {
    return ((Integer) mTypes.get(i)).intValue();
  }

  /**
   * The attributes of the given list that this list does not contain.
   */
  public AttributeList getNotContainedAttributes(AttributeList attributes) {
    // Duplicates in the given list are kept, since the result does not check them. A null argument
    // gives an empty list, not null.
    AttributeList result = new AttributeList(false);
    if (attributes == null) {
      return result;
    }
    for (int i = 0; i < attributes.getSize(); i++) {
      String namespace = attributes.getNameSpaceOfAttributeAt(i);
      String name = attributes.getAttributeNameOfAttributeAt(i);
      if (!containsAttribute(namespace, name)) {
        result.addAttribute(namespace, name, attributes.getAttributeTypeOfAttributeAt(i));
      }
    }
    return result;
  }

  public String toString() {
    // Type is left out. For example, names a and b in namespace ns give "AttributeList[ns:a,
    // ns:b]".
    StringBuffer sb = new StringBuffer("AttributeList[");
    for (int i = 0; i < mNames.size(); i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(mNamespaces.get(i)).append(':').append(mNames.get(i));
    }
    return sb.append(']').toString();
  }
}
