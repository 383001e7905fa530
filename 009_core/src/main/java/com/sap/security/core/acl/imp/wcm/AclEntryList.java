/*
 * Backs IAclEntryList with an ArrayList kept in insertion order: add appends, and iterator wraps a
 * live ArrayList iterator that casts each element to IAclEntry.
 */
package com.sap.security.core.acl.imp.wcm;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * List of IAclEntry objects in the order they were added.
 */
public class AclEntryList implements IAclEntryList {

  private final ArrayList mElements = new ArrayList();

  public void add(IAclEntry element) {
    mElements.add(element);
  }

  public int size() {
    return mElements.size();
  }

  public IAclEntryListIterator iterator() {
    // The ArrayList iterator is fail-fast, so calling add after this point makes next() throw
    // ConcurrentModificationException.
    final Iterator it = mElements.iterator();
    return new IAclEntryListIterator() {
      public boolean hasNext() {
        return it.hasNext();
      }

      public IAclEntry next() {
        return (IAclEntry) it.next();
      }
    };
  }
}
