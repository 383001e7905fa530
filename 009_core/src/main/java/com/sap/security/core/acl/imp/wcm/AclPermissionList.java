/*
 * Backs IAclPermissionList with an ArrayList kept in insertion order: add appends, and iterator
 * adapts a live ArrayList iterator that casts each element to IAclPermission.
 */
package com.sap.security.core.acl.imp.wcm;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * List of IAclPermission objects in the order they were added.
 */
public class AclPermissionList implements IAclPermissionList {

  private final ArrayList mElements = new ArrayList();

  public void add(IAclPermission element) {
    mElements.add(element);
  }

  public int size() {
    return mElements.size();
  }

  public IAclPermissionListIterator iterator() {
    // The ArrayList iterator is fail-fast, so calling add after this point makes next() throw
    // ConcurrentModificationException.
    final Iterator it = mElements.iterator();
    return new IAclPermissionListIterator() {
      public boolean hasNext() {
        return it.hasNext();
      }

      public IAclPermission next() {
        return (IAclPermission) it.next();
      }
    };
  }
}
