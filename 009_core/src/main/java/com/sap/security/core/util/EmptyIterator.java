/*
 * A stateless iterator that yields no elements, shared as one instance from getInstance.
 */
package com.sap.security.core.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The iterator over nothing, shared.
 */
public class EmptyIterator implements Iterator {

  private static final EmptyIterator INSTANCE = new EmptyIterator();

  private EmptyIterator() {
  }

  public static Iterator getInstance() {
    return INSTANCE;
  }

  public boolean hasNext() {
    return false;
  }

  public Object next() {
    throw new NoSuchElementException();
  }

  public void remove() {
    // No element has been returned, so remove always fails, as the Iterator contract asks when
    // next has not succeeded.
    throw new IllegalStateException();
  }
}
