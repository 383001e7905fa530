/*
 * Backs IPrincipalList with an ArrayList kept in insertion order. The iterator wraps a live,
 * fail-fast ArrayList iterator, so calling add during iteration makes next() throw
 * ConcurrentModificationException.
 */
package com.sap.security.core.acl.imp.wcm;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * List of com.sap.security.api.IPrincipal objects in the order they were added.
 */
public class PrincipalList implements IPrincipalList {

  private final ArrayList mElements = new ArrayList();

  public void add(com.sap.security.api.IPrincipal element) {
    mElements.add(element);
  }

  public int size() {
    return mElements.size();
  }

  public IPrincipalListIterator iterator() {
    final Iterator it = mElements.iterator();
    return new IPrincipalListIterator() {
      public boolean hasNext() {
        return it.hasNext();
      }

      public com.sap.security.api.IPrincipal next() {
        return (com.sap.security.api.IPrincipal) it.next();
      }
    };
  }
}
